/*
 * Pairs an icon string with its pre-checked fallback material and builds the stack on demand
 * through resolve.
 */
package org.example.prommo.util;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public record RpgIconSpec(String spec, Material fallback) {

    public ItemStack createItemStack() {
        return ItemIconResolver.resolve(spec, fallback);
    }
}
