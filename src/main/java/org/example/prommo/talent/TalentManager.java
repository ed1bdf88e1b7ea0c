/*
 * Tracks which named talents each player has unlocked and shows them in a 27-slot chest menu where
 * clicking a locked talent spends 5 skill points to unlock it. Each player's set of unlocked
 * talents is loaded from storage on first access and cached by UUID, and each newly added talent
 * is saved to storage on its own. The click listener maps four raw menu slots to talent ids,
 * checks and deducts points on the profile, unlocks the talent, saves the profile and then reopens
 * the menu so the item shows as unlocked.
 */
package org.example.prommo.talent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.TextUtil;

public class TalentManager extends AbstractPrommoManager implements Listener {

    /**
     * Per-player cache filled lazily by getTalentSet; nothing in this class ever removes an entry.
     */
    private final Map<UUID, Set<String>> unlockedTalents = new HashMap<>();

    public TalentManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void unlockTalent(UUID uuid, String talent) {
        Set<String> talents = getTalentSet(uuid);
        // Set.add returns false for a talent already held, so storage is written only once per new
        // talent; if the save throws, the talent stays unlocked in memory and only a log line
        // records the failure.
        if (talents.add(talent)) {
            try {
                plugin.getStorage().saveTalent(uuid, talent);
            } catch (Exception ex) {
                plugin.getLogger().severe("Could not save talent for " + uuid);
            }
        }
    }

    public boolean hasTalent(UUID uuid, String talent) {
        return getTalentSet(uuid).contains(talent);
    }

    private Set<String> getTalentSet(UUID uuid) {
        // computeIfAbsent runs the loader once per UUID, and on an empty Optional or a storage
        // exception an empty set is cached, so later calls reuse that set instead of asking
        // storage again; the set must be mutable because unlockTalent adds to it.
        return unlockedTalents.computeIfAbsent(uuid, id -> {
            try {
                return plugin.getStorage().loadTalents(id).orElse(new HashSet<>());
            } catch (Exception e) {
                return new HashSet<>();
            }
        });
    }

    public void openTalentGUI(Player player) {
        Inventory inv = PrommoMenuHolder.create(
                PrommoMenuHolder.Type.TALENT, 27, plugin.getLocaleManager().get(player, "gui_talent_tree_title"));
        plugin.getProfileService().loadOrCreate(player.getUniqueId());
        Set<String> talents = getTalentSet(player.getUniqueId());

        // These slots 10, 12, 14 and 16 must match the raw-slot mapping in onClick, or clicks
        // would unlock a different talent from the one shown.
        inv.setItem(10, createTalentItem(player, Material.DIAMOND_SWORD, "warrior_path", talents.contains("warrior_path")));
        inv.setItem(12, createTalentItem(player, Material.POTION, "mana_storm", talents.contains("mana_storm")));
        inv.setItem(14, createTalentItem(player, Material.GOLDEN_PICKAXE, "lucky_miner", talents.contains("lucky_miner")));
        inv.setItem(16, createTalentItem(player, Material.FEATHER, "wind_runner", talents.contains("wind_runner")));

        player.openInventory(inv);
    }

    private ItemStack createTalentItem(Player player, Material mat, String talentId, boolean unlocked) {
        // Locked talents show gray dye instead of their own icon, so the icon alone signals the
        // unlocked state.
        ItemStack item = new ItemStack(unlocked ? mat : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        // The meta is null-checked because getItemMeta can return null, in which case the item is
        // returned with no name or lore.
        if (meta != null) {
            String name = plugin.getLocaleManager().get(player, "talent_" + talentId + "_name");
            String desc = plugin.getLocaleManager().get(player, "talent_" + talentId + "_desc");
            TextUtil.applyDisplayName(meta, plugin.getLocaleManager()
                    .get(player, unlocked ? "gui_talent_name_unlocked" : "gui_talent_name_locked")
                    .replace("%name%", name));

            List<String> lore = new ArrayList<>();
            lore.add(plugin.getLocaleManager().get(player, "gui_talent_desc_format").replace("%desc%", desc));
            // An empty lore line separates the description from the unlocked or cost line.
            lore.add(""); 
            lore.add(unlocked
                    ? plugin.getLocaleManager().get(player, "gui_talent_unlocked")
                    : plugin.getLocaleManager().get(player, "gui_talent_unlock_cost"));
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.TALENT)) return;

        // Every click in this menu is cancelled before the empty-slot check, so items can't be
        // taken out, including through clicks in the player's own inventory while the menu is
        // open.
        event.setCancelled(true);
        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType() == Material.AIR) return;

        // Raw slot so clicks in the player's own inventory don't map onto menu slots
        int slot = event.getRawSlot();
        // A null talent means the click was on a non-talent slot; for example raw slot 12 maps to
        // mana_storm, while slot 11 stays null and does nothing.
        String talent = null;
        if (slot == 10) talent = "warrior_path";
        else if (slot == 12) talent = "mana_storm";
        else if (slot == 14) talent = "lucky_miner";
        else if (slot == 16) talent = "wind_runner";

        if (talent != null && !hasTalent(player.getUniqueId(), talent)) {
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            // With 7 points the unlock leaves 2; with 4 points nothing changes and the no-points
            // message is sent instead.
            if (profile.getSkillPoints() >= 5) {
                profile.addSkillPoints(-5);
                unlockTalent(player.getUniqueId(), talent);
                plugin.getProfileService().save(profile);
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_talent_unlocked").replace("%talent%", talent));
                // Reopening rebuilds every item from the updated talent set, so the unlocked
                // talent now shows its own icon.
                openTalentGUI(player);
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_no_skill_points"));
            }
        }
    }
}
