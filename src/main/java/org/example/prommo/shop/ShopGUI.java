/*
 * Builds and runs three chest menus for the server shop: a category picker, a paged item list for
 * one category, and a paged wishlist. Each open method fills a 54-slot inventory tagged with a
 * PrommoMenuHolder type. Items go in slots 0-44, and navigation buttons in the bottom row carry a
 * "shop_nav" token in persistent data. The open methods write per-player page and category maps,
 * and onInventoryClick reads those maps to turn a clicked slot back into a list index. Purchases
 * and wishlist changes go to ShopManager, then the current view is reopened so its lore is
 * rebuilt.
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
import org.example.prommo.era.EraContentRules;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.shop.ShopManager.ShopItem;
import org.example.prommo.util.TextUtil;

/**
 * Also listens for clicks on its own menus. The three per-player maps below are not cleared when a
 * menu closes, so their entries last until the next open overwrites them.
 */
public class ShopGUI extends AbstractPrommoGuiHandler implements Listener {

    /**
     * Items take raw slots 0-44 of a 54-slot chest and the bottom row 45-53 holds navigation, so
     * this value is both the page size and the first reserved slot used in click bounds checks.
     */
    private static final int ITEMS_PER_PAGE = 45;
    /**
     * Item-view bottom row: previous at 45, back-to-categories at 47, page info at 49, wishlist at
     * 51, next at 53. The wishlist view reuses 47 for its own back button and fills 51.
     */
    private static final int SLOT_PREV = 45;
    private static final int SLOT_BACK_CATEGORIES = 47;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_WISHLIST = 51;
    private static final int SLOT_NEXT = 53;

    /**
     * Legacy section-sign formatting prefixes placed at the start of lore lines.
     */
    private static final String COLOR_GOLD = "§6";
    private static final String COLOR_RED = "§c";
    private static final String COLOR_YELLOW = "§e";
    private static final String COLOR_GREEN = "§a";
    private static final String COLOR_GRAY = "§7";

    private final ShopManager shopManager;
    /**
     * Zero-based page last rendered in the item view for each player. The click handler multiplies
     * it by ITEMS_PER_PAGE to turn a slot into a list index, so it must match what is on screen.
     */
    private final ConcurrentHashMap<UUID, Integer> serverShopPage = new ConcurrentHashMap<>();
    /**
     * Zero-based wishlist page for each player, kept apart from the item-view page so leaving the
     * wishlist returns to the same shop page.
     */
    private final ConcurrentHashMap<UUID, Integer> wishlistPage = new ConcurrentHashMap<>();
    /** Current category per player (server shop item pages). */
    private final ConcurrentHashMap<UUID, String> serverShopCategory = new ConcurrentHashMap<>();

    public ShopGUI(ProMMOPlugin plugin, ShopManager shopManager) {
        super(plugin);
        this.shopManager = shopManager;
    }

    /**
     * Keys are namespaced under the plugin, so the same string reads back the tags the render
     * methods wrote.
     */
    private NamespacedKey key(String s) {
        return new NamespacedKey(plugin, s);
    }

    /**
     * Opens either the category picker or the first sorted category directly, using "general" when
     * there are no categories. The stored page is reused and openServerShopItems clamps it into
     * range.
     */
    public void openServerShop(Player player) {
        if (shouldShowCategoryMenu(player)) {
            openServerShopCategories(player);
        } else {
            List<String> keys = shopManager.getSortedCategoryKeys();
            String cat = keys.isEmpty() ? "general" : keys.get(0);
            serverShopCategory.put(player.getUniqueId(), cat);
            openServerShopItems(player, cat, serverShopPage.getOrDefault(player.getUniqueId(), 0));
        }
    }

