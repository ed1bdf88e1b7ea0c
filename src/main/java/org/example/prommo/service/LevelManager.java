/*
 * Tracks each player's global level. The config supplies a power-curve XP threshold and the skill
 * points granted per level. addXP scales incoming XP, adds it to the player's current profile and
 * promotes as many levels as the total covers. It then refreshes the XP bar, saves the profile and
 * pushes the level to the leaderboard. The global rate lives in memory and in the config, and
 * setGlobalExpRate writes it back to the config.
 */
package org.example.prommo.service;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

public class LevelManager extends AbstractPrommoManager {
    private double playerXpBase;
    private double playerXpExponent;
    private int playerXpOffset;
    private int playerSkillPointsPerLevel;
    private double globalExpRate = 1.0;

    public LevelManager(ProMMOPlugin plugin) {
        super(plugin);
        loadConfig();
    }

    public void reloadFromConfig() {
        loadConfig();
    }

    private void loadConfig() {
        this.playerXpBase = plugin.getConfig().getDouble("xp_formula.player.base", 500.0);
        this.playerXpExponent = plugin.getConfig().getDouble("xp_formula.player.exponent", 1.5);
        this.playerXpOffset = plugin.getConfig().getInt("xp_formula.player.offset", 500);
        // A negative configured value is read as zero, so level-ups then grant no skill points.
        this.playerSkillPointsPerLevel = Math.max(0, plugin.getConfig().getInt("xp_formula.player.skill_points_per_level", 1));
        this.globalExpRate = plugin.getConfig().getDouble("events.global_exp_rate", 1.0);
        if (this.globalExpRate < 0) this.globalExpRate = 0;
    }

    public double getGlobalExpRate() {
        return globalExpRate;
    }

    public void setGlobalExpRate(double rate) {
        // The rate is clamped to 0..1000 and stored in the config file, so loadConfig reads the
        // same value after a reload.
        if (rate < 0) rate = 0;
        if (rate > 1000) rate = 1000;
        this.globalExpRate = rate;
        plugin.getConfig().set("events.global_exp_rate", this.globalExpRate);
        plugin.saveConfig();
    }

    public void addXP(Player player, int amount) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Profiles that have not finished character setup gain no XP at all.
        if (!profile.isInitialized()) return;

        // The rate is applied before the event doubling. For example, 15 XP at rate 1.5 rounds
        // 22.5 up to 23, and an active xp_boost then makes it 46.
        amount = (int) Math.round(amount * globalExpRate);
        if (amount < 0) amount = 0;

        if (plugin.getWorldEventManager().isEventActive("xp_boost")) amount *= 2;

        int currentXP = profile.getXp();
        profile.setXp(currentXP + amount);

        // One check is enough here, because levelUp re-checks after each promotion.
        if (profile.getXp() >= getNextLevelXP(profile.getLevel())) levelUp(player, profile);
        plugin.getDisplayManager()
                .showXpBar(player, "GLOBAL", profile.getXp(), getNextLevelXP(profile.getLevel()), profile.getLevel());
        plugin.getProfileService().save(profile);
        plugin.getLeaderboardManager().update("level", player.getUniqueId(), profile.getLevel());
    }

    private void levelUp(Player player, PlayerProfile profile) {
        int oldLevel = profile.getLevel();
        int newLevel = oldLevel + 1;

        profile.setLevel(newLevel);
        // Leftover XP carries over. With the default formula, level 1 needs 1000, so 1200 XP
        // becomes level 2 with 200.
        profile.setXp(profile.getXp() - getNextLevelXP(oldLevel));
        if (playerSkillPointsPerLevel > 0) profile.addSkillPoints(playerSkillPointsPerLevel);
        plugin.getCombatManager().applyAttributes(player, profile);

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_player_level_up").replace("%level%", String.valueOf(newLevel)));
        plugin.getSeasonManager().addConfiguredPoints(player, "player-level-up");

        // Repeats while the remainder still covers the next threshold, so one large gain can grant
        // several levels. Each level gets its own points, sound, message and season points.
        if (profile.getXp() >= getNextLevelXP(newLevel)) levelUp(player, profile);
    }

    public int getNextLevelXP(int currentLevel) {
        // Returns the XP needed to leave currentLevel, truncated toward zero. With the defaults,
        // level 2 needs 500 * 2^1.5 + 500 = 1914.
        return (int) (playerXpBase * Math.pow(currentLevel, playerXpExponent) + playerXpOffset);
    }
}
