/*
 * Keeps per-player particle auras: which ones each player has unlocked and which single one is
 * active, held in two maps keyed by player UUID and loaded from the plugin storage when the
 * manager is built. Unlocks and selections change the maps first and then write through to
 * storage, so a failed write only logs a warning and the in-memory state stands until the next
 * reload. Players reach the chest menu through handleCommand, and clicks in that menu select an
 * unlocked aura and reopen the menu to refresh its lore. playAura draws the active aura and does
 * nothing for players without a valid selection.
 */
package org.example.prommo.cosmetic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.util.TextUtil;

public class CosmeticManager extends AbstractPrommoManager implements Listener {
    /**
     * Sets are created lazily per player; a player absent from this map counts as having nothing
     * unlocked.
     */
    private final Map<UUID, Set<String>> unlockedCosmetics = new HashMap<>();
    /**
     * Holds at most one id per player; a stored id that is not in the catalog stays here but draws
     * nothing in playAura.
     */
    private final Map<UUID, String> activeCosmetics = new HashMap<>();
    /**
     * Tags each menu icon with its cosmetic id so the click handler identifies the icon by tag,
     * not by slot or display name.
     */
    private final NamespacedKey cosmeticKey;

    public CosmeticManager(ProMMOPlugin plugin) {
        super(plugin);
        this.cosmeticKey = new NamespacedKey(plugin, "cosmetic_id");
        // Fills both maps from storage so a new manager starts with the saved state.
        reloadFromStorage();
    }

    public void setAura(Player player, Particle particle) {
        // Takes the first catalog entry whose particle matches, in catalog order; a particle with
        // no entry falls back to spark, so FLAME picks flame and any unlisted particle picks
        // spark.
        Cosmetic cosmetic = availableCosmetics().values().stream().filter(candidate -> candidate.particle() == particle).findFirst().orElse(availableCosmetics().get("spark"));
        unlockCosmetic(player, cosmetic.id());
        selectCosmetic(player, cosmetic.id());
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_cosmetic_aura_activated"));
    }

    public void playAura(Player player) {
        // A player with no selection looks up a null key, which the LinkedHashMap answers with
        // null, so nothing spawns.
        Cosmetic cosmetic = availableCosmetics().get(activeCosmetics.get(player.getUniqueId()));
        if (cosmetic != null) {
            // Spawns one block above the player's feet, spread 0.5 on each axis with an extra
            // value of 0.01; the count comes from the cosmetic, for example 8 particles for flame.
            player.getWorld().spawnParticle(cosmetic.particle(), player.getLocation().add(0, 1, 0), cosmetic.count(), 0.5, 0.5, 0.5, 0.01);
        }
    }

    public void reloadFromStorage() {
        // Clearing first means a failed load leaves empty maps, or only the unlocks if the
        // selection load is the one that fails.
        unlockedCosmetics.clear();
        activeCosmetics.clear();
        try {
            unlockedCosmetics.putAll(plugin.getStorage().loadCosmeticUnlocks());
            activeCosmetics.putAll(plugin.getStorage().loadCosmeticSelected());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load cosmetic data: " + e.getMessage());
        }
    }

    public void handleCommand(Player player, String[] args) {
        // Only the unlock or give action needs the admin permission, and it unlocks the cosmetic
        // for the calling player.
        if (args.length >= 2 && (args[1].equalsIgnoreCase("unlock") || args[1].equalsIgnoreCase("give"))) {
            if (!player.hasPermission("prommo.admin")) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_no_permission"));
                return;
            }
            // Names are normalized before lookup, so " Flame " matches flame.
            if (args.length >= 3 && availableCosmetics().containsKey(normalize(args[2]))) {
                unlockCosmetic(player, normalize(args[2]));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_cosmetic_unlocked").replace("%cosmetic%", availableCosmetics().get(normalize(args[2])).displayName()));
                return;
            }
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_cosmetic_usage"));
            return;
        }

