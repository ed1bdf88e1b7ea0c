// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

/** What a click in an inventory window does to the items. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE,
    COLLECT_TO_CURSOR,
    PLACE_ALL, PLACE_SOME, PLACE_ONE,
    SWAP_WITH_CURSOR,
    DROP_ONE_SLOT,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP;
}
