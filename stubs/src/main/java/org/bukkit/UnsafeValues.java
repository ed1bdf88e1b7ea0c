// Part of the stand-in for the Paper server.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** What the server does for the API classes that it alone can do: item stacks to bytes and back. */
public interface UnsafeValues {

    byte[] serializeItem(ItemStack item);

    ItemStack deserializeItem(byte[] data);
}
