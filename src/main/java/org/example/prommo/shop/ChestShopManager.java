package org.example.prommo.shop;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.storage.StorageModels;

/**
 * Player chest shops: a container owned by a player that sells one item template from its own
 * inventory. Shops are kept in memory, mirroring the storage rows. {@code /pm shop chest …} stores
 * a {@link PendingOp} per player that is applied to the next container the player right-clicks;
 * the detail editor of {@link ChestShopGUI} edits shops by id.
 */
public class ChestShopManager extends AbstractPrommoManager implements Listener {

    /**
     * Checked when a pending operation is applied by a container click, not only when it is
     * issued.
     */
    private static final String PERM_CHEST_SHOP = "prommo.shop.chest";
    /** Same defaults as the prommo_chest_shop columns that insertChestShop leaves out. */
    private static final double DEFAULT_TAX = 0.05;
    private static final String DEFAULT_CATEGORY = "general";
    /** custom_name and category are VARCHAR(64) in MySQL. */
    private static final int MAX_TEXT_LENGTH = 64;

    /**
     * Insertion order, so getShops lists shops in load and creation order.
     */
    private final Map<Long, ChestShop> shopsById = new LinkedHashMap<>();
    /**
     * Keys have the form "world:x:y:z" from blockKey. Each shop is indexed only under its own
     * block, not under the other half of a double chest.
     */
    private final Map<String, ChestShop> shopsByBlock = new HashMap<>();
    /**
     * One pending operation per player UUID. A newer one replaces the older.
     */
    private final Map<UUID, PendingOp> pending = new ConcurrentHashMap<>();

    /** What the player's next container click does. */
    public enum PendingKind {
        CREATE,
        REMOVE,
        SET_PRICE,
        SET_SELL_PRICE,
        SET_DISCOUNT,
        SET_NAME,
        TOGGLE_LOCK,
        SET_CATEGORY,
        SET_TAX,
        SET_MAX_STOCK,
        TOGGLE_INFINITE,
        ALLOW_BUYER,
        DISALLOW_BUYER
    }

    /**
     * A command waiting for the player's next container click. {@code value} is the price, sell
     * price, tax percent or discount percent; {@code text} the name, category or player name;
     * {@code intValue} the discount threshold or max stock. The expiry is an absolute time in ms.
     */
    public record PendingOp(PendingKind kind, double value, String text, int intValue, long expiresAtMs) {

        public PendingOp(PendingKind kind, double value, long expiresAtMs) {
            // For kinds that need only value. text stays null and intValue stays 0.
            this(kind, value, null, 0, expiresAtMs);
        }

        public boolean isExpired(long nowMs) {
            // Strictly greater, so an operation still applies at exactly its expiry millisecond.
            return nowMs > expiresAtMs;
        }
    }

    public ChestShopManager(ProMMOPlugin plugin) {
        super(plugin);
        reloadFromStorage();
    }

