/*
 * Loads quest definitions from the quest config, advances each player's per-quest counters from
 * block-break, kill, fishing-catch and item-pickup events, and pays the configured rewards on the
 * step that reaches a quest's target. Quests whose id starts with "daily_" also form a pool from
 * which up to five per day are picked by a date-seeded shuffle, and they are marked done for the
 * day when finished. Each handler loads the player's profile, updates progress for every matching
 * quest, and saves the profile once, only if some counter moved. Entity kills also feed season
 * points and config-driven reputation before quest progress is counted.
 */
package org.example.prommo.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Quest;

public class QuestManager extends AbstractPrommoManager implements Listener {
    /**
     * Quest definitions by config key. loadQuests rebuilds this map in full, and every event
     * handler iterates it, so each event checks every quest.
     */
    private final Map<String, Quest> quests = new HashMap<>();
    /**
     * Ids of quests whose key starts with "daily_", in config key order. That order feeds the
     * daily shuffle, and membership decides whether a completion is recorded as a daily and which
     * season points are granted.
     */
    private final List<String> dailyQuestPool = new ArrayList<>();

    public QuestManager(ProMMOPlugin plugin) {
        super(plugin);
        // Quests are read at construction, so the quest config from the data manager must already
        // be available when this manager is built.
        loadQuests();
    }

    public void loadQuests() {
        // Both collections are cleared first so a reload drops quests removed from the config
        // instead of keeping stale entries.
        quests.clear();
        dailyQuestPool.clear();
        FileConfiguration cfg = plugin.getDataManager().getQuestConfig();
        for (String id : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(id);
            // Top-level keys whose value is not a section are skipped.
            if (sec == null) continue;
            String name = sec.getString("name", id);
            // Material.valueOf throws IllegalArgumentException for a name that is not a Material
            // constant, which ends the loop with only the quests read so far loaded.
            org.bukkit.Material icon = org.bukkit.Material.valueOf(sec.getString("icon", "BOOK"));
            // Defaults are type KILL, an empty objective value and a target of 10. An empty value
            // never equals a block, entity or item name in the handlers.
            String type = sec.getString("type", "KILL");
            String value = sec.getString("value", "");
            int target = sec.getInt("target", 10);
            
            Map<String, Integer> rewards = new HashMap<>();
            if (sec.contains("rewards")) {
                ConfigurationSection rewSec = sec.getConfigurationSection("rewards");
                if (rewSec != null) {
                    for (String rKey : rewSec.getKeys(false)) {
                        // Reward keys other than reputation keys are upper-cased here, so giveRewards
                        // matches them regardless of config spelling; two such keys differing only in
                        // case collapse into one, the later winning. Reputation keys keep their
                        // spelling so the faction name survives.
                        rewards.put(isReputationReward(rKey) ? rKey : rKey.toUpperCase(), rewSec.getInt(rKey));
                    }
                }
            }
            
            Quest q = new Quest(id, name, icon, type, value, target, rewards);
            quests.put(id, q);
            // Only the id prefix decides daily status, and the check is case-sensitive, so
            // "Daily_x" is a regular quest.
            if (id.startsWith("daily_")) {
                dailyQuestPool.add(id);
            }
        }
    }

    /**
     * Returns up to five daily quests, the same set for every call during one UTC day.
     */
    public List<Quest> getDailyQuestsForToday() {
        // Whole days since the Unix epoch in UTC, at 86,400,000 ms per day. Any time on one UTC
        // day yields the same seed and therefore the same shuffle, as long as the pool and its
        // order are unchanged.
        long seed = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        java.util.Random r = new java.util.Random(seed);
        // The shuffle runs on a copy so dailyQuestPool keeps config order and later calls start
        // from the same list.
        List<String> pool = new ArrayList<>(dailyQuestPool);
        java.util.Collections.shuffle(pool, r);
        List<Quest> today = new ArrayList<>();
        // With fewer than five pooled quests all of them are returned, in shuffled order; with an
        // empty pool the list is empty.
        for (int i = 0; i < Math.min(5, pool.size()); i++) {
            today.add(quests.get(pool.get(i)));
        }
        return today;
    }

