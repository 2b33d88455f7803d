/*
 * Holds one finished map as immutable fields set once in the constructor and read through getters.
 * The five lists are copied with List.copyOf, so later changes to the caller's lists never reach
 * the map, and a null list or null element fails at construction. The biome and both images are
 * stored as given, so whoever holds the same BufferedImage can still change its pixels. The spawn
 * count is derived from the spawn list instead of being stored.
 */
package com.calritra.neroxis.map;

import com.calritra.neroxis.util.serial.biome.Biome;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A generated map: a square of size cells with (size + 1) x (size + 1) corner heights, two texture mask
 * images of four layers each, the biome, and the markers, props and units placed on it. Positions are in
 * cells, x east and z south.
 */
public final class SCMap {

    private final String name;
    private final int size;
    private final Biome biome;
    /**
     * Stored by reference, not copied; raw samples times heightMapScale give heights in the units
     * the water elevation uses.
     */
    private final BufferedImage heightmap;
    private final float heightMapScale;
    private final BufferedImage textureMasksLow;
    private final BufferedImage textureMasksHigh;
    private final List<Spawn> spawns;
    private final List<Marker> mexes;
    private final List<Marker> hydros;
    private final List<Prop> props;
    private final List<Army> armies;

    public SCMap(String name, int size, Biome biome, BufferedImage heightmap, float heightMapScale,
                 BufferedImage textureMasksLow, BufferedImage textureMasksHigh, List<Spawn> spawns,
                 List<Marker> mexes, List<Marker> hydros, List<Prop> props, List<Army> armies) {
        this.name = name;
        this.size = size;
        this.biome = biome;
        this.heightmap = heightmap;
        this.heightMapScale = heightMapScale;
        this.textureMasksLow = textureMasksLow;
        this.textureMasksHigh = textureMasksHigh;
        // The copies are unmodifiable, so getSpawns and the other list getters can hand them out
        // without letting callers add or remove entries.
        this.spawns = List.copyOf(spawns);
        this.mexes = List.copyOf(mexes);
        this.hydros = List.copyOf(hydros);
        this.props = List.copyOf(props);
        this.armies = List.copyOf(armies);
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public Biome getBiome() {
        return biome;
    }

    public BufferedImage getHeightmap() {
        return heightmap;
    }

    public float getHeightMapScale() {
        return heightMapScale;
    }

    public BufferedImage getTextureMasksLow() {
        return textureMasksLow;
    }

    public BufferedImage getTextureMasksHigh() {
        return textureMasksHigh;
    }

    /**
     * Always equals getSpawns().size(), since both read the same copied list.
     */
    public int getSpawnCount() {
        return spawns.size();
    }

    public List<Spawn> getSpawns() {
        return spawns;
    }

    public List<Marker> getMexes() {
        return mexes;
    }

    public List<Marker> getHydros() {
        return hydros;
    }

    public List<Prop> getProps() {
        return props;
    }

    public List<Army> getArmies() {
        return armies;
    }
}
