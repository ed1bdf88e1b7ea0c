/*
 * Enforces minimum profession levels on items by cancelling hand interactions, and cursor drops
 * into armor slots, when the player's level is too low. A Material-to-level table is filled once
 * at construction. checkRequirement first looks for a custom item id stored on the item and maps
 * its prefix to a level. It falls back to the table only when no prefix matches. Whenever an
 * action is refused, the player is told the required level and the item's name.
 */
package org.example.prommo.profession;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.TextUtil;

/**
 * Энфорсит требования по уровню профессии на экипировку.
 * Перехватывает:
 * - взаимодействие с предметом в руке
 * - клики по слотам брони с предметом на курсоре
 */
public class RequirementManager extends AbstractPrommoManager implements Listener {
    /**
     * Required level per material; a material absent from this map has no requirement.
     */
    private final Map<Material, Integer> requirements = new HashMap<>();

    public RequirementManager(ProMMOPlugin plugin) {
        super(plugin);
        setupRequirements();
    }

    private void setupRequirements() {
        // Each call overwrites any earlier level for the same material, so the last registration
        // wins.
        registerTier(Material.WOODEN_SWORD, 1);
        registerTier(Material.WOODEN_PICKAXE, 1);
        registerTier(Material.WOODEN_AXE, 1);
        registerTier(Material.WOODEN_SHOVEL, 1);
        registerTier(Material.WOODEN_HOE, 1);

        registerTier(Material.STONE_SWORD, 5);
        registerTier(Material.STONE_PICKAXE, 5);
        registerTier(Material.STONE_AXE, 5);
        registerTier(Material.STONE_SHOVEL, 5);
        registerTier(Material.STONE_HOE, 5);

        registerTier(Material.IRON_SWORD, 15);
        registerTier(Material.IRON_PICKAXE, 15);
        registerTier(Material.IRON_AXE, 15);
        registerTier(Material.IRON_SHOVEL, 15);
        registerTier(Material.IRON_HOE, 15);

        registerTier(Material.GOLDEN_SWORD, 10);
        registerTier(Material.GOLDEN_PICKAXE, 10);
        registerTier(Material.GOLDEN_AXE, 10);
        registerTier(Material.GOLDEN_SHOVEL, 10);
        registerTier(Material.GOLDEN_HOE, 10);

        registerTier(Material.DIAMOND_SWORD, 30);
        registerTier(Material.DIAMOND_PICKAXE, 30);
        registerTier(Material.DIAMOND_AXE, 30);
        registerTier(Material.DIAMOND_SHOVEL, 30);
        registerTier(Material.DIAMOND_HOE, 30);

        registerTier(Material.NETHERITE_SWORD, 50);
        registerTier(Material.NETHERITE_PICKAXE, 50);
        registerTier(Material.NETHERITE_AXE, 50);
        registerTier(Material.NETHERITE_SHOVEL, 50);
        registerTier(Material.NETHERITE_HOE, 50);

        // Each prefix is joined with the piece names, e.g. "IRON" gives IRON_HELMET,
        // IRON_CHESTPLATE, IRON_LEGGINGS and IRON_BOOTS, all at level 20.
        registerArmorTier("LEATHER", 1);
        registerArmorTier("CHAINMAIL", 10);
        registerArmorTier("IRON", 20);
        registerArmorTier("GOLDEN", 15);
        registerArmorTier("DIAMOND", 35);
        registerArmorTier("NETHERITE", 50);

        // Horse armor is registered one item at a time because its names do not follow the
        // helmet-to-boots pattern.
        registerTier(Material.LEATHER_HORSE_ARMOR, 5);
        registerTier(Material.IRON_HORSE_ARMOR, 15);
        registerTier(Material.GOLDEN_HORSE_ARMOR, 10);
        registerTier(Material.DIAMOND_HORSE_ARMOR, 30);

        // Custom item sets, identified by their ID prefix
        registerCustomSet("copper_", 10);
        registerCustomSet("emerald_", 40);
        registerCustomSet("obsidian_", 60);

        // Weapons/Tools
        registerTier(Material.SHIELD, 10);
        registerTier(Material.BOW, 5);
        registerTier(Material.CROSSBOW, 10);
        registerTier(Material.TRIDENT, 40);
        registerTier(Material.ELYTRA, 50);
    }

