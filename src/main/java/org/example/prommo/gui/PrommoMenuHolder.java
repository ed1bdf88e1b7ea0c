/*
 * Tags inventories with a menu kind so click listeners can tell which menu a click came from.
 * create builds the holder first, passes it to Bukkit.createInventory as the owner, then stores
 * the new inventory back into the holder so getInventory returns it. isTop later reads the holder
 * off an inventory and compares its kind.
 */
package org.example.prommo.gui;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.example.prommo.util.TextUtil;

/**
 * Marks ProMMO-opened menus with their type so click handlers can recognise them.
 */
public final class PrommoMenuHolder implements InventoryHolder {

    /**
     * Each constant is one menu kind; listeners compare against these with isTop, so a menu
     * created under one constant is only recognised by handlers checking that same constant.
     */
    public enum Type {
        CHARACTER_SELECT,
        /** Confirm removal of a character slot. */
        CHARACTER_DELETE_CONFIRM,
        ERA_SELECT,
        RACE_SELECT,
        CLASS_SELECT,
        MAIN,
        WORLD_TELEPORT,
        QUESTS,
        GUILD_NO_GUILD,
        GUILD_INFO,
        GUILD_MEMBERS,
        GUILD_BANK,
        GUILD_SETTINGS,
        GUILD_INVITE,
        GUILD_INVITES_INBOX,
        GUILD_MEMBER_MANAGE,
        PROFESSIONS,
        SKILLS,
        ACHIEVEMENTS,
        AUCTION,
        SHOP,
        SHOP_CATEGORY,
        SHOP_WISHLIST,
        ADMIN_SERVER_SHOP,
        ADMIN_SERVER_SHOP_ITEMS,
        SHOP_HUB,
        CHEST_SHOP,
        CHEST_SHOP_MY,
        CHEST_SHOP_DETAIL,
        BANK,
        CRAFTING,
        MAGIC,
        TALENT,
        SEASON,
        TRADE,
        ADMIN_MAIN,
        ADMIN_PLAYERS,
        ADMIN_PLAYER_STATS,
        ADMIN_ITEM_CATALOG,
        ADMIN_BOSS_SPAWN,
        ADMIN_EVENTS,
        ADMIN_WORLDGEN,
        FRIENDS,
        ARENA,
        MAIL,
        WAYPOINT,
        PET,
        COSMETIC,
        CITY_FACTORY
    }

    private final Type menuType;
    /**
     * Not final because the inventory can only be created once this holder exists as its owner;
     * null until setInventory runs.
     */
    private Inventory inventory;

    public PrommoMenuHolder(Type menuType) {
        this.menuType = menuType;
    }

    public Type getMenuType() {
        return menuType;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * False for a null inventory, for an inventory owned by any other holder, and for a holder of
     * a different kind; the pattern match checks and casts in one step.
     */
    public static boolean isTop(Inventory inv, Type type) {
        return inv != null && inv.getHolder() instanceof PrommoMenuHolder h && h.getMenuType() == type;
    }

    /**
     * The legacy title is converted to a component by TextUtil.comp before Bukkit receives it.
     */
    public static Inventory create(Type type, int size, String legacyTitle) {
        PrommoMenuHolder h = new PrommoMenuHolder(type);
        Inventory inv = Bukkit.createInventory(h, size, TextUtil.comp(legacyTitle));
        h.setInventory(inv);
        return inv;
    }
}
