package com.calritra.neroxis.util.serial.biome;

/**
 * Whether a map has water and its surface height in heightmap units (raw value times the heightmap scale).
 */
public record WaterSettings(boolean waterPresent, float elevation) {
}
