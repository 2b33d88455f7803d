/*
 * Drives the generator end to end, mostly through MapGeneratorCommand.execute with command-line
 * arguments. One archive is generated before all tests into the class-wide temporary folder, and
 * its path is kept in a static field. The first two tests read that archive, and every test that
 * writes maps uses its own subfolder so the one-archive check in single() holds. The archive is
 * read back the way the launcher reads it, including through its own reader classes reached by
 * reflection. Other tests call MapGenerator.generate and the option resolver directly, and the
 * last checks that bad options end with a nonzero code and no file.
 */
package com.calritra.neroxis.generator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritra.neroxis.generator.MapParameters.PropStyle;
import com.calritra.neroxis.generator.MapParameters.Symmetry;
import com.calritra.neroxis.generator.MapParameters.TerrainStyle;
import com.calritra.neroxis.map.SCMap;
import com.calritra.neroxis.map.Spawn;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapGeneratorCommandTest {

    @TempDir
    static Path folder;
    /**
     * A 2 against 2 map mirrored east to west, generated once from options.
     */
    private static Path archive;

    @BeforeAll
    static void generateByOptions() throws IOException {
        Path maps = Files.createDirectories(folder.resolve("by-options"));
        // Exit code 0 means success. Seed 42, a 256-cell map, four spawns in two teams and X
        // symmetry are what the later checks on this archive rely on.
        assertEquals(0, MapGeneratorCommand.execute(new String[] {"--bar", "--out-path", maps.toString(),
                "--spawn-count", "4", "--num-teams", "2", "--map-size", "256", "--seed", "42", "--style", "BASIC",
                "--terrain-symmetry", "X", "--bar-metal", "2.0", "--bar-metal-min", "2.0", "--bar-metal-max", "3.5",
                "--bar-reclaim", "1.0"}));
        archive = single(maps);
    }

    /**
     * Fails unless the folder holds exactly one file ending in .sdz, and returns that file's path.
     */
    private static Path single(Path maps) throws IOException {
        try (Stream<Path> files = Files.list(maps)) {
            List<Path> archives = files.toList();
            assertEquals(1, archives.size(), "one archive");
            assertTrue(archives.get(0).toString().endsWith(".sdz"));
            return archives.get(0);
        }
    }

    private static byte[] entry(Path sdz, String suffix) throws IOException {
        try (ZipFile zip = new ZipFile(sdz.toFile())) {
            // Takes the first entry whose name ends with the suffix, so a nested path also
            // matches, and a missing entry throws from orElseThrow. The zip is closed only after
            // all bytes are read.
            return zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith(suffix)).findFirst().orElseThrow())
                    .readAllBytes();
        }
    }

    /**
     * Start positions in elmos by ally team, read from the map info and its skirmish script as the
     * launcher reads them.
     */
    private static Map<Integer, List<int[]>> starts(String mapInfo) {
        // Each match gives a start index with its x and z. That index is then looked up as a
        // [teamN] block, and the block's allyteam value, reached without crossing a closing brace,
        // is the grouping key. The TreeMap orders ally teams by number, so get(0) and get(1) below
        // are the two teams.
        Matcher start = Pattern.compile("\\[(\\d+)] = \\{startPos = \\{x = (\\d+), z = (\\d+)}}").matcher(mapInfo);
        Map<Integer, List<int[]>> result = new TreeMap<>();
        while (start.find()) {
            Matcher team = Pattern.compile("\\[team" + start.group(1) + "]\\s*\\{[^}]*allyteam=(\\d+);").matcher(mapInfo);
            // A start with no matching team block fails here instead of being dropped.
            assertTrue(team.find());
            result.computeIfAbsent(Integer.parseInt(team.group(1)), k -> new ArrayList<>())
                    .add(new int[] {Integer.parseInt(start.group(2)), Integer.parseInt(start.group(3))});
        }
        return result;
    }

    @Test
    void archiveHoldsTheMapTheLauncherReads() throws Exception {
        String mapInfo = new String(entry(archive, "mapinfo.lua"), StandardCharsets.UTF_8);
        assertTrue(mapInfo.contains("generator = \"neroxis\""));
        Matcher description = Pattern.compile("(\\d+) players, (\\d+) metal spots, (\\d+) geo vents")
                .matcher(mapInfo);
        assertTrue(description.find());
        // Group 1 is the player count printed in the map description; groups 2 and 3 are checked
        // later against the launcher's own reader.
        assertEquals("4", description.group(1));
        // two teams of two, each on its own half, mirrored across x = 2048
        Map<Integer, List<int[]>> starts = starts(mapInfo);
        assertEquals(2, starts.size());
        for (List<int[]> team : starts.values()) {
            assertEquals(2, team.size());
            // Both starts of one team lie on the same side of x = 2048.
            assertEquals(team.get(0)[0] < 2048, team.get(1)[0] < 2048);
            for (int[] start : team) {
                // 4096 - x is the mirror of x across 2048. A tolerance of 1 allows for rounding,
                // while z must match exactly. Example: a start at x = 1000 needs another start at
                // x 3095 to 3097 with the same z.
                assertTrue(starts.values().stream().flatMap(List::stream)
                        .anyMatch(other -> Math.abs(other[0] - (4096 - start[0])) <= 1 && other[1] == start[1]));
            }
        }
        // The first starts of ally teams 0 and 1 lie on opposite halves, so the two teams face
        // each other across the mirror line.
        assertNotEquals(starts.get(0).get(0)[0] < 2048, starts.get(1).get(0)[0] < 2048);

        byte[] smf = entry(archive, ".smf");
        assertEquals("spring map file\0", new String(smf, 0, 16, StandardCharsets.US_ASCII));
        assertEquals("spring tilefile\0", new String(entry(archive, ".smt"), 0, 16, StandardCharsets.US_ASCII));
        assertEquals("DDS ", new String(entry(archive, "_splats.dds"), 0, 4, StandardCharsets.US_ASCII));
        // Reads bytes 84 to 87 of the same DDS entry, where its header keeps the compression code.
        assertEquals("DXT5", new String(entry(archive, "_splats.dds"), 84, 4, StandardCharsets.US_ASCII));
        ByteBuffer header = ByteBuffer.wrap(smf).order(ByteOrder.LITTLE_ENDIAN);
        // Only one header field is checked: the little-endian int at byte offset 52.
        assertEquals(92, header.getInt(52), "heights follow the 80-byte header and the grass header");

        // the launcher's own archive reader: map size, metal spots and geo vents
        Class<?> install = Class.forName("com.calritra.neroxis.generator.bar.BarInstall");
        // The nested class is loaded by its binary name with $. Reflection and setAccessible let
        // this test, from another package, call the reader's constructor and static methods.
        Class<?> installedMap = Class.forName("com.calritra.neroxis.generator.bar.BarInstall$InstalledMap");
        Constructor<?> create = installedMap.getDeclaredConstructor(Path.class, String.class, String.class,
                String.class, String.class);
        create.setAccessible(true);
        // The map file path inside the archive is taken from the mapfile entry of mapinfo.lua and
        // handed to the reader.
        String mapFile = Pattern.compile("mapfile = \"([^\"]+)\"").matcher(mapInfo).results().findFirst()
                .orElseThrow().group(1);
        Object map = create.newInstance(archive, "map", "", "", mapFile);
        Method readMapSize = install.getDeclaredMethod("readMapSize", installedMap);
        readMapSize.setAccessible(true);
        // A 256-cell map is reported as 8 by 8.
        assertArrayEquals(new int[] {8, 8}, (int[]) readMapSize.invoke(null, map));
        Method readMarks = install.getDeclaredMethod("readMarks", Path.class, Path.class, installedMap);
        readMarks.setAccessible(true);
        // Both reader methods are static, hence the null receiver; the temporary folder and its
        // cache subfolder are passed as the two paths.
        Object marks = readMarks.invoke(null, folder, folder.resolve("cache"), map);
        List<float[]> metal = component(marks, "metal");
        List<float[]> geos = component(marks, "geos");
        assertEquals(Integer.parseInt(description.group(2)), metal.size());
        assertEquals(Integer.parseInt(description.group(3)), geos.size());
        // Four starts times four spots per start gives the lower bound of 16.
        assertTrue(metal.size() >= 16, "four spots at each start at least");
        for (float[] spot : metal) {
            // The reader's coordinates are compared as 1 - x, so the test treats them as fractions
            // of the map width, with a 0.01 tolerance on both axes.
            assertTrue(metal.stream().anyMatch(other -> Math.abs(other[0] - (1 - spot[0])) < 0.01
                    && Math.abs(other[1] - spot[1]) < 0.01), "metal spots are mirrored");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<float[]> component(Object record, String name) throws ReflectiveOperationException {
        // Calls a record accessor by name. The cast is unchecked, so a component of another type
        // fails only when one of its elements is used.
        Method accessor = record.getClass().getDeclaredMethod(name);
        accessor.setAccessible(true);
        return (List<float[]>) accessor.invoke(record);
    }

    @Test
    void printedNameRegeneratesTheSameMap() throws IOException {
        String mapInfo = new String(entry(archive, "mapinfo.lua"), StandardCharsets.UTF_8);
        // The printed name is read from the regenerate hint in mapinfo.lua, up to the closing
        // quote.
        Matcher name = Pattern.compile("Regenerate with --map-name (\\S+)\"").matcher(mapInfo);
        assertTrue(name.find());
        // The name has the fixed prefix, one segment without underscores, then lowercase letters,
        // digits and underscores.
        assertTrue(name.group(1).matches("neroxis_map_generator_[^_]+_[a-z0-9_]+"));
        Path again = Files.createDirectories(folder.resolve("by-name"));
        // Only the name and the same metal and reclaim options are given. Seed, size, spawns and
        // style must all come back from the name for the two archives to match.
        assertEquals(0, MapGeneratorCommand.execute(new String[] {"--bar", "--out-path", again.toString(),
                "--map-name", name.group(1), "--bar-metal", "2.0", "--bar-metal-min", "2.0", "--bar-metal-max", "3.5",
                "--bar-reclaim", "1.0"}));
        Path copy = single(again);
        // The same file name, an identical mapinfo.lua and identical map file bytes count as the
        // same map.
        assertEquals(archive.getFileName(), copy.getFileName());
        assertEquals(mapInfo, new String(entry(copy, "mapinfo.lua"), StandardCharsets.UTF_8));
        assertArrayEquals(entry(archive, ".smf"), entry(copy, ".smf"));
    }

    private static MapParameters parameters(int spawns, int teams, TerrainStyle terrain, Symmetry symmetry) {
        // Fixes size 256, the desert biome and the basic prop style, so the cases differ only in
        // spawns, teams, terrain and symmetry.
        return new MapParameters(5, spawns, teams, 256, terrain, "desert", PropStyle.BASIC, 50, 50, symmetry);
    }

    @Test
    void spawnsFollowTheSymmetryAndTheTeams() {
        record Case(int spawns, int teams, Symmetry symmetry, TerrainStyle terrain) { }
        for (Case c : List.of(new Case(2, 2, Symmetry.POINT2, TerrainStyle.SMALL_ISLANDS),
                new Case(4, 2, Symmetry.QUAD, TerrainStyle.LAND_BRIDGE),
                new Case(6, 3, Symmetry.POINT3, TerrainStyle.ONE_ISLAND),
                new Case(8, 8, Symmetry.DIAG, TerrainStyle.RIVERS),
                new Case(5, 5, Symmetry.POINT5, TerrainStyle.BASIC))) {
            MapParameters parameters = parameters(c.spawns(), c.teams(), c.terrain(), c.symmetry());
            // The encoded name is passed together with the parameters it was made from.
            SCMap map = MapGenerator.generate(parameters, MapGeneratorCommand.encodeName(parameters));
            List<Spawn> spawns = map.getSpawns();
            assertEquals(c.spawns(), map.getSpawnCount(), c.toString());
            assertEquals(c.teams(), spawns.stream().map(Spawn::getTeamID).distinct().count(), c.toString());
            for (int team = 0; team < c.teams(); team++) {
                int id = team;
                // Each team gets an equal share: 6 spawns over 3 teams means 2 per team, and 8
                // over 8 means 1.
                assertEquals(c.spawns() / c.teams(), spawns.stream().filter(s -> s.getTeamID() == id).count());
            }
            // Every spawn must have another spawn within 0.01 at each image j from 1 to parts - 1.
            SymmetryGroup group = new SymmetryGroup(c.symmetry(), 256, 0);
            for (Spawn spawn : spawns) {
                for (int j = 1; j < group.parts; j++) {
                    double[] image = group.image(j, spawn.getPosition().x(), spawn.getPosition().z());
                    assertTrue(spawns.stream().anyMatch(s -> Math.abs(s.getPosition().x() - image[0]) < 0.01
                            && Math.abs(s.getPosition().z() - image[1]) < 0.01), c + " image of a spawn");
                }
                // spawns stand on dry land
                assertTrue(!map.getBiome().waterSettings().waterPresent() || spawn.getPosition().y()
                        > map.getBiome().waterSettings().elevation(), c + " spawn above water");
            }
            // Only when exactOnGrid holds, every 7th row and every 5th column of corners from 0 to
            // 256 must equal the sample at its first image, cut to int.
            if (group.exactOnGrid()) {
                var heights = map.getHeightmap().getRaster();
                for (int z = 0; z <= 256; z += 7) {
                    for (int x = 0; x <= 256; x += 5) {
                        double[] image = group.image(1, x, z);
                        assertEquals(heights.getSample(x, z, 0),
                                heights.getSample((int) image[0], (int) image[1], 0), c + " heights mirrored");
                    }
                }
            }
        }
    }

    @Test
    void openChoicesFollowTheSeedAndFitTheTeams() {
        // 300 seeds, each run once with the style left open and once with LOW_MEX.
        for (long seed = 0; seed < 300; seed++) {
            for (String style : new String[] {null, "LOW_MEX"}) {
                // Copied into a HashMap because Map.of is immutable and the style may still be
                // added.
                Map<String, String> options = new HashMap<>(
                        Map.of("--spawn-count", "5", "--num-teams", "5", "--seed", String.valueOf(seed)));
                if (style != null) {
                    options.put("--style", style);
                }
                MapParameters parameters = MapGeneratorCommand.resolve(options);
                // Resolving twice must give equal parameters, so the open choices depend only on
                // the options and the seed. The encoded name must decode back to the same
                // parameters, and the drawn symmetry must fit 5 spawns in 5 teams.
                assertEquals(parameters, MapGeneratorCommand.resolve(options));
                assertEquals(parameters, MapGeneratorCommand.decodeName(MapGeneratorCommand.encodeName(parameters)));
                assertTrue(parameters.symmetry().fits(5, 5));
            }
        }
    }

    @Test
    void unusableOptionsEndWithoutAMap() throws IOException {
        Path maps = Files.createDirectories(folder.resolve("refused"));
        // Each list is one refused call, appended after the same base arguments; the lone "--seed"
        // leaves a flag without its value.
        List<List<String>> refused = List.of(
                List.of("--style", "CASTLES"),
                List.of("--terrain-style", "BASIC", "--biome", "JUNGLE"),
                List.of("--spawn-count", "4", "--num-teams", "3"),
                List.of("--spawn-count", "2", "--terrain-symmetry", "POINT3"),
                List.of("--spawn-count", "6", "--num-teams", "3", "--style", "SETONISH"),
                List.of("--spawn-count", "32", "--num-teams", "2", "--map-size", "256", "--style", "SMALL_ISLANDS"),
                List.of("--map-size", "300"),
                List.of("--resource-density", "1.5", "--terrain-style", "BASIC"),
                List.of("--bar-name", "bad;name"),
                List.of("--bar-metal", "5.0", "--bar-metal-max", "4.0"),
                List.of("--map-name", "neroxis_map_generator_1.0_16_aibaicydae2dwbeqq"),
                List.of("--map-name", "neroxis_map_generator_0.9_16_aibaicydae2dwbeq"),
                List.of("--seed"),
                List.of("--colour", "red"));
        for (List<String> options : refused) {
            // A fresh list each time, so one case's options never leak into the next.
            List<String> args = new ArrayList<>(List.of("--bar", "--out-path", maps.toString(), "--seed", "1"));
            args.addAll(options);
            assertNotEquals(0, MapGeneratorCommand.execute(args.toArray(new String[0])), options.toString());
        }
        try (Stream<Path> files = Files.list(maps)) {
            // No refused call may leave any file behind, not even a partial archive.
            assertEquals(0, files.count());
        }
    }
}
