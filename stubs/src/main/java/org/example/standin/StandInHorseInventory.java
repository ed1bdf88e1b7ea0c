// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A horse's inventory: slot 0 the saddle, slot 1 the armour. */
public class StandInHorseInventory extends StandInInventory implements AbstractHorseInventory {

    public StandInHorseInventory(InventoryHolder horse) {
        super(horse, 2, "Horse", true);
    }

    @Override
    public void setSaddle(ItemStack saddle) {
        setItem(0, saddle);
    }
}
