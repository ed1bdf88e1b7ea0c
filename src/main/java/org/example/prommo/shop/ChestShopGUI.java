/*
 * Builds and drives the inventory menus for player-owned chest shops, along with the chat prompts
 * that edit shop settings. There are three menu types: a 27-slot buyer menu that sells the shop's
 * template item, a 54-slot "my shops" list and a 27-slot owner detail menu. onClick tells the
 * menus apart by their PrommoMenuHolder type and sends buyer clicks to tryPurchase. Detail buttons
 * either toggle a flag or start a chat edit through beginChestShopChatEdit. The next chat line is
 * moved to the main thread, applied through ChestShopManager, and then the detail menu is
 * reopened. Three per-player maps link these steps across events and are cleared on close and on
 * quit.
 */
package org.example.prommo.shop;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.economy.PrommoEconomyResponse;
import org.example.prommo.era.EraContentRules;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.TextUtil;

/**
 * Kaufoberfläche für <b>Spieler-Chest-Shops</b>.
 * Der Bestand kommt ausschließlich aus dem Block des Ladens:
 * {@link ChestShopManager.ChestShop#getBlock()} → {@link ChestShopManager#getHolderInventory(Block)}
 * → echter Bestand durch {@link ChestShopManager#countSimilar(Inventory, ItemStack)} / {@link ChestShopManager#removeSimilar}.
 */
public class ChestShopGUI extends AbstractPrommoGuiHandler implements Listener {

    /**
     * Slot positions in the 27-slot buyer menu: 13 is the middle of the second row and 22 the
     * middle of the bottom row.
     */
    private static final int SLOT_INFO = 13;
    private static final int SLOT_BUY_ONE = 11;
    private static final int SLOT_BUY_STACK = 15;
    private static final int SLOT_CLOSE = 22;

    // Detail GUI (3 rows)
    private static final int DET_STATS = 4;
    /**
     * Detail menu layout: slot 4 sits on the top row, the edit buttons fill slots 10 to 19 across
     * the middle and into the bottom row, and back sits in the bottom middle.
     */
    private static final int DET_PRICE = 10;
    private static final int DET_SELL = 11;
    private static final int DET_CATEGORY = 12;
    private static final int DET_INFO = 13;
    private static final int DET_TAX = 14;
    private static final int DET_MAXSTOCK = 15;
    private static final int DET_INFINITE = 16;
    private static final int DET_ALLOWED = 17;
    private static final int DET_LOCK = 18;
    private static final int DET_NAME = 19;
    private static final int DET_BACK = 22;

    /**
     * Shop id of the buyer menu each player has open; it is set in openBuyerGui and removed on
     * every inventory close, so a buy click without an entry does nothing.
     */
    private final Map<UUID, Long> viewingShopId = new ConcurrentHashMap<>();
    /**
     * Shop id of the detail menu each player is editing; it outlives the inventory while a chat
     * edit is pending, so the menu can be reopened once the value is applied.
     */
    private final Map<UUID, Long> detailEditingShopId = new ConcurrentHashMap<>();
    /**
     * Chat edits waiting for input, one per player; it is a concurrent map because the async chat
     * handler reads it off the main thread.
     */
    private final Map<UUID, PendingChestShopChat> pendingChestChat = new ConcurrentHashMap<>();

    /**
     * Chooses which shop setting the next chat line from the owner is written to.
     */
    public enum ChestShopChatField {
        BUY_PRICE,
        SELL_PRICE,
        TAX,
        MAX_STOCK,
        CATEGORY,
        DISPLAY_NAME,
        ALLOW_BUYER
    }

    /**
     * expiresAtMs is an absolute System.currentTimeMillis() time after which the pending line is
     * rejected.
     */
    public record PendingChestShopChat(long shopId, ChestShopChatField field, long expiresAtMs) {
    }

