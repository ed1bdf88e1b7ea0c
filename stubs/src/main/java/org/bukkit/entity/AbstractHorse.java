// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;

public interface AbstractHorse extends InventoryHolder, Tameable {

    AbstractHorseInventory getInventory();
}
