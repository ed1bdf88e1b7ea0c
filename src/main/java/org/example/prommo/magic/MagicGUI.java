/*
 * Builds and handles a 54-slot magic menu for one player, with content chosen by the player's
 * gameplay era. In the MODERN era it shows four tech items. In every other era it shows four
 * element books in slots 0 to 3 and twenty-five numbered spell books, each with the player's spell
 * level and XP appended to its lore. The click handler blocks item movement whenever this menu is
 * the top inventory. An arrow returns the player to the main menu, and a book's stored custom item
 * id is handed to the magic manager's castSpell after the menu closes.
 */
package org.example.prommo.magic;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.TextUtil;

public class MagicGUI extends AbstractPrommoGuiHandler implements Listener {

    public MagicGUI(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void openMagicMenu(Player player) {
        String title = plugin.getLocaleManager().get(player, "gui_magic_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.MAGIC, 54, title);
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // MODERN players get tech items and the back arrow only. The early return skips every
        // spell book.
        if (profile.getGameplayEra() == GameplayEra.MODERN) {
            addTechItem(inv, 10, "tech_medkit", player);
            addTechItem(inv, 12, "tech_scanner", player);
            addTechItem(inv, 14, "tech_emp", player);
            addTechItem(inv, 16, "drone_controller", player);
            inv.setItem(49, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));
            player.openInventory(inv);
            return;
        }

        // Add Element Books
        addSpellItem(inv, 0, "magic_book_fire", profile, player);
        addSpellItem(inv, 1, "magic_book_life", profile, player);
        addSpellItem(inv, 2, "magic_book_wind", profile, player);
        addSpellItem(inv, 3, "magic_book_earth", profile, player);

        // 25 Spells
        for (int i = 1; i <= 25; i++) {
            // Slot is 8 + i, so book 1 lands in slot 9 and book 25 in slot 33, clear of the back
            // arrow in slot 49.
            addSpellItem(inv, 8 + i, "magic_book_" + i, profile, player);
        }

        inv.setItem(49, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));
        player.openInventory(inv);
    }

    /**
     * A spell id with no registered custom item leaves its slot empty rather than failing.
     */
    private void addSpellItem(Inventory inv, int slot, String spellId, PlayerProfile profile, Player player) {
        ItemStack book = plugin.getCustomItemManager().getItem(spellId);
        if (book == null) return;
        ItemMeta meta = book.getItemMeta();
        if (meta != null) {
            int level = profile.getSpellLevel(spellId);
            int xp = profile.getSpellXP(spellId);
            // Uses the same level * 100 threshold as the spell XP logic in MagicManager, so a
            // level 3 book shows its XP out of 300.
            int nextXP = level * 100;
            // The existing lore is copied into a new list before the level, XP and cast lines are
            // appended, so the item's own description stays on top.
            List<String> lore = new ArrayList<>(TextUtil.legacyLore(meta));
            lore.add("");
            lore.add(plugin.getLocaleManager().get(player, "gui_magic_level").replace("%level%", String.valueOf(level)));
            lore.add(plugin.getLocaleManager().get(player, "gui_magic_xp").replace("%xp%", String.valueOf(xp)).replace("%next%", String.valueOf(nextXP)));
            lore.add("");
            lore.add(plugin.getLocaleManager().get(player, "gui_magic_click_to_cast"));
            TextUtil.applyLore(meta, lore);
            book.setItemMeta(meta);
        }
        inv.setItem(slot, book);
    }

    private void addTechItem(Inventory inv, int slot, String itemId, Player player) {
        // Unlike spell books, tech items are fetched with the player passed in.
        ItemStack item = plugin.getCustomItemManager().getItem(itemId, player);
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>(TextUtil.legacyLore(meta));
            lore.add("");
            lore.add(plugin.getLocaleManager().get(player, "gui_modern_tech_craft_hint"));
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }

    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta m = is.getItemMeta();
        if (m != null) {
            TextUtil.applyDisplayName(m, name);
            if (lore != null) TextUtil.applyLore(m, lore);
            is.setItemMeta(m);
        }
        return is;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.MAGIC)) return;
        // Cancelled before any other check, so no click moves items while this menu is the top
        // inventory, including clicks on empty slots.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // Routing goes by material alone: any arrow opens the main menu and any book is treated as
        // a spell.
        if (clicked.getType() == Material.ARROW) {
            plugin.getMainGUI().openMain(player);
            return;
        }

        if (clicked.getType() == Material.BOOK) {
            NamespacedKey key = new NamespacedKey(plugin, "custom_item");
            // The id comes from the plugin's custom_item string tag. A book without that tag does
            // nothing.
            String spellId = clicked.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (spellId != null) {
                // The menu closes before casting so that any cast messages appear with the menu
                // gone.
                player.closeInventory();
                plugin.getMagicManager().castSpell(player, spellId);
            }
        }
    }
}
