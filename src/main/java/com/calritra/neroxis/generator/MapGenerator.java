/*
 * Builds an SCMap in a fixed order: spawns and teams, terrain heights shaped around them, level
 * pads at spawns, metal spots and hydrocarbons with small pads, symmetry enforcement of the
 * heights, props and unit groups, then the two texture masks and the 16-bit heightmap. Placement
 * works in part 0 of a SymmetryGroup and copies each point to every part through group.image. The
 * lists baseSpawns, baseMexes and baseHydros hold part 0 only, while spawns, mexes, hydros, props
 * and unitGroups hold every image, and the distance tests read the latter. The shared heights
 * array is row-major with width = size + 1 corners per row, and each stage edits it in place in
 * turn.
 */
package com.calritra.neroxis.generator;

import com.calritra.neroxis.generator.MapParameters.PropStyle;
import com.calritra.neroxis.map.Army;
import com.calritra.neroxis.map.Group;
import com.calritra.neroxis.map.Marker;
import com.calritra.neroxis.map.Prop;
import com.calritra.neroxis.map.SCMap;
import com.calritra.neroxis.map.Spawn;
import com.calritra.neroxis.map.Unit;
import com.calritra.neroxis.util.serial.biome.Biomes;
import com.calritra.neroxis.util.serial.biome.WaterSettings;
import com.calritra.neroxis.util.vector.Vector3;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;
import java.util.stream.IntStream;

/**
 * Generates a map from its parameters: spawns first, then the terrain around them, flat ground at the
 * spawns, metal spots and hydrocarbons, props and units, and the texture masks. Everything is placed
 * in part 0 of the symmetry and copied to the other parts. Each stage draws from its own random
 * source derived from the seed, so the same parameters always give the same map.
 */
final class MapGenerator {

    /**
     * Heightmap units per raw 16-bit step.
     */
    static final float HEIGHT_MAP_SCALE = 1 / 256f;
    /**
     * Type lists handed to battles as kinds; SHIPS serves shipwrecks, and BUILDINGS serves both
     * towns and the large battles.
     */
    private static final String[] SMALL_UNITS = {"UEL0201", "URL0107", "UAL0201", "XSL0201"};
    private static final String[] LARGE_UNITS = {"XEL0305", "UEL0303", "URL0303", "XRL0305", "UAL0303", "XSL0303"};
    private static final String[] MEDIUM_UNITS = {"WRL0201", "WRL0202", "WRL0203"};
    private static final String[] SHIPS = {"WRS0101", "WRS0102", "WRS0103"};
    private static final String[] BUILDINGS = {"CIB0101", "CIB0102", "CIB0103", "CIB0104", "CIB0105"};

    private final MapParameters parameters;
    /**
     * Map edge in cells; the height grid has width = size + 1 corners per side, so both edges have
     * a corner.
     */
    private final int size;
    private final int width;
    private final SymmetryGroup group;
    /**
     * Spawns of part 0 in placement order; index i here is index i within each part of spawns.
     */
    private final List<double[]> baseSpawns = new ArrayList<>();
    /**
     * All spawns, part by part; spawn j * baseSpawns.size() + i is image j of base spawn i.
     */
    private final List<double[]> spawns = new ArrayList<>();
    /**
     * Team of each entry of spawns, same indexing, filled by assignTeams.
     */
    private int[] teams = new int[0];
    /**
     * Row-major corner heights, index z * width + x, edited in place by terrain, pads and
     * enforcement.
     */
    private float[] heights = new float[0];
    /**
     * NaN marks a dry map; every water test checks for NaN before comparing.
     */
    private float water = Float.NaN;
    /**
     * Part-0 resource points; mexes and hydros hold them with all their images.
     */
    private final List<double[]> baseMexes = new ArrayList<>();
    private final List<double[]> baseHydros = new ArrayList<>();
    private final List<double[]> mexes = new ArrayList<>();
    private final List<double[]> hydros = new ArrayList<>();
    private final List<Prop> props = new ArrayList<>();
    /**
     * Filled by addUnits with one group per part for each site.
     */
    private final List<Group> unitGroups = new ArrayList<>();

    private MapGenerator(MapParameters parameters) {
        this.parameters = parameters;
        this.size = parameters.mapSize();
        this.width = size + 1;
        // Stage 1 is used only here, to turn the sectors: POINT4 gets 0.75π or π, any other
        // symmetry a uniform angle in [0, 2π).
        SplittableRandom random = random(1);
        double sectorStart = parameters.symmetry() == MapParameters.Symmetry.POINT4
                ? 0.75 * Math.PI + (random.nextBoolean() ? 0.25 * Math.PI : 0)
                : random.nextDouble() * 2 * Math.PI;
        this.group = new SymmetryGroup(parameters.symmetry(), size, sectorStart);
    }

    /**
     * Generates the map with the given name. Throws IllegalArgumentException when the style can not
     * hold the spawns on a map of this size.
     */
    static SCMap generate(MapParameters parameters, String name) {
        return new MapGenerator(parameters).build(name);
    }

