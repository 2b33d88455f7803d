package com.calritra.neroxis.util.vector;

/**
 * A point or direction in map space (x east, y up, z south), also used as an RGB color.
 */
public record Vector3(float x, float y, float z) {
}
