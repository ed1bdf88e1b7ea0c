/*
 * Raises the maximum stack size of plain water bottle potions to 64 by writing a custom max onto
 * their item meta, and only while the config flag items.stackable_water_bottles is true (default
 * true). Event handlers catch bottles where they show up: brewing results and stand contents, item
 * entities on spawn and pickup, and open inventories after clicks and opens. Inventory and join
 * work is deferred through the scheduler. Every path ends in applyWaterBottleMaxStack, which
 * filters with isPlainWaterBottle and skips stacks that already carry a custom max of 64.
 */
package org.example.prommo.item;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.ItemMetaMaxStack;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps plain water bottle potions stacking to 64.
 */
public class WaterBottleStackListener implements Listener {

    /**
     * The stack size written onto plain water bottles, and the value used to recognise bottles
     * that are already patched.
     */
    public static final int WATER_BOTTLE_MAX_STACK = 64;

    /**
     * Plugin used for config reads, scheduler tasks and as the namespace of the custom_item key.
     */
    private final ProMMOPlugin plugin;

    public WaterBottleStackListener(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Read from config on every call, so a config reload takes effect without re-registering the
     * listener; a missing key counts as enabled.
     */
    private boolean enabled() {
        return plugin.getConfig().getBoolean("items.stackable_water_bottles", true);
    }

    /**
     * An item holding a string under the plugin's custom_item key is a plugin custom item and is
     * left alone, even when it is a water potion.
     */
    private static boolean hasProMMOCustomItemPdc(ProMMOPlugin plugin, ItemStack item) {
        if (!item.hasItemMeta()) {
            return false;
        }
        NamespacedKey key = new NamespacedKey(plugin, "custom_item");
        return item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }

    /**
     * Vanilla potion that is water (named or unnamed water bottle). Excludes potions with custom effects
     * or a custom color, and ProMMO custom items.
     */
    public static boolean isPlainWaterBottle(ProMMOPlugin plugin, @Nullable ItemStack item) {
        if (item == null || item.getType() != Material.POTION) {
            return false;
        }
        if (hasProMMOCustomItemPdc(plugin, item)) {
            return false;
        }
        if (!(item.getItemMeta() instanceof PotionMeta pm)) {
            return false;
        }
        if (pm.hasCustomEffects()) {
            return false;
        }
        if (pm.hasColor()) {
            return false;
        }
        return pm.getBasePotionType() == PotionType.WATER;
    }

    /**
     * Changes the given stack's meta in place and returns that same stack; the callers below then
     * store it back into its slot or entity. The config flag is checked here as well because this
     * static method can be called without the listener.
     */
    public static ItemStack applyWaterBottleMaxStack(ProMMOPlugin plugin, ItemStack item) {
        if (!plugin.getConfig().getBoolean("items.stackable_water_bottles", true)) {
            return item;
        }
        if (!isPlainWaterBottle(plugin, item)) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // Skips the meta write when a custom max of exactly 64 is already set, so repeated scans
        // do not rewrite every bottle.
        if (ItemMetaMaxStack.supported() && ItemMetaMaxStack.hasCustomMax(meta)
            && ItemMetaMaxStack.getCustomMax(meta) == WATER_BOTTLE_MAX_STACK) {
            return item;
        }
        ItemMetaMaxStack.setCustomMax(meta, WATER_BOTTLE_MAX_STACK);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Walks every slot by index, drops non-potions with the cheap type check before the fuller
     * plain-water test, and stores each patched stack back with setItem. A null inventory is
     * ignored.
     */
    private void patchInventory(@Nullable Inventory inv) {
        if (inv == null) {
            return;
        }
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null || s.getType() != Material.POTION) {
                continue;
            }
            if (!isPlainWaterBottle(plugin, s)) {
                continue;
            }
            applyWaterBottleMaxStack(plugin, s);
            inv.setItem(i, s);
        }
    }

    /**
     * Patches the player's own inventory and ender chest.
     */
    public void scanPlayer(Player player) {
        if (!enabled()) {
            return;
        }
        patchInventory(player.getInventory());
        patchInventory(player.getEnderChest());
    }

    /**
     * MONITOR with ignoreCancelled means only clicks that went through are handled. The scan runs
     * in a task on a later tick, after the click's item movement has been applied, and it checks
     * the flag again because config can change before the task runs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!enabled()) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!enabled()) {
                return;
            }
            patchInventory(event.getView().getTopInventory());
            patchInventory(event.getView().getBottomInventory());
        });
    }

    /**
     * Runs on a later tick and patches the opened container, then the opener's own inventory and
     * ender chest when the opener is a player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!enabled()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!enabled()) {
                return;
            }
            patchInventory(event.getInventory());
            HumanEntity human = event.getPlayer();
            if (human instanceof Player p) {
                scanPlayer(p);
            }
        });
    }

    /**
     * Waits one tick after join and skips players who have already gone offline by then.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled()) {
            return;
        }
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!enabled() || !player.isOnline()) {
                return;
            }
            scanPlayer(player);
        }, 1L);
    }

    /**
     * Patches each result stack and each brewing stand slot in place without setting them back;
     * non-water stacks pass through unchanged because applyWaterBottleMaxStack filters them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        if (!enabled()) {
            return;
        }
        for (ItemStack result : event.getResults()) {
            if (result != null) {
                applyWaterBottleMaxStack(plugin, result);
            }
        }
        for (ItemStack slot : event.getContents().getContents()) {
            if (slot != null) {
                applyWaterBottleMaxStack(plugin, slot);
            }
        }
    }

    /**
     * Patches the stack of a newly spawned item entity and stores it back on the entity with
     * setItemStack.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!enabled()) {
            return;
        }
        Item entity = event.getEntity();
        ItemStack stack = entity.getItemStack();
        if (stack.getType() != Material.POTION) {
            return;
        }
        if (!isPlainWaterBottle(plugin, stack)) {
            return;
        }
        applyWaterBottleMaxStack(plugin, stack);
        entity.setItemStack(stack);
    }

    /**
     * Uses HIGHEST rather than MONITOR, so the stack is patched before any MONITOR listener sees
     * the pickup.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!enabled()) {
            return;
        }
        Item entity = event.getItem();
        ItemStack stack = entity.getItemStack();
        if (stack.getType() != Material.POTION) {
            return;
        }
        if (!isPlainWaterBottle(plugin, stack)) {
            return;
        }
        applyWaterBottleMaxStack(plugin, stack);
        entity.setItemStack(stack);
    }
}
