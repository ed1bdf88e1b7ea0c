/*
 * Lets players use custom items by right-clicking, and stops them from using, attacking with or
 * equipping custom items that their gameplay era does not allow. Each check resolves the item's
 * custom id through the plugin's item manager and loads the player's profile for the era test. A
 * right-click passes through several guards before the item effect runs: the action and event
 * state, creative mode, the era, ids and materials left to other code, vanilla block interaction,
 * a per-player cooldown, and food and potions. Only after the effect succeeds does it record the
 * use time and take one item from the hand that clicked.
 */
package org.example.prommo.item;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.era.EraContentRules;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.PrommoCompat;

/**
 * Right-click use of custom items with a short cooldown, plus blocking of
 * custom items the player's era does not allow.
 */
public final class CustomItemUseListener implements Listener {

    private final ProMMOPlugin plugin;
    /**
     * Time of each player's last successful use, keyed by UUID. It is written only after an effect
     * has applied, so clicks that fail or are skipped do not restart the cooldown.
     */
    private final Map<UUID, Long> lastUseMs = new ConcurrentHashMap<>();

    public CustomItemUseListener(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onRightClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Air clicks arrive already cancelled, so only a denied item use or a cancelled block click
        // stops the handler here.
        if (event.useItemInHand() == Event.Result.DENY
                || (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.isCancelled())) {
            return;
        }
        Player player = event.getPlayer();
        // Creative players skip every later step, including the era check and the item
        // consumption.
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) {
            return;
        }
        ItemStack stack = event.getHand() == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        String customId = plugin.getCustomItemManager().getCustomId(stack);
        if (customId == null || customId.isEmpty()) {
            return;
        }

        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // The era check comes before shouldSkipId, so a skipped id is still cancelled, with a
        // message, if the player's era forbids it.
        if (!EraContentRules.isItemAllowed(customId, profile.getGameplayEra())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
            return;
        }

        if (shouldSkipId(customId, stack.getType())) {
            return;
        }
        // Blocks for which vanilla interaction is preferred keep their normal behaviour, and no
        // effect is used.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.getClickedBlock() != null
                && PrommoCompat.prefersVanillaBlockInteraction(event.getClickedBlock())) {
            return;
        }
        long now = System.currentTimeMillis();
        long cooldown = 450L;
        // A missing entry counts as 0, so a player's first use always passes. Example: last use at
        // 1000 and a click at 1300 gives 300, which is under 450, so the click is ignored.
        if (now - lastUseMs.getOrDefault(player.getUniqueId(), 0L) < cooldown) {
            return;
        }
        if (stack.getType().isEdible()) {
            return; // let normal eating work
        }
        if (stack.getType() == org.bukkit.Material.POTION
                || stack.getType() == org.bukkit.Material.SPLASH_POTION
                || stack.getType() == org.bukkit.Material.LINGERING_POTION) {
            return;
        }
        // If the effect does not apply, no cooldown is recorded and nothing is consumed.
        if (!CustomItemUseEffects.tryApply(plugin, player, stack, customId)) {
            return;
        }
        lastUseMs.put(player.getUniqueId(), now);
        // consume 1
        int amt = stack.getAmount();
        boolean off = event.getHand() == EquipmentSlot.OFF_HAND;
        // A stack of one is replaced with air. A larger stack, say 5, is set to 4 and written back
        // into the same hand that clicked.
        if (amt <= 1) {
            if (off) {
                player.getInventory().setItemInOffHand(new ItemStack(org.bukkit.Material.AIR));
            } else {
                player.getInventory().setItemInMainHand(new ItemStack(org.bukkit.Material.AIR));
            }
        } else {
            stack.setAmount(amt - 1);
            if (off) {
                player.getInventory().setItemInOffHand(stack);
            } else {
                player.getInventory().setItemInMainHand(stack);
            }
        }
    }

    /** Stop Prommo items above the player's era before damage lands. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEraBlockedWeaponDamage(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        // Only the main-hand item is checked, so a blocked item held in the off hand does not
        // cancel the hit.
        if (isEraBlocked(player, player.getInventory().getItemInMainHand())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
        }
    }

    /** Stop placing blocked items into armor slots or shift-clicking them. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEraBlockedArmorEquip(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Covers placing the cursor item directly into an armor slot.
        if (event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR
                && isEraBlocked(player, event.getCursor())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
            return;
        }
        // Covers shift-clicks, checked against the clicked item, wherever that item would be moved
        // to.
        if (event.isShiftClick() && isEraBlocked(player, event.getCurrentItem())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
        }
    }

    /**
     * Returns false for stacks without a custom id, so vanilla items are never era-blocked here.
     */
    private boolean isEraBlocked(Player player, ItemStack stack) {
        String customId = plugin.getCustomItemManager().getCustomId(stack);
        if (customId == null || customId.isEmpty()) {
            return false;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        return !EraContentRules.isItemAllowed(customId, profile.getGameplayEra());
    }

    /**
     * Returns true for ids that must not trigger a use effect. The tier prefixes and "dwarf_axe"
     * together cover every key in ItemStats, so stat-only gear never reaches CustomItemUseEffects.
     */
    private static boolean shouldSkipId(String customId, org.bukkit.Material mat) {
        if (customId.startsWith("magic_book_")) {
            return true;
        }
        if ("magic_wand".equals(customId)) {
            return true;
        }
        if ("prommo_workbench".equals(customId)) {
            return true;
        }
        if (customId.endsWith("tutorial_book")) {
            return true;
        }
        if (customId.startsWith("city_")) {
            return true;
        }
        if (customId.startsWith("brew_")) {
            return true;
        }
        if (customId.startsWith("starter_")
                || customId.startsWith("copper_")
                || customId.startsWith("emerald_")
                || customId.startsWith("obsidian_")
                || customId.startsWith("diamond_")
                || customId.startsWith("netherite_")) {
            return true;
        }
        if (customId.equals("dwarf_axe")) {
            return true;
        }
        // Vanilla written and writable books are skipped whatever their custom id is.
        return mat == org.bukkit.Material.WRITTEN_BOOK || mat == org.bukkit.Material.WRITABLE_BOOK;
    }
}
