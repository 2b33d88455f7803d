package com.calritra.neroxis.generator;

import com.calritra.neroxis.generator.MapParameters.TerrainStyle;

import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.DoubleBinaryOperator;
import java.util.stream.IntStream;

/**
 * Builds the corner heights of a map in heightmap units (the exporter makes one unit 11.2 elmos high)
 * for one terrain style. Fields are summed over the images of each point and shapes are placed in
 * part 0 and stamped at all their images, so the terrain follows the symmetry. Spawns are known
 * beforehand, so shapes keep clear of them or are built around them.
 */
final class TerrainGenerator {

    /**
     * Height of the water surface on maps with water.
     */
    static final float WATER_LEVEL = 20;
    /**
     * Height of the sea floor.
     */
    private static final float SEA_FLOOR = 8;

    /**
     * Changes a height at a grid corner; x and z are the matching position in part 0.
     */
    private interface Shape {
        float apply(float height, double x, double z);
    }

    /**
     * Changes a height near a line, given the distance to the line and how far along the line the
     * nearest point lies.
     */
    private interface LineShape {
        float apply(float height, double distance, double along);
    }

    private final int size;
    private final int width;
    private final SymmetryGroup group;
    private final SplittableRandom random;
    private final long seed;
    private final float[] heights;
    /**
     * Spawn positions of part 0 and of the whole map, as {x, z}, and the team of every spawn of the
     * whole map.
     */
    private final List<double[]> baseSpawns;
    private final List<double[]> spawns;
    private final int[] teams;

    TerrainGenerator(int size, SymmetryGroup group, long seed, List<double[]> baseSpawns, List<double[]> spawns,
                     int[] teams) {
        this.size = size;
        this.width = size + 1;
        this.group = group;
        this.seed = seed;
        this.random = new SplittableRandom(seed);
        this.heights = new float[width * width];
        this.baseSpawns = baseSpawns;
        this.spawns = spawns;
        this.teams = teams;
    }

    /**
     * Whether a style can build around a spawn at this point: the limits keep spawns off the water
     * and mountains that the style puts at the rim, in the centre or along the seams.
     */
    static boolean allowsSpawn(TerrainStyle style, SymmetryGroup group, int size, double x, double z) {
        double radius = StrictMath.hypot(x - size / 2.0, z - size / 2.0);
        return switch (style) {
            case ONE_ISLAND -> radius <= 0.30 * size;
            case VALLEY, RIVERS_AND_OCEANS -> radius <= 0.36 * size;
            case CENTER_LAKE -> radius >= 0.22 * size + 18;
            case LAND_BRIDGE, SETONS -> group.seamDistance(x, z) >= 0.07 * size + 16;
            default -> true;
        };
    }

    /**
     * Least distance between two spawns for a style: island styles give every spawn its own island.
     */
    static double spawnSpacing(TerrainStyle style) {
        return style == TerrainStyle.SMALL_ISLANDS ? 48 : 26;
    }

    /**
     * The (size + 1) x (size + 1) corner heights, row by row.
     */
    float[] heights() {
        return heights;
    }