    public ChestShopGUI(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Buyer-Kaufoberfläche für einen konkreten Chest-Shop.
     */
    public void openBuyerGui(Player player, ChestShopManager.ChestShop shop) {
        // A null block means the shop's world can't be resolved, so there is no stock to show.
        Block block = shop.getBlock();
        if (block == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_world_missing"));
            return;
        }
        // A locked shop can still be opened by its owner; everyone else gets the locked message.
        if (shop.isLocked() && !shop.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_locked"));
            return;
        }

        String title = plugin.getLocaleManager().get(player, "gui_chest_shop_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CHEST_SHOP, 27, title);
        fill(player, inv, shop);
        // The shop id is recorded before the inventory opens; onClick later reads it to know which
        // shop a buy click targets.
        viewingShopId.put(player.getUniqueId(), shop.getId());
        player.openInventory(inv);
    }

    /**
     * "Meine Shops" Menü für Spieler zum Verwalten ihrer Shops.
     */
    public void openMyShops(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CHEST_SHOP_MY, 54,
                plugin.getLocaleManager().get(player, "gui_chestshop_my_title"));

        // Zeige alle eigenen Shops
        List<ChestShopManager.ChestShop> playerShops = new ArrayList<>();
        for (ChestShopManager.ChestShop shop : plugin.getChestShopManager().getShops()) {
            if (shop.getOwnerUuid().equals(player.getUniqueId())) {
                playerShops.add(shop);
            }
        }

        if (!playerShops.isEmpty()) {
            // Places shops in the inner columns of rows 1 to 4. Worked example: slots 10 to 16
            // fill, then slot becomes 17, and 17 % 9 == 8 moves it to 19. The next rows run 19 to
            // 25, 28 to 34 and 37 to 43, and the loop stops at 44, so at most 28 shops appear.
            int slot = 10;
            for (ChestShopManager.ChestShop shop : playerShops) {
                if (slot >= 44) break;

                // The template is cloned so that setting the amount and meta does not change the
                // shop's own item.
                ItemStack display = shop.getTemplateOne().clone();
                display.setAmount(1);
                ItemMeta meta = display.getItemMeta();

                List<String> lore = new ArrayList<>();
                lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_price")
                        .replace("%price%", formatMoney(shop.getPricePerUnit())));
                lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_sell")
                        .replace("%sell%", (shop.getSellPrice() > 0
                                ? formatMoney(shop.getSellPrice())
                                : plugin.getLocaleManager().get(player, "gui_chestshop_my_row_sell_off"))));

                // Uses the shop's own available-stock figure, while the buyer menu counts the
                // chest contents directly.
                int stock = shop.getAvailableStock();
                if (stock > 0) {
                    lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_stock_ok")
                            .replace("%stock%", String.valueOf(stock)));
                } else {
                    lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_stock_empty"));
                }

                if (!shop.getCustomName().isEmpty()) {
                    lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_custom_name")
                            .replace("%name%", shop.getCustomName()));
                }

                if (shop.isLocked()) {
                    lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_locked"));
                }

                lore.add("");
                lore.add(plugin.getLocaleManager().get(player, "gui_chestshop_my_row_click"));

                String dispName = shop.getCustomName().isEmpty()
                        ? plugin.getLocaleManager().get(player, "gui_chestshop_my_shop_default_name")
                        : "§6" + shop.getCustomName();
                TextUtil.applyDisplayName(meta, dispName);
                TextUtil.applyLore(meta, lore);

                // Tags the icon with the shop id under the key "chestshop_id"; onClick reads this
                // tag back to open the matching detail menu.
                meta.getPersistentDataContainer().set(
                        new NamespacedKey(plugin, "chestshop_id"),
                        PersistentDataType.LONG,
                        shop.getId());

                display.setItemMeta(meta);
                inv.setItem(slot, display);
                slot++;

