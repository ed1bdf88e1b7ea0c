// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes the item meta of a material; ItemStack asks the server's factory. */
public interface ItemFactory {

    /** A fresh meta for the material, or null for air. */
    ItemMeta getItemMeta(Material material);
}
