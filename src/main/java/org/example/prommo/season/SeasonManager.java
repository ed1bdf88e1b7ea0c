/*
 * Tracks each player's season points and one-time season rewards, shows them in a chest menu, and
 * claims a reward when its icon is clicked in that menu. The season number is either fixed from
 * config or advanced by a date-based rotation. Public entry points and a repeating scheduler task
 * call refreshCurrentSeason first, which empties both per-player caches when the number changes,
 * so later reads reload that season's data from storage. Points and claims are loaded into the
 * caches on first use and written back to storage on each change. The leaderboard board name is
 * derived from the current season.
 */
package org.example.prommo.season;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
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

public class SeasonManager extends AbstractPrommoManager implements Listener {
    /**
     * The season actually in effect: configuredSeason plus any completed rotation periods. It is
     * part of the leaderboard board name and the storage key for points and claims.
     */
    private int currentSeason = 1;
    private int configuredSeason = 1;
    private boolean enabled = true;
    private boolean rotationEnabled = false;
    private int rotationLengthDays = 30;
    private LocalDate rotationStartDate = LocalDate.now();
    /**
     * The start of the next rotation period in epoch milliseconds, or 0 when rotation is off,
     * which getRemainingDays reads as zero days left.
     */
    private long currentSeasonEndsAtMs = 0L;
    /**
     * Both per-player caches hold data for the current season only and are cleared whenever the
     * resolved season number changes.
     */
    private final Map<UUID, Integer> seasonPoints = new HashMap<>();
    private final Map<UUID, Set<String>> claimedRewards = new HashMap<>();
    /**
     * This tag is written onto reward icons so that a click can be traced back to the reward id
     * the icon shows.
     */
    private final NamespacedKey rewardKey;

    public SeasonManager(ProMMOPlugin plugin) {
        super(plugin);
        this.rewardKey = new NamespacedKey(plugin, "season_reward");
        // Config is read before the timer starts, so the first scheduled refresh already uses the
        // configured rotation settings.
        reloadFromConfig();
        startRotationTask();
    }

    /**
     * Fügt Saisonpunkte hinzu. Diese Punkte werden für Season-Leaderboards
     * und Belohnungen verwendet.
     */
    public void addPoints(UUID uuid, int points) {
        if (!enabled || points <= 0) return;
        // Refreshing first makes sure the points go into the cache and storage entry of the season
        // that is current right now.
        refreshCurrentSeason();
        int current = getPoints(uuid);
        // Without a loaded total nothing is saved, so the stored total is not overwritten.
        if (!seasonPoints.containsKey(uuid)) return;
        int newPoints = current + points;
        seasonPoints.put(uuid, newPoints);
        try {
            // The in-memory total is raised before this write, so if saving or the leaderboard
            // update throws, the cache keeps the higher value while storage may not.
            plugin.getStorage().saveSeasonPoints(uuid, currentSeason, newPoints);
            plugin.getLeaderboardManager().update(seasonBoardName(), uuid, newPoints);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save season points for " + uuid);
        }
    }

