/*
 * Singleton chunk pass that hands every chunk it receives straight to PrommoCastleFeatures.apply
 * with the same plugin, world info, chunk coordinates, random and chunk data, adding no logic of
 * its own.
 */
package org.example.prommo.worldgen;

import java.util.Random;

import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.world.PrommoCastleFeatures;
import org.jetbrains.annotations.NotNull;

public final class CastleChunkFeaturePass implements ChunkFeaturePass {

    /**
     * Sole instance; the constructor is private, so every caller shares this one object.
     */
    public static final CastleChunkFeaturePass INSTANCE = new CastleChunkFeaturePass();

    private CastleChunkFeaturePass() {
    }

    @Override
    public void apply(
            @NotNull ProMMOPlugin plugin,
            @NotNull WorldInfo worldInfo,
            int chunkX,
            int chunkZ,
            @NotNull Random chunkRandom,
            @NotNull ChunkGenerator.ChunkData chunkData
    ) {
        PrommoCastleFeatures.apply(plugin, worldInfo, chunkX, chunkZ, chunkRandom, chunkData);
    }
}
