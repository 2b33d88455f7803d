/*
 * Converts a generated SCMap into a zipped map archive and, on request, plain-text game start
 * scripts. The constructor reads the source heights, texture masks, layer colors and sun
 * direction, and checks the map size. export then runs a fixed pipeline. buildHeights produces the
 * final corner grid and the colors that depend on it. Metal spots are merged and valued, features
 * are placed, and every archive entry is rendered from those shared arrays through shade,
 * heightAt, slopeAt and noiseAt. Each public entry point builds a fresh instance, because export
 * appends to the spot lists and reshapes the heights in place.
 */
package com.calritra.neroxis.exporter.bar;

import com.calritra.neroxis.exporter.bar.DetailTextures.Material;
import com.calritra.neroxis.exporter.bar.SmfWriter.Feature;
import com.calritra.neroxis.map.Army;
import com.calritra.neroxis.map.Group;
import com.calritra.neroxis.map.Marker;
import com.calritra.neroxis.map.Prop;
import com.calritra.neroxis.map.SCMap;
import com.calritra.neroxis.map.Spawn;
import com.calritra.neroxis.map.Unit;
import com.calritra.neroxis.util.serial.biome.TerrainMaterials;
import com.calritra.neroxis.util.vector.Vector3;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/**
 * Exports a generated Forged Alliance map as a Beyond All Reason map archive (.sdz). Heights, spawns, mexes,
 * hydros, props and units are taken over from the Forged Alliance map.
 */
public final class BarMapExporter {

    /**
     * Size of one map square in elmos.
     */
    private static final int ELMOS_PER_SQUARE = 8;
    /**
     * Size of one metal map cell in elmos.
     */
    private static final int METAL_CELL_ELMOS = 16;
    private static final int METAL_CELLS_PER_SPOT = 12;
    private static final float EXTRACTS_METAL = 0.001F;
    /**
     * Must stay a power of two, because noiseAt and shade wrap coordinates into the noise grid
     * with the bit mask NOISE_SIZE - 1 rather than a modulo.
     */
    private static final int NOISE_SIZE = 512;
    /**
     * Dry maps are lifted so their lowest point is at least this high.
     */
    private static final float DRY_MAP_MIN_HEIGHT = 48f;
    /**
     * Metal spots closer than this are merged into one spot.
     */
    private static final float MIN_METAL_SPOT_SPACING = 112f;
    /**
     * Texels per map square in the splat distribution texture.
     */
    private static final int SPLAT_TEXELS_PER_SQUARE = 2;
    /**
     * Shore distance in elmos over which beachAt fades sand in. Full weight is reached at 35% of
     * this width, about 31.5 elmos from the nearest water square, and sand fades out completely at
     * 90 elmos.
     */
    private static final float BEACH_WIDTH = 90;
    /**
     * Margin used by writeTiles to preselect metal spots per tile row and column. It must cover
     * the worn-ground reach in shade: 95 elmos plus up to 18 elmos of noise offset, since the
     * medium noise term stays within [-1, 1].
     */
    private static final float WORN_GROUND_RADIUS = 120;
    /**
     * Standard deviation that createNoise rescales the shared noise to. After rescaling, values
     * are clamped to [-1, 1], so only rare extremes are cut off.
     */
    private static final float NOISE_DEVIATION = 0.23f;
    /**
     * Average land luminance the layer colors are graded to.
     */
    private static final float TARGET_LUMINANCE = 0.38f;
    /**
     * Saturation band the graded layer colors are kept in.
     */
    private static final float TARGET_SATURATION = 0.16f;
    private static final float MAX_SATURATION = 0.30f;
    /**
     * Port written into hosted scripts. Local skirmish scripts get port 0 and the loopback address
     * instead, as chosen in buildGameScript.
     */
    public static final int HOST_PORT = 8452;
    /**
     * Steepest gradient vehicles and bots can climb and the deepest water land units can cross.
     */
    private static final float VEHICLE_MAX_GRADIENT = 0.48f;
    private static final float BOT_MAX_GRADIENT = 1.37f;
    private static final float MAX_WADING_DEPTH = 22;
    /**
     * Radius in elmos of the ground marks around metal spots and geo vents.
     */
    private static final float MEX_MARK_RADIUS = 36;
    private static final float GEO_MARK_RADIUS = 34;
    /**
     * Wreck feature names per unit class.
     */
    private static final String[] SMALL_WRECKS = {
            "armstump_dead", "corraid_dead", "armpw_dead", "corak_dead", "armflash_dead", "corgator_dead", "armham_dead",
            "corthud_dead"
    };
    private static final String[] MEDIUM_WRECKS = {"armbull_dead", "correap_dead", "armzeus_dead", "corcan_dead"};
    private static final String[] LARGE_WRECKS = {"armbull_dead", "correap_dead", "corcan_dead", "armzeus_dead"};
    /**
     * Reclaimable metal per wreck feature, summed against the reclaim budget in buildFeatures. A
     * wreck name missing from this map counts as 150 through getOrDefault.
     */
    private static final Map<String, Integer> WRECK_METAL = Map.ofEntries(
            Map.entry("armstump_dead", 152),
            Map.entry("corraid_dead", 167),
            Map.entry("armpw_dead", 29),
            Map.entry("corak_dead", 22),
            Map.entry("armflash_dead", 71),
            Map.entry("corgator_dead", 77),
            Map.entry("armham_dead", 79),
            Map.entry("corthud_dead", 96),
            Map.entry("armbull_dead", 549),
            Map.entry("correap_dead", 350),
            Map.entry("armzeus_dead", 214),
            Map.entry("corcan_dead", 339),
            Map.entry("armpship_dead", 195),
            Map.entry("corpship_dead", 205),
            Map.entry("armcrus_dead", 500),
            Map.entry("corcrus_dead", 500),
            Map.entry("armroy_dead", 440),
            Map.entry("corroy_dead", 480),
            Map.entry("armsolar_dead", 75),
            Map.entry("corsolar_dead", 72),
            Map.entry("armllt_dead", 53),
            Map.entry("corllt_dead", 55),
            Map.entry("armwin_dead", 23),
            Map.entry("corwin_dead", 27),
            Map.entry("armmstor_dead", 198),
            Map.entry("cormstor_dead", 208));
    /**
     * Reclaim metal budget per player for rocks and wrecks, scaled by the reclaim option.
     */
    private static final float RECLAIM_METAL_PER_PLAYER = 600f;
    /**
     * A rock or wreck waiting for the reclaim budget check. order is a fraction in [0, 1) taken
     * from symmetricHash bits, so positions with equal hashes are always kept or dropped together.
     */
    private record ReclaimFeature(String name, float x, float z, float rotation, int metal, float order) { }

    /**
     * Picked by getWreck only for units standing in water deeper than 8 elmos, regardless of their
     * type.
     */
    private static final String[] SHIP_WRECKS = {
            "armpship_dead", "corpship_dead", "armcrus_dead", "corcrus_dead", "armroy_dead", "corroy_dead"
    };
    /**
     * Picked by getWreck for unit types whose upper-cased third character is 'B'.
     */
    private static final String[] BUILDING_WRECKS = {
            "armsolar_dead", "corsolar_dead", "armllt_dead", "corllt_dead", "armwin_dead", "corwin_dead",
            "armmstor_dead", "cormstor_dead"
    };
    /**
     * Type lists compared against the upper-cased unit type. T1_LAND types get SMALL_WRECKS,
     * T3_LAND types get LARGE_WRECKS, and every other land type gets MEDIUM_WRECKS.
     */
    private static final List<String> T1_LAND = List.of("UEL0201", "URL0107", "UAL0201", "XSL0201");
    private static final List<String> T3_LAND = List.of("XEL0305", "UEL0303", "URL0303", "XRL0305", "UAL0303",
                                                       "XSL0303");

    private final SCMap map;
    private final BarExportOptions options;
    /**
     * faSize counts source map cells. mapX and mapY count target squares and are squaresPerCell
     * times larger; the texture sizes are in elmos, 8 per square. For example, faSize 256 with 2
     * squares per cell gives 512 squares and 4096 elmos per side.
     */
    private final int faSize;
    private final int mapX;
    private final int mapY;
    private final int textureWidth;
    private final int textureHeight;
    private final float elmosPerCell;
    /**
     * Water level in source height units, or NaN when the biome has no water. In that case
     * buildHeights puts sea level 4 units below the lowest source height.
     */
    private final float waterElevation;

    /**
     * Source heights, one per corner of the (faSize + 1)-wide grid, already multiplied by the
     * heightmap scale. buildHeights replaces the array with its cleaned copy before resampling.
     */
    private float[] faHeights;
    /**
     * Eight weights in [0, 1] per texel of the layerSize-wide square mask grid. Index 0 belongs to
     * layerColors slot 1, so mask layer k pairs with color slot k + 1.
     */
    private final float[][] layerWeights;
    private final int layerSize;
    /**
     * Color per texture slot (0 = base, 1-8 = mask layers), null = slot not in use.
     */
    private final float[] @Nullable [] layerColors;
    /**
     * (mapX + 1) * (mapY + 1) corner heights in world units.
     */
    private final float[] heights;
    /**
     * 512x512 tiling noise in [-1, 1].
     */
    private final float[] noise;
    /**
     * Normalized light direction used by shade and written to the map info as sunDir. The
     * constructor guarantees a negative z component and a bounded height before normalizing.
     */
    private final float[] sunDirection;
    /**
     * Metal spots as {x, z, metal value, merged count} in elmos. They are filled and merged in
     * export and valued by assignMetalValues, then read by feature placement, the metal map, the
     * grass map and tile shading.
     */
    private final List<float[]> mexPositions = new ArrayList<>();
    /**
     * Geo vents in the same four-float layout as toElmos returns. Only x and z are read, for
     * feature placement, resource spacing and the scorch marks in shade.
     */
    private final List<float[]> geoPositions = new ArrayList<>();
    /**
     * Cache for getGroundMaterial, which shades dozens of points to decide. It stays null until
     * the first call, then every caller gets the same material.
     */
    private @Nullable Material groundMaterial;
    /**
     * Set by buildFeatures and read again in export to decide which plant files to copy into the
     * archive. Features must therefore be built before the archive is written.
     */
    private List<BiomeFlora.PlantSet> plantSets = List.of();
    /**
     * Kind per mask layer in {@link #layerColors} order: 0 plain, 1 faded in on gentle slopes,
     * 2 only on steep slopes.
     */
    private final int[] layerKinds;
    /**
     * World distance of each map square to the nearest water square, row-major. Zero for water squares,
     * a large value everywhere on a map without water.
     */
    private float[] shoreDistance = new float[0];
    /**
     * Colors painted on cliff faces, beaches and worn ground, picked from the biome.
     */
    private float[] rockColor = {0.42f, 0.40f, 0.38f};
    /**
     * sandColor and dirtColor keep these defaults when pickRockAndSandColors finds no flat land
     * above 6 elmos.
     */
    private float[] sandColor = {0.62f, 0.56f, 0.42f};
    private float[] dirtColor = {0.40f, 0.33f, 0.24f};
    /**
     * The biome's flat ground is light and grey like snow; earth patches are mostly suppressed then.
     */
    private boolean snowGround;
    /**
     * Land height band used for the altitude tint.
     */
    private float lowGround;
    /**
     * With ten or fewer land samples, pickRockAndSandColors leaves the band at 0 to 1. The
     * altitude tint in shade is then already saturated on almost all land.
     */
    private float highGround = 1f;
    /**
     * Range of the final corner heights in elmos, floored and ceiled. It is used to encode the
     * 16-bit heights and is written to the map info as minheight and maxheight.
     */
    private float minHeight;
    private float maxHeight;

    /**
     * Reads everything the exporter needs from the map up front and validates the size. The
     * heights array is only allocated here; buildHeights fills it during export.
     */
    private BarMapExporter(SCMap map, BarExportOptions options) {
        this.map = map;
        this.options = options;
        faSize = map.getSize();
        mapX = faSize * options.squaresPerCell();
        mapY = mapX;
        // Example: faSize 100 with 2 squares per cell gives 200 squares and is rejected, while
        // faSize 256 gives 512 and passes.
        if (mapX % 128 != 0) {
            throw new IllegalArgumentException(
                    "The map size %d can not be converted to a BAR map, size * %d must be a multiple of 128"
                            .formatted(faSize, options.squaresPerCell()));
        }
        textureWidth = mapX * ELMOS_PER_SQUARE;
        textureHeight = mapY * ELMOS_PER_SQUARE;
        // Elmos per source cell, e.g. 16 with 2 squares per cell. toElmos and every position
        // conversion multiply source coordinates by this value.
        elmosPerCell = ELMOS_PER_SQUARE * options.squaresPerCell();
        waterElevation = map.getBiome().waterSettings().waterPresent()
                ? map.getBiome().waterSettings().elevation() : Float.NaN;
        faHeights = readHeights(map.getHeightmap(), map.getHeightMapScale());
        // The mask grid is assumed square. readLayerWeights rejects masks whose sizes differ or
        // that are not square.
        layerSize = map.getTextureMasksLow().getWidth();
        layerWeights = readLayerWeights(map.getTextureMasksLow(), map.getTextureMasksHigh());
        layerColors = readLayerColors();
        boolean pbr = String.valueOf(map.getBiome().name()).equalsIgnoreCase("sunset");
        // Selects per mask layer whether it is plain (0), faded in on gentle slopes (1) or limited
        // to steep slopes (2). blendLayers and gradeColors read these kinds. One biome name gets
        // its own assignment.
        layerKinds = pbr ? new int[] {0, 2, 0, 0, 1, 1, 0, 0} : new int[] {0, 0, 1, 1, 0, 0, 2, 2};
        noise = createNoise();
        heights = new float[(mapX + 1) * (mapY + 1)];
        Vector3 sun = map.getBiome().lightingSettings().sunDirection();
        // A zero-length biome sun vector falls back to a fixed direction instead of dividing by
        // zero.
        float sunLength = (float) StrictMath.sqrt(sun.x() * sun.x() + sun.y() * sun.y() + sun.z() * sun.z());
        sunDirection = sunLength > 0
                ? new float[] {sun.x() / sunLength, sun.y() / sunLength, sun.z() / sunLength}
                : new float[] {0.5f, 0.7f, -0.5f};
        // Forces z negative with magnitude at least 0.45 and clamps y into [0.55, 0.80], then
        // renormalizes. Example: (0, 1, 0) becomes (0, 0.8, -0.45) and normalizes to about (0,
        // 0.87, -0.49).
        sunDirection[2] = -Math.max(0.45f, Math.abs(sunDirection[2]));
        sunDirection[1] = Math.max(0.55f, Math.min(0.80f, sunDirection[1]));
        normalize(sunDirection);
    }

    /**
     * Writes the map to a .sdz archive in the given folder, returns the archive path.
     */
    public static Path exportMap(Path folderPath, SCMap map, BarExportOptions options) throws IOException {
        // Writes only the archive; no script files are produced.
        return new BarMapExporter(map, options).export(folderPath);
    }

    /**
     * Writes the map to a .sdz archive and a skirmish script against AIs.
     */
    public static Path exportMap(Path folderPath, SCMap map, BarExportOptions options,
                                 Path skirmishScriptPath) throws IOException {
        // Passes no host script path, so the empty player list, coop flag and password are never
        // used.
        return exportMap(folderPath, map, options, skirmishScriptPath, null, List.of(), false, null);
    }

    /**
     * Writes the map to a .sdz archive plus optional game scripts: a local skirmish script against AIs and
     * a host script for the given players. With coop the players take the first free starts, otherwise
     * they alternate between the teams; remaining starts are filled with AIs.
     */
    public static Path exportMap(Path folderPath, SCMap map, BarExportOptions options, @Nullable Path skirmishScriptPath,
                                 @Nullable Path hostScriptPath, List<String> players, boolean coop,
                                 @Nullable String password) throws IOException {
        // The archive is written before the scripts. Both scripts then reuse this instance, with
        // its spawns, resolved teams and display name.
        BarMapExporter exporter = new BarMapExporter(map, options);
        Path archivePath = exporter.export(folderPath);
        if (skirmishScriptPath != null) {
            // The skirmish script has a single local player named Player. Coop mode puts that
            // player on the first start, and AIs fill every other start.
            writeScript(skirmishScriptPath, exporter.buildGameScript(List.of("Player"), true, false, null));
        }
        if (hostScriptPath != null) {
            // Only hosted scripts are validated: they need between one player and one player per
            // spawn, so every player is sure to find a start slot.
            if (players.isEmpty() || players.size() > map.getSpawnCount()) {
                throw new IllegalArgumentException(
                        "A hosted game needs between 1 and %d player names".formatted(map.getSpawnCount()));
            }
            for (String player : players) {
                // Names must be 2 to 24 characters of letters, digits, underscore and square
                // brackets, because they are written into the script text as they are.
                if (!player.matches("[A-Za-z0-9_\\[\\]]{2,24}")) {
                    throw new IllegalArgumentException(
                            "Player name '%s' may only contain letters, digits, _ [ ]".formatted(player));
                }
            }
            // Hosted scripts pass the real player list, the coop flag and the optional password to
            // buildGameScript.
            writeScript(hostScriptPath, exporter.buildGameScript(players, coop, true, password));
        }
        return archivePath;
    }