                // Skip the border columns when reaching the end of a row
                if (slot % 9 == 8) {
                    slot += 2;
                }
            }
        } else {
            // When the player owns no shops, a single chest icon in the middle slot stands in for
            // the list.
            inv.setItem(
                    22,
                    createItem(Material.CHEST,
                            plugin.getLocaleManager().get(player, "gui_chestshop_empty"),
                            List.of(plugin.getLocaleManager().get(player, "gui_chestshop_empty_lore"))));
        }

        // onClick treats any ARROW in this menu as the back button, so the shop icons are never
        // arrows unless a template is one.
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        TextUtil.applyDisplayName(backMeta, plugin.getLocaleManager().get(player, "gui_back"));
        back.setItemMeta(backMeta);
        inv.setItem(45, back);

        // The redstone hint has no shop id tag, so clicking it falls through onClick without any
        // action.
        ItemStack create = new ItemStack(Material.REDSTONE);
        ItemMeta createMeta = create.getItemMeta();
        TextUtil.applyDisplayName(createMeta, plugin.getLocaleManager().get(player, "gui_chestshop_create_hint_name"));
        TextUtil.applyLore(createMeta,
                List.of(plugin.getLocaleManager().get(player, "gui_chestshop_create_hint_lore")));
        create.setItemMeta(createMeta);
        inv.setItem(53, create);

        player.openInventory(inv);
    }

    /**
     * Builds a named icon; a null lore list leaves the lore unset. Unlike labeled, it does not
     * guard against null meta.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        TextUtil.applyDisplayName(meta, name);
        if (lore != null)
            TextUtil.applyLore(meta, lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Shop Detail Verwaltungsmenü für Besitzer.
     */
    public void openShopDetails(Player player, ChestShopManager.ChestShop shop) {
        String title = plugin.getLocaleManager().get(player, "gui_chest_shop_detail_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CHEST_SHOP_DETAIL, 27, title);

        // Füllen mit Glasscheiben
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, pane());
        }

        // Zeige das Item-Template
        ItemStack display = shop.getTemplateOne().clone();
        display.setAmount(1);
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            // Without a custom name the header uses a locale text; otherwise the name is shown in
            // yellow with the "§e" legacy colour code.
            String head = shop.getCustomName().isEmpty()
                    ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_item_noname")
                    : "§e" + shop.getCustomName();
            TextUtil.applyDisplayName(meta, head);
            // A sell price of 0 or less counts as selling disabled and shows the "off" text
            // instead of an amount.
            String sellLine = shop.getSellPrice() > 0
                    ? formatMoney(shop.getSellPrice())
                    : plugin.getLocaleManager().get(player, "gui_chestshop_my_row_sell_off");
            TextUtil.applyLore(meta, List.of(
                    plugin.getLocaleManager().get(player, "gui_chest_shop_detail_display_lore_price")
                            .replace("%price%", formatMoney(shop.getPricePerUnit())),
                    plugin.getLocaleManager().get(player, "gui_chest_shop_detail_display_lore_stock")
                            .replace("%stock%", String.valueOf(shop.getAvailableStock())),
                    plugin.getLocaleManager().get(player, "gui_chest_shop_detail_display_lore_sell")
                            .replace("%sell%", sellLine)));
            display.setItemMeta(meta);
        }
        inv.setItem(DET_INFO, display);

        // Shop Statistics
        inv.setItem(DET_STATS, createItem(Material.BOOK,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_stats_name"),
                List.of(
                        plugin.getLocaleManager().get(player, "gui_chest_shop_detail_stats_lore1")
                                .replace("%revenue%", formatMoney(shop.getRevenue())),
                        plugin.getLocaleManager().get(player, "gui_chest_shop_detail_stats_lore2")
                                .replace("%sold%", String.valueOf(shop.getTotalSold())),
                        plugin.getLocaleManager().get(player, "gui_chest_shop_detail_stats_lore3")
                                .replace("%bought%", String.valueOf(shop.getTotalBought())),
                        plugin.getLocaleManager().get(player, "gui_chest_shop_detail_stats_lore4")
                                .replace("%date%", formatDate(shop.getCreatedAt())))));

        // Price editing
        inv.setItem(DET_PRICE, createItem(Material.GOLD_INGOT,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_price"),
                List.of(plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_price_lore")
                        .replace("%price%", formatMoney(shop.getPricePerUnit())))));

        String sellVal = shop.getSellPrice() > 0
                ? formatMoney(shop.getSellPrice())
                : plugin.getLocaleManager().get(player, "gui_chestshop_my_row_sell_off");
        inv.setItem(DET_SELL, createItem(Material.EMERALD,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_sell"),
                List.of(plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_sell_lore")
                        .replace("%value%", sellVal))));

        inv.setItem(DET_CATEGORY, createItem(Material.ENCHANTED_BOOK,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_category"),
                List.of(plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_category_lore")
                        .replace("%cat%", shop.getCategory()))));

        // Tax settings
        int taxPct = (int) (shop.getTax() * 100);
        inv.setItem(DET_TAX, createItem(Material.PAPER,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_tax"),
                List.of(
                        plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_tax_lore1")
                                .replace("%pct%", String.valueOf(taxPct)),
                        plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_tax_lore2"))));

        // Max stock
        String maxStockLore = shop.getMaxStock() == 0
                ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_unlimited")
                : String.valueOf(shop.getMaxStock());
        inv.setItem(DET_MAXSTOCK, createItem(Material.HOPPER,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_maxstock"),
                List.of(plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_maxstock_lore")
                        .replace("%value%", maxStockLore))));

        // Infinite shop toggle
        inv.setItem(DET_INFINITE, createItem(shop.isInfinite() ? Material.REPEATING_COMMAND_BLOCK : Material.CHAIN_COMMAND_BLOCK,
                shop.isInfinite()
                        ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_infinite_on")
                        : plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_infinite_off"),
                List.of(shop.isInfinite()
                        ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_infinite_lore_yes")
                        : plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_infinite_lore_no"))));

        // Custom name
        String nameLore = shop.getCustomName().isEmpty()
                ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_no_name")
                : "§e" + shop.getCustomName();
        inv.setItem(DET_NAME, createItem(Material.NAME_TAG,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_name_lore")
                        .replace("%value%", nameLore))));

        // Allowed buyers
        String allowedLore = shop.getAllowedBuyers().isEmpty()
                ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_allowed_all")
                : plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_allowed_count")
                        .replace("%count%", String.valueOf(shop.getAllowedBuyers().size()));
        inv.setItem(DET_ALLOWED, createItem(Material.PLAYER_HEAD,
                plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_allowed"),
                List.of(allowedLore)));

        // Lock/Unlock button
        inv.setItem(DET_LOCK, createItem(shop.isLocked() ? Material.IRON_DOOR : Material.OAK_DOOR,
                shop.isLocked()
                        ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_lock_unlock")
                        : plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_lock_lock"),
                List.of(shop.isLocked()
                        ? plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_lock_lore_closed")
                        : plugin.getLocaleManager().get(player, "gui_chest_shop_detail_btn_lock_lore_open"))));

        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        if (backMeta != null) {
            TextUtil.applyDisplayName(backMeta, plugin.getLocaleManager().get(player, "gui_back"));
            back.setItemMeta(backMeta);
        }
        inv.setItem(DET_BACK, back);

        player.openInventory(inv);
        // Recorded after opening: reopening closes the previous detail menu, and onClose clears the id.
        detailEditingShopId.put(player.getUniqueId(), shop.getId());
    }

    /**
     * Rebuilds the buyer menu from the live chest contents; onClick calls it again after each
     * purchase so the stock shown stays current.
     */
    private void fill(Player player, Inventory inv, ChestShopManager.ChestShop shop) {
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, pane());
        }

        Block block = shop.getBlock();
        Inventory chestInv = ChestShopManager.getHolderInventory(block);
        ItemStack template = shop.getTemplateOne();
        // The stock is the number of items in the holder inventory that match the template, not
        // the shop's stored figure.
        int stock = ChestShopManager.countSimilar(chestInv, template);

        // The discounted unit price is only shown, on the trade-day line; the regular price line
        // keeps the base price.
        double unit = effectiveUnitPrice(shop.getPricePerUnit());

        ItemStack display = template.clone();
        // The icon's stack size follows the stock but is clamped to 1 to max stack: stock 0 shows
        // 1 item, and 100 items of a 64-stack type show 64.
        int showAmt = Math.min(Math.max(1, stock), template.getMaxStackSize());
        display.setAmount(showAmt);
        ItemMeta dm = display.getItemMeta();
        if (dm != null) {
            // Kurze und aussagekräftige Lore
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_stock").replace("%stock%", String.valueOf(stock)));
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_unit_price").replace("%price%", formatMoney(shop.getPricePerUnit())));
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_quality").replace("%quality%", describeQuality(player, template)));

            // Event-Info (kompakt)
            if (plugin.getWorldEventManager().isEventActive("trade_day")) {
                lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_trade_day").replace("%price%", formatMoney(unit)));
            }

            lore.add("");
            OfflinePlayer seller = Bukkit.getOfflinePlayer(shop.getOwnerUuid());
            // If the owner's name is unknown, the first 8 characters of the owner UUID are shown
            // instead.
            String sellerName = seller.getName() != null ? seller.getName() : shop.getOwnerUuid().toString().substring(0, 8);
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_seller").replace("%seller%", sellerName));
            lore.add("");
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_click_buy"));
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_shift_buy"));

            TextUtil.applyLore(dm, lore);
            display.setItemMeta(dm);
        }

        inv.setItem(SLOT_INFO, display);

        inv.setItem(SLOT_CLOSE, labeled(Material.BARRIER, plugin.getLocaleManager().get(player, "gui_chest_shop_close"),
            List.of(plugin.getLocaleManager().get(player, "gui_chest_shop_close_desc"))));
    }

    /**
     * Builds a buy button whose lore lists the units and the total, adds a tax line when tax > 0,
     * and adds an out-of-stock line when stock < units. For example, a total of 20 at tax 0.1
     * shows a tax of 2 and 10%.
     */
    private ItemStack buttonBuy(Player player, Material mat, String nameKey,
            int units, double totalPrice, int stock, double tax) {
        List<String> lore = new ArrayList<>();
        lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_buy_lore_units")
                .replace("%amount%", String.valueOf(units)));
        lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_buy_lore_cost")
                .replace("%price%", formatMoney(totalPrice)));
        if (tax > 0) {
            double taxAmount = totalPrice * tax;
            lore.add(plugin.getLocaleManager().get(player, "gui_chest_shop_buy_lore_tax")
                    .replace("%amount%", formatMoney(taxAmount))
                    .replace("%pct%", String.valueOf((int) (tax * 100))));
        }
        if (stock < units) {
            lore.add(plugin.getLocaleManager().get(player, "msg_chest_shop_out_of_stock"));
        }
        return labeled(mat, plugin.getLocaleManager().get(player, nameKey), lore);
    }

    /**
     * While the "trade_day" world event is active, prices drop by 20%; for example, 10 becomes 8.
     * Both the lore and tryPurchase use this price.
     */
    private double effectiveUnitPrice(double base) {
        if (plugin.getWorldEventManager().isEventActive("trade_day")) {
            return base * 0.8;
        }
        return base;
    }

    /**
     * Finds a quality label in three steps: the first lore line as a whole if it contains "[",
     * else the bracketed part of the display name (for example "[Rare]" from "Sword [Rare]"), else
     * the locale text for normal quality.
     */
    private String describeQuality(Player player, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return plugin.getLocaleManager().get(player, "gui_chest_shop_quality_normal");
        }
        List<String> lore = TextUtil.legacyLore(meta);
        if (!lore.isEmpty() && lore.get(0).contains("[")) {
            return lore.get(0);
        }
        String name = TextUtil.legacyDisplayName(meta);
        if (name.contains("[") && name.contains("]")) {
            return name.substring(name.indexOf('['), name.indexOf(']') + 1);
        }
        return plugin.getLocaleManager().get(player, "gui_chest_shop_quality_normal");
    }

    /**
     * Values within 1e-6 of a whole number print without decimals, and all others print with two
     * decimals in US format: 12.0 gives "12" and 12.5 gives "12.50".
     */
    private static String formatMoney(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-6) {
            return String.valueOf((long) Math.rint(v));
        }
        return String.format(Locale.US, "%.2f", v);
    }

    private static String formatDate(long timestamp) {
        // Prints day.month.two-digit-year in the default time zone; a new formatter is made on
        // each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
        return sdf.format(new Date(timestamp));
    }

    /**
     * Grey glass filler whose display name is a single space, so hovering shows no visible name.
     */
    private ItemStack pane() {
        ItemStack p = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta m = p.getItemMeta();
        if (m != null) {
            TextUtil.applyDisplayName(m, " ");
            p.setItemMeta(m);
        }
        return p;
    }

    /**
     * Builds a named icon with lore; unlike createItem, it skips naming when the item type has no
     * meta.
     */
    private ItemStack labeled(Material mat, String name, List<String> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, name);
            TextUtil.applyLore(meta, lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks by non-players are ignored. Each branch below cancels the click so items can't be
        // taken out of its menu.
        if (!(event.getWhoClicked() instanceof Player player))
            return;

        if (PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.CHEST_SHOP_MY)) {
            event.setCancelled(true);
            ItemStack current = event.getCurrentItem();
            if (current == null || current.getType() == Material.AIR)
                return;

            ItemMeta meta = current.getItemMeta();
            if (meta == null)
                return;

            // Handle back button
            if (current.getType() == Material.ARROW) {
                plugin.getMainGUI().openMain(player);
                return;
            }

            // Handle shop click - open detail GUI
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Reads the shop id tag set in openMyShops; ownership is checked again here because
            // the shop may have changed owner or been removed since the list was drawn.
            Long shopId = pdc.get(new NamespacedKey(plugin, "chestshop_id"),
                    PersistentDataType.LONG);

            if (shopId != null) {
                ChestShopManager.ChestShop shop = plugin.getChestShopManager().getShopById(shopId);
                if (shop != null && shop.getOwnerUuid().equals(player.getUniqueId())) {
                    openShopDetails(player, shop);
                }
            }
            return;
        }

        // Handle shop detail GUI
        if (PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.CHEST_SHOP_DETAIL)) {
            // Detail menu clicks are handled separately; the shop for these clicks comes from
            // detailEditingShopId, not from the clicked item.
            event.setCancelled(true);
            handleShopDetailClick(player, event);
            return;
        }

        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.CHEST_SHOP)) {
            return;
        }
        event.setCancelled(true);
        // Buyer menu: the shop id comes from viewingShopId, which is set when the menu opens and
        // cleared on close.
        Long shopId = viewingShopId.get(player.getUniqueId());
        if (shopId == null)
            return;

        // Raw slots number the top inventory from 0, so clicks in the player's own inventory never
        // match the menu slots.
        int slot = event.getRawSlot();

        // Only the info item buys, and slot 22 closes the menu; any other slot does nothing.
        if (slot != SLOT_INFO) {
            if (slot == SLOT_CLOSE) {
                player.closeInventory();
            }
            return;
        }

        // The shop is looked up again by id because it may have been removed while the menu was
        // open.
        ChestShopManager.ChestShop shop = plugin.getChestShopManager().getShopById(shopId);
        if (shop == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_gone"));
            player.closeInventory();
            return;
        }

        ItemStack template = shop.getTemplateOne();
        // A shift-click asks for one full stack, capped at 64; for example, a 16-stack item asks
        // for 16. tryPurchase then lowers this to the available stock.
        int maxStack = Math.min(64, template.getMaxStackSize());
        int want = event.isShiftClick() ? maxStack : 1;
        tryPurchase(player, shop, want);

        Inventory top = event.getView().getTopInventory();
        // The menu is only redrawn if the same buyer inventory is still the one open, since a
        // purchase message or failure may have left another view open.
        if (PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.CHEST_SHOP)
                && player.getOpenInventory().getTopInventory() == top) {
            fill(player, top, shop);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) {
            return;
        }
        // The buyer-menu id is cleared on every close, whatever menu it was.
        viewingShopId.remove(p.getUniqueId());
        Inventory top = event.getView().getTopInventory();
        // The detail id is kept while a chat edit is pending, because beginChestShopChatEdit
        // closes the menu itself and the id is needed to reopen it afterwards.
        if (PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.CHEST_SHOP_DETAIL)
                && !pendingChestChat.containsKey(p.getUniqueId())) {
            detailEditingShopId.remove(p.getUniqueId());
        }
    }

    /**
     * Chat-Eingaben abfangen, solange der Spieler per Chat einen Shop-Wert setzt.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAsyncChatForChestShopEdit(AsyncChatEvent event) {
        // Only chat from players with a pending edit is taken over; the message is cancelled so it
        // is not broadcast.
        if (!pendingChestChat.containsKey(event.getPlayer().getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        // The text is read on the chat thread, but the work is scheduled onto the main server
        // thread, where shop and inventory changes run.
        String message = org.example.prommo.util.TextUtil.plain(event.message());
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = plugin.getServer().getPlayer(uuid);
            // If the player went offline before the task ran, the pending edit is simply dropped.
            if (p == null || !p.isOnline()) {
                pendingChestChat.remove(uuid);
                return;
            }
            processChestShopChatLine(p, message);
        });
    }

    @EventHandler
    public void onQuitClearChestShopChat(PlayerQuitEvent event) {
        UUID u = event.getPlayer().getUniqueId();
        pendingChestChat.remove(u);
        detailEditingShopId.remove(u);
    }

    private void beginChestShopChatEdit(Player player, ChestShopManager.ChestShop shop, ChestShopChatField field) {
        // The timeout is read in seconds from the config (default 90 s, so 90000 ms) and never
        // drops below 30 s: a setting of 10 still gives 30000 ms.
        long ms = Math.max(30_000L,
                plugin.getConfig().getLong("player-chest-shop.pending-timeout-seconds", 90L) * 1000L);
        // The pending entry is stored before closeInventory, so onClose sees it and keeps
        // detailEditingShopId for the later reopen.
        pendingChestChat.put(player.getUniqueId(),
                new PendingChestShopChat(shop.getId(), field, System.currentTimeMillis() + ms));
        player.closeInventory();
        String promptKey = switch (field) {
            case BUY_PRICE -> "msg_chest_shop_chat_prompt_buy_price";
            case SELL_PRICE -> "msg_chest_shop_chat_prompt_sell_price";
            case TAX -> "msg_chest_shop_chat_prompt_tax";
            case MAX_STOCK -> "msg_chest_shop_chat_prompt_maxstock";
            case CATEGORY -> "msg_chest_shop_chat_prompt_category";
            case DISPLAY_NAME -> "msg_chest_shop_chat_prompt_name";
            case ALLOW_BUYER -> "msg_chest_shop_chat_prompt_allow";
        };
        player.sendMessage(plugin.getLocaleManager().get(player, promptKey));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_cancel_hint"));
    }

    /**
     * Handles one chat line on the main thread. The pending entry is removed first, so each entry
     * is used at most once unless it is put back below.
     */
    private void processChestShopChatLine(Player player, String rawMessage) {
        PendingChestShopChat pending = pendingChestChat.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }
        // An expired entry is dropped and the line is ignored; the detail menu reopens without any
        // change.
        if (System.currentTimeMillis() > pending.expiresAtMs()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_expired"));
            reopenDetailIfPossible(player);
            return;
        }
        String line = rawMessage == null ? "" : rawMessage.trim();
        // A line starting with "/" is rejected, and the same entry, with its original expiry, is
        // put back so the player can try again.
        if (line.startsWith("/")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_no_slash"));
            pendingChestChat.put(player.getUniqueId(), pending);
            return;
        }
        if (isCancelChatLine(line)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_cancelled"));
            reopenDetailIfPossible(player);
            return;
        }
        long shopId = pending.shopId();
        ChestShopManager mgr = plugin.getChestShopManager();
        // Number fields go through parseDoubleFlexible, and an unreadable number only sends a
        // message. The text fields pass the line on unchanged, and validation is left to
        // ChestShopManager.
        switch (pending.field()) {
            case BUY_PRICE -> {
                Double v = parseDoubleFlexible(line);
                if (v == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_invalid_number"));
                } else {
                    mgr.applyBuyPriceByShopId(player, shopId, v);
                }
            }
            case SELL_PRICE -> applySellPriceFromChat(player, shopId, line, mgr);
            case TAX -> {
                Double v = parseDoubleFlexible(line);
                if (v == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_invalid_number"));
                } else {
                    mgr.applyTaxByShopId(player, shopId, v);
                }
            }
            case MAX_STOCK -> {
                applyMaxStockFromChat(player, shopId, line, mgr);
            }
            case CATEGORY -> mgr.applyCategoryByShopId(player, shopId, line);
            case DISPLAY_NAME -> mgr.applyCustomNameByShopId(player, shopId, line);
            case ALLOW_BUYER -> mgr.applyAllowBuyerByShopId(player, shopId, line);
        }
        // The detail menu reopens after both a successful and a rejected value, so the owner sees
        // the current settings.
        reopenDetailIfPossible(player);
    }

    /**
     * Reopens only if the detail id is still known and the shop still exists and belongs to this
     * player; otherwise the player is left with no menu.
     */
    private void reopenDetailIfPossible(Player player) {
        Long sid = detailEditingShopId.get(player.getUniqueId());
        if (sid == null) {
            return;
        }
        ChestShopManager.ChestShop shop = plugin.getChestShopManager().getShopById(sid);
        if (shop != null && shop.getOwnerUuid().equals(player.getUniqueId())) {
            openShopDetails(player, shop);
        }
    }

    /**
     * Recognises the cancel words in any letter case, ignoring surrounding spaces.
     */
    private static boolean isCancelChatLine(String s) {
        String t = s.trim().toLowerCase(Locale.ROOT);
        return t.equals("cancel") || t.equals("abbrechen") || t.equals("abbr") || t.equals("exit");
    }

    /**
     * Accepts a comma as the decimal mark, so "2,5" gives 2.5; blank or unreadable input gives
     * null. A value such as "1,000.5" becomes "1.000.5" and fails.
     */
    private static Double parseDoubleFlexible(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void applySellPriceFromChat(Player player, long shopId, String line, ChestShopManager mgr) {
        String t = line.trim().toLowerCase(Locale.ROOT);
        // Any of these off words sets the sell price to 0.0, which the menus show as selling
        // disabled.
        if (t.equals("off") || t.equals("aus") || t.equals("none") || t.equals("nein") || t.equals("no")) {
            mgr.applySellPriceByShopId(player, shopId, 0.0);
            return;
        }
        Double v = parseDoubleFlexible(line);
        if (v == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_invalid_number"));
            return;
        }
        mgr.applySellPriceByShopId(player, shopId, v);
    }

    private boolean applyMaxStockFromChat(Player player, long shopId, String line, ChestShopManager mgr) {
        String t = line.trim().toLowerCase(Locale.ROOT);
        // "0" and the unlimited words all set max stock to 0, which the detail menu shows as
        // unlimited.
        if (t.equals("0") || t.equals("unlimited") || t.equals("unbegrenzt") || t.equals("inf")) {
            return mgr.applyMaxStockByShopId(player, shopId, 0);
        }
        try {
            // Commas are removed as thousands separators, so "1,000" becomes 1000; decimals and
            // other text fail and send the invalid-number message.
            int n = Integer.parseInt(line.trim().replace(",", ""));
            return mgr.applyMaxStockByShopId(player, shopId, n);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_chat_invalid_number"));
            return false;
        }
    }

    /**
     * Runs one purchase: checks run first, then the money is taken, the items move, and the seller
     * is paid. A failing step returns early, and after the withdrawal it refunds the buyer.
     */
    private void tryPurchase(Player buyer, ChestShopManager.ChestShop shop, int requestedAmount) {
        PrommoEconomy econ = plugin.getEconomy();
        if (econ == null) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "shop_no_economy"));
            return;
        }
        if (requestedAmount < 1)
            return;
        // The allowed-buyer rule only applies when the list is non-empty; the buyer's UUID is
        // matched as a string.
        if (!shop.getAllowedBuyers().isEmpty() && !shop.canBuyFrom(buyer.getUniqueId().toString())) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_not_allowed"));
            return;
        }

        Block block = shop.getBlock();
        if (block == null) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_world_missing"));
            return;
        }
        Inventory chestInv = ChestShopManager.getHolderInventory(block);
        if (chestInv == null) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_gone"));
            return;
        }
        ItemStack template = shop.getTemplateOne();
        // Custom items are checked against the buyer's gameplay era, and a blocked item stops the
        // sale before any money moves.
        String customId = plugin.getCustomItemManager().getCustomId(template);
        if (customId != null) {
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(buyer.getUniqueId());
            if (!EraContentRules.isItemAllowed(customId, profile.getGameplayEra())) {
                buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_era_item_blocked"));
                return;
            }
        }
        int stock;
        // An infinite shop treats its stock as Integer.MAX_VALUE, so the request is never reduced
        // and nothing is taken from the chest.
        if (shop.isInfinite()) {
            stock = Integer.MAX_VALUE;
        } else {
            stock = ChestShopManager.countSimilar(chestInv, template);
        }
        // The request is lowered to the stock; for example, a shift-click for 64 with 20 in the
        // chest buys 20.
        int amount = Math.min(requestedAmount, stock);
        if (amount < 1) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_out_of_stock"));
            return;
        }

        double unit = effectiveUnitPrice(shop.getPricePerUnit());
        double total = unit * amount;

        // Bulk discount (if applicable)
        if (shop.getBulkDiscountThreshold() > 0 && shop.getBulkDiscountPercent() > 0) {
            if (amount >= shop.getBulkDiscountThreshold()) {
                total *= 1.0 - shop.getBulkDiscountPercent();
            }
        }

        // The balance is checked first and the withdrawal result is also checked, so the sale
        // stops if either one fails.
        if (!econ.has(buyer, total)) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "shop_insufficient_funds"));
            return;
        }
        PrommoEconomyResponse w = econ.withdrawPlayer(buyer, total);
        if (!w.transactionSuccess()) {
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "shop_insufficient_funds"));
            return;
        }

        int removed = 0;
        if (!shop.isInfinite()) {
            // Items are removed only after the money is taken; if fewer than requested could be
            // removed, the full total is paid back and the sale ends.
            removed = ChestShopManager.removeSimilar(chestInv, template, amount);
            if (removed < amount) {
                econ.depositPlayer(buyer, total);
                buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_stock_changed"));
                return;
            }
        } else {
            removed = amount; // Infinite: always successful
        }

        ItemStack give = template.clone();
        give.setAmount(removed);
        // Items that don't fit in the buyer's inventory are dropped at the buyer's feet instead of
        // being lost.
        HashMap<Integer, ItemStack> overflow = buyer.getInventory().addItem(give);
        if (!overflow.isEmpty()) {
            for (ItemStack left : overflow.values()) {
                buyer.getWorld().dropItemNaturally(buyer.getLocation(), left);
            }
        }

        // The tax is kept out of the seller's share; for example, a total of 96 at tax 0.05 gives
        // tax 4.8 and 91.2 to the seller.
        double taxAmount = total * shop.getTax();
        double sellerReceive = total - taxAmount;
        shop.addRevenue(sellerReceive);
        shop.addSold(removed);
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwnerUuid());
        PrommoEconomyResponse dep = econ.depositPlayer(owner, sellerReceive);
        // If paying the seller fails, the buyer gets the full total back and, for a normal shop, a
        // copy of the items is put back into the chest.
        if (!dep.transactionSuccess()) {
            plugin.getLogger()
                    .warning("[chest-shop] Could not credit seller " + shop.getOwnerUuid() + ": " + dep.errorMessage());
            econ.depositPlayer(buyer, total);
            if (!shop.isInfinite()) {
                chestInv.addItem(give.clone());
            }
            buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_seller_pay_failed"));
            return;
        }
        // A failure to save the updated statistics is only logged; the purchase itself still
        // stands.
        if (!plugin.getChestShopManager().persistChestShop(shop)) {
            plugin.getLogger().warning(
                    "[chest-shop] Could not persist post-purchase statistics (shop id=" + shop.getId() + ")");
        }
        // The item label comes from the material name, so DIAMOND_SWORD is shown as "diamond
        // sword".
        String itemLabel = template.getType().name().toLowerCase().replace('_', ' ');
        buyer.sendMessage(plugin.getLocaleManager().get(buyer, "msg_chest_shop_bought")
                .replace("%amount%", String.valueOf(removed))
                .replace("%item%", itemLabel)
                .replace("%price%", formatMoney(total)));
    }
    
    /**
     * Handles clicks in the owner detail menu, checking on each click that the shop still exists
     * and belongs to the clicker.
     */
    private void handleShopDetailClick(Player player, InventoryClickEvent event) {
        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType() == Material.AIR) return;

        Long sid = detailEditingShopId.get(player.getUniqueId());
        ChestShopManager.ChestShop shop = sid != null ? plugin.getChestShopManager().getShopById(sid) : null;
        // A missing or foreign shop sends the player back to the "my shops" list instead of acting
        // on it.
        if (shop == null || !shop.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            openMyShops(player);
            return;
        }

        int slot = event.getRawSlot();
        ChestShopManager mgr = plugin.getChestShopManager();

        // The back button clears the detail id, since no chat edit will need to reopen this menu.
        if (slot == DET_BACK) {
            detailEditingShopId.remove(player.getUniqueId());
            openMyShops(player);
            return;
        }

        if (slot == DET_STATS) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_detail_stats_hint"));
            return;
        }

        // The lock and infinite buttons toggle through the manager and then reopen the menu to
        // redraw the button labels.
        if (slot == DET_LOCK) {
            mgr.toggleShopLocked(player, shop.getId());
            openShopDetails(player, shop);
            return;
        }

        if (slot == DET_INFINITE) {
            mgr.toggleShopInfinite(player, shop.getId());
            openShopDetails(player, shop);
            return;
        }

        // The remaining buttons each start a chat edit for one field; beginChestShopChatEdit
        // closes the menu and sends the prompt.
        if (slot == DET_PRICE) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.BUY_PRICE);
            return;
        }

        if (slot == DET_SELL) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.SELL_PRICE);
            return;
        }

        if (slot == DET_TAX) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.TAX);
            return;
        }

        if (slot == DET_MAXSTOCK) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.MAX_STOCK);
            return;
        }

        if (slot == DET_CATEGORY) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.CATEGORY);
            return;
        }

        if (slot == DET_NAME) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.DISPLAY_NAME);
            return;
        }

        if (slot == DET_ALLOWED) {
            beginChestShopChatEdit(player, shop, ChestShopChatField.ALLOW_BUYER);
        }
    }
}
