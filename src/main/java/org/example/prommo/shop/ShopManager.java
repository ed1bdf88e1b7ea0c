/*
 * Runs the server shop: it builds an in-memory catalog of ShopItem offers from the database table
 * or, if that is off or fails, from the server-shop list in config.yml. It then handles purchases,
 * stock, per-player pack limits and wishlists against that catalog. reloadFromConfig is the
 * central step: it fills items, can seed an empty table from config, appends built-in MMOItems
 * offers, and then reconciles purchase counts and wishlists with the ids just loaded. buyItem
 * checks economy, stock, limits, inventory space and funds, gives the items before withdrawing
 * money, and takes the items back if either step fails. Admin helpers write rows to storage and
 * then reload the whole catalog.
 */
package org.example.prommo.shop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.economy.PrommoEconomyResponse;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.storage.StorageModels;

public class ShopManager extends AbstractPrommoManager {
    /**
     * These kind strings are written into stored rows and matched, trimmed and upper-cased, by the
     * switch in fromDatabaseEntry.
     */
    public static final String SHOP_KIND_VANILLA = "VANILLA";
    public static final String SHOP_KIND_CUSTOM = "CUSTOM";
    public static final String SHOP_KIND_MMO = "MMO";

    /**
     * Catalog in load order; each reload clears and refills this same list, and getItems hands it
     * out directly.
     */
    private final List<ShopItem> items = new ArrayList<>();
    /** Packs bought per player and item database id, for per-player limits on the database-backed catalog. */
    private final Map<UUID, Map<Long, Integer>> purchaseCountsByPlayer = new ConcurrentHashMap<>();

    /**
     * Field initializers, including playerWishlists declared further down, run before this body,
     * so reloadFromConfig can already use them here.
     */
    public ShopManager(ProMMOPlugin plugin) {
        super(plugin);
        reloadFromConfig();
    }

    /**
     * Rebuilds the catalog in a fixed order: database or YAML offers first, then MMOItems extras,
     * then pruning of purchase counts, then wishlists reloaded from storage and pruned.
     */
    public void reloadFromConfig() {
        items.clear();
        // Database mode is the default when the key is absent; usesServerShopDatabase reads the
        // same key with the same default.
        boolean useDb = plugin.getConfig().getBoolean("server-shop.use-database", true);
        boolean loadedFromDb = false;
        if (useDb) {
            try {
                List<StorageModels.ServerShopEntry> rows = plugin.getStorage().loadServerShopItems();
                // Seeding only happens when the table has no rows and the flag allows it; rows are
                // read back afterwards so the catalog carries the ids storage assigned rather than
                // the 0 ids the seed entries were built with.
                if (rows.isEmpty() && plugin.getConfig().getBoolean("server-shop.seed-from-config-when-empty", true)) {
                    List<StorageModels.ServerShopEntry> seed = buildEntriesFromConfigSection();
                    if (!seed.isEmpty()) {
                        plugin.getStorage().replaceServerShopItems(seed);
                        rows = plugin.getStorage().loadServerShopItems();
                        plugin.getLogger().info("[server-shop] Imported " + rows.size() + " offers from config.yml into the database (table was empty).");
                    }
                }
                // Rows that fromDatabaseEntry rejects come back as null and are skipped, so one
                // bad row does not stop the rest loading.
                for (StorageModels.ServerShopEntry row : rows) {
                    ShopItem si = fromDatabaseEntry(row);
                    if (si != null) {
                        items.add(si);
                    }
                }
                // Only a completed database read sets this flag, and it gates wishlist pruning
                // below.
                loadedFromDb = true;
            } catch (Exception e) {
                plugin.getLogger().severe("[server-shop] Could not read database: " + e.getMessage());
                loadItemsFromYamlOnly();
            }
        } else {
            loadItemsFromYamlOnly();
        }

        // Appended on every reload while the integration is on; their dbId of -1 means no
        // per-player limit is tracked, no stock is persisted and they cannot be wishlisted, and
        // sort 9999 puts their category after most others.
        if (plugin.getMMOItemsIntegrationManager().isMMOItemsEnabled()) {
            items.add(new ShopItem(-1, "mmoitems", 9999, "SWORD", "STARTER_SWORD", 500.0, Material.IRON_SWORD, 1));
            items.add(new ShopItem(-1, "mmoitems", 9999, "ARMOR", "STEEL_HELMET", 750.0, Material.IRON_HELMET, 1));
            items.add(new ShopItem(-1, "mmoitems", 9999, "CONSUMABLE", "HEALTH_POTION", 100.0, Material.POTION, 1));
        }

        if (items.isEmpty()) {
            plugin.getLogger().warning("Server shop is empty: check database table prommo_server_shop, the \"server-shop\" section in config.yml, or enable MMOItems.");
        }
        // Purchase counts are trimmed against the new ids before wishlists are touched.
        prunePurchaseCountsForLoadedItems();
        reloadWishlistsFromStorage();
        // Pruning is skipped after a YAML load because YAML offers all have dbId -1; the valid-id
        // set would be empty and every stored wishlist entry would be deleted.
        if (loadedFromDb) {
            pruneWishlistForLoadedItems();
        }
    }

