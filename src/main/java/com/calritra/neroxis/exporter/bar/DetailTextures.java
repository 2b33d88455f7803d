/*
 * Builds seamlessly tiling 1024×1024 detail textures and writes them as uncompressed 32-bit TGA
 * bytes. createTexture asks createHeight for a material-specific height field, made from periodic
 * gradient noise (noise, fbm), cellular distances (worley) and, for some materials, randomly
 * stamped pebbles or blades. It then derives a high-passed alpha channel and finite-difference
 * normals from that field. Every coordinate wraps through MASK or floorMod, so the left and right
 * edges match, and so do the top and bottom. encodeTga writes the same header and row layout for
 * caller-supplied ARGB pixels of any size.
 */
package com.calritra.neroxis.exporter.bar;

import java.util.SplittableRandom;
import java.util.stream.IntStream;

/**
 * Generates tileable 32-bit TGA detail textures.
 *
 * RGB stores a normalized tangent-space normal. Alpha stores a centred high-pass detail value.
 */
final class DetailTextures {

  static final int SIZE = 1024;
  /**
   * Masking with SIZE - 1 wraps an index into 0..1023 only because SIZE is a power of two; it also
   * wraps negatives, so (-1) & MASK gives 1023.
   */
  private static final int MASK = SIZE - 1;

  private DetailTextures() {
  }

  /**
   * Both values are targets, not multipliers on raw heights: createTexture rescales the slope and
   * the detail spread to match them, whatever the scale of the height field.
   */
  enum Material {
    ROCK(0.170f, 0.032f),
    GRAVEL(0.260f, 0.050f),
    GRASS(0.280f, 0.060f),
    SNOW(0.110f, 0.020f),
    DUST(0.190f, 0.036f),
    CRACKED(0.250f, 0.052f),
    SEABED(0.100f, 0.022f);

    /**
     * Desired RMS normal slope.
     */
    private final float normalStrength;
    /**
     * Desired high-pass alpha standard deviation before 8-bit quantization.
     */
    private final float detailStrength;

    Material(float normalStrength, float detailStrength) {
      this.normalStrength = normalStrength;
      this.detailStrength = detailStrength;
    }
  }

  /**
   * The height field feeds two outputs: its 41×41 high-pass becomes alpha, and its wrapped central
   * differences become the normal.
   */
  static byte[] createTexture(Material material, int seed) {
    float[] height = createHeight(material, seed);
    float[] detail = highPass(height, 20);
    scaleToDeviation(detail, material.detailStrength);

    float[] dx = new float[SIZE * SIZE];
    float[] dy = new float[SIZE * SIZE];
    IntStream.range(0, SIZE).parallel().forEach(y -> {
      for (int x = 0; x < SIZE; x++) {
        int i = y * SIZE + x;
        dx[i] = height[y * SIZE + ((x + 1) & MASK)] - height[y * SIZE + ((x - 1) & MASK)];
        dy[i] = height[((y + 1) & MASK) * SIZE + x] - height[((y - 1) & MASK) * SIZE + x];
      }
    });
    // This is the RMS of both gradient components together. gradientScale maps it onto
    // normalStrength; for example, an RMS of 0.034 for ROCK gives a scale of 0.17 / 0.034 = 5. A
    // flat field gives 0, so every normal points straight up.
    float gradientRms = (float) StrictMath.sqrt((squareSum(dx) + squareSum(dy)) / (2f * SIZE * SIZE));
    float gradientScale = gradientRms > 0 ? material.normalStrength / gradientRms : 0f;

    // TGA header: type 2 is uncompressed true colour, bytes 12–15 hold width and height
    // little-endian (0x0400 = 1024), and the bpp is 32 with 8 alpha bits.
    byte[] tga = new byte[18 + SIZE * SIZE * 4];
    tga[2] = 2;
    tga[12] = 0x00;
    tga[13] = 0x04;
    tga[14] = 0x00;
    tga[15] = 0x04;
    tga[16] = 32;
    tga[17] = 8;
    IntStream.range(0, SIZE).parallel().forEach(y -> {
      // The descriptor leaves the top-left origin bit clear, so rows are stored bottom-up; y = 0
      // lands in the last row.
      int o = 18 + (SIZE - 1 - y) * SIZE * 4;
      for (int x = 0; x < SIZE; x++) {
        int i = y * SIZE + x;
        // Slopes are clamped to ±2.5 before normalising, then negated so the normal tilts away
        // from rising height.
        float nx = -Math.max(-2.5f, Math.min(2.5f, dx[i] * gradientScale));
        float ny = -Math.max(-2.5f, Math.min(2.5f, dy[i] * gradientScale));
        float length = (float) StrictMath.sqrt(nx * nx + ny * ny + 1f);
        // Pixels are stored as B, G, R, A: blue holds the normal's z, green holds ny and red holds
        // nx, each mapped from [-1, 1] to [0, 255]. A flat pixel encodes as 128, 128, 255.
        tga[o++] = toByte(0.5f + 0.5f / length);
        tga[o++] = toByte(0.5f + 0.5f * ny / length);
        tga[o++] = toByte(0.5f + 0.5f * nx / length);
        // Alpha is centred on 0.5 and clamped to ±0.22, so its bytes fall between 71 and 184.
        tga[o++] = toByte(0.5f + Math.max(-0.22f, Math.min(0.22f, detail[i])));
      }
    });
    return tga;
  }

