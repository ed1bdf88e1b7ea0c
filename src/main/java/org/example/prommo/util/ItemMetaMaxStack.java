package org.example.prommo.util;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Thin wrapper around the custom max stack size on {@link ItemMeta}.
 */
public final class ItemMetaMaxStack {
    private ItemMetaMaxStack() {
    }

    /**
     * Always reports support; callers may still branch on it.
     */
    public static boolean supported() {
        return true;
    }

    /**
     * Distinguishes an explicit custom max from the item's default stack size.
     */
    public static boolean hasCustomMax(ItemMeta meta) {
        return meta.hasMaxStackSize();
    }

    public static int getCustomMax(ItemMeta meta) {
        return meta.getMaxStackSize();
    }

    public static void setCustomMax(ItemMeta meta, int max) {
        meta.setMaxStackSize(max);
    }
}
