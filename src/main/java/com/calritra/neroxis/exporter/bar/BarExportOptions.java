package com.calritra.neroxis.exporter.bar;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Controls how BAR maps are built and exported.
 */
public record BarExportOptions(
    /** Terrain squares per heightmap square, between 1 and 4. */
    int squaresPerCell,
    /** Scale applied to terrain heights; must be positive. */
    float heightScale,
    /** Base metal income; must lie inside the metal range. */
    float baseMetal,
    /** Minimum metal value for any spot, at least 0.1. */
    float minMetal,
    /** Maximum metal value for any spot, at most 10. */
    float maxMetal,
    /** Make every spot the same value for an even economy. */
    boolean uniformMetal,
    /** Number of teams to generate for. */
    int numTeams,
    /** Map name; may be null. */
    @Nullable String mapName,
    String mapVersion,
    String author,
    /** Reclaim granted by the map; must not be negative. */
    float reclaim,
    /** Local MapFeatures repository; null omits the repository flora. */
    @Nullable Path featuresRepository
) {

  /**
   * Two squares per cell, a height scale of 0.7, a base metal of 2.0 inside the 2.0 to 3.5 range,
   * no team count and no flora repository.
   */
  public static final BarExportOptions DEFAULT = new BarExportOptions(
      2, 0.7f, 2.0f, 2.0f, 3.5f, false, 0, null, "1.0", "Neroxis Map Generator", 1.0f, null);

  /**
   * Checks run in order, so a bad metal range is reported before a base metal that falls outside
   * it.
   */
  public BarExportOptions {
    if (squaresPerCell < 1 || squaresPerCell > 4) {
      throw new IllegalArgumentException("squaresPerCell must be between 1 and 4");
    }
    if (reclaim < 0) {
      throw new IllegalArgumentException("reclaim must not be negative");
    }
    if (heightScale <= 0) {
      throw new IllegalArgumentException("heightScale must be positive");
    }
    if (minMetal < 0.1f || maxMetal < minMetal || maxMetal > 10.0f) {
      throw new IllegalArgumentException("the metal range must be ordered and between 0.1 and 10");
    }
    // The first character must be a letter or digit and the name is 2 to 41 characters long in
    // all; null skips the check.
    if (mapName != null && !mapName.matches("[A-Za-z0-9][A-Za-z0-9 _.-]{1,40}")) {
      throw new IllegalArgumentException("the map name may only contain letters, digits, spaces and _ . -");
    }
    // This relies on the range already being ordered by the check above.
    if (baseMetal < minMetal || baseMetal > maxMetal) {
      throw new IllegalArgumentException("the base metal income must be inside the metal range");
    }
  }
}
