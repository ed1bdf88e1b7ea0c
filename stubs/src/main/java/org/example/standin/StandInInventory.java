// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An inventory: a row of slots holding item stacks. A slot stores a copy of what is set into it;
 * getItem hands out the stored stack itself, so changing it changes the slot. Empty slots are
 * null. Chests, menus and other containers use it directly.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    /**
     * A container inventory, as Bukkit creates for plugins and blocks.
     *
     * @param title the title shown on top, may hold § colour codes
     * @throws IllegalArgumentException unless size is a multiple of 9 from 9 to 54
     */
    public StandInInventory(InventoryHolder holder, int size, String title) {
        this(holder, checkedSize(size), title, true);
    }

    /** A block's container inventory of its own size (hopper 5, furnace 3, dispenser 9, chest 27 …). */
    public static StandInInventory container(InventoryHolder holder, int size, String title) {
        return new StandInInventory(holder, size, title, true);
    }

    /** An inventory of any size, for the server's own kinds (player, horse, crafting grid). */
    protected StandInInventory(InventoryHolder holder, int size, String title, boolean anySize) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title == null ? "" : title;
    }

    private static int checkedSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return size;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Stores a copy of the item; null, air or an amount of 0 empties the slot. */
    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = isEmpty(item) ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public void setContents(ItemStack[] items) {
        fill(0, slots.length, items);
    }

    /** Slots that addItem, removeItem and the storage contents cover: all of them here. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        fill(0, storageSize(), items);
    }

    /** Sets slots from..to-1 from the array (missing entries empty the slot). */
    protected void fill(int from, int to, ItemStack[] items) {
        if (items.length > to - from) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + (to - from) + " or less");
        }
        for (int slot = from; slot < to; slot++) {
            int index = slot - from;
            setItem(slot, index < items.length ? items[index] : null);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    /**
     * Adds the items: first onto similar stacks that are not full, then into empty slots, each
     * stack up to the item's max stack size.
     *
     * @return what did not fit, by the index of the argument it came from
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        Objects.requireNonNull(items, "items");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "item");
            int rest = addToRange(item, 0, storageSize());
            if (rest > 0) {
                ItemStack left = item.clone();
                left.setAmount(rest);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    /** Adds the item to slots from..to-1 as addItem does; returns how many did not fit. */
    int addToRange(ItemStack item, int from, int to) {
        int rest = item.getAmount();
        int max = item.getMaxStackSize();
        for (int slot = from; slot < to && rest > 0; slot++) {
            ItemStack present = slots[slot];
            if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                int moved = Math.min(rest, max - present.getAmount());
                present.setAmount(present.getAmount() + moved);
                rest -= moved;
            }
        }
        for (int slot = from; slot < to && rest > 0; slot++) {
            if (slots[slot] == null) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(rest, max));
                slots[slot] = placed;
                rest -= placed.getAmount();
            }
        }
        return rest;
    }

    /**
     * Removes as many items similar to each argument as its amount says, from the first slot on.
     *
     * @return what could not be found, by the index of the argument
     */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        Objects.requireNonNull(items, "items");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "item");
            int rest = item.getAmount();
            for (int slot = 0; slot < storageSize() && rest > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.isSimilar(item)) {
                    int taken = Math.min(rest, present.getAmount());
                    rest -= taken;
                    if (taken == present.getAmount()) {
                        slots[slot] = null;
                    } else {
                        present.setAmount(present.getAmount() - taken);
                    }
                }
            }
            if (rest > 0) {
                ItemStack left = item.clone();
                left.setAmount(rest);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    /** Whether the inventory holds at least that many items similar to the given one in all. */
    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int found = 0;
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack present = slots[slot];
            if (present != null && present.isSimilar(item)) {
                found += present.getAmount();
            }
        }
        return found >= amount;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }

    /** The non-empty slots as {@code 10 DIAMOND_SWORD x1 "Name"; 12 …} (names as plain text). */
    public String describeSlots() {
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                if (text.length() > 0) {
                    text.append("; ");
                }
                text.append(slot).append(' ').append(describe(slots[slot]));
            }
        }
        return text.toString();
    }

    /** An item as {@code MATERIAL xN "name"}; the name only when it has one. */
    static String describe(ItemStack item) {
        String text = item.getType().name() + " x" + item.getAmount();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text += " \"" + StandInServer.plain(meta.displayName()) + "\"";
            }
        }
        return text;
    }

    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
