// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open inventory window: the top inventory, then the player's inventory below it.
 *
 * <p>Raw slots number the whole window: first the top inventory's slots, then the player's 27
 * storage slots (player slots 9 to 35), then the hotbar (player slots 0 to 8). A window whose
 * layout differs overrides {@link #getInventory(int)} and {@link #convertSlot(int)}.
 */
public interface InventoryView {

    Inventory getBottomInventory();

    Inventory getTopInventory();

    /** The player looking at this window. */
    HumanEntity getPlayer();

    /** The stack on the player's cursor, or null. */
    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** The inventory that holds the raw slot, or null for a slot outside the window (e.g. -999). */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        int topSize = getTopInventory().getSize();
        if (rawSlot < topSize) {
            return getTopInventory();
        }
        return rawSlot < topSize + 36 ? getBottomInventory() : null;
    }

    /** The slot number, within {@link #getInventory(int)}, of the raw slot. */
    default int convertSlot(int rawSlot) {
        int topSize = getTopInventory().getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    /** The item in the raw slot, or null. */
    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    /** Puts the item in the raw slot; does nothing for a slot outside the window. */
    default void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }
}
