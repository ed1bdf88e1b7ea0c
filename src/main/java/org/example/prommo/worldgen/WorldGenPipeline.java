/*
 * Routes chunk terrain generation and biome providers to the overworld, nether or end generator by
 * world environment. Each environment gets its own preset, loaded once when the pipeline is built.
 * Feature passes run only for NORMAL worlds, after the terrain fill, in list order, each writing
 * into the same ChunkData and sharing the same Random. The pipeline stores only its constructor
 * arguments, so it adds no per-chunk state of its own.
 */
package org.example.prommo.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorldGenPipeline {
    private final ProMMOPlugin plugin;
    private final WorldGenTerrainPreset overworldPreset;
    private final WorldGenTerrainPreset netherPreset;
    private final WorldGenTerrainPreset endPreset;
    private final List<ChunkFeaturePass> overworldPasses;

    public WorldGenPipeline(@NotNull ProMMOPlugin plugin,
                            @NotNull WorldGenTerrainPreset overworldPreset,
                            @NotNull WorldGenTerrainPreset netherPreset,
                            @NotNull WorldGenTerrainPreset endPreset,
                            @NotNull List<ChunkFeaturePass> overworldPasses) {
        this.plugin = plugin;
        this.overworldPreset = overworldPreset;
        this.netherPreset = netherPreset;
        this.endPreset = endPreset;
        // The copy isolates the pipeline from later edits to the caller's list and rejects null
        // entries.
        this.overworldPasses = List.copyOf(overworldPasses);
    }

    public static WorldGenPipeline createDefault(@NotNull ProMMOPlugin plugin, @NotNull String generatorPresetKey) {
        WorldGenTerrainPreset ow = WorldGenConfig.loadPreset(plugin, generatorPresetKey);
        WorldGenTerrainPreset nether = WorldGenConfig.loadNetherPreset(plugin, generatorPresetKey);
        WorldGenTerrainPreset end = WorldGenConfig.loadEndPreset(plugin, generatorPresetKey);
        List<ChunkFeaturePass> passes = new ArrayList<>();
        // The castle pass is the only default feature pass; further passes run in the order they
        // are added.
        passes.add(CastleChunkFeaturePass.INSTANCE);
        return new WorldGenPipeline(plugin, ow, nether, end, passes);
    }

    public void generateNoise(@NotNull WorldInfo worldInfo,
                              @NotNull Random random,
                              int chunkX,
                              int chunkZ,
                              @NotNull ChunkGenerator.ChunkData chunkData) {
        switch (worldInfo.getEnvironment()) {
            case NORMAL -> {
                OverworldTerrainGenerator.generateNoise(worldInfo, random, chunkX, chunkZ, chunkData, overworldPreset);
                // Runs after the terrain fill so passes can overwrite its blocks.
                for (ChunkFeaturePass pass : overworldPasses) {
                    pass.apply(plugin, worldInfo, chunkX, chunkZ, random, chunkData);
                }
            }
            case NETHER -> NetherTerrainGenerator.generateNoise(worldInfo, random, chunkX, chunkZ, chunkData, netherPreset);
            case THE_END -> EndTerrainGenerator.generateNoise(worldInfo, random, chunkX, chunkZ, chunkData, endPreset);
            // Any other environment gets overworld terrain but no feature passes.
            default -> OverworldTerrainGenerator.generateNoise(worldInfo, random, chunkX, chunkZ, chunkData, overworldPreset);
        }
    }

    public @Nullable BiomeProvider biomeProvider(@NotNull WorldInfo worldInfo) {
        return switch (worldInfo.getEnvironment()) {
            case NETHER -> NetherTerrainGenerator.createBiomeProvider();
            case THE_END -> EndTerrainGenerator.createBiomeProvider();
            // Covers NORMAL and any other environment with the overworld provider.
            default -> OverworldTerrainGenerator.createBiomeProvider(worldInfo, overworldPreset);
        };
    }
}