  /**
   * Pixels are evaluated independently in parallel, with u and v in [0, 1). Stamping runs
   * afterwards on one thread because it draws from a single seeded random sequence and its
   * footprints overlap.
   */
  private static float[] createHeight(Material material, int seed) {
    float[] height = new float[SIZE * SIZE];
    IntStream.range(0, SIZE).parallel().forEach(y -> {
      for (int x = 0; x < SIZE; x++) {
        float u = x / (float) SIZE;
        float v = y / (float) SIZE;
        int i = y * SIZE + x;
        height[i] = switch (material) {
          case ROCK -> rock(u, v, seed);
          case GRAVEL -> fbm(u, v, 6, 6, 0.60f, seed + 23) * 0.45f;
          case GRASS -> grassBase(u, v, seed);
          case SNOW -> fbm(u, v, 3, 5, 0.45f, seed) + 0.05f * fbm(u, v, 96, 2, 0.50f, seed + 5);
          case DUST -> dust(u, v, seed, 17, 0.16f);
          case CRACKED -> cracked(u, v, seed);
          case SEABED -> dust(u, v, seed, 8, 0.30f);
        };
      }
    });
    switch (material) {
      case GRAVEL -> stampPebbles(height, seed, 2600, 3, 22, 1.00f);
      case GRASS -> stampBlades(height, seed);
      case DUST, CRACKED, SEABED -> stampPebbles(height, seed, 350, 2, 7, 0.35f);
      default -> {
      }
    }
    return height;
  }

  /**
   * Domain-warped ridged noise in which each octave is weighted by the previous one, plus
   * sinusoidal strata and Worley crack lines. All of these are periodic on the unit square.
   */
  private static float rock(float u, float v, int seed) {
    float warpU = fbm(u, v, 3, 4, 0.50f, seed + 11) - 0.5f;
    float warpV = fbm(u, v, 3, 4, 0.50f, seed + 13) - 0.5f;
    float wu = u + warpU * 0.15f;
    float wv = v + warpV * 0.15f;
    float ridged = 0f;
    float amp = 1f;
    float max = 0f;
    float previous = 1f;
    int period = 3;
    for (int i = 0; i < 8; i++) {
      float n = noise(wu, wv, period, seed + i * 131);
      // This folds noise so that mid values become peaks: n = 0.5 gives 1, and n = 0 or 1 gives 0.
      n = 1f - Math.abs(2f * n - 1f);
      n = n * n * previous;
      previous = Math.max(0f, Math.min(1f, n * 2f));
      ridged += n * amp;
      max += amp;
      amp *= 0.58f;
      period *= 2;
    }
    ridged /= max;
    // The integer factors 9 and 2 keep the bands periodic in u and v. warpU is itself periodic, so
    // the phase term tiles too.
    float strata = (float) StrictMath.sin(6.283185307179586 * (9f * wv + 2f * wu) + 14f * warpU) * 0.5f + 0.5f;
    float[] crust = worley(u + warpU * 0.30f, v + warpV * 0.30f, 5, seed + 3);
    // This is near 0 where the two nearest feature points are about equally far, which is along
    // cell borders.
    float crack = smoothStep(0f, 0.035f, crust[1] - crust[0]);
    float crackMask = smoothStep(0.45f, 0.60f, fbm(u, v, 4, 2, 0.5f, seed + 19));
    // Cracks only darken where crackMask is high, and by at most 30%.
    return (ridged * 0.80f + strata * 0.12f + crust[2] * 0.08f) * (1f - (1f - crack) * crackMask * 0.30f);
  }

