// Part of the stand-in for the Paper server.
package org.bukkit;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;

/** The item type of a material, as {@link Registry#ITEM} hands it out. */
final class MaterialItemType implements ItemType {

    private final Material material;

    MaterialItemType(Material material) {
        this.material = material;
    }

    @Override
    public ItemStack createItemStack(int amount) {
        return new ItemStack(material, amount);
    }

    @Override
    public NamespacedKey getKey() {
        return material.getKey();
    }

    @Override
    public String toString() {
        return getKey().toString();
    }
}
