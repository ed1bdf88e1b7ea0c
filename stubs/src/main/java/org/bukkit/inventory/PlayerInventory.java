// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] itemStacks);

    void setItemInMainHand(ItemStack itemStack);

    void setItemInOffHand(ItemStack itemStack);
}
