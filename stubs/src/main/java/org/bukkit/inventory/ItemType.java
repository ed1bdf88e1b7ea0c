// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import org.bukkit.Keyed;

public interface ItemType extends Keyed {

    ItemStack createItemStack(int amount);
}
