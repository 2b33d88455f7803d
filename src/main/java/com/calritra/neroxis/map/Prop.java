package com.calritra.neroxis.map;

import com.calritra.neroxis.util.vector.Vector3;

/**
 * A tree, tree group or rock. The path names the kind of prop; rotation is in radians.
 */
public final class Prop {

    private final Vector3 position;
    private final String path;
    private final float rotation;
    private final boolean boulder;

    public Prop(Vector3 position, String path, float rotation, boolean boulder) {
        this.position = position;
        this.path = path;
        this.rotation = rotation;
        this.boulder = boulder;
    }

    public Vector3 getPosition() {
        return position;
    }

    public String getPath() {
        return path;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isBoulder() {
        return boulder;
    }
}
