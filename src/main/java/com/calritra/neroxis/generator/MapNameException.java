/*
 * Unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.calritra.neroxis.generator;

public class MapNameException extends RuntimeException {

    public MapNameException(String message) {
        super(message);
    }
}
