// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface Villager extends LivingEntity, InventoryHolder {
}
