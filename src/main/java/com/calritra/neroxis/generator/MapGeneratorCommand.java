/*
 * Turns command line arguments into MapParameters, runs MapGenerator and hands the map with
 * BarExportOptions to BarMapExporter. execute parses the arguments, then either decodes a
 * --map-name back into parameters or resolves them from the options and the seed, then encodes the
 * name, generates and exports. resolve draws each open choice from choices(seed, topic), and
 * encodeName and decodeName form a round trip over the seed and nine parameter bytes guarded by a
 * check byte. Failures travel as IllegalArgumentException or MapNameException up to execute, which
 * turns them into exit code 1.
 */
package com.calritra.neroxis.generator;

import com.calritra.neroxis.exporter.bar.BarExportOptions;
import com.calritra.neroxis.exporter.bar.BarMapExporter;
import com.calritra.neroxis.generator.MapParameters.PropStyle;
import com.calritra.neroxis.generator.MapParameters.Style;
import com.calritra.neroxis.generator.MapParameters.Symmetry;
import com.calritra.neroxis.generator.MapParameters.TerrainStyle;
import com.calritra.neroxis.map.SCMap;
import com.calritra.neroxis.util.serial.biome.Biomes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Command line entry of the map generator: reads the options, generates the map and writes it as a BAR
 * map archive. The map name encodes the seed and every option that shapes the map, so --map-name
 * regenerates the same map.
 */
public final class MapGeneratorCommand {

    /**
     * Generator version in map names. It contains no underscore, because the exporter takes the text
     * after the first underscore that follows the prefix as the readable part.
     */
    static final String VERSION = "1.0";
    /**
     * decodeName rejects any name without this prefix.
     */
    static final String NAME_PREFIX = "neroxis_map_generator_";
    /**
     * 32 symbols, one per 5-bit group of the payload.
     */
    private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";
    /**
     * Switches take no value.
     */
    private static final Set<String> SWITCHES = Set.of("--bar", "--bar-metal-uniform");
    private static final Set<String> VALUE_OPTIONS = Set.of("--out-path", "--map-name", "--spawn-count",
            "--num-teams", "--map-size", "--seed", "--style", "--terrain-style", "--biome", "--prop-style",
            "--resource-density", "--reclaim-density", "--terrain-symmetry", "--bar-metal", "--bar-metal-min",
            "--bar-metal-max", "--bar-reclaim", "--bar-name", "--bar-features");
    /**
     * The terrains HIGH_RECLAIM may draw from.
     */
    private static final List<TerrainStyle> LAND_TERRAINS = List.of(TerrainStyle.BASIC, TerrainStyle.VALLEY,
            TerrainStyle.LITTLE_MOUNTAIN, TerrainStyle.MULTILEVEL_LAST, TerrainStyle.FRACTAL_LAND,
            TerrainStyle.DROP_PLATEAU);

    private MapGeneratorCommand() {
    }

    public static void main(String[] args) {
        // Ends the process with the code from execute.
        System.exit(execute(args));
    }

    /**
     * Runs the generator and returns the exit code: 0 when the archive was written, 1 when an option,
     * the map name or the combination of options can not be used, or the archive can not be written.
     */
    public static int execute(String[] args) {
        try {
            Map<String, String> values = new HashMap<>();
            Set<String> switches = new HashSet<>();
            // A value option takes the next argument as its value; a repeated option keeps its
            // last value.
            for (int i = 0; i < args.length; i++) {
                if (SWITCHES.contains(args[i])) {
                    switches.add(args[i]);
                } else if (VALUE_OPTIONS.contains(args[i]) && i + 1 < args.length) {
                    values.put(args[i], args[++i]);
                } else {
                    // Reached for unknown words and for a value option in last place.
                    throw new IllegalArgumentException(VALUE_OPTIONS.contains(args[i])
                            ? "Option " + args[i] + " needs a value" : "Unknown option " + args[i]);
                }
            }
            // A map name replaces resolve entirely, so the other generation options are then
            // ignored, while the --bar options still apply.
            MapParameters parameters = values.containsKey("--map-name")
                    ? decodeName(values.get("--map-name").trim()) : resolve(values);
            BarExportOptions options = exportOptions(values, switches, parameters.numTeams());
            // The name is encoded again even after decoding, so it always has the encoder's form.
            String name = encodeName(parameters);
            System.out.println("Starting pipeline for " + name);
            long start = System.nanoTime();
            SCMap map = MapGenerator.generate(parameters, name);
            System.out.printf(Locale.ROOT, "Generated %s in %.1f s%n", name, (System.nanoTime() - start) / 1e9);
            Path archive = BarMapExporter.exportMap(Path.of(values.getOrDefault("--out-path", ".")), map, options);
            System.out.println("Wrote " + archive);
            System.out.printf(Locale.ROOT, "Pipeline completed in %.1f s%n", (System.nanoTime() - start) / 1e9);
            return 0;
        } catch (IllegalArgumentException | MapNameException e) {
            System.err.println("Map generation failed: " + e.getMessage());
            return 1;
        } catch (IOException e) {
            System.err.println("Could not write the map: " + e);
            return 1;
        }
    }

