package com.calritra.neroxis.map;

import com.calritra.neroxis.util.vector.Vector3;

/**
 * A start position of one player, belonging to a team.
 */
public class Spawn extends Marker {

    private final int teamID;

    public Spawn(Vector3 position, int teamID) {
        super(position);
        this.teamID = teamID;
    }

    public int getTeamID() {
        return teamID;
    }
}
