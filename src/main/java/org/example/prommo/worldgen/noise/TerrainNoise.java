package org.example.prommo.worldgen.noise;

/**
 * Seeded 2D gradient noise for the terrain generators. Every value is computed from the seed and
 * the coordinates alone (the only tables are the fixed sixteen gradients, filled once; no caches), so
 * the same seed always gives the same terrain and the methods are safe to call from several
 * chunk-generation threads at once.
 */
public final class TerrainNoise {

    /**
     * Stretch applied before tanh. The fractal sum clusters around 0; with 3.6 the result is close
     * to evenly spread over (0,1) for any octave count, so a threshold t is met by about a fraction
     * t of the columns (0.33 by about a third), and values below 0.01 or above 0.99 stay rare
     * (about 4 in 10,000 columns each).
     */
    private static final double CONTRAST = 3.6;

    /** Sixteen unit gradients evenly spaced around the circle; a lattice point's hash picks one. */
    private static final double[] GRAD_X = new double[16];
    private static final double[] GRAD_Z = new double[16];

    static {
        for (int i = 0; i < 16; i++) {
            // The step is 2π/16, i.e. 22.5 degrees, so i = 4 gives (0, 1) and i = 8 gives (-1, 0).
            double angle = i * (Math.PI * 2.0 / 16.0);
            GRAD_X[i] = Math.cos(angle);
            GRAD_Z[i] = Math.sin(angle);
        }
    }

    private TerrainNoise() {
    }

    /**
     * Fractal noise in [0,1] for heights and masks. {@code scale} is the feature size in blocks of
     * the first octave; each further octave doubles the frequency and halves the weight.
     */
    public static double height01(long seed, double x, double z, double scale, int octaves) {
        // scale must be non-zero; at 0 the frequency is infinite and the result is not a number.
        double frequency = 1.0 / scale;
        double amplitude = 1.0;
        double sum = 0.0;
        double weight = 0.0;
        // octaves must be at least 1: with none, sum and weight stay 0 and 0/0 makes the result
        // NaN.
        for (int octave = 0; octave < octaves; octave++) {
            // Each octave gets its own seed so the layers are not aligned copies of each other.
            long octaveSeed = mix(seed + octave * 0x9E3779B97F4A7C15L);
            sum += gradient(octaveSeed, x * frequency, z * frequency) * amplitude;
            // For 3 octaves the weight is 1 + 0.25 + 0.0625 = 1.3125, so the sum is divided by
            // about 1.146.
            weight += amplitude * amplitude;
            amplitude *= 0.5;
            frequency *= 2.0;
        }
        // Dividing by the root of the summed squared weights keeps the spread the same for any
        // octave count; tanh then maps the sum smoothly into (0,1) without flat clipped areas.
        double n = sum / Math.sqrt(weight);
        return 0.5 + 0.5 * Math.tanh(n * CONTRAST);
    }

    /** Broad, smooth noise in [0,1] for biome regions: two octaves at feature size {@code scale}. */
    public static double biome01(long seed, double x, double z, double scale) {
        // The XOR gives biome noise a different seed than height noise built from the same seed,
        // so biome borders do not follow the terrain.
        return height01(seed ^ 0x6A09E667F3BCC909L, x, z, scale, 2);
    }

    /** Classic 2D gradient noise with quintic fade; the gradient per lattice point comes from a hash. */
    private static double gradient(long seed, double x, double z) {
        // floor, not a cast, so negative coordinates go to the lower lattice point: (long) -0.5 is
        // 0, but floor gives -1.
        double fx = Math.floor(x);
        double fz = Math.floor(z);
        long ix = (long) fx;
        long iz = (long) fz;
        double dx = x - fx;
        double dz = z - fz;

        double n00 = dot(seed, ix, iz, dx, dz);
        double n10 = dot(seed, ix + 1, iz, dx - 1.0, dz);
        double n01 = dot(seed, ix, iz + 1, dx, dz - 1.0);
        double n11 = dot(seed, ix + 1, iz + 1, dx - 1.0, dz - 1.0);

        // fade(0) = 0, fade(0.5) = 0.5 and fade(1) = 1, with zero slope and curvature at both
        // ends, so cells join without visible creases.
        double u = fade(dx);
        double v = fade(dz);
        double a = n00 + u * (n10 - n00);
        double b = n01 + u * (n11 - n01);
        return a + v * (b - a);
    }

    /** Dot product of the lattice point's unit gradient with the offset to the sample point. */
    private static double dot(long seed, long ix, long iz, double dx, double dz) {
        long h = mix(seed ^ mix(ix * 0x632BE59BD9B4E019L + iz * 0x85157AF5L));
        // The unsigned shift keeps only the top 4 bits, so g is always 0 to 15 and never negative.
        int g = (int) (h >>> 60);
        return GRAD_X[g] * dx + GRAD_Z[g] * dz;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /** SplitMix64 finaliser: spreads every input bit over the whole result. */
    private static long mix(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
