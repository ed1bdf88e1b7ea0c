// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * What a player looks at: a top inventory above their own, and the stack on the cursor. Raw slots
 * number the top inventory first, then the player's storage rows 9-35, then the hotbar 0-8. The
 * player's own view (nothing opened) has the 2x2 crafting grid on top: raw 0 result, 1-4 grid,
 * 5-8 helmet to boots, 9-35 storage, 36-44 hotbar, 45 off hand.
 */
public class StandInInventoryView implements InventoryView {

    private final StandInPlayer player;
    private final Inventory top;
    private final StandInPlayerInventory bottom;
    private final boolean crafting;
    private ItemStack cursor;

    /** The view of an opened inventory. */
    public StandInInventoryView(StandInPlayer player, Inventory top) {
        this(player, top, false);
    }

    private StandInInventoryView(StandInPlayer player, Inventory top, boolean crafting) {
        this.player = player;
        this.top = top;
        this.bottom = player.getInventory();
        this.crafting = crafting;
    }

    /** The player's own view, with their crafting grid on top. */
    static StandInInventoryView crafting(StandInPlayer player) {
        return new StandInInventoryView(player, new StandInInventory(player, 5, "Crafting", true), true);
    }

    /** Whether this is the player's own view rather than an opened inventory. */
    public boolean isCraftingView() {
        return crafting;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    /** Puts the stack itself on the cursor; null or air empties it. */
    @Override
    public void setCursor(ItemStack item) {
        cursor = StandInInventory.isEmpty(item) ? null : item;
    }

    public String getTitle() {
        return top instanceof StandInInventory inventory ? inventory.getTitle() : "";
    }

    /** How many raw slots the view has. */
    public int countSlots() {
        return crafting ? 46 : top.getSize() + StandInPlayerInventory.STORAGE_SIZE;
    }

    /** The inventory a raw slot belongs to, null outside the view. */
    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot within its own inventory that a raw slot stands for. */
    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        if (crafting) {
            if (rawSlot <= 8) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            if (rawSlot <= 44) {
                return rawSlot - 36;
            }
            return StandInPlayerInventory.OFF_HAND;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        // A negative raw slot falls into the checks below and comes out as CRAFTING in the
        // player's own view and CONTAINER otherwise, while Bukkit reports OUTSIDE.
        if (crafting && rawSlot == 0) {
            return InventoryType.SlotType.RESULT;
        }
        if (crafting && rawSlot < 5) {
            return InventoryType.SlotType.CRAFTING;
        }
        if (rawSlot < top.getSize()) {
            return InventoryType.SlotType.CONTAINER;
        }
        int slot = convertSlot(rawSlot);
        if (slot < 9) {
            return InventoryType.SlotType.QUICKBAR;
        }
        if (slot >= StandInPlayerInventory.ARMOR_START && slot < StandInPlayerInventory.OFF_HAND) {
            return InventoryType.SlotType.ARMOR;
        }
        return InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }
}
