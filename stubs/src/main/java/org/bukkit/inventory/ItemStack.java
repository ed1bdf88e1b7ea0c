// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items: a type, an amount and, once set, its own copy of an item meta (name, lore,
 * persistent data...). Metas go in and out as copies, as on a real server.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of this stack's meta, or a fresh one from the server's item factory when none is set (null for air). */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
    }

    /** Stores a copy of the meta; null removes it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Always true and keeps any meta; Bukkit returns false for a meta that does not fit the
        // type.
        return true;
    }

    /** Whether the stack has a meta that differs from a fresh one. */
    public boolean hasItemMeta() {
        return meta != null && !meta.equals(Bukkit.getItemFactory().getItemMeta(type));
    }

    /** The meta's max stack size when it sets one, else the material's. */
    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize()) {
            return meta.getMaxStackSize();
        }
        return type.getMaxStackSize();
    }

    /** Same type and same meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(effectiveMeta(), other.effectiveMeta());
    }

    /** The set meta, or null when none is set or it equals a fresh one. */
    private ItemMeta effectiveMeta() {
        return hasItemMeta() ? meta : null;
    }

    public byte[] serializeAsBytes() {
        return Bukkit.getUnsafe().serializeItem(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return Bukkit.getUnsafe().deserializeItem(bytes);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, effectiveMeta());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