    public void addConfiguredPoints(Player player, String source) {
        if (player == null || source == null || source.isBlank()) return;
        // Negative configured values are clamped to 0 and a missing key reads as 0. Either way no
        // points are added and no message is sent; for example, sources.mob-kill set to -5 ends
        // here.
        int configuredPoints = Math.max(0, plugin.getConfig().getInt("season.points.sources." + source, 0));
        if (configuredPoints <= 0) return;
        addPoints(player.getUniqueId(), configuredPoints);
        if (plugin.getConfig().getBoolean("season.points.notify", true)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_points_gain")
                    .replace("%points%", String.valueOf(configuredPoints))
                    .replace("%source%", getSourceLabel(player, source)));
        }
    }

    public void addMobKillPoints(Player player, EntityType entityType) {
        if (entityType == null) return;
        // Only the Wither and the Ender Dragon count as bosses; every other entity type uses the
        // mob-kill source.
        String source = (entityType == EntityType.WITHER || entityType == EntityType.ENDER_DRAGON) ? "boss-kill" : "mob-kill";
        addConfiguredPoints(player, source);
    }

    /**
     * Gibt die Gesamtpunktzahl des Spielers in der aktuellen Saison zurück.
     */
    public int getPoints(UUID uuid) {
        refreshCurrentSeason();
        // Only a missing entry triggers a storage lookup; on a load failure nothing is cached, so
        // the lookup is retried next time.
        if (!seasonPoints.containsKey(uuid)) {
            try {
                seasonPoints.put(uuid, plugin.getStorage().loadSeasonPoints(uuid, currentSeason).orElse(0));
            } catch (Exception e) {
                plugin.getLogger().warning("Could not load season points: " + e.getMessage());
            }
        }
        // A player whose points could not be loaded stays uncached and reads as 0, so storage is
        // asked again next time.
        return seasonPoints.getOrDefault(uuid, 0);
    }

    public int getCurrentSeason() {
        refreshCurrentSeason();
        return currentSeason;
    }

    /**
     * Each reload reads every season setting again from the plugin config.
     */
    public void reloadFromConfig() {
        this.enabled = plugin.getConfig().getBoolean("season.enabled", true);
        this.configuredSeason = Math.max(1, plugin.getConfig().getInt("season.current", 1));
        this.rotationEnabled = plugin.getConfig().getBoolean("season.rotation.enabled", false);
        // The season number and the rotation length are clamped to at least 1, which keeps the
        // division in resolveCurrentSeason from dividing by zero.
        this.rotationLengthDays = Math.max(1, plugin.getConfig().getInt("season.rotation.length-days", 30));
        this.rotationStartDate = parseDate(plugin.getConfig().getString("season.rotation.starts-at", "2026-01-01"));
        // Refreshing here may switch the season and clear the caches if the new settings move it.
        refreshCurrentSeason();
    }

    /**
     * Öffnet die Season-GUI mit allen Belohnungen und dem Season-Leaderboard.
     */
    public void openSeasonGUI(Player player) {
        if (!enabled) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_disabled"));
            return;
        }
        refreshCurrentSeason();
        String seasonName = getSeasonName();
        String title = plugin.getLocaleManager().get(player, "gui_season_title")
            .replace("%season%", String.valueOf(currentSeason))
            .replace("%name%", seasonName);
        // The 27 slots give three rows. The info item sits in slot 4, rewards fill slots 10 to 25,
        // and the leaderboard head sits in slot 22.
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.SEASON, 27, title);

        int points = getPoints(player.getUniqueId());
        // The player's own total is pushed to the board before the rank is read below, so the rank
        // shown reflects the current total.
        plugin.getLeaderboardManager().update(seasonBoardName(), player.getUniqueId(), points);

        ItemStack info = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            TextUtil.applyDisplayName(infoMeta, plugin.getLocaleManager().get(player, "gui_season_points")
                    .replace("%points%", String.valueOf(points)));

            List<String> lore = new ArrayList<>();
            lore.add(plugin.getLocaleManager().get(player, "gui_season_desc").replace("%name%", seasonName).replace("%days%", String.valueOf(getRemainingDays())));
            lore.add(plugin.getLocaleManager().get(player, "gui_season_period").replace("%days%", String.valueOf(getRemainingDays())));
            lore.add(plugin.getLocaleManager().get(player, "gui_season_rank").replace("%rank%", formatRank(plugin.getLeaderboardManager().getRank(seasonBoardName(), player.getUniqueId()))));
            lore.add("");
            lore.add(plugin.getLocaleManager().get(player, "gui_season_rewards"));
            // These three lore lines use fixed thresholds of 100, 500 and 1000 points, independent
            // of the rewards read by loadRewards.
            lore.add(plugin.getLocaleManager().get(player, points >= 100 ? "gui_season_reward_unlocked" : "gui_season_reward_locked").replace("%reward%", plugin.getLocaleManager().get(player, "gui_season_reward_100")));
            lore.add(plugin.getLocaleManager().get(player, points >= 500 ? "gui_season_reward_unlocked" : "gui_season_reward_locked").replace("%reward%", plugin.getLocaleManager().get(player, "gui_season_reward_500")));
            lore.add(plugin.getLocaleManager().get(player, points >= 1000 ? "gui_season_reward_unlocked" : "gui_season_reward_locked").replace("%reward%", plugin.getLocaleManager().get(player, "gui_season_reward_1000")));
            TextUtil.applyLore(infoMeta, lore);
            info.setItemMeta(infoMeta);
        }
        inv.setItem(4, info);

        List<SeasonReward> rewards = loadRewards();
        Set<String> claimed = getClaimedRewards(player.getUniqueId());
        int[] slots = {10, 12, 14, 16, 19, 21, 23, 25};
        // Only as many rewards as there are slots are shown. Since rewards are sorted by points,
        // any beyond the eighth cheapest never get an icon.
        for (int i = 0; i < rewards.size() && i < slots.length; i++) {
            SeasonReward reward = rewards.get(i);
            inv.setItem(slots[i], createRewardIcon(player, reward, points, claimed.contains(reward.id())));
        }
        inv.setItem(22, createLeaderboardIcon(player));
        player.openInventory(inv);
    }

    @EventHandler
    public void onSeasonGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.SEASON)) return;
        // Any click is cancelled while the season menu is the top inventory, including clicks in
        // the player's own inventory, so no icon can be taken out. Only icons carrying the reward
        // tag go on to claiming.
        event.setCancelled(true);
        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType().isAir() || !current.hasItemMeta()) return;
        String rewardId = current.getItemMeta().getPersistentDataContainer().get(rewardKey, PersistentDataType.STRING);
        if (rewardId == null || rewardId.isBlank()) return;
        claimReward(player, rewardId);
    }

    private ItemStack createRewardIcon(Player player, SeasonReward reward, int points, boolean claimed) {
        ItemStack item = new ItemStack(reward.icon());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        TextUtil.applyDisplayName(meta, reward.displayName());
        List<String> lore = new ArrayList<>();
        lore.add(plugin.getLocaleManager().get(player, "gui_season_reward_required").replace("%points%", String.valueOf(reward.points())));
        lore.add(plugin.getLocaleManager().get(player, "gui_season_reward_value").replace("%value%", reward.describe()));
        lore.add("");
        // Claimed status wins over points, so an already-claimed reward reads as claimed even if
        // the total is high enough. Otherwise the reward is available once points reach the
        // requirement, for example 500 points against a 500-point reward.
        String statusKey = claimed ? "gui_season_reward_status_claimed" : points >= reward.points() ? "gui_season_reward_status_available" : "gui_season_reward_status_locked";
        lore.add(plugin.getLocaleManager().get(player, statusKey));
        TextUtil.applyLore(meta, lore);
        meta.getPersistentDataContainer().set(rewardKey, PersistentDataType.STRING, reward.id());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createLeaderboardIcon(Player player) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        TextUtil.applyDisplayName(meta, plugin.getLocaleManager().get(player, "gui_season_leaderboard_title"));
        List<String> lore = new ArrayList<>();
        // The configured limit is raised to at least 1, so the head always asks for at least one
        // entry.
        List<Map.Entry<UUID, Integer>> top = plugin.getLeaderboardManager().getTop(seasonBoardName(), Math.max(1, plugin.getConfig().getInt("season.leaderboard.gui-limit", 5)));
        if (top.isEmpty()) {
            lore.add(plugin.getLocaleManager().get(player, "gui_season_leaderboard_empty"));
        } else {
            int pos = 1;
            for (Map.Entry<UUID, Integer> entry : top) {
                String name = org.bukkit.Bukkit.getOfflinePlayer(entry.getKey()).getName();
                // Players with no known name are shown by the first 8 characters of their UUID
                // string.
                if (name == null || name.isBlank()) name = entry.getKey().toString().substring(0, 8);
                lore.add(plugin.getLocaleManager().get(player, "gui_season_leaderboard_line").replace("%pos%", String.valueOf(pos)).replace("%player%", name).replace("%points%", String.valueOf(entry.getValue())));
                pos++;
            }
        }
        lore.add("");
        lore.add(plugin.getLocaleManager().get(player, "gui_season_leaderboard_own").replace("%rank%", formatRank(plugin.getLeaderboardManager().getRank(seasonBoardName(), player.getUniqueId()))).replace("%points%", String.valueOf(getPoints(player.getUniqueId()))));
        TextUtil.applyLore(meta, lore);
        item.setItemMeta(meta);
        return item;
    }

    private void claimReward(Player player, String rewardId) {
        refreshCurrentSeason();
        // Ids are compared ignoring case, but the claim stored later uses the spelling of the
        // configured id.
        SeasonReward reward = loadRewards().stream()
                .filter(candidate -> candidate.id().equalsIgnoreCase(rewardId))
                .findFirst().orElse(null);
        if (reward == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_unknown"));
            return;
        }
        int points = getPoints(player.getUniqueId());
        if (points < reward.points()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_locked").replace("%points%", String.valueOf(reward.points())));
            return;
        }
        // When loading fails, getClaimedRewards returns a fresh, uncached empty set. Checking the
        // map on the next line therefore tells a failed load apart from a player with no claims,
        // and stops a reward from being granted again.
        Set<String> claimed = getClaimedRewards(player.getUniqueId());
        if (!claimedRewards.containsKey(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_failed"));
            return;
        }
        if (claimed.contains(reward.id())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_already_claimed"));
            return;
        }
        // A reward is marked only after grantReward reports success, so an unknown type or a
        // missing economy leaves it claimable.
        if (!grantReward(player, reward)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_failed"));
            return;
        }
        // The claim is marked in memory as soon as the reward is granted, so it stays marked even
        // if saving fails.
        claimed.add(reward.id());
        try {
            plugin.getStorage().saveSeasonClaim(player.getUniqueId(), currentSeason, reward.id());
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_claimed").replace("%reward%", reward.displayName()));
            // Reopening the menu redraws the icon with its claimed status.
            openSeasonGUI(player);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save season reward claim: " + e.getMessage());
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_season_reward_failed"));
        }
    }

    private boolean grantReward(Player player, SeasonReward reward) {
        try {
            // Types are matched against the uppercased value built in loadRewards; any other type
            // returns false without granting anything.
            switch (reward.type()) {
                case "GOLD" -> {
                    if (plugin.getEconomy() == null) return false;
                    plugin.getEconomy().depositPlayer(player, reward.amount());
                }
                // The amount is rounded, so 2.5 becomes 3 XP.
                case "XP" -> plugin.getLevelManager().addXP(player, (int) Math.round(reward.amount()));
                case "TITLE" -> plugin.getTitleManager().grantTitle(player, reward.value());
                case "ITEM", "CUSTOM_ITEM" -> {
                    ItemStack stack = plugin.getCustomItemManager().getItem(reward.value(), player);
                    // When no custom item matches, the value is tried as a vanilla material name,
                    // with diamond as the fallback. The rounded amount, at least 1, sets the stack
                    // size.
                    if (stack == null) {
                        Material material = resolveMaterial(reward.value(), Material.DIAMOND);
                        stack = new ItemStack(material, Math.max(1, (int) Math.round(reward.amount())));
                    }
                    // addItem returns what did not fit, and those leftovers are dropped at the
                    // player's location.
                    for (ItemStack left : player.getInventory().addItem(stack).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), left);
                    }
                }
                default -> {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not grant season reward: " + e.getMessage());
            return false;
        }
    }

    private Set<String> getClaimedRewards(UUID uuid) {
        refreshCurrentSeason();
        if (!claimedRewards.containsKey(uuid)) {
            try {
                // Loaded claims are copied into a new HashSet that claimReward adds to after a
                // successful grant.
                claimedRewards.put(uuid, new HashSet<>(plugin.getStorage().loadSeasonClaims(uuid, currentSeason)));
            } catch (Exception e) {
                plugin.getLogger().warning("Could not load season claims: " + e.getMessage());
                return new HashSet<>();
            }
        }
        return claimedRewards.get(uuid);
    }

    /**
     * Lädt Belohnungen aus der Config (oder Standardwerte, wenn keine definiert sind).
     */
    private List<SeasonReward> loadRewards() {
        org.bukkit.configuration.ConfigurationSection section = plugin.getConfig().getConfigurationSection("season.rewards");
        // Without a season.rewards section, three built-in rewards at 100, 500 and 1000 points are
        // used.
        if (section == null) {
            return List.of(
                    new SeasonReward("100", 100, "GOLD", 500D, "", Material.GOLD_INGOT, "§e500 Gold", "500 Gold"),
                    new SeasonReward("500", 500, "TITLE", 1D, "Season-Held", Material.NAME_TAG, "§6Titel: Season-Held", "Titel Season-Held"),
                    new SeasonReward("1000", 1000, "CUSTOM_ITEM", 1D, "legendary_sword", Material.NETHER_STAR, "§dLegendäres Item", "Legendäres Item")
            );
        }
        List<SeasonReward> rewards = new ArrayList<>();
        for (String id : section.getKeys(false)) {
            org.bukkit.configuration.ConfigurationSection rewardSection = section.getConfigurationSection(id);
            if (rewardSection == null) continue;
            // A missing points key falls back to the id parsed as a number. An entry named 500
            // therefore needs 500 points, while a non-numeric id such as vip needs 1.
            int points = Math.max(1, rewardSection.getInt("points", parsePositiveInt(id, 1)));
            String type = rewardSection.getString("type", "GOLD").trim().toUpperCase(Locale.ROOT);
            // Amounts below 1 are raised to 1.
            double amount = Math.max(1D, rewardSection.getDouble("amount", 1D));
            String value = rewardSection.getString("value", "");
            Material icon = resolveMaterial(rewardSection.getString("icon", "CHEST"), Material.CHEST);
            String displayName = rewardSection.getString("display-name", "§eReward " + id);
            String description = rewardSection.getString("description", type + " " + value);
            rewards.add(new SeasonReward(id, points, type, amount, value, icon, displayName, description));
        }
        // Sorting by required points fixes the order of the menu slots, cheapest first.
        rewards.sort(Comparator.comparingInt(SeasonReward::points));
        return rewards;
    }

    private void startRotationTask() {
        // Runs after a delay of 1200 ticks and then every 1200 ticks, which is one minute at the
        // normal 20 ticks per second. A rotation boundary is therefore noticed even when no player
        // triggers a refresh.
        org.bukkit.Bukkit.getScheduler().runTaskTimer(plugin, this::refreshCurrentSeason, 20L * 60L, 20L * 60L);
    }

    private void refreshCurrentSeason() {
        int resolved = resolveCurrentSeason();
        // A changed season drops all cached points and claims, so the next reads load that season
        // from storage instead of mixing seasons.
        if (resolved != currentSeason) {
            seasonPoints.clear();
            claimedRewards.clear();
            currentSeason = resolved;
            return;
        }
        currentSeason = resolved;
    }

    private int resolveCurrentSeason() {
        if (!rotationEnabled) {
            currentSeasonEndsAtMs = 0L;
            return configuredSeason;
        }
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // Take base season 1, a length of 30 days and today 65 days after the start. 65 / 30 gives
        // 2 completed periods, so the season is 3 and it ends 90 days after the start. Before the
        // start date the day count is negative and division truncates toward zero, so completed
        // periods clamp to 0.
        long daysSinceStart = ChronoUnit.DAYS.between(rotationStartDate, today);
        long completedSeasons = Math.max(0L, daysSinceStart / rotationLengthDays);
        LocalDate nextStart = rotationStartDate.plusDays((completedSeasons + 1L) * rotationLengthDays);
        currentSeasonEndsAtMs = nextStart.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return configuredSeason + (int) completedSeasons;
    }

    private int getRemainingDays() {
        if (currentSeasonEndsAtMs <= 0L) return 0;
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // The stored end is turned back into a local date so that both sides of the difference are
        // whole days; a past end yields 0 rather than a negative count.
        LocalDate end = new java.util.Date(currentSeasonEndsAtMs).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Math.max(0, (int) ChronoUnit.DAYS.between(today, end));
    }

    private String getSeasonName() {
        return plugin.getConfig().getString("season.display-name", "Season %season%").replace("%season%", String.valueOf(currentSeason));
    }

    private String getSourceLabel(Player player, String source) {
        // Hyphens become underscores for the locale key, so boss-kill looks up
        // season_source_boss_kill. If the lookup hands back the key itself, no translation is
        // taken to exist and the label becomes boss kill.
        String key = "season_source_" + source.replace('-', '_').toLowerCase(Locale.ROOT);
        String translated = plugin.getLocaleManager().get(player, key);
        if (!translated.equals(key)) return translated;
        return source.replace('-', ' ');
    }

    private String seasonBoardName() {
        return "season_" + currentSeason;
    }

    private String formatRank(int rank) {
        // Ranks of 0 or below are shown as a dash.
        return rank > 0 ? "#" + rank : "-";
    }

    private Material resolveMaterial(String value, Material fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Material.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private int parsePositiveInt(String value, int fallback) {
        try {
            // Numbers below 1 are raised to 1, and non-numbers give the fallback.
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private LocalDate parseDate(String value) {
        try {
            // A null or unparsable value falls back to a fixed default start date.
            return LocalDate.parse(value == null ? "" : value.trim());
        } catch (DateTimeParseException ignored) {
            return LocalDate.of(2026, 1, 1);
        }
    }

    /**
     * The describe component holds the text placed in the reward's value lore line.
     */
    private record SeasonReward(String id, int points, String type, double amount, String value, Material icon, String displayName, String describe) {
    }
}
