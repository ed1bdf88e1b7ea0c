// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator;

/**
 * What a chunk generator writes into: chunk-local x and z (0-15) and world y. Writes outside the
 * chunk or the world's height are ignored; reads there give void air.
 */
public final class StandInChunkData implements ChunkGenerator.ChunkData {

    private final StandInChunk chunk;

    StandInChunkData(StandInChunk chunk) {
        this.chunk = chunk;
    }

    private static boolean inChunk(int x, int z) {
        return x >= 0 && x < 16 && z >= 0 && z < 16;
    }

    @Override
    public void setBlock(int x, int y, int z, Material material) {
        if (inChunk(x, z)) {
            chunk.setType(x, y, z, material);
        }
    }

    @Override
    public Material getType(int x, int y, int z) {
        return inChunk(x, z) ? chunk.getType(x, y, z) : Material.VOID_AIR;
    }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        return inChunk(x, z) ? chunk.getBlockData(x, y, z) : StandInBlockData.create(Material.VOID_AIR);
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        return chunk.getBiome(x & 15, y, z & 15);
    }
}
