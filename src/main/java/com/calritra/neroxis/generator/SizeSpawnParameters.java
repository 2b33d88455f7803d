/*
 * Read-only contract exposing three ints: spawnCount, numTeams and mapSize.
 */
package com.calritra.neroxis.generator;

public interface SizeSpawnParameters {

    int spawnCount();

    int numTeams();

    int mapSize();
}
