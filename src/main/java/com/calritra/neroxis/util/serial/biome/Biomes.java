/*
 * Builds a Biome from a fixed table keyed by name. load picks one switch case, and each case hands
 * nine space-separated preview colors and five lighting values to biome(), which turns them into
 * terrain materials and lighting settings. Every name in NAMES has a matching case, and any other
 * name throws. The caller's WaterSettings passes through unchanged, so only materials and lighting
 * come from the table.
 */
package com.calritra.neroxis.util.serial.biome;

import com.calritra.neroxis.util.vector.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The biomes the generator can paint a map with. Each has nine texture slots: 0 base ground, then per
 * mask layer shore or lowland, plants, dirt on slopes, rock on slopes, highland, peaks, cliffs and
 * dark cliffs. Colors are bare RRGGBB.
 */
public final class Biomes {

    /**
     * Biome names in the order the launcher lists them.
     */
    public static final List<String> NAMES = List.of("brimstone", "crystalline", "desert", "earlyautumn", "frithen",
            "mars", "moonlight", "prayer", "stones", "sunset", "syrtis", "windingriver", "wonder");

    private Biomes() {
    }

    /**
     * The biome of the given name (case is ignored) with the given water.
     */
    public static Biome load(String name, WaterSettings water) {
        // Lowering with Locale.ROOT keeps a default locale with special case rules from changing
        // the key. The lowered key, not the argument, becomes the biome name and the texture path
        // prefix, so load("Desert", w) yields a biome named "desert".
        String key = name.toLowerCase(Locale.ROOT);
        // colors per slot, then sun direction, sun color, ambience, fog and light multiplier
        return switch (key) {
            // Every case uses the same argument order, and its color string needs nine entries to
            // fill every slot the class comment lists.
            case "brimstone" -> biome(key, water, "3a3430 5a4a3a 4a2e22 6b4a32 2e2a28 553a2c 8a3a1e 242020 3a2a22",
                    v(0.4f, 0.6f, -0.7f), v(1.0f, 0.72f, 0.55f), v(0.22f, 0.16f, 0.14f), v(0.45f, 0.30f, 0.25f), 1.5f);
            case "crystalline" -> biome(key, water, "b8bcd0 9aa4c0 c8b8e0 8890a8 707890 d8dcec f0f4ff 5a6080 7a70a0",
                    v(-0.3f, 0.7f, -0.6f), v(0.85f, 0.9f, 1.0f), v(0.25f, 0.26f, 0.32f), v(0.75f, 0.78f, 0.9f), 1.3f);
            case "desert" -> biome(key, water, "c8a878 d8c090 b09060 a07850 8a6a4a d0b080 e0c898 7a5a40 9a7050",
                    v(0.5f, 0.75f, -0.45f), v(1.0f, 0.95f, 0.8f), v(0.28f, 0.25f, 0.2f), v(0.85f, 0.78f, 0.62f), 1.35f);
            case "earlyautumn" -> biome(key, water, "6a7040 7a6a48 a06a30 6a5038 6a6660 8a7a40 9a8a70 585450 4a4640",
                    v(0.35f, 0.65f, -0.65f), v(1.0f, 0.9f, 0.75f), v(0.24f, 0.22f, 0.2f), v(0.7f, 0.65f, 0.55f), 1.45f);
            case "frithen" -> biome(key, water, "e0e4e8 c8ccd0 8a9a90 a0a4a8 787c84 f0f2f4 ffffff 60646c 808890",
                    v(0.2f, 0.6f, -0.75f), v(0.9f, 0.95f, 1.0f), v(0.3f, 0.32f, 0.36f), v(0.82f, 0.86f, 0.92f), 1.2f);
            case "mars" -> biome(key, water, "a05a3a 8a4a30 b8704a 7a4028 5a3426 c07a50 d09a70 4a2a20 6a3a2a",
                    v(0.45f, 0.7f, -0.5f), v(1.0f, 0.82f, 0.7f), v(0.25f, 0.18f, 0.15f), v(0.7f, 0.5f, 0.4f), 1.4f);
            case "moonlight" -> biome(key, water, "4a5060 3a4050 506070 5a5a60 3a3c44 6a7080 8a90a0 2a2c34 40444c",
                    v(-0.4f, 0.65f, -0.6f), v(0.7f, 0.8f, 1.0f), v(0.16f, 0.18f, 0.26f), v(0.2f, 0.24f, 0.35f), 1.7f);
            case "prayer" -> biome(key, water, "4a7a30 c8b880 2e6a28 7a6a40 6a6a5a 5a8a3a 8a8a70 50504a 3a4a30",
                    v(0.3f, 0.8f, -0.5f), v(1.0f, 0.97f, 0.85f), v(0.26f, 0.28f, 0.22f), v(0.7f, 0.8f, 0.7f), 1.35f);
            case "stones" -> biome(key, water, "8a8680 9a9488 6a7050 7a7060 5a5a58 a09c94 b8b4ac 4a4a48 6a6864",
                    v(0.5f, 0.7f, -0.5f), v(1.0f, 0.97f, 0.92f), v(0.25f, 0.25f, 0.25f), v(0.7f, 0.72f, 0.75f), 1.4f);
            case "sunset" -> biome(key, water, "7a8040 b09060 6a7a30 8a6a40 7a6a5a 9a8a50 c0a070 5a4a40 6a5040",
                    v(0.8f, 0.45f, -0.45f), v(1.0f, 0.7f, 0.45f), v(0.24f, 0.18f, 0.16f), v(0.85f, 0.6f, 0.45f), 1.5f);
            case "syrtis" -> biome(key, water, "b08050 c09868 9a6a40 8a5a38 6a4a38 c8a070 d8b890 5a3a2a 7a5238",
                    v(-0.45f, 0.7f, -0.5f), v(1.0f, 0.88f, 0.72f), v(0.26f, 0.2f, 0.16f), v(0.8f, 0.66f, 0.5f), 1.4f);
            case "windingriver" -> biome(key, water, "5a7a38 8a8a60 3e6a2a 6a5a38 6a6a60 6a8a40 9a9a88 505048 444a38",
                    v(0.4f, 0.7f, -0.55f), v(1.0f, 0.96f, 0.88f), v(0.25f, 0.27f, 0.25f), v(0.7f, 0.78f, 0.85f), 1.4f);
            case "wonder" -> biome(key, water, "4a8a58 70a090 3a7a6a 6a7048 60707a 7aa060 a0c0a0 4a5860 506a58",
                    v(-0.35f, 0.75f, -0.55f), v(0.95f, 1.0f, 0.92f), v(0.24f, 0.3f, 0.28f), v(0.6f, 0.8f, 0.78f), 1.4f);
            // The message keeps the name as the caller wrote it, before lowering.
            default -> throw new IllegalArgumentException("Unknown biome " + name);
        };
    }

    /**
     * Shortens the many vector literals in the table.
     */
    private static Vector3 v(float x, float y, float z) {
        return new Vector3(x, y, z);
    }

    /**
     * The slot count follows the color string: nine tokens give nine preview colors and nine
     * textures. Each texture path is the key plus "/layer" plus the slot index, so slot 3 of
     * desert becomes "desert/layer3". The color list is immutable, while the texture list is a
     * fresh ArrayList stored by the record as it is.
     */
    private static Biome biome(String name, WaterSettings water, String colors, Vector3 sunDirection,
                               Vector3 sunColor, Vector3 ambience, Vector3 fog, float multiplier) {
        // A doubled space would give an empty token and so an extra slot, since String.split keeps
        // inner empty strings.
        List<String> previewColors = List.of(colors.split(" "));
        List<TerrainMaterials.TextureScale> textures = new ArrayList<>();
        for (int slot = 0; slot < previewColors.size(); slot++) {
            textures.add(new TerrainMaterials.TextureScale(name + "/layer" + slot));
        }
        return new Biome(name, new TerrainMaterials(previewColors, textures), water,
                new LightingSettings(sunDirection, sunColor, ambience, fog, multiplier));
    }
}
