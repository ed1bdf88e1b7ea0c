/*
 * Checks whether a whole stack would fit into a player's main storage slots. It simulates
 * placement slot by slot without changing the inventory.
 */
package org.example.prommo.util;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtil {

    private InventoryUtil() {
    }

    /**
     * Returns whether the given stack could fit entirely into the player's <strong>main</strong> storage
     * contents, without armor or off hand.
     */
    public static boolean canFitMainStorage(Player player, ItemStack toAdd) {
        // Null, air or non-positive amounts need no room, so they count as fitting.
        if (toAdd == null || toAdd.getType() == Material.AIR || toAdd.getAmount() <= 0) {
            return true;
        }
        int remaining = toAdd.getAmount();
        int maxStack = toAdd.getMaxStackSize();
        if (maxStack <= 0) {
            maxStack = 64;
        }
        ItemStack[] storage = player.getInventory().getStorageContents();
        for (ItemStack slot : storage) {
            if (remaining <= 0) {
                break;
            }
            // An empty slot absorbs up to one full stack. For example, 100 cobblestone with a max
            // of 64 uses 64 here and leaves 36 for later slots.
            if (slot == null || slot.getType() == Material.AIR) {
                remaining -= Math.min(remaining, maxStack);
                continue;
            }
            if (!slot.isSimilar(toAdd)) {
                continue;
            }
            // A partial similar stack takes only its free space, based on the slot's own max stack
            // size.
            if (slot.getAmount() < slot.getMaxStackSize()) {
                int space = slot.getMaxStackSize() - slot.getAmount();
                remaining -= Math.min(remaining, space);
            }
        }
        return remaining <= 0;
    }
}