    /**
     * Returns false when the menu is disabled in config. It also returns false when there is at
     * most one category and the skip flag (default true) is on. Otherwise it returns true only if
     * at least one category exists. Example: one category with the skip flag set to false gives
     * true.
     */
    private boolean shouldShowCategoryMenu(Player player) {
        if (!plugin.getConfig().getBoolean("server-shop.use-category-menu", true)) {
            return false;
        }
        List<String> keys = shopManager.getSortedCategoryKeys();
        if (keys.size() <= 1
                && plugin.getConfig().getBoolean("server-shop.skip-category-menu-when-single", true)) {
            return false;
        }
        return !keys.isEmpty();
    }

    /**
     * Removing the category marks the player as being in the picker. An item-view click with no
     * remembered category reopens the shop entry point.
     */
    public void openServerShopCategories(Player player) {
        serverShopCategory.remove(player.getUniqueId());
        serverShopPage.put(player.getUniqueId(), 0);
        List<String> categories = shopManager.getSortedCategoryKeys();
        String title = plugin.getLocaleManager().get(player, "shop_title_categories");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.SHOP_CATEGORY, 54, title);
        int slot = 0;
        for (String catKey : categories) {
            // Only the first 45 categories get icons; any beyond that are not shown.
            if (slot >= 45) {
                break;
            }
            org.bukkit.Material mat = resolveCategoryIcon(catKey);
            ItemStack icon = new ItemStack(mat);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, shopManager.categoryDisplayName(player, catKey));
                List<String> lore = new ArrayList<>();
                lore.add(plugin.getLocaleManager().get(player, "shop_category_click"));
                TextUtil.applyLore(meta, lore);
                // The category key is stored on the icon itself, so the click handler reads it
                // back instead of depending on slot order.
                meta.getPersistentDataContainer().set(key("shop_category"), PersistentDataType.STRING, catKey);
                icon.setItemMeta(meta);
            }
            inv.setItem(slot++, icon);
        }
        // Filler goes into every slot still empty. It carries no category tag, so clicks on it are
        // ignored.
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            TextUtil.applyDisplayName(fm, " ");
            filler.setItemMeta(fm);
        }
        for (int s = 0; s < 54; s++) {
            if (inv.getItem(s) == null) {
                inv.setItem(s, filler);
            }
        }
        player.openInventory(inv);
    }

    /**
     * The configured name is trimmed and upper-cased, so " diamond " resolves to DIAMOND. An
     * absent entry or an unknown material name gives BOOK.
     */
    private org.bukkit.Material resolveCategoryIcon(String catKey) {
        String path = "server-shop.category-icons." + catKey;
        if (plugin.getConfig().contains(path)) {
            try {
                return org.bukkit.Material.valueOf(
                        plugin.getConfig().getString(path, "BOOK").trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return org.bukkit.Material.BOOK;
            }
        }
        return org.bukkit.Material.BOOK;
    }

    /**
     * Filters the category for the player's era, then clamps the page. For example, 46 items give
     * maxPage (46-1)/45 = 1, so a request for page 5 becomes 1. The page and the normalized
     * category are stored before rendering, because clicks resolve against them.
     */
    private void openServerShopItems(Player player, String categoryKey, int page) {
        List<ShopItem> catItems = visibleShopItems(player, shopManager.getItemsInCategory(categoryKey));
        int maxPage = catItems.isEmpty() ? 0 : (catItems.size() - 1) / ITEMS_PER_PAGE;
        page = Math.max(0, Math.min(page, maxPage));
        serverShopPage.put(player.getUniqueId(), page);
        serverShopCategory.put(player.getUniqueId(), ShopManager.normalizeCategory(categoryKey));

        String title = plugin.getLocaleManager().get(player, "shop_title_server");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.SHOP, 54, title);

        // Runs on every render of the item view, before the item stacks are built.
        shopManager.processWishlistOnShopOpen(player);

        // Page 1 starts at list index 45, and the loop also stops at the end of the list, so a
        // short last page leaves empty slots.
        int start = page * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE && start + i < catItems.size(); i++) {
            inv.setItem(i, createShopItem(player, catItems.get(start + i)));
        }

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            TextUtil.applyDisplayName(fm, " ");
            filler.setItemMeta(fm);
        }
        // The back button appears only when the category menu is enabled and more than one
        // category exists. Otherwise slot 47 gets filler like the other unused bottom slots.
        boolean showBack = plugin.getConfig().getBoolean("server-shop.use-category-menu", true)
                && shopManager.getSortedCategoryKeys().size() > 1;
        // Skips the slots that receive navigation buttons below, so filler does not briefly occupy
        // them.
        for (int s = 45; s <= 53; s++) {
            if (s == SLOT_PREV || s == SLOT_PAGE_INFO || s == SLOT_NEXT || s == SLOT_WISHLIST) {
                continue;
            }
            if (showBack && s == SLOT_BACK_CATEGORIES) {
                continue;
            }
            inv.setItem(s, filler);
        }

        // On page 0 navButton renders a plain pane with no token, so clicking it does nothing.
        inv.setItem(SLOT_PREV, navButton(player, Material.ARROW, "prev", page > 0,
                plugin.getLocaleManager().get(player, "shop_nav_prev")));
        if (showBack) {
            inv.setItem(SLOT_BACK_CATEGORIES,
                    navButton(player, Material.BOOK, "categories", true,
                            plugin.getLocaleManager().get(player, "shop_back_categories")));
        }
        // The label is one-based. Page 0 with maxPage 1 shows current 1 and max 2.
        String pageStr = plugin.getLocaleManager().get(player, "shop_page_info")
                .replace("%current%", String.valueOf(page + 1))
                .replace("%max%", String.valueOf(maxPage + 1));
        // The page info button has a null token, so a click on it matches no navigation branch and
        // then fails the slot bound check (49 >= 45).
        inv.setItem(SLOT_PAGE_INFO, navButton(player, Material.PAPER, null, true, pageStr));
        inv.setItem(SLOT_WISHLIST, navButton(player, Material.NETHER_STAR, "wishlist", true,
                plugin.getLocaleManager().get(player, "gui_shop_wishlist_name")));
        inv.setItem(SLOT_NEXT, navButton(player, Material.ARROW, "next", page < maxPage,
                plugin.getLocaleManager().get(player, "shop_nav_next")));

        player.openInventory(inv);
    }

    /**
     * A disabled button becomes an untagged gray pane. Only enabled buttons with a non-null token
     * carry "shop_nav", which is what the click handler matches.
     */
    private ItemStack navButton(Player player, Material mat, String navToken, boolean enabled, String displayName) {
        ItemStack is = new ItemStack(enabled ? mat : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, displayName);
            if (navToken != null && enabled) {
                meta.getPersistentDataContainer().set(key("shop_nav"), PersistentDataType.STRING, navToken);
            }
            is.setItemMeta(meta);
        }
        return is;
    }

    /**
     * Uses the same era filter, page clamping and layout as the item view. Its navigation tokens
     * start with "wishlist_" so they cannot trigger item-view branches, which run in a separate
     * holder-type branch anyway.
     */
    private void openWishlist(Player player, int page) {
        List<ShopItem> items = visibleShopItems(player, shopManager.getWishlistItems(player));
        int maxPage = items.isEmpty() ? 0 : (items.size() - 1) / ITEMS_PER_PAGE;
        page = Math.max(0, Math.min(page, maxPage));
        wishlistPage.put(player.getUniqueId(), page);

        String title = plugin.getLocaleManager().get(player, "gui_shop_wishlist_name");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.SHOP_WISHLIST, 54, title);

        int start = page * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE && start + i < items.size(); i++) {
            inv.setItem(i, createShopItem(player, items.get(start + i)));
        }

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            TextUtil.applyDisplayName(fm, " ");
            filler.setItemMeta(fm);
        }
        for (int s = 45; s <= 53; s++) {
            if (s == SLOT_PREV || s == SLOT_PAGE_INFO || s == SLOT_NEXT || s == SLOT_BACK_CATEGORIES) {
                continue;
            }
            inv.setItem(s, filler);
        }
        inv.setItem(SLOT_PREV, navButton(player, Material.ARROW, "wishlist_prev", page > 0,
                plugin.getLocaleManager().get(player, "shop_nav_prev")));
        // Slot 47 here always holds a back button that returns to the item view remembered in
        // serverShopCategory and serverShopPage.
        inv.setItem(SLOT_BACK_CATEGORIES,
                navButton(player, Material.BARRIER, "wishlist_back", true,
                        plugin.getLocaleManager().get(player, "gui_back")));
        String pageStr = plugin.getLocaleManager().get(player, "shop_page_info")
                .replace("%current%", String.valueOf(page + 1))
                .replace("%max%", String.valueOf(maxPage + 1));
        inv.setItem(SLOT_PAGE_INFO, navButton(player, Material.PAPER, null, true, pageStr));
        inv.setItem(SLOT_NEXT, navButton(player, Material.ARROW, "wishlist_next", page < maxPage,
                plugin.getLocaleManager().get(player, "shop_nav_next")));

        player.openInventory(inv);
    }

    /**
     * Public entry to the same icon builder, so other code can display a shop entry with identical
     * lore and id tag.
     */
    public ItemStack createShopItemForDisplay(Player player, ShopItem shopItem) {
        return createShopItem(player, shopItem);
    }

    /**
     * Picks the base stack from a custom item, then an MMOItems item when that integration is
     * enabled, else the plain material. The displayed count is capped at the max stack size:
     * amount 64 of a material that stacks to 16 shows 16, while the lore amount line still states
     * 64.
     */
    private ItemStack createShopItem(Player player, ShopItem shopItem) {
        ItemStack item;
        if (shopItem.isCustomPrommo()) {
            // If the lookup returns null, a single stack of the display fallback material is used,
            // or the item's own material when there is no fallback.
            ItemStack custom = plugin.getCustomItemManager().getItem(shopItem.getCustomPrommoId(), player);
            if (custom != null) {
                item = custom.clone();
                item.setAmount(Math.min(shopItem.getAmount(), item.getMaxStackSize()));
            } else {
                Material fb = shopItem.getCustomDisplayFallback();
                item = new ItemStack(fb != null ? fb : shopItem.getMaterial(), 1);
            }
        } else if (shopItem.isMMOItem() && plugin.getMMOItemsIntegrationManager().isMMOItemsEnabled()) {
            ItemStack mmoStack = plugin.getMMOItemsIntegrationManager().getItem(shopItem.getMmoType(), shopItem.getMmoId());
            if (mmoStack != null) {
                item = mmoStack.clone();
                item.setAmount(Math.min(shopItem.getAmount(), item.getMaxStackSize()));
            } else {
                item = new ItemStack(shopItem.getMaterial(), 1);
            }
        } else {
            item = new ItemStack(shopItem.getMaterial(),
                    Math.min(shopItem.getAmount(), shopItem.getMaterial().getMaxStackSize()));
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            double price = shopItem.getFinalPurchasePrice(player, plugin);
            String priceText = plugin.getLocaleManager().get(player, "shop_price")
                    .replace("%price%", ShopManager.formatShopPrice(price));

            // Lore already on the source stack is kept, and the shop lines are added after it.
            List<String> lore = meta.lore() != null
                    ? new ArrayList<>(TextUtil.legacyLore(meta))
                    : new ArrayList<>();
            // Inserted at index 0 so the featured banner comes before any existing lore.
            if (shopItem.isFeatured()) {
                lore.add(0, COLOR_GOLD + "★ " + plugin.getLocaleManager().get(player, "msg_shop_featured_item") + " ★");
            }
            // A negative stock is treated as unlimited and adds no line; a stock of 0 still shows.
            if (shopItem.getStock() >= 0) {
                lore.add(COLOR_RED + plugin.getLocaleManager().get(player, "gui_shop_stock_lore")
                        .replace("%stock%", String.valueOf(shopItem.getStock())));
            }
            if (shopItem.getAmount() > 1) {
                lore.add(COLOR_GRAY + plugin.getLocaleManager().get(player, "shop_amount_line")
                        .replace("%amount%", String.valueOf(shopItem.getAmount())));
            }
            // A negative remaining count means no per-player limit, so no line is added.
            int remaining = shopManager.getRemainingPurchases(player, shopItem);
            if (remaining >= 0) {
                lore.add(plugin.getLocaleManager().get(player, "shop_limit_remaining")
                        .replace("%remaining%", String.valueOf(remaining)));
            }
            if (plugin.getWorldEventManager().isEventActive("trade_day")) {
                lore.add(COLOR_GREEN + plugin.getLocaleManager().get(player, "shop_trade_day_active"));
            }
            double reputationDiscount = plugin.getReputationManager().getServerShopDiscountPercent(player.getUniqueId());
            if (reputationDiscount > 0) {
                lore.add(COLOR_GREEN + plugin.getLocaleManager().get(player, "shop_reputation_discount")
                        .replace("%percent%", ShopManager.formatShopPrice(reputationDiscount)));
            }
            boolean inWishlist = shopManager.isInWishlist(player, shopItem.getDbId());
            if (inWishlist) {
                lore.add(COLOR_RED + plugin.getLocaleManager().get(player, "gui_shop_remove_wishlist"));
            } else {
                lore.add(COLOR_YELLOW + plugin.getLocaleManager().get(player, "gui_shop_add_wishlist"));
            }
            lore.add(COLOR_GRAY + priceText);
            lore.add(COLOR_YELLOW + plugin.getLocaleManager().get(player, "shop_click_to_buy"));
            lore.add(plugin.getLocaleManager().get(player, "shop_lore_right_click_packs"));
            lore.add(plugin.getLocaleManager().get(player, "shop_lore_middle_click_max"));

            // Tags the database id on the icon. The click handler still locates the entry by slot
            // index, not by this tag.
            meta.getPersistentDataContainer().set(key("shop_item_id"), PersistentDataType.LONG, shopItem.getDbId());
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Non-custom items always pass. Custom items pass only if EraContentRules allows them for the
     * era in the player's profile. Click handling rebuilds the list with this same filter, so a
     * slot maps to the entry that was rendered as long as the underlying list has not changed.
     */
    private List<ShopItem> visibleShopItems(Player player, List<ShopItem> rawItems) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        GameplayEra era = profile.getGameplayEra();
        List<ShopItem> out = new ArrayList<>();
        for (ShopItem item : rawItems) {
            if (!item.isCustomPrommo()
                    || EraContentRules.isItemAllowed(item.getCustomPrommoId(), era)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Chooses the pack count from the click type: shift 0, right 5, number-key 10, middle as many
     * as the player can afford, anything else 1. Right-click is tested before the keyboard check,
     * so it is matched first.
     */
    private int desiredPacks(InventoryClickEvent event, Player player, ShopItem item) {
        if (event.isShiftClick()) {
            return 0;
        }
        if (event.isRightClick()) {
            return 5;
        }
        if (event.getClick().isKeyboardClick()) {
            return 10;
        }
        // Example: balance 100 and price 30 give floor(3.33) = 3. A stock of 2 lowers this to 2,
        // and a negative remaining limit leaves it at 2.
        if (event.getClick() == ClickType.MIDDLE) {
            if (plugin.getEconomy() == null) {
                return 1;
            }
            double single = item.getFinalPurchasePrice(player, plugin);
            // A free or negative price would make the division meaningless, so one pack is
            // requested.
            if (single <= 0) return 1;
            int affordable = (int) Math.floor(plugin.getEconomy().getBalance(player) / single);
            if (item.getStock() >= 0) {
                affordable = Math.min(affordable, item.getStock());
            }
            int remaining = shopManager.getRemainingPurchases(player, item);
            if (remaining >= 0) {
                affordable = Math.min(affordable, remaining);
            }
            // When the player can afford nothing, the result is 0, which is raised to 1, so a
            // middle click still asks for a single pack.
            return Math.max(1, affordable);
        }
        return 1;
    }

    /**
     * Branches on the holder type of the top inventory. Each shop branch cancels the whole event,
     * including clicks in the player's own inventory below, so nothing can be moved while a shop
     * menu is open.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // In the category picker only icons tagged with a category react, and they always open
        // page 0 of that category.
        if (PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.SHOP_CATEGORY)) {
            event.setCancelled(true);
            ItemStack cur = event.getCurrentItem();
            if (cur == null || cur.getType() == Material.AIR) {
                return;
            }
            ItemMeta meta = cur.getItemMeta();
            if (meta == null) {
                return;
            }
            String cat = meta.getPersistentDataContainer().get(key("shop_category"), PersistentDataType.STRING);
            if (cat != null && !cat.isEmpty()) {
                openServerShopItems(player, cat, 0);
            }
            return;
        }

        if (PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.SHOP_WISHLIST)) {
            event.setCancelled(true);
            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

            // Top-inventory raw slots are 0-53. Clicks in the player inventory have higher raw
            // slots and are rejected by the bound check below.
            int slot = event.getRawSlot();
            ItemMeta clickedMeta = clickedItem.getItemMeta();
            if (clickedMeta != null) {
                String nav = clickedMeta.getPersistentDataContainer().get(key("shop_nav"), PersistentDataType.STRING);
                // Returns to the remembered category and page. With no category remembered, it
                // goes through openServerShop instead.
                if ("wishlist_back".equals(nav)) {
                    String cat = serverShopCategory.get(player.getUniqueId());
                    if (cat != null) {
                        openServerShopItems(player, cat, serverShopPage.getOrDefault(player.getUniqueId(), 0));
                    } else {
                        openServerShop(player);
                    }
                    return;
                }
                if ("wishlist_prev".equals(nav)) {
                    // openWishlist clamps the page, so stepping past either end only re-renders
                    // the boundary page.
                    openWishlist(player, wishlistPage.getOrDefault(player.getUniqueId(), 0) - 1);
                    return;
                }
                if ("wishlist_next".equals(nav)) {
                    openWishlist(player, wishlistPage.getOrDefault(player.getUniqueId(), 0) + 1);
                    return;
                }
            }

            if (slot < 0 || slot >= ITEMS_PER_PAGE) {
                return;
            }
            List<ShopItem> wishItems = visibleShopItems(player, shopManager.getWishlistItems(player));
            // Example: page 1, slot 3 gives index 1*45+3 = 48 in the freshly filtered wishlist.
            int index = wishlistPage.getOrDefault(player.getUniqueId(), 0) * ITEMS_PER_PAGE + slot;
            if (index < 0 || index >= wishItems.size()) {
                return;
            }
            ShopItem item = wishItems.get(index);

            // In the wishlist, shift-click always removes the entry and never adds one. An entry
            // with no positive database id cannot be changed.
            if (event.isShiftClick()) {
                if (item.getDbId() <= 0) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_wishlist_no_db"));
                    return;
                }
                shopManager.removeFromWishlist(player, item.getDbId());
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_wishlist_removed"));
                openWishlist(player, wishlistPage.getOrDefault(player.getUniqueId(), 0));
            } else {
                // Any other click buys the chosen number of packs, then the wishlist is reopened
                // so stock and limit lore are current.
                int packs = desiredPacks(event, player, item);
                if (packs > 0) {
                    shopManager.buyItem(player, item, packs);
                }
                openWishlist(player, wishlistPage.getOrDefault(player.getUniqueId(), 0));
            }
            return;
        }

        // Inventories that are not shop menus are left to other listeners, and their events are
        // not cancelled.
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.SHOP)) {
            return;
        }
        event.setCancelled(true);
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        int slot = event.getRawSlot();
        ItemMeta clickedMeta = clickedItem.getItemMeta();
        if (clickedMeta != null) {
            String nav = clickedMeta.getPersistentDataContainer().get(key("shop_nav"), PersistentDataType.STRING);
            if ("categories".equals(nav)) {
                openServerShopCategories(player);
                return;
            }
            if ("prev".equals(nav)) {
                // Moves back only when the stored page is above 0 and a category is remembered.
                int p = serverShopPage.getOrDefault(player.getUniqueId(), 0);
                if (p > 0) {
                    String cat = serverShopCategory.get(player.getUniqueId());
                    if (cat != null) {
                        openServerShopItems(player, cat, p - 1);
                    }
                }
                return;
            }
            if ("next".equals(nav)) {
                String cat = serverShopCategory.get(player.getUniqueId());
                if (cat != null) {
                    // The last page is recomputed from the current visible list, so the player
                    // cannot move past it even if items were removed after rendering.
                    List<ShopItem> catItems = visibleShopItems(player, shopManager.getItemsInCategory(cat));
                    int maxPage = catItems.isEmpty() ? 0 : (catItems.size() - 1) / ITEMS_PER_PAGE;
                    int p = serverShopPage.getOrDefault(player.getUniqueId(), 0);
                    if (p < maxPage) {
                        openServerShopItems(player, cat, p + 1);
                    }
                }
                return;
            }
            if ("wishlist".equals(nav)) {
                openWishlist(player, 0);
                return;
            }
        }

        if (slot < 0 || slot >= ITEMS_PER_PAGE) {
            return;
        }
        // No remembered category means the item view state was cleared, so the shop is reopened
        // from its entry point.
        String cat = serverShopCategory.get(player.getUniqueId());
        if (cat == null) {
            openServerShop(player);
            return;
        }
        List<ShopItem> catItems = visibleShopItems(player, shopManager.getItemsInCategory(cat));
        int index = serverShopPage.getOrDefault(player.getUniqueId(), 0) * ITEMS_PER_PAGE + slot;
        if (index < 0 || index >= catItems.size()) {
            return;
        }
        ShopItem item = catItems.get(index);
        // The era rule is checked again against the freshly loaded profile before any wishlist or
        // purchase action. A blocked item causes the page to be re-rendered.
        if (item.isCustomPrommo()) {
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            if (!EraContentRules.isItemAllowed(item.getCustomPrommoId(), profile.getGameplayEra())) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
                openServerShopItems(player, cat, serverShopPage.getOrDefault(player.getUniqueId(), 0));
                return;
            }
        }
        // Shift-click toggles wishlist membership and requires a positive database id.
        if (event.isShiftClick()) {
            if (item.getDbId() <= 0) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_wishlist_no_db"));
                return;
            }
            if (shopManager.isInWishlist(player, item.getDbId())) {
                shopManager.removeFromWishlist(player, item.getDbId());
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_wishlist_removed"));
            } else {
                shopManager.addToWishlist(player, item.getDbId());
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_wishlist_added"));
            }
            openServerShopItems(player, cat, serverShopPage.getOrDefault(player.getUniqueId(), 0));
        } else {
            // Zero stock stops the purchase before the pack count is chosen; negative (unlimited)
            // stock passes through.
            if (item.getStock() == 0) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_out_of_stock"));
                return;
            }
            int packs = desiredPacks(event, player, item);
            if (packs > 0) {
                shopManager.buyItem(player, item, packs);
            }
            // Re-rendering after the purchase updates stock, limit and price lore to the new
            // state.
            openServerShopItems(player, cat, serverShopPage.getOrDefault(player.getUniqueId(), 0));
        }
    }
}