    /**
     * The maps are cleared before loading, so a failed load leaves no shops rather than stale
     * ones. Pending operations are kept.
     */
    public void reloadFromStorage() {
        shopsById.clear();
        shopsByBlock.clear();
        try {
            for (StorageModels.PersistedChestShop row : plugin.getStorage().loadChestShops()) {
                index(new ChestShop(row));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load chest shops: " + e.getMessage());
        }
    }

    /** Replaces any earlier pending operation of the player. */
    public void setPending(Player player, PendingOp op) {
        pending.put(player.getUniqueId(), op);
    }

    public Collection<ChestShop> getShops() {
        // A read-only view over the live map. It shows shops added or removed later.
        return Collections.unmodifiableCollection(shopsById.values());
    }

    public ChestShop getShopById(long shopId) {
        return shopsById.get(shopId);
    }

    /**
     * The shop on this block, or for a chest the shop on an adjacent chest of the same type, since
     * both halves of a double chest share one inventory (the same rule BlockProtectionManager uses
     * for locks).
     */
    public ChestShop getShopByBlock(Block block) {
        if (block == null) return null;
        ChestShop direct = shopsByBlock.get(blockKey(block));
        if (direct != null) return direct;
        if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
            // Only horizontal neighbours are checked. A chest and a trapped chest never join,
            // hence the type match.
            for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
                Block other = block.getRelative(face);
                if (other.getType() != block.getType()) continue;
                ChestShop shop = shopsByBlock.get(blockKey(other));
                // If several neighbours are shops, the first in north, south, east, west order
                // wins.
                if (shop != null) return shop;
            }
        }
        return null;
    }

    /** Writes every column of the shop; false (and a log line) if storage fails. */
    public boolean persistChestShop(ChestShop shop) {
        try {
            plugin.getStorage().persistChestShopFull(shop.toRow());
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[chest-shop] Could not save shop " + shop.getId() + ": " + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- detail editor (by id)

    public boolean toggleShopLocked(Player player, long shopId) {
        return editOwned(player, shopId, shop -> toggleLocked(player, shop));
    }

    public boolean toggleShopInfinite(Player player, long shopId) {
        return editOwned(player, shopId, shop -> toggleInfinite(player, shop));
    }

    public boolean applyBuyPriceByShopId(Player player, long shopId, double price) {
        return editOwned(player, shopId, shop -> setBuyPrice(player, shop, price));
    }

    /** A price of 0 turns selling off. */
    public boolean applySellPriceByShopId(Player player, long shopId, double price) {
        return editOwned(player, shopId, shop -> setSellPrice(player, shop, price));
    }

    /** The tax is given in percent (0-100). */
    public boolean applyTaxByShopId(Player player, long shopId, double taxPercent) {
        return editOwned(player, shopId, shop -> setTax(player, shop, taxPercent));
    }

    /** 0 means unlimited. */
    public boolean applyMaxStockByShopId(Player player, long shopId, int maxStock) {
        return editOwned(player, shopId, shop -> setMaxStock(player, shop, maxStock));
    }

    public boolean applyCategoryByShopId(Player player, long shopId, String category) {
        return editOwned(player, shopId, shop -> setCategory(player, shop, category));
    }

    public boolean applyCustomNameByShopId(Player player, long shopId, String name) {
        return editOwned(player, shopId, shop -> setCustomName(player, shop, name));
    }

    /** The detail editor adds the named buyer; {@code /pm shop chest disallow} removes one. */
    public boolean applyAllowBuyerByShopId(Player player, long shopId, String playerName) {
        return editOwned(player, shopId, shop -> setBuyerAllowed(player, shop, playerName, true));
    }

    // ---------------------------------------------------------------- listener

    /**
     * A pending operation is applied to the container the player clicks with the main hand. Without
     * one, another player's click on a shop opens the buyer menu instead of the container; the owner
     * opens the container normally to restock it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
        // Clicks on other blocks return here, so they leave a pending operation waiting.
        if (!isShopContainer(block.getType())) return;
        Player player = event.getPlayer();
        // The event fires once per hand. Only the main-hand pass consumes the pending operation or
        // opens the menu.
        boolean mainHand = event.getHand() == EquipmentSlot.HAND;

        if (mainHand) {
            // Removed before the expiry check, so one container click uses up the operation
            // whether it runs or has expired.
            PendingOp op = pending.remove(player.getUniqueId());
            if (op != null) {
                if (op.isExpired(System.currentTimeMillis())) {
                    // An expired operation is dropped and the click goes on as if there were none.
                    send(player, "msg_chest_shop_pending_expired");
                } else {
                    // Cancelled so the container does not open while the operation runs.
                    event.setCancelled(true);
                    applyPending(player, block, op);
                    return;
                }
            }
        }

        ChestShop shop = getShopByBlock(block);
        // The owner's click falls through, and the container opens normally.
        if (shop == null || isOwner(player, shop)) return;
        // The off-hand click is cancelled too, so it cannot open the container behind the menu.
        event.setCancelled(true);
        if (mainHand) {
            plugin.getChestShopGUI().openBuyerGui(player, shop);
        }
    }

    /**
     * Only the owner may break a shop container; breaking the shop's own block removes the shop,
     * breaking the other half of its double chest leaves it in place.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isShopContainer(block.getType())) return;
        ChestShop shop = getShopByBlock(block);
        if (shop == null) return;
        Player player = event.getPlayer();
        if (!isOwner(player, shop)) {
            event.setCancelled(true);
            send(player, "msg_chest_shop_break_denied");
            return;
        }
        // Breaking the other half gives a different key, for example "w:1:64:0" next to
        // "w:0:64:0", so the shop stays.
        if (!blockKey(block).equals(shop.blockKey())) return;
        if (removeShop(shop)) {
            send(player, "msg_chest_shop_removed");
        } else {
            // Keeping the block avoids a stored shop without its container.
            event.setCancelled(true);
            send(player, "msg_chest_shop_save_failed");
        }
    }

    // ---------------------------------------------------------------- pending operations

    private void applyPending(Player player, Block block, PendingOp op) {
        if (!player.hasPermission(PERM_CHEST_SHOP)) {
            send(player, "msg_chest_shop_no_perm");
            return;
        }
        if (op.kind() == PendingKind.CREATE) {
            // createShop checks for an existing shop itself. No owner check applies to a new shop.
            createShop(player, block, op.value());
            return;
        }
        ChestShop shop = getShopByBlock(block);
        if (shop == null) {
            send(player, "msg_chest_shop_not_shop");
            return;
        }
        if (!isOwner(player, shop)) {
            send(player, "msg_chest_shop_not_owner");
            return;
        }
        switch (op.kind()) {
            // removeShop deletes from storage first. The maps change only on success.
            case REMOVE -> send(player, removeShop(shop) ? "msg_chest_shop_removed" : "msg_chest_shop_save_failed");
            case SET_PRICE -> setBuyPrice(player, shop, op.value());
            case SET_SELL_PRICE -> setSellPrice(player, shop, op.value());
            // intValue is the unit threshold and value the percent.
            case SET_DISCOUNT -> setDiscount(player, shop, op.intValue(), op.value());
            case SET_NAME -> setCustomName(player, shop, op.text());
            case TOGGLE_LOCK -> toggleLocked(player, shop);
            case SET_CATEGORY -> setCategory(player, shop, op.text());
            case SET_TAX -> setTax(player, shop, op.value());
            case SET_MAX_STOCK -> setMaxStock(player, shop, op.intValue());
            case TOGGLE_INFINITE -> toggleInfinite(player, shop);
            case ALLOW_BUYER -> setBuyerAllowed(player, shop, op.text(), true);
            case DISALLOW_BUYER -> setBuyerAllowed(player, shop, op.text(), false);
            // CREATE returned above and never reaches this switch.
            default -> { }
        }
    }

    /** The item in the main hand, as one unit, becomes the shop's template. */
    private void createShop(Player player, Block block, double price) {
        // This also finds a shop on the other half of a double chest, so one inventory never gets
        // two shops.
        if (getShopByBlock(block) != null) {
            send(player, "msg_chest_shop_already_exists");
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            send(player, "msg_chest_shop_no_item");
            return;
        }
        // The clone keeps setAmount(1) from changing the stack in the player's hand.
        ItemStack template = hand.clone();
        template.setAmount(1);
        String world = block.getWorld().getName();
        long now = System.currentTimeMillis();
        long id;
        try {
            // Storage assigns the id. Nothing is indexed until this insert succeeds.
            id = plugin.getStorage().insertChestShop(world, block.getX(), block.getY(), block.getZ(),
                    player.getUniqueId(), price, template, now);
        } catch (Exception e) {
            plugin.getLogger().warning("[chest-shop] Could not create shop: " + e.getMessage());
            send(player, "msg_chest_shop_save_failed");
            return;
        }
        // This mirrors the stored row: zeroed counters, empty name and buyer list, and the default
        // category and tax, which the insert leaves to the column defaults.
        index(new ChestShop(new StorageModels.PersistedChestShop(id, world, block.getX(), block.getY(),
                block.getZ(), player.getUniqueId(), price, template, 0.0, 0.0, 0.0, false, "", 0, 0.0, 0, 0,
                DEFAULT_CATEGORY, false, DEFAULT_TAX, now, "")));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_created")
                .replace("%item%", template.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '))
                .replace("%price%", String.format(Locale.US, "%.2f", price)));
    }

    private boolean removeShop(ChestShop shop) {
        try {
            plugin.getStorage().deleteChestShop(shop.getId());
        } catch (Exception e) {
            plugin.getLogger().warning("[chest-shop] Could not delete shop " + shop.getId() + ": " + e.getMessage());
            return false;
        }
        // Both indexes are cleared together, so the two maps always hold the same shops.
        shopsById.remove(shop.getId());
        shopsByBlock.remove(shop.blockKey());
        return true;
    }

    // ---------------------------------------------------------------- edits

    private boolean setBuyPrice(Player player, ChestShop shop, double price) {
        // The negated comparison also rejects NaN.
        if (!(price > 0) || Double.isInfinite(price)) return invalid(player);
        shop.pricePerUnit = price;
        return save(player, shop);
    }

    private boolean setSellPrice(Player player, ChestShop shop, double price) {
        // 0 is allowed, and it turns selling off. The negated comparison rejects NaN.
        if (!(price >= 0) || Double.isInfinite(price)) return invalid(player);
        shop.sellPrice = price;
        return save(player, shop);
    }

    /** From {@code threshold} units on, a purchase costs {@code percent} % less; 0 turns it off. */
    private boolean setDiscount(Player player, ChestShop shop, int threshold, double percent) {
        // For example, threshold 10 and percent 15 store 10 and 0.15. isPercent also rejects NaN.
        if (threshold < 0 || !isPercent(percent)) return invalid(player);
        shop.bulkDiscountThreshold = threshold;
        shop.bulkDiscountPercent = percent / 100.0;
        return save(player, shop);
    }

    /** Tax in percent of each sale, kept as a fraction (5 becomes 0.05). */
    private boolean setTax(Player player, ChestShop shop, double percent) {
        if (!isPercent(percent)) return invalid(player);
        shop.tax = percent / 100.0;
        return save(player, shop);
    }

    private boolean setMaxStock(Player player, ChestShop shop, int maxStock) {
        // 0 is allowed and means unlimited.
        if (maxStock < 0) return invalid(player);
        shop.maxStock = maxStock;
        return save(player, shop);
    }

    /** A blank name clears it. */
    private boolean setCustomName(Player player, ChestShop shop, String name) {
        // The name is trimmed before clipping, so the 64 characters are counted without the outer
        // spaces.
        shop.customName = clip(name == null ? "" : name.trim());
        return save(player, shop);
    }

    /** A blank category falls back to "general", as storage does. */
    private boolean setCategory(Player player, ChestShop shop, String category) {
        String value = category == null ? "" : category.trim();
        // Clipping applies only to a non-blank value. The default is shorter than the limit.
        shop.category = value.isEmpty() ? DEFAULT_CATEGORY : clip(value);
        return save(player, shop);
    }

    private boolean toggleLocked(Player player, ChestShop shop) {
        shop.locked = !shop.locked;
        return save(player, shop);
    }

    private boolean toggleInfinite(Player player, ChestShop shop) {
        shop.infinite = !shop.infinite;
        return save(player, shop);
    }

    /**
     * Adds ({@code allow} true) or removes (false) a buyer by player name. Only players the server
     * knows by name can be resolved. An empty list lets everyone buy.
     */
    private boolean setBuyerAllowed(Player player, ChestShop shop, String playerName, boolean allow) {
        if (playerName == null || playerName.isBlank()) {
            send(player, "msg_chest_shop_allow_usage");
            return false;
        }
        // The name is looked up trimmed. A name the server has not cached gives null.
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(playerName.trim());
        if (target == null) {
            send(player, "player_not_found");
            return false;
        }
        String uuid = target.getUniqueId().toString();
        if (allow) {
            // The contains check keeps the list free of duplicates.
            if (!shop.allowedBuyers.contains(uuid)) shop.allowedBuyers.add(uuid);
        } else {
            // Removing a player not on the list changes nothing, but the shop is still saved.
            shop.allowedBuyers.remove(uuid);
        }
        return save(player, shop);
    }

    /** Tells the player the value is out of range; false, for the edit to return. */
    private boolean invalid(Player player) {
        send(player, "msg_chest_shop_price_invalid");
        return false;
    }

    /**
     * Edits change the fields before this write. If the write fails, the new value stays in memory
     * until the next reload.
     */
    private boolean save(Player player, ChestShop shop) {
        if (persistChestShop(shop)) {
            send(player, "msg_chest_shop_updated");
            return true;
        }
        send(player, "msg_chest_shop_save_failed");
        return false;
    }

    /** Applies the edit to the player's own shop of that id; false (with a message) when it is not theirs. */
    private boolean editOwned(Player player, long shopId, Predicate<ChestShop> edit) {
        ChestShop shop = shopsById.get(shopId);
        if (shop == null) {
            send(player, "msg_chest_shop_gone");
            return false;
        }
        if (!isOwner(player, shop)) {
            send(player, "msg_chest_shop_not_owner");
            return false;
        }
        // The edit's own result, which is false after an invalid value or a failed save.
        return edit.test(shop);
    }

    private static boolean isOwner(Player player, ChestShop shop) {
        return shop.getOwnerUuid().equals(player.getUniqueId());
    }

    private static boolean isPercent(double value) {
        // Both bounds are inclusive. NaN fails both comparisons.
        return value >= 0 && value <= 100;
    }

    private static String clip(String text) {
        // The limit is counted in Java chars.
        return text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
    }

    private void send(Player player, String key) {
        player.sendMessage(plugin.getLocaleManager().get(player, key));
    }

    private void index(ChestShop shop) {
        shopsById.put(shop.getId(), shop);
        shopsByBlock.put(shop.blockKey(), shop);
    }

    private static String blockKey(Block block) {
        return blockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    private static String blockKey(String world, int x, int y, int z) {
        // The format differs from the city block keys: world "w" at (10, 64, -3) gives
        // "w:10:64:-3".
        return world + ":" + x + ":" + y + ":" + z;
    }

    // ---------------------------------------------------------------- inventory helpers

    /** Containers that can hold a shop: chests, trapped chests and barrels. */
    public static boolean isShopContainer(Material material) {
        // Barrels never pair, so only chests get the neighbour lookup in getShopByBlock.
        return material == Material.CHEST || material == Material.TRAPPED_CHEST || material == Material.BARREL;
    }

    /** The inventory of the shop container at this block, or null if the block is none (any more). */
    public static Inventory getHolderInventory(Block block) {
        if (block == null || !isShopContainer(block.getType())) return null;
        BlockState state = block.getState();
        return state instanceof Container container ? container.getInventory() : null;
    }

    /** Units in the inventory that stack with the template; 0 for a missing inventory. */
    public static int countSimilar(Inventory inventory, ItemStack template) {
        if (inventory == null || template == null) return 0;
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.isSimilar(template)) {
                // Stacks in every slot are counted. For example, 40 + 30 gives 70.
                count += stack.getAmount();
            }
        }
        return count;
    }

    /** Takes up to {@code amount} units that stack with the template; returns how many it took. */
    public static int removeSimilar(Inventory inventory, ItemStack template, int amount) {
        if (inventory == null || template == null) return 0;
        int removed = 0;
        // The loop stops once the amount is reached or the slots run out. With stacks of 40 and 30
        // and an amount of 50, it takes 40 and then 10, and leaves 20.
        for (int slot = 0; slot < inventory.getSize() && removed < amount; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || !stack.isSimilar(template)) continue;
            int take = Math.min(stack.getAmount(), amount - removed);
            removed += take;
            // A fully used stack clears the slot, so no zero-amount stack is left.
            if (take == stack.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                // The reduced stack is written back with setItem.
                inventory.setItem(slot, stack);
            }
        }
        return removed;
    }

    // ---------------------------------------------------------------- shop record

    /**
     * One chest shop. Prices and the tax are per unit / fractions; a sell price of 0 means the
     * shop does not buy, a max stock of 0 means unlimited, an empty custom name means none.
     */
    public static class ChestShop {
        private final long id;
        private final String world;
        private final int x;
        private final int y;
        private final int z;
        private final UUID ownerUuid;
        private final ItemStack templateOne;
        private final long createdAt;
        private double pricePerUnit;
        private double sellPrice;
        /**
         * Kept as a double, although setDiscount only passes a whole threshold.
         */
        private double bulkDiscountThreshold;
        /**
         * Stored as a fraction (15 % is 0.15), like tax.
         */
        private double bulkDiscountPercent;
        private boolean locked;
        private String customName;
        private int maxStock;
        private double revenue;
        private int totalSold;
        private int totalBought;
        private String category;
        private boolean infinite;
        private double tax;
        /**
         * Owned by the shop and changed only through setBuyerAllowed. Others get a read-only view.
         */
        private final List<String> allowedBuyers;

        private ChestShop(StorageModels.PersistedChestShop row) {
            this.id = row.id();
            this.world = row.world();
            this.x = row.x();
            this.y = row.y();
            this.z = row.z();
            this.ownerUuid = row.ownerUuid();
            // A row without a template loads with STONE, so the shop still appears.
            ItemStack template = row.templateItem() != null ? row.templateItem().clone() : new ItemStack(Material.STONE);
            // The amount is forced to 1 whatever the row holds.
            template.setAmount(1);
            this.templateOne = template;
            this.createdAt = row.createdAtMs();
            this.pricePerUnit = row.pricePerUnit();
            this.sellPrice = row.sellPrice();
            this.bulkDiscountThreshold = row.bulkDiscountThreshold();
            this.bulkDiscountPercent = row.bulkDiscountPercent();
            this.locked = row.locked();
            this.customName = row.customName() != null ? row.customName() : "";
            this.maxStock = row.maxStock();
            this.revenue = row.revenue();
            this.totalSold = row.totalSold();
            this.totalBought = row.totalBought();
            // A blank stored category falls back to the default, as in setCategory.
            this.category = row.category() != null && !row.category().isBlank() ? row.category() : DEFAULT_CATEGORY;
            this.infinite = row.infinite();
            this.tax = row.tax();
            this.allowedBuyers = StorageModels.PersistedChestShop.deserializeAllowedBuyers(row.allowedBuyersSerialized());
        }

        private StorageModels.PersistedChestShop toRow() {
            return new StorageModels.PersistedChestShop(id, world, x, y, z, ownerUuid, pricePerUnit, templateOne,
                    sellPrice, bulkDiscountThreshold, bulkDiscountPercent, locked, customName, maxStock, revenue,
                    totalSold, totalBought, category, infinite, tax, createdAt,
                    StorageModels.PersistedChestShop.serializeAllowedBuyers(allowedBuyers));
        }

        private String blockKey() {
            return ChestShopManager.blockKey(world, x, y, z);
        }

        public long getId() {
            return id;
        }

        /** Null when the shop's world is not loaded. */
        public Block getBlock() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : w.getBlockAt(x, y, z);
        }

        public UUID getOwnerUuid() {
            return ownerUuid;
        }

        /** The item sold, with amount 1; callers clone it before changing it. */
        public ItemStack getTemplateOne() {
            return templateOne;
        }

        public double getPricePerUnit() {
            return pricePerUnit;
        }

        public double getSellPrice() {
            return sellPrice;
        }

        /** Units of the template currently in the container. */
        public int getAvailableStock() {
            // Gives 0 when the world is not loaded or the block is no longer a shop container,
            // through the null handling in the helpers.
            return countSimilar(getHolderInventory(getBlock()), templateOne);
        }

        public boolean isLocked() {
            return locked;
        }

        public String getCustomName() {
            return customName;
        }

        public double getRevenue() {
            return revenue;
        }

        public int getTotalSold() {
            return totalSold;
        }

        public int getTotalBought() {
            return totalBought;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getCategory() {
            return category;
        }

        public double getTax() {
            return tax;
        }

        public int getMaxStock() {
            return maxStock;
        }

        public boolean isInfinite() {
            return infinite;
        }

        /** UUID strings of the players allowed to buy; empty means everyone. */
        public List<String> getAllowedBuyers() {
            return Collections.unmodifiableList(allowedBuyers);
        }

        public boolean canBuyFrom(String uuid) {
            return allowedBuyers.isEmpty() || allowedBuyers.contains(uuid);
        }

        public double getBulkDiscountThreshold() {
            return bulkDiscountThreshold;
        }

        public double getBulkDiscountPercent() {
            return bulkDiscountPercent;
        }

        /**
         * Revenue and totals change only in memory. They reach storage with the next
         * persistChestShop.
         */
        public void addRevenue(double amount) {
            revenue += amount;
        }

        public void addSold(int units) {
            totalSold += units;
        }
    }
}
