/*
 * Tracks skill progress on a PlayerProfile in two ways. addExperience adds XP, and the level
 * follows the cumulative XP total. tryInvestSkillPoint spends skill points to raise the level by
 * one without touching XP. Both paths check the skill against the profile's gameplay era, stop at
 * the skill's maximum level and save the profile through the plugin's profile service after a
 * change. Level-ups from XP grant skill points from the config and play playSkillUpgradeEffects.
 */
package org.example.prommo.skill;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Skill;
import org.example.prommo.util.PrommoCompat;

public class SkillManager extends AbstractPrommoManager {

    public SkillManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Returns how much more cumulative XP reaches the next level, or 0 at max level. With 100 XP
     * per level, level 2 and 250 XP, the target is 300, so it returns 50. A level bought with
     * points can sit above what the XP covers: level 5 with 250 XP targets 600, so it returns 350.
     */
    public int getXpUntilNextActivityLevel(PlayerProfile profile, Skill skill) {
        String id = skill.getId();
        int lvl = profile.getSkillLevel(id);
        if (lvl >= skill.getMaxLevel()) {
            return 0;
        }
        int xp = profile.getSkillXP(id);
        int needTotal = (lvl + 1) * skill.getXpPerLevel();
        return Math.max(0, needTotal - xp);
    }

    /**
     * Addiert XP für diesen Skill. Bei Levelaufstieg werden pro gewonnenem Level Skillpunkte gutgeschrieben.
     */
    public void addExperience(Player player, PlayerProfile profile, String skillId, int amount) {
        // Non-positive amounts, unknown skill ids and skills outside the player's era return here
        // without saving.
        if (amount <= 0) {
            return;
        }
        Skill skill = plugin.getDataManager().getSkill(skillId);
        if (skill == null) {
            return;
        }
        GameplayEra era = profile.getGameplayEra();
        if (!skill.isAvailableIn(era)) {
            return;
        }
        int maxL = skill.getMaxLevel();
        int xpPer = skill.getXpPerLevel();
        int level = profile.getSkillLevel(skillId);
        // XP is a running total and is stored even when no level-up follows.
        int xp = profile.getSkillXP(skillId) + amount;
        profile.setSkillXP(skillId, xp);
        // This is the level implied by total XP, capped at the max: 430 XP at 100 per level gives
        // 4. A current level at or above this value, such as one bought with points, stays
        // unchanged.
        int fromXp = Math.min(xp / xpPer, maxL);
        if (fromXp <= level) {
            plugin.getProfileService().save(profile);
            return;
        }
        int newLevel = fromXp;
        int delta = newLevel - level;
        profile.setSkillLevel(skillId, newLevel);
        // Points are granted per level gained. Going from 2 to 4 with the default reward of 1 adds
        // 2 points, and a reward of 0 or less grants none.
        int spReward = plugin.getConfig().getInt("skills.xp_level_up_sp_reward", 1);
        if (spReward > 0) {
            profile.addSkillPoints(spReward * delta);
        }
        String skillName = skill.getDisplayName(player, plugin);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_skill_level_up")
                .replace("%skill%", skillName)
                .replace("%level%", String.valueOf(newLevel)));
        playSkillUpgradeEffects(player);
        plugin.getProfileService().save(profile);
    }

    /** Partikel und Levelup-Sound am Spieler. */
    public void playSkillUpgradeEffects(Player player) {
        Location loc = player.getLocation().add(0, 1.0, 0);
        player.getWorld().spawnParticle(PrommoCompat.PARTICLE_HAPPY_VILLAGER, loc, 28, 0.45, 0.5, 0.45, 0.02);
        player.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 0.65f, 1.15f);
    }

    public boolean tryInvestSkillPoint(Player player, PlayerProfile profile, Skill skill) {
        String id = skill.getId();
        if (!skill.isAvailableIn(profile.getGameplayEra())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_skill_not_available_for_era"));
            return false;
        }
        int level = profile.getSkillLevel(id);
        if (level >= skill.getMaxLevel()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_skill_max_level")
                    .replace("%skill%", skill.getDisplayName(player, plugin))
                    .replace("%max%", String.valueOf(skill.getMaxLevel())));
            return false;
        }
        int cost = skill.getSpCost();
        if (profile.getSkillPoints() < cost) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_no_skill_points"));
            return false;
        }
        // The cost is deducted and the level raised before the single save, so both changes are
        // stored together. XP is left as it is.
        profile.setSkillPoints(profile.getSkillPoints() - cost);
        profile.setSkillLevel(id, level + 1);
        plugin.getProfileService().save(profile);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_skill_upgraded")
                .replace("%skill%", skill.getDisplayName(player, plugin))
                .replace("%level%", String.valueOf(level + 1)));
        return true;
    }
}
