package com.calritra.neroxis.generator;

/**
 * Seeded gradient noise on a unit lattice, with fractal sums. Values lie roughly in [-1, 1] and depend
 * only on the seed and the position, so any evaluation order gives the same field.
 */
final class Noise {

    private static final int DIRECTIONS = 64;
    private static final double[] GRADIENT_X = new double[DIRECTIONS];
    private static final double[] GRADIENT_Z = new double[DIRECTIONS];

    static {
        for (int i = 0; i < DIRECTIONS; i++) {
            GRADIENT_X[i] = StrictMath.cos(i * 2 * Math.PI / DIRECTIONS);
            GRADIENT_Z[i] = StrictMath.sin(i * 2 * Math.PI / DIRECTIONS);
        }
    }

    private final long seed;

    Noise(long seed) {
        this.seed = seed;
    }

    private int hash(int x, int z) {
        long h = seed + x * 0x9E3779B97F4A7C15L + z * 0xD1B54A32D192ED03L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return (int) (h ^ (h >>> 31));
    }

    private double corner(int x, int z, double dx, double dz) {
        int direction = hash(x, z) & (DIRECTIONS - 1);
        return GRADIENT_X[direction] * dx + GRADIENT_Z[direction] * dz;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * One octave, in about [-1, 1].
     */
    double sample(double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        double u = fade(fx);
        double w = fade(fz);
        double top = corner(x0, z0, fx, fz) + (corner(x0 + 1, z0, fx - 1, fz) - corner(x0, z0, fx, fz)) * u;
        double bottom = corner(x0, z0 + 1, fx, fz - 1)
                + (corner(x0 + 1, z0 + 1, fx - 1, fz - 1) - corner(x0, z0 + 1, fx, fz - 1)) * u;
        return (top + (bottom - top) * w) * 1.45;
    }

    /**
     * Sum of octaves, each twice as fine and half as strong, divided by the total weight.
     */
    double fractal(double x, double z, int octaves) {
        double sum = 0;
        double weight = 0;
        double amplitude = 1;
        for (int i = 0; i < octaves; i++) {
            // Each octave is shifted so lattice points of different octaves do not line up.
            sum += sample(x + i * 17.31, z - i * 9.73) * amplitude;
            weight += amplitude;
            amplitude *= 0.5;
            x *= 2.03;
            z *= 2.03;
        }
        return sum / weight;
    }

    /**
     * Ridged octaves: sharp crests where the noise crosses zero, in [0, 1].
     */
    double ridged(double x, double z, int octaves) {
        double sum = 0;
        double weight = 0;
        double amplitude = 1;
        for (int i = 0; i < octaves; i++) {
            double ridge = 1 - Math.min(1, Math.abs(sample(x + i * 31.7, z + i * 11.3)));
            sum += ridge * ridge * amplitude;
            weight += amplitude;
            amplitude *= 0.5;
            x *= 2.03;
            z *= 2.03;
        }
        return sum / weight;
    }
}
