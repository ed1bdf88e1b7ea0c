/*
 * Chunk generator for an End-style world. Solid end stone is laid only within a disc around the
 * origin, and noise-driven End biomes are placed outside an inner radius. Each generateNoise call
 * reads its shape from the plugin config, or uses built-in defaults when no config can be found.
 * The biome provider is built per world from that world's seed, so the same seed gives the same
 * biome layout. Vanilla noise and bedrock are turned off, while surface, decoration, mobs and
 * structures stay on.
 */
package org.example.prommo.world;

import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.noise.PerlinOctaveGenerator;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OldEndGenerator extends ChunkGenerator {

    private final ProMMOPlugin plugin;

    public OldEndGenerator() {
        // The no-argument form leaves plugin null, so the config is looked up lazily through
        // configOrFallback.
        this(null);
    }

    public OldEndGenerator(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    private org.bukkit.configuration.file.FileConfiguration configOrFallback() {
        if (plugin != null) {
            return plugin.getConfig();
        }
        // Looked up on each call. When this gives no plugin, callers fall back to their hard-coded
        // defaults.
        ProMMOPlugin p = (ProMMOPlugin) ProMMOPlugin.getPlugin(ProMMOPlugin.class);
        return p != null ? p.getConfig() : null;
    }

    @Override
    public @Nullable BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        return new EndBiomeProvider(worldInfo.getSeed(), configOrFallback());
    }

    private static class EndBiomeProvider extends BiomeProvider {
        private final PerlinOctaveGenerator noiseGen;
        private final List<Biome> endBiomes = List.of(
                Biome.THE_END, Biome.END_HIGHLANDS, Biome.END_MIDLANDS, Biome.END_BARRENS, Biome.SMALL_END_ISLANDS);
        private final double outerIslandStart;
        private final double highlandsThreshold, midlandsThreshold, barrensThreshold;

        public EndBiomeProvider(long seed, @Nullable org.bukkit.configuration.file.FileConfiguration config) {
            // Three noise octaves seeded from the world seed; the scale is applied to x and z
            // before sampling.
            this.noiseGen = new PerlinOctaveGenerator(new Random(seed), 3);
            double scale = config != null ? config.getDouble("old_end_generator.biome_scale", 0.01) : 0.01;
            this.noiseGen.setScale(scale);
            this.outerIslandStart = config != null
                    ? config.getDouble("old_end_generator.outer_island_start", 300.0)
                    : 300.0;
            this.highlandsThreshold = config != null
                    ? config.getDouble("old_end_generator.biome_thresholds.highlands", 0.4)
                    : 0.4;
            this.midlandsThreshold = config != null
                    ? config.getDouble("old_end_generator.biome_thresholds.midlands", 0.1)
                    : 0.1;
            this.barrensThreshold = config != null
                    ? config.getDouble("old_end_generator.biome_thresholds.barrens", -0.2)
                    : -0.2;
        }

        @Override
        public @NotNull Biome getBiome(@NotNull WorldInfo worldInfo, int x, int y, int z) {
            // The long casts stop x*x from overflowing int at large coordinates. For example, x =
            // 50000 gives 2.5e9, which is above Integer.MAX_VALUE.
            double distance = Math.sqrt((long) x * x + (long) z * z);
            // Everything inside this radius (300 blocks by default) is plain THE_END, whatever the
            // noise says.
            if (distance < outerIslandStart) {
                return Biome.THE_END;
            }
            double noise = noiseGen.noise(x, z, 0.5, 0.5);
            // The thresholds are checked from highest to lowest. With the defaults, noise 0.25
            // fails > 0.4 and passes > 0.1, so it gives END_MIDLANDS; anything at or below -0.2
            // gives SMALL_END_ISLANDS.
            if (noise > highlandsThreshold) {
                return Biome.END_HIGHLANDS;
            }
            if (noise > midlandsThreshold) {
                return Biome.END_MIDLANDS;
            }
            if (noise > barrensThreshold) {
                return Biome.END_BARRENS;
            }
            return Biome.SMALL_END_ISLANDS;
        }

        @Override
        public @NotNull List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
            return endBiomes;
        }
    }

    @Override
    public void generateNoise(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull ChunkGenerator.ChunkData chunkData) {
        org.bukkit.configuration.file.FileConfiguration config = configOrFallback();
        int mainIslandRadius =
                config != null ? config.getInt("old_end_generator.main_island_radius", 200) : 200;
        int islandYBase =
                config != null ? config.getInt("old_end_generator.island_y_base", 50) : 50;
        double islandYHeight =
                config != null ? config.getDouble("old_end_generator.island_y_height", 15.0) : 15.0;

        // The chunk coordinates are scaled by 16 as a rough distance check. With radius 200, chunk
        // (15,0) comes to 240, which is within 250, and is built; chunk (16,0) comes to 256 and is
        // skipped entirely.
        double distance = Math.sqrt((long) chunkX * chunkX + (long) chunkZ * chunkZ) * 16;
        if (distance > mainIslandRadius + 50) {
            return;
        }

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int blockX = (chunkX * 16) + x;
                int blockZ = (chunkZ * 16) + z;
                double blockDist = Math.sqrt((long) blockX * blockX + (long) blockZ * blockZ);

                // The exact radius check is made per column, so columns at the edge of a kept
                // chunk can still stay empty.
                if (blockDist > mainIslandRadius) {
                    continue;
                }
                // The height shrinks linearly toward the edge. With the defaults, the centre
                // column fills y 50 to 79, which is 30 blocks. At distance 100 out of 200 the
                // limit is 7.5, cut to 7, so it fills y 50 to 71. At the rim there are still 15
                // blocks.
                double heightLimit = islandYHeight * (1 - (blockDist / mainIslandRadius));
                for (int y = islandYBase; y < islandYBase + 15 + (int) heightLimit; y++) {
                    chunkData.setBlock(x, y, z, Material.END_STONE);
                }
            }
        }
    }

    @Override
    public boolean shouldGenerateNoise() {
        // With vanilla noise off, generateNoise above supplies all of the terrain.
        return false;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return true;
    }

    @Override
    public boolean shouldGenerateBedrock() {
        return false;
    }

    @Override
    public boolean shouldGenerateCaves() {
        // Caves are off here, so the island stays solid, unlike the nether generator.
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return true;
    }

    @Override
    public boolean shouldGenerateMobs() {
        return true;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return true;
    }
}
