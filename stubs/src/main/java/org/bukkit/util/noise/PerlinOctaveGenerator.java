// Part of the stand-in for the Paper server.
package org.bukkit.util.noise;

import java.util.Random;

/**
 * Octaves of Perlin gradient noise, each with its own permutation and offset drawn from the given
 * random. Coordinates are multiplied by the scale first; each octave then multiplies the frequency
 * and the amplitude of the one before by the factors passed to {@code noise}. Values of one octave
 * lie in about [-1, 1].
 */
public class PerlinOctaveGenerator {

    private final Octave[] octaves;
    private double xScale = 1.0;
    private double yScale = 1.0;
    private double zScale = 1.0;

    public PerlinOctaveGenerator(Random random, int octaveCount) {
        octaves = new Octave[octaveCount];
        for (int i = 0; i < octaveCount; i++) {
            octaves[i] = new Octave(random);
        }
    }

    /** Sets the factor every coordinate is multiplied by. */
    public void setScale(double scale) {
        xScale = scale;
        yScale = scale;
        zScale = scale;
    }

    /** Two-dimensional noise: {@link #noise(double, double, double, double, double)} at z = 0. */
    public double noise(double x, double y, double frequency, double amplitude) {
        return noise(x, y, 0.0, frequency, amplitude);
    }

    /**
     * The sum of the octaves at this point.
     *
     * @param frequency how much each octave multiplies the frequency of the one before
     * @param amplitude how much each octave multiplies the amplitude of the one before
     */
    public double noise(double x, double y, double z, double frequency, double amplitude) {
        // Bukkit also has a normalized form that divides by the summed amplitudes; this stub has
        // none, so several octaves can give values well outside [-1, 1].
        double result = 0.0;
        double octaveFrequency = 1.0;
        double octaveAmplitude = 1.0;
        x *= xScale;
        y *= yScale;
        z *= zScale;
        for (Octave octave : octaves) {
            result += octave.noise(x * octaveFrequency, y * octaveFrequency, z * octaveFrequency) * octaveAmplitude;
            octaveFrequency *= frequency;
            octaveAmplitude *= amplitude;
        }
        return result;
    }

    /** One layer of Perlin noise: a shuffled permutation of 0..255 and a random offset. */
    private static final class Octave {

        private final int[] permutation = new int[512];
        private final double offsetX;
        private final double offsetY;
        private final double offsetZ;

        Octave(Random random) {
            offsetX = random.nextDouble() * 256.0;
            offsetY = random.nextDouble() * 256.0;
            offsetZ = random.nextDouble() * 256.0;
            for (int i = 0; i < 256; i++) {
                permutation[i] = i;
            }
            for (int i = 255; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = permutation[i];
                permutation[i] = permutation[j];
                permutation[j] = swap;
            }
            System.arraycopy(permutation, 0, permutation, 256, 256);
        }

        double noise(double x, double y, double z) {
            x += offsetX;
            y += offsetY;
            z += offsetZ;
            double floorX = Math.floor(x);
            double floorY = Math.floor(y);
            double floorZ = Math.floor(z);
            int cellX = (int) floorX & 255;
            int cellY = (int) floorY & 255;
            int cellZ = (int) floorZ & 255;
            x -= floorX;
            y -= floorY;
            z -= floorZ;
            double u = fade(x);
            double v = fade(y);
            double w = fade(z);

            int a = permutation[cellX] + cellY;
            int aa = permutation[a] + cellZ;
            int ab = permutation[a + 1] + cellZ;
            int b = permutation[cellX + 1] + cellY;
            int ba = permutation[b] + cellZ;
            int bb = permutation[b + 1] + cellZ;

            return lerp(w,
                    lerp(v,
                            lerp(u, grad(permutation[aa], x, y, z), grad(permutation[ba], x - 1, y, z)),
                            lerp(u, grad(permutation[ab], x, y - 1, z), grad(permutation[bb], x - 1, y - 1, z))),
                    lerp(v,
                            lerp(u, grad(permutation[aa + 1], x, y, z - 1), grad(permutation[ba + 1], x - 1, y, z - 1)),
                            lerp(u, grad(permutation[ab + 1], x, y - 1, z - 1), grad(permutation[bb + 1], x - 1, y - 1, z - 1))));
        }

        /** 6t^5 - 15t^4 + 10t^3: smooth at both ends of a cell. */
        private static double fade(double t) {
            return t * t * t * (t * (t * 6 - 15) + 10);
        }

        private static double lerp(double t, double from, double to) {
            return from + t * (to - from);
        }

        /** The dot product of the offset with one of twelve edge gradients picked by the hash. */
        private static double grad(int hash, double x, double y, double z) {
            int h = hash & 15;
            double u = h < 8 ? x : y;
            double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
            return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
        }
    }
}
