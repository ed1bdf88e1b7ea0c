/*
 * Builds and drives a two-level admin inventory menu for editing server shop entries: a category
 * picker, and a paged item list for each category. Both open methods require the "prommo.admin"
 * permission and a database-backed shop. They record per-player state in adminCategory and
 * adminPage, which onClick reads back to turn a clicked slot into a shop item and to page through
 * the list. Clicks in either menu are cancelled. Navigation buttons are recognised by a
 * persistent-data tag. Clicks on item slots change stock or the per-player maximum, write through
 * updateServerShopLimits when the item has a database id, and reopen the page so it redraws.
 */
package org.example.prommo.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.util.TextUtil;

public class ServerShopAdminGUI extends AbstractPrommoGuiHandler implements Listener {
    private final ShopManager shopManager;
    /**
     * The item page is 54 slots: 45 items fill the top five rows, and slots 45, 47, 49 and 53 of
     * the bottom row hold previous, back, page info and next.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_BACK = 47;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT = 53;
    /**
     * Page index each player last opened, keyed by UUID; openMain resets it to 0 and
     * openCategoryItems stores the clamped value that onClick uses to compute item indexes.
     */
    private final ConcurrentHashMap<UUID, Integer> adminPage = new ConcurrentHashMap<>();
    /**
     * Normalized category key of the item page each player last opened; openMain removes it, and
     * onClick ignores item clicks while it is absent.
     */
    private final ConcurrentHashMap<UUID, String> adminCategory = new ConcurrentHashMap<>();

    public ServerShopAdminGUI(ProMMOPlugin plugin, ShopManager shopManager) {
        super(plugin);
        this.shopManager = shopManager;
    }

    /**
     * The same key string must be used when a tag is written and when it is read, e.g.
     * "admin_shop_cat" in openMain and in onClick.
     */
    private NamespacedKey key(String s) {
        return new NamespacedKey(plugin, s);
    }

