package com.calritra.neroxis.util.serial.biome;

import com.calritra.neroxis.util.vector.Vector3;

/**
 * Sun and fog of a biome. sunDirection points towards the sun with y up; the colors use x, y, z as red,
 * green, blue.
 */
public record LightingSettings(Vector3 sunDirection, Vector3 sunColor, Vector3 sunAmbience, Vector3 fogColor,
                               float lightingMultiplier) {
}
