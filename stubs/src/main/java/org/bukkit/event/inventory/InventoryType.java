// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

/** Kinds of inventories; only its {@link SlotType} is used here. */
public enum InventoryType {
    ;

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
        QUICKBAR;
    }
}
