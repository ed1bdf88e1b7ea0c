// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable {

    HashMap<Integer, ItemStack> addItem(ItemStack... itemStack) throws IllegalArgumentException;

    HashMap<Integer, ItemStack> removeItem(ItemStack... itemStack) throws IllegalArgumentException;

    boolean containsAtLeast(ItemStack itemStack, int value);

    int getSize();

    InventoryHolder getHolder();

    ItemStack getItem(int value);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();

    void setContents(ItemStack[] itemStacks) throws IllegalArgumentException;

    void setItem(int value, ItemStack itemStack);

    void setStorageContents(ItemStack[] itemStacks) throws IllegalArgumentException;
}