    /**
     * Without the permission this returns silently; without the database it tells the player why.
     * Example: 3 categories fill slots 0-2, the help book goes to 44, and panes fill the rest.
     */
    public void openMain(Player player) {
        if (!player.hasPermission("prommo.admin")) {
            return;
        }
        if (!shopManager.usesServerShopDatabase()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_need_database"));
            return;
        }
        // Leaving an item page drops its category and page, so a later item page starts fresh.
        adminCategory.remove(player.getUniqueId());
        adminPage.put(player.getUniqueId(), 0);
        String title = plugin.getLocaleManager().get(player, "gui_admin_server_shop_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_SERVER_SHOP, 54, title);
        List<String> categories = shopManager.getSortedCategoryKeys();
        int slot = 0;
        for (String catKey : categories) {
            // Only the first 45 categories get icons; any beyond that have no slot.
            if (slot >= 45) {
                break;
            }
            Material mat = resolveCategoryIcon(catKey);
            ItemStack icon = new ItemStack(mat);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, shopManager.categoryDisplayName(player, catKey));
                List<String> lore = new ArrayList<>();
                lore.add(plugin.getLocaleManager().get(player, "gui_admin_server_shop_cat_lore"));
                TextUtil.applyLore(meta, lore);
                // The tag is what makes the icon clickable; if the meta is null the icon is shown
                // untagged and clicks on it do nothing.
                meta.getPersistentDataContainer().set(key("admin_shop_cat"), PersistentDataType.STRING, catKey);
                icon.setItemMeta(meta);
            }
            inv.setItem(slot++, icon);
        }
        ItemStack help = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta hm = help.getItemMeta();
        if (hm != null) {
            TextUtil.applyDisplayName(hm, plugin.getLocaleManager().get(player, "gui_admin_server_shop_help_name"));
            TextUtil.applyLore(hm, List.of(plugin.getLocaleManager().get(player, "gui_admin_server_shop_help_lore1"), plugin.getLocaleManager().get(player, "gui_admin_server_shop_help_lore2")));
            help.setItemMeta(hm);
        }
        // Slot 44 is taken by a category icon only when there are 45 or more categories; then the
        // help book is left out.
        if (inv.getItem(44) == null) {
            inv.setItem(44, help);
        }
        // This must run after the help book is placed; otherwise slot 44 would already hold a pane
        // and the null check above would skip the book.
        fillEmpty(inv);
        player.openInventory(inv);
    }

    /**
     * The config value is trimmed and upper-cased, so " diamond " becomes DIAMOND. An unknown
     * material name throws IllegalArgumentException, which is caught, and the icon falls back to
     * BOOK, as it does when the path is absent.
     */
    private Material resolveCategoryIcon(String catKey) {
        String path = "server-shop.category-icons." + catKey;
        if (plugin.getConfig().contains(path)) {
            try {
                return Material.valueOf(plugin.getConfig().getString(path, "BOOK").trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Material.BOOK;
    }

    /**
     * The panes carry no tag, so onClick finds no category or nav key on them and ignores clicks.
     */
    private void fillEmpty(Inventory inv) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            TextUtil.applyDisplayName(fm, " ");
            filler.setItemMeta(fm);
        }
        for (int s = 0; s < inv.getSize(); s++) {
            if (inv.getItem(s) == null) {
                inv.setItem(s, filler);
            }
        }
    }

    /**
     * Example: 46 items give maxPage (46-1)/45 = 1, so a request for page 5 is clamped to 1, start
     * is 45, and one item appears in slot 0. An empty category gives page 0, no items and "1/1" in
     * the info slot.
     */
    public void openCategoryItems(Player player, String categoryKey, int page) {
        if (!player.hasPermission("prommo.admin")) {
            return;
        }
        if (!shopManager.usesServerShopDatabase()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_need_database"));
            return;
        }
        // The normalized key is what gets stored, so later lookups in onClick use the same form.
        String cat = ShopManager.normalizeCategory(categoryKey);
        adminCategory.put(player.getUniqueId(), cat);
        List<ShopManager.ShopItem> catItems = shopManager.getItemsInCategory(cat);
        int maxPage = catItems.isEmpty() ? 0 : (catItems.size() - 1) / 45;
        page = Math.max(0, Math.min(page, maxPage));
        adminPage.put(player.getUniqueId(), page);
        String title = plugin.getLocaleManager().get(player, "gui_admin_server_shop_items_title").replace("%category%", shopManager.categoryDisplayName(player, cat));
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_SERVER_SHOP_ITEMS, 54, title);
        int start = page * 45;
        for (int i = 0; i < 45 && start + i < catItems.size(); i++) {
            inv.setItem(i, createAdminShopItem(player, catItems.get(start + i)));
        }
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            TextUtil.applyDisplayName(fm, " ");
            filler.setItemMeta(fm);
        }
        // Fills slots 46, 48, 50, 51 and 52 with blank panes; the four control slots are set
        // individually below.
        for (int s = 45; s <= 53; s++) {
            if (s != 45 && s != 47 && s != 49 && s != 53) {
                inv.setItem(s, filler);
            }
        }
        // On the first page this is an untagged gray pane, so a click falls through to the slot
        // check and is dropped because its raw slot is 45.
        ItemStack prev = new ItemStack(page > 0 ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta pm = prev.getItemMeta();
        if (pm != null) {
            TextUtil.applyDisplayName(pm, plugin.getLocaleManager().get(player, "gui_workbench_page_prev"));
            if (page > 0) {
                pm.getPersistentDataContainer().set(key("admin_shop_nav"), PersistentDataType.STRING, "prev");
            }
            prev.setItemMeta(pm);
        }
        inv.setItem(45, prev);
        // Likewise only tagged "next" while a later page exists.
        ItemStack next = new ItemStack(page < maxPage ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta nm = next.getItemMeta();
        if (nm != null) {
            TextUtil.applyDisplayName(nm, plugin.getLocaleManager().get(player, "gui_workbench_page_next"));
            if (page < maxPage) {
                nm.getPersistentDataContainer().set(key("admin_shop_nav"), PersistentDataType.STRING, "next");
            }
            next.setItemMeta(nm);
        }
        inv.setItem(53, next);
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bm = back.getItemMeta();
        if (bm != null) {
            TextUtil.applyDisplayName(bm, plugin.getLocaleManager().get(player, "gui_admin_server_shop_back_cats"));
            bm.getPersistentDataContainer().set(key("admin_shop_nav"), PersistentDataType.STRING, "cats");
            back.setItemMeta(bm);
        }
        inv.setItem(47, back);
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            // Pages are shown 1-based: internal page 0 of maxPage 1 reads as 1 of 2.
            TextUtil.applyDisplayName(im, plugin.getLocaleManager().get(player, "gui_workbench_page_status").replace("%current%", String.valueOf(page + 1)).replace("%total%", String.valueOf(maxPage + 1)));
            info.setItemMeta(im);
        }
        inv.setItem(49, info);
        player.openInventory(inv);
    }

    /**
     * Starts from the player-facing shop item and appends admin lines below its existing lore.
     * Negative stock and a maximum of zero or less are both shown as unlimited. The delete hint
     * appears only for rows with a positive database id.
     */
    private ItemStack createAdminShopItem(Player player, ShopManager.ShopItem shopItem) {
        ItemStack item = plugin.getShopGUI().createShopItemForDisplay(player, shopItem);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.lore() != null ? TextUtil.legacyLore(meta) : new ArrayList<>();
            lore.add("");
            lore.add("§8ID: " + shopItem.getDbId());
            lore.add("§7Stock: " + (shopItem.getStock() < 0 ? "§aunbegrenzt" : "§e" + shopItem.getStock()));
            lore.add("§7Max/Spieler: " + (shopItem.getMaxPerPlayer() <= 0 ? "§aunbegrenzt" : "§e" + shopItem.getMaxPerPlayer()));
            lore.add("§8L-Klick: -10 Stock | R-Klick: +10 Stock");
            lore.add("§8M-Klick: Max -1 | Q-Klick: Max +1");
            if (shopItem.getDbId() > 0L) {
                lore.add(plugin.getLocaleManager().get(player, "gui_admin_server_shop_shift_delete"));
            } else {
                lore.add(plugin.getLocaleManager().get(player, "gui_admin_server_shop_no_db_row"));
            }
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!player.hasPermission("prommo.admin")) {
            return;
        }
        // Every click is cancelled while this menu is on top, including clicks in the player's own
        // inventory, so nothing can be moved in or out.
        if (PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.ADMIN_SERVER_SHOP)) {
            event.setCancelled(true);
            ItemStack cur = event.getCurrentItem();
            if (cur == null || cur.getType() == Material.AIR) {
                return;
            }
            ItemMeta meta = cur.getItemMeta();
            if (meta == null) {
                return;
            }
            String cat = meta.getPersistentDataContainer().get(key("admin_shop_cat"), PersistentDataType.STRING);
            if (cat != null) {
                // Opening a category always starts at page 0.
                openCategoryItems(player, cat, 0);
            }
            return;
        }
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.ADMIN_SERVER_SHOP_ITEMS)) {
            return;
        }
        event.setCancelled(true);
        ItemStack cur = event.getCurrentItem();
        if (cur == null || cur.getType() == Material.AIR) {
            return;
        }
        // Raw slot so that clicks in the player's own inventory never map onto shop rows
        int slot = event.getRawSlot();
        ItemMeta clickedMeta = cur.getItemMeta();
        if (clickedMeta != null) {
            // Nav tags are checked before the slot bounds because the buttons sit in slots 45-53,
            // which the bounds check below would reject.
            String nav = clickedMeta.getPersistentDataContainer().get(key("admin_shop_nav"), PersistentDataType.STRING);
            if ("cats".equals(nav)) {
                openMain(player);
                return;
            } else if ("prev".equals(nav)) {
                String cat = adminCategory.get(player.getUniqueId());
                if (cat != null) {
                    // Previous uses the stored page without rereading the list; next recomputes
                    // maxPage from the current list, so it sees items added or removed since the
                    // page was drawn.
                    int p = adminPage.getOrDefault(player.getUniqueId(), 0);
                    if (p > 0) {
                        openCategoryItems(player, cat, p - 1);
                    }
                }
                return;
            } else if ("next".equals(nav)) {
                String cat = adminCategory.get(player.getUniqueId());
                if (cat != null) {
                    List<ShopManager.ShopItem> catItems = shopManager.getItemsInCategory(cat);
                    int maxPage = catItems.isEmpty() ? 0 : (catItems.size() - 1) / 45;
                    int p = adminPage.getOrDefault(player.getUniqueId(), 0);
                    if (p < maxPage) {
                        openCategoryItems(player, cat, p + 1);
                    }
                }
                return;
            }
        }
        // Rejects the bottom row, the player's own inventory (raw slots 54 and up) and clicks
        // outside the window, which have a negative raw slot.
        if (slot < 0 || slot >= 45) {
            return;
        }
        String cat = adminCategory.get(player.getUniqueId());
        if (cat == null) {
            return;
        }
        List<ShopManager.ShopItem> catItems = shopManager.getItemsInCategory(cat);
        // Example: page 1, slot 3 gives index 1*45+3 = 48 in the freshly fetched category list.
        int index = adminPage.getOrDefault(player.getUniqueId(), 0) * 45 + slot;
        if (index < 0 || index >= catItems.size()) {
            return;
        }
        ShopManager.ShopItem si = catItems.get(index);
        // Left click: unlimited stock (negative) becomes 0; otherwise it drops by 10 and stops at
        // 0, so 25 becomes 15 and 7 becomes 0.
        if (event.getClick() == ClickType.LEFT) {
            if (si.getStock() < 0) {
                si.setStock(0);
            } else {
                si.setStock(Math.max(0, si.getStock() - 10));
            }
            // Only rows with a positive database id are written. The in-memory value stays
            // changed, and the success message is still sent after a failure message.
            if (si.getDbId() > 0 && !shopManager.updateServerShopLimits(si)) {
                player.sendMessage("§c[Shop-Admin] DB-Update fehlgeschlagen.");
            }
            player.sendMessage("§a[Shop-Admin] Stock gesetzt auf: §e" + si.getStock());
            // Reopening redraws the page so the lore shows the new values.
            openCategoryItems(player, cat, adminPage.getOrDefault(player.getUniqueId(), 0));
            return;
        } else if (event.getClick() == ClickType.RIGHT) {
            // Right click: unlimited stock becomes 10; otherwise 10 is added with no upper cap.
            if (si.getStock() < 0) {
                si.setStock(10);
            } else {
                si.setStock(si.getStock() + 10);
            }
            if (si.getDbId() > 0 && !shopManager.updateServerShopLimits(si)) {
                player.sendMessage("§c[Shop-Admin] DB-Update fehlgeschlagen.");
            }
            player.sendMessage("§a[Shop-Admin] Stock gesetzt auf: §e" + si.getStock());
            openCategoryItems(player, cat, adminPage.getOrDefault(player.getUniqueId(), 0));
            return;
        } else if (event.getClick() == ClickType.MIDDLE) {
            // Middle click: a maximum of zero or less stays 0 (unlimited); 1 becomes 0, which also
            // means unlimited; 3 becomes 2.
            int next = si.getMaxPerPlayer() <= 0 ? 0 : Math.max(0, si.getMaxPerPlayer() - 1);
            si.setMaxPerPlayer(next);
            if (si.getDbId() > 0 && !shopManager.updateServerShopLimits(si)) {
                player.sendMessage("§c[Shop-Admin] DB-Update fehlgeschlagen.");
            }
            player.sendMessage("§a[Shop-Admin] Max/Spieler gesetzt auf: §e" + (next <= 0 ? "unbegrenzt" : next));
            openCategoryItems(player, cat, adminPage.getOrDefault(player.getUniqueId(), 0));
            return;
        } else if (event.getClick() != ClickType.DROP && event.getClick() != ClickType.CONTROL_DROP) {
            if (event.getClick() != ClickType.SHIFT_LEFT && event.getClick() != ClickType.SHIFT_RIGHT) {
                return;
            }
            // Entries without a database row cannot be deleted, matching the lore hint shown for
            // them.
            if (si.getDbId() <= 0) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_cannot_delete"));
                return;
            }
            if (shopManager.deleteServerShopRow(si.getDbId())) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_deleted"));
                // Reopens the same page, clamped to the new last page: 46 items on page 1, minus
                // one, leave 45 items, so maxPage is 0 and page 0 opens. On failure no redraw
                // happens.
                openCategoryItems(player, cat, Math.min(adminPage.getOrDefault(player.getUniqueId(), 0), Math.max(0, (shopManager.getItemsInCategory(cat).size() - 1) / 45)));
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_delete_failed"));
            }
            return;
        } else {
            // Drop key, with or without Ctrl: unlimited (zero or less) becomes 1; otherwise the
            // maximum rises by 1, so 4 becomes 5.
            int next = si.getMaxPerPlayer() <= 0 ? 1 : si.getMaxPerPlayer() + 1;
            si.setMaxPerPlayer(next);
            if (si.getDbId() > 0 && !shopManager.updateServerShopLimits(si)) {
                player.sendMessage("§c[Shop-Admin] DB-Update fehlgeschlagen.");
            }
            player.sendMessage("§a[Shop-Admin] Max/Spieler gesetzt auf: §e" + next);
            openCategoryItems(player, cat, adminPage.getOrDefault(player.getUniqueId(), 0));
            return;
        }
    }
}
