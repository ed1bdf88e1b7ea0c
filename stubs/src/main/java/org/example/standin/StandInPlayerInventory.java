// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory, 41 slots: 0-8 hotbar and 9-35 the rest of the storage, 36 boots,
 * 37 leggings, 38 chestplate, 39 helmet, 40 off hand. addItem and removeItem use the storage only.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    static final int STORAGE_SIZE = 36;
    static final int ARMOR_START = 36;
    static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory", true);
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    protected int storageSize() {
        return STORAGE_SIZE;
    }

    /** The hotbar slot (0-8) of the main hand. */
    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive: " + slot);
        }
        heldSlot = slot;
    }

    /** The stack in the main hand itself, or a new air stack when the hand is empty. */
    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    /** Boots, leggings, chestplate, helmet; null for an empty slot. */
    @Override
    public ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armor[i] = getItem(ARMOR_START + i);
        }
        return armor;
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        fill(ARMOR_START, ARMOR_START + 4, items);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
