// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** What a mob wears and holds (helmet, chestplate, main hand); each slot keeps a copy of the stack. */
public class StandInEntityEquipment implements EntityEquipment {

    private ItemStack helmet;
    private ItemStack chestplate;
    private ItemStack mainHand;

    private static ItemStack copy(ItemStack item) {
        return StandInInventory.isEmpty(item) ? null : item.clone();
    }

    public ItemStack getHelmet() {
        return helmet;
    }

    @Override
    public void setHelmet(ItemStack item) {
        helmet = copy(item);
    }

    public ItemStack getChestplate() {
        return chestplate;
    }

    @Override
    public void setChestplate(ItemStack item) {
        chestplate = copy(item);
    }

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        mainHand = copy(item);
    }
}