    public Collection<Quest> getAllQuests() {
        // Live view of the map, so it reflects the next loadQuests.
        return quests.values();
    }

    public Quest getQuest(String id) {
        return quests.get(id);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        String blockType = event.getBlock().getType().name();

        boolean changed = false;
        for (Quest q : quests.values()) {
            if (profile.isDailyQuestCompletedToday(q.getId())) continue;
            if ("BREAK".equals(q.getObjectiveType())) {
                boolean match = false;
                // Value LOG matches any block name containing LOG, such as OAK_LOG or
                // STRIPPED_BIRCH_LOG. Value STONE matches STONE and DEEPSLATE, and any other value
                // must equal the block name exactly.
                if (q.getObjectiveValue().equals("LOG") && blockType.contains("LOG")) match = true;
                else if (q.getObjectiveValue().equals("STONE") && (blockType.equals("STONE") || blockType.equals("DEEPSLATE"))) match = true;
                else if (q.getObjectiveValue().equals(blockType)) match = true;

                if (match) {
                    int currentProgress = profile.getQuestProgress(q.getId());
                    // The target is looked up by the objective value, not by the broken block's
                    // name, so breaking OAK_LOG for a LOG quest looks up "LOG".
                    int target = q.getObjectives().get(q.getObjectiveValue());
                    // Progress stops at the target and a daily finished today is skipped above,
                    // so completion fires only on the step that reaches it and pays once.
                    if (currentProgress < target) {
                        profile.setQuestProgress(q.getId(), currentProgress + 1);
                        changed = true;
                        // Example: with target 10 and progress 9, progress is stored as 10 and
                        // this branch runs. At 10 the outer check fails and nothing changes.
                        if (currentProgress + 1 == target) {
                            player.sendMessage(plugin.getLocaleManager().get(player, "msg_quest_completed").replace("%quest%", q.getName(player, plugin)));
                            if (dailyQuestPool.contains(q.getId())) {
                                // Only pool members are marked done for the day; for other quests,
                                // progress held at the target is what stops further counting.
                                profile.setDailyQuestCompleted(q.getId());
                            }
                            giveRewards(player, q);
                        }
                    }
                }
            }
        }
        // One save per event, skipped when no quest moved.
        if (changed) {
            plugin.getProfileService().save(profile);
        }
    }

    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent e) {
        org.bukkit.entity.Player killer = e.getEntity().getKiller();
        // Deaths with no killing player return here, before season points, reputation and quest
        // progress.
        if (killer == null) return;

        // Season mob points are for non-player victims only, while the reputation check below runs
        // for every victim type, players included.
        if (!(e.getEntity() instanceof org.bukkit.entity.Player)) {
            plugin.getSeasonManager().addMobKillPoints(killer, e.getEntityType());
        }
        awardReputationForEntityKill(killer, e.getEntityType().name());

        PlayerProfile profile = plugin.getProfileService().loadOrCreate(killer.getUniqueId());
        String entityName = e.getEntityType().name();
        
        boolean changed = false;
        for (Quest q : quests.values()) {
            if (profile.isDailyQuestCompletedToday(q.getId())) continue;
            // A quest is checked against the exact entity type first, and the else branch runs
            // only for a quest that did not match by name, so one kill advances each quest at most
            // once.
            if ("KILL".equals(q.getObjectiveType()) && q.getObjectiveValue().equals(entityName)) {
                int currentProgress = profile.getQuestProgress(q.getId());
                int target = q.getObjectives().get(entityName);
                if (currentProgress < target) {
                    profile.setQuestProgress(q.getId(), currentProgress + 1);
                    changed = true;
                    if (currentProgress + 1 == target) {
                        killer.sendMessage(plugin.getLocaleManager().get(killer, "msg_quest_completed").replace("%quest%", q.getName(killer, plugin)));
                        if (dailyQuestPool.contains(q.getId())) {
                            profile.setDailyQuestCompleted(q.getId());
                        }
                        giveRewards(killer, q);
                        // Guild experience of 100 is added only for quests matched by exact entity
                        // type, not in the MONSTER branch below.
                        if (profile.getGuildId() != null) plugin.getGuildManager().addExperience(profile.getGuildId(), 100);
                    }
                }
            } else if ("KILL".equals(q.getObjectiveType()) && q.getObjectiveValue().equals("MONSTER") && e.getEntity() instanceof org.bukkit.entity.Monster) {
                int currentProgress = profile.getQuestProgress(q.getId());
                int target = q.getObjectives().get("MONSTER");
                if (currentProgress < target) {
                    profile.setQuestProgress(q.getId(), currentProgress + 1);
                    changed = true;
                    if (currentProgress + 1 == target) {
                        killer.sendMessage(plugin.getLocaleManager().get(killer, "msg_quest_completed").replace("%quest%", q.getName(killer, plugin)));
                        if (dailyQuestPool.contains(q.getId())) {
                            profile.setDailyQuestCompleted(q.getId());
                        }
                        giveRewards(killer, q);
                    }
                }
            }
        }
        if (changed) {
            plugin.getProfileService().save(profile);
        }
    }

    @EventHandler
    public void onFish(PlayerFishEvent event) {
        // Only a successful catch counts; events in any other fishing state are ignored.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        Player player = event.getPlayer();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());

        boolean changed = false;
        for (Quest q : quests.values()) {
            if (profile.isDailyQuestCompletedToday(q.getId())) continue;
            // The objective value is not compared with the caught item. Every FISH quest advances
            // on each catch, and the value only selects the target.
            if ("FISH".equals(q.getObjectiveType())) {
                int currentProgress = profile.getQuestProgress(q.getId());
                int target = q.getObjectives().get(q.getObjectiveValue());
                if (currentProgress < target) {
                    profile.setQuestProgress(q.getId(), currentProgress + 1);
                    changed = true;
                    if (currentProgress + 1 == target) {
                        player.sendMessage(plugin.getLocaleManager().get(player, "msg_quest_completed").replace("%quest%", q.getName(player, plugin)));
                        if (dailyQuestPool.contains(q.getId())) {
                            profile.setDailyQuestCompleted(q.getId());
                        }
                        giveRewards(player, q);
                    }
                }
            }
        }
        if (changed) {
            plugin.getProfileService().save(profile);
        }
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        // Pickups by non-player entities are ignored.
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        String itemType = event.getItem().getItemStack().getType().name();

        boolean changed = false;
        for (Quest q : quests.values()) {
            if (profile.isDailyQuestCompletedToday(q.getId())) continue;
            if ("COLLECT".equals(q.getObjectiveType()) && q.getObjectiveValue().equals(itemType)) {
                int currentProgress = profile.getQuestProgress(q.getId());
                int target = q.getObjectives().get(itemType);
                // Progress grows by one per pickup event regardless of stack size, so picking up a
                // stack of 16 counts once.
                if (currentProgress < target) {
                    profile.setQuestProgress(q.getId(), currentProgress + 1);
                    changed = true;
                    if (currentProgress + 1 == target) {
                        player.sendMessage(plugin.getLocaleManager().get(player, "msg_quest_completed").replace("%quest%", q.getName(player, plugin)));
                        if (dailyQuestPool.contains(q.getId())) {
                            profile.setDailyQuestCompleted(q.getId());
                        }
                        giveRewards(player, q);
                    }
                }
            }
        }
        if (changed) {
            plugin.getProfileService().save(profile);
        }
    }

    /**
     * Reward keys are matched case-insensitively, and keys that match none of the branches below
     * are skipped without a message.
     */
    private void giveRewards(Player player, Quest quest) {
        for (Map.Entry<String, Integer> reward : quest.getRewards().entrySet()) {
            if (reward.getKey().equalsIgnoreCase("GOLD")) {
                sendQuestRewardMessage(player, reward);
                // The GOLD message is sent before this check, so it appears even when no economy
                // is present and nothing is deposited.
                if (plugin.getEconomy() != null) {
                    double amount = reward.getValue();
                    if (plugin.getWorldEventManager().isEventActive("gold_rush")) {
                        // While the gold_rush event is active, gold is scaled: a reward of 100
                        // deposits 150.0.
                        amount *= 1.5;
                    }
                    plugin.getEconomy().depositPlayer(player, amount);
                }
            } else if (reward.getKey().equalsIgnoreCase("XP")) {
                sendQuestRewardMessage(player, reward);
                plugin.getLevelManager().addXP(player, reward.getValue());
            } else if (reward.getKey().equalsIgnoreCase("SP")) {
                sendQuestRewardMessage(player, reward);
                PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                profile.addSkillPoints(reward.getValue());
                plugin.getProfileService().save(profile);
            } else if (reward.getKey().equalsIgnoreCase("PET_XP") || reward.getKey().equalsIgnoreCase("PETXP")) {
                sendQuestRewardMessage(player, reward);
                plugin.getPetManager().addPetXp(player, reward.getValue());
            } else if (isReputationReward(reward.getKey())) {
                String faction = reputationFactionFromRewardKey(reward.getKey());
                plugin.getReputationManager().addRep(player.getUniqueId(), faction, reward.getValue());
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_reputation_reward")
                        .replace("%amount%", String.valueOf(reward.getValue()))
                        .replace("%faction%", faction));
            }
        }
        
        // Season points are granted after all rewards, under the daily key for pool members and
        // the regular key for other quests.
        plugin.getSeasonManager().addConfiguredPoints(player, dailyQuestPool.contains(quest.getId()) ? "daily-quest-complete" : "quest-complete");
    }

    /**
     * Grants reputation from config for a kill of the given entity type. It returns silently when
     * the source is disabled (it is enabled by default), when the type has no entry, or when the
     * entry is 0; any other value, negative included, is passed to addRep.
     */
    private void awardReputationForEntityKill(Player player, String entityType) {
        if (!plugin.getConfig().getBoolean("reputation.sources.entity-kills.enabled", true)) {
            return;
        }
        String path = "reputation.sources.entity-kills.rewards." + entityType;
        if (!plugin.getConfig().contains(path)) {
            return;
        }
        int amount = plugin.getConfig().getInt(path, 0);
        if (amount == 0) {
            return;
        }
        String faction = plugin.getConfig().getString("reputation.sources.entity-kills.faction", "Stadtwache");
        plugin.getReputationManager().addRep(player.getUniqueId(), faction, amount);
        // Notification defaults to on.
        if (plugin.getConfig().getBoolean("reputation.sources.entity-kills.notify", true)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_reputation_reward")
                    .replace("%amount%", String.valueOf(amount))
                    .replace("%faction%", faction));
        }
    }

    private void sendQuestRewardMessage(Player player, Map.Entry<String, Integer> reward) {
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_quest_reward")
                .replace("%amount%", String.valueOf(reward.getValue()))
                .replace("%type%", reward.getKey()));
    }

    /**
     * Both prefixes are needed because REPUTATION_ keys do not start with REP_; the fourth
     * character differs.
     */
    private static boolean isReputationReward(String key) {
        return key.equalsIgnoreCase("REP")
                || key.equalsIgnoreCase("REPUTATION")
                || key.toUpperCase(java.util.Locale.ROOT).startsWith("REP_")
                || key.toUpperCase(java.util.Locale.ROOT).startsWith("REPUTATION_");
    }

    /**
     * The prefix is cut from the original key rather than the upper-cased copy, so the faction
     * keeps the casing written in the config.
     */
    private static String reputationFactionFromRewardKey(String key) {
        String upper = key.toUpperCase(java.util.Locale.ROOT);
        String raw;
        if (upper.startsWith("REPUTATION_")) {
            raw = key.substring("REPUTATION_".length());
        } else if (upper.startsWith("REP_")) {
            raw = key.substring("REP_".length());
        } else {
            raw = "Stadtwache";
        }
        raw = raw.trim();
        // Examples: "rep_Iron_Guild" gives "Iron Guild", while "REP", "REP_" and "rep_stadtwache"
        // all give "Stadtwache".
        return raw.isEmpty() || raw.equalsIgnoreCase("STADTWACHE") ? "Stadtwache" : raw.replace('_', ' ');
    }
}
