package com.calritra.neroxis.map;

import java.util.List;

/**
 * Units that belong together, such as a town or the remains of one fight.
 */
public final class Group {

    private final List<Unit> units;

    public Group(List<Unit> units) {
        this.units = List.copyOf(units);
    }

    public List<Unit> getUnits() {
        return units;
    }
}
