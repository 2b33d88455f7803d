package com.calritra.neroxis.map;

import com.calritra.neroxis.util.vector.Vector3;

/**
 * A point of interest on the map, such as a metal spot or a hydrocarbon; positions are in map cells.
 */
public class Marker {

    private final Vector3 position;

    public Marker(Vector3 position) {
        this.position = position;
    }

    public Vector3 getPosition() {
        return position;
    }
}