  private static float grassBase(float u, float v, int seed) {
    float warpU = fbm(u, v, 4, 3, 0.50f, seed + 45) - 0.5f;
    float warpV = fbm(u, v, 4, 3, 0.50f, seed + 47) - 0.5f;
    float wu = u + warpU * 0.12f;
    float wv = v + warpV * 0.12f;
    float tuftA = smoothStep(0.40f, 0.62f, fbm(wu, wv, 7, 4, 0.55f, seed + 49));
    float tuftB = smoothStep(0.42f, 0.64f, fbm(wu, wv, 19, 3, 0.60f, seed + 50));
    float tufts = tuftA * 0.55f + tuftB * 0.45f;
    return tufts * 0.70f + 0.50f * fbm(u, v, 5, 4, 0.55f, seed + 43) + 0.20f * fbm(u, v, 96, 3, 0.60f, seed + 41);
  }

  /**
   * ripples must be an integer for the wind sine to repeat across u. scour fades the ripples in
   * and out.
   */
  private static float dust(float u, float v, int seed, int ripples, float ripple) {
    float warp = fbm(u, v, 3, 4, 0.50f, seed + 51);
    float scour = smoothStep(0.35f, 0.65f, fbm(u, v, 4, 3, 0.50f, seed + 57));
    float wind = (float) StrictMath.sin(6.283185307179586 * (ripples * u + 3f * v) + 11f * warp) * 0.5f + 0.5f;
    return ripple * wind * scour + (1f - ripple * 0.5f) * fbm(u, v, 6, 7, 0.60f, seed + 53);
  }

  private static float cracked(float u, float v, int seed) {
    float warpU = fbm(u, v, 5, 4, 0.55f, seed + 61) - 0.5f;
    float warpV = fbm(u, v, 5, 4, 0.55f, seed + 63) - 0.5f;
    float[] crack = worley(u + warpU * 0.12f, v + warpV * 0.12f, 8, seed + 67);
    // Separation drops to zero on the border between two Worley cells. broken zeroes the height
    // there, and curl lowers it gently nearer the border.
    float separation = crack[1] - crack[0];
    float broken = smoothStep(0f, 0.045f, separation);
    float curl = smoothStep(0f, 0.45f, separation);
    return broken * (0.55f + crack[2] * 0.20f - curl * 0.12f) + 0.45f * fbm(u, v, 12, 6, 0.60f, seed + 71);
  }

  private static void stampPebbles(float[] height, int seed, int count, int minRadius, int maxRadius, float amount) {
    // The generator is seeded from seed alone, so a given seed always stamps the same pebbles.
    SplittableRandom random = new SplittableRandom(31L * seed + 7L);
    for (int pebble = 0; pebble < count; pebble++) {
      float cx = random.nextFloat() * SIZE;
      float cy = random.nextFloat() * SIZE;
      float t = random.nextFloat();
      // The cube biases radii toward the minimum: t = 0.5 gives 3 + 19 × 0.125 ≈ 5.4 for GRAVEL.
      float radius = minRadius + (maxRadius - minRadius) * t * t * t;
      float squash = 0.7f + random.nextFloat() * 0.6f;
      float rotation = random.nextFloat() * (float) StrictMath.PI;
      float cosine = (float) StrictMath.cos(rotation);
      float sine = (float) StrictMath.sin(rotation);
      float hardness = (0.35f + 0.65f * random.nextFloat()) * amount * (0.5f + 0.5f * radius / maxRadius);
      // The longer semi-axis is radius / squash, and squash is at least 0.7, so 1.45 × radius
      // covers every ellipse.
      int pad = (int) Math.ceil(radius * 1.45f);
      int y0 = (int) cy;
      int x0 = (int) cx;
      for (int y = -pad; y <= pad; y++) {
        for (int x = -pad; x <= pad; x++) {
          float px = x0 + x + 0.5f - cx;
          float py = y0 + y + 0.5f - cy;
          // The pixel centre is rotated into the ellipse frame, with semi-axes radius × squash and
          // radius / squash.
          float ox = (px * cosine + py * sine) / (radius * squash);
          float oy = (-px * sine + py * cosine) / (radius / squash);
          float distance = ox * ox + oy * oy;
          if (distance < 1f) {
            int index = ((y0 + y) & MASK) * SIZE + ((x0 + x) & MASK);
            float value = (float) StrictMath.sqrt(1f - distance) * hardness + 0.15f * amount;
            // Taking the max lets overlapping pebbles merge instead of stacking.
            height[index] = Math.max(height[index], value);
          }
        }
      }
    }
  }

