// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player opens an inventory window. */
public class InventoryOpenEvent extends Event {

    /**
     * Unlike Paper's InventoryOpenEvent, this one is not Cancellable.
     */
    private final InventoryView view;

    public InventoryOpenEvent(InventoryView view) {
        this.view = view;
    }

    public HumanEntity getPlayer() {
        return view.getPlayer();
    }

    /** The top inventory of the window. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
