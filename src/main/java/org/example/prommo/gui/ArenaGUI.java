/*
 * Builds and opens a 27-slot arena menu for one player, with join, stats, leaderboard and back
 * buttons in slots 0, 2, 4 and 8. Each label is looked up for that player through the locale
 * manager. Every button is made by the same helper, which sets its name and lore. The holder type
 * marks the inventory as the arena menu, and the items themselves carry no tags.
 */
package org.example.prommo.gui;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.util.TextUtil;

/**
 * GUI for the Arena Mode system.
 */
public class ArenaGUI extends AbstractPrommoGuiHandler {

    private final LocaleManager locale;

    public ArenaGUI(ProMMOPlugin plugin) {
        super(plugin);
        this.locale = plugin.getLocaleManager();
    }

    NamespacedKey key(String k) {
        return new NamespacedKey(plugin, k);
    }

    public void openArena(Player p) {
        Inventory inv = PrommoMenuHolder.create(
                PrommoMenuHolder.Type.ARENA, 27,
                locale.get(p, "gui_arena_title"));

        // Join
        inv.setItem(0, createItem(Material.DIAMOND_SWORD, locale.get(p, "gui_arena_join_name"),
                Arrays.asList(locale.get(p, "gui_arena_join_desc"))));

        // My stats
        inv.setItem(2, createItem(Material.PAPER, locale.get(p, "gui_arena_stats_name"),
                Arrays.asList(locale.get(p, "gui_arena_stats_desc"))));

        // Leaderboard
        inv.setItem(4, createItem(Material.BOOK, locale.get(p, "gui_arena_leaderboard_name"),
                Arrays.asList(locale.get(p, "gui_arena_leaderboard_desc"))));

        // Back
        inv.setItem(8, createItem(Material.SPRUCE_DOOR, locale.get(p, "gui_back"), Arrays.asList()));

        // Opening comes last, so the player sees the menu with every button already in place.
        p.openInventory(inv);
    }

    /**
     * If the material yields no meta, the plain item is returned and the name and lore are
     * dropped.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, name);
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