  private static void stampBlades(float[] height, int seed) {
    SplittableRandom random = new SplittableRandom(131L * seed + 3L);
    // Each blade is a curved walk of 7 to 20 unit steps, with a Gaussian heading around 1.1
    // radians. Its deposit grows toward the tip.
    for (int blade = 0; blade < 90_000; blade++) {
      float x = random.nextFloat() * SIZE;
      float y = random.nextFloat() * SIZE;
      float angle = (float) (1.1 + random.nextGaussian() * 0.7);
      float curvature = (float) random.nextGaussian() * 0.06f;
      int steps = 7 + random.nextInt(14);
      float length = 0.35f + random.nextFloat() * 0.65f;
      for (int step = 0; step < steps; step++) {
        float amount = length * (0.35f + 0.65f * step / steps);
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        float fx = x - ix;
        float fy = y - iy;
        // The bilinear weights spread each step over four pixels, and the weights sum to the
        // step's amount.
        splat(height, ix, iy, amount * (1f - fx) * (1f - fy));
        splat(height, ix + 1, iy, amount * fx * (1f - fy));
        splat(height, ix, iy + 1, amount * (1f - fx) * fy);
        splat(height, ix + 1, iy + 1, amount * fx * fy);
        angle += curvature;
        x += (float) StrictMath.cos(angle);
        y += (float) StrictMath.sin(angle);
      }
    }
  }

  private static void splat(float[] height, int x, int y, float value) {
    int index = (y & MASK) * SIZE + (x & MASK);
    // A pixel only rises when value exceeds half its height. Repeated splats of the same value
    // settle at 2 × value rather than growing without bound.
    height[index] = Math.max(height[index], height[index] * 0.50f + value);
  }

  /**
   * width and height are written as 16-bit little-endian values, so the header only holds sizes up
   * to 65535. argb needs at least width × height entries.
   */
  static byte[] encodeTga(int[] argb, int width, int height) {
    byte[] tga = new byte[18 + width * height * 4];
    tga[2] = 2;
    tga[12] = (byte) width;
    tga[13] = (byte) (width >> 8);
    tga[14] = (byte) height;
    tga[15] = (byte) (height >> 8);
    tga[16] = 32;
    tga[17] = 8;
    IntStream.range(0, height).parallel().forEach(y -> {
      int o = 18 + (height - 1 - y) * width * 4;
      for (int x = 0; x < width; x++) {
        int p = argb[y * width + x];
        // Each ARGB int is written low byte first, giving B, G, R, A.
        tga[o++] = (byte) p;
        tga[o++] = (byte) (p >> 8);
        tga[o++] = (byte) (p >> 16);
        tga[o++] = (byte) (p >>> 24);
      }
    });
    return tga;
  }

  static float tileableNoise(float u, float v, int period, int octaves, float gain, int seed) {
    return fbm(u, v, period, octaves, gain, seed);
  }

  /**
   * period doubles every octave, so each octave still tiles on the unit square. Dividing by the
   * summed amplitudes keeps the result in [0, 1]; for example, gain 0.5 over three octaves divides
   * by 1.75.
   */
  private static float fbm(float u, float v, int period, int octaves, float gain, int seed) {
    float value = 0f;
    float amplitude = 1f;
    float max = 0f;
    for (int octave = 0; octave < octaves; octave++) {
      value += noise(u, v, period, seed + octave * 101) * amplitude;
      max += amplitude;
      amplitude *= gain;
      period *= 2;
    }
    return value / max;
  }

  /**
   * This is gradient noise with quintic fade curves. Lattice corners are wrapped with
   * floorMod(period), so u and u + 1 give the same value.
   */
  private static float noise(float u, float v, int period, int seed) {
    float x = u * period;
    float y = v * period;
    int x0 = (int) Math.floor(x);
    int y0 = (int) Math.floor(y);
    float tx = x - x0;
    float ty = y - y0;
    float sx = tx * tx * tx * (tx * (tx * 6f - 15f) + 10f);
    float sy = ty * ty * ty * (ty * (ty * 6f - 15f) + 10f);
    int xa = Math.floorMod(x0, period);
    int xb = Math.floorMod(x0 + 1, period);
    int ya = Math.floorMod(y0, period);
    int yb = Math.floorMod(y0 + 1, period);
    float a = gradient(xa, ya, seed, tx, ty);
    float b = gradient(xb, ya, seed, tx - 1f, ty);
    float c = gradient(xa, yb, seed, tx, ty - 1f);
    float d = gradient(xb, yb, seed, tx - 1f, ty - 1f);
    float top = a * (1f - sx) + b * sx;
    float bottom = c * (1f - sx) + d * sx;
    // The interpolated value is scaled and offset around 0.5, then clamped to [0, 1].
    return Math.max(0f, Math.min(1f, (top * (1f - sy) + bottom * sy) * 0.7071f + 0.5f));
  }

