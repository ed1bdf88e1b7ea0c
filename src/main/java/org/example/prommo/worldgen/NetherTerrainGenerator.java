/*
 * Fills each Nether column between a bedrock floor at the world's minimum Y and a bedrock roof
 * three blocks below the maximum. Netherrack rises to a noise-shaped surface around a floor
 * height. Where a separate mask noise is low, the surface turns to basalt over blackstone, and the
 * open space up to just under the floor height fills with lava. Biomes come from a third noise
 * sampled only by x and z, so they do not follow the terrain shape.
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
 * Nether-specific terrain generation: broad caverns, lava seas with basalt shores,
 * and noise-shaped floors.
 */
public final class NetherTerrainGenerator {

    private NetherTerrainGenerator() {
    }

    public static void generateNoise(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull ChunkGenerator.ChunkData chunkData,
            @NotNull WorldGenTerrainPreset settings
    ) {
        long seed = worldInfo.getSeed() ^ 0x0ddb1a5eL;
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight();
        // The floor sits 16 blocks below the preset's base height but never closer than 8 blocks
        // to the bottom; lava seas fill up to two blocks below it.
        int floor = Math.max(minY + 8, settings.baseHeight() - 16);
        int ceiling = maxY - 3;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = chunkX * 16 + x;
                int wz = chunkZ * 16 + z;
                double h01 = TerrainNoise.height01(seed, wx, wz,
                        Math.max(48.0, settings.heightNoiseScale() * 0.72), 4);
                // Variation is 80% of the preset value with a 6-block minimum; for example, floor
                // 48, h01 0.25 and variation 20 give 48 + round(−0.5 × 16) = 40.
                int surfaceY = floor + (int) Math.round((h01 - 0.5) * 2.0 * Math.max(6.0, settings.heightVariation() * 0.8));
                surfaceY = Math.max(minY + 4, Math.min(maxY - 8, surfaceY));

                double lavaMask = TerrainNoise.height01(seed ^ 0x91A2C3D4L, wx, wz, 110.0, 3);
                int lavaLevel = floor - 2;
                // A mask below 0.33 turns this column into lava-sea shore: a basalt top,
                // blackstone beneath it and lava above.
                boolean lavaSea = lavaMask < 0.33;

                chunkData.setBlock(x, minY, z, Material.BEDROCK);
                chunkData.setBlock(x, ceiling, z, Material.BEDROCK);
                for (int y = minY + 1; y < ceiling; y++) {
                    if (y <= surfaceY) {
                        if (y == surfaceY) {
                            chunkData.setBlock(x, y, z, lavaSea ? Material.BASALT : Material.NETHERRACK);
                        } else if (y >= surfaceY - 3) {
                            chunkData.setBlock(x, y, z, lavaSea ? Material.BLACKSTONE : Material.NETHERRACK);
                        } else {
                            chunkData.setBlock(x, y, z, Material.NETHERRACK);
                        }
                    } else if (lavaSea && y <= lavaLevel) {
                        chunkData.setBlock(x, y, z, Material.LAVA);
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
            public Biome getBiome(@NotNull WorldInfo info, int x, int y, int z) {
                return pickNetherBiome(info.getSeed(), x, z);
            }

            @NotNull
            @Override
            public Biome getBiome(
                    @NotNull WorldInfo info,
                    int x,
                    int y,
                    int z,
                    @NotNull BiomeParameterPoint point
            ) {
                return pickNetherBiome(info.getSeed(), x, z);
            }

            @NotNull
            @Override
            public List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
                return List.of(
                        Biome.NETHER_WASTES,
                        Biome.BASALT_DELTAS,
                        Biome.CRIMSON_FOREST,
                        Biome.WARPED_FOREST,
                        Biome.SOUL_SAND_VALLEY
                );
            }
        };
    }

    /**
     * Bands of one noise value pick the biome: below 0.22 basalt deltas, then soul sand valley to
     * 0.42, nether wastes to 0.62, crimson forest to 0.80, and warped forest above that. For
     * example, 0.5 gives NETHER_WASTES. Y plays no part in the choice.
     */
    private static Biome pickNetherBiome(long seed, int x, int z) {
        double n = TerrainNoise.biome01(seed ^ 0x55667788L, x, z, 190.0);
        if (n < 0.22) {
            return Biome.BASALT_DELTAS;
        }
        if (n < 0.42) {
            return Biome.SOUL_SAND_VALLEY;
        }
        if (n < 0.62) {
            return Biome.NETHER_WASTES;
        }
        if (n < 0.80) {
            return Biome.CRIMSON_FOREST;
        }
        return Biome.WARPED_FOREST;
    }
}
