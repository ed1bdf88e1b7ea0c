// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/**
 * A 16x16 column of the world and the blocks in it. Block types are kept per 16-block-high
 * section as material ordinals (a section holding only air is not allocated), block data only
 * where it was set, biomes per 4x4x4 cell as the game does, and the block entities (inventories,
 * spawner and furnace values) per position.
 */
public final class StandInChunk implements Chunk {

    private static final Material[] MATERIALS = Material.values();

    private final StandInWorld world;
    private final int chunkX;
    private final int chunkZ;
    private final int minHeight;
    private final int height;
    /** Per section, 4096 entries of material ordinal + 1; 0 and a missing section mean air. */
    private final short[][] sections;
    private final Map<Integer, BlockData> blockData = new ConcurrentHashMap<>();
    private final Map<Integer, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Biome[] biomes;

    /** What a block keeps besides its type and data: an inventory and a furnace's cook time. */
    static final class BlockEntity {
        Inventory inventory;
        short cookTime;
    }

    StandInChunk(StandInWorld world, int chunkX, int chunkZ, Biome biome) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minHeight = world.getMinHeight();
        this.height = world.getMaxHeight() - minHeight;
        this.sections = new short[(height + 15) >> 4][];
        this.biomes = new Biome[16 * (height >> 2)];
        Arrays.fill(biomes, biome);
    }

    @Override
    public int getX() {
        return chunkX;
    }

    @Override
    public int getZ() {
        return chunkZ;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** A chunk exists only once it has been generated, and stays loaded. */
    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean load() {
        return true;
    }

    boolean inHeight(int y) {
        return y >= minHeight && y < minHeight + height;
    }

    private static int index(int localX, int sectionY, int localZ) {
        return (sectionY << 8) | (localZ << 4) | localX;
    }

    private static int key(int localX, int y, int localZ) {
        return (y << 8) | (localZ << 4) | localX;
    }

    /** The type at chunk-local x and z (0-15) and world y; void air outside the world's height. */
    Material getType(int localX, int y, int localZ) {
        if (!inHeight(y)) {
            return Material.VOID_AIR;
        }
        short[] section = sections[(y - minHeight) >> 4];
        if (section == null) {
            return Material.AIR;
        }
        int stored = section[index(localX, (y - minHeight) & 15, localZ)];
        return stored == 0 ? Material.AIR : MATERIALS[stored - 1];
    }

    /**
     * Sets the type and resets the block data; the block entity goes when the type changes.
     * Positions outside the world's height are ignored.
     */
    void setType(int localX, int y, int localZ, Material material) {
        if (!inHeight(y)) {
            return;
        }
        int key = key(localX, y, localZ);
        if (!blockData.isEmpty()) {
            blockData.remove(key);
        }
        int sectionIndex = (y - minHeight) >> 4;
        short[] section = sections[sectionIndex];
        if (section == null) {
            if (material == Material.AIR) {
                return;
            }
            section = new short[4096];
            sections[sectionIndex] = section;
        }
        int index = index(localX, (y - minHeight) & 15, localZ);
        int stored = material == Material.AIR ? 0 : material.ordinal() + 1;
        if (section[index] != stored && !blockEntities.isEmpty()) {
            blockEntities.remove(key);
        }
        section[index] = (short) stored;
    }

    /** Sets a whole horizontal layer of a freshly made chunk to one material. */
    void fillLayer(int y, Material material) {
        if (!inHeight(y) || material == Material.AIR) {
            return;
        }
        int sectionIndex = (y - minHeight) >> 4;
        if (sections[sectionIndex] == null) {
            sections[sectionIndex] = new short[4096];
        }
        int start = index(0, (y - minHeight) & 15, 0);
        Arrays.fill(sections[sectionIndex], start, start + 256, (short) (material.ordinal() + 1));
    }

    /** A copy of the block's data. */
    BlockData getBlockData(int localX, int y, int localZ) {
        BlockData data = blockData.isEmpty() ? null : blockData.get(key(localX, y, localZ));
        return data != null ? StandInBlockData.copy(data) : StandInBlockData.create(getType(localX, y, localZ));
    }

    /** Sets the block to the data's material and keeps a copy of the data. */
    void setBlockData(int localX, int y, int localZ, BlockData data) {
        if (!inHeight(y)) {
            return;
        }
        setType(localX, y, localZ, data.getMaterial());
        blockData.put(key(localX, y, localZ), StandInBlockData.copy(data));
    }

    Biome getBiome(int localX, int y, int localZ) {
        int cellY = Math.max(0, Math.min((height >> 2) - 1, (y - minHeight) >> 2));
        return biomes[(cellY << 4) | ((localZ >> 2) << 2) | (localX >> 2)];
    }

    /** Asks the provider for the biome of every 4x4x4 cell, at the cell's lowest corner. */
    void fillBiomes(BiomeSource source) {
        for (int cellY = 0; cellY < height >> 2; cellY++) {
            for (int cellZ = 0; cellZ < 4; cellZ++) {
                for (int cellX = 0; cellX < 4; cellX++) {
                    Biome biome = source.biomeAt((chunkX << 4) + (cellX << 2), minHeight + (cellY << 2),
                            (chunkZ << 4) + (cellZ << 2));
                    if (biome != null) {
                        biomes[(cellY << 4) | (cellZ << 2) | cellX] = biome;
                    }
                }
            }
        }
    }

    /** Biomes by world position, for {@link #fillBiomes}. */
    interface BiomeSource {
        Biome biomeAt(int x, int y, int z);
    }

    /** The block entity at a position, created on first use. */
    BlockEntity blockEntity(int localX, int y, int localZ) {
        return blockEntities.computeIfAbsent(key(localX, y, localZ), position -> new BlockEntity());
    }

    /** World y of the highest non-air block in the column, or one below the world when there is none. */
    int highestBlockY(int localX, int localZ) {
        for (int sectionIndex = sections.length - 1; sectionIndex >= 0; sectionIndex--) {
            short[] section = sections[sectionIndex];
            if (section == null) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                int stored = section[index(localX, y, localZ)];
                if (stored != 0 && !StandInMaterials.isAir(MATERIALS[stored - 1])) {
                    return minHeight + (sectionIndex << 4) + y;
                }
            }
        }
        return minHeight - 1;
    }

    @Override
    public String toString() {
        return "StandInChunk{world=" + world.getName() + ", x=" + chunkX + ", z=" + chunkZ + "}";
    }
}
