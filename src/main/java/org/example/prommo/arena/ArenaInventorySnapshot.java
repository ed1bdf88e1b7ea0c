package org.example.prommo.arena;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Flattens a player inventory into one array: main slots 0-35, armor 36-39, off hand at 40.
 */
public final class ArenaInventorySnapshot {

    private ArenaInventorySnapshot() {}

    public static final int MAIN_SLOTS = 36;
    public static final int ARMOR_SLOTS = 4;
    /** Índice en el array del snapshot reservado para la mano izquierda (PlayerInventory#getItemInOffHand). */
    public static final int OFFHAND_INDEX = MAIN_SLOTS + ARMOR_SLOTS;
    /** 36 principal + 4 armadura + 1 mano izquierda. */
    public static final int TOTAL_SLOTS = OFFHAND_INDEX + 1;

    public static ItemStack[] capture(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] snap = new ItemStack[TOTAL_SLOTS];
        ItemStack[] storage = inv.getStorageContents();
        // Stops at the array's own length too, so fewer storage slots than expected leave the rest
        // null.
        for (int i = 0; i < MAIN_SLOTS && i < storage.length; i++) {
            ItemStack it = storage[i];
            // Air and null are both stored as null, and real items are cloned so later inventory
            // changes do not alter the snapshot.
            snap[i] = it != null && !it.getType().isAir() ? it.clone() : null;
        }
        ItemStack[] armor = inv.getArmorContents();
        for (int i = 0; i < ARMOR_SLOTS; i++) {
            // Armor slots missing from the returned array are stored as null instead of throwing.
            ItemStack it = i < armor.length ? armor[i] : null;
            snap[MAIN_SLOTS + i] = it != null && !it.getType().isAir() ? it.clone() : null;
        }
        ItemStack off = inv.getItemInOffHand();
        snap[OFFHAND_INDEX] = off != null && !off.getType().isAir() ? off.clone() : null;
        return snap;
    }

    public static void apply(Player player, ItemStack[] snap) {
        // A null or short array, such as one built with fewer than 41 slots, is ignored and the
        // inventory stays as it was.
        if (snap == null || snap.length < TOTAL_SLOTS) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        // Clearing first removes items in slots the snapshot does not cover, so the inventory ends
        // up holding exactly the snapshot.
        inv.clear();
        ItemStack[] storage = new ItemStack[MAIN_SLOTS];
        for (int i = 0; i < MAIN_SLOTS; i++) {
            // Items are cloned on the way in, so one snapshot can be applied more than once.
            storage[i] = snap[i] != null ? snap[i].clone() : null;
        }
        inv.setStorageContents(storage);
        ItemStack[] armor = new ItemStack[ARMOR_SLOTS];
        for (int i = 0; i < ARMOR_SLOTS; i++) {
            armor[i] = snap[MAIN_SLOTS + i] != null ? snap[MAIN_SLOTS + i].clone() : null;
        }
        inv.setArmorContents(armor);
        inv.setItemInOffHand(snap[OFFHAND_INDEX] != null ? snap[OFFHAND_INDEX].clone() : null);
    }
}
