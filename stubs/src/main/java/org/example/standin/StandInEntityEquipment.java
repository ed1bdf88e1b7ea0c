// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/**
 * What a mob wears and holds. Nothing here reads it back (there is no rendering, and worn items
 * are not dropped), so the items are not kept.
 */
public class StandInEntityEquipment implements EntityEquipment {

    @Override
    public void setHelmet(ItemStack item) {
    }

    @Override
    public void setChestplate(ItemStack item) {
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
    }
}
