package com.calritra.neroxis.generator;

import com.calritra.neroxis.generator.MapParameters.Symmetry;

/**
 * The transforms of a symmetry around the map centre. Transform j carries part 0, the canonical
 * region, onto part j; consecutive parts are neighbours. Everything the generator places is placed in
 * part 0 and copied with these transforms, and noise is summed over the images of a point, so the map
 * repeats exactly as the symmetry says.
 */
final class SymmetryGroup {

    final Symmetry symmetry;
    final int parts;
    private final double center;
    /**
     * Per part the matrix {a, b, c, d} taking (u, v) relative to the centre to (a u + b v, c u + d v).
     */
    private final double[][] forward;
    private final double[][] inverse;
    /**
     * Start angle of the canonical sector of a turning symmetry.
     */
    private final double sectorStart;

    SymmetryGroup(Symmetry symmetry, int size, double sectorStart) {
        this.symmetry = symmetry;
        this.parts = symmetry.parts;
        this.center = size / 2.0;
        this.sectorStart = sectorStart;
        double[] identity = {1, 0, 0, 1};
        double[] mirrorX = {-1, 0, 0, 1};
        double[] mirrorZ = {1, 0, 0, -1};
        double[] mirrorMain = {0, 1, 1, 0};
        double[] mirrorAnti = {0, -1, -1, 0};
        double[] half = {-1, 0, 0, -1};
        forward = switch (symmetry) {
            case X -> new double[][] {identity, mirrorX};
            case Z -> new double[][] {identity, mirrorZ};
            case XZ -> new double[][] {identity, mirrorMain};
            case ZX -> new double[][] {identity, mirrorAnti};
            case QUAD -> new double[][] {identity, mirrorX, half, mirrorZ};
            case DIAG -> new double[][] {identity, mirrorMain, half, mirrorAnti};
            default -> rotations(parts);
        };
        inverse = new double[parts][];
        for (int j = 0; j < parts; j++) {
            double[] m = forward[j];
            double determinant = m[0] * m[3] - m[1] * m[2];
            inverse[j] = new double[] {m[3] / determinant, -m[1] / determinant, -m[2] / determinant,
                    m[0] / determinant};
        }
    }

    private static double[][] rotations(int count) {
        double[][] result = new double[count][];
        for (int j = 0; j < count; j++) {
            double angle = 2 * Math.PI * j / count;
            // Quarter turns are kept exact so that grid points land on grid points.
            double cos = count % 4 == 0 && j % (count / 4) == 0 ? Math.rint(StrictMath.cos(angle)) : StrictMath.cos(angle);
            double sin = count % 4 == 0 && j % (count / 4) == 0 ? Math.rint(StrictMath.sin(angle)) : StrictMath.sin(angle);
            if (count == 2) {
                cos = j == 0 ? 1 : -1;
                sin = 0;
            }
            result[j] = new double[] {cos, -sin, sin, cos};
        }
        return result;
    }

    /**
     * Whether the transforms take grid corners to grid corners, so a height grid can be made exactly
     * symmetric.
     */
    boolean exactOnGrid() {
        return symmetry != Symmetry.POINT3 && parts <= 4;
    }

    /**
     * Image j of a point, as {x, z}.
     */
    double[] image(int j, double x, double z) {
        return apply(forward[j], x, z);
    }

    private double[] apply(double[] m, double x, double z) {
        double u = x - center;
        double v = z - center;
        return new double[] {center + m[0] * u + m[1] * v, center + m[2] * u + m[3] * v};
    }

    /**
     * The point whose image j is the given point.
     */
    double[] preimage(int j, double x, double z) {
        return apply(inverse[j], x, z);
    }

    /**
     * Turns a direction angle (radians, in the x-z plane) the way transform j turns directions.
     */
    double imageAngle(int j, double angle) {
        double[] m = forward[j];
        double dx = StrictMath.cos(angle);
        double dz = StrictMath.sin(angle);
        return StrictMath.atan2(m[2] * dx + m[3] * dz, m[0] * dx + m[1] * dz);
    }

    /**
     * The part a point lies in.
     */
    int partOf(double x, double z) {
        double u = x - center;
        double v = z - center;
        return switch (symmetry) {
            case X -> u <= 0 ? 0 : 1;
            case Z -> v <= 0 ? 0 : 1;
            case XZ -> u <= v ? 0 : 1;
            case ZX -> u + v <= 0 ? 0 : 1;
            case QUAD -> u <= 0 ? (v <= 0 ? 0 : 3) : (v <= 0 ? 1 : 2);
            case DIAG -> u <= -Math.abs(v) ? 0 : v <= -Math.abs(u) ? 1 : u >= Math.abs(v) ? 2 : 3;
            default -> {
                double turn = StrictMath.atan2(v, u) - sectorStart;
                turn -= Math.floor(turn / (2 * Math.PI)) * 2 * Math.PI;
                yield Math.min(parts - 1, (int) (turn / (2 * Math.PI / parts)));
            }
        };
    }

    /**
     * The point of part 0 whose image is the given point.
     */
    double[] fold(double x, double z) {
        return apply(inverse[partOf(x, z)], x, z);
    }

    /**
     * Half the distance to the nearest other image of the point: the distance to the line or ray
     * that separates the parts, zero on it.
     */
    double seamDistance(double x, double z) {
        int own = partOf(x, z);
        double[] canonical = apply(inverse[own], x, z);
        double nearest = Double.MAX_VALUE;
        for (int j = 0; j < parts; j++) {
            if (j != own) {
                double[] other = apply(forward[j], canonical[0], canonical[1]);
                nearest = Math.min(nearest, StrictMath.hypot(other[0] - x, other[1] - z));
            }
        }
        return nearest / 2;
    }

    /**
     * Sum of a field over the images of a point, scaled back to the spread of a single field. The
     * result is the same at every image.
     */
    double symmetric(java.util.function.DoubleBinaryOperator field, double x, double z) {
        double sum = 0;
        for (int j = 0; j < parts; j++) {
            double[] point = apply(forward[j], x, z);
            sum += field.applyAsDouble(point[0], point[1]);
        }
        return sum / Math.sqrt(parts);
    }

    /**
     * Gives every corner of a (size + 1)-wide grid the value of the first corner of its orbit, which
     * removes rounding differences between images. Only for symmetries that are exact on the grid.
     */
    void enforce(float[] grid, int width) {
        if (!exactOnGrid()) {
            return;
        }
        float[] copy = grid.clone();
        for (int z = 0; z < width; z++) {
            for (int x = 0; x < width; x++) {
                int first = Integer.MAX_VALUE;
                for (int j = 0; j < parts; j++) {
                    double[] point = apply(forward[j], x, z);
                    first = Math.min(first, (int) Math.round(point[1]) * width + (int) Math.round(point[0]));
                }
                grid[z * width + x] = copy[first];
            }
        }
    }
}
