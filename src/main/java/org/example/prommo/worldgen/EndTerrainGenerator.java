/*
 * Builds End terrain as scattered floating islands. A low-frequency mask noise decides for each
 * column whether an island exists there, and a second height noise places the island's top around
 * a base height. The mask's excess over the cutoff sets how far the column hangs below that top,
 * and a single obsidian block caps the bottom. The biome provider reports THE_END at every
 * position.
 */
package org.example.prommo.worldgen;

import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeParameterPoint;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.worldgen.noise.TerrainNoise;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * End-specific terrain generation: sparse floating islands with obsidian bases.
 */
public final class EndTerrainGenerator {

    private EndTerrainGenerator() {
    }

    public static void generateNoise(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull ChunkGenerator.ChunkData chunkData,
            @NotNull WorldGenTerrainPreset settings
    ) {
        // XORing with a fixed constant gives the End its own noise, so its islands do not follow
        // the overworld heights that use the raw seed.
        long seed = worldInfo.getSeed() ^ 0xE0D1A55EL;
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight();
        // Keeps the island centre at least 12 blocks above the world floor, even when the preset's
        // base height is lower.
        int centerY = Math.max(minY + 12, settings.baseHeight());
        int maxSurface = maxY - 10;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = chunkX * 16 + x;
                int wz = chunkZ * 16 + z;

                // Most columns remain void space; a few become drifting islands.
                double islandMask = TerrainNoise.height01(seed ^ 0x31AB89CDL, wx, wz, 210.0, 3);
                // 0.39 is the cutoff: columns below it stay empty. The same value is subtracted
                // for thickness, so a column right at an island edge is 16 blocks thick.
                if (islandMask < 0.39) {
                    continue;
                }
                double h01 = TerrainNoise.height01(seed, wx, wz, Math.max(60.0, settings.heightNoiseScale()), 4);
                // (h01 − 0.5) × 2 centres the noise on zero and scales the variation, which has a
                // floor of 8 blocks; for example, h01 0.75 with variation 20 gives centerY +
                // round(0.5 × 20) = centerY + 10.
                int surfaceY = centerY + (int) Math.round((h01 - 0.5) * 2.0 * Math.max(8.0, settings.heightVariation()));
                surfaceY = Math.max(minY + 8, Math.min(maxSurface, surfaceY));

                // Columns are thicker where the mask is stronger; for example, mask 0.64 gives 16
                // + round(0.25 × 40) = 26 blocks.
                int thickness = 16 + (int) Math.round((islandMask - 0.39) * 40.0);
                // Clamped so the island bottom never reaches the world's lowest Y.
                int bottomY = Math.max(minY + 1, surfaceY - thickness);
                for (int y = bottomY; y <= surfaceY; y++) {
                    if (y == bottomY) {
                        chunkData.setBlock(x, y, z, Material.OBSIDIAN);
                    } else {
                        chunkData.setBlock(x, y, z, Material.END_STONE);
                    }
                }
            }
        }
    }

    @Nullable
    public static BiomeProvider createBiomeProvider() {
        return new BiomeProvider() {
            @NotNull
            @Override
            public Biome getBiome(@NotNull WorldInfo worldInfo, int x, int y, int z) {
                return Biome.THE_END;
            }

            @NotNull
            @Override
            public Biome getBiome(
                    @NotNull WorldInfo worldInfo,
                    int x,
                    int y,
                    int z,
                    @NotNull BiomeParameterPoint point
            ) {
                return Biome.THE_END;
            }

            @NotNull
            @Override
            public List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
                return List.of(Biome.THE_END, Biome.END_HIGHLANDS, Biome.END_MIDLANDS, Biome.SMALL_END_ISLANDS);
            }
        };
    }
}