    /**
     * Shapes the heights for the style and returns the water level, or NaN for a dry map. The water
     * mask the style used is left in usedMask[0].
     */
    float generate(TerrainStyle style, FractalWaterMasks[] usedMask) {
        Noise large = new Noise(seed * 31 + 1);
        Noise medium = new Noise(seed * 31 + 2);
        Noise fine = new Noise(seed * 31 + 3);
        Noise shape = new Noise(seed * 31 + 4);
        DoubleBinaryOperator rolling = (x, z) -> field(large, x, z, 90, 4);
        DoubleBinaryOperator detail = (x, z) -> field(fine, x, z, 24, 3);
        float water = WATER_LEVEL;
        usedMask[0] = FractalWaterMasks.NONE;
        switch (style) {
            case BASIC -> {
                water = Float.NaN;
                fill((x, z) -> 16 + 8 * rolling.applyAsDouble(x, z) + 2 * detail.applyAsDouble(x, z));
                addHills(area() / 9000 + 1, 10, 22, 3, 6);
                addPlateaus(area() / 40000 + 1, 5);
            }
            case VALLEY -> {
                water = Float.NaN;
                fill((x, z) -> {
                    double rim = StrictMath.hypot(x - size / 2.0, z - size / 2.0) / (0.5 * size)
                            + 0.08 * field(shape, x, z, 60, 3);
                    double ridges = field(medium, x, z, 40, 2);
                    return 14 + 5 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z)
                            + 22 * smoothStep(0.78, 1.05, rim) * (0.7 + 0.3 * ridges);
                });
                addRidges(area() / 60000 + 1, 0.18, 0.3, 6 + size / 64.0, 12, 0.45);
            }
            case LAND_BRIDGE -> {
                fill((x, z) -> {
                    double land = 24 + 4 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z);
                    double channel = 0.07 * size + 6 * field(shape, x, z, 50, 2);
                    return lerp(land, SEA_FLOOR + 3, smoothStep(channel + 6, channel - 2, group.seamDistance(x, z)));
                });
                addBridges(0.07 * size);
            }
            case LITTLE_MOUNTAIN -> {
                water = Float.NaN;
                fill((x, z) -> 15 + 6 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z));
                addMountains(area() / 12000 + 1, 12, 22, 10, 18, medium);
            }
            case MOUNTAIN_RANGE -> {
                water = Float.NaN;
                fill((x, z) -> 15 + 6 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z));
                addRidges(area() / 60000 + 2, 0.3, 0.55, 8 + size / 64.0, 20, 0.0);
            }
            case MULTILEVEL_LAST -> {
                water = Float.NaN;
                fill((x, z) -> {
                    double level = (0.5 + 0.6 * field(shape, x, z, 120, 3)) * 4;
                    double step = Math.floor(level) + smoothStep(0.8, 1.0, level - Math.floor(level));
                    return 12 + 5 * step + 0.6 * detail.applyAsDouble(x, z);
                });
            }
            case DROP_PLATEAU -> {
                water = Float.NaN;
                fill((x, z) -> 12 + 4 * rolling.applyAsDouble(x, z) + detail.applyAsDouble(x, z));
                addSpawnPlateaus(0.2 * size, 9, shape);
            }
            case CENTER_LAKE -> fill((x, z) -> {
                double land = 24 + 4 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z);
                double radius = 0.22 * size * (1 + 0.15 * field(shape, x, z, 40, 2));
                return lerp(land, SEA_FLOOR + 1, smoothStep(radius + 10, radius - 6,
                        StrictMath.hypot(x - size / 2.0, z - size / 2.0)));
            });
            case FRACTAL_LAND -> {
                water = Float.NaN;
                fill((x, z) -> 16 + 12 * symmetric((a, b) -> shape.ridged(a / 100, b / 100, 5) - 0.45, x, z)
                        + 3 * field(medium, x, z, 60, 4));
            }
            case FRACTAL_PLATEAU -> {
                water = Float.NaN;
                fill((x, z) -> 13 + 1.2 * detail.applyAsDouble(x, z)
                        + 8 * smoothStep(0.05, 0.12, field(shape, x, z, 70, 5)));
            }
            case ONE_ISLAND -> fill((x, z) -> {
                double rim = StrictMath.hypot(x - size / 2.0, z - size / 2.0) / (0.5 * size)
                        + 0.18 * field(shape, x, z, 60, 3);
                return lerp(24 + 4 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z), SEA_FLOOR,
                        smoothStep(0.7, 0.86, rim));
            });
            case BIG_ISLANDS -> {
                fill((x, z) -> {
                    double[] gap = teamGap(x, z);
                    double coast = 0.05 * size + 6 * field(shape, x, z, 45, 3);
                    double land = smoothStep(coast - 3, coast + 5, gap[0])
                            * smoothStep(0.4 * size, 0.4 * size - 24, gap[1]);
                    return lerp(SEA_FLOOR + 1.5 * rolling.applyAsDouble(x, z),
                            24 + 4 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z), land);
                });
                addIslands(area() / 15000 + 2, 12, 22, detail);
            }
            case SMALL_ISLANDS -> {
                fill((x, z) -> SEA_FLOOR + 1.5 * rolling.applyAsDouble(x, z));
                double radius = Math.max(20, Math.min(40, 0.09 * size));
                for (double[] spawn : baseSpawns) {
                    stamp(spawn[0], spawn[1], radius + 14, island(spawn[0], spawn[1], radius, detail));
                }
                addIslands(area() / 4000 + 3, 8, 18, detail);
            }
            case FRACTAL_NAVY -> {
                FractalWaterMasks mask = new FractalWaterMasks[] {FractalWaterMasks.SYMMETRY_LINE,
                        FractalWaterMasks.HOUR_GLASS, FractalWaterMasks.LAKE_AROUND_ISLAND}[random.nextInt(3)];
                usedMask[0] = mask;
                fill((x, z) -> {
                    double v = field(shape, x, z, 75, 5) + 0.15 + waterBias(mask, x, z, medium);
                    return Math.max(SEA_FLOOR - 1, WATER_LEVEL + smoothStep(-0.03, 0.03, v) + 10 * v
                            + 0.5 * detail.applyAsDouble(x, z));
                });
            }
            case RIVERS -> {
                fill((x, z) -> 24 + 5 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z));
                addRivers(area() / 100000 + 2, false);
            }
            case RIVERS_AND_OCEANS -> {
                fill((x, z) -> {
                    double rim = StrictMath.hypot(x - size / 2.0, z - size / 2.0) / (0.5 * size)
                            + 0.5 * field(shape, x, z, 0.6 * size, 3);
                    return lerp(24 + 5 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z), SEA_FLOOR,
                            smoothStep(0.84, 0.98, rim));
                });
                addRivers(area() / 100000 + 1, true);
            }
            case FLOODED -> {
                fill((x, z) -> 20.2 + 3 * field(shape, x, z, 60, 4) + 1.2 * detail.applyAsDouble(x, z));
                addHills(area() / 15000 + 1, 8, 16, 2.5, 4);
            }
            case SETONS -> {
                usedMask[0] = FractalWaterMasks.SETONS;
                fill((x, z) -> {
                    double land = 24 + 4 * rolling.applyAsDouble(x, z) + 1.5 * detail.applyAsDouble(x, z);
                    double bias = waterBias(FractalWaterMasks.SETONS, x, z, medium);
                    return lerp(land, SEA_FLOOR + 2, smoothStep(-0.05, 0.05, -bias - 0.3));
                });
                addIslands(area() / 30000 + 1, 6, 10, detail);
                addSpawnPlateaus(0.12 * size, 5, shape);
            }
        }
        return water;
    }

    private int area() {
        return size * size / group.parts;
    }

    /**
     * Noise summed over the images of the point, so it is the same at every image.
     */
    private double field(Noise noise, double x, double z, double wavelength, int octaves) {
        return symmetric((a, b) -> noise.fractal(a / wavelength, b / wavelength, octaves), x, z);
    }

    private double symmetric(DoubleBinaryOperator field, double x, double z) {
        return group.symmetric(field, x, z);
    }

    private void fill(DoubleBinaryOperator height) {
        IntStream.range(0, width).parallel().forEach(z -> {
            for (int x = 0; x < width; x++) {
                heights[z * width + x] = (float) height.applyAsDouble(x, z);
            }
        });
    }

    /**
     * Applies a shape around a point of part 0 at every image of that point.
     */
    private void stamp(double x, double z, double radius, Shape shape) {
        for (int j = 0; j < group.parts; j++) {
            double[] center = group.image(j, x, z);
            int x0 = Math.max(0, (int) Math.floor(center[0] - radius));
            int x1 = Math.min(size, (int) Math.ceil(center[0] + radius));
            int z0 = Math.max(0, (int) Math.floor(center[1] - radius));
            int z1 = Math.min(size, (int) Math.ceil(center[1] + radius));
            int part = j;
            IntStream.rangeClosed(z0, z1).parallel().forEach(gz -> {
                for (int gx = x0; gx <= x1; gx++) {
                    double[] source = group.preimage(part, gx, gz);
                    heights[gz * width + gx] = shape.apply(heights[gz * width + gx], source[0], source[1]);
                }
            });
        }
    }

    /**
     * Applies a shape around a line of part 0 and its images. Each corner within reach is changed
     * once, by its nearest line.
     */
    private void stampLine(double[][] line, double reach, LineShape shape) {
        float[] distance = new float[heights.length];
        float[] along = new float[heights.length];
        Arrays.fill(distance, Float.MAX_VALUE);
        for (int j = 0; j < group.parts; j++) {
            double travelled = 0;
            for (int i = 0; i + 1 < line.length; i++) {
                double[] a = group.image(j, line[i][0], line[i][1]);
                double[] b = group.image(j, line[i + 1][0], line[i + 1][1]);
                double dx = b[0] - a[0];
                double dz = b[1] - a[1];
                double length = StrictMath.hypot(dx, dz);
                for (int z = Math.max(0, (int) Math.floor(Math.min(a[1], b[1]) - reach));
                     z <= Math.min(size, (int) Math.ceil(Math.max(a[1], b[1]) + reach)); z++) {
                    for (int x = Math.max(0, (int) Math.floor(Math.min(a[0], b[0]) - reach));
                         x <= Math.min(size, (int) Math.ceil(Math.max(a[0], b[0]) + reach)); x++) {
                        double t = length > 0 ? clamp01(((x - a[0]) * dx + (z - a[1]) * dz) / (length * length)) : 0;
                        double d = StrictMath.hypot(a[0] + dx * t - x, a[1] + dz * t - z);
                        if (d < distance[z * width + x]) {
                            distance[z * width + x] = (float) d;
                            along[z * width + x] = (float) (travelled + t * length);
                        }
                    }
                }
                travelled += length;
            }
        }
        for (int i = 0; i < heights.length; i++) {
            if (distance[i] < reach) {
                heights[i] = shape.apply(heights[i], distance[i], along[i]);
            }
        }
    }

    /**
     * A random point of part 0 with at least one image the margin inside the map, or null when none
     * was found.
     */
    private double[] randomPoint(double margin) {
        for (int attempt = 0; attempt < 50; attempt++) {
            double[] point = group.fold(margin + random.nextDouble() * (size - 2 * margin),
                    margin + random.nextDouble() * (size - 2 * margin));
            for (int j = 0; j < group.parts; j++) {
                double[] image = group.image(j, point[0], point[1]);
                if (image[0] >= margin && image[1] >= margin && image[0] <= size - margin && image[1] <= size - margin) {
                    return point;
                }
            }
        }
        return null;
    }

    private double spawnDistance(double x, double z) {
        double nearest = Double.MAX_VALUE;
        for (double[] spawn : spawns) {
            nearest = Math.min(nearest, StrictMath.hypot(spawn[0] - x, spawn[1] - z));
        }
        return nearest;
    }

    /**
     * A point of part 0 at least clearance away from every spawn, or null.
     */
    private double[] clearPoint(double margin, double clearance) {
        for (int attempt = 0; attempt < 40; attempt++) {
            double[] point = randomPoint(margin);
            if (point != null && spawnDistance(point[0], point[1]) >= clearance) {
                return point;
            }
        }
        return null;
    }

    /**
     * Smooth round hills added to the ground.
     */
    private void addHills(int count, double minRadius, double maxRadius, double minHeight, double maxHeight) {
        for (int i = 0; i < count; i++) {
            double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
            double height = minHeight + random.nextDouble() * (maxHeight - minHeight);
            double[] center = clearPoint(radius, radius + 10);
            if (center == null) {
                continue;
            }
            stamp(center[0], center[1], radius, (h, x, z) -> {
                double r = StrictMath.hypot(x - center[0], z - center[1]) / radius;
                return r >= 1 ? h : h + (float) (height * StrictMath.pow(Math.cos(r * Math.PI / 2), 2));
            });
        }
    }

    /**
     * Flat-topped rises with steep sides and one ramp each.
     */
    private void addPlateaus(int count, double height) {
        for (int i = 0; i < count; i++) {
            double radius = 12 + random.nextDouble() * 14;
            double[] center = clearPoint(radius + 4, radius + 16);
            if (center == null) {
                continue;
            }
            double top = heightAt(center) + height;
            double rampAngle = random.nextDouble() * 2 * Math.PI;
            stamp(center[0], center[1], radius + 14, plateau(center, radius, top, rampAngle));
        }
    }

    /**
     * The height at the point, read at an image that lies on the map; all images have the same height.
     */
    private float heightAt(double[] point) {
        double[] inside = point;
        for (int j = 0; j < group.parts; j++) {
            double[] image = group.image(j, point[0], point[1]);
            if (image[0] >= 0 && image[1] >= 0 && image[0] <= size && image[1] <= size) {
                inside = image;
                break;
            }
        }
        int x = Math.max(0, Math.min(size, (int) Math.round(inside[0])));
        int z = Math.max(0, Math.min(size, (int) Math.round(inside[1])));
        return heights[z * width + x];
    }

    /**
     * A plateau with its top at the given level and a ramp leaving it in the given direction. Lower
     * ground is raised, higher ground is kept, so overlapping plateaus do not pile up.
     */
    private Shape plateau(double[] center, double radius, double top, double rampAngle) {
        return (h, x, z) -> {
            double dx = x - center[0];
            double dz = z - center[1];
            double plain = smoothStep(radius + 1.5, radius - 1.5, StrictMath.hypot(dx, dz));
            // Along the ramp the rise falls off over 16 cells, across it over a few cells.
            double along = dx * StrictMath.cos(rampAngle) + dz * StrictMath.sin(rampAngle);
            double across = Math.abs(-dx * StrictMath.sin(rampAngle) + dz * StrictMath.cos(rampAngle));
            double ramp = along > 0 ? clamp01((radius + 14 - along) / 16) * smoothStep(6, 4, across) : 0;
            return (float) Math.max(h, lerp(h, top, Math.max(plain, ramp)));
        };
    }

    /**
     * Plateaus under the spawns of part 0 that drop steeply towards the rest of the map, each with two
     * ramps facing the map centre.
     */
    private void addSpawnPlateaus(double radius, double height, Noise shape) {
        for (double[] spawn : baseSpawns) {
            double top = heightAt(spawn) + height;
            double towardsCenter = StrictMath.atan2(size / 2.0 - spawn[1], size / 2.0 - spawn[0]);
            double spread = 0.6 + random.nextDouble() * 0.5;
            Shape left = plateau(spawn, radius, top, towardsCenter - spread);
            Shape right = plateau(spawn, radius, top, towardsCenter + spread);
            stamp(spawn[0], spawn[1], radius * 1.3 + 16, (h, x, z) -> {
                double wobble = 1 + 0.15 * shape.fractal(x / 30, z / 30, 2);
                double sx = spawn[0] + (x - spawn[0]) / wobble;
                double sz = spawn[1] + (z - spawn[1]) / wobble;
                return Math.max(left.apply(h, sx, sz), right.apply(h, sx, sz));
            });
        }
    }

    /**
     * Peaked mountains with ridged flanks.
     */
    private void addMountains(int count, double minRadius, double maxRadius, double minHeight, double maxHeight,
                              Noise rough) {
        for (int i = 0; i < count; i++) {
            double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
            double height = minHeight + random.nextDouble() * (maxHeight - minHeight);
            double[] center = clearPoint(radius / 2, radius + 14);
            if (center == null) {
                continue;
            }
            stamp(center[0], center[1], radius, (h, x, z) -> {
                double r = StrictMath.hypot(x - center[0], z - center[1]) / radius;
                if (r >= 1) {
                    return h;
                }
                double flank = StrictMath.pow(1 - r, 1.6) * (0.75 + 0.5 * rough.ridged(x / 12, z / 12, 3));
                return h + (float) (height * flank * smoothStep(1, 0.8, r));
            });
        }
    }

    /**
     * Long ridges as bent lines, lower in places so they can be crossed there. startRadius limits
     * ridges to start at that fraction of the map size or further from the centre; 0 places them
     * anywhere.
     */
    private void addRidges(int count, double minLength, double maxLength, double halfWidth, double height,
                           double startRadius) {
        Noise passes = new Noise(seed * 31 + 7);
        for (int i = 0; i < count; i++) {
            for (int attempt = 0; attempt < 20; attempt++) {
                double[] start = randomPoint(halfWidth);
                if (start == null || StrictMath.hypot(start[0] - size / 2.0, start[1] - size / 2.0) < startRadius * size) {
                    continue;
                }
                double angle = startRadius > 0
                        ? StrictMath.atan2(size / 2.0 - start[1], size / 2.0 - start[0]) + (random.nextDouble() - 0.5)
                        : random.nextDouble() * 2 * Math.PI;
                double length = (minLength + random.nextDouble() * (maxLength - minLength)) * size;
                double[][] line = bentLine(start, angle, length, 0.5);
                if (lineClearance(line) < halfWidth + 14) {
                    continue;
                }
                double offset = random.nextDouble() * 100;
                stampLine(line, halfWidth, (h, distance, along) -> {
                    double crest = height * (0.35 + 0.65 * smoothStep(-0.35, 0.1, passes.sample(along / 25 + offset, 0.5)));
                    return h + (float) (crest * StrictMath.pow(1 - StrictMath.pow(distance / halfWidth, 2), 1.5));
                });
                break;
            }
        }
    }

    /**
     * Land bridges over the water along the seams: short lines from a point of part 0 to its
     * nearest image.
     */
    private void addBridges(double channel) {
        int count = 1 + random.nextInt(2) + area() / 80000;
        for (int i = 0; i < count; i++) {
            for (int attempt = 0; attempt < 20; attempt++) {
                double[] start = randomPoint(12);
                if (start == null) {
                    continue;
                }
                double seam = group.seamDistance(start[0], start[1]);
                if (seam < channel + 6 || seam > channel + 16) {
                    continue;
                }
                double[] end = null;
                for (int j = 1; j < group.parts; j++) {
                    double[] image = group.image(j, start[0], start[1]);
                    if (end == null || StrictMath.hypot(image[0] - start[0], image[1] - start[1])
                            < StrictMath.hypot(end[0] - start[0], end[1] - start[1])) {
                        end = image;
                    }
                }
                double[][] line = {start, end};
                double[] box = bounds(line, 10);
                stamp(box[0], box[1], box[2], (h, x, z) -> {
                    double distance = nearestOnLine(line, x, z)[0];
                    return distance >= 10 ? h
                            : (float) Math.max(h, lerp(h, WATER_LEVEL + 2.5, smoothStep(9, 5, distance)));
                });
                break;
            }
        }
    }

    /**
     * A round island whose coast follows the noise, raised over the sea floor.
     */
    private Shape island(double cx, double cz, double radius, DoubleBinaryOperator detail) {
        return (h, x, z) -> {
            double r = StrictMath.hypot(x - cx, z - cz) * (1 + 0.12 * detail.applyAsDouble(x * 0.7, z * 0.7));
            double land = lerp(23 + detail.applyAsDouble(x, z), SEA_FLOOR, smoothStep(radius - 4, radius + 8, r));
            return (float) Math.max(h, land);
        };
    }

    /**
     * Islands in open water, apart from each other and from the spawns.
     */
    private void addIslands(int count, double minRadius, double maxRadius, DoubleBinaryOperator detail) {
        List<double[]> islands = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
            for (int attempt = 0; attempt < 20; attempt++) {
                double[] center = clearPoint(radius, radius + 20);
                if (center == null || heightAt(center) > WATER_LEVEL - 3 || islands.stream().anyMatch(other ->
                        StrictMath.hypot(other[0] - center[0], other[1] - center[1]) < other[2] + radius + 8)) {
                    continue;
                }
                for (int j = 0; j < group.parts; j++) {
                    double[] image = group.image(j, center[0], center[1]);
                    islands.add(new double[] {image[0], image[1], radius});
                }
                stamp(center[0], center[1], radius + 14, island(center[0], center[1], radius, detail));
                break;
            }
        }
    }

    /**
     * Winding rivers cut into the land with shallow fords. With oceans they run from the middle of the
     * map out to the rim, otherwise across from one edge.
     */
    private void addRivers(int count, boolean towardsRim) {
        Noise depth = new Noise(seed * 31 + 9);
        for (int i = 0; i < count; i++) {
            for (int attempt = 0; attempt < 30; attempt++) {
                double[] start;
                double angle;
                if (towardsRim) {
                    start = randomPoint(0.25 * size);
                    if (start == null) {
                        continue;
                    }
                    angle = StrictMath.atan2(start[1] - size / 2.0, start[0] - size / 2.0) + (random.nextDouble() - 0.5);
                } else {
                    double along = random.nextDouble() * size;
                    int side = random.nextInt(4);
                    start = switch (side) {
                        case 0 -> new double[] {along, 0};
                        case 1 -> new double[] {size, along};
                        case 2 -> new double[] {along, size};
                        default -> new double[] {0, along};
                    };
                    angle = side * Math.PI / 2 + Math.PI / 2 + (random.nextDouble() - 0.5);
                }
                double[][] line = bentLine(start, angle, size * 0.8, 0.6);
                if (lineClearance(line) < 20) {
                    continue;
                }
                double halfWidth = 3 + size / 128.0 + random.nextDouble() * 3;
                double offset = random.nextDouble() * 100;
                stampLine(line, halfWidth + 6, (h, distance, along) -> {
                    // Deep stretches alternate with fords that land units can wade through.
                    double bed = WATER_LEVEL - 1.2 - 3.5 * smoothStep(-0.2, 0.3, depth.sample(along / 30 + offset, 0.5));
                    return (float) Math.min(h, lerp(bed, h, smoothStep(halfWidth, halfWidth + 6, distance)));
                });
                break;
            }
        }
    }

    /**
     * A line that wanders from the start in steps of 6 cells, ending at the map edge or after the
     * length.
     */
    private double[][] bentLine(double[] start, double angle, double length, double bend) {
        List<double[]> points = new java.util.ArrayList<>();
        points.add(start);
        double x = start[0];
        double z = start[1];
        double drift = 0;
        for (double travelled = 0; travelled < length; travelled += 6) {
            // The heading swings around the first direction but never turns back, so lines do not loop.
            drift = Math.max(-1, Math.min(1, drift * 0.9 + (random.nextDouble() - 0.5) * bend));
            x += StrictMath.cos(angle + drift) * 6;
            z += StrictMath.sin(angle + drift) * 6;
            points.add(new double[] {x, z});
            if (x < -6 || z < -6 || x > size + 6 || z > size + 6) {
                break;
            }
        }
        return points.toArray(new double[0][]);
    }

    /**
     * Distance of the closest point of the line or of any of its images to any spawn.
     */
    private double lineClearance(double[][] line) {
        double nearest = Double.MAX_VALUE;
        for (double[] spawn : baseSpawns) {
            for (int j = 0; j < group.parts; j++) {
                double[] source = group.preimage(j, spawn[0], spawn[1]);
                nearest = Math.min(nearest, nearestOnLine(line, source[0], source[1])[0]);
            }
        }
        return nearest;
    }

    /**
     * Centre and radius of a circle around the line, widened by the margin.
     */
    private static double[] bounds(double[][] line, double margin) {
        double minX = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (double[] point : line) {
            minX = Math.min(minX, point[0]);
            minZ = Math.min(minZ, point[1]);
            maxX = Math.max(maxX, point[0]);
            maxZ = Math.max(maxZ, point[1]);
        }
        return new double[] {(minX + maxX) / 2, (minZ + maxZ) / 2, StrictMath.hypot(maxX - minX, maxZ - minZ) / 2 + margin};
    }

    /**
     * Distance from the point to the line and how far along the line the nearest point lies.
     */
    private static double[] nearestOnLine(double[][] line, double x, double z) {
        double best = Double.MAX_VALUE;
        double bestAlong = 0;
        double travelled = 0;
        for (int i = 0; i + 1 < line.length; i++) {
            double ax = line[i][0];
            double az = line[i][1];
            double dx = line[i + 1][0] - ax;
            double dz = line[i + 1][1] - az;
            double length = StrictMath.hypot(dx, dz);
            double t = length > 0 ? clamp01(((x - ax) * dx + (z - az) * dz) / (length * length)) : 0;
            double distance = StrictMath.hypot(ax + dx * t - x, az + dz * t - z);
            if (distance < best) {
                best = distance;
                bestAlong = travelled + t * length;
            }
            travelled += length;
        }
        return new double[] {best, bestAlong};
    }

    /**
     * For the point's nearest spawn: half the difference between the distance to the nearest spawn of
     * another team and to that spawn (the distance to the line between the teams), and the distance
     * to that spawn.
     */
    private double[] teamGap(double x, double z) {
        double own = Double.MAX_VALUE;
        int team = -1;
        for (int i = 0; i < spawns.size(); i++) {
            double distance = StrictMath.hypot(spawns.get(i)[0] - x, spawns.get(i)[1] - z);
            if (distance < own) {
                own = distance;
                team = teams[i];
            }
        }
        double other = Double.MAX_VALUE;
        for (int i = 0; i < spawns.size(); i++) {
            if (teams[i] != team) {
                other = Math.min(other, StrictMath.hypot(spawns.get(i)[0] - x, spawns.get(i)[1] - z));
            }
        }
        return new double[] {(other - own) / 2, own};
    }

    /**
     * How much a water mask lowers the land at a point; below -0.3 means open water.
     */
    private double waterBias(FractalWaterMasks mask, double x, double z, Noise noise) {
        double seam = group.seamDistance(x, z);
        double radius = StrictMath.hypot(x - size / 2.0, z - size / 2.0);
        double wobble = 0.1 * field(noise, x, z, 40, 2);
        return switch (mask) {
            case NONE -> 0;
            // water along the lines between the parts
            case SYMMETRY_LINE -> -0.6 * smoothStep(0.12 * size, 0.04 * size, seam) + wobble;
            // water along those lines except for a crossing in the middle
            case HOUR_GLASS -> -0.6 * smoothStep(0.12 * size, 0.04 * size, seam)
                    * smoothStep(0.1 * size, 0.22 * size, radius) + wobble;
            // a ring of water around a central island
            case LAKE_AROUND_ISLAND -> -0.7 * smoothStep(0.06 * size, 0.0, Math.abs(radius - 0.24 * size))
                    + 0.3 * smoothStep(0.2 * size, 0.1 * size, radius) + wobble;
            // a sea between the parts, with land along the map edges
            case SETONS -> {
                double edge = Math.min(Math.min(x, z), Math.min(size - x, size - z));
                yield -0.8 * smoothStep(0.1 * size, 0.05 * size, seam) * smoothStep(0.06 * size, 0.11 * size, edge)
                        + wobble;
            }
        };
    }

    static double smoothStep(double edge0, double edge1, double value) {
        double t = clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3 - 2 * t);
    }

    static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }

    static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }
}
