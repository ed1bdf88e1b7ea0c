/*
 * Supplies a world generator that hands terrain noise and biomes to a WorldGenPipeline built from
 * a preset key. The flags turn off vanilla surface, caves and bedrock, keep vanilla decorations
 * and mobs, and make vanilla structures depend on config.
 */
package org.example.prommo.world;

import java.util.Random;

import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.worldgen.WorldGenConfig;
import org.example.prommo.worldgen.WorldGenPipeline;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrommoWorldGenerator extends ChunkGenerator implements ProMMOWorldGenChunkGenerator {

    private final ProMMOPlugin plugin;
    private final WorldGenPipeline pipeline;

    public PrommoWorldGenerator(@NotNull ProMMOPlugin plugin) {
        // Uses the preset that WorldGenConfig maps to the generator id "default".
        this(plugin, WorldGenConfig.presetKeyForGeneratorId("default"));
    }

    public PrommoWorldGenerator(@NotNull ProMMOPlugin plugin, @NotNull String presetKey) {
        this.plugin = plugin;
        // The pipeline is created once per generator and reused for every chunk and biome request.
        this.pipeline = WorldGenPipeline.createDefault(plugin, presetKey);
    }

    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        pipeline.generateNoise(worldInfo, random, chunkX, chunkZ, chunkData);
    }

    @Override
    public @Nullable BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        return pipeline.biomeProvider(worldInfo);
    }

    @Override
    public boolean shouldGenerateNoise() {
        return true;
    }

    @Override
    public boolean shouldGenerateSurface() {
        // Returning false skips the vanilla surface layer, so only the pipeline's blocks form the
        // top of the terrain.
        return false;
    }

    /**
     * The method is empty so the world gets no bedrock floor.
     */
    @Override
    public void generateBedrock(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // No bedrock layer is generated here.
    }

    @Override
    public boolean shouldGenerateCaves() {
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
        // Read on each call, defaulting to false, so a config change affects later requests
        // without rebuilding the generator.
        return plugin.getConfig().getBoolean("worldgen.vanilla_structures", false);
    }
}
