/*
 * Shapes overworld terrain one column at a time. surfaceYAt combines a main height noise, an
 * optional continental noise and an optional river cut, then raises and clamps the result.
 * generateNoise picks each column's biome from that height, and fillColumn stacks bedrock,
 * deepslate or stone, biome-specific subsoil and a surface block. topPackFor chooses surface and
 * subsoil per biome, often by altitude and a patch noise, and alpine biomes get a noise-mixed soil
 * and stone layer just below. The biome provider recomputes the same height, so the biomes it
 * reports match the built columns.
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

public final class OverworldTerrainGenerator {

    private OverworldTerrainGenerator() {
    }

    /**
     * Terrain surface Y for one overworld column (same math as {@link #generateNoise}).
     *
     * @param seed world seed (matches {@code WorldInfo#getSeed()})
     */
    public static int surfaceYAt(long seed, int wx, int wz, WorldGenTerrainPreset s, int minSurface, int maxSurface) {
        // Main relief noise, sampled with the raw seed at the preset's scale.
        double h01 = TerrainNoise.height01(seed, wx, wz, s.heightNoiseScale(), 5);

        double continental = 0;
        // Skipped when the weight is effectively zero, so presets without continents sample no
        // extra noise.
        if (s.continentalWeight() > 1e-6) {
            double c = TerrainNoise.height01(seed ^ 0x8F1E2D3C4B5A6978L, wx, wz, s.continentalNoiseScale(), 3);
            // The continental offset scales with both its weight and the height variation; for
            // example, c 0.4, weight 0.5 and variation 30 give (−0.1) × 2 × 0.5 × 30 = −3 blocks.
            continental = (c - 0.5) * 2.0 * s.continentalWeight() * s.heightVariation();
        }

        // The main and continental offsets are summed before a single rounding; for example, base
        // 70, h01 0.6, variation 30 and the −3 above give 70 + round(6 − 3) = 73.
        int surfaceY = s.baseHeight() + (int) Math.round((h01 - 0.5) * 2.0 * s.heightVariation() + continental);

        if (s.riverNoiseScale() > 1e-6 && s.riverDepthBlocks() > 0) {
            double rv = TerrainNoise.height01(seed ^ 0x3C9A7215E4B8F0D1L, wx, wz, s.riverNoiseScale(), 4);
            // Columns whose river noise exceeds the threshold drop by a fixed depth; for example,
            // a depth of 5 takes 73 down to 68.
            if (rv > s.riverMaskThreshold()) {
                surfaceY -= s.riverDepthBlocks();
            }
        }

        // Applied after the river cut, so no column sits below waterLevel + minBlocksAboveWater;
        // with water at 62 and a margin of 2, 68 stays 68 but 60 rises to 64.
        surfaceY = Math.max(surfaceY, s.waterLevel() + s.minBlocksAboveWater());
        // The world-bound clamp comes last, so maxSurface wins if it lies below the water floor.
        return Math.max(minSurface, Math.min(maxSurface, surfaceY));
    }

    public static void generateNoise(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull ChunkGenerator.ChunkData chunkData,
            @NotNull WorldGenTerrainPreset settings
    ) {
        long seed = worldInfo.getSeed();
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight();
        // The surface is kept 4 above the bottom and 8 below the top; the biome provider passes
        // the same bounds, and these must stay in step for reported biomes to match.
        int minSurface = minY + 4;
        int maxSurface = maxY - 8;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = chunkX * 16 + x;
                int wz = chunkZ * 16 + z;

                int surfaceY = surfaceYAt(seed, wx, wz, settings, minSurface, maxSurface);
                // The biome depends on the final surface height, so it is chosen after surfaceYAt
                // and before filling; topPackFor and the alpine subsurface rule both key off it.
                Biome biome = WorldGenBiomes.pickBiome(seed, wx, wz, settings, surfaceY);

                fillColumn(chunkData, x, z, surfaceY, minY, biome, seed, wx, wz);
            }
        }
    }

    @Nullable
    public static BiomeProvider createBiomeProvider(
            @NotNull WorldInfo worldInfo,
            @NotNull WorldGenTerrainPreset settings
    ) {
        // The provider holds only the captured settings; each query recomputes the column height
        // from the seed rather than reading generated blocks.
        return new BiomeProvider() {
            @NotNull
            @Override
            public Biome getBiome(@NotNull WorldInfo info, int x, int y, int z) {
                // Passes the column's surface Y, as generateNoise does, so the reported biome
                // matches the one used to build the column.
                return WorldGenBiomes.pickBiome(info.getSeed(), x, z, settings,
                        surfaceYAt(info.getSeed(), x, z, settings, info.getMinHeight() + 4, info.getMaxHeight() - 8));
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
                return WorldGenBiomes.pickBiome(info.getSeed(), x, z, settings,
                        surfaceYAt(info.getSeed(), x, z, settings, info.getMinHeight() + 4, info.getMaxHeight() - 8));
            }

            @NotNull
            @Override
            public List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
                return WorldGenBiomes.ALL;
            }
        };
    }

    /**
     * Builds one column from the bottom up. Bedrock goes at minY. Below the surface, the top
     * dirtLayers blocks get the pack's subsoil, anything lower and below Y 0 gets deepslate,
     * alpine biomes get the scenic mix within 24 blocks of the surface, and the rest is stone. The
     * surface block goes on top. For example, surface 70 with 4 layers gives subsoil at 66–69,
     * scenic blocks at 46–65 if alpine, stone at 0–45 and deepslate below that.
     */
    private static void fillColumn(
            ChunkGenerator.ChunkData chunk,
            int x,
            int z,
            int surfaceY,
            int minY,
            Biome biome,
            long seed,
            int wx,
            int wz
    ) {
        TopPack topPack = topPackFor(biome, surfaceY, seed, wx, wz);
        int dirtDepth = topPack.dirtLayers;

        chunk.setBlock(x, minY, z, Material.BEDROCK);
        for (int y = minY + 1; y < surfaceY; y++) {
            Material fill;
            // Checked first, so subsoil wins even where the surface itself lies below Y 0.
            if (y >= surfaceY - dirtDepth) {
                fill = topPack.underTop;
            } else if (y < 0) {
                fill = Material.DEEPSLATE;
            } else {
                int depthBelowSurface = surfaceY - y;
                if (depthBelowSurface <= 24 && alpineScenicBiome(biome)) {
                    fill = scenicSubsurface(seed, wx, wz, depthBelowSurface);
                } else {
                    fill = Material.STONE;
                }
            }
            chunk.setBlock(x, y, z, fill);
        }
        chunk.setBlock(x, surfaceY, z, topPack.surface);
    }

    /** Biomes that get a mixed soil and stone subsurface near the surface. */
    private static boolean alpineScenicBiome(Biome biome) {
        return switch (biome) {
            case JAGGED_PEAKS,
                    STONY_PEAKS,
                    FROZEN_PEAKS,
                    SNOWY_SLOPES,
                    WINDSWEPT_HILLS,
                    WINDSWEPT_FOREST,
                    WINDSWEPT_GRAVELLY_HILLS,
                    WINDSWEPT_SAVANNA,
                    GROVE -> true;
            default -> false;
        };
    }

    /** Noise-picked soil, gravel and stone variants for the upper subsurface of alpine biomes. */
    private static Material scenicSubsurface(long seed, int wx, int wz, int depthBelowSurface) {
        // The noise scale widens with depth down to 18 blocks: 11 at the surface, 14.5 at depth
        // 10, and at most 17.3.
        double scale = 11.0 + Math.min(18, depthBelowSurface) * 0.35;
        // Shifting z by depth × 0.37 samples a different spot for each layer, so the mix changes
        // going down instead of repeating one pattern vertically.
        double n = TerrainNoise.height01(seed ^ 0x71B4A9C2L, wx, wz + depthBelowSurface * 0.37, scale, 3);
        // Thresholds split the noise into bands: rooted dirt, dirt, coarse dirt, gravel, then
        // andesite, diorite and granite; for example, 0.5 gives GRAVEL.
        if (n < 0.16) {
            return Material.ROOTED_DIRT;
        }
        if (n < 0.32) {
            return Material.DIRT;
        }
        if (n < 0.48) {
            return Material.COARSE_DIRT;
        }
        if (n < 0.64) {
            return Material.GRAVEL;
        }
        if (n < 0.78) {
            return Material.ANDESITE;
        }
        if (n < 0.90) {
            return Material.DIORITE;
        }
        return Material.GRANITE;
    }

    /**
     * Surface and ground layers per biome; mountain biomes blend by altitude (grass and dirt low, moss, gravel and
     * andesite higher, snow, powder snow and ice on peaks).
     */
    private static TopPack topPackFor(Biome biome, int surfaceY, long seed, int wx, int wz) {
        // A single patch value per column drives both the surface and the subsoil choices, so the
        // two layers change together across a patch.
        double patch = TerrainNoise.height01(seed ^ 0x46D32AA1L, wx, wz, 34.0, 3);

        return switch (biome) {
            case JAGGED_PEAKS -> {
                // Jagged peaks switch materials at Y 98 and Y 118; for example, Y 110 with patch
                // 0.3 gives a grass surface over coarse dirt, 4 layers deep.
                if (surfaceY < 98) {
                    yield new TopPack(
                            patch < 0.22 ? Material.COARSE_DIRT : Material.GRASS_BLOCK,
                            patch < 0.48 ? Material.DIRT : Material.COARSE_DIRT,
                            5
                    );
                }
                if (surfaceY < 118) {
                    yield new TopPack(
                            patch < 0.18 ? Material.MOSS_BLOCK : patch < 0.52 ? Material.GRASS_BLOCK : Material.COARSE_DIRT,
                            patch < 0.42 ? Material.COARSE_DIRT : patch < 0.74 ? Material.GRAVEL : Material.ANDESITE,
                            4
                    );
                }
                // Above the second threshold the top is powder snow for patch 0.30 up to 0.72,
                // with snow block on either side of that range.
                yield new TopPack(
                        patch < 0.30 ? Material.SNOW_BLOCK : patch < 0.72 ? Material.POWDER_SNOW : Material.SNOW_BLOCK,
                        patch < 0.48 ? Material.GRAVEL : patch < 0.78 ? Material.ANDESITE : Material.DIORITE,
                        3
                );
            }
            case STONY_PEAKS -> {
                if (surfaceY < 100) {
                    yield new TopPack(
                            patch < 0.20 ? Material.COARSE_DIRT : Material.GRASS_BLOCK,
                            patch < 0.45 ? Material.DIRT : Material.COARSE_DIRT,
                            5
                    );
                }
                if (surfaceY < 120) {
                    yield new TopPack(
                            patch < 0.24 ? Material.MOSS_BLOCK : patch < 0.55 ? Material.GRASS_BLOCK : Material.PODZOL,
                            patch < 0.45 ? Material.COARSE_DIRT : patch < 0.72 ? Material.GRAVEL : Material.ANDESITE,
                            4
                    );
                }
                yield new TopPack(
                        patch < 0.28 ? Material.SNOW_BLOCK : patch < 0.62 ? Material.POWDER_SNOW : Material.SNOW_BLOCK,
                        patch < 0.55 ? Material.GRAVEL : Material.GRANITE,
                        3
                );
            }
            case FROZEN_PEAKS -> {
                if (surfaceY < 106) {
                    yield new TopPack(
                            patch < 0.58 ? Material.SNOW_BLOCK : Material.POWDER_SNOW,
                            patch < 0.42 ? Material.DIRT : Material.GRAVEL,
                            4
                    );
                }
                yield new TopPack(
                        patch < 0.62 ? Material.SNOW_BLOCK : Material.PACKED_ICE,
                        patch < 0.50 ? Material.GRAVEL : Material.ANDESITE,
                        3
                );
            }
            case SNOWY_SLOPES -> new TopPack(
                    patch < 0.52 ? Material.SNOW_BLOCK : Material.POWDER_SNOW,
                    patch < 0.48 ? Material.DIRT : Material.COARSE_DIRT,
                    4
            );
            case WINDSWEPT_HILLS, WINDSWEPT_FOREST, WINDSWEPT_GRAVELLY_HILLS -> {
                // At Y 84 and above the subsoil can include gravel; lower windswept columns use
                // only dirt and coarse dirt.
                if (surfaceY >= 84) {
                    yield new TopPack(
                            patch < 0.28 ? Material.COARSE_DIRT : Material.GRASS_BLOCK,
                            patch < 0.50 ? Material.DIRT : patch < 0.78 ? Material.GRAVEL : Material.COARSE_DIRT,
                            4
                    );
                }
                yield new TopPack(
                        patch < 0.22 ? Material.COARSE_DIRT : Material.GRASS_BLOCK,
                        patch < 0.48 ? Material.DIRT : Material.COARSE_DIRT,
                        4
                );
            }
            case WINDSWEPT_SAVANNA, SAVANNA, SAVANNA_PLATEAU -> new TopPack(Material.GRASS_BLOCK, Material.DIRT, 3);
            case DESERT, BEACH -> new TopPack(Material.SAND, Material.SANDSTONE, 3);
            case BADLANDS, ERODED_BADLANDS, WOODED_BADLANDS -> new TopPack(
                    patch < 0.35 ? Material.RED_SAND : Material.TERRACOTTA,
                    patch < 0.35 ? Material.RED_SANDSTONE : Material.TERRACOTTA,
                    3
            );
            case SNOWY_PLAINS, SNOWY_TAIGA, ICE_SPIKES -> new TopPack(Material.GRASS_BLOCK, Material.DIRT, 3);
            case TAIGA, OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA -> new TopPack(Material.GRASS_BLOCK, Material.DIRT, 4);
            case JUNGLE, BAMBOO_JUNGLE, SPARSE_JUNGLE -> new TopPack(Material.GRASS_BLOCK, Material.DIRT, 4);
            case SWAMP, MANGROVE_SWAMP -> new TopPack(Material.GRASS_BLOCK, Material.MUD, 3);
            case STONY_SHORE -> new TopPack(
                    Material.GRAVEL,
                    patch < 0.55 ? Material.COARSE_DIRT : Material.GRAVEL,
                    3
            );
            case MUSHROOM_FIELDS -> new TopPack(Material.MYCELIUM, Material.DIRT, 3);
            // Every biome not listed gets grass over four layers of dirt.
            default -> new TopPack(Material.GRASS_BLOCK, Material.DIRT, 4);
        };
    }

    /**
     * Result of topPackFor: the top block, the block used under it, and how many of those
     * under-blocks fillColumn places directly beneath the surface.
     */
    private static final class TopPack {
        final Material surface;
        final Material underTop;
        final int dirtLayers;

        TopPack(Material surface, Material underTop, int dirtLayers) {
            this.surface = surface;
            this.underTop = underTop;
            this.dirtLayers = dirtLayers;
        }
    }
}