    private void registerCustomSet(String prefix, int level) {
        // Custom set prefixes are matched directly in checkRequirement.
    }

    private void registerTier(Material mat, int level) {
        requirements.put(mat, level);
    }

    private void registerArmorTier(String prefix, int level) {
        // If one valueOf fails, the pieces after it for this prefix are skipped, while those
        // already added stay in the map.
        try {
            requirements.put(Material.valueOf(prefix + "_HELMET"), level);
            requirements.put(Material.valueOf(prefix + "_CHESTPLATE"), level);
            requirements.put(Material.valueOf(prefix + "_LEGGINGS"), level);
            requirements.put(Material.valueOf(prefix + "_BOOTS"), level);
        } catch (Exception ignored) {}
    }

    /**
     * LOWEST priority runs first, so later handlers see the event already cancelled;
     * cancelled events are handled too, since air interactions arrive already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        // Block interactions with items that are blocked by profession level.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK
                && event.getAction() != Action.RIGHT_CLICK_BLOCK
                && event.getAction() != Action.RIGHT_CLICK_AIR) return;

        // Only block clicks and right-click air reach this point; left-click air and physical
        // triggers are never checked.
        ItemStack item = event.getItem();
        // Empty hands carry no requirement.
        if (item == null || item.getType() == Material.AIR) return;

        if (!checkRequirement(event.getPlayer(), item)) {
            event.setCancelled(true);
        }
    }

    /**
     * Unlike onInteract, clicks that are already cancelled are skipped here.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Check items placed into armor slots from the cursor
        if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
            // Only the item on the cursor is checked, which covers placing gear by hand into a
            // helmet, chestplate, leggings or boots slot.
            ItemStack item = event.getCursor();
            if (item == null || item.getType() == Material.AIR) return;

            if (!checkRequirement((org.bukkit.entity.Player) event.getWhoClicked(), item)) {
                event.setCancelled(true);
            }
        }
    }

    private boolean checkRequirement(org.bukkit.entity.Player player, ItemStack item) {
        Material mat = item.getType();
        // The profile is looked up on every check, so a level change takes effect on the very next
        // click.
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        
        // -1 marks that no requirement was found; every registered level is 1 or more.
        int req = -1;

        // Check for specific custom items first by ID
        if (item.hasItemMeta()) {
            NamespacedKey key = new NamespacedKey(plugin, "custom_item");
            String customId = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (customId != null) {
                // A custom prefix takes priority over the material, e.g. a copper_ item on an iron
                // chestplate needs level 10, not 20; a custom id with no matching prefix falls
                // through to the material table.
                if (customId.startsWith("copper_")) req = 10;
                else if (customId.startsWith("emerald_")) req = 40;
                else if (customId.startsWith("obsidian_")) req = 60;
            }
        }

        if (req == -1 && requirements.containsKey(mat)) {
            req = requirements.get(mat);
        }

        // A level equal to the requirement passes, e.g. level 15 may use an IRON_SWORD, but level
        // 14 is refused.
        if (req != -1 && profile.getProfessionLevel() < req) {
            // Without a non-empty display name, the material name is shown with underscores turned
            // into spaces, e.g. DIAMOND_PICKAXE becomes DIAMOND PICKAXE.
            String name = item.hasItemMeta() && !TextUtil.legacyDisplayName(item.getItemMeta()).isEmpty() 
                          ? TextUtil.legacyDisplayName(item.getItemMeta()) 
                          : mat.name().replace("_", " ");
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_level_too_low")
                .replace("%level%", String.valueOf(req))
                .replace("%item%", name));
            // A false result makes both handlers cancel their event.
            return false;
        }

        return true;
    }
}
