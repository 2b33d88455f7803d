package com.calritra.neroxis.map;

import com.calritra.neroxis.util.vector.Vector3;

/**
 * A unit left on the map. The third character of the type tells its domain (B building, S naval, A air,
 * anything else land); rotation is in radians.
 */
public final class Unit {

    private final Vector3 position;
    private final String type;
    private final float rotation;

    public Unit(Vector3 position, String type, float rotation) {
        this.position = position;
        this.type = type;
        this.rotation = rotation;
    }

    public Vector3 getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    public float getRotation() {
        return rotation;
    }
}
