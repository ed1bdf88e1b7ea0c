// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Raw Iterable here, so loops yield Object; Bukkit's Inventory is Iterable<ItemStack>.
 */
public interface Inventory extends Iterable {

    HashMap<Integer, ItemStack> addItem(ItemStack... itemStack) throws IllegalArgumentException;

    HashMap<Integer, ItemStack> removeItem(ItemStack... itemStack) throws IllegalArgumentException;

    boolean containsAtLeast(ItemStack itemStack, int amount);

    int getSize();

    InventoryHolder getHolder();

    ItemStack getItem(int slot);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();

    void setContents(ItemStack[] itemStacks) throws IllegalArgumentException;

    void setItem(int slot, ItemStack itemStack);

    void setStorageContents(ItemStack[] itemStacks) throws IllegalArgumentException;
}
