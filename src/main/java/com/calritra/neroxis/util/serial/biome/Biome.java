package com.calritra.neroxis.util.serial.biome;

/**
 * The look of a map: its materials, its water and its light.
 */
public record Biome(String name, TerrainMaterials terrainMaterials, WaterSettings waterSettings,
                    LightingSettings lightingSettings) {
}
