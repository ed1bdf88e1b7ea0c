/*
 * Chunk generator for a Nether-style world. The space between a bedrock floor at y 0 and a
 * configurable bedrock roof is filled by thresholding 3D Perlin density, which is weighted so that
 * it is solid near the floor and roof. Solid blocks take a material chosen from the biome the
 * chunk reports, using the supplied random for variety. Open cells below the lava level become
 * lava. Biomes come from a seeded 2D noise provider built per world. Settings are read from the
 * plugin config when it can be found, and otherwise from built-in defaults.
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

public class OldNetherGenerator extends ChunkGenerator {

    private final ProMMOPlugin plugin;

    public OldNetherGenerator() {
        this(null);
    }

    public OldNetherGenerator(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    private org.bukkit.configuration.file.FileConfiguration configOrFallback() {
        if (plugin != null) {
            return plugin.getConfig();
        }
        ProMMOPlugin p = (ProMMOPlugin) ProMMOPlugin.getPlugin(ProMMOPlugin.class);
        return p != null ? p.getConfig() : null;
    }

    @Override
    public @Nullable BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        return new NetherBiomeProvider(worldInfo.getSeed(), configOrFallback());
    }

    private static class NetherBiomeProvider extends BiomeProvider {
        private final PerlinOctaveGenerator noiseGen;
        private final List<Biome> netherBiomes = List.of(
                Biome.NETHER_WASTES,
                Biome.CRIMSON_FOREST,
                Biome.WARPED_FOREST,
                Biome.SOUL_SAND_VALLEY,
                Biome.BASALT_DELTAS);
        private final double soulSandThreshold, basaltThreshold, wastesThreshold, crimsonThreshold;

        public NetherBiomeProvider(long seed, @Nullable org.bukkit.configuration.file.FileConfiguration config) {
            // Four octaves, with a default scale of 0.005, which is half the End's default, so
            // biome regions come out broader.
            this.noiseGen = new PerlinOctaveGenerator(new Random(seed), 4);
            double scale = config != null ? config.getDouble("old_nether_generator.biome_scale", 0.005) : 0.005;
            this.noiseGen.setScale(scale);
            this.soulSandThreshold = config != null
                    ? config.getDouble("old_nether_generator.biome_thresholds.soul_sand_valley", -0.4)
                    : -0.4;
            this.basaltThreshold = config != null
                    ? config.getDouble("old_nether_generator.biome_thresholds.basalt_deltas", -0.1)
                    : -0.1;
            this.wastesThreshold = config != null
                    ? config.getDouble("old_nether_generator.biome_thresholds.nether_wastes", 0.2)
                    : 0.2;
            this.crimsonThreshold = config != null
                    ? config.getDouble("old_nether_generator.biome_thresholds.crimson_forest", 0.5)
                    : 0.5;
        }

        @Override
        public @NotNull Biome getBiome(@NotNull WorldInfo worldInfo, int x, int y, int z) {
            // The thresholds are checked in ascending order. With the defaults, noise -0.3 fails <
            // -0.4 and passes < -0.1, so it gives BASALT_DELTAS; anything at or above 0.5 gives
            // WARPED_FOREST.
            double noise = noiseGen.noise(x, z, 0.5, 0.5);
            if (noise < soulSandThreshold) {
                return Biome.SOUL_SAND_VALLEY;
            }
            if (noise < basaltThreshold) {
                return Biome.BASALT_DELTAS;
            }
            if (noise < wastesThreshold) {
                return Biome.NETHER_WASTES;
            }
            if (noise < crimsonThreshold) {
                return Biome.CRIMSON_FOREST;
            }
            return Biome.WARPED_FOREST;
        }

        @Override
        public @NotNull List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
            return netherBiomes;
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
        double noiseScale =
                config != null ? config.getDouble("old_nether_generator.noise_scale", 0.02) : 0.02;
        int lavaLevel =
                config != null ? config.getInt("old_nether_generator.lava_level", 32) : 32;
        int bedrockRoof =
                config != null ? config.getInt("old_nether_generator.bedrock_roof", 127) : 127;
        double densityOffset =
                config != null ? config.getDouble("old_nether_generator.density_offset", 0.1) : 0.1;
        double heightWeight =
                config != null ? config.getDouble("old_nether_generator.height_factor_weight", 0.5) : 0.5;

        long seed = worldInfo.getSeed();
        // The generator is rebuilt on each call from the world seed alone. Every chunk therefore
        // samples the same noise field, and the terrain stays continuous across chunk borders.
        PerlinOctaveGenerator noise = new PerlinOctaveGenerator(new Random(seed), 8);
        noise.setScale(noiseScale);

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                chunkData.setBlock(x, 0, z, Material.BEDROCK);
                // The roof is written at bedrockRoof itself. The loop below stops one block short
                // of it, so it never overwrites the roof.
                chunkData.setBlock(x, bedrockRoof, z, Material.BEDROCK);

                for (int y = 1; y < bedrockRoof; y++) {
                    double n = noise.noise((chunkX * 16) + x, y, (chunkZ * 16) + z, 0.5, 0.5);
                    double density = n + densityOffset;
                    // The factor is 0 at the middle height and near 1 at the floor and roof. With
                    // roof 127, y = 1 gives 62.5 / 63.5, about 0.98, which adds about 0.49 at
                    // weight 0.5. Solid rock is therefore favoured near the floor and roof, and
                    // open caverns near the middle.
                    double heightFactor = Math.abs(y - (bedrockRoof / 2.0)) / (bedrockRoof / 2.0);
                    density += heightFactor * heightWeight;

                    if (density > 0) {
                        // Reads the biome that the chunk data already holds for this cell, which
                        // comes from the biome provider above.
                        Biome biome = chunkData.getBiome(x, y, z);
                        Material mat = Material.NETHERRACK;
                        if (biome == Biome.SOUL_SAND_VALLEY) {
                            // Below y 60, about half the blocks become soul sand; at y 60 and
                            // above, every block becomes soul soil.
                            mat =
                                    (y < 60 && random.nextDouble() < 0.5)
                                            ? Material.SOUL_SAND
                                            : Material.SOUL_SOIL;
                        } else if (biome == Biome.BASALT_DELTAS) {
                            mat = random.nextDouble() < 0.3 ? Material.BLACKSTONE : Material.BASALT;
                        } else if (biome == Biome.CRIMSON_FOREST) {
                            // The nylium chance applies only below y 70, and every other block
                            // here stays netherrack.
                            mat = (y < 70 && random.nextDouble() < 0.4)
                                    ? Material.CRIMSON_NYLIUM
                                    : Material.NETHERRACK;
                        } else if (biome == Biome.WARPED_FOREST) {
                            mat = (y < 70 && random.nextDouble() < 0.4)
                                    ? Material.WARPED_NYLIUM
                                    : Material.NETHERRACK;
                        }
                        chunkData.setBlock(x, y, z, mat);
                    } else if (y < lavaLevel) {
                        chunkData.setBlock(x, y, z, Material.LAVA);
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldGenerateNoise() {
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
        // Vanilla caves are turned on here, and they are carved after this terrain.
        return true;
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
