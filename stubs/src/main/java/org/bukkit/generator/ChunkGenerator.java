// Part of the stand-in for the Paper server.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/**
 * Fills new chunks of a world. The server calls {@link #generateNoise}, {@link #generateSurface}
 * and {@link #generateBedrock} in that order for each chunk; the default steps do nothing.
 * The {@code shouldGenerate*} methods say whether the server adds its own terrain, caves,
 * decorations, mobs and structures as well; by default it adds none.
 */
public abstract class ChunkGenerator {

    public ChunkGenerator() {
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateBedrock() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }

    /** The biome provider for the world, or null to let the server choose biomes. */
    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return null;
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    /** The blocks of the chunk being generated; x and z are 0 to 15 within the chunk. */
    public interface ChunkData {

        Material getType(int x, int y, int z);

        Biome getBiome(int x, int y, int z);

        BlockData getBlockData(int x, int y, int z);

        void setBlock(int x, int y, int z, Material material);
    }
}