  private static float gradient(int x, int y, int seed, float dx, float dy) {
    // hash returns [0, 1), so the angle covers a full turn. The result is the dot product of that
    // unit gradient with the corner offset.
    float angle = hash(x, y, seed) * 6.2831855f;
    return (float) StrictMath.cos(angle) * dx + (float) StrictMath.sin(angle) * dy;
  }

  /**
   * Returns the nearest and second-nearest feature-point distances, plus a hash of the nearest
   * cell. Cell indices are wrapped for hashing while positions stay unwrapped, so distances are
   * continuous across the tile edge. Only the 3×3 neighbouring cells are searched.
   */
  private static float[] worley(float u, float v, int cells, int seed) {
    float x = (u - (float) Math.floor(u)) * cells;
    float y = (v - (float) Math.floor(v)) * cells;
    int cx = (int) x;
    int cy = (int) y;
    float first = Float.MAX_VALUE;
    float second = Float.MAX_VALUE;
    float edge = 0f;
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        int ix = Math.floorMod(cx + dx, cells);
        int iy = Math.floorMod(cy + dy, cells);
        float px = cx + dx + hash(ix, iy, seed);
        float py = cy + dy + hash(ix, iy, seed + 1);
        float distance = (float) StrictMath.sqrt((px - x) * (px - x) + (py - y) * (py - y));
        if (distance < first) {
          second = first;
          first = distance;
          edge = hash(ix, iy, seed + 2);
        } else if (distance < second) {
          second = distance;
        }
      }
    }
    return new float[]{first, second, edge};
  }

  private static float hash(int x, int y, int seed) {
    // Java int multiplication wraps modulo 2^32. The low 24 bits of the mixed value become a float
    // in [0, 1).
    int h = x * 0x9E3779B1 + y * 0x85EBCA77 + seed * 0xC2B2AE3D;
    h ^= h >>> 15;
    h *= 0x2C1B3C6D;
    h ^= h >>> 12;
    h *= 0x297A2D39;
    h ^= h >>> 15;
    return (h & 0xFFFFFF) / 16777216f;
  }

  private static float smoothStep(float a, float b, float value) {
    float t = Math.max(0f, Math.min(1f, (value - a) / (b - a)));
    return t * t * (3f - 2f * t);
  }

  /**
   * A separable box blur with radius 20 averages 41 samples per axis using sliding sums that wrap
   * at the edges. The output is the input minus that local mean.
   */
  private static float[] highPass(float[] input, int radius) {
    float[] horizontal = new float[input.length];
    float[] output = new float[input.length];
    int samples = 2 * radius + 1;
    IntStream.range(0, SIZE).parallel().forEach(y -> {
      float sum = 0f;
      for (int x = -radius; x <= radius; x++) {
        // The window for x = 0 spans -radius..radius. Each step then adds the entering sample and
        // removes the leaving one.
        sum += input[y * SIZE + (x & MASK)];
      }
      for (int x = 0; x < SIZE; x++) {
        horizontal[y * SIZE + x] = sum / samples;
        sum += input[y * SIZE + ((x + radius + 1) & MASK)] - input[y * SIZE + ((x - radius) & MASK)];
      }
    });
    IntStream.range(0, SIZE).parallel().forEach(x -> {
      float sum = 0f;
      for (int y = -radius; y <= radius; y++) {
        sum += horizontal[(y & MASK) * SIZE + x];
      }
      for (int y = 0; y < SIZE; y++) {
        output[y * SIZE + x] = input[y * SIZE + x] - sum / samples;
        sum += horizontal[((y + radius + 1) & MASK) * SIZE + x] - horizontal[((y - radius) & MASK) * SIZE + x];
      }
    });
    return output;
  }

  /**
   * Shifts the values to zero mean and scales them to the requested standard deviation,
   * accumulating in double. A constant input becomes all zeros.
   */
  private static void scaleToDeviation(float[] input, float deviation) {
    double mean = 0;
    for (float value : input) {
      mean += value;
    }
    mean /= input.length;
    double variance = 0;
    for (float value : input) {
      variance += (value - mean) * (value - mean);
    }
    float current = (float) StrictMath.sqrt(variance / input.length);
    float scale = current > 0 ? deviation / current : 0;
    for (int i = 0; i < input.length; i++) {
      input[i] = (float) ((input[i] - mean) * scale);
    }
  }

  private static float squareSum(float[] values) {
    double total = 0;
    for (float value : values) {
      total += value * value;
    }
    return (float) total;
  }

  private static byte toByte(float value) {
    // Values above 127 become negative bytes, but their bit pattern is still the intended unsigned
    // 0–255.
    return (byte) Math.max(0, Math.min(255, Math.round(value * 255f)));
  }
}
