// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of an open inventory window; if cancelled the items stay as they were. */
public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    /** @param rawSlot the slot in the whole window (see {@link InventoryView}) */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot,
                               ClickType click, InventoryAction action) {
        this.view = view;
        this.slotType = slotType;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryView getView() {
        return view;
    }

    /** The top inventory of the window. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The inventory that holds the clicked slot, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return view.getInventory(rawSlot);
    }

    /** The clicked slot within the inventory that holds it. */
    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    /** The item on the cursor, or null. */
    public ItemStack getCursor() {
        return view.getCursor();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