    private SplittableRandom random(int stage) {
        // Mixes the seed with the stage number so each stage gets its own stream; stages 1 to 6
        // are used.
        return new SplittableRandom(parameters.seed() * 0x9E3779B97F4A7C15L + stage);
    }

    private SCMap build(String name) {
        // Spawns come first because the terrain generator takes the spawns and teams as input.
        placeSpawns(random(2));
        TerrainGenerator terrain = new TerrainGenerator(size, group, random(3).nextLong(), baseSpawns, spawns, teams);
        // One-element holder that the terrain generator can fill with the water mask it used; it
        // is read only for the summary line.
        FractalWaterMasks[] mask = new FractalWaterMasks[1];
        water = terrain.generate(parameters.terrainStyle(), mask);
        heights = terrain.heights();
        // Runs on the fresh terrain, before any resource pad, so the spawn targets average raw
        // ground.
        flattenSpawns();
        placeResources(random(4));
        // After every height edit and before props, units and masks, which all read the heights.
        group.enforce(heights, width);
        placeProps(random(5));
        BufferedImage[] masks = buildMasks(random(6).nextLong());
        // 16-bit grey: sample = round(h / HEIGHT_MAP_SCALE) = round(h * 256), clamped to [0,
        // 65535]; height 12.5 gives 3200, and heights of about 256 and more saturate.
        BufferedImage heightmap = new BufferedImage(width, width, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = heightmap.getRaster();
        for (int z = 0; z < width; z++) {
            for (int x = 0; x < width; x++) {
                raster.setSample(x, z, 0, Math.max(0, Math.min(65535,
                        Math.round(heights[z * width + x] / HEIGHT_MAP_SCALE))));
            }
        }
        List<Spawn> spawnMarkers = new ArrayList<>();
        // teams is indexed like spawns, so marker i keeps the team of spawn i.
        for (int i = 0; i < spawns.size(); i++) {
            spawnMarkers.add(new Spawn(position(spawns.get(i)), teams[i]));
        }
        List<Marker> mexMarkers = mexes.stream().map(point -> new Marker(position(point))).toList();
        List<Marker> hydroMarkers = hydros.stream().map(point -> new Marker(position(point))).toList();
        // All unit groups go into one army; with no groups there is no army.
        List<Army> armies = unitGroups.isEmpty() ? List.of() : List.of(new Army(unitGroups));
        System.out.printf("Terrain %s%s, biome %s, props %s, symmetry %s, %d spawns in %d teams, %d metal spots,"
                        + " %d hydrocarbons, %d props, %d units%n", parameters.terrainStyle(),
                mask[0] == FractalWaterMasks.NONE ? "" : " (" + mask[0] + ")", parameters.biome(),
                parameters.propStyle(), parameters.symmetry(), spawns.size(), parameters.numTeams(), mexes.size(),
                hydros.size(), props.size(), unitGroups.stream().mapToInt(g -> g.getUnits().size()).sum());
        // A dry map gets water switched off with level 0; a wet map gets the generated level.
        return new SCMap(name, size, Biomes.load(parameters.biome(), new WaterSettings(!Float.isNaN(water),
                Float.isNaN(water) ? 0 : water)), heightmap, HEIGHT_MAP_SCALE, masks[0], masks[1], spawnMarkers,
                mexMarkers, hydroMarkers, props, armies);
    }

    private Vector3 position(double[] point) {
        // Height comes from the nearest corner, not from interpolation.
        return new Vector3((float) point[0], heightAt(point[0], point[1]), (float) point[1]);
    }

    private float heightAt(double x, double z) {
        // Rounds to the nearest corner and clamps to [0, size], so points off the map read the
        // edge.
        int gx = Math.max(0, Math.min(size, (int) Math.round(x)));
        int gz = Math.max(0, Math.min(size, (int) Math.round(z)));
        return heights[gz * width + gx];
    }

    /**
     * Height difference per cell at the nearest corner.
     */
    private double slopeAt(double x, double z) {
        // Clamped to [1, size - 1] so both neighbours exist; central differences give the slope,
        // e.g. neighbours 10 and 11 along x and equal along z give 0.5.
        int gx = Math.max(1, Math.min(size - 1, (int) Math.round(x)));
        int gz = Math.max(1, Math.min(size - 1, (int) Math.round(z)));
        double dx = (heights[gz * width + gx + 1] - heights[gz * width + gx - 1]) / 2.0;
        double dz = (heights[(gz + 1) * width + gx] - heights[(gz - 1) * width + gx]) / 2.0;
        return StrictMath.hypot(dx, dz);
    }

    private boolean isLand(double x, double z, double above) {
        // above shifts the required level: 0.6 demands ground 0.6 over the water, and -1 accepts
        // shallows down to 1 under it; on a dry map every point counts as land.
        return Float.isNaN(water) || heightAt(x, z) >= water + above;
    }

    private double[][] images(double[] point) {
        // Entry j is the image in part j, so the array has one entry per part.
        double[][] result = new double[group.parts][];
        for (int j = 0; j < group.parts; j++) {
            result[j] = group.image(j, point[0], point[1]);
        }
        return result;
    }

    /**
     * Least distance between a point and its own other images.
     */
    private double imageDistance(double[] point) {
        // With one part the loop is empty and the result stays Double.MAX_VALUE, so image spacing
        // tests always pass.
        double nearest = Double.MAX_VALUE;
        for (int j = 1; j < group.parts; j++) {
            double[] image = group.image(j, point[0], point[1]);
            nearest = Math.min(nearest, StrictMath.hypot(image[0] - point[0], image[1] - point[1]));
        }
        return nearest;
    }

    private static double nearest(List<double[]> points, double[] point) {
        // An empty list gives Double.MAX_VALUE, so the first point tested against it always
        // passes.
        double nearest = Double.MAX_VALUE;
        for (double[] other : points) {
            nearest = Math.min(nearest, StrictMath.hypot(other[0] - point[0], other[1] - point[1]));
        }
        return nearest;
    }

    private boolean inside(double[] point, double margin) {
        // Bounds are inclusive on both axes.
        return point[0] >= margin && point[1] >= margin && point[0] <= size - margin && point[1] <= size - margin;
    }

    /**
     * A random point of part 0 at least the margin inside the map.
     */
    private double[] randomPoint(SplittableRandom random, double margin) {
        // Draws uniformly in the square [margin, size - margin] and folds the point into part 0;
        // each call takes two doubles.
        return group.fold(margin + random.nextDouble() * (size - 2 * margin),
                margin + random.nextDouble() * (size - 2 * margin));
    }

    /**
     * Places the spawns of part 0 one by one, each among the candidates that keep furthest from the
     * spawns so far and from its own images, then copies them to every part and gives out the teams.
     */
    private void placeSpawns(SplittableRandom random) {
        // Each part holds spawnCount / parts spawns, placed here for part 0.
        int perPart = parameters.spawnCount() / group.parts;
        // At least 12 cells, or 8 % of the map: 40.96 on a 512 map.
        double margin = Math.max(12, 0.08 * size);
        double spacing = TerrainGenerator.spawnSpacing(parameters.terrainStyle());
        // A spawn's images must lie at least 20 % of the map apart, e.g. 102.4 on a 512 map, or
        // the style spacing if larger.
        double imageSpacing = Math.max(spacing, 0.2 * size);
        List<double[]> placed = new ArrayList<>();
        for (int i = 0; i < perPart; i++) {
            List<double[]> candidates = new ArrayList<>();
            double best = 0;
            // 200 tries per spawn; every point that passes becomes a candidate, its score kept as
            // the third entry.
            for (int attempt = 0; attempt < 200; attempt++) {
                double[] point = randomPoint(random, margin);
                // Symmetries that map the grid exactly get whole coordinates, so images land on
                // corners too.
                if (group.exactOnGrid()) {
                    point = new double[] {Math.rint(point[0]), Math.rint(point[1])};
                }
                if (!TerrainGenerator.allowsSpawn(parameters.terrainStyle(), group, size, point[0], point[1])
                        || !Arrays.stream(images(point)).allMatch(image -> inside(image, margin))) {
                    continue;
                }
                // own is the gap to the point's own images; score is the smaller of that and the
                // gap to every image of earlier spawns.
                double own = imageDistance(point);
                double score = Math.min(own, nearest(placed, point));
                if (own >= imageSpacing && score >= spacing) {
                    candidates.add(new double[] {point[0], point[1], score});
                    best = Math.max(best, score);
                }
            }
            // Keeps candidates within 80 % of the best score and picks one at random, so spawns
            // spread well without always taking the furthest point; a best of 150 keeps scores
            // from 120.
            double threshold = best * 0.8;
            candidates.removeIf(candidate -> candidate[2] < threshold);
            // No candidate means no point met both spacings in 200 tries.
            if (candidates.isEmpty()) {
                throw new IllegalArgumentException(
                        "The %s terrain can not hold %d start positions on a %d map with %s symmetry".formatted(
                                parameters.terrainStyle(), parameters.spawnCount(), size, parameters.symmetry()));
            }
            double[] chosen = candidates.get(random.nextInt(candidates.size()));
            baseSpawns.add(new double[] {chosen[0], chosen[1]});
            // All images go into placed, so later spawns keep clear of every part.
            placed.addAll(Arrays.asList(images(chosen)));
        }
        // Part-major order, index j * perPart + i, which assignTeams relies on.
        for (int j = 0; j < group.parts; j++) {
            for (double[] spawn : baseSpawns) {
                spawns.add(group.image(j, spawn[0], spawn[1]));
            }
        }
        assignTeams();
    }

    /**
     * When the teams share out the parts, each team takes neighbouring parts. When the parts hold
     * several teams, the spawns of part 0 are split into teams in the order of their direction from
     * the centre, the same in every part.
     */
    private void assignTeams() {
        int parts = group.parts;
        int numTeams = parameters.numTeams();
        int perPart = baseSpawns.size();
        teams = new int[spawns.size()];
        int[] localTeam = new int[perPart];
        // Spawns inside one part need different teams only when the parts can not be shared out
        // evenly among the teams.
        if (parts % numTeams != 0) {
            double center = size / 2.0;
            double meanX = 0;
            double meanZ = 0;
            for (double[] spawn : baseSpawns) {
                double length = Math.max(1e-9, StrictMath.hypot(spawn[0] - center, spawn[1] - center));
                meanX += (spawn[0] - center) / length;
                meanZ += (spawn[1] - center) / length;
            }
            // The mean unit direction of part 0 from the centre, turned by π; angles measured from
            // there put the wrap on the far side, so the spawns of part 0 sort as one run around
            // the circle.
            double reference = StrictMath.atan2(meanZ, meanX) + Math.PI;
            Integer[] order = new Integer[perPart];
            for (int i = 0; i < perPart; i++) {
                order[i] = i;
            }
            Arrays.sort(order, Comparator.comparingDouble(i -> {
                double angle = StrictMath.atan2(baseSpawns.get(i)[1] - center, baseSpawns.get(i)[0] - center) - reference;
                // Wraps the angle into [0, 2π).
                return angle - Math.floor(angle / (2 * Math.PI)) * 2 * Math.PI;
            }));
            // E.g. 8 spawns in 4 teams on 2 parts: perTeam is 2, ranks 0 and 1 get local team 0,
            // ranks 2 and 3 local team 1.
            int perTeam = parameters.spawnCount() / numTeams;
            for (int rank = 0; rank < perPart; rank++) {
                localTeam[order[rank]] = rank / perTeam;
            }
        }
        for (int j = 0; j < parts; j++) {
            for (int i = 0; i < perPart; i++) {
                // First case, e.g. 4 parts and 2 teams: parts 0 and 1 form team 0, parts 2 and 3
                // team 1. Second case, in the 2-part example above: part 1 adds 1 * (4 / 2) = 2,
                // giving teams 2 and 3.
                teams[j * perPart + i] = parts % numTeams == 0
                        ? j / (parts / numTeams)
                        : j * (numTeams / parts) + localTeam[i];
            }
        }
    }

    /**
     * Levels the ground around every spawn, above the water on wet maps.
     */
    private void flattenSpawns() {
        // All targets are found before any pad, so one spawn's pad can not change a neighbour's
        // average.
        float[] targets = new float[spawns.size()];
        for (int i = 0; i < spawns.size(); i++) {
            double[] spawn = spawns.get(i);
            double sum = 0;
            int count = 0;
            for (int dz = -6; dz <= 6; dz++) {
                for (int dx = -6; dx <= 6; dx++) {
                    // Disc of radius 6, which covers 113 corners.
                    if (dx * dx + dz * dz <= 36) {
                        sum += heightAt(spawn[0] + dx, spawn[1] + dz);
                        count++;
                    }
                }
            }
            // On wet maps the pad sits at least 1.5 over the water.
            targets[i] = (float) (Float.isNaN(water) ? sum / count : Math.max(sum / count, water + 1.5));
        }
        for (int i = 0; i < spawns.size(); i++) {
            // Fully level within 7 cells, fading out by 16.
            pad(spawns.get(i), targets[i], 7, 16);
        }
    }

    /**
     * Blends the heights towards the target: fully within the inner radius, not at all beyond the outer.
     */
    private void pad(double[] center, float target, double inner, double outer) {
        // The square around the circle, clamped to the grid.
        int x0 = Math.max(0, (int) Math.floor(center[0] - outer));
        int x1 = Math.min(size, (int) Math.ceil(center[0] + outer));
        int z0 = Math.max(0, (int) Math.floor(center[1] - outer));
        int z1 = Math.min(size, (int) Math.ceil(center[1] + outer));
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                // The edges run from outer to inner, so the weight grows as the distance falls; a
                // corner moves by the weight times its gap, so weight 0.5 takes height 10 towards
                // target 14 to 12.
                double weight = TerrainGenerator.smoothStep(outer, inner, StrictMath.hypot(x - center[0], z - center[1]));
                heights[z * width + x] += (float) ((target - heights[z * width + x]) * weight);
            }
        }
    }

    /**
     * Metal spots around every spawn and spread over the map by the resource density, and
     * hydrocarbons near the spawns and in the field. Each gets a small level pad.
     */
    private void placeResources(SplittableRandom random) {
        double density = parameters.resourceDensity() / 100.0;
        // 3 spots per spawn, 4 from density 0.35, 5 from 0.8.
        int perSpawn = 3 + (density >= 0.35 ? 1 : 0) + (density >= 0.8 ? 1 : 0);
        // Only part-0 spawns are visited; addResource copies each spot to every part, so every
        // spawn gets the same ring.
        for (double[] spawn : baseSpawns) {
            double start = random.nextDouble() * 2 * Math.PI;
            for (int k = 0; k < perSpawn; k++) {
                for (int attempt = 0; attempt < 30; attempt++) {
                    // Spots spread evenly around the ring from a random start, each turned by up
                    // to ±0.4 rad.
                    double angle = start + k * 2 * Math.PI / perSpawn + (random.nextDouble() - 0.5) * 0.8;
                    // 9 to 12 cells out, pushed 0.1 further per failed try; after 30 tries the
                    // spot is dropped.
                    double distance = 9 + random.nextDouble() * 3 + attempt * 0.1;
                    double[] point = {spawn[0] + StrictMath.cos(angle) * distance, spawn[1] + StrictMath.sin(angle) * distance};
                    // Keeping 8.5 from every spawn keeps the ring off the spawn itself.
                    if (fitsResource(point, 0.8, 8, 8) && nearest(spawns, point) >= 8.5) {
                        addResource(baseMexes, mexes, point);
                        break;
                    }
                }
            }
        }
        // Area of one part in square cells.
        int area = size * size / group.parts;
        // E.g. size 512 with 2 parts: area 131072 at density 0.5 gives round(43.7) = 44, capped so
        // part 0 holds at most 480 / parts spots in all; a negative cap leaves the loop unrun.
        int expansions = (int) Math.min(Math.round(density * area / 1500), 480 / group.parts - baseMexes.size());
        // At most 40 tries per wanted spot; the loop may stop short.
        for (int attempt = 0, placed = 0; placed < expansions && attempt < expansions * 40; attempt++) {
            double[] point = randomPoint(random, 8);
            // Field spots keep 12 from other spots and hydrocarbons and 24 from spawns.
            if (fitsResource(point, 0.7, 12, 12) && nearest(spawns, point) >= 24) {
                addResource(baseMexes, mexes, point);
                placed++;
            }
        }
        for (double[] spawn : baseSpawns) {
            // One hydrocarbon per spawn, 15 to 22 cells out, if one fits in 40 tries.
            for (int attempt = 0; attempt < 40; attempt++) {
                double angle = random.nextDouble() * 2 * Math.PI;
                double distance = 15 + random.nextDouble() * 7;
                double[] point = {spawn[0] + StrictMath.cos(angle) * distance, spawn[1] + StrictMath.sin(angle) * distance};
                if (fitsResource(point, 0.8, 8, 8) && nearest(spawns, point) >= 12) {
                    addResource(baseHydros, hydros, point);
                    break;
                }
            }
        }
        // In the 512, 2-part, 0.5 case round(2.6) = 3, sought within 200 tries in all.
        int fieldHydros = (int) Math.round(density * area / 25000);
        for (int attempt = 0, placed = 0; placed < fieldHydros && attempt < 200; attempt++) {
            double[] point = randomPoint(random, 10);
            if (fitsResource(point, 0.7, 10, 30) && nearest(spawns, point) >= 30) {
                addResource(baseHydros, hydros, point);
                placed++;
            }
        }
        // Pads go part by part so that overlapping pads are blended in the same order in every part.
        for (List<double[]> base : List.of(baseMexes, baseHydros)) {
            for (int j = 0; j < group.parts; j++) {
                for (double[] point : base) {
                    // Each image is levelled to the height read at the part-0 point.
                    pad(group.image(j, point[0], point[1]), heightAt(point[0], point[1]), 2.5, 5);
                }
            }
        }
    }

    /**
     * Whether a point suits a resource: inside the map, on land or in shallow water, not steep, clear of the metal spots
     * and hydrocarbons and of its own images.
     */
    private boolean fitsResource(double[] point, double maxSlope, double fromMexes, double fromHydros) {
        // Images must also lie inside, and at least fromMexes and at least 8 from the point, so
        // copies near a seam do not stack.
        return inside(point, 6) && Arrays.stream(images(point)).allMatch(image -> inside(image, 6))
                && isLand(point[0], point[1], -1) && slopeAt(point[0], point[1]) <= maxSlope
                && nearest(mexes, point) >= fromMexes && nearest(hydros, point) >= fromHydros
                && imageDistance(point) >= Math.max(fromMexes, 8);
    }

    private void addResource(List<double[]> base, List<double[]> all, double[] point) {
        // base keeps part 0, and all receives every image.
        base.add(point);
        all.addAll(Arrays.asList(images(point)));
    }

    /**
     * Forests by the tree density, then rocks, boulders, towns or battle remains by the prop style.
     */
    private void placeProps(SplittableRandom random) {
        PropStyle style = parameters.propStyle();
        // Tree density as a fraction, scaled by 0.6 for the two rock styles.
        double trees = parameters.treeDensity() / 100.0
                * (style == PropStyle.BOULDER_FIELD || style == PropStyle.ROCK_FIELD ? 0.6 : 1);
        Noise forest = new Noise(random.nextLong());
        // More trees lower the cover bar: density 0.5 gives 0.15, density 1 gives -0.25.
        double threshold = 0.55 - 0.8 * trees;
        // One candidate every 7 cells, moved by up to ±2.5 on each axis.
        for (int z = 3; z < size; z += 7) {
            for (int x = 3; x < size; x += 7) {
                double[] point = {x + random.nextDouble() * 5 - 2.5, z + random.nextDouble() * 5 - 2.5};
                // The point and the chance are drawn before any test, so a skipped cell still uses
                // these draws.
                double chance = random.nextDouble();
                // Only part 0 is filled here; addProp places the copies, so no spot gets a prop
                // from two parts.
                if (group.partOf(point[0], point[1]) != 0 || !isLand(point[0], point[1], 0.6)
                        || slopeAt(point[0], point[1]) > 0.6 || !clear(point, 12, 4)) {
                    continue;
                }
                double cover = group.symmetric((a, b) -> forest.fractal(a / 45, b / 45, 3), point[0], point[1]);
                // Cover over the bar makes a tree group; otherwise a lone tree appears with chance
                // trees × 4 %, which is 2 % at density 0.5.
                if (cover > threshold) {
                    addProp(point, "props/trees/tree_group", random.nextDouble() * 2 * Math.PI, false);
                } else if (chance < trees * 0.04) {
                    addProp(point, "props/trees/tree", random.nextDouble() * 2 * Math.PI, false);
                }
            }
        }
        int area = size * size / group.parts;
        // Integer division first: 131072 / 1500 = 87 single rocks, tripled for HIGH_RECLAIM.
        int rocks = area / 1500 * (style == PropStyle.HIGH_RECLAIM ? 3 : 1);
        // Radius 0 places single rocks at random points, 20 % of them boulders.
        scatter(random, rocks, 1, 0, 0.2);
        switch (style) {
            // The + 1 gives each style at least one site.
            case BOULDER_FIELD -> scatter(random, area / 15000 + 1, 12 + random.nextInt(14), 10, 1);
            case ROCK_FIELD -> scatter(random, area / 12000 + 1, 25 + random.nextInt(20), 12, 0);
            case HIGH_RECLAIM -> {
                scatter(random, area / 12000 + 1, 15 + random.nextInt(10), 10, 0.5);
                battles(random, area / 40000 + 1, 4, 8, 8, 0.5, SMALL_UNITS);
            }
            case ENEMY_CIV -> towns(random, area / 30000 + 1, 6, 14, 4, 40);
            case NEUTRAL_CIV -> towns(random, area / 15000 + 2, 2, 5, 7, 28);
            case SMALL_BATTLE -> battles(random, area / 25000 + 1, 6, 12, 9, 0.25, SMALL_UNITS);
            case LARGE_BATTLE -> battles(random, area / 15000 + 2, 15, 30, 14, 0.35,
                    SMALL_UNITS, MEDIUM_UNITS, LARGE_UNITS, BUILDINGS);
            case NAVY_WRECKS -> shipwrecks(random, area / 10000 + 2);
            // Other prop styles add nothing beyond trees and loose rocks.
            default -> {
            }
        }
    }

    /**
     * Whether a point keeps the distances from every spawn and resource.
     */
    private boolean clear(double[] point, double fromSpawns, double fromResources) {
        // mexes and hydros hold every image, so the distances hold in every part.
        return nearest(spawns, point) >= fromSpawns && nearest(mexes, point) >= fromResources
                && nearest(hydros, point) >= fromResources;
    }

    private void addProp(double[] point, String path, double rotation, boolean boulder) {
        for (int j = 0; j < group.parts; j++) {
            double[] image = group.image(j, point[0], point[1]);
            // Each copy's rotation goes through group.imageAngle, so it follows its part.
            props.add(new Prop(position(image), path, (float) group.imageAngle(j, rotation), boulder));
        }
    }

    /**
     * Clusters of rocks: count clusters of the given number of rocks within the radius (radius 0
     * scatters single rocks), a share of them boulders.
     */
    private void scatter(SplittableRandom random, int clusters, int perCluster, double radius, double boulders) {
        for (int i = 0; i < clusters; i++) {
            double[] center = randomPoint(random, 6);
            // A cluster centre keeps 24 from spawns and 10 from resources; single rocks skip this
            // test.
            if (radius > 0 && !clear(center, 24, 10)) {
                continue;
            }
            for (int k = 0; k < perCluster; k++) {
                double angle = random.nextDouble() * 2 * Math.PI;
                // The square root spreads points evenly over the disc's area instead of bunching
                // them at the centre.
                double distance = radius * Math.sqrt(random.nextDouble());
                double[] point = {center[0] + StrictMath.cos(angle) * distance, center[1] + StrictMath.sin(angle) * distance};
                // Drawn before the placement test, so a rejected rock still uses this draw.
                boolean boulder = random.nextDouble() < boulders;
                if (inside(point, 3) && isLand(point[0], point[1], 0.2) && clear(point, 10, 4)) {
                    addProp(point, boulder ? "props/rocks/boulder" : "props/rocks/rock",
                            random.nextDouble() * 2 * Math.PI, boulder);
                }
            }
        }
    }

    /**
     * Groups of units of the given kinds, and their images, each group around one spot. A share of
     * the sites lies near the lines between the parts, where the sides meet.
     */
    private void battles(SplittableRandom random, int sites, int minUnits, int maxUnits, double radius,
                         double frontShare, String[]... kinds) {
        for (int i = 0; i < sites; i++) {
            // Sites near the seams always pass the last clause, others only with chance 1 -
            // frontShare; the draw happens only for those, because || stops early.
            double[] center = site(random, radius, point -> clear(point, 40, 8) && isLand(point[0], point[1], 0.5)
                    && (group.seamDistance(point[0], point[1]) < 0.15 * size || random.nextDouble() >= frontShare));
            if (center == null) {
                continue;
            }
            List<double[]> units = new ArrayList<>();
            List<String> types = new ArrayList<>();
            // From minUnits to maxUnits inclusive.
            int count = minUnits + random.nextInt(maxUnits - minUnits + 1);
            for (int k = 0; k < count; k++) {
                double angle = random.nextDouble() * 2 * Math.PI;
                double distance = radius * Math.sqrt(random.nextDouble());
                double[] point = {center[0] + StrictMath.cos(angle) * distance, center[1] + StrictMath.sin(angle) * distance};
                // A list is picked first and a type within it second, so each list is equally
                // likely whatever its length.
                String[] kind = kinds[random.nextInt(kinds.length)];
                if (inside(point, 3) && isLand(point[0], point[1], 0.3) && clear(point, 24, 4)) {
                    units.add(point);
                    types.add(kind[random.nextInt(kind.length)]);
                }
            }
            // A site where no unit fit adds nothing.
            addUnits(random, units, types);
        }
    }

    /**
     * A random point of part 0 that passes the test, or null when 40 tries found none.
     */
    private double[] site(SplittableRandom random, double margin, java.util.function.Predicate<double[]> test) {
        // Returns the first point that passes; callers skip the site on null.
        for (int attempt = 0; attempt < 40; attempt++) {
            double[] point = randomPoint(random, margin);
            if (test.test(point)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Towns of civilian buildings on a loose grid with the given spacing.
     */
    private void towns(SplittableRandom random, int count, int minBuildings, int maxBuildings, double spacing,
                       double fromSpawns) {
        for (int i = 0; i < count; i++) {
            double[] center = site(random, 12, point -> clear(point, fromSpawns, 12) && isLand(point[0], point[1], 1)
                    && slopeAt(point[0], point[1]) <= 0.4);
            if (center == null) {
                continue;
            }
            int buildings = minBuildings + random.nextInt(maxBuildings - minBuildings + 1);
            // A near-square grid: 7 buildings give 3 columns in rows 0 to 2.
            int columns = (int) Math.ceil(Math.sqrt(buildings));
            double turn = random.nextDouble() * Math.PI / 2;
            List<double[]> units = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (int k = 0; k < buildings; k++) {
                // Offsets are centred on the site: with 3 columns they are -1, 0 and 1 times
                // spacing, plus up to ±0.5.
                double gx = (k % columns - (columns - 1) / 2.0) * spacing + random.nextDouble() - 0.5;
                double gz = (k / columns - (columns - 1) / 2.0) * spacing + random.nextDouble() - 0.5;
                // Rotates the grid offset by turn, which lies in [0, π/2).
                double[] point = {center[0] + gx * StrictMath.cos(turn) - gz * StrictMath.sin(turn),
                        center[1] + gx * StrictMath.sin(turn) + gz * StrictMath.cos(turn)};
                if (inside(point, 3) && isLand(point[0], point[1], 0.5) && clear(point, 20, 5)) {
                    units.add(point);
                    types.add(BUILDINGS[random.nextInt(BUILDINGS.length)]);
                }
            }
            addUnits(random, units, types);
        }
    }

    /**
     * Sunken ships in water deep enough to hide them.
     */
    private void shipwrecks(SplittableRandom random, int sites) {
        // A dry map has no wrecks.
        if (Float.isNaN(water)) {
            return;
        }
        for (int i = 0; i < sites; i++) {
            // The centre must lie at least 1.2 under the water, 30 from spawns and 10 from
            // resources.
            double[] center = site(random, 12, point -> heightAt(point[0], point[1]) <= water - 1.2 && clear(point, 30, 10));
            if (center == null) {
                continue;
            }
            List<double[]> units = new ArrayList<>();
            List<String> types = new ArrayList<>();
            // 3 to 8 ships per site.
            int count = 3 + random.nextInt(6);
            for (int k = 0; k < count; k++) {
                // Within a 20-cell square, each ship must itself lie more than 1.2 under the
                // water.
                double[] point = {center[0] + (random.nextDouble() - 0.5) * 20, center[1] + (random.nextDouble() - 0.5) * 20};
                if (inside(point, 3) && heightAt(point[0], point[1]) < water - 1.2) {
                    units.add(point);
                    types.add(SHIPS[random.nextInt(SHIPS.length)]);
                }
            }
            addUnits(random, units, types);
        }
    }

    /**
     * One group of units per image of the given units.
     */
    private void addUnits(SplittableRandom random, List<double[]> points, List<String> types) {
        if (points.isEmpty()) {
            return;
        }
        // One rotation per unit, shared by all its images through imageAngle.
        double[] rotations = random.doubles(points.size(), 0, 2 * Math.PI).toArray();
        for (int j = 0; j < group.parts; j++) {
            List<Unit> units = new ArrayList<>();
            for (int k = 0; k < points.size(); k++) {
                double[] image = group.image(j, points.get(k)[0], points.get(k)[1]);
                units.add(new Unit(position(image), types.get(k), (float) group.imageAngle(j, rotations[k])));
            }
            // One group per part, so a site yields as many groups as parts.
            unitGroups.add(new Group(units));
        }
    }

    /**
     * Eight layer weights per corner, stored as texture masks: shore or lowland, plants, dirt, rock on
     * slopes, highland, peaks, cliffs and dark cliffs. A weight w is stored as 128 + 127 w, and 0 means
     * none.
     */
    private BufferedImage[] buildMasks(long seed) {
        Noise patches = new Noise(seed);
        Noise grain = new Noise(seed + 1);
        // Every third corner is sampled, and land means at least 0.5 over the water; the array
        // covers the at most ceil(length / 3) samples.
        float[] land = new float[heights.length / 3 + 1];
        int landCount = 0;
        for (int i = 0; i < heights.length; i += 3) {
            if (Float.isNaN(water) || heights[i] >= water + 0.5) {
                land[landCount++] = heights[i];
            }
        }
        // With no land the three levels all fall back to the water level.
        float[] sorted = landCount > 0 ? Arrays.copyOf(land, landCount) : new float[] {water};
        Arrays.sort(sorted);
        // Levels at the 15 %, 70 % and 95 % points of the land heights: with 1000 samples, indices
        // 150, 700 and 950.
        double low = sorted[(int) (sorted.length * 0.15)];
        double high = sorted[(int) (sorted.length * 0.7)];
        double peak = sorted[(int) (sorted.length * 0.95)];
        int[] lower = new int[width * width];
        int[] upper = new int[width * width];
        // Rows run in parallel; each writes only its own cells and reads heights, which no longer
        // change here.
        IntStream.range(0, width).parallel().forEach(z -> {
            for (int x = 0; x < width; x++) {
                double h = heights[z * width + x];
                double slope = slopeAt(x, z);
                double n1 = group.symmetric((a, b) -> patches.fractal(a / 30, b / 30, 3), x, z);
                double n2 = group.symmetric((a, b) -> grain.fractal(a / 12, b / 12, 2), x, z);
                // dry rises from 0 at water + 1 to 1 at water + 2 and keeps plants off the shore.
                double dry = Float.isNaN(water) ? 1 : TerrainGenerator.smoothStep(water + 1, water + 2, h);
                // Full cliff weight from slope 1.5, none up to 0.9.
                double cliff = TerrainGenerator.smoothStep(0.9, 1.5, slope);
                // Weights 0 to 3 go to the lower mask, 4 to 7 to the upper.
                double[] weights = {
                        Float.isNaN(water) ? TerrainGenerator.smoothStep(low + 1.5, low - 1, h)
                                : TerrainGenerator.smoothStep(water + 2.5, water + 0.6, h),
                        TerrainGenerator.smoothStep(0, 0.3, n1) * TerrainGenerator.smoothStep(0.9, 0.4, slope) * dry,
                        TerrainGenerator.smoothStep(-0.15, 0.25, n2),
                        TerrainGenerator.smoothStep(0.3, 0.8, slope),
                        TerrainGenerator.smoothStep(high - 2, high + 2, h) * (0.6 + 0.4 * TerrainGenerator.smoothStep(-0.2, 0.2, n2)),
                        TerrainGenerator.smoothStep(peak - 2, peak + 3, h),
                        cliff,
                        cliff * TerrainGenerator.smoothStep(0, 0.3, n1)
                };
                lower[z * width + x] = toArgb(weights, 0);
                upper[z * width + x] = toArgb(weights, 4);
            }
        });
        BufferedImage[] masks = new BufferedImage[2];
        for (int i = 0; i < 2; i++) {
            masks[i] = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
            // The first mask takes the lower four layers, the second the upper four.
            masks[i].setRGB(0, 0, width, width, i == 0 ? lower : upper, 0, width);
        }
        return masks;
    }

    /**
     * Packs four weights as the red, green, blue and alpha bands of a pixel.
     */
    private static int toArgb(double[] weights, int first) {
        int argb = 0;
        for (int band = 0; band < 4; band++) {
            double weight = weights[first + band];
            // Weights up to 0.004 count as none; others map to 128–255, e.g. 0.5 gives 128 +
            // round(63.5) = 192.
            int value = weight <= 0.004 ? 0 : 128 + (int) Math.round(127 * Math.min(1, weight));
            // Bands 0, 1 and 2 go to bits 16, 8 and 0 (red, green, blue), band 3 to bits 24
            // (alpha).
            argb |= value << (band == 3 ? 24 : 16 - band * 8);
        }
        return argb;
    }
}
