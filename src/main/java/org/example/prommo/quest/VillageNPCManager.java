/*
 * Spawns stationary, invulnerable villager NPCs that carry a quest id and an NPC type in their
 * persistent data, and answers right-clicks on them. The quest id chosen at spawn from the type
 * decides the reaction. DAILY lists today's daily quests with the player's completion status,
 * DUNGEON_TELEPORT moves the player to a world built by the plugin's chunk generator, and any
 * other id shows that quest's name and description. Villagers without the quest tag keep their
 * normal behaviour.
 */
package org.example.prommo.quest;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.TextUtil;

public class VillageNPCManager extends AbstractPrommoManager implements Listener {
    /**
     * Persistent data keys namespaced to the plugin. The tags are stored on the entity and read
     * back on interaction.
     */
    private static final String NPC_QUEST_KEY = "prommo_quest";
    private static final String NPC_TYPE_KEY = "prommo_npc_type";
    private final Random random = new Random();

    public VillageNPCManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void spawnVillageNPC(Location loc, String type) {
        World world = loc.getWorld();
        // A location without a world spawns nothing.
        if (world == null) return;

        Villager villager = (Villager) world.spawnEntity(loc, EntityType.VILLAGER);
        if (type.equals("DUNGEON_GUIDE")) {
            // The guide's name is taken from the en_US locale once at spawn, so every player sees
            // that text regardless of their own language.
            TextUtil.applyEntityName(villager, "§5" + plugin.getLocaleManager().get("en_US", "npc_dungeon_guide_name"));
        } else {
            TextUtil.applyEntityName(villager, "§6Dorfbewohner (" + type + ")");
        }
        villager.setCustomNameVisible(true);
        // Without AI the villager stays where it was spawned, and invulnerability keeps it from
        // being killed.
        villager.setAI(false);
        villager.setInvulnerable(true);

        String questId = selectQuestForType(type);
        villager.getPersistentDataContainer().set(new NamespacedKey(plugin, NPC_QUEST_KEY), PersistentDataType.STRING, questId);
        villager.getPersistentDataContainer().set(new NamespacedKey(plugin, NPC_TYPE_KEY), PersistentDataType.STRING, type);
    }

    private String selectQuestForType(String type) {
        if (type.equals("DUNGEON_GUIDE")) {
            return "DUNGEON_TELEPORT";
        }
        // Matching is case-sensitive. "Hauptstadt" contains "stadt" and yields DAILY, while
        // "Stadt" does not and falls through to skeleton_archer.
        if (type.contains("City") || type.contains("stadt") || type.equals("Siedlung")) {
            return "DAILY";
        }
        return "skeleton_archer";
    }

    private void teleportToDungeon(Player player) {
        World dungeonWorld = null;

        // Suche nach einer generierten Welt vom ProMMOPlugin
        for (World world : org.bukkit.Bukkit.getWorlds()) {
            // The first NORMAL world in Bukkit's world list order whose generator is the plugin's
            // chunk generator is used.
            if (world.getEnvironment() == World.Environment.NORMAL && world.getGenerator() instanceof org.example.prommo.world.ProMMOWorldGenChunkGenerator) {
                dungeonWorld = world;
                break;
            }
        }

        if (dungeonWorld != null) {
            // Position auf den Boden über dem höchsten Block setzen
            Location spawnLoc = dungeonWorld.getSpawnLocation().clone();
            // Example: a highest block at Y 64 gives Y 65, standing on top of it. Working on the
            // clone keeps this change off the location object returned by the world.
            spawnLoc.setY(dungeonWorld.getHighestBlockYAt(spawnLoc) + 1);
            player.teleport(spawnLoc);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_dungeon_teleport_success"));
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_no_dungeon_available"));
        }
    }

    @EventHandler
    public void onNPCInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager)) return;
        
        Villager npc = (Villager) event.getRightClicked();
        Player player = event.getPlayer();

        String questId = npc.getPersistentDataContainer().get(new NamespacedKey(plugin, NPC_QUEST_KEY), PersistentDataType.STRING);
        // Ordinary villagers carry no tag and return here before the event is cancelled, so their
        // usual interaction is untouched.
        if (questId == null || questId.isBlank()) return;

        // Cancelling the event replaces the usual villager interaction with the quest response for
        // tagged NPCs.
        event.setCancelled(true);

        if (questId.equals("DAILY")) {
            List<org.example.prommo.model.Quest> dailies = plugin.getQuestManager().getDailyQuestsForToday();
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            player.sendMessage(plugin.getLocaleManager().get(player, "gui_daily_quests_header"));
            for (org.example.prommo.model.Quest q : dailies) {
                // Each of today's dailies is shown either as done or as open with its description,
                // based on the player's completion mark for today.
                if (profile.isDailyQuestCompletedToday(q.getId())) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "gui_quests_status_done")
                            + " " + q.getName(player, plugin) + " " + plugin.getLocaleManager().get(player, "gui_quests_completed"));
                } else {
                    player.sendMessage(plugin.getLocaleManager().get(player, "gui_quests_status_open")
                            + " " + q.getName(player, plugin) + ": §f" + q.getDescription(player, plugin));
                }
            }
            player.sendMessage(plugin.getLocaleManager().get(player, "gui_daily_quests_footer"));
            plugin.getMythicIntegrationManager().syncStats(player, profile);
        } else if (questId.equals("DUNGEON_TELEPORT")) {
            teleportToDungeon(player);
        } else {
            org.example.prommo.model.Quest quest = plugin.getQuestManager().getQuest(questId);
            // An id that names no loaded quest still cancels the interaction but sends nothing.
            if (quest != null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "gui_npc_quest_header"));
                player.sendMessage("§6" + quest.getName(player, plugin));
                player.sendMessage("§7" + quest.getDescription(player, plugin));
                player.sendMessage(plugin.getLocaleManager().get(player, "gui_npc_quest_footer"));
            }
        }
    }
}
