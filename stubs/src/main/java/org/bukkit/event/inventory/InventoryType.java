// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

/** Kinds of inventories. */
public enum InventoryType {
    CHEST, DISPENSER, DROPPER, FURNACE, WORKBENCH, CRAFTING, ENCHANTING, BREWING, PLAYER, CREATIVE,
    MERCHANT, ENDER_CHEST, ANVIL, BEACON, HOPPER, SHULKER_BOX, BARREL, BLAST_FURNACE, SMOKER;

    /** Kinds of slots in an inventory window. */
    public enum SlotType {
        /** The result slot of a crafting grid or furnace. */
        RESULT,
        /** A slot of a crafting grid. */
        CRAFTING,
        ARMOR,
        /** A plain slot of a container or of the player's storage. */
        CONTAINER,
        /** A hotbar slot. */
        QUICKBAR,
        /** Outside the window. */
        OUTSIDE,
        /** The fuel slot of a furnace. */
        FUEL;
    }
}
