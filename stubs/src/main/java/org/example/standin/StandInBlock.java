// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** A view on one position of a world; equal to every other view on the same position. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private StandInChunk chunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    /** The block entity (inventory, spawner, furnace values) of this position. */
    StandInChunk.BlockEntity blockEntity() {
        return chunk().blockEntity(x & 15, y, z & 15);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return chunk();
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return chunk().getType(x & 15, y, z & 15);
    }

    @Override
    public void setType(Material material) {
        setType(material, true);
    }

    /** Sets the type with fresh block data; there is no physics, so the flag changes nothing. */
    @Override
    public void setType(Material material, boolean applyPhysics) {
        chunk().setType(x & 15, y, z & 15, material);
    }

    @Override
    public BlockData getBlockData() {
        return chunk().getBlockData(x & 15, y, z & 15);
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // The physics flag is ignored, unlike Paper, which updates neighbours when it is true.
        chunk().setBlockData(x & 15, y, z & 15, data);
    }

    @Override
    public Biome getBiome() {
        return chunk().getBiome(x & 15, y, z & 15);
    }

    @Override
    public Block getRelative(int offsetX, int offsetY, int offsetZ) {
        return new StandInBlock(world, x + offsetX, y + offsetY, z + offsetZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public boolean isLiquid() {
        return StandInMaterials.isLiquid(getType());
    }

    @Override
    public boolean isReplaceable() {
        return StandInMaterials.isReplaceable(getType());
    }

    /** 15 when no solid block is above, else 0 (there is no light spreading). */
    @Override
    public byte getLightFromSky() {
        int top = world.getHighestBlockYAt(x, z);
        for (int above = y + 1; above <= top; above++) {
            if (world.getBlockAt(x, above, z).getType().isSolid()) {
                return 0;
            }
        }
        return 15;
    }

    /**
     * 15 when a power source touches the block: a redstone block or a lit redstone torch; else 0.
     * Power does not travel along wires.
     */
    @Override
    public int getBlockPower() {
        for (BlockFace face : BlockFace.values()) {
            Block neighbour = getRelative(face);
            String name = neighbour.getType().name();
            if (name.equals("REDSTONE_BLOCK")) {
                return 15;
            }
            if ((name.equals("REDSTONE_TORCH") || name.equals("REDSTONE_WALL_TORCH"))
                    && Boolean.TRUE.equals(StandInBlockData.property(neighbour.getBlockData(), "lit"))) {
                return 15;
            }
        }
        return 0;
    }

    /** The block's own item (the planting item for crops and the like); nothing for air and liquids. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity breaker) {
        // Tool and breaker are ignored, unlike Paper, where the tool decides the drops, such as
        // none for stone broken by hand.
        Material item = StandInMaterials.droppedItem(getType());
        List<ItemStack> drops = new ArrayList<>();
        if (item != null) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    /** Drops what {@link #getDrops} gives at the block's centre and leaves air. */
    @Override
    public boolean breakNaturally(ItemStack tool) {
        if (StandInMaterials.isAir(getType())) {
            return false;
        }
        Location centre = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        for (ItemStack drop : getDrops(tool, null)) {
            world.dropItemNaturally(centre, drop);
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public BlockState getState() {
        return StandInBlockState.of(this);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        // The flag is ignored, unlike Paper, where false gives a state backed by the live block.
        return StandInBlockState.of(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlock{world=" + world.getName() + ", x=" + x + ", y=" + y + ", z=" + z + ", type=" + getType() + "}";
    }
}