        // Any other arguments, including fewer than two, fall through to the menu.
        openCosmeticGUI(player);
    }

    public void openCosmeticGUI(Player player) {
        // Runs before the unlocked set is read so a player with no unlocks sees spark as unlocked.
        ensureDefaultUnlock(player);
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.COSMETIC, 27, plugin.getLocaleManager().get(player, "gui_cosmetic_title"));
        Set<String> unlocked = unlockedCosmetics.getOrDefault(player.getUniqueId(), Set.of());
        String active = activeCosmetics.get(player.getUniqueId());

        // Icons go in slots 10, 12 and 14 for the three catalog entries; stepping by 2 from 10
        // fits at most nine entries before passing slot 26.
        int slot = 10;
        for (Cosmetic cosmetic : availableCosmetics().values()) {
            ItemStack icon = new ItemStack(cosmetic.icon());
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, cosmetic.displayName());
                List<String> lore = new ArrayList<>();
                lore.add(plugin.getLocaleManager().get(player, unlocked.contains(cosmetic.id()) ? "gui_cosmetic_unlocked" : "gui_cosmetic_locked"));
                // The active marker takes priority, so the active line and the select hint never
                // both appear.
                if (cosmetic.id().equals(active)) {
                    lore.add(plugin.getLocaleManager().get(player, "gui_cosmetic_active"));
                } else if (unlocked.contains(cosmetic.id())) {
                    lore.add(plugin.getLocaleManager().get(player, "gui_cosmetic_click_select"));
                }
                TextUtil.applyLore(meta, lore);
                meta.getPersistentDataContainer().set(cosmeticKey, PersistentDataType.STRING, cosmetic.id());
                icon.setItemMeta(meta);
            }
            // If the item has no meta the icon is placed without a tag, and clicks on it are
            // ignored.
            inv.setItem(slot, icon);
            slot += 2;
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onCosmeticClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.COSMETIC)) {
            return;
        }
        // Cancels every click while this menu is the top inventory, including clicks in the
        // player's own inventory below, so no item can be taken or moved.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        String id = clicked.getItemMeta().getPersistentDataContainer().get(cosmeticKey, PersistentDataType.STRING);
        // Ignores untagged items and ids that are not in the catalog.
        if (id == null || !availableCosmetics().containsKey(id)) return;
        if (!unlockedCosmetics.getOrDefault(player.getUniqueId(), Set.of()).contains(id)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_cosmetic_locked"));
            return;
        }
        selectCosmetic(player, id);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_cosmetic_selected").replace("%cosmetic%", availableCosmetics().get(id).displayName()));
        // Reopening rebuilds the lore so the new active aura is marked.
        openCosmeticGUI(player);
    }

    public void unlockCosmetic(Player player, String cosmeticId) {
        String id = normalize(cosmeticId);
        if (!availableCosmetics().containsKey(id)) return;
        // The set ignores duplicates, but the storage write still runs on every call.
        unlockedCosmetics.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>()).add(id);
        try {
            plugin.getStorage().addCosmeticUnlock(player.getUniqueId(), id);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save cosmetic unlock: " + e.getMessage());
        }
    }

    private void selectCosmetic(Player player, String cosmeticId) {
        // Checks the id against neither the catalog nor the unlocks; callers do that first.
        activeCosmetics.put(player.getUniqueId(), cosmeticId);
        try {
            plugin.getStorage().saveCosmeticSelected(player.getUniqueId(), cosmeticId);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save cosmetic selection: " + e.getMessage());
        }
    }

    private void ensureDefaultUnlock(Player player) {
        // Covers both a player with no entry and one whose set is empty.
        if (!unlockedCosmetics.containsKey(player.getUniqueId()) || unlockedCosmetics.get(player.getUniqueId()).isEmpty()) {
            unlockCosmetic(player, "spark");
        }
    }

    public List<String> cosmeticIds() {
        // Returns a new list in catalog order: spark, flame, snow.
        return new ArrayList<>(availableCosmetics().keySet());
    }

    private String normalize(String id) {
        // Null becomes an empty string, which matches no catalog key.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private Map<String, Cosmetic> availableCosmetics() {
        // Rebuilt on every call; insertion order sets both the menu order and which entry setAura
        // finds first.
        Map<String, Cosmetic> cosmetics = new LinkedHashMap<>();
        cosmetics.put("spark", new Cosmetic("spark", "§eFunken-Aura", Particle.HAPPY_VILLAGER, Material.GLOWSTONE_DUST, 5));
        cosmetics.put("flame", new Cosmetic("flame", "§cFlammen-Aura", Particle.FLAME, Material.BLAZE_POWDER, 8));
        cosmetics.put("snow", new Cosmetic("snow", "§bFrost-Aura", Particle.SNOWFLAKE, Material.SNOWBALL, 8));
        return cosmetics;
    }

    /**
     * count is the number of particles spawned per playAura call.
     */
    private record Cosmetic(String id, String displayName, Particle particle, Material icon, int count) {}
}
