// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

/** Where an entity holds or wears an item. */
public enum EquipmentSlot {
    HAND, OFF_HAND;
}
