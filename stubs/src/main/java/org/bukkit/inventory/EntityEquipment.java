// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

public interface EntityEquipment {

    void setChestplate(ItemStack itemStack);

    void setHelmet(ItemStack itemStack);

    void setItemInMainHand(ItemStack itemStack);
}