    /**
     * The export settings from the --bar options, with the exporter's defaults for what is missing.
     */
    private static BarExportOptions exportOptions(Map<String, String> values, Set<String> switches, int numTeams) {
        BarExportOptions defaults = BarExportOptions.DEFAULT;
        // When only --bar-metal is given, min and max widen to include it: min takes the smaller
        // of it and the default min, max the larger of it and the default max.
        float base = number(values, "--bar-metal", defaults.baseMetal());
        String features = values.get("--bar-features");
        return new BarExportOptions(defaults.squaresPerCell(), defaults.heightScale(), base,
                number(values, "--bar-metal-min", Math.min(base, defaults.minMetal())),
                number(values, "--bar-metal-max", Math.max(base, defaults.maxMetal())),
                switches.contains("--bar-metal-uniform"), numTeams, values.get("--bar-name"), defaults.mapVersion(),
                defaults.author(), number(values, "--bar-reclaim", defaults.reclaim()),
                features == null ? null : Path.of(features));
    }

    /**
     * Parses a float; NaN and infinities are refused like text that is not a number.
     */
    private static float number(Map<String, String> values, String option, float fallback) {
        String value = values.get(option);
        if (value == null) {
            return fallback;
        }
        try {
            float result = Float.parseFloat(value.trim());
            if (Float.isFinite(result)) {
                return result;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("Option %s needs a number, not '%s'".formatted(option, value));
    }

    /**
     * Accepts whole numbers from min to max inclusive.
     */
    private static int whole(Map<String, String> values, String option, int fallback, int min, int max) {
        String value = values.get(option);
        if (value == null) {
            return fallback;
        }
        try {
            int result = Integer.parseInt(value.trim());
            if (result >= min && result <= max) {
                return result;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("Option %s needs a whole number from %d to %d, not '%s'"
                .formatted(option, min, max, value));
    }

    /**
     * The option is a fraction from 0 to 1, kept as a whole percent: 0.37 gives 37; the fallback
     * percent becomes a fraction first, so 35 comes back as 35.
     */
    private static int percent(Map<String, String> values, String option, int fallback) {
        float value = number(values, option, fallback / 100f);
        if (value < 0 || value > 1) {
            throw new IllegalArgumentException("Option %s must lie between 0 and 1".formatted(option));
        }
        return Math.round(value * 100);
    }

    /**
     * Works out every map parameter from the options. Choices left open are drawn from the seed, each
     * from its own random source, so giving one choice does not change the others.
     */
    static MapParameters resolve(Map<String, String> values) {
        long seed;
        try {
            // Without --seed a random seed is drawn, which encodeName then records in the name.
            seed = values.containsKey("--seed") ? Long.parseLong(values.get("--seed").trim())
                    : ThreadLocalRandom.current().nextLong();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The seed must be a whole number, not '%s'".formatted(values.get("--seed")));
        }
        int spawnCount = whole(values, "--spawn-count", 2, 2, 32);
        // Default team count: 2 for an even spawn count, otherwise one team per spawn.
        int numTeams = whole(values, "--num-teams", spawnCount % 2 == 0 ? 2 : spawnCount, 2, spawnCount);
        if (spawnCount % numTeams != 0) {
            throw new IllegalArgumentException("%d spawns can not be split into %d equal teams".formatted(spawnCount, numTeams));
        }
        int mapSize = whole(values, "--map-size",
                spawnCount <= 2 ? 384 : spawnCount <= 6 ? 512 : spawnCount <= 10 ? 640 : 768, 128, 1024);
        if (mapSize % 64 != 0) {
            throw new IllegalArgumentException("The map size must be a multiple of 64, not " + mapSize);
        }
        Style style = values.containsKey("--style") ? MapParameters.parse(Style.class, "--style", values.get("--style")) : null;
        // Any custom option without --style leaves style null, and terrainOf then draws from every
        // terrain.
        boolean custom = values.containsKey("--terrain-style") || values.containsKey("--biome")
                || values.containsKey("--prop-style") || values.containsKey("--resource-density")
                || values.containsKey("--reclaim-density");
        if (style == null && !custom) {
            List<Style> styles = new ArrayList<>(List.of(Style.values()));
            if (numTeams != 2) {
                styles.remove(Style.SETONISH);
            }
            style = pick(choices(seed, 1), styles);
        }
        TerrainStyle terrain = values.containsKey("--terrain-style")
                ? MapParameters.parse(TerrainStyle.class, "--terrain-style", values.get("--terrain-style"))
                : terrainOf(style, numTeams, choices(seed, 2));
        // The draw happens even when --biome is given, as getOrDefault evaluates its fallback; it
        // uses its own topic, so the other choices do not move.
        String biome = values.getOrDefault("--biome", pick(choices(seed, 3), Biomes.NAMES)).toLowerCase(Locale.ROOT);
        if (!Biomes.NAMES.contains(biome)) {
            throw new IllegalArgumentException("Unknown --biome value '%s', expected one of %s"
                    .formatted(values.get("--biome"), Biomes.NAMES));
        }
        PropStyle props;
        if (values.containsKey("--prop-style")) {
            props = MapParameters.parse(PropStyle.class, "--prop-style", values.get("--prop-style"));
        } else if (style == Style.HIGH_RECLAIM) {
            props = PropStyle.HIGH_RECLAIM;
        } else {
            List<PropStyle> fitting = new ArrayList<>(List.of(PropStyle.values()));
            // Dry terrains drop navy wrecks.
            if (!terrain.water) {
                fitting.remove(PropStyle.NAVY_WRECKS);
            }
            props = pick(choices(seed, 4), fitting);
        }
        SplittableRandom densities = choices(seed, 5);
        // Both fallbacks are drawn whether or not the options are given, so the tree draw never
        // depends on --resource-density: resources 10–20 for LOW_MEX, else 35–70; trees 60–80 for
        // HIGH_RECLAIM, else 30–70.
        int resources = percent(values, "--resource-density",
                style == Style.LOW_MEX ? 10 + densities.nextInt(11) : 35 + densities.nextInt(36));
        int trees = percent(values, "--reclaim-density",
                style == Style.HIGH_RECLAIM ? 60 + densities.nextInt(21) : 30 + densities.nextInt(41));
        Symmetry symmetry;
        if (values.containsKey("--terrain-symmetry")) {
            symmetry = MapParameters.parse(Symmetry.class, "--terrain-symmetry", values.get("--terrain-symmetry"));
        } else {
            symmetry = chooseSymmetry(spawnCount, numTeams, choices(seed, 6));
        }
        return check(new MapParameters(seed, spawnCount, numTeams, mapSize, terrain, biome, props, resources, trees,
                symmetry));
    }

    private static SplittableRandom choices(long seed, int topic) {
        // Topics 1 to 6 give independent streams from one seed.
        return new SplittableRandom(seed * 0xD1B54A32D192ED03L + topic);
    }

    private static <T> T pick(SplittableRandom random, List<T> options) {
        return options.get(random.nextInt(options.size()));
    }

    /**
     * The terrain a style builds; styles that only change props or resources take any terrain that
     * suits the teams (high reclaim only land), custom settings without a terrain too.
     */
    private static TerrainStyle terrainOf(Style style, int numTeams, SplittableRandom random) {
        // No style or LOW_MEX draws from every terrain, with SETONS kept only for two teams.
        if (style == null || style == Style.LOW_MEX) {
            List<TerrainStyle> terrains = new ArrayList<>(List.of(TerrainStyle.values()));
            if (numTeams != 2) {
                terrains.remove(TerrainStyle.SETONS);
            }
            return pick(random, terrains);
        }
        return switch (style) {
            case HIGH_RECLAIM -> pick(random, LAND_TERRAINS);
            case MULTILEVEL -> TerrainStyle.MULTILEVEL_LAST;
            case SETONISH -> TerrainStyle.SETONS;
            // Any other style shares its name with its terrain.
            default -> TerrainStyle.valueOf(style.name());
        };
    }

    /**
     * A symmetry that suits the spawns and teams: preferably one part per team, else as many parts as
     * possible, else a turn with one part per team.
     */
    private static Symmetry chooseSymmetry(int spawnCount, int numTeams, SplittableRandom random) {
        List<Symmetry> fitting = new ArrayList<>();
        for (Symmetry symmetry : Symmetry.values()) {
            // Candidates must fit the spawns and teams and have at most four parts.
            if (symmetry.fits(spawnCount, numTeams) && symmetry.parts <= 4) {
                fitting.add(symmetry);
            }
        }
        List<Symmetry> perTeam = fitting.stream().filter(symmetry -> symmetry.parts == numTeams).toList();
        if (perTeam.isEmpty()) {
            // With no fitting symmetry at one part per team, the first symmetry in declaration
            // order with as many parts as teams is returned, without the fit and four-part tests;
            // resolve still applies check afterwards.
            for (Symmetry symmetry : Symmetry.values()) {
                if (symmetry.parts == numTeams) {
                    return symmetry;
                }
            }
            // Only when no symmetry has that many parts does the choice fall to the fitting ones
            // with the most parts; orElse(0) matches nothing when none fit.
            int most = fitting.stream().mapToInt(symmetry -> symmetry.parts).max().orElse(0);
            perTeam = fitting.stream().filter(symmetry -> symmetry.parts == most).toList();
        }
        if (perTeam.isEmpty()) {
            throw new IllegalArgumentException("No symmetry fits %d spawns in %d teams".formatted(spawnCount, numTeams));
        }
        return pick(random, perTeam);
    }

    /**
     * Rejects parameter sets no map can be made from.
     */
    private static MapParameters check(MapParameters parameters) {
        // Decoded names pass through here too.
        if (!parameters.symmetry().fits(parameters.spawnCount(), parameters.numTeams())) {
            throw new IllegalArgumentException("The %s symmetry does not fit %d spawns in %d teams".formatted(
                    parameters.symmetry(), parameters.spawnCount(), parameters.numTeams()));
        }
        if (parameters.terrainStyle() == TerrainStyle.SETONS && parameters.numTeams() != 2) {
            throw new IllegalArgumentException("The SETONS terrain needs two teams");
        }
        return parameters;
    }

    /**
     * The map name: prefix, version, the seed in base 36 and the other parameters as bytes in lower-case
     * base 32, ending in a check byte. Only lower-case letters, digits, dots and underscores occur.
     */
    static String encodeName(MapParameters parameters) {
        // Ten bytes: spawn count, teams, size in units of 64 (1024 gives 16), terrain, biome
        // index, prop style, both densities, symmetry and the check byte; each must stay under
        // 256.
        int[] fields = {parameters.spawnCount(), parameters.numTeams(), parameters.mapSize() / 64,
                parameters.terrainStyle().ordinal(), Biomes.NAMES.indexOf(parameters.biome()),
                parameters.propStyle().ordinal(), parameters.resourceDensity(), parameters.treeDensity(),
                parameters.symmetry().ordinal(), 0};
        fields[fields.length - 1] = checkByte(parameters.seed(), fields);
        StringBuilder payload = new StringBuilder();
        long bits = 0;
        int count = 0;
        for (int field : fields) {
            // Bytes enter a bit buffer and 5-bit groups leave from its top; 80 bits give exactly
            // 16 characters with none left over, and bits pushed out of the long have already been
            // written.
            bits = bits << 8 | field;
            count += 8;
            while (count >= 5) {
                payload.append(BASE32.charAt((int) (bits >>> (count - 5)) & 31));
                count -= 5;
            }
        }
        // The seed is written unsigned in base 36, so a negative seed carries no minus sign.
        return NAME_PREFIX + VERSION + "_" + Long.toUnsignedString(parameters.seed(), 36) + "_" + payload;
    }

    private static int checkByte(long seed, int[] fields) {
        // Mixes the seed with the first nine fields; the last slot holds the check byte itself and
        // is skipped, so the same call works on encoded and decoded fields.
        long hash = seed ^ 0x2545F4914F6CDD1DL;
        for (int i = 0; i < fields.length - 1; i++) {
            hash = (hash ^ fields[i]) * 0x100000001B3L;
        }
        // Folds high bits down before keeping the low byte.
        return (int) (hash ^ hash >>> 29 ^ hash >>> 47) & 0xFF;
    }

    /**
     * Reads the parameters back from a map name, throwing MapNameException when the name was not made
     * by this version or is damaged.
     */
    static MapParameters decodeName(String name) {
        if (!name.startsWith(NAME_PREFIX)) {
            throw new MapNameException("A map name starts with " + NAME_PREFIX + ", '" + name + "' does not");
        }
        // Limit -1 keeps empty trailing parts, so an extra or trailing underscore gives a wrong
        // count or an empty payload, which the checks reject.
        String[] parts = name.substring(NAME_PREFIX.length()).split("_", -1);
        if (parts.length != 3) {
            throw new MapNameException("The map name '%s' is not complete".formatted(name));
        }
        if (!parts[0].equals(VERSION)) {
            throw new MapNameException("The map name was made by generator version %s, this is version %s"
                    .formatted(parts[0], VERSION));
        }
        long seed;
        try {
            seed = Long.parseUnsignedLong(parts[1], 36);
        } catch (NumberFormatException e) {
            throw new MapNameException("The seed in the map name '%s' is damaged".formatted(name));
        }
        int[] fields = new int[10];
        // 16 characters carry 80 bits, exactly ten bytes.
        if (parts[2].length() != 16 || !parts[2].chars().allMatch(c -> BASE32.indexOf(c) >= 0)) {
            throw new MapNameException("The options in the map name '%s' are damaged".formatted(name));
        }
        long bits = 0;
        int count = 0;
        int field = 0;
        for (char c : parts[2].toCharArray()) {
            bits = bits << 5 | BASE32.indexOf(c);
            count += 5;
            // A byte leaves whenever 8 bits are buffered; the mask drops older bits still held in
            // the long.
            if (count >= 8) {
                fields[field++] = (int) (bits >>> (count - 8)) & 0xFF;
                count -= 8;
            }
        }
        // The check byte must match and each field lie in the range encodeName can write;
        // fields[1] < 2 is tested before fields[0] % fields[1], so the modulo never divides by
        // zero. Sizes 2 to 16 mean 128 to 1024.
        if (fields[9] != checkByte(seed, fields) || fields[3] >= TerrainStyle.values().length
                || fields[4] >= Biomes.NAMES.size() || fields[5] >= PropStyle.values().length || fields[6] > 100
                || fields[7] > 100 || fields[8] >= Symmetry.values().length || fields[0] < 2 || fields[0] > 32
                || fields[1] < 2 || fields[0] % fields[1] != 0 || fields[2] < 2 || fields[2] > 16) {
            throw new MapNameException("The options in the map name '%s' are damaged".formatted(name));
        }
        try {
            return check(new MapParameters(seed, fields[0], fields[1], fields[2] * 64,
                    TerrainStyle.values()[fields[3]], Biomes.NAMES.get(fields[4]), PropStyle.values()[fields[5]],
                    fields[6], fields[7], Symmetry.values()[fields[8]]));
        } catch (IllegalArgumentException e) {
            // Failures from MapParameters or check become MapNameException, so execute reports
            // them as a bad name.
            throw new MapNameException("The map name '%s' holds options that do not fit: %s".formatted(name, e.getMessage()));
        }
    }
}
