// Part of the stand-in for the Paper server.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Declares far fewer methods than the Bukkit Block interface; like that interface, it has no
 * behaviour of its own.
 */
public interface Block {

    Collection<ItemStack> getDrops(ItemStack itemStack, Entity entity);

    boolean breakNaturally(ItemStack itemStack);

    boolean isLiquid();

    boolean isReplaceable();

    byte getLightFromSky();

    int getBlockPower();

    int getX();

    int getY();

    int getZ();

    Chunk getChunk();

    Location getLocation();

    Material getType();

    World getWorld();

    Biome getBiome();

    Block getRelative(int x, int y, int z);

    Block getRelative(BlockFace blockFace);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    BlockData getBlockData();

    void setBlockData(BlockData blockData);

    void setBlockData(BlockData blockData, boolean applyPhysics);

    void setType(Material material);

    void setType(Material material, boolean applyPhysics);
}
