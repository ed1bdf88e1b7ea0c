// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

public interface AbstractHorseInventory extends Inventory {

    void setSaddle(ItemStack itemStack);
}