    /**
     * Drops counts for database ids that are no longer in the catalog, editing each player's map
     * in place.
     */
    private void prunePurchaseCountsForLoadedItems() {
        Set<Long> validDbIds = new HashSet<>();
        for (ShopItem i : items) {
            if (i.getDbId() > 0) {
                validDbIds.add(i.getDbId());
            }
        }
        for (Map<Long, Integer> perPlayer : purchaseCountsByPlayer.values()) {
            perPlayer.keySet().removeIf(id -> id > 0 && !validDbIds.contains(id));
        }
    }

    /**
     * Replaces the in-memory wishlists with storage's copy; if loading fails the map stays empty
     * and the error is only logged.
     */
    private void reloadWishlistsFromStorage() {
        playerWishlists.clear();
        try {
            for (Map.Entry<UUID, List<Long>> e : plugin.getStorage().loadAllShopWishlists().entrySet()) {
                // Each list is copied into an ArrayList so later add and remove calls work on a
                // mutable list.
                playerWishlists.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[server-shop] Could not load wishlists: " + e.getMessage());
        }
    }

    /**
     * Removes wishlist entries whose item id no longer exists in the loaded catalog, both in
     * memory and in storage.
     */
    private void pruneWishlistForLoadedItems() {
        Set<Long> validDbIds = new HashSet<>();
        for (ShopItem i : items) {
            if (i.getDbId() > 0) {
                validDbIds.add(i.getDbId());
            }
        }
        // Iterates a snapshot of the entries; the lists themselves are edited through their
        // iterators.
        for (Map.Entry<UUID, List<Long>> e : new ArrayList<>(playerWishlists.entrySet())) {
            List<Long> list = e.getValue();
            Iterator<Long> it = list.iterator();
            while (it.hasNext()) {
                long id = it.next();
                // Non-positive ids are left alone.
                if (id <= 0) {
                    continue;
                }
                if (!validDbIds.contains(id)) {
                    // The memory entry is removed first; if the storage delete then fails it is
                    // only logged, so memory and storage can differ until the next reload.
                    it.remove();
                    try {
                        plugin.getStorage().removeShopWishlistEntry(e.getKey(), id);
                    } catch (Exception ex) {
                        plugin.getLogger().warning("[server-shop] Could not prune wishlist: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds offers straight from config.yml without ids; every offer gets dbId -1, so limits and
     * wishlists do not apply to them.
     */
    private void loadItemsFromYamlOnly() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("server-shop");
        if (root == null) {
            return;
        }
        List<?> rawList = root.getList("items");
        if (rawList == null) {
            return;
        }
        // Each map entry is read with a fixed precedence: custom_id wins, then an mmo_type plus
        // mmo_id pair, then material; non-map entries and entries with none of these are skipped.
        for (Object entry : rawList) {
            if (!(entry instanceof Map<?, ?> m)) {
                continue;
            }
            // A missing or unparsable price becomes 0.0, and an amount below 1 is raised to 1.
            double price = asDouble(m.get("price"));
            int amount = asInt(m.get("amount"), 1);
            if (amount < 1) {
                amount = 1;
            }
            String customId = m.get("custom_id") != null ? String.valueOf(m.get("custom_id")).trim() : "";
            if (!customId.isEmpty()) {
                Object dispObj = m.get("display_material");
                // The display material may be null here; the custom-item ShopItem constructor then
                // shows NETHER_STAR instead.
                Material display = parseMaterial(dispObj != null ? String.valueOf(dispObj) : "");
                int sortOrd = asInt(m.get("sort_order"), 0);
                ShopItem si = new ShopItem(-1, categoryFromYamlMap(m), sortOrd, customId, price, amount, display);
                applyOptionalItemOptions(si, m);
                items.add(si);
                continue;
            }
            String mmoType = m.get("mmo_type") != null ? String.valueOf(m.get("mmo_type")).trim() : "";
            String mmoId = m.get("mmo_id") != null ? String.valueOf(m.get("mmo_id")).trim() : "";
            if (!mmoType.isEmpty() && !mmoId.isEmpty()) {
                Object dispObj = m.get("display_material");
                Material display = parseMaterial(dispObj != null ? String.valueOf(dispObj) : "");
                // MMO offers without a readable display material use IRON_SWORD as their icon.
                if (display == null) {
                    display = Material.IRON_SWORD;
                }
                int sortOrd = asInt(m.get("sort_order"), 0);
                ShopItem si = new ShopItem(-1, categoryFromYamlMap(m), sortOrd, mmoType, mmoId, price, display, amount);
                applyOptionalItemOptions(si, m);
                items.add(si);
                continue;
            }
            // Material names are trimmed and upper-cased, so "diamond_sword" resolves; an unknown
            // name throws, is logged and the entry skipped.
            String matName = m.get("material") != null ? String.valueOf(m.get("material")).trim().toUpperCase() : "";
            if (matName.isEmpty()) {
                continue;
            }
            try {
                Material mat = Material.valueOf(matName);
                int sortOrd = asInt(m.get("sort_order"), 0);
                ShopItem si = new ShopItem(-1, categoryFromYamlMap(m), sortOrd, mat, price, amount);
                applyOptionalItemOptions(si, m);
                items.add(si);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("[server-shop] Unknown material: " + matName);
            }
        }
    }

    /**
     * Each option overrides the ShopItem default only when its key is present; an unparsable stock
     * becomes -1 (unlimited) and an unparsable max_per_player becomes 64.
     */
    private void applyOptionalItemOptions(ShopItem item, Map<?, ?> raw) {
        Object stockObj = raw.get("stock");
        if (stockObj != null) item.setStock(asInt(stockObj, -1));
        Object maxObj = raw.get("max_per_player");
        if (maxObj != null) item.setMaxPerPlayer(asInt(maxObj, 64));
        Object featuredObj = raw.get("featured");
        // Accepts a real boolean or any text; text counts as true only when it is "true" in any
        // case, so "yes" gives false.
        if (featuredObj instanceof Boolean b) item.setFeatured(b);
        else if (featuredObj != null) item.setFeatured(Boolean.parseBoolean(String.valueOf(featuredObj)));
        Object goldDiscObj = raw.get("vip_discount_gold");
        if (goldDiscObj != null) item.setVipDiscountGold(asDouble(goldDiscObj));
        Object diamondDiscObj = raw.get("vip_discount_diamond");
        if (diamondDiscObj != null) item.setVipDiscountDiamond(asDouble(diamondDiscObj));
    }

    /**
     * A missing category key means "general"; anything else goes through normalizeCategory.
     */
    private static String categoryFromYamlMap(Map<?, ?> m) {
        Object o = m.get("category");
        if (o == null) {
            return "general";
        }
        return normalizeCategory(String.valueOf(o));
    }

    /**
     * Trims and lower-cases with Locale.ROOT so keys match regardless of server locale; for
     * example " Tools " becomes "tools", and null or blank becomes "general".
     */
    public static String normalizeCategory(String raw) {
        if (raw == null) {
            return "general";
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return s.isEmpty() ? "general" : s;
    }

    /**
     * Turns the same YAML list into storage rows with id 0, using the same precedence as
     * loadItemsFromYamlOnly; only stock and max_per_player are carried over, and sort_order,
     * featured and VIP discounts are not.
     */
    public List<StorageModels.ServerShopEntry> buildEntriesFromConfigSection() {
        List<StorageModels.ServerShopEntry> out = new ArrayList<>();
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("server-shop");
        if (root == null) {
            return out;
        }
        List<?> rawList = root.getList("items");
        if (rawList == null) {
            return out;
        }
        // The counter advances only for accepted entries, so with entries A, a skipped non-map,
        // and B, they get sort orders 0 and 1.
        int sort = 0;
        for (Object entry : rawList) {
            if (!(entry instanceof Map<?, ?> m)) {
                continue;
            }
            double price = asDouble(m.get("price"));
            int amount = asInt(m.get("amount"), 1);
            if (amount < 1) {
                amount = 1;
            }
            String customId = m.get("custom_id") != null ? String.valueOf(m.get("custom_id")).trim() : "";
            if (!customId.isEmpty()) {
                Object dispObj = m.get("display_material");
                // A blank display material is stored as null so loading falls back to NETHER_STAR.
                String disp = dispObj != null ? String.valueOf(dispObj).trim().toUpperCase() : null;
                if (disp != null && disp.isEmpty()) {
                    disp = null;
                }
                // max_per_player defaults to 0 here, which buyItem treats as no limit, while stock
                // defaults to -1 for unlimited.
                out.add(new StorageModels.ServerShopEntry(0, SHOP_KIND_CUSTOM, null, customId, null, null, disp, price, amount, sort++, categoryFromYamlMap(m), asInt(m.get("stock"), -1), asInt(m.get("max_per_player"), 0)));
                continue;
            }
            String mmoType = m.get("mmo_type") != null ? String.valueOf(m.get("mmo_type")).trim() : "";
            String mmoId = m.get("mmo_id") != null ? String.valueOf(m.get("mmo_id")).trim() : "";
            if (!mmoType.isEmpty() && !mmoId.isEmpty()) {
                Object dispObj = m.get("display_material");
                // For MMO rows a missing display material is written as "IRON_SWORD".
                String disp = dispObj != null ? String.valueOf(dispObj).trim().toUpperCase() : "IRON_SWORD";
                out.add(new StorageModels.ServerShopEntry(0, SHOP_KIND_MMO, null, null, mmoType, mmoId, disp, price, amount, sort++, categoryFromYamlMap(m), asInt(m.get("stock"), -1), asInt(m.get("max_per_player"), 0)));
                continue;
            }
            String matName = m.get("material") != null ? String.valueOf(m.get("material")).trim().toUpperCase() : "";
            // The material name is not checked here; an unknown name is only reported when
            // fromDatabaseEntry loads the row.
            if (!matName.isEmpty()) {
                out.add(new StorageModels.ServerShopEntry(0, SHOP_KIND_VANILLA, matName, null, null, null, null, price, amount, sort++, categoryFromYamlMap(m), asInt(m.get("stock"), -1), asInt(m.get("max_per_player"), 0)));
            }
        }
        return out;
    }

    /**
     * Converts one stored row into a ShopItem, or returns null when the kind is unknown or its
     * required fields are blank, which callers use to skip the row.
     */
    private ShopItem fromDatabaseEntry(StorageModels.ServerShopEntry e) {
        if (e == null || e.kind() == null) {
            return null;
        }
        long dbId = e.id();
        String cat = e.category() != null ? normalizeCategory(e.category()) : "general";
        int sort = e.sortOrder();
        int stock = e.stock();
        int maxPerPlayer = e.maxPerPlayer();
        // Kind matching trims and upper-cases, so " mmo" is read as "MMO".
        return switch (e.kind().trim().toUpperCase()) {
            case "VANILLA" -> {
                if (e.material() == null || e.material().isBlank()) {
                    yield null;
                }
                try {
                    ShopItem item = new ShopItem(dbId, cat, sort,
                            Material.valueOf(e.material().trim().toUpperCase()),
                            e.price(), e.amount());
                    item.setStock(stock);
                    item.setMaxPerPlayer(maxPerPlayer);
                    yield item;
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("[server-shop] Unknown material in database: " + e.material());
                    yield null;
                }
            }
            case "CUSTOM" -> {
                if (e.customId() == null || e.customId().isBlank()) {
                    yield null;
                }
                // A null or unknown display material yields null here, and the custom-item
                // constructor then uses NETHER_STAR.
                Material display = parseMaterial(e.displayMaterial());
                ShopItem item = new ShopItem(dbId, cat, sort, e.customId().trim(), e.price(), e.amount(), display);
                item.setStock(stock);
                item.setMaxPerPlayer(maxPerPlayer);
                yield item;
            }
            case "MMO" -> {
                if (e.mmoType() == null || e.mmoId() == null || e.mmoType().isBlank() || e.mmoId().isBlank()) {
                    yield null;
                }
                Material display = parseMaterial(e.displayMaterial());
                if (display == null) {
                    display = Material.IRON_SWORD;
                }
                ShopItem item = new ShopItem(dbId, cat, sort, e.mmoType().trim(), e.mmoId().trim(), e.price(), display, e.amount());
                item.setStock(stock);
                item.setMaxPerPlayer(maxPerPlayer);
                yield item;
            }
            default -> {
                plugin.getLogger().warning("[server-shop] Unknown kind in database: " + e.kind());
                yield null;
            }
        };
    }

    /**
     * Numbers convert directly; text is parsed, and null or unparsable text gives 0.0.
     */
    private static double asDouble(Object o) {
        if (o == null) {
            return 0.0;
        }
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Number values are truncated, so 2.9 gives 2, but the text "2.9" fails to parse and gives
     * def.
     */
    private static int asInt(Object o, int def) {
        if (o == null) {
            return def;
        }
        if (o instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns null for blank or unknown names instead of throwing, leaving callers to pick their
     * own fallback.
     */
    private static Material parseMaterial(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return Material.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the live catalog list, not a copy.
     */
    public List<ShopItem> getItems() {
        return items;
    }

    /**
     * Adds to memory only; the next reload rebuilds the list and drops this entry.
     */
    public void addItem(ShopItem item) { items.add(item); }

    public boolean buyItem(Player player, ShopItem item) {
        return buyItem(player, item, 1);
    }

    /**
     * Checks run cheapest first and nothing changes until all pass: economy, stock, per-player
     * limit, item creation, inventory space, funds.
     */
    public boolean buyItem(Player player, ShopItem item, int packs) {
        // Zero or negative pack counts are treated as one pack.
        packs = Math.max(1, packs);
        PrommoEconomy econ = plugin.getEconomy();
        if (econ == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "shop_no_economy"));
            return false;
        }
        if (!item.canBuy(plugin, packs)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_out_of_stock"));
            return false;
        }
        int maxPerPlayer = item.getMaxPerPlayer();
        // Limits apply only to database offers with a positive maximum; for example with max 5 and
        // 3 already bought, buying 3 more gives 6 > 5 and is refused.
        if (maxPerPlayer > 0 && item.getDbId() > 0) {
            int alreadyBought = getPurchasedPacks(player.getUniqueId(), item.getDbId());
            if (alreadyBought + packs > maxPerPlayer) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_max_reached"));
                return false;
            }
        }
        // An empty list means the item could not be built, such as a missing custom or MMO item.
        List<ItemStack> deliveryStacks = buildDeliveryStacks(player, item, packs);
        if (deliveryStacks.isEmpty()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "shop_item_unavailable"));
            return false;
        }
        // Space is simulated first so a purchase that cannot fit is refused before any inventory
        // change.
        if (!canFitInPlayerStorage(player, deliveryStacks)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_trade_no_space"));
            return false;
        }
        // The per-pack final price is multiplied by the pack count and rounded again, e.g. 12.5 ×
        // 3 = 37.5.
        double price = roundMoney(item.getFinalPurchasePrice(player, plugin) * packs);
        if (!econ.has(player, price)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "shop_insufficient_funds"));
            return false;
        }
        // addItem returns the amounts that did not fit; they are collected across all stacks to
        // detect a partial delivery.
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        for (ItemStack itemStack : deliveryStacks) {
            overflow.putAll(player.getInventory().addItem(itemStack));
        }
        // If anything overflowed despite the simulation, the delivered stacks are taken back; no
        // money has been taken yet.
        if (!overflow.isEmpty()) {
            removeDeliveredStacks(player, deliveryStacks);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_trade_no_space"));
            return false;
        }
        // Money is withdrawn only after delivery succeeded, so a failed withdrawal needs only the
        // items removed again.
        PrommoEconomyResponse paid = econ.withdrawPlayer(player, price);
        if (!paid.transactionSuccess()) {
            removeDeliveredStacks(player, deliveryStacks);
            player.sendMessage(plugin.getLocaleManager().get(player, "shop_insufficient_funds"));
            return false;
        }
        // Stock of -1 means unlimited and is left untouched; otherwise it is lowered, floored at
        // 0, and written to storage.
        if (item.getStock() >= 0) {
            item.setStock(Math.max(0, item.getStock() - packs));
            persistServerShopLimits(item);
        }
        if (item.getDbId() > 0) {
            incrementPurchasedPacks(player.getUniqueId(), item.getDbId(), packs);
        }
        // The display name prefers the custom id, then the MMO id, then the material, with
        // underscores turned into spaces.
        String itemName = item.isCustomPrommo()
                ? item.getCustomPrommoId().replace("_", " ")
                : item.isMMOItem()
                ? item.getMmoId().toLowerCase().replace("_", " ")
                : item.getMaterial().name().toLowerCase().replace("_", " ");
        // Revenue goes to the treasury only after the purchase has fully succeeded.
        depositServerShopRevenue(econ, price);
        player.sendMessage(plugin.getLocaleManager().get(player, "shop_buy_success")
                .replace("%item%", itemName)
                .replace("%price%", formatShopPrice(price)));
        return true;
    }

    /**
     * Takes delivered items back out of the player's inventory by matching item; null and air
     * entries are skipped.
     */
    private static void removeDeliveredStacks(Player player, List<ItemStack> delivered) {
        for (ItemStack stack : delivered) {
            if (stack != null && !stack.getType().isAir()) {
                player.getInventory().removeItem(stack.clone());
            }
        }
    }

    /**
     * Splits packs × amount into stacks no larger than the item's max stack size; e.g. amount 16 ×
     * 5 packs = 80 with max 64 gives stacks of 64 and 16.
     */
    private List<ItemStack> buildDeliveryStacks(Player player, ShopItem item, int packs) {
        ItemStack base;
        if (item.isCustomPrommo()) {
            base = plugin.getCustomItemManager().getItem(item.getCustomPrommoId(), player);
        } else if (item.isMMOItem()) {
            // Stays null when the MMOItems integration is off, so the purchase is reported as
            // unavailable.
            base = null;
            if (plugin.getMMOItemsIntegrationManager().isMMOItemsEnabled()) {
                base = plugin.getMMOItemsIntegrationManager().getItem(item.getMmoType(), item.getMmoId());
                if (base == null) {
                    plugin.getLogger().warning("Could not find MMOItem: " + item.getMmoType() + " " + item.getMmoId());
                }
            }
        } else {
            base = new ItemStack(item.getMaterial(), 1);
        }
        if (base == null) {
            return List.of();
        }
        // Both factors are floored at 1, so a bad stored amount still delivers at least one item
        // per pack.
        int totalAmount = Math.max(1, item.getAmount()) * Math.max(1, packs);
        int maxStack = Math.max(1, base.getMaxStackSize());
        List<ItemStack> out = new ArrayList<>();
        while (totalAmount > 0) {
            int chunk = Math.min(totalAmount, maxStack);
            ItemStack part = base.clone();
            part.setAmount(chunk);
            out.add(part);
            totalAmount -= chunk;
        }
        return out;
    }

    /**
     * Simulates the placement on cloned storage contents without touching the real inventory;
     * slots are visited in index order, so with slot 0 holding 60 of a similar item (max 64) and
     * slot 1 empty, 10 incoming go 4 into slot 0 and 6 into slot 1.
     */
    private boolean canFitInPlayerStorage(Player player, List<ItemStack> toAdd) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        ItemStack[] sim = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++) {
            sim[i] = storage[i] == null ? null : storage[i].clone();
        }
        for (ItemStack incoming : toAdd) {
            int remaining = incoming.getAmount();
            int maxStack = Math.max(1, incoming.getMaxStackSize());
            for (int i = 0; i < sim.length && remaining > 0; i++) {
                ItemStack current = sim[i];
                if (current == null || current.getType().isAir()) {
                    int put = Math.min(remaining, maxStack);
                    ItemStack placed = incoming.clone();
                    placed.setAmount(put);
                    sim[i] = placed;
                    remaining -= put;
                    continue;
                }
                // Slots holding a different item or already full are skipped.
                if (!current.isSimilar(incoming) || current.getAmount() >= maxStack) {
                    continue;
                }
                int space = maxStack - current.getAmount();
                int put = Math.min(space, remaining);
                current.setAmount(current.getAmount() + put);
                remaining -= put;
            }
            // Returns false as soon as any stack cannot be placed completely.
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Missing player or item entries count as zero packs bought.
     */
    private int getPurchasedPacks(UUID playerId, long itemDbId) {
        return purchaseCountsByPlayer.getOrDefault(playerId, Map.of()).getOrDefault(itemDbId, 0);
    }

    /**
     * Returns the packs still allowed, never below 0, e.g. max 5 with 7 bought gives 0.
     */
    public int getRemainingPurchases(Player player, ShopItem item) {
        if (item.getMaxPerPlayer() > 0 && item.getDbId() > 0) {
            int bought = getPurchasedPacks(player.getUniqueId(), item.getDbId());
            return Math.max(0, item.getMaxPerPlayer() - bought);
        }
        return -1; // No per-player limit tracked
    }

    /**
     * Creates the player's map on first purchase; a negative add is treated as 0.
     */
    private void incrementPurchasedPacks(UUID playerId, long itemDbId, int add) {
        purchaseCountsByPlayer.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
        Map<Long, Integer> perItem = purchaseCountsByPlayer.get(playerId);
        perItem.put(itemDbId, perItem.getOrDefault(itemDbId, 0) + Math.max(0, add));
    }

    /**
     * Server shop revenue goes to an offline player account (treasury).
     */
    private void depositServerShopRevenue(PrommoEconomy econ, double amount) {
        // Zero or negative amounts are not deposited.
        if (amount <= 0) {
            return;
        }
        // With no treasury configured nothing is deposited and the purchase still stands.
        OfflinePlayer recipient = resolveTreasuryRecipient();
        if (recipient == null) {
            return;
        }
        PrommoEconomyResponse r = econ.depositPlayer(recipient, amount);
        // A failed deposit is only logged; the buyer's purchase is not undone.
        if (!r.transactionSuccess()) {
            plugin.getLogger().warning("[server-shop] Treasury deposit failed for "
                    + recipient.getName() + " (" + recipient.getUniqueId() + "): " + r.errorMessage());
        }
    }

    /**
     * Tries UUID keys first (treasury-uuid, then vault-recipient-uuid), then name keys in the same
     * order; returns null when none is set.
     */
    private OfflinePlayer resolveTreasuryRecipient() {
        String uuidStr = plugin.getConfig().getString("server-shop.treasury-uuid", "");
        if (uuidStr == null || uuidStr.isBlank()) {
            uuidStr = plugin.getConfig().getString("server-shop.vault-recipient-uuid", "");
        }
        if (uuidStr != null && !uuidStr.isBlank()) {
            try {
                UUID u = UUID.fromString(uuidStr.trim());
                return Bukkit.getOfflinePlayer(u);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[server-shop] Invalid treasury UUID: " + uuidStr);
            }
        }
        String name = plugin.getConfig().getString("server-shop.treasury-name", "");
        if (name == null || name.isBlank()) {
            name = plugin.getConfig().getString("server-shop.vault-recipient-name", "");
        }
        if (name != null && !name.isBlank()) {
            return Bukkit.getOfflinePlayer(name.trim());
        }
        return null;
    }

    /**
     * Rounds to two decimals; NaN or infinite input gives 0.0, and 19.999 becomes 1999.9, rounds
     * to 2000, and returns 20.0.
     */
    public static double roundMoney(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return 0.0D;
        }
        return Math.round(v * 100.0D) / 100.0D;
    }

    public static String formatShopPrice(double v) {
        v = roundMoney(v);
        // Whole amounts print without decimals (20.0 → "20"); others always show two, using
        // Locale.US for a dot separator (12.5 → "12.50").
        if (Math.abs(v - Math.rint(v)) < 0.0001D) {
            return String.valueOf((long) Math.rint(v));
        }
        return String.format(Locale.US, "%.2f", v);
    }

    /**
     * One offer: customPrommoId set marks a custom item, mmoType set marks an MMO item, and
     * otherwise it is a vanilla material; for custom and MMO offers material is only the icon.
     */
    public static class ShopItem {
        private final long dbId;
        private final String categoryKey;
        private final int sortOrder;
        private final Material material;
        private final int amount;
        private final double price;
        private final String mmoType;
        private final String mmoId;
        private final String customPrommoId;
        private final Material customDisplayFallback;
        /**
         * -1 means unlimited stock; 0 means sold out.
         */
        private int stock = -1;
        /**
         * 0 or less means no limit, and the limit is only enforced for offers with a database id.
         */
        private int maxPerPlayer = 64;
        private double vipDiscountGold = 0.0;
        private double vipDiscountDiamond = 0.0;
        private boolean featured = false;
        private long restockTime = 0L;

        public long getDbId() { return dbId; }
        public String getCategoryKey() { return categoryKey; }
        public int getSortOrder() { return sortOrder; }
        public Material getMaterial() { return material; }
        public int getAmount() { return amount; }
        public double getPrice() { return price; }
        public String getMmoType() { return mmoType; }
        public String getMmoId() { return mmoId; }
        public String getCustomPrommoId() { return customPrommoId; }
        public Material getCustomDisplayFallback() { return customDisplayFallback; }
        public boolean isMMOItem() { return mmoType != null; }
        public boolean isCustomPrommo() { return customPrommoId != null; }

        public int getStock() { return stock; }
        public void setStock(int stock) { this.stock = stock; }
        public int getMaxPerPlayer() { return maxPerPlayer; }
        public void setMaxPerPlayer(int max) { this.maxPerPlayer = max; }
        public double getVipDiscountGold() { return vipDiscountGold; }
        public void setVipDiscountGold(double discount) { this.vipDiscountGold = discount; }
        public double getVipDiscountDiamond() { return vipDiscountDiamond; }
        public void setVipDiscountDiamond(double discount) { this.vipDiscountDiamond = discount; }
        public boolean isFeatured() { return featured; }
        public void setFeatured(boolean featured) { this.featured = featured; }
        public long getRestockTime() { return restockTime; }
        public void setRestockTime(long time) { this.restockTime = time; }

        /** Base price minus optional VIP/rank discounts. */
        public double getPriceForPlayer(Player player, ProMMOPlugin plugin) {
            double finalPrice = price;
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            // Discounts apply only to VIP profiles; the gold percentage wins over diamond, and
            // Math.min keeps the cut from exceeding the price, so price 200 with a 10% gold
            // discount becomes 180.
            if (profile != null && profile.isVip()) {
                if (vipDiscountGold > 0) {
                    finalPrice -= Math.min(finalPrice, (vipDiscountGold * finalPrice) / 100.0);
                } else if (vipDiscountDiamond > 0) {
                    finalPrice -= Math.min(finalPrice, (vipDiscountDiamond * finalPrice) / 100.0);
                } else if (plugin.getConfig().getBoolean("server-shop.apply_default_rank_discount", false)) {
                    double pct = profile.isMvp()
                            ? plugin.getConfig().getDouble("server-shop.default_discount_mvp_percent", 25.0)
                            : plugin.getConfig().getDouble("server-shop.default_discount_vip_percent", 15.0);
                    if (pct > 0 && pct < 100.0) {
                        finalPrice *= (1.0 - (pct / 100.0));
                    }
                }
            }
            // The result is floored at 0.
            return Math.max(0.0, finalPrice);
        }

        /** Whether the player can still buy (stock only; per-player limits are enforced in {@link ShopManager#buyItem}). */
        public boolean canBuy(ProMMOPlugin plugin, int quantity) {
            // Stock -1 always passes; stock 3 with quantity 5 fails.
            if (stock >= 0 && stock < quantity) {
                return false;
            }
            return true;
        }

        /** Price per pack the player will pay at the shop, rounded. */
        public double getFinalPurchasePrice(Player player, ProMMOPlugin plugin) {
            // Applies the player's discounts, then the reputation discount, then a 20% cut during
            // the trade_day event, and rounds last; e.g. 150 unchanged by reputation becomes 120.
            double p = getPriceForPlayer(player, plugin);
            p = plugin.getReputationManager().applyServerShopDiscount(player.getUniqueId(), p);
            if (plugin.getWorldEventManager().isEventActive("trade_day")) {
                p *= 0.80D; // 20% event discount
            }
            return roundMoney(p);
        }

        private ShopItem(long dbId, String categoryKey, int sortOrder, Material material, double price, int amount,
                         String mmoType, String mmoId, String customPrommoId, Material customDisplayFallback) {
            this.dbId = dbId;
            // The category is normalized here, so every constructor yields a lower-case, non-blank
            // key.
            this.categoryKey = normalizeCategory(categoryKey);
            this.sortOrder = sortOrder;
            this.material = material;
            this.amount = amount;
            this.price = price;
            this.mmoType = mmoType;
            this.mmoId = mmoId;
            this.customPrommoId = customPrommoId;
            this.customDisplayFallback = customDisplayFallback;
        }

        /**
         * Makes an offer with no database id (-1) in the "general" category.
         */
        public ShopItem(Material material, double price, int amount) {
            this(-1L, "general", 0, material, price, amount, null, null, null, null);
        }

        public ShopItem(long dbId, String categoryKey, int sortOrder, Material material, double price, int amount) {
            this(dbId, categoryKey, sortOrder, material, price, amount, null, null, null, null);
        }

        public ShopItem(long dbId, String categoryKey, int sortOrder, String customPrommoId, double price,
                        int amount, Material displayFallback) {
            // The material field gets NETHER_STAR when no display material is given, while
            // customDisplayFallback keeps the raw, possibly null, value.
            this(dbId, categoryKey, sortOrder,
                    displayFallback != null ? displayFallback : Material.NETHER_STAR,
                    price, amount, null, null, customPrommoId, displayFallback);
        }

        public ShopItem(long dbId, String categoryKey, int sortOrder, String mmoType, String mmoId,
                        double price, Material displayMaterial, int amount) {
            this(dbId, categoryKey, sortOrder, displayMaterial, price, amount, mmoType, mmoId, null, null);
        }
    }

    /**
     * Linear search; ids of 0 or below never match, so YAML and MMOItems extras cannot be found by
     * id.
     */
    public ShopItem findShopItemByDbId(long dbId) {
        if (dbId <= 0) {
            return null;
        }
        for (ShopItem i : items) {
            if (i.getDbId() == dbId) {
                return i;
            }
        }
        return null;
    }

    /** When a player opens the shop, notify them about wishlisted items that are in stock. */
    public void processWishlistOnShopOpen(Player player) {
        // Works on a copy because checkWishlistNotifications removes the id from the live list
        // during the loop.
        List<Long> copy = new ArrayList<>(getWishlist(player));
        for (long dbId : copy) {
            ShopItem si = findShopItemByDbId(dbId);
            if (si == null) {
                continue;
            }
            // An offer counts as available when stock is unlimited (-1) or positive.
            boolean available = si.getStock() < 0 || si.getStock() > 0;
            if (available) {
                checkWishlistNotifications(player, dbId, true);
            }
        }
    }

    /**
     * Per-player wishlisted database ids held in memory and mirrored in storage by the add, remove
     * and prune paths.
     */
    private final Map<UUID, List<Long>> playerWishlists = new ConcurrentHashMap<>();

    public void addToWishlist(Player player, long itemDbId) {
        if (itemDbId <= 0) {
            return;
        }
        // Ids of 0 or below are ignored and duplicates are not added; the memory list is updated
        // before the storage write, and a failed write is only logged.
        playerWishlists.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        if (!playerWishlists.get(player.getUniqueId()).contains(itemDbId)) {
            playerWishlists.get(player.getUniqueId()).add(itemDbId);
            try {
                plugin.getStorage().addShopWishlistEntry(player.getUniqueId(), itemDbId);
            } catch (Exception e) {
                plugin.getLogger().severe("[server-shop] Could not save wishlist: " + e.getMessage());
            }
        }
    }

    public void removeFromWishlist(Player player, long itemDbId) {
        List<Long> list = playerWishlists.get(player.getUniqueId());
        if (list != null) {
            // The long argument is boxed, so this removes by value rather than by index.
            list.remove(itemDbId);
        }
        try {
            // The storage delete runs even when the id was not in memory.
            plugin.getStorage().removeShopWishlistEntry(player.getUniqueId(), itemDbId);
        } catch (Exception e) {
            plugin.getLogger().severe("[server-shop] Could not update wishlist: " + e.getMessage());
        }
    }

    public List<Long> getWishlist(Player player) {
        // Returns the player's live list when one exists; otherwise a new empty list that is not
        // stored, so adding to it has no effect.
        return playerWishlists.getOrDefault(player.getUniqueId(), new ArrayList<>());
    }

    public List<ShopItem> getWishlistItems(Player player) {
        List<ShopItem> out = new ArrayList<>();
        // Ids no longer in the catalog are skipped.
        for (Long id : getWishlist(player)) {
            ShopItem item = findShopItemByDbId(id);
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    public boolean isInWishlist(Player player, long itemDbId) {
        List<Long> list = playerWishlists.get(player.getUniqueId());
        return list != null && list.contains(itemDbId);
    }

    /**
     * Notifies only for wishlisted ids, then removes the id from memory and storage so each notice
     * is sent once.
     */
    public void checkWishlistNotifications(Player player, long itemDbId, boolean nowAvailable) {
        if (nowAvailable && isInWishlist(player, itemDbId)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_shop_wishlist_available"));
            removeFromWishlist(player, itemDbId);
        }
    }

    /**
     * Orders categories by the smallest sort order among their items, then by name; e.g. tools
     * with orders 5 and 2 and food with 3 give tools, food.
     */
    public List<String> getSortedCategoryKeys() {
        Map<String, Integer> minSort = new HashMap<>();
        for (ShopItem i : items) {
            minSort.merge(i.getCategoryKey(), i.getSortOrder(), Math::min);
        }
        List<String> keys = new ArrayList<>(minSort.keySet());
        keys.sort(Comparator.<String>comparingInt(k -> minSort.get(k)).thenComparing(k -> k));
        return keys;
    }

    public List<ShopItem> getItemsInCategory(String categoryKey) {
        // The key is normalized first, so "Tools" finds items stored under "tools".
        String k = normalizeCategory(categoryKey);
        List<ShopItem> out = new ArrayList<>();
        for (ShopItem i : items) {
            if (i.getCategoryKey().equals(k)) {
                out.add(i);
            }
        }
        return out;
    }

    public String categoryDisplayName(Player player, String categoryKey) {
        String k = normalizeCategory(categoryKey);
        String path = "server-shop.category-labels." + k;
        if (plugin.getConfig().contains(path)) {
            String raw = plugin.getConfig().getString(path, k);
            // A configured label has '&' replaced with the '§' section sign used for color codes.
            return raw.replace('&', '§');
        }
        if (k.length() > 0) {
            // Without a label the key is capitalized, so "tools" shows as "Tools".
            return Character.toUpperCase(k.charAt(0)) + k.substring(1);
        }
        return k;
    }

    public boolean usesServerShopDatabase() {
        return plugin.getConfig().getBoolean("server-shop.use-database", true);
    }

    /**
     * Deletes a stored row and reloads the whole catalog, which also prunes purchase counts and
     * wishlists for that id; returns false in YAML mode, for non-positive ids or on failure.
     */
    public boolean deleteServerShopRow(long id) {
        if (!usesServerShopDatabase() || id <= 0) {
            return false;
        }
        try {
            plugin.getStorage().deleteServerShopItem(id);
            reloadFromConfig();
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[server-shop] Could not delete row: " + e.getMessage());
            return false;
        }
    }

    /**
     * Public entry that also rejects a null item before writing the current stock and limit to
     * storage.
     */
    public boolean updateServerShopLimits(ShopItem item) {
        if (item == null || !usesServerShopDatabase() || item.getDbId() <= 0) {
            return false;
        }
        return persistServerShopLimits(item);
    }

    /**
     * Writes stock and max per player for database offers; failures are logged and reported as
     * false.
     */
    private boolean persistServerShopLimits(ShopItem item) {
        if (!usesServerShopDatabase() || item.getDbId() <= 0) {
            return false;
        }
        try {
            plugin.getStorage().updateServerShopLimits(item.getDbId(), item.getStock(), item.getMaxPerPlayer());
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[server-shop] Could not save limits (id=" + item.getDbId() + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Rejects air, amounts below 1 and prices that are not positive finite numbers before touching
     * storage.
     */
    public boolean addVanillaServerShopRow(Player admin, Material material, int amount, double price, String categoryRaw) {
        if (!usesServerShopDatabase() || material == null || material.isAir()) {
            return false;
        }
        if (amount < 1 || price <= 0.0 || Double.isNaN(price) || Double.isInfinite(price)) {
            return false;
        }
        // The new row sorts after every loaded offer; starting at 0 means the lowest order it can
        // get is 1, and with the MMOItems extras at 9999 it gets 10000.
        int maxSort = 0;
        for (ShopItem i : items) {
            maxSort = Math.max(maxSort, i.getSortOrder());
        }
        String cat = normalizeCategory(categoryRaw);
        StorageModels.ServerShopEntry e = new StorageModels.ServerShopEntry(
                0, SHOP_KIND_VANILLA, material.name(), null, null, null, null,
                price, amount, maxSort + 1, cat, -1, 0);
        try {
            // After a successful insert the catalog is reloaded so the new row appears with its
            // assigned id.
            plugin.getStorage().insertServerShopItem(e);
            reloadFromConfig();
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("[server-shop] Insert failed: " + ex.getMessage());
            return false;
        }
    }
}