    private static void writeScript(Path path, String script) throws IOException {
        // Creates missing parent folders of the script path before writing. A path without a
        // parent is written as given.
        if (path.toAbsolutePath().getParent() != null) {
            Files.createDirectories(path.toAbsolutePath().getParent());
        }
        Files.writeString(path, script);
    }

    /**
     * Builds a start script. Spawns are ordered by resolved team so slot i is start i, each player
     * takes a slot, every free slot gets an AI, and each ally team gets a start box around its
     * spawns.
     */
    private String buildGameScript(List<String> players, boolean coop, boolean hosted, @Nullable String password) {
        List<Spawn> spawns = new ArrayList<>(map.getSpawns());
        Map<Spawn, Integer> spawnTeams = resolveTeams(spawns);
        // Sorting by team id makes each team's slots consecutive. It uses the same comparator on
        // the same spawn list as buildMapInfo, so slot i here is start position i in the map info.
        spawns.sort(Comparator.comparingInt(spawn -> spawnTeams.getOrDefault(spawn, 0)));
        // Ally team numbers are positions in this list of distinct ids in slot order. For example,
        // team ids 3 and 5 become ally teams 0 and 1.
        List<Integer> teamIds = spawns.stream().map(s -> spawnTeams.getOrDefault(s, 0)).distinct().toList();
        int[] allyTeams = new int[spawns.size()];
        for (int i = 0; i < spawns.size(); i++) {
            allyTeams[i] = teamIds.indexOf(spawnTeams.getOrDefault(spawns.get(i), 0));
        }
        // without coop the players alternate between the teams, with coop they take the first free starts
        int[] playerOfSlot = new int[spawns.size()];
        java.util.Arrays.fill(playerOfSlot, -1);
        for (int player = 0; player < players.size(); player++) {
            // Without coop, player 0 wants ally team 0, player 1 ally team 1, player 2 ally team 0
            // again, and so on. With coop, wantedTeam is -1 and each player takes the lowest free
            // slot.
            int wantedTeam = coop ? -1 : player % teamIds.size();
            int slot = -1;
            for (int i = 0; i < spawns.size() && slot < 0; i++) {
                if (playerOfSlot[i] < 0 && (wantedTeam < 0 || allyTeams[i] == wantedTeam)) {
                    slot = i;
                }
            }
            for (int i = 0; i < spawns.size() && slot < 0; i++) { // wanted team full, take any free start
                if (playerOfSlot[i] < 0) {
                    slot = i;
                }
            }
            // A slot is found whenever there are no more players than spawns, which exportMap
            // checks for hosted scripts.
            playerOfSlot[slot] = player;
        }
        StringBuilder script = new StringBuilder();
        // Hosted scripts leave hostip empty and use HOST_PORT; local scripts use the loopback
        // address and port 0. The first player name is written as the local player.
        script.append(
                "[game]\n{\n\tgametype=rapid://byar:test;\n\tmapname=%s;\n\tishost=1;\n\thostip=%s;\n\thostport=%d;"
                        .formatted(getDisplayName(), hosted ? "" : "127.0.0.1", hosted ? HOST_PORT : 0)
                + "\n\tmyplayername=%s;\n\tstartpostype=2;\n\tnumplayers=%d;\n"
                .formatted(players.get(0), players.size())
                + "\t[modoptions]\n\t{\n\t\tdraft_mode=disabled;\n\t}\n");
        for (int player = 0; player < players.size(); player++) {
            // Finds the slot assigned to this player above. The default 0 is only kept when the
            // player really sits in slot 0.
            int slot = 0;
            for (int i = 0; i < spawns.size(); i++) {
                if (playerOfSlot[i] == player) {
                    slot = i;
                }
            }
            // The player's team number is its slot index. The password line is written only for
            // joining players, never for the host at index 0.
            script.append(("\t[player%d]\n\t{\n\t\tname=%s;\n\t\tteam=%d;\n\t\tspectator=0;\n%s\t}\n")
                    .formatted(player, players.get(player), slot,
                            hosted && password != null && player > 0 ? "\t\tpassword=" + password + ";\n" : ""));
        }
        int aiCount = 0;
        for (int i = 0; i < spawns.size(); i++) {
            if (playerOfSlot[i] < 0) {
                // AIs are numbered from 0 in slot order, displayed from 1, and hosted by player 0.
                script.append(
                        "\t[ai%d]\n\t{\n\t\tname=BARbarian %d;\n\t\tshortname=BARb;\n\t\tversion=stable;\n\t\tteam=%d;\n\t\thost=0;\n\t}\n"
                                .formatted(aiCount, aiCount + 1, i));
                aiCount++;
            }
            // Math.max turns the -1 of AI slots into 0, so AI teams are led by player 0. Sides
            // alternate with slot parity.
            script.append(
                    "\t[team%d]\n\t{\n\t\tteamleader=%d;\n\t\tallyteam=%d;\n\t\tside=%s;\n\t\thandicap=0;\n\t}\n"
                            .formatted(i, Math.max(0, playerOfSlot[i]), allyTeams[i], i % 2 == 0 ? "Armada" : "Cortex"));
        }
        for (int allyTeam = 0; allyTeam < teamIds.size(); allyTeam++) {
            float left = 1f;
            float top = 1f;
            float right = 0f;
            float bottom = 0f;
            for (int i = 0; i < spawns.size(); i++) {
                if (allyTeams[i] == allyTeam) {
                    // Dividing by faSize turns source cell positions into fractions of the map in
                    // [0, 1], the unit the start box uses.
                    float x = spawns.get(i).getPosition().x() / faSize;
                    float z = spawns.get(i).getPosition().z() / faSize;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, z);
                    bottom = Math.max(bottom, z);
                }
            }
            // the start box reaches a margin beyond the team's spawns
            float margin = 0.09f;
            // Example: a team with spawns at x 0.10 and 0.20 gets a box from 0.01 to 0.29 with the
            // 0.09 margin. Edges are clamped to [0, 1], and Locale.ROOT keeps the decimal point.
            script.append(String.format(java.util.Locale.ROOT,
                    "\t[allyteam%d]\n\t{\n\t\tnumallies=0;\n\t\tstartrectleft=%.3f;\n\t\tstartrecttop=%.3f;\n\t\tstartrectright=%.3f;\n\t\tstartrectbottom=%.3f;\n\t}\n",
                    allyTeam, Math.max(0, left - margin), Math.max(0, top - margin),
                    Math.min(1, right + margin), Math.min(1, bottom + margin)));
        }
        script.append("}\n");
        return script.toString();
    }

    /**
     * Runs the export in a fixed order. Heights come first because every later step samples them.
     * Metal spots are merged before they are valued, and both happen before features so
     * isNearResource sees the final spots. Then the in-memory data is built, and the zip entries
     * are written last.
     */
    private Path export(Path folderPath) throws IOException {
        Files.createDirectories(folderPath);
        String archiveName = toFileName(getDisplayName());
        Path archivePath = folderPath.resolve(archiveName + ".sdz");
        buildHeights();
        map.getMexes().forEach(mex -> mexPositions.add(toElmos(mex)));
        mergeCloseMetalSpots();
        assignMetalValues();
        map.getHydros().forEach(hydro -> geoPositions.add(toElmos(hydro)));
        List<String> featureTypes = new ArrayList<>();
        List<Feature> features = buildFeatures(featureTypes);
        byte[] metalMap = buildMetalMap();
        short[] smfHeights = new short[heights.length];
        // A range of at least 1 avoids division by zero on a flat map. Example: min 48 and max 560
        // map a corner at 304 to 32767.5, rounded to 32768. The short cast keeps the low 16 bits,
        // so values above 32767 are stored as negative shorts with the same bit pattern.
        float heightRange = Math.max(maxHeight - minHeight, 1);
        for (int i = 0; i < heights.length; i++) {
            smfHeights[i] = (short) Math.round((heights[i] - minHeight) / heightRange * 65535f);
        }
        // The minimap is rendered once and reused for the compressed minimap, the edge texture and
        // the preview image.
        BufferedImage minimapImage = renderMinimap();
        // Nine DXT1 levels take the 1024-pixel minimap down to 4 pixels.
        byte[] minimap = compressWithMips(minimapImage, SmfWriter.MINIMAP_MIP_LEVELS);
        // Any archive of the same name is replaced.
        Files.deleteIfExists(archivePath);
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(archivePath)))) {
            zip.setLevel(6);
            zip.putNextEntry(new ZipEntry("mapinfo.lua"));
            zip.write(buildMapInfo().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + ".smf"));
            // The map seed is the name hash with the sign bit cleared, so it is never negative.
            // buildGrassMap runs while these arguments are evaluated and fixes the cached ground
            // material.
            SmfWriter.write(zip, map.getName().hashCode() & Integer.MAX_VALUE, mapX, mapY, minHeight, maxHeight,
                    smfHeights, metalMap, buildGrassMap(), minimap,
                    archiveName + ".smt", featureTypes, features);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + ".smt"));
            writeTiles(zip);
            zip.closeEntry();
            // The four detail textures are written in splat channel order. Their file numbers
            // start at 1 to match the names in the map info.
            Material[] materials = getSplatMaterials();
            for (int i = 0; i < materials.length; i++) {
                zip.putNextEntry(new ZipEntry("maps/" + archiveName + "_dnts" + (i + 1) + ".tga"));
                // Each texture gets its own seed derived from the map name, so the textures differ
                // but repeat for the same map.
                zip.write(DetailTextures.createTexture(materials[i], map.getName().hashCode() + i * 7919));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + "_splats.dds"));
            zip.write(buildSplatDistribution());
            zip.closeEntry();
            // Plant model files are copied only when a features repository is configured and at
            // least one chosen plant set comes from it.
            Path featuresRepository = options.featuresRepository();
            if (featuresRepository != null
                    && plantSets.stream().anyMatch(BiomeFlora.PlantSet::fromRepository)) {
                for (Map.Entry<String, Path> file
                        : BiomeFlora.collectFiles(plantSets, featuresRepository).entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    Files.copy(file.getValue(), zip);
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + "_normals.tga"));
            zip.write(buildNormalsTexture());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + "_specular.dds"));
            zip.write(buildSpecularTexture());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + "_edge.dds"));
            zip.write(buildEdgeTexture(minimapImage));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("maps/" + archiveName + "_preview.png"));
            ByteArrayOutputStream previewBytes = new ByteArrayOutputStream();
            ImageIO.write(renderPreview(minimapImage), "png", previewBytes);
            zip.write(previewBytes.toByteArray());
            zip.closeEntry();
        }
        System.out.printf(java.util.Locale.ROOT,
                "BAR map: %dx%d, heights %.0f to %.0f, %d metal spots, %d geo vents, %d features%n",
                mapX / 64, mapY / 64, minHeight, maxHeight, mexPositions.size(), geoPositions.size(),
                features.size());
        System.out.println("Metal spot incomes: " + describeMetal());
        return archivePath;
    }

    /**
     * Reads band 0 of the heightmap, scaled by heightMapScale, into a row-major array with the
     * image's width.
     */
    private static float[] readHeights(BufferedImage heightmap, float heightMapScale) {
        int width = heightmap.getWidth();
        int height = heightmap.getHeight();
        java.awt.image.Raster raster = heightmap.getRaster();
        float[] result = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[y * width + x] = raster.getSample(x, y, 0) * heightMapScale;
            }
        }
        return result;
    }

    /**
     * Cleans the Forged Alliance heights, resamples them bicubically to the BAR corner grid relative to the
     * water level and scaled to elmos, then shapes cliffs and ridges and derives the colors that depend on
     * the final terrain.
     */
    private void buildHeights() {
        // The source grid has one more corner than cells per side, so faSize 256 means 257 corners
        // per row.
        int faWidth = faSize + 1;
        faHeights = cleanHeights(faHeights, faWidth);
        float lowest = Float.MAX_VALUE;
        for (float faHeight : faHeights) {
            lowest = Math.min(lowest, faHeight);
        }
        // Heights become relative to the water level, so negative values are underwater. A dry map
        // gets sea level 4 units below its lowest point, which keeps all land above 0.
        float seaLevel = Float.isNaN(waterElevation) ? lowest - 4 : waterElevation;
        // Example: 2 squares per cell and heightScale 1 make one source height unit 16 elmos high.
        float verticalScale = elmosPerCell * options.heightScale();
        int squaresPerCell = options.squaresPerCell();
        // Corner (x, y) in squares samples the source at (x, y) / squaresPerCell. With 2 squares
        // per cell, every second corner lands on a source grid point, where sampleCubic returns
        // the source value exactly.
        IntStream.rangeClosed(0, mapY).parallel().forEach(y -> {
            float fy = (float) y / squaresPerCell;
            for (int x = 0; x <= mapX; x++) {
                float fx = (float) x / squaresPerCell;
                heights[y * (mapX + 1) + x] = (sampleCubic(faHeights, faWidth, fx, fy) - seaLevel)
                        * verticalScale;
            }
        });
        // Cliffs and ridges are shaped before ensureVehiclePaths measures gradients. Colors are
        // graded on the final terrain, and shore distance and rock colors then read the final
        // heights and graded colors.
        sharpenCliffs();
        addRidges();
        ensureVehiclePaths();
        gradeColors();
        buildShoreDistance();
        pickRockAndSandColors();
        minHeight = Float.MAX_VALUE;
        maxHeight = -Float.MAX_VALUE;
        for (float height : heights) {
            minHeight = Math.min(minHeight, height);
            maxHeight = Math.max(maxHeight, height);
        }
        // maps without water are lifted so their lowest point is at least DRY_MAP_MIN_HEIGHT
        if (minHeight >= 0 && minHeight < DRY_MAP_MIN_HEIGHT) {
            float offset = DRY_MAP_MIN_HEIGHT - minHeight;
            for (int i = 0; i < heights.length; i++) {
                heights[i] += offset;
            }
            minHeight += offset;
            maxHeight += offset;
        }
        // Rounding outward keeps every corner height inside the range written to the map file and
        // map info.
        minHeight = (float) Math.floor(minHeight);
        maxHeight = (float) Math.ceil(maxHeight);
    }

    /**
     * Removes noise from the heights: a 3x3 median that only replaces outliers, two edge-preserving
     * bilateral passes and a final light 3x3 blur.
     */
    private static float[] cleanHeights(float[] heights, int width) {
        // The grid is assumed square: width is used both for rows and for columns.
        float[] median = new float[heights.length];
        IntStream.range(0, width).parallel().forEach(y -> {
            float[] window = new float[9];
            for (int x = 0; x < width; x++) {
                int n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        window[n++] = heights[clamp(y + dy, width) * width + clamp(x + dx, width)];
                    }
                }
                java.util.Arrays.sort(window);
                // Example: a corner at 5.0 among neighbours around 4.0 has median 4.0 and is
                // replaced, while one at 4.2 stays within the 0.35 tolerance.
                float center = heights[y * width + x];
                // median tolerance only trims isolated spikes, real cliffs stay untouched
                median[y * width + x] = Math.abs(center - window[4]) > 0.35f ? window[4] : center;
            }
        });
        float[] source = median;
        // Two bilateral passes over a 5x5 window. Weights fall with distance and with height
        // difference, so a neighbour 2 units away in height contributes only about exp(-4 / 1.3),
        // roughly 0.05, of a level neighbour's share, and steps keep their edges.
        for (int pass = 0; pass < 2; pass++) {
            final float[] input = source;
            float[] output = new float[heights.length];
            IntStream.range(0, width).parallel().forEach(y -> {
                for (int x = 0; x < width; x++) {
                    float center = input[y * width + x];
                    float sum = 0;
                    float weights = 0;
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            float value = input[clamp(y + dy, width) * width + clamp(x + dx, width)];
                            float difference = value - center;
                            float weight = (float) StrictMath.exp(-(dx * dx + dy * dy) / 3.4f - difference * difference / 1.3f);
                            sum += value * weight;
                            weights += weight;
                        }
                    }
                    output[y * width + x] = sum / weights;
                }
            });
            source = output;
        }
        final float[] input = source;
        float[] result = new float[heights.length];
        IntStream.range(0, width).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // The 1-2-1 weights per axis multiply to a total of 16, which the division
                        // below restores.
                        sum += input[clamp(y + dy, width) * width + clamp(x + dx, width)]
                                * (2 - Math.abs(dx)) * (2 - Math.abs(dy));
                    }
                }
                result[y * width + x] = sum / 16f;
            }
        });
        return result;
    }

    /**
     * When bots can reach every start position but vehicles cannot, scales the terrain down by the first
     * factor that lets vehicles reach them too.
     */
    private void ensureVehiclePaths() {
        // With fewer than two spawns there is nothing to connect. The terrain is then never
        // scaled.
        List<Spawn> spawns = map.getSpawns();
        if (spawns.size() < 2) {
            return;
        }
        int row = mapX + 1;
        // gradient and mean height per map square
        float[] gradient = new float[mapX * mapY];
        float[] center = new float[mapX * mapY];
        IntStream.range(0, mapY).parallel().forEach(z -> {
            for (int x = 0; x < mapX; x++) {
                float h00 = heights[z * row + x];
                float h01 = heights[z * row + x + 1];
                float h10 = heights[(z + 1) * row + x];
                float h11 = heights[(z + 1) * row + x + 1];
                // Rise over run per square from the four corners. Example: corners 0, 8, 0, 8 give
                // dx = 16 / 16 = 1 and dz = 0.
                float dx = (h01 + h11 - h00 - h10) / (2f * ELMOS_PER_SQUARE);
                float dz = (h10 + h11 - h00 - h01) / (2f * ELMOS_PER_SQUARE);
                gradient[z * mapX + x] = (float) StrictMath.sqrt(dx * dx + dz * dz);
                center[z * mapX + x] = (h00 + h01 + h10 + h11) / 4f;
            }
        });
        // Scaling every height by a factor scales gradients and water depths by the same factor.
        // So the checks only pass the factor, without rescaling the arrays.
        if (!startsConnected(gradient, center, 1f, BOT_MAX_GRADIENT)) {
            return; // not even bots connect the starts
        }
        if (startsConnected(gradient, center, 1f, VEHICLE_MAX_GRADIENT)) {
            return;
        }
        // Factors are tried from the mildest. The first that connects all starts for vehicles is
        // applied to every corner. If even 0.62 fails, the terrain stays unchanged.
        for (float factor : new float[] {0.93f, 0.86f, 0.80f, 0.74f, 0.68f, 0.62f}) {
            if (startsConnected(gradient, center, factor, VEHICLE_MAX_GRADIENT)) {
                for (int i = 0; i < heights.length; i++) {
                    heights[i] *= factor;
                }
                System.out.printf(java.util.Locale.ROOT,
                        "Flattened the terrain to %.0f%% so vehicles can reach every start position%n",
                        factor * 100);
                return;
            }
        }
    }

    /**
     * Whether all start positions are connected through squares whose gradient, scaled by the factor, stays
     * within the limit and that are not deeper than the wading depth.
     */
    private boolean startsConnected(float[] gradient, float[] center, float factor, float maxGradient) {
        // Breadth-first search over 4-neighbour map squares from the first spawn's square. The
        // queue array holds every square, because visited marks let each square enter only once.
        boolean[] visited = new boolean[gradient.length];
        int[] queue = new int[gradient.length];
        List<Spawn> spawns = map.getSpawns();
        int start = toSquareIndex(spawns.get(0));
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        visited[start] = true;
        while (head < tail) {
            int index = queue[head++];
            int x = index % mapX;
            int z = index / mapX;
            for (int direction = 0; direction < 4; direction++) {
                int nx = x + (direction == 0 ? 1 : direction == 1 ? -1 : 0);
                int nz = z + (direction == 2 ? 1 : direction == 3 ? -1 : 0);
                if (nx < 0 || nz < 0 || nx >= mapX || nz >= mapY) {
                    continue;
                }
                int next = nz * mapX + nx;
                // A square is blocked when its scaled gradient exceeds the limit or its scaled
                // mean height is 22 elmos or more below water. Scaling also makes water shallower.
                if (visited[next] || gradient[next] * factor > maxGradient
                        || center[next] * factor <= -MAX_WADING_DEPTH) {
                    continue;
                }
                visited[next] = true;
                queue[tail++] = next;
            }
        }
        // The result is true only when every spawn's square was reached. The start square itself
        // is never tested against the limits.
        return spawns.stream().allMatch(spawn -> visited[toSquareIndex(spawn)]);
    }

    private int toSquareIndex(Spawn spawn) {
        // The source position in cells times squares per cell, rounded and clamped, gives the map
        // square the spawn stands on.
        int x = Math.max(0, Math.min(mapX - 1, Math.round(spawn.getPosition().x() * options.squaresPerCell())));
        int z = Math.max(0, Math.min(mapY - 1, Math.round(spawn.getPosition().z() * options.squaresPerCell())));
        return z * mapX + x;
    }

    /**
     * Bicubic Catmull-Rom sample of a square grid of values, exact on grid points.
     */
    private static float sampleCubic(float[] values, int width, float x, float y) {
        // Weights a 4x4 neighbourhood of source values; indexes outside the grid are clamped to
        // the edge.
        int x1 = (int) Math.floor(x);
        int y1 = (int) Math.floor(y);
        float tx = x - x1;
        float ty = y - y1;
        // Exactly on a grid point the stored value is returned without the weighted sum.
        if (tx == 0 && ty == 0) {
            return values[clamp(y1, width) * width + clamp(x1, width)];
        }
        float result = 0;
        for (int j = -1; j <= 2; j++) {
            float wy = catmullRom(j - ty);
            int row = clamp(y1 + j, width) * width;
            float rowSum = 0;
            for (int i = -1; i <= 2; i++) {
                rowSum += values[row + clamp(x1 + i, width)] * catmullRom(i - tx);
            }
            result += rowSum * wy;
        }
        return result;
    }

    /**
     * Catmull-Rom kernel: 1 at distance 0, 0 at distances 1 and 2, and the four weights for any
     * fraction sum to 1. This makes sampleCubic exact on grid points and keeps flat areas flat.
     */
    private static float catmullRom(float t) {
        t = Math.abs(t);
        if (t < 1) {
            return 1.5f * t * t * t - 2.5f * t * t + 1;
        } else if (t < 2) {
            return -0.5f * t * t * t + 2.5f * t * t - 4 * t + 2;
        }
        return 0;
    }

    /**
     * Clamps an index into [0, size - 1] for reads past the grid edge.
     */
    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    /**
     * Bilinear terrain height at a world position.
     */
    private float heightAt(float x, float z) {
        // Clamps the position to the map, then interpolates between the four surrounding corners.
        // x0 is capped at mapX - 1, so the right edge uses tx = 1 inside the last square.
        float sx = Math.max(0, Math.min(mapX, x / ELMOS_PER_SQUARE));
        float sz = Math.max(0, Math.min(mapY, z / ELMOS_PER_SQUARE));
        int x0 = Math.min((int) sx, mapX - 1);
        int z0 = Math.min((int) sz, mapY - 1);
        float tx = sx - x0;
        float tz = sz - z0;
        int row = mapX + 1;
        float top = heights[z0 * row + x0] * (1 - tx) + heights[z0 * row + x0 + 1] * tx;
        float bottom = heights[(z0 + 1) * row + x0] * (1 - tx) + heights[(z0 + 1) * row + x0 + 1] * tx;
        return top * (1 - tz) + bottom * tz;
    }

    /**
     * Returns {x, z, base metal, 1}, the layout shared by mexPositions and geoPositions. The last
     * entry is the merged spot count.
     */
    private float[] toElmos(Marker marker) {
        return new float[] {
                marker.getPosition().x() * elmosPerCell, marker.getPosition().z() * elmosPerCell,
                options.baseMetal(), 1f // x, z, metal value, number of merged spots
        };
    }

    /**
     * Merges metal spots closer than {@link #MIN_METAL_SPOT_SPACING} into one spot at their mean position,
     * snapped to the metal cell grid, remembering how many spots were merged.
     */
    private void mergeCloseMetalSpots() {
        // Groups spots by relabelling. When two spots are close, every spot carrying j's label
        // takes i's label, so a chain of close spots ends in one group even when its ends are far
        // apart.
        int spotCount = mexPositions.size();
        int[] group = new int[spotCount];
        for (int i = 0; i < spotCount; i++) {
            group[i] = i;
        }
        for (int i = 0; i < spotCount; i++) {
            for (int j = i + 1; j < spotCount; j++) {
                float[] other = mexPositions.get(j);
                if (distance(mexPositions.get(i), other[0], other[1]) < MIN_METAL_SPOT_SPACING) {
                    int from = group[j];
                    int to = group[i];
                    for (int k = 0; k < spotCount; k++) {
                        if (group[k] == from) {
                            group[k] = to;
                        }
                    }
                }
            }
        }
        List<float[]> merged = new ArrayList<>();
        for (int i = 0; i < spotCount; i++) {
            float x = 0;
            float z = 0;
            int count = 0;
            for (int j = 0; j < spotCount; j++) {
                // Labels are spot indexes. A label yields a merged spot only if some spot still
                // carries it.
                if (group[j] == i) {
                    x += mexPositions.get(j)[0];
                    z += mexPositions.get(j)[1];
                    count++;
                }
            }
            if (count > 0) {
                // Example: spots at x 500 and 540 merge to a mean of 520. 520 / 16 = 32.5 rounds
                // to 33, so the spot lands at 528, on the metal cell grid.
                merged.add(new float[] {
                        Math.round(x / count / METAL_CELL_ELMOS) * (float) METAL_CELL_ELMOS,
                        Math.round(z / count / METAL_CELL_ELMOS) * (float) METAL_CELL_ELMOS,
                        options.baseMetal(), count
                });
            }
        }
        mexPositions.clear();
        mexPositions.addAll(merged);
    }

    /**
     * Sets the metal value of every spot. Uniform metal gives every spot the base value plus a bonus for
     * merged spots. Otherwise spots near a start get the base value and the others scale with their distance
     * to the nearest start, a position-based variation and how crowded they are; spots at equal distances to
     * the starts and the center are then averaged so symmetric spots stay equal.
     */
    private void assignMetalValues() {
        // Uniform metal example: base 2 with three merged spots gives 2 * (1 + 1) = 4, capped at
        // maxMetal. An empty spot list also takes this branch and returns at once.
        if (options.uniformMetal() || mexPositions.isEmpty()) {
            for (float[] mex : mexPositions) {
                mex[2] = Math.min(options.maxMetal(), options.baseMetal() * (1f + 0.5f * (mex[3] - 1f)));
            }
            return;
        }
        // Spawns are converted with toElmos; only their x and z are read.
        List<float[]> spawns = map.getSpawns().stream().map(this::toElmos).toList();
        float centerX = mapX * ELMOS_PER_SQUARE / 2f;
        float centerZ = mapY * ELMOS_PER_SQUARE / 2f;
        // Spots within 22 source cells of a start keep the base value. Crowding counts other spots
        // within 30 cells, each weighted by 1 - distance / crowdRadius.
        float baseRadius = 22f * elmosPerCell;
        float crowdRadius = 30 * elmosPerCell;
        int spotCount = mexPositions.size();
        float[] spawnDistances = new float[spotCount];
        float[] centerDistances = new float[spotCount];
        // furthest starts just above baseRadius, so the exposure divisor is never 0 even if every
        // spot lies near a start.
        float furthest = baseRadius + 1;
        for (int i = 0; i < spotCount; i++) {
            float[] mex = mexPositions.get(i);
            float nearest = Float.MAX_VALUE;
            for (float[] spawn : spawns) {
                nearest = Math.min(nearest, distance(mex, spawn[0], spawn[1]));
            }
            // Without spawns, every spot counts as lying at twice baseRadius.
            spawnDistances[i] = spawns.isEmpty() ? baseRadius * 2 : nearest;
            centerDistances[i] = distance(mex, centerX, centerZ);
            furthest = Math.max(furthest, spawnDistances[i]);
        }
        int seed = map.getName().hashCode();
        // Two phases derived from the map name give a variation that differs between maps but
        // repeats for the same name.
        float phaseA = ((seed & 0xFFFF) / 65535f) * 6.283f;
        float phaseB = (((seed >>> 16) & 0xFFFF) / 65535f) * 6.283f;
        float[] values = new float[spotCount];
        for (int i = 0; i < spotCount; i++) {
            float[] mex = mexPositions.get(i);
            float mergeBonus = 1f + 0.35f * (mex[3] - 1);
            if (spawnDistances[i] <= baseRadius) {
                values[i] = options.baseMetal() * mergeBonus;
                continue;
            }
            float density = 0;
            for (int j = 0; j < spotCount; j++) {
                if (j != i) {
                    float[] other = mexPositions.get(j);
                    density += Math.max(0,
                            1 - distance(mex, other[0], other[1]) / crowdRadius);
                }
            }
            // exposure is 0 just outside baseRadius and 1 for the spot furthest from any start.
            float exposure = (spawnDistances[i] - baseRadius) / (furthest - baseRadius);
            float random = 0.5f + 0.5f * (float) (StrictMath.sin(centerDistances[i] * 0.0131f + phaseA)
                    * StrictMath.cos(spawnDistances[i] * 0.0173f + phaseB));
            // lonely outer spots are rated generously, crowded ones stay cheap
            float score = (float) StrictMath.pow(exposure, 1.2f) * (0.55f + 0.60f * random);
            score *= 1.5f / (1 + 0.5f * density);
            score += 0.35f * smoothStep(0.7f, 0.95f, exposure) * smoothStep(0.8f, 0.25f, density) * random;
            // Example: exposure 1, random 0.5 and density 0 give 1 * 0.85 * 1.5 = 1.275, plus 0.35
            // * 1 * 1 * 0.5 = 0.175, for 1.45. That is clamped to 1, so the spot gets maxMetal
            // times its merge bonus.
            score = Math.max(0, Math.min(1, score));
            values[i] = (options.minMetal() + (options.maxMetal() - options.minMetal()) * score) * mergeBonus;
        }
        // spots at the same distances to the starts and the center are symmetric, even them out
        float tolerance = elmosPerCell * 1.5f;
        int[] group = new int[spotCount];
        for (int i = 0; i < spotCount; i++) {
            group[i] = i;
        }
        for (int i = 0; i < spotCount; i++) {
            for (int j = i + 1; j < spotCount; j++) {
                // Only spots with the same merged count are grouped. Groups are joined by the same
                // relabelling as in mergeCloseMetalSpots.
                if (group[i] != group[j]
                        && mexPositions.get(i)[3] == mexPositions.get(j)[3]
                        && Math.abs(spawnDistances[j] - spawnDistances[i]) < tolerance
                        && Math.abs(centerDistances[j] - centerDistances[i]) < tolerance) {
                    int from = group[j];
                    int to = group[i];
                    for (int k = 0; k < spotCount; k++) {
                        if (group[k] == from) {
                            group[k] = to;
                        }
                    }
                }
            }
        }
        for (int g = 0; g < spotCount; g++) {
            float sum = 0;
            int count = 0;
            for (int i = 0; i < spotCount; i++) {
                if (group[i] == g) {
                    sum += values[i];
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            // The group mean is clamped to [minMetal, maxMetal] and rounded to one decimal, e.g.
            // 2.46 becomes 2.5. The clamp also caps merge bonuses above maxMetal.
            float value = Math.round(Math.max(options.minMetal(), Math.min(options.maxMetal(), sum / count)) * 10f) / 10f;
            for (int i = 0; i < spotCount; i++) {
                if (group[i] == g) {
                    mexPositions.get(i)[2] = value;
                }
            }
        }
    }

    private static float distance(float[] position, float x, float z) {
        return (float) StrictMath.sqrt((position[0] - x) * (position[0] - x) + (position[1] - z) * (position[1] - z));
    }

    /**
     * With edge0 above edge1, the step falls from 1 to 0. Many callers use this to fade out, e.g.
     * smoothStep(34, 16, h) is 1 below 16 and 0 above 34.
     */
    private static float smoothStep(float edge0, float edge1, float value) {
        float t = Math.max(0, Math.min(1, (value - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * One byte per metal cell: each spot fills a 4x4 cell footprint without its corners with its value
     * relative to the maximum metal.
     */
    private byte[] buildMetalMap() {
        // One metal cell covers 16 elmos, so a 4096-elmo map has 256 cells per side.
        int width = mapX * ELMOS_PER_SQUARE / METAL_CELL_ELMOS;
        int height = mapY * ELMOS_PER_SQUARE / METAL_CELL_ELMOS;
        byte[] metalMap = new byte[width * height];
        for (float[] mex : mexPositions) {
            int cx = Math.round(mex[0] / METAL_CELL_ELMOS);
            int cz = Math.round(mex[1] / METAL_CELL_ELMOS);
            // dx and dz from -2 to 1 cover a 4x4 block around the cell the spot rounds to. Leaving
            // out the four corners leaves 12 cells.
            for (int dz = -2; dz < 2; dz++) {
                for (int dx = -2; dx < 2; dx++) {
                    boolean corner = (dx == -2 || dx == 1) && (dz == -2 || dz == 1);
                    int x = cx + dx;
                    int z = cz + dz;
                    if (!corner && x >= 0 && z >= 0 && x < width && z < height) {
                        // Example: value 2 with maxMetal 4 gives 127.5, rounded to 128. The floor
                        // of 1 keeps weak spots visible. A later spot overwrites cells shared with
                        // an earlier one.
                        metalMap[z * width + x] = (byte) Math.max(1, Math.round(255f * mex[2] / options.maxMetal()));
                    }
                }
            }
        }
        return metalMap;
    }

    /**
     * Counts spots per metal value in ascending order, e.g. "4x 2.0, 2x 3.5". The final ", " is
     * cut off, and an empty map reports "none".
     */
    private String describeMetal() {
        TreeMap<Float, Integer> counts = new TreeMap<>();
        mexPositions.forEach(mex -> counts.merge(mex[2], 1, Integer::sum));
        StringBuilder result = new StringBuilder();
        counts.forEach((value, count) -> result.append(String.format(java.util.Locale.ROOT, "%dx %.1f, ", count, value)));
        return result.isEmpty() ? "none" : result.substring(0, result.length() - 2);
    }

    /**
     * Value written as maxMetal in the map info.
     */
    private float getMaxMetal() {
        return options.maxMetal() / 3.0600002f;
    }

    /**
     * Geo vents, trees from the biome's plant sets and reclaimable rocks and wrecks. Rocks and wrecks are kept
     * in a fixed per-position order until the reclaim budget of {@link #RECLAIM_METAL_PER_PLAYER} per player,
     * scaled by the reclaim option, is used up.
     */
    private List<Feature> buildFeatures(List<String> featureTypes) {
        // Geo vents are added first, so "geovent" is always the first feature type when vents
        // exist.
        List<Feature> features = new ArrayList<>();
        String rockSet = getRockSet();
        plantSets = BiomeFlora.forBiome(String.valueOf(map.getBiome().name()), options.featuresRepository());
        List<ReclaimFeature> reclaim = new ArrayList<>();
        for (float[] geo : geoPositions) {
            addFeature(features, featureTypes, "geovent", geo[0], geo[1], 0);
        }
        for (Prop prop : map.getProps()) {
            float x = prop.getPosition().x() * elmosPerCell;
            float z = prop.getPosition().z() * elmosPerCell;
            int hash = hash(x, z);
            String path = prop.getPath().toLowerCase(java.util.Locale.ROOT);
            if (path.contains("tree")) {
                // Trees on ground lower than 4 elmos, in water or right at the shore, are dropped.
                if (heightAt(x, z) < 4) {
                    continue;
                }
                // Grove choices use symmetricHash, so mirrored positions get the same plant set
                // and the same keep or drop decision. Per-tree offsets use the plain position
                // hash.
                int groveHash = symmetricHash(x, z);
                BiomeFlora.PlantSet plants = plantSets.isEmpty() ? null
                        : plantSets.get(Math.floorMod(groveHash >>> 3, plantSets.size()));
                // Bits 9 to 16 of the grove hash give a fraction in [0, 1). A grove survives only
                // while that fraction is below its set's keep share.
                if (plants != null && ((groveHash >>> 9) & 0xFF) / 256f >= plants.keep()) {
                    continue; // thins out whole groves
                }
                int groveSize = plants != null ? plants.perGroup() : 4;
                // Only props whose path contains "group" expand into several trees. The first tree
                // always stays at the prop position.
                int treeCount = path.contains("group") ? groveSize : 1;
                for (int i = 0; i < treeCount; i++) {
                    int treeHash = hash(x + i * 31.7f, z - i * 17.3f);
                    // Extra trees are scattered up to 2.5 source cells around the prop in x and z,
                    // using bytes of their own hash.
                    float tx = i == 0 ? x : x + (((treeHash & 0xFF) / 255f) - 0.5f) * 5 * elmosPerCell;
                    float tz = i == 0 ? z : z + ((((treeHash >> 8) & 0xFF) / 255f) - 0.5f) * 5 * elmosPerCell;
                    // Extra trees must stay 32 elmos inside the map and 56 from metal spots and
                    // vents, on land and on slopes up to 0.35. The first tree only passes the
                    // earlier checks.
                    if (i > 0 && (!isInsideMap(tx, tz, 32) || isNearResource(tx, tz, 56)
                            || heightAt(tx, tz) < 4 || slopeAt(tx, tz) > 0.35f)) {
                        continue;
                    }
                    String tree = plants != null
                            ? plants.names().get(Math.floorMod(groveHash * 31 + i * 7919, plants.names().size()))
                            : "treetype" + ((treeHash >>> 16) % 16);
                    addFeature(features, featureTypes, tree, tx, tz, prop.getRotation());
                }
            } else {
                int rockHash = symmetricHash(x, z);
                // Boulders take rock indices 12 to 21 and other props 1 to 8. The rock's metal is
                // 9 plus its index, e.g. index 5 holds 14.
                int rockIndex = prop.isBoulder()
                        ? 12 + Math.floorMod(rockHash, 10)
                        : 1 + Math.floorMod(rockHash, 8);
                reclaim.add(new ReclaimFeature("rocks30_%s_%02d".formatted(rockSet, rockIndex), x, z,
                        prop.getRotation(), 9 + rockIndex, ((rockHash >>> 8) & 0xFFFF) / 65536f));
            }
        }
        for (Army army : map.getArmies()) {
            for (Group group : army.getGroups()) {
                for (Unit unit : group.getUnits()) {
                    float x = unit.getPosition().x() * elmosPerCell;
                    float z = unit.getPosition().z() * elmosPerCell;
                    // Units in water deeper than 8 elmos become ship wrecks. Wrecks near the edge
                    // or near resources are skipped like extra trees.
                    String wreck = getWreck(unit.getType(), hash(x, z), heightAt(x, z) < -8);
                    if (wreck == null || !isInsideMap(x, z, 32) || isNearResource(x, z, 56)) {
                        continue;
                    }
                    reclaim.add(new ReclaimFeature(wreck, x, z, unit.getRotation(),
                            WRECK_METAL.getOrDefault(wreck, 150), ((symmetricHash(x, z) >>> 8) & 0xFFFF) / 65536f));
                }
            }
        }
        long totalMetal = 0;
        for (ReclaimFeature feature : reclaim) {
            totalMetal += feature.metal();
        }
        // The budget counts at least two players. Example: 4 spawns and reclaim 1 give 2400; with
        // 6000 metal placed, keep is 0.4, so roughly 40% of rocks and wrecks stay. The kept metal
        // can differ from the budget, because selection goes by position order and not by metal.
        float budget = RECLAIM_METAL_PER_PLAYER * Math.max(2, map.getSpawnCount()) * options.reclaim();
        float keep = totalMetal > 0 ? Math.min(1, budget / totalMetal) : 0;
        long keptMetal = 0;
        for (ReclaimFeature feature : reclaim) {
            // Features with equal symmetric hashes share an order value, so mirrored rocks and
            // wrecks are kept or dropped together.
            if (feature.order() < keep) {
                addFeature(features, featureTypes, feature.name(), feature.x(), feature.z(), feature.rotation());
                keptMetal += feature.metal();
            }
        }
        System.out.printf(java.util.Locale.ROOT,
                "Reclaim: %d of %d metal in rocks and wrecks kept (budget %.0f)%n",
                keptMetal, totalMetal, budget);
        return features;
    }

    /**
     * Hash of the quantised distances to the nearest start and to the map center, equal for symmetric positions.
     */
    private int symmetricHash(float x, float z) {
        // Distances are quantised to 24-elmo steps, so positions that mirror each other with small
        // rounding differences still get the same hash.
        float nearestSpawn = Float.MAX_VALUE;
        for (Spawn spawn : map.getSpawns()) {
            float dx = spawn.getPosition().x() * elmosPerCell - x;
            float dz = spawn.getPosition().z() * elmosPerCell - z;
            nearestSpawn = Math.min(nearestSpawn, (float) StrictMath.sqrt(dx * dx + dz * dz));
        }
        float centerX = mapX * ELMOS_PER_SQUARE / 2f - x;
        float centerZ = mapY * ELMOS_PER_SQUARE / 2f - z;
        float center = (float) StrictMath.sqrt(centerX * centerX + centerZ * centerZ);
        return hash(Math.round(nearestSpawn / 24f), Math.round(center / 24f));
    }

    private void addFeature(List<Feature> features, List<String> featureTypes, String type, float x, float z,
                            float rotationRadians) {
        // Features within 8 elmos of the map edge are dropped silently.
        if (!isInsideMap(x, z, 8)) {
            return;
        }
        // The type list defines each feature's type index. A repeated type reuses its first index,
        // so the list holds no duplicates.
        int typeIndex = featureTypes.indexOf(type);
        if (typeIndex < 0) {
            typeIndex = featureTypes.size();
            featureTypes.add(type);
        }
        // Converts radians to a 16-bit heading. Example: rotation π gives 32768, shifted to
        // -32768; 3π/2 gives 49152, shifted to -16384. Java's remainder keeps the sign of negative
        // rotations, so they land below 0 directly.
        float heading = (float) (rotationRadians / (Math.PI * 2) % 1 * 65536);
        if (heading > 32767) {
            heading -= 65536;
        } else if (heading < -32768) {
            heading += 65536;
        }
        features.add(new Feature(typeIndex, x, heightAt(x, z), z, heading, 1));
    }

    private static @Nullable String getWreck(String unitType, int hash, boolean underwater) {
        String type = unitType.toUpperCase(java.util.Locale.ROOT);
        // The third character of the upper-cased type selects the wreck list. Types of two
        // characters or fewer count as 'L'.
        char domain = type.length() > 2 ? type.charAt(2) : 'L';
        String[] options;
        // Underwater units always get ship wrecks, whatever their type. Types with 'S' standing on
        // land, and types with 'A', get no wreck.
        if (underwater || domain == 'S') {
            if (!underwater) {
                return null;
            }
            options = SHIP_WRECKS;
        } else if (domain == 'A') {
            return null;
        } else if (domain == 'B') {
            options = BUILDING_WRECKS;
        } else if (T1_LAND.contains(type)) {
            options = SMALL_WRECKS;
        } else if (T3_LAND.contains(type)) {
            options = LARGE_WRECKS;
        } else {
            options = MEDIUM_WRECKS;
        }
        // floorMod keeps the index non-negative for negative hashes.
        return options[Math.floorMod(hash, options.length)];
    }

    /**
     * Rock feature set matching the biome.
     */
    private String getRockSet() {
        // Maps biome names, case-insensitively, to the rock feature set suffix. Any other name
        // uses "def".
        return switch (String.valueOf(map.getBiome().name()).toLowerCase(java.util.Locale.ROOT)) {
            case "desert", "mars", "syrtis", "sunset" -> "desert";
            case "frithen", "crystalline" -> "snow";
            case "earlyautumn", "windingriver", "wonder", "prayer" -> "moss";
            default -> "def";
        };
    }

    /**
     * True when the position is at least margin elmos inside every map edge.
     */
    private boolean isInsideMap(float x, float z, float margin) {
        return x >= margin && z >= margin && x <= mapX * ELMOS_PER_SQUARE - margin
                && z <= mapY * ELMOS_PER_SQUARE - margin;
    }

    /**
     * Compares squared distances, avoiding square roots, against metal spots and geo vents.
     */
    private boolean isNearResource(float x, float z, float distance) {
        float distanceSquared = distance * distance;
        for (float[] mex : mexPositions) {
            if ((mex[0] - x) * (mex[0] - x) + (mex[1] - z) * (mex[1] - z) < distanceSquared) {
                return true;
            }
        }
        for (float[] geo : geoPositions) {
            if ((geo[0] - x) * (geo[0] - x) + (geo[1] - z) * (geo[1] - z) < distanceSquared) {
                return true;
            }
        }
        return false;
    }

    private float slopeAt(float x, float z) {
        // Central difference over one square each way. Example: a rise of 8 elmos across the
        // 16-elmo span gives a slope of 0.5.
        float dx = heightAt(x + ELMOS_PER_SQUARE, z) - heightAt(x - ELMOS_PER_SQUARE, z);
        float dz = heightAt(x, z + ELMOS_PER_SQUARE) - heightAt(x, z - ELMOS_PER_SQUARE);
        return (float) StrictMath.sqrt(dx * dx + dz * dz) / (2f * ELMOS_PER_SQUARE);
    }

    /**
     * Deterministic integer hash of a position.
     */
    private static int hash(float x, float z) {
        // Mixes the raw float bits, so only exactly equal coordinates reproduce a hash.
        // symmetricHash passes rounded values to get matches for mirrored positions.
        int h = Float.floatToIntBits(x) * 0x9E3779B1 + Float.floatToIntBits(z) * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h;
    }

    private static float[][] readLayerWeights(BufferedImage low, BufferedImage high) {
        int size = low.getWidth();
        // Both masks must have the same square size, because one index addresses all eight layers.
        if (high.getWidth() != size || low.getHeight() != size || high.getHeight() != size) {
            throw new IllegalArgumentException("Texture masks have different sizes");
        }
        float[][] weights = new float[8][size * size];
        int[] pixel = new int[4];
        // The low mask supplies layers 0 to 3 and the high mask layers 4 to 7, one per raster
        // band.
        for (int image = 0; image < 2; image++) {
            java.awt.image.Raster raster = (image == 0 ? low : high).getRaster();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    raster.getPixel(x, y, pixel);
                    for (int band = 0; band < 4; band++) {
                        int raw = pixel[band];
                        // Example: 255 maps to 1, 191 to about 0.496, and 128 or less to 0.
                        weights[image * 4 + band][y * size + x] = raw > 0 ? Math.max(0, (raw - 128) / 127f) : 0;
                    }
                }
            }
        }
        return weights;
    }

    /**
     * Preview color per texture slot, scaled by a neutral gain from the biome's sun, ambience and lighting
     * multiplier; null for unused slots.
     */
    private float[] @Nullable [] readLayerColors() {
        List<String> previewColors = map.getBiome().terrainMaterials().previewColors();
        List<TerrainMaterials.TextureScale> textures = map.getBiome().terrainMaterials().textures();
        Vector3 sunColor = map.getBiome().lightingSettings().sunColor();
        Vector3 ambience = map.getBiome().lightingSettings().sunAmbience();
        float multiplier = map.getBiome().lightingSettings().lightingMultiplier();
        // A single neutral gain scales all channels, so hues are kept. Example: sun color (1, 1,
        // 1), ambience 0.2 and multiplier 1.5 give (0.85 + 0.2) * 1.5 = 1.575.
        float neutralGain = (((sunColor.x() + sunColor.y() + sunColor.z()) / 3 * 0.85f)
                + ((ambience.x() + ambience.y() + ambience.z()) / 3)) * multiplier;
        float[] gain = {neutralGain, neutralGain, neutralGain};
        float[] @Nullable [] colors = new float[9][];
        for (int i = 0; i < 9; i++) {
            String hex = i < previewColors.size() ? previewColors.get(i) : "";
            // A slot is used only when both a texture path and a preview color exist. Unused slots
            // stay null, and blendLayers and gradeColors skip them.
            boolean used = i < textures.size() && !textures.get(i).path().isBlank() && !hex.isBlank();
            if (!used) {
                continue;
            }
            // The preview color is parsed as hexadecimal RRGGBB.
            int rgb = Integer.parseInt(hex, 16);
            float[] color = {
                    ((rgb >> 16) & 0xFF) / 255f * gain[0],
                    ((rgb >> 8) & 0xFF) / 255f * gain[1],
                    (rgb & 0xFF) / 255f * gain[2]
            };
            // scale overbright colors down so the brightest channel is at most 0.92
            float brightest = Math.max(color[0], Math.max(color[1], color[2]));
            if (brightest > 0.92f) {
                for (int c = 0; c < 3; c++) {
                    // Scaling all channels by the same factor keeps the hue. For example, a
                    // brightest channel of 1.15 is scaled by 0.8.
                    color[c] *= 0.92f / brightest;
                }
            }
            colors[i] = color;
        }
        return colors;
    }

    /**
     * Samples the shared tileable noise at texel centers, one row per parallel task, then rescales
     * the result to a fixed deviation.
     */
    private static float[] createNoise() {
        float[] result = new float[NOISE_SIZE * NOISE_SIZE];
        IntStream.range(0, NOISE_SIZE).parallel().forEach(y -> {
            for (int x = 0; x < NOISE_SIZE; x++) {
                result[y * NOISE_SIZE + x] = DetailTextures.tileableNoise(
                        (x + 0.5f) / NOISE_SIZE, (y + 0.5f) / NOISE_SIZE, 6, 6, 0.6f, 7919);
            }
        });
        // normalize to NOISE_DEVIATION by the measured standard deviation
        double mean = 0;
        for (float value : result) {
            mean += value;
        }
        mean /= result.length;
        double variance = 0;
        for (float value : result) {
            variance += (value - mean) * (value - mean);
        }
        // The scale divides out the measured standard deviation, then clamps values to [-1, 1].
        // The same noise field is produced on every run.
        float scale = NOISE_DEVIATION / (float) StrictMath.sqrt(variance / result.length);
        for (int i = 0; i < result.length; i++) {
            result[i] = Math.max(-1, Math.min(1, (float) (result[i] - mean) * scale));
        }
        // Setting the neroxis.bar.debug system property prints the deviation measured before
        // rescaling.
        if (System.getProperty("neroxis.bar.debug") != null) {
            System.out.printf(java.util.Locale.ROOT, "noise deviation before rescale %.3f%n", NOISE_DEVIATION / scale);
        }
        return result;
    }

    /**
     * Adds tiling value noise in [0, amplitude] with the given lattice size to a noise-sized target.
     */
    private static void addValueNoise(float[] target, int cells, float amplitude, int seed) {
        float[] lattice = new float[cells * cells];
        for (int i = 0; i < lattice.length; i++) {
            int h = (i + seed) * 0x9E3779B1;
            h ^= h >>> 16;
            h *= 0x85EBCA6B;
            h ^= h >>> 13;
            lattice[i] = (h & 0xFFFF) / 65535f;
        }
        float scale = cells / (float) NOISE_SIZE;
        for (int y = 0; y < NOISE_SIZE; y++) {
            float fy = y * scale;
            int y0 = (int) fy;
            float ty = smooth(fy - y0);
            int y1 = (y0 + 1) % cells;
            for (int x = 0; x < NOISE_SIZE; x++) {
                float fx = x * scale;
                int x0 = (int) fx;
                float tx = smooth(fx - x0);
                int x1 = (x0 + 1) % cells;
                float top = lattice[y0 * cells + x0] * (1 - tx) + lattice[y0 * cells + x1] * tx;
                float bottom = lattice[y1 * cells + x0] * (1 - tx) + lattice[y1 * cells + x1] * tx;
                target[y * NOISE_SIZE + x] += (top * (1 - ty) + bottom * ty) * amplitude;
            }
        }
    }

    private static float smooth(float t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Patch field in world coordinates from two rotated noise samples, used for dirt and gravel patches.
     */
    private float earthPatches(float x, float z) {
        // Sums two rotated, differently scaled noise samples. The offsets decorrelate this field
        // from the other fields built on the same noise. The result lies within about ±1.15.
        return noiseAt((x * 0.788f + z * 0.616f) * 0.031f + 77, (z * 0.788f - x * 0.616f) * 0.031f + 5) * 0.7f
                + noiseAt((x * 0.342f - z * 0.940f) * 0.100f + 19, (x * 0.940f + z * 0.342f) * 0.100f + 233) * 0.45f;
    }

    /**
     * Bilinear sample of the tiling noise, wrapping around.
     */
    private float noiseAt(float x, float y) {
        // Floor-based wrapping maps negative coordinates into [0, NOISE_SIZE) as well. The bit
        // masks then keep every index, including the +1 neighbour, inside the grid.
        float fx = x - (float) Math.floor(x / NOISE_SIZE) * NOISE_SIZE;
        float fy = y - (float) Math.floor(y / NOISE_SIZE) * NOISE_SIZE;
        int x0 = (int) fx & (NOISE_SIZE - 1);
        int y0 = (int) fy & (NOISE_SIZE - 1);
        int x1 = (x0 + 1) & (NOISE_SIZE - 1);
        int y1 = (y0 + 1) & (NOISE_SIZE - 1);
        float tx = fx - (int) fx;
        float ty = fy - (int) fy;
        float top = noise[y0 * NOISE_SIZE + x0] * (1 - tx) + noise[y0 * NOISE_SIZE + x1] * tx;
        float bottom = noise[y1 * NOISE_SIZE + x0] * (1 - tx) + noise[y1 * NOISE_SIZE + x1] * tx;
        return top * (1 - ty) + bottom * ty;
    }

    /**
     * On steep slopes pulls the heights towards an S-curve between the local minimum and maximum, which
     * flattens the ground above and below a cliff and steepens the cliff itself.
     */
    private void sharpenCliffs() {
        // Slopes are measured on a blurred copy so small bumps do not count. The extreme filters
        // give each corner the minimum and maximum within a 7x7 window.
        int row = mapX + 1;
        int rows = mapY + 1;
        int radius = 3;
        float[] blurred = boxBlur(heights, row, rows, 2);
        float[] highest = extremeFilter(heights, row, rows, radius, true);
        float[] lowest = extremeFilter(heights, row, rows, radius, false);
        float[] result = new float[heights.length];
        IntStream.range(0, rows).parallel().forEach(z -> {
            for (int x = 0; x < row; x++) {
                int x0 = Math.max(0, x - 2);
                int x1 = Math.min(mapX, x + 2);
                int z0 = Math.max(0, z - 2);
                int z1 = Math.min(mapY, z + 2);
                float dx = (blurred[z * row + x1] - blurred[z * row + x0]) / ((x1 - x0) * ELMOS_PER_SQUARE);
                float dz = (blurred[z1 * row + x] - blurred[z0 * row + x]) / ((z1 - z0) * ELMOS_PER_SQUARE);
                float steep = smoothStep(0.55f, 0.95f, (float) StrictMath.sqrt(dx * dx + dz * dz));
                int i = z * row + x;
                float height = heights[i];
                // Gentle slopes, and places whose local height range is under 12 elmos, keep their
                // height.
                if (steep <= 0 || highest[i] - lowest[i] < 12) {
                    result[i] = height;
                    continue;
                }
                // Example: lowest 0, highest 100, height 30. The position 0.3 becomes 0.216 after
                // one S-curve and about 0.12 after the second, so the target is 12. With steep 1,
                // the height moves 75% of the way there, to 16.5.
                float position = (height - lowest[i]) / (highest[i] - lowest[i]);
                float curved = position * position * (3 - 2 * position);
                curved = curved * curved * (3 - 2 * curved);
                float target = lowest[i] + (highest[i] - lowest[i]) * curved;
                result[i] = height + (target - height) * steep * 0.75f;
            }
        });
        // blend half of a light blur back in to soften the steps
        float[] smoothed = boxBlur(result, row, rows, 1);
        for (int i = 0; i < heights.length; i++) {
            heights[i] = result[i] * 0.5f + smoothed[i] * 0.5f;
        }
    }

    /**
     * Adds ridged noise on steep slopes, measured on a blurred surface so small bumps do not count as slopes.
     */
    private void addRidges() {
        int row = mapX + 1;
        float[] blurred = boxBlur(heights, row, mapY + 1, 2);
        float[] result = new float[heights.length];
        IntStream.rangeClosed(0, mapY).parallel().forEach(z -> {
            for (int x = 0; x <= mapX; x++) {
                int x0 = Math.max(0, x - 2);
                int x1 = Math.min(mapX, x + 2);
                int z0 = Math.max(0, z - 2);
                int z1 = Math.min(mapY, z + 2);
                float dx = (blurred[z * row + x1] - blurred[z * row + x0]) / ((x1 - x0) * ELMOS_PER_SQUARE);
                float dz = (blurred[z1 * row + x] - blurred[z0 * row + x]) / ((z1 - z0) * ELMOS_PER_SQUARE);
                // Ridges fade in between gradients 0.5 and 0.9, slightly earlier than the cliff
                // sharpening.
                float steep = smoothStep(0.5f, 0.9f, (float) StrictMath.sqrt(dx * dx + dz * dz));
                int i = z * row + x;
                if (steep <= 0) {
                    result[i] = heights[i];
                    continue;
                }
                float wx = x * ELMOS_PER_SQUARE;
                float wz = z * ELMOS_PER_SQUARE;
                // ridge is 1 where the noise crosses zero and 0 once |noise| reaches 1/2.2, which
                // gives sharp crests. The 0.45 offset both raises and lowers: full ridges add 7.7
                // elmos and none take 6.3 away, times steep.
                float ridge = 1 - Math.abs(smoothNoise(wx, wz, 110f, 0.788f, 0.616f, 9)) * 2.2f;
                float fineRidge = 1 - Math.abs(smoothNoise(wx, wz, 46f, 0.454f, -0.891f, 37)) * 2.2f;
                ridge = Math.max(0, ridge);
                fineRidge = Math.max(0, fineRidge);
                result[i] = heights[i]
                        + (((ridge * ridge - 0.45f) * 14f + (fineRidge * fineRidge - 0.45f) * 5f) * steep);
            }
        });
        // Results go to a separate array while rows run in parallel, then replace the heights in
        // one copy.
        System.arraycopy(result, 0, heights, 0, heights.length);
    }

    /**
     * Separable filter: a row pass, then a column pass over its output, equals the full square
     * window of side 2 * radius + 1. Reads beyond the edges clamp to the edge values.
     */
    private static float[] extremeFilter(float[] values, int width, int height, int radius, boolean maximum) {
        float[] horizontal = new float[values.length];
        float[] result = new float[values.length];
        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                float extreme = values[y * width + x];
                for (int d = -radius; d <= radius; d++) {
                    float value = values[y * width + Math.max(0, Math.min(width - 1, x + d))];
                    extreme = maximum ? Math.max(extreme, value) : Math.min(extreme, value);
                }
                horizontal[y * width + x] = extreme;
            }
        });
        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                float extreme = horizontal[y * width + x];
                for (int d = -radius; d <= radius; d++) {
                    float value = horizontal[Math.max(0, Math.min(height - 1, y + d)) * width + x];
                    extreme = maximum ? Math.max(extreme, value) : Math.min(extreme, value);
                }
                result[y * width + x] = extreme;
            }
        });
        return result;
    }

    /**
     * Same separable scheme as extremeFilter, but averaging. Radius 2, for example, is a 5x5 mean
     * with edge values repeated.
     */
    private static float[] boxBlur(float[] values, int width, int height, int radius) {
        float[] horizontal = new float[values.length];
        float[] result = new float[values.length];
        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int d = -radius; d <= radius; d++) {
                    sum += values[y * width + Math.max(0, Math.min(width - 1, x + d))];
                }
                horizontal[y * width + x] = sum / (radius * 2 + 1);
            }
        });
        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int d = -radius; d <= radius; d++) {
                    sum += horizontal[Math.max(0, Math.min(height - 1, y + d)) * width + x];
                }
                result[y * width + x] = sum / (radius * 2 + 1);
            }
        });
        return result;
    }

    /**
     * Two-pass chamfer distance transform over the map squares: each land square gets the world distance
     * to the nearest square whose mean height is below the water level.
     */
    private void buildShoreDistance() {
        float far = 1_000_000;
        float[] distance = new float[mapX * mapY];
        int row = mapX + 1;
        boolean hasWater = false;
        for (int z = 0; z < mapY; z++) {
            for (int x = 0; x < mapX; x++) {
                float center = (heights[z * row + x] + heights[z * row + x + 1]
                        + heights[(z + 1) * row + x] + heights[(z + 1) * row + x + 1]) / 4;
                // Water squares start at 0 and land squares at the far value, which the passes
                // then lower.
                distance[z * mapX + x] = center < 0 ? 0 : far;
                hasWater |= center < 0;
            }
        }
        if (hasWater) {
            // The forward pass takes distances from the left and upper neighbours, the backward
            // pass from the right and lower ones. Together they approximate the distance in elmos
            // in every direction.
            float straight = ELMOS_PER_SQUARE;
            float diagonal = 11.3136f;
            for (int z = 0; z < mapY; z++) {
                for (int x = 0; x < mapX; x++) {
                    float d = distance[z * mapX + x];
                    if (x > 0) d = Math.min(d, distance[z * mapX + x - 1] + straight);
                    if (z > 0) d = Math.min(d, distance[(z - 1) * mapX + x] + straight);
                    if (x > 0 && z > 0) d = Math.min(d, distance[(z - 1) * mapX + x - 1] + diagonal);
                    if (x < mapX - 1 && z > 0) d = Math.min(d, distance[(z - 1) * mapX + x + 1] + diagonal);
                    distance[z * mapX + x] = d;
                }
            }
            for (int z = mapY - 1; z >= 0; z--) {
                for (int x = mapX - 1; x >= 0; x--) {
                    float d = distance[z * mapX + x];
                    if (x < mapX - 1) d = Math.min(d, distance[z * mapX + x + 1] + straight);
                    if (z < mapY - 1) d = Math.min(d, distance[(z + 1) * mapX + x] + straight);
                    if (x < mapX - 1 && z < mapY - 1) d = Math.min(d, distance[(z + 1) * mapX + x + 1] + diagonal);
                    if (x > 0 && z < mapY - 1) d = Math.min(d, distance[(z + 1) * mapX + x - 1] + diagonal);
                    distance[z * mapX + x] = d;
                }
            }
        }
        // On a map without water every entry stays at 1,000,000. beachAt clamps such values to
        // 1000 before use.
        shoreDistance = distance;
    }

    /**
     * Beach weight at a world position: high close to the shore, on low and shallow ground that is not steep.
     * The wobble shifts the shore distance to make the beach edge irregular.
     */
    private float beachAt(float x, float z, float wobble) {
        // The array is empty until buildShoreDistance has run. Any earlier call gets no beach.
        if (shoreDistance.length == 0) {
            return 0;
        }
        // Subtracting 0.5 aligns the samples with square centers. The upper clamp keeps x0 + 1 and
        // z0 + 1 inside the grid.
        float sx = Math.max(0, Math.min(mapX - 1.001f, x / ELMOS_PER_SQUARE - 0.5f));
        float sz = Math.max(0, Math.min(mapY - 1.001f, z / ELMOS_PER_SQUARE - 0.5f));
        int x0 = (int) sx;
        int z0 = (int) sz;
        float tx = sx - x0;
        float tz = sz - z0;
        // clamp far distances before interpolating
        float top = Math.min(shoreDistance[z0 * mapX + x0], 1000f) * (1 - tx)
                + Math.min(shoreDistance[z0 * mapX + x0 + 1], 1000f) * tx;
        float bottom = Math.min(shoreDistance[(z0 + 1) * mapX + x0], 1000f) * (1 - tx)
                + Math.min(shoreDistance[(z0 + 1) * mapX + x0 + 1], 1000f) * tx;
        float distance = top * (1 - tz) + bottom * tz;
        float height = heightAt(x, z);
        // The wobble shifts the distance by up to ±22 elmos. Example: distance 50 with no wobble
        // gives t ≈ 0.684 and a weight of about 0.76.
        float byDistance = smoothStep(BEACH_WIDTH, BEACH_WIDTH * 0.35f, distance + wobble * 22);
        // Land above 34 elmos gets no sand, and neither does water deeper than 70 elmos.
        float byHeight = smoothStep(34, 16, height);
        float shallow = smoothStep(-70, -12, height);
        // Slopes above 0.60 get no beach, so sand never covers cliffs at the shore.
        return byDistance * byHeight * shallow * (1 - smoothStep(0.30f, 0.60f, slopeAt(x, z)));
    }

    /**
     * Derives the altitude band of the land and the rock, dirt and sand colors from the blended layer colors
     * of steep and flat ground, and decides whether the flat ground looks like snow.
     */
    private void pickRockAndSandColors() {
        // altitude band of the land: 20th to 90th percentile of the land heights
        float[] landHeights = new float[64 * 64];
        int landCount = 0;
        for (int gz = 0; gz < 64; gz++) {
            for (int gx = 0; gx < 64; gx++) {
                float landHeight = heightAt((gx + 0.5f) / 64 * mapX * ELMOS_PER_SQUARE,
                        (gz + 0.5f) / 64 * mapY * ELMOS_PER_SQUARE);
                // Samples at 2 elmos or lower count as water or shore and are left out of the
                // band.
                if (landHeight > 2) {
                    landHeights[landCount++] = landHeight;
                }
            }
        }
        // Example: 100 land samples give lowGround at sorted index 20 and highGround at index 90.
        // highGround is kept at least 40 elmos above lowGround.
        if (landCount > 10) {
            java.util.Arrays.sort(landHeights, 0, landCount);
            lowGround = landHeights[landCount / 5];
            highGround = Math.max(lowGround + 40, landHeights[landCount * 9 / 10]);
        }
        float[] rock = new float[3];
        float[] ground = new float[3];
        float rockWeight = 0;
        float groundWeight = 0;
        int grid = 160;
        for (int gz = 0; gz < grid; gz++) {
            for (int gx = 0; gx < grid; gx++) {
                float x = (gx + 0.5f) / grid * mapX * ELMOS_PER_SQUARE;
                float z = (gz + 0.5f) / grid * mapY * ELMOS_PER_SQUARE;
                // Samples on a 160x160 grid above 6 elmos are blended without noise, so only masks
                // and slope decide their color.
                if (heightAt(x, z) < 6) {
                    continue;
                }
                float slope = slopeAt(x, z);
                float[] color = blendLayers(x, z, 0, 0, slope);
                // Slopes from 0.60 upwards count as rock, slopes below 0.20 as flat ground, and
                // the band between feeds both with smooth weights.
                float steepWeight = smoothStep(0.60f, 1.10f, slope);
                float flatWeight = 1 - smoothStep(0.05f, 0.20f, slope);
                for (int c = 0; c < 3; c++) {
                    rock[c] += color[c] * steepWeight;
                    ground[c] += color[c] * flatWeight;
                }
                rockWeight += steepWeight;
                groundWeight += flatWeight;
            }
        }
        if (groundWeight > 0) {
            float[] brown = {0.47f, 0.37f, 0.25f};
            float groundLum = (ground[0] * 0.2126f + ground[1] * 0.7152f + ground[2] * 0.0722f) / groundWeight;
            float groundSaturation = (Math.max(ground[0], Math.max(ground[1], ground[2]))
                    - Math.min(ground[0], Math.min(ground[1], ground[2]))) / groundWeight;
            // Flat ground counts as snow when its average luminance exceeds 0.55 and its channel
            // spread stays under 0.14.
            snowGround = groundLum > 0.55f && groundSaturation < 0.14f;
            float brownLum = brown[0] * 0.2126f + brown[1] * 0.7152f + brown[2] * 0.0722f;
            // Dirt mixes 35% of the ground color with 65% brown scaled to the ground's luminance,
            // then darkens the result by 8%.
            for (int c = 0; c < 3; c++) {
                // dirt: mostly brown at the ground's brightness, partly the ground color itself
                dirtColor[c] = (ground[c] / groundWeight * 0.35f + brown[c] * (groundLum / brownLum) * 0.65f) * 0.92f;
            }
            // sand: warm sand tinted by the ground, brightness following the ground within limits
            float[] warmSand = {0.70f, 0.62f, 0.44f};
            float groundLuminance = (ground[0] * 0.2126f + ground[1] * 0.7152f + ground[2] * 0.0722f)
                    / groundWeight;
            // Example: a ground luminance of 0.38 gives a brightness of exactly 1. The factor
            // stays within [0.75, 1.15].
            float brightness = Math.max(0.75f, Math.min(1.15f, (groundLuminance + 0.22f) / 0.6f));
            for (int c = 0; c < 3; c++) {
                sandColor[c] = (warmSand[c] * 0.72f + ground[c] / groundWeight * 0.28f) * brightness;
            }
        }
        // More than 4 units of steep weight are required. Otherwise the rock color is derived from
        // the ground color, or kept at its default when there is no flat land either.
        if (rockWeight > 4) {
            float luminance = (rock[0] * 0.2126f + rock[1] * 0.7152f + rock[2] * 0.0722f) / rockWeight;
            // rock: the measured color at a clamped luminance, mixed with a warm grey
            float[] warmGrey = {1.04f, 1.00f, 0.94f};
            float rockLuminance = Math.max(0.24f, Math.min(0.38f, luminance));
            for (int c = 0; c < 3; c++) {
                // Mixes 40% of the measured rock hue at a luminance clamped to [0.24, 0.38] with
                // 60% warm grey at that luminance.
                rockColor[c] = rock[c] / rockWeight * (rockLuminance / Math.max(luminance, 0.01f)) * 0.4f
                        + rockLuminance * warmGrey[c] * 0.6f;
            }
        } else if (groundWeight > 0) {
            for (int c = 0; c < 3; c++) {
                rockColor[c] = ground[c] / groundWeight * 0.45f + 0.2f;
            }
        }
    }

    /**
     * Grades the layer colors so the average land luminance reaches {@link #TARGET_LUMINANCE} and the
     * saturation lands between {@link #TARGET_SATURATION} and {@link #MAX_SATURATION}, then mostly
     * desaturates the steep-slope layers towards a warm grey.
     */
    private void gradeColors() {
        // Changes layerColors in place, so it must run exactly once and before anything reads the
        // colors. pickRockAndSandColors and every tile therefore see graded colors.
        double luminanceSum = 0;
        double saturationSum = 0;
        int samples = 0;
        int grid = 96;
        for (int gz = 0; gz < grid; gz++) {
            for (int gx = 0; gx < grid; gx++) {
                float x = (gx + 0.5f) / grid * mapX * ELMOS_PER_SQUARE;
                float z = (gz + 0.5f) / grid * mapY * ELMOS_PER_SQUARE;
                // Samples on a 96x96 grid above 8 elmos. Without any land the colors stay
                // ungraded.
                if (heightAt(x, z) < 8) {
                    continue;
                }
                float[] color = blendLayers(x, z, 0, 0, slopeAt(x, z));
                luminanceSum += color[0] * 0.2126f + color[1] * 0.7152f + color[2] * 0.0722f;
                saturationSum += Math.max(color[0], Math.max(color[1], color[2]))
                        - Math.min(color[0], Math.min(color[1], color[2]));
                samples++;
            }
        }
        if (samples == 0) {
            return;
        }
        float luminance = (float) (luminanceSum / samples);
        float saturation = (float) (saturationSum / samples);
        // Example: a measured luminance of 0.19 gives a gain of 2.0. A saturation of 0.05 then
        // becomes 0.10 and gets a boost of 1.6, its cap.
        float gain = Math.max(0.85f, Math.min(2.2f, TARGET_LUMINANCE / Math.max(luminance, 0.01f)));
        float gradedSaturation = Math.max(saturation * gain, 0.01f);
        float saturationBoost = 1;
        if (gradedSaturation < TARGET_SATURATION) {
            saturationBoost = Math.min(1.6f, TARGET_SATURATION / gradedSaturation);
        } else if (gradedSaturation > MAX_SATURATION) {
            saturationBoost = Math.max(0.6f, MAX_SATURATION / gradedSaturation);
        }
        for (float[] color : layerColors) {
            if (color == null) {
                continue;
            }
            float grey = color[0] * 0.2126f + color[1] * 0.7152f + color[2] * 0.0722f;
            for (int c = 0; c < 3; c++) {
                // Saturation is scaled around each color's own grey, then brightness is scaled.
                // Channels are clamped to [0.02, 0.93].
                float value = (grey + (color[c] - grey) * saturationBoost) * gain;
                color[c] = Math.max(0.02f, Math.min(0.93f, value));
            }
        }
        float[] warmGrey = {1.05f, 1.00f, 0.93f};
        // Steep-only layers keep 30% of their graded color; the rest becomes warm grey at their
        // luminance.
        for (int layer = 0; layer < 8; layer++) {
            float[] color = layerColors[layer + 1];
            if (color == null || layerKinds[layer] != 2) {
                continue;
            }
            float grey = color[0] * 0.2126f + color[1] * 0.7152f + color[2] * 0.0722f;
            for (int c = 0; c < 3; c++) {
                color[c] = color[c] * 0.30f + grey * warmGrey[c] * 0.70f;
            }
        }
        System.out.printf(java.util.Locale.ROOT,
                "Colour grading: brightness x%.2f, saturation x%.2f%n", gain, saturationBoost);
    }

    /**
     * Blends the layer colors over the base color with the bilinear mask weights at a world position. Layer
     * kinds limit layers to gentle or steep slopes; the noise values sharpen or soften partial weights.
     */
    private float[] blendLayers(float x, float z, float medium, float fine, float slope) {
        // World elmos become source cells, then mask texels. Example: x 2048 with 16 elmos per
        // cell on a 256-cell map with 513 texels gives texel 256. The clamp to layerSize - 1.001
        // keeps the +1 neighbours in range.
        float lx = Math.max(0, Math.min(layerSize - 1.001f, x / elmosPerCell * (layerSize - 1) / faSize));
        float lz = Math.max(0, Math.min(layerSize - 1.001f, z / elmosPerCell * (layerSize - 1) / faSize));
        int x0 = (int) lx;
        int z0 = (int) lz;
        float tx = lx - x0;
        float tz = lz - z0;
        int i00 = z0 * layerSize + x0;
        int i01 = i00 + 1;
        int i10 = i00 + layerSize;
        int i11 = i10 + 1;
        float w00 = (1 - tx) * (1 - tz);
        float w01 = tx * (1 - tz);
        float w10 = (1 - tx) * tz;
        float w11 = tx * tz;
        // Slot 0 is the base color; a fixed brown-grey fallback is used when that slot is unused.
        float[] base = layerColors[0];
        float r = base != null ? base[0] : 0.40f;
        float g = base != null ? base[1] : 0.38f;
        float b = base != null ? base[2] : 0.30f;
        for (int layer = 0; layer < 8; layer++) {
            float[] color = layerColors[layer + 1];
            if (color == null) {
                continue;
            }
            float[] weights = layerWeights[layer];
            float weight = weights[i00] * w00 + weights[i01] * w01 + weights[i10] * w10 + weights[i11] * w11;
            if (weight <= 0) {
                continue;
            }
            int kind = layerKinds[layer];
            if (kind == 1) {
                // faded in from gentle slopes upwards
                weight *= smoothStep(0.07f, 0.26f, slope);
            } else if (kind == 2) {
                // only on steep slopes
                weight *= smoothStep(0.22f, 0.50f, slope);
            }
            // Example for the noise step below: weight 0.5, medium 0.5 and fine 0 give 0.5 + 0.3 *
            // 0.25 * 2 = 0.65. Weights of 0 or 1 are unaffected.
            if (weight <= 0) {
                continue;
            }
            // noise breaks up partial weights, full and empty weights stay unchanged
            weight = Math.max(0, Math.min(1, weight + (medium * 0.6f + fine * 0.25f) * weight * (1 - weight) * 2f));
            // Each layer moves the color towards its own color in slot order, so later layers
            // cover earlier ones.
            r += (color[0] - r) * weight;
            g += (color[1] - g) * weight;
            b += (color[2] - b) * weight;
        }
        return new float[] {r, g, b};
    }

    /**
     * Returns packed 0xRRGGBB for one world position. Callers pass only the spots and vents near
     * the pixel, which keeps the per-pixel loops short.
     */
    private int shade(float x, float z, List<float[]> nearMexes, List<float[]> nearGeos) {
        // Fine noise is read at one texel per elmo without interpolation, giving grain at the
        // finest scale.
        float fine = noise[((int) z & (NOISE_SIZE - 1)) * NOISE_SIZE + ((int) x & (NOISE_SIZE - 1))];
        // rotated noise samples at different scales
        float medium = noiseAt((x * 0.891f - z * 0.454f) * 0.137f + 91,
                (x * 0.454f + z * 0.891f) * 0.137f + 47) * 0.6f
                + noiseAt((x * 0.602f + z * 0.799f) * 0.061f + 7,
                (z * 0.602f - x * 0.799f) * 0.061f + 311) * 0.4f;
        float coarse = noiseAt((x * 0.788f + z * 0.616f) * 0.0113f + 13,
                (z * 0.788f - x * 0.616f) * 0.0113f + 173) * 0.55f
                + noiseAt((x * 0.342f - z * 0.940f) * 0.0047f + 401,
                (x * 0.940f + z * 0.342f) * 0.0047f + 59) * 0.45f;
        // Slopes use central differences over ±6 elmos, finer than slopeAt.
        float slopeX = (heightAt(x + 6, z) - heightAt(x - 6, z)) / (2 * 6f);
        float slopeZ = (heightAt(x, z + 6) - heightAt(x, z - 6)) / (2 * 6f);
        float[] blended = blendLayers(x, z, medium, fine,
                (float) StrictMath.sqrt(slopeX * slopeX + slopeZ * slopeZ));
        float r = blended[0];
        float g = blended[1];
        float b = blended[2];
        // dirt patches from the patch field and on moderate slopes, mostly suppressed on snow ground
        float slopeHere = (float) StrictMath.sqrt(slopeX * slopeX + slopeZ * slopeZ);
        float patchNoise = earthPatches(x, z);
        float earth = smoothStep(0.10f, 0.32f, patchNoise + medium * 0.2f) * 0.7f
                + smoothStep(0.07f, 0.22f, slopeHere) * (1 - smoothStep(0.30f, 0.50f, slopeHere)) * 0.55f;
        // worn ground around metal spots
        for (float[] mex : nearMexes) {
            float mexDistance = (float) StrictMath.sqrt((x - mex[0]) * (x - mex[0])
                    + (z - mex[1]) * (z - mex[1]));
            // Worn ground reaches its full 0.6 within 40 elmos of a spot and ends at 95, with its
            // edge shifted by up to 18 elmos of noise.
            earth = Math.max(earth, smoothStep(95f, 40f, mexDistance + medium * 18) * 0.6f);
        }
        // Dirt is capped at 0.8. On snow ground only 30% of that remains.
        earth = Math.min(0.80f, earth) * (snowGround ? 0.3f : 1f);
        if (earth > 0) {
            float grain = 1 + fine * 0.10f + medium * 0.08f;
            r += (dirtColor[0] * grain - r) * earth;
            g += (dirtColor[1] * grain - g) * earth;
            b += (dirtColor[2] * grain - b) * earth;
        }
        // higher land turns drier and slightly brighter
        float altitude = Math.max(0, Math.min(1, (heightAt(x, z) - lowGround) / (highGround - lowGround)));
        float dry = altitude * 0.20f;
        float groundLuminance = r * 0.2126f + g * 0.7152f + b * 0.0722f;
        r = (r + (groundLuminance * 1.06f - r) * dry) * (1 + altitude * 0.07f);
        g = (g + (groundLuminance * 1.00f - g) * dry) * (1 + altitude * 0.07f);
        b = (b + (groundLuminance * 0.90f - b) * dry) * (1 + altitude * 0.07f);
        // sand along the shores
        float beach = beachAt(x, z, medium);
        if (beach > 0) {
            float grain = 1 + fine * 0.06f;
            r += (sandColor[0] * grain - r) * beach;
            g += (sandColor[1] * grain - g) * beach;
            b += (sandColor[2] * grain - b) * beach;
        }
        float hx = slopeX;
        float hz = slopeZ;
        // The surface normal is (-hx, 1, -hz) normalized, lit by the constructor's sun direction.
        float normalLength = (float) StrictMath.sqrt(hx * hx + hz * hz + 1);
        float nx = -hx / normalLength;
        float ny = 1 / normalLength;
        float nz = -hz / normalLength;
        float light = Math.max(0, nx * sunDirection[0] + ny * sunDirection[1] + nz * sunDirection[2]);
        float flatLight = sunDirection[1];
        // Flat ground gets shading 1, because its light equals sunDirection[1]. Faces towards the
        // sun brighten, and faces away darken, by 28% of the difference.
        float shading = 1 + (light - flatLight) * 0.28f;
        // steepness stays 0 until ny drops below 0.92 and reaches 1 at 0.57.
        float steepness = Math.max(0, Math.min(1, (1 - ny - 0.08f) / 0.35f));
        shading *= 1 - steepness * 0.08f;
        // darken hollows, brighten crests
        float height = heightAt(x, z);
        // Curvature is positive in hollows. Hollows are darkened by at most 20% and crests
        // brightened by at most 10%.
        float curvature = (heightAt(x + 14, z) + heightAt(x - 14, z) + heightAt(x, z + 14) + heightAt(x, z - 14)
                - 4 * height) / 14;
        shading *= 1 - Math.max(-0.10f, Math.min(0.20f, curvature * 0.16f));
        // rock color on steep faces
        float rockFace = smoothStep(0.30f, 0.62f, (float) StrictMath.sqrt(hx * hx + hz * hz) + medium * 0.05f);
        if (rockFace > 0) {
            // streaks run along the contour and change with height
            float gradientLength = (float) StrictMath.sqrt(hx * hx + hz * hz) + 1e-4f;
            // Projecting the position onto the contour direction makes the streaks run along the
            // cliff, with the height as their second coordinate.
            float alongContour = (x * -hz + z * hx) / gradientLength;
            float streaks = noiseAt(alongContour * 0.42f + 31, height * 0.035f + 7) * 0.65f
                    + noiseAt(alongContour * 0.17f + 113, height * 0.020f + 59) * 0.35f;
            float faceBrightness = 1 + streaks * 0.22f;
            r += (rockColor[0] * faceBrightness - r) * rockFace * 0.85f;
            g += (rockColor[1] * faceBrightness - g) * rockFace * 0.85f;
            b += (rockColor[2] * faceBrightness - b) * rockFace * 0.85f;
            shading *= 1 - Math.max(-0.07f, Math.min(0.20f, curvature * 0.22f)) * rockFace;
            // Rock faces are never shaded darker than 0.78.
            shading = Math.max(shading, 0.78f);
        }
        // large-scale warm/cool color drift on flatter ground
        float drift = coarse * (1 - steepness);
        r *= 1 + drift * 0.16f;
        g *= 1 + drift * 0.05f;
        b *= 1 - drift * 0.16f;
        // height bands on steep ground
        if (steepness > 0) {
            float band = (float) StrictMath.sin(height * 0.11f + medium * 2.5f + coarse * 4) * 0.6f
                    + (float) StrictMath.sin(height * 0.37f + medium * 4) * 0.4f;
            float strata = band * steepness;
            r *= 1 + strata * 0.08f;
            g *= 1 + strata * 0.065f;
            b *= 1 + strata * 0.045f;
        }
        float detail = 1 + fine * (0.08f + 0.04f * steepness) + medium * 0.17f + coarse * 0.14f;
        float brightness = shading * detail;
        r *= brightness;
        g *= brightness;
        b *= brightness;
        // darken wet shallows and deep water
        if (height < 12) {
            // Wetness starts at height 5 and is full at -9. Depth darkening is full at 220 elmos
            // below water and takes more red than blue.
            float wet = Math.max(0, Math.min(1, (5 - height) / 14));
            float depth = Math.max(0, Math.min(1, -height / 220f));
            float wetDarken = 1 - wet * 0.22f;
            r *= wetDarken * (1 - depth * 0.55f);
            g *= wetDarken * (1 - depth * 0.40f);
            b *= wetDarken * (1 - depth * 0.25f);
        }
        // metallic patch around metal spots, larger and brighter for richer spots
        for (float[] mex : nearMexes) {
            float dx = x - mex[0];
            float dz = z - mex[1];
            // richness is 0 at base metal and 1 at base plus 2. The mark's radius grows from 80%
            // to 100% of MEX_MARK_RADIUS with it.
            float richness = Math.max(0, Math.min(1, (mex[2] - options.baseMetal()) / 2f));
            float distance = (float) StrictMath.sqrt(dx * dx + dz * dz) / (MEX_MARK_RADIUS * (0.8f + 0.2f * richness));
            if (distance < 1) {
                float edge = distance + medium * 0.18f;
                float alpha = Math.max(0, Math.min(1, (1 - edge) / 0.30f)) * (0.70f + 0.25f * richness);
                float metal = 0.36f + 0.16f * richness + fine * 0.10f + medium * 0.08f;
                // Where fine noise exceeds 0.45, the metal patch gets bright specks.
                float speck = fine > 0.45f ? 0.25f : 0f;
                r += (metal * 0.92f + speck - r) * alpha;
                g += (metal * 0.95f + speck - g) * alpha;
                b += (metal * 1.04f + speck - b) * alpha;
            }
        }
        // scorched ground around geo vents
        for (float[] geo : nearGeos) {
            float dx = x - geo[0];
            float dz = z - geo[1];
            float distance = (float) StrictMath.sqrt(dx * dx + dz * dz) / GEO_MARK_RADIUS;
            if (distance < 1) {
                float edge = distance + medium * 0.25f;
                float alpha = Math.max(0, Math.min(1, (1 - edge) / 0.60f));
                // Squaring the alpha softens the scorch edge. The center darkens to 90% of the way
                // towards near black.
                alpha *= alpha;
                r += (0.10f - r) * alpha * 0.9f;
                g += (0.07f - g) * alpha * 0.9f;
                b += (0.05f - b) * alpha * 0.9f;
            }
        }
        // Channels are clamped to bytes before packing, because the adjustments above can leave
        // [0, 1].
        int ri = Math.max(0, Math.min(255, Math.round(r * 255)));
        int gi = Math.max(0, Math.min(255, Math.round(g * 255)));
        int bi = Math.max(0, Math.min(255, Math.round(b * 255)));
        return (ri << 16) | (gi << 8) | bi;
    }

    /**
     * The order is the splat channel order (red, green, blue, alpha) and the dnts file numbering.
     * Index 2 is the biome-dependent ground material.
     */
    private Material[] getSplatMaterials() {
        return new Material[] {
                Material.ROCK, Material.GRAVEL, getGroundMaterial(), Material.SEABED
        };
    }

    /**
     * Picks the ground detail material from the shaded colors around the start positions.
     */
    private Material getGroundMaterial() {
        if (groundMaterial != null) {
            return groundMaterial;
        }
        float r = 0;
        float g = 0;
        float b = 0;
        int samples = 0;
        for (Spawn spawn : map.getSpawns()) {
            float[] position = toElmos(spawn);
            for (int i = 0; i < 9; i++) {
                // Shades a 3x3 grid of points 90 elmos apart around each start, without spot
                // marks.
                int rgb = shade(position[0] + (i % 3 - 1) * 90,
                        position[1] + (i / 3 - 1) * 90, List.of(), List.of());
                r += (rgb >> 16) & 0xFF;
                g += (rgb >> 8) & 0xFF;
                b += rgb & 0xFF;
                samples++;
            }
        }
        Material result;
        if (samples == 0) {
            result = Material.DUST;
        } else if (g > r * 1.06f && g > b * 1.12f) {
            result = Material.GRASS;
        } else if (Math.min(r, Math.min(g, b)) / samples > 150
                && Math.max(r, Math.max(g, b)) < Math.min(r, Math.min(g, b)) * 1.25f) {
            result = Material.SNOW;
        } else if (r > b * 1.3f) {
            result = Material.DUST;
        } else {
            result = Material.CRACKED;
        }
        groundMaterial = result;
        return result;
    }

    /**
     * DXT5 DDS with the splat weights: red rock, green gravel, blue ground, alpha sand.
     */
    private byte[] buildSplatDistribution() {
        // Two texels per square, so each texel covers 4 elmos and is sampled at its center.
        int width = mapX * SPLAT_TEXELS_PER_SQUARE;
        int height = mapY * SPLAT_TEXELS_PER_SQUARE;
        float texelSize = ELMOS_PER_SQUARE / (float) SPLAT_TEXELS_PER_SQUARE;
        int[] argb = new int[width * height];
        IntStream.range(0, height).parallel().forEach(y -> {
            float z = (y + 0.5f) * texelSize;
            for (int px = 0; px < width; px++) {
                float x = (px + 0.5f) * texelSize;
                float slope = slopeAt(x, z);
                float terrainHeight = heightAt(x, z);
                float patches = earthPatches(x, z);
                float rock = smoothStep(0.20f, 0.48f, slope);
                // sand under water and on beaches
                float sand = Math.max(smoothStep(5, -10, terrainHeight + patches * 3), beachAt(x, z, patches));
                // gravel on moderate slopes and in the dirt patches
                float gravel = Math.min(1, smoothStep(0.06f, 0.20f, slope) + smoothStep(0.10f, 0.32f, patches) * 0.7f);
                // Example: rock 0.5, sand 0.2 and gravel 1 give rest 0.4, red 128, green 102, blue
                // 0 and alpha 26. The four weights add up to about 255.
                float rest = (1 - rock) * (1 - sand);
                int red = Math.round(rock * 255);
                int green = Math.round(rest * gravel * 255);
                int blue = Math.round(rest * (1 - gravel) * 255);
                int alpha = Math.round((1 - rock) * sand * 255);
                argb[y * width + px] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        });
        return Dxt1Encoder.createDxt5Dds(argb, width, height);
    }

    /**
     * Keeps positions whose z lies within radius of the band from minZ to maxZ.
     */
    private List<float[]> filterByRows(List<float[]> positions, float minZ, float maxZ, float radius) {
        List<float[]> result = new ArrayList<>();
        for (float[] position : positions) {
            if (position[1] + radius >= minZ && position[1] - radius <= maxZ) {
                result.add(position);
            }
        }
        return result;
    }

    /**
     * Returns the input itself when it is empty, and a shared immutable empty list when nothing
     * matches. Callers only read the result.
     */
    private static List<float[]> filterByColumn(List<float[]> positions, float x, float radius) {
        if (positions.isEmpty()) {
            return positions;
        }
        List<float[]> result = List.of();
        for (float[] position : positions) {
            if (Math.abs(position[0] - x) <= radius) {
                if (result.isEmpty()) {
                    result = new ArrayList<>();
                }
                result.add(position);
            }
        }
        return result;
    }

    private void writeTiles(OutputStream out) throws IOException {
        // Each tile is 32 texels, one per elmo. A 4096-elmo map therefore has 128 tiles per side.
        int tilesX = textureWidth / SmfWriter.TILE_SIZE;
        int tilesY = textureHeight / SmfWriter.TILE_SIZE;
        SmfWriter.writeSmtHeader(out, tilesX * tilesY);
        int tileSize = SmfWriter.TILE_SIZE;
        int chunkSize = 64;
        // Up to 64 tile rows are rendered in parallel and then written in row order. Memory stays
        // bounded to one chunk while the output order is kept.
        for (int chunkStart = 0; chunkStart < tilesY; chunkStart += chunkSize) {
            final int start = chunkStart;
            final int end = Math.min(tilesY, chunkStart + chunkSize);
            List<byte[]> rows = IntStream.range(start, end).parallel().mapToObj(tileY -> {
                // 680 bytes per tile: DXT1 mip levels 32, 16, 8 and 4
                byte[] rowBytes = new byte[tilesX * SmfWriter.TILE_BYTES];
                float minZ = tileY * tileSize;
                List<float[]> rowMexes = filterByRows(mexPositions, minZ, minZ + tileSize, WORN_GROUND_RADIUS);
                List<float[]> rowGeos = filterByRows(geoPositions, minZ, minZ + tileSize, GEO_MARK_RADIUS);
                int[] tile = new int[tileSize * tileSize];
                for (int tileX = 0; tileX < tilesX; tileX++) {
                    float centerX = tileX * tileSize + tileSize / 2f;
                    List<float[]> tileMexes = filterByColumn(rowMexes, centerX, WORN_GROUND_RADIUS + tileSize);
                    List<float[]> tileGeos = filterByColumn(rowGeos, centerX, GEO_MARK_RADIUS + tileSize);
                    for (int y = 0; y < tileSize; y++) {
                        for (int x = 0; x < tileSize; x++) {
                            tile[y * tileSize + x] = shade(tileX * tileSize + x + 0.5f, minZ + y + 0.5f,
                                    tileMexes, tileGeos);
                        }
                    }
                    // Each tile takes 680 bytes: 512, 128, 32 and 8 bytes for the DXT1 levels of
                    // 32, 16, 8 and 4 texels.
                    int offset = tileX * SmfWriter.TILE_BYTES;
                    int[] mip = tile;
                    // Each mip level is downsampled from the level before it. The 4-texel level is
                    // the last one.
                    for (int size = tileSize; size >= 4; size /= 2) {
                        offset += Dxt1Encoder.compress(mip, size, size, rowBytes, offset);
                        if (size > 4) {
                            mip = Dxt1Encoder.downsample(mip, size, size);
                        }
                    }
                }
                return rowBytes;
            }).toList();
            for (byte[] row : rows) {
                out.write(row);
            }
        }
    }

    /**
     * Preview image: the minimap colors with extra hillshading from a fixed light direction.
     */
    private BufferedImage renderPreview(BufferedImage minimapImage) {
        int size = minimapImage.getWidth();
        int[] pixels = minimapImage.getRGB(0, 0, size, size, null, 0, size);
        // Elmos per preview pixel, e.g. 4 for a 4096-elmo map at 1024 pixels.
        float scaleX = (float) textureWidth / size;
        float scaleZ = (float) textureHeight / size;
        float lightX = -0.60f;
        float lightY = 0.64f;
        float lightZ = -0.48f;
        IntStream.range(0, size).parallel().forEach(y -> {
            for (int x = 0; x < size; x++) {
                float wx = (x + 0.5f) * scaleX;
                float wz = (y + 0.5f) * scaleZ;
                // water counts as flat
                float slopeX = Math.max(0, heightAt(wx + scaleX, wz)) - Math.max(0, heightAt(wx - scaleX, wz));
                float slopeZ = Math.max(0, heightAt(wx, wz + scaleZ)) - Math.max(0, heightAt(wx, wz - scaleZ));
                float nx = -slopeX;
                // Using twice the pixel size as the vertical component matches the central
                // difference taken over two pixels.
                float ny = 2 * scaleX;
                float nz = -slopeZ;
                float length = (float) StrictMath.sqrt(nx * nx + ny * ny + nz * nz);
                float light = (nx * lightX + ny * lightY + nz * lightZ) / length;
                // The light vector has unit length, so flat ground gets factor 1. The factor is
                // limited to [0.5, 1.45].
                float factor = Math.max(0.5f, Math.min(1.45f, 1 + (light - lightY) * 1.7f));
                int rgb = pixels[y * size + x];
                int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * factor));
                int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * factor));
                int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
                pixels[y * size + x] = (r << 16) | (g << 8) | b;
            }
        });
        BufferedImage preview = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        preview.setRGB(0, 0, size, size, pixels, 0, size);
        return preview;
    }

    /**
     * 1024x1024 render of the map; water is blended towards a blue tone by its depth.
     */
    private BufferedImage renderMinimap() {
        // Each minimap pixel is shaded with every spot and vent, because the lists are not
        // prefiltered here.
        int size = SmfWriter.MINIMAP_SIZE;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        float scaleX = (float) textureWidth / size;
        float scaleZ = (float) textureHeight / size;
        int[] pixels = new int[size * size];
        IntStream.range(0, size).parallel().forEach(y -> {
            for (int x = 0; x < size; x++) {
                int rgb = shade((x + 0.5f) * scaleX, (y + 0.5f) * scaleZ, mexPositions, geoPositions);
                float height = heightAt((x + 0.5f) * scaleX, (y + 0.5f) * scaleZ);
                if (height < 0) {
                    // Example: at depth 0 the pixel keeps 55% of its color, and at 160 elmos or
                    // deeper only 25%. The rest comes from a fixed blue.
                    float depth = Math.min(1, -height / 160f);
                    float keep = 0.55f - depth * 0.30f;
                    int r = (int) (((rgb >> 16) & 0xFF) * keep + 30f * (1 - keep));
                    int g = (int) (((rgb >> 8) & 0xFF) * keep + 80f * (1 - keep));
                    int b = (int) ((rgb & 0xFF) * keep + 125f * (1 - keep));
                    rgb = (r << 16) | (g << 8) | b;
                }
                pixels[y * size + x] = rgb;
            }
        });
        image.setRGB(0, 0, size, size, pixels, 0, size);
        return image;
    }

    /**
     * Grass density, one byte per 4x4 squares. Only grass biomes get grass: on flat, dry land outside the
     * gravel patches, away from beaches, starts and resources, denser where the noise is high.
     */
    private byte[] buildGrassMap() {
        // One byte per 4x4 squares, 32 elmos. A 512-square map gives 128 by 128 entries.
        int width = mapX / 4;
        int height = mapY / 4;
        byte[] grass = new byte[width * height];
        // This call triggers getGroundMaterial, which then stays cached. Biomes with any ground
        // material other than grass get an all-zero map.
        if (getSplatMaterials()[2] != Material.GRASS) {
            return grass;
        }
        List<float[]> spawns = map.getSpawns().stream().map(this::toElmos).toList();
        IntStream.range(0, height).parallel().forEach(gz -> {
            float z = (gz + 0.5f) * 4 * ELMOS_PER_SQUARE;
            for (int gx = 0; gx < width; gx++) {
                float x = (gx + 0.5f) * 4 * ELMOS_PER_SQUARE;
                float patches = noiseAt((x * 0.788f + z * 0.616f) * 0.017f + 211,
                        (z * 0.788f - x * 0.616f) * 0.017f + 97);
                float gravelPatches = earthPatches(x, z);
                boolean nearSpawn = false;
                for (float[] spawn : spawns) {
                    // No grass grows within 260 elmos of a start.
                    nearSpawn |= distance(spawn, x, z) < 260;
                }
                if (gravelPatches < 0.26f && heightAt(x, z) > 4 && slopeAt(x, z) < 0.12f
                        && beachAt(x, z, 0) < 0.25f && !nearSpawn && !isNearResource(x, z, 90)) {
                    // Example: patches 0 and gravel patches 0 give size 0.5 and a density of 70 +
                    // 93 = 163. Gravel patches up to 0.26 thin the grass further.
                    float size = Math.max(0, Math.min(1, (patches + 1) / 2)) * (1 - Math.max(0, gravelPatches) * 3);
                    grass[gz * width + gx] = (byte) (70 + Math.round(size * 185));
                }
            }
        });
        return grass;
    }

    /**
     * Detail normal map from two octaves of smoothed noise, stronger on steeper ground; the alpha holds the
     * map's weight.
     */
    private byte[] buildNormalsTexture() {
        // One texel per half square, capped at 2048 texels per side.
        int size = Math.min(2048, mapX * 2);
        float texelSize = mapX * ELMOS_PER_SQUARE / (float) size;
        int[] argb = new int[size * size];
        IntStream.range(0, size).parallel().forEach(py -> {
            float z = (py + 0.5f) * texelSize;
            for (int px = 0; px < size; px++) {
                float x = (px + 0.5f) * texelSize;
                float slope = Math.min(1, slopeAt(x, z) / 0.5f);
                // Strength runs from 0.5 on flat ground to 2.9 on slopes of 0.5 or more.
                float strength = 0.5f + slope * 2.4f;
                float step = texelSize;
                float dx = (relief(x + step, z) - relief(x - step, z)) / (2 * step) * strength;
                float dz = (relief(x, z + step) - relief(x, z - step)) / (2 * step) * strength;
                float length = (float) StrictMath.sqrt(dx * dx + dz * dz + 1);
                // Normal components in [-1, 1] are mapped to [0, 1], then to bytes.
                int red = toByte(-dx / length * 0.5f + 0.5f);
                int green = toByte(-dz / length * 0.5f + 0.5f);
                int blue = toByte(1 / length * 0.5f + 0.5f);
                // weaker in deep water, stronger on steep ground
                int alpha = toByte(heightAt(x, z) < -20 ? 0.25f : 0.45f + slope * 0.3f);
                argb[py * size + px] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        });
        return DetailTextures.encodeTga(argb, size, size);
    }

    /**
     * Small relief heights from two octaves of smoothed noise.
     */
    private float relief(float x, float z) {
        // The two octaves add up to at most about 6.4 elmos of relief.
        return smoothNoise(x, z, 24f, 0.891f, -0.454f, 17) * 2.2f
                + smoothNoise(x, z, 55f, 0.602f, 0.799f, 131) * 4.2f;
    }

    /**
     * Rotated tiling noise in [-1, 1] with the given wavelength.
     */
    private static float smoothNoise(float x, float z, float wavelength, float cos, float sin, int seed) {
        // Coordinates are rotated by the given cosine and sine, divided by 64 wavelengths, and
        // wrapped to [0, 1) before sampling. The result is mapped from [0, 1] to [-1, 1].
        float domain = wavelength * 64f;
        float u = (x * cos - z * sin) / domain;
        float v = (x * sin + z * cos) / domain;
        return DetailTextures.tileableNoise(u - (float) Math.floor(u), v - (float) Math.floor(v), 64, 2, 0.5f, seed)
                * 2 - 1;
    }

    /**
     * DXT5 specular texture, one texel per map square: brighter and glossier on wet ground, slightly brighter
     * on rock and snow.
     */
    private byte[] buildSpecularTexture() {
        // One texel per map square. Snow ground starts brighter than other grounds.
        int size = mapX;
        float texelSize = ELMOS_PER_SQUARE;
        boolean snow = getSplatMaterials()[2] == Material.SNOW;
        int[] argb = new int[size * size];
        IntStream.range(0, size).parallel().forEach(py -> {
            float z = (py + 0.5f) * texelSize;
            for (int px = 0; px < size; px++) {
                float x = (px + 0.5f) * texelSize;
                float height = heightAt(x, z);
                float rock = smoothStep(0.20f, 0.48f, slopeAt(x, z));
                // Wetness rises from height 16 down to -4. Wet texels turn bluer and glossier
                // through the alpha.
                float wet = smoothStep(16, -4, height);
                float variation = noiseAt(x * 0.11f + 3, z * 0.11f + 29) * 0.02f;
                float specular = (snow ? 0.13f : 0.05f) + rock * 0.05f + wet * 0.16f + variation;
                int red = toByte(specular * (1 - wet * 0.15f));
                int green = toByte(specular);
                int blue = toByte(specular * (1 + wet * 0.2f));
                int alpha = toByte(0.35f + wet * 0.40f + rock * 0.10f);
                argb[py * size + px] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        });
        return Dxt1Encoder.createDxt5Dds(argb, size, size);
    }

    /**
     * Example: 0.5 becomes 128. Values outside [0, 1] are clamped.
     */
    private static int toByte(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    /**
     * Desaturated, half-brightness copy of the minimap, used as grass shading texture.
     */
    private byte[] buildEdgeTexture(BufferedImage minimapImage) {
        int size = minimapImage.getWidth();
        int[] pixels = minimapImage.getRGB(0, 0, size, size, null, 0, size);
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;
            // Example: (200, 100, 50) gives grey 124.5 and red (124.5 + 75.5 * 0.35) * 0.5, which
            // rounds to 75.
            float grey = r * 0.30f + g * 0.59f + b * 0.11f;
            int nr = Math.round((grey + (r - grey) * 0.35f) * 0.5f);
            int ng = Math.round((grey + (g - grey) * 0.35f) * 0.5f);
            int nb = Math.round((grey + (b - grey) * 0.35f) * 0.5f);
            pixels[i] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
        }
        return Dxt1Encoder.createDxt5Dds(pixels, size, size);
    }

    /**
     * DXT1 data of an image followed by its halved mip levels.
     */
    private static byte[] compressWithMips(BufferedImage image, int levels) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        // clear the alpha byte
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (int level = 0; level < levels; level++) {
            // Each level takes 8 bytes per 4x4 block, e.g. 524288 bytes at 1024 pixels and 8 bytes
            // at 4 pixels. Levels below 4 pixels would still get one block.
            byte[] compressed = new byte[Math.max(1, width / 4) * Math.max(1, height / 4) * 8];
            Dxt1Encoder.compress(pixels, width, height, compressed, 0);
            result.writeBytes(compressed);
            if (level < levels - 1) {
                pixels = Dxt1Encoder.downsample(pixels, width, height);
                width /= 2;
                height /= 2;
            }
        }
        return result.toByteArray();
    }

    /**
     * Lua map info with lighting, resources and start positions, followed by a skirmish script in a Lua comment.
     */
    private String buildMapInfo() {
        Vector3 sunColor = map.getBiome().lightingSettings().sunColor();
        // The sun color is scaled so its brightest channel is 1. The 0.001 floor avoids division
        // by zero for a black sun.
        float sunMax = Math.max(sunColor.x(), Math.max(sunColor.y(), Math.max(sunColor.z(), 0.001f)));
        float[] sun = {sunColor.x() / sunMax, sunColor.y() / sunMax, sunColor.z() / sunMax};
        Vector3 fog = map.getBiome().lightingSettings().fogColor();
        float[] fogColor = {clampColor(fog.x()), clampColor(fog.y()), clampColor(fog.z())};
        List<Spawn> spawns = new ArrayList<>(map.getSpawns());
        Map<Spawn, Integer> spawnTeams = resolveTeams(spawns);
        // Uses the same order as buildGameScript, so start index i matches team i in the script.
        spawns.sort(Comparator.comparingInt(spawn -> spawnTeams.getOrDefault(spawn, 0)));
        StringBuilder teams = new StringBuilder();
        for (int i = 0; i < spawns.size(); i++) {
            float[] position = toElmos(spawns.get(i));
            // Start positions are written in whole elmos.
            teams.append(("\t\t[%d] = {startPos = {x = %d, z = %d}},\n")
                    .formatted(i, Math.round(position[0]), Math.round(position[1])));
        }
        String description = ("Generated by the Neroxis Map Generator for BAR. %d players, %d metal spots,"
                + " %d geo vents. %s Regenerate with --map-name %s")
                .formatted(spawns.size(), mexPositions.size(), geoPositions.size(),
                        describeTeams(spawns, spawnTeams), map.getName());
        // Locale.ROOT keeps decimal points in the Lua numbers. The @ placeholders are replaced
        // after formatting. hasWaterPlane is true only when the terrain reaches below 0, and the
        // version is written only for custom names.
        return String.format(java.util.Locale.ROOT, "-- Generated by the Neroxis Map Generator (BAR export)\n"
                + "local mapinfo = {\n"
                + "\tname = \"%s\",\n"
                + "\tshortname = \"%s\",\n"
                + "\tdescription = \"%s\",\n"
                + "\tauthor = \"@AUTHOR@\",\n"
                + "\tversion = \"@VERSION@\",\n"
                + "\tmapfile = \"maps/%s.smf\",\n"
                + "\tmodtype = 3,\n"
                + "\tdepend = {\"Map Helper v1\"},\n"
                + "\n"
                + "\tmaphardness = 300,\n"
                + "\tnotDeformable = false,\n"
                + "\tgravity = 100,\n"
                + "\ttidalStrength = 18,\n"
                + "\tmaxMetal = %.4f,\n"
                + "\textractorRadius = 100,\n"
                + "\tvoidWater = false,\n"
                + "\tvoidGround = false,\n"
                + "\tautoShowMetal = true,\n"
                + "\n"
                + "\tsmf = {\n"
                + "\t\tminheight = %.1f,\n"
                + "\t\tmaxheight = %.1f,\n"
                + "\t},\n"
                + "\n"
                + "\tresources = {\n"
                + "\t\tgrassShadingTex = \"@BASE@_edge.dds\",\n"
                + "\t\tdetailNormalTex = \"@BASE@_normals.tga\",\n"
                + "\t\tspecularTex = \"@BASE@_specular.dds\",\n"
                + "\t\tsplatDetailNormalDiffuseAlpha = 1,\n"
                + "\t\tsplatDetailNormalTex1 = \"@BASE@_dnts1.tga\",\n"
                + "\t\tsplatDetailNormalTex2 = \"@BASE@_dnts2.tga\",\n"
                + "\t\tsplatDetailNormalTex3 = \"@BASE@_dnts3.tga\",\n"
                + "\t\tsplatDetailNormalTex4 = \"@BASE@_dnts4.tga\",\n"
                + "\t\tsplatDistrTex = \"@BASE@_splats.dds\",\n"
                + "\t},\n"
                + "\n"
                + "\tsplats = {\n"
                + "\t\ttexScales = {0.0045, 0.0071, 0.0062, 0.0058},\n"
                + "\t\ttexMults = {0.6, 0.7, 0.65, 0.6},\n"
                + "\t},\n"
                + "\n"
                + "\tatmosphere = {\n"
                + "\t\tminWind = 3,\n"
                + "\t\tmaxWind = 16,\n"
                + "\t\tfogStart = 0.6,\n"
                + "\t\tfogEnd = 1.0,\n"
                + "\t\tfogColor = {%.3f, %.3f, %.3f},\n"
                + "\t\tskyColor = {0.42, 0.55, 0.72},\n"
                + "\t\tsunColor = {%.3f, %.3f, %.3f},\n"
                + "\t\tcloudColor = {0.9, 0.9, 0.9},\n"
                + "\t\tcloudDensity = 0.4,\n"
                + "\t},\n"
                + "\n"
                + "\tlighting = {\n"
                + "\t\tsunDir = {%.3f, %.3f, %.3f},\n"
                + "\t\tgroundAmbientColor = {0.52, 0.52, 0.55},\n"
                + "\t\tgroundDiffuseColor = {%.3f, %.3f, %.3f},\n"
                + "\t\tgroundSpecularColor = {0.05, 0.05, 0.05},\n"
                + "\t\tgroundShadowDensity = 0.75,\n"
                + "\t\tunitAmbientColor = {0.6, 0.6, 0.6},\n"
                + "\t\tunitDiffuseColor = {%.3f, %.3f, %.3f},\n"
                + "\t\tunitSpecularColor = {0.8, 0.8, 0.8},\n"
                + "\t\tunitShadowDensity = 0.75,\n"
                + "\t\tspecularExponent = 100.0,\n"
                + "\t},\n"
                + "\n"
                + "\twater = {\n"
                + "\t\tdamage = 0,\n"
                + "\t\tabsorb = {0.06, 0.025, 0.012},\n"
                + "\t\tbaseColor = {0.75, 0.9, 0.95},\n"
                + "\t\tminColor = {0.05, 0.12, 0.2},\n"
                + "\t\tsurfaceColor = {0.6, 0.75, 0.85},\n"
                + "\t\tsurfaceAlpha = 0.25,\n"
                + "\t\tplaneColor = {0.02, 0.1, 0.16},\n"
                + "\t\tfresnelMin = 0.2,\n"
                + "\t\tfresnelMax = 0.8,\n"
                + "\t\tfresnelPower = 4.0,\n"
                + "\t\tshoreWaves = true,\n"
                + "\t\tforceRendering = false,\n"
                + "\t\thasWaterPlane = %s,\n"
                + "\t},\n"
                + "\n"
                + "\tteams = {\n"
                + "%s"
                + "\t},\n"
                + "\n"
                + "\tterrainTypes = {\n"
                + "\t\t[0] = {\n"
                + "\t\t\tname = \"Default\",\n"
                + "\t\t\thardness = 1.0,\n"
                + "\t\t\treceiveTracks = true,\n"
                + "\t\t\tmoveSpeeds = {\n"
                + "\t\t\t\ttank = 1.0,\n"
                + "\t\t\t\tkbot = 1.0,\n"
                + "\t\t\t\thover = 1.0,\n"
                + "\t\t\t\tship = 1.0,\n"
                + "\t\t\t},\n"
                + "\t\t},\n"
                + "\t},\n"
                + "\n"
                + "\tgrass = {\n"
                + "\t\tbladeWaveScale = 1.0,\n"
                + "\t\tbladeWidth = 0.4,\n"
                + "\t\tbladeHeight = 4.0,\n"
                + "\t\tbladeAngle = 1.57,\n"
                + "\t\tbladeColor = {0.55, 0.6, 0.3},\n"
                + "\t},\n"
                + "\n"
                + "\tcustom = {\n"
                + "\t\tgenerator = \"neroxis\",\n"
                + "\t\t-- the grass shading texture is used to darken the map edge extension, the grass\n"
                + "\t\t-- takes its colour from the minimap instead\n"
                + "\t\tgrassconfig = {\n"
                + "\t\t\tmapGrassColorModTex = \"$minimap\",\n"
                + "\t\t\tgrassMinSize = 0.6,\n"
                + "\t\t\tgrassMaxSize = 1.2,\n"
                + "\t\t\tgrassShaderParams = {\n"
                + "\t\t\t\tMAPCOLORFACTOR = 0.5,\n"
                + "\t\t\t\tMAPCOLORBASE = 0.9,\n"
                + "\t\t\t},\n"
                + "\t\t},\n"
                + "\t},\n"
                + "}\n"
                + "\n"
                + "return mapinfo\n", getDisplayName(), getDisplayName(), description,
                toFileName(getDisplayName()), getMaxMetal(), minHeight, maxHeight, fogColor[0], fogColor[1],
                fogColor[2], sun[0], sun[1], sun[2], sunDirection[0], sunDirection[1], sunDirection[2],
                sun[0] * 0.95f, sun[1] * 0.95f, sun[2] * 0.95f, sun[0] * 0.85f, sun[1] * 0.85f, sun[2] * 0.85f,
                minHeight < 0 ? "true" : "false", teams)
                .replace("@BASE@", toFileName(getDisplayName()))
                .replace("@AUTHOR@", options.author())
                .replace("@VERSION@", options.mapName() != null ? options.mapVersion() : "")
                // skirmish test script kept in a Lua comment
                + "\n--[[skirmish\n"
                + buildGameScript(List.of("Player"), true, false, null) + "]]\n";
    }

    /**
     * Team per spawn: the generator's team ids, unless the requested number of teams differs and divides
     * the spawns evenly. Two teams are then split along the axis or diagonal that separates the spawns
     * into equal halves with the widest gap; more teams take consecutive runs by angle around the center.
     */
    private Map<Spawn, Integer> resolveTeams(List<Spawn> spawns) {
        // Identity keys keep spawns apart even if they would compare equal.
        Map<Spawn, Integer> teams = new IdentityHashMap<>();
        spawns.forEach(spawn -> teams.put(spawn, spawn.getTeamID()));
        int numTeams = options.numTeams();
        long distinctIds = spawns.stream().map(Spawn::getTeamID).distinct().count();
        // The generator's ids are kept when fewer than two teams are asked for, when the count
        // already matches, or when spawns do not divide evenly.
        if (numTeams < 2 || distinctIds == numTeams || spawns.size() % numTeams != 0) {
            return teams;
        }
        float center = faSize / 2f;
        if (numTeams == 2) {
            float[][] directions = {{1, 0}, {0, 1}, {0.7071f, 0.7071f}, {0.7071f, -0.7071f}};
            float bestGap = 0;
            float[] best = null;
            for (float[] direction : directions) {
                int positive = 0;
                float gap = Float.MAX_VALUE;
                for (Spawn spawn : spawns) {
                    float projection = (spawn.getPosition().x() - center) * direction[0]
                            + (spawn.getPosition().z() - center) * direction[1];
                    positive += projection > 0 ? 1 : 0;
                    gap = Math.min(gap, Math.abs(projection));
                }
                // A direction counts only if exactly half the spawns project positively. gap is
                // the smallest distance of any spawn to the dividing line. Example: corners of a
                // 256 map split on the x axis with gap 96; the z axis ties and does not replace
                // it, and a diagonal puts two spawns on the line.
                if (positive * 2 == spawns.size() && gap > bestGap) {
                    bestGap = gap;
                    best = direction;
                }
            }
            // If no direction splits the spawns evenly, the generator's ids stay.
            if (best != null) {
                for (Spawn spawn : spawns) {
                    float projection = (spawn.getPosition().x() - center) * best[0]
                            + (spawn.getPosition().z() - center) * best[1];
                    // The positive side becomes team 1 and the other side team 0.
                    teams.put(spawn, projection > 0 ? 1 : 0);
                }
            }
            return teams;
        }
        List<Spawn> byAngle = new ArrayList<>(spawns);
        byAngle.sort(Comparator.comparingDouble(spawn ->
                StrictMath.atan2(spawn.getPosition().z() - center, spawn.getPosition().x() - center)));
        // Teams are consecutive runs of spawns sorted by angle. For example, 6 spawns and 3 teams
        // give pairs of neighbouring spawns.
        int teamSize = spawns.size() / numTeams;
        for (int i = 0; i < byAngle.size(); i++) {
            teams.put(byAngle.get(i), i / teamSize);
        }
        return teams;
    }

    private String describeTeams(List<Spawn> spawns, Map<Spawn, Integer> teams) {
        List<Integer> teamIds = teams.values().stream().distinct().sorted().toList();
        // Only maps with two to four teams get a description.
        if (teamIds.size() < 2 || teamIds.size() > 4) {
            return "";
        }
        StringBuilder result = new StringBuilder("Start areas:");
        for (int teamId : teamIds) {
            float x = 0;
            float z = 0;
            int count = 0;
            for (Spawn spawn : spawns) {
                if (teams.getOrDefault(spawn, -1) == teamId) {
                    x += spawn.getPosition().x() / faSize;
                    z += spawn.getPosition().z() / faSize;
                    count++;
                }
            }
            x /= count;
            z /= count;
            // The outer 40% of each axis names a side. A team centered inside both middle fifths
            // is called "center".
            String vertical = z < 0.4f ? "north" : z > 0.6f ? "south" : "";
            String horizontal = x < 0.4f ? "west" : x > 0.6f ? "east" : "";
            String area = vertical + " " + horizontal;
            result.append(" team %d %s,".formatted(teamIds.indexOf(teamId) + 1,
                    area.trim().isEmpty() ? "center" : area.trim()));
        }
        // Drops the trailing comma before the final period.
        result.setLength(result.length() - 1);
        return result + ".";
    }

    private static float clampColor(float value) {
        return Math.max(0, Math.min(1, value));
    }

    private static void normalize(float[] vector) {
        float length = (float) StrictMath.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        for (int i = 0; i < 3; i++) {
            vector[i] /= length;
        }
    }

    /**
     * Prefix for display names derived from generator map names and for maps with a blank name.
     */
    public static final String GENERATED_PREFIX = "Eclipse_Mapgen_";
    public static final String OLD_GENERATED_PREFIX = "Neroxis_";

    /**
     * A custom name gets the version appended. A generator name keeps only the part after the
     * underscore that follows the prefix, e.g. "neroxis_map_generator_x_abc" becomes
     * GENERATED_PREFIX plus "abc".
     */
    private String getDisplayName() {
        String customName = options.mapName();
        if (customName != null) {
            return customName + " " + options.mapVersion();
        }
        String name = map.getName();
        String prefix = "neroxis_map_generator_";
        if (name.startsWith(prefix)) {
            int versionEnd = name.indexOf('_', prefix.length());
            if (versionEnd > 0 && versionEnd < name.length() - 1) {
                return GENERATED_PREFIX + name.substring(versionEnd + 1);
            }
        }
        return name.isBlank() ? GENERATED_PREFIX + "map" : name;
    }

    private static String toFileName(String name) {
        // Lower-cases the name and replaces every other character, e.g. "My Map 2" becomes
        // "my_map_2". The result names the archive and its files.
        return name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }
}
