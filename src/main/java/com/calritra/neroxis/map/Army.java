package com.calritra.neroxis.map;

import java.util.List;

/**
 * The units of one side that is not a player, in groups.
 */
public final class Army {

    private final List<Group> groups;

    public Army(List<Group> groups) {
        this.groups = List.copyOf(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }
}
