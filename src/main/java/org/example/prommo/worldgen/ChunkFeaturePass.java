/*
 * Contract for one decoration step on a chunk's block data; because it is a functional interface,
 * a lambda or method reference can implement it, as can singletons such as the castle pass.
 */
package org.example.prommo.worldgen;

import java.util.Random;

import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * One decoration pass applied to a generated chunk's data.
 */
@FunctionalInterface
public interface ChunkFeaturePass {

    void apply(
            @NotNull ProMMOPlugin plugin,
            @NotNull WorldInfo worldInfo,
            int chunkX,
            int chunkZ,
            @NotNull Random chunkRandom,
            @NotNull ChunkGenerator.ChunkData chunkData
    );
}
