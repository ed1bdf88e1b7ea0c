// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Furnace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A snapshot of a block: its type and data when taken, written back by {@link #update}. The
 * subclasses add what the block keeps besides: a container's inventory (the same inventory for
 * every state of the position, so it is never a copy) and a furnace's cook time.
 */
public class StandInBlockState implements BlockState {

    private final StandInBlock block;
    private final Material type;
    private final BlockData data;

    StandInBlockState(StandInBlock block) {
        this.block = block;
        this.type = block.getType();
        this.data = block.getBlockData();
    }

    /** The state class that fits the block's type. */
    static StandInBlockState of(StandInBlock block) {
        Material type = block.getType();
        if (StandInMaterials.isFurnace(type)) {
            return new FurnaceState(block);
        }
        if (type.name().equals("DISPENSER")) {
            return new DispenserState(block);
        }
        if (StandInMaterials.containerSize(type) > 0) {
            return new ContainerState(block);
        }
        return switch (type.name()) {
            case "SPAWNER" -> new SpawnerState(block);
            case "COMPARATOR" -> new ComparatorState(block);
            default -> new StandInBlockState(block);
        };
    }

    public Material getType() {
        return type;
    }

    StandInBlock standInBlock() {
        return block;
    }

    /**
     * Writes the snapshot back. When the block's type has changed since, only a forced update
     * writes it (and sets the type back). Physics do not exist, so that flag changes nothing.
     */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type && !force) {
            return false;
        }
        block.setBlockData(data);
        writeBlockEntity(block.blockEntity());
        return true;
    }

    /** Writes the snapshot's block entity values back; the plain state has none. */
    void writeBlockEntity(StandInChunk.BlockEntity blockEntity) {
    }

    /** A block with an inventory: chest, barrel, hopper, dropper, shulker box, brewing stand... */
    public static class ContainerState extends StandInBlockState implements Container {

        ContainerState(StandInBlock block) {
            super(block);
        }

        @Override
        public Inventory getInventory() {
            StandInChunk.BlockEntity blockEntity = standInBlock().blockEntity();
            synchronized (blockEntity) {
                if (blockEntity.inventory == null) {
                    Material type = getType();
                    blockEntity.inventory = StandInInventory.container(this, StandInMaterials.containerSize(type), title(type));
                }
                return blockEntity.inventory;
            }
        }

        /** The container's default title: BLAST_FURNACE gives "Blast Furnace". */
        private static String title(Material type) {
            StringBuilder title = new StringBuilder();
            for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
                if (title.length() > 0) {
                    title.append(' ');
                }
                title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return title.toString();
        }
    }

    /** A dispenser; a dropper is a plain container. */
    public static class DispenserState extends ContainerState implements Dispenser {

        DispenserState(StandInBlock block) {
            super(block);
        }
    }

    /** Furnace, blast furnace and smoker: the inventory is input, fuel, result. */
    public static class FurnaceState extends ContainerState implements Furnace {

        private short cookTime;

        FurnaceState(StandInBlock block) {
            super(block);
            this.cookTime = block.blockEntity().cookTime;
        }

        @Override
        public short getCookTime() {
            return cookTime;
        }

        @Override
        public void setCookTime(short cookTime) {
            this.cookTime = cookTime;
        }

        /** Ticks the item in the input slot needs: 200 in a furnace, 100 in the faster kinds, 0 when empty. */
        @Override
        public int getCookTimeTotal() {
            ItemStack input = getInventory().getItem(0);
            if (input == null || StandInMaterials.isAir(input.getType())) {
                return 0;
            }
            return getType().name().equals("FURNACE") ? 200 : 100;
        }

        @Override
        void writeBlockEntity(StandInChunk.BlockEntity blockEntity) {
            blockEntity.cookTime = cookTime;
        }
    }

    /** A monster spawner; nothing spawns by itself here, so its type and delay change nothing. */
    public static class SpawnerState extends StandInBlockState implements CreatureSpawner {

        SpawnerState(StandInBlock block) {
            super(block);
        }

        /**
         * The type is dropped, unlike Paper, where the state keeps it and update writes it to the
         * spawner.
         */
        @Override
        public void setSpawnedType(EntityType spawnedType) {
        }

        /**
         * The delay is dropped as well, where Paper's state would keep it for update.
         */
        @Override
        public void setDelay(int delay) {
        }
    }

    /** A redstone comparator. */
    public static class ComparatorState extends StandInBlockState implements org.bukkit.block.Comparator {

        ComparatorState(StandInBlock block) {
            super(block);
        }
    }
}
