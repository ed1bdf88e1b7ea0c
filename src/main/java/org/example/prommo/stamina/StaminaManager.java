/*
 * Tracks stamina and mana for each online player whose stored profile is initialized. A repeating
 * scheduler task regenerates stamina for players who are neither sprinting nor swimming and
 * regenerates mana for all of them. Move events drain stamina by horizontal distance, and
 * sprint-toggle events refuse a new sprint when stamina is low. Every path loads the profile,
 * returns early if it is uninitialized, and recomputes max stamina from the STAMINA_POOL skill
 * before reading current stamina. The constructor starts the timer and reloadSchedule rebuilds it;
 * reaching zero stamina forces sprinting off.
 */
package org.example.prommo.stamina;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

public class StaminaManager extends AbstractPrommoManager implements Listener {
    /**
     * Max stamina at STAMINA_POOL level 0; each level adds the configured per-level bonus on top.
     */
    private static final double BASE_STAMINA = 100.0;
    private static final double MIN_STAMINA_TO_SPRINT = 5.0;

    /**
     * Kept so a reschedule can cancel the running timer before starting its replacement.
     */
    private BukkitTask staminaTask;

    public StaminaManager(ProMMOPlugin plugin) {
        super(plugin);
        startStaminaTask();
    }

    public void reloadSchedule() {
        startStaminaTask();
    }

    private void startStaminaTask() {
        // Cancelling first stops reloadSchedule from stacking a second timer that would double
        // regeneration.
        if (staminaTask != null) {
            staminaTask.cancel();
            staminaTask = null;
        }
        long every = plugin.getConfig().getLong("stamina.update_interval_ticks", 20L);
        // The same value serves as both the initial delay and the period, in ticks; 0 or a
        // negative setting is raised to 1, which runs the task every tick.
        if (every < 1L) {
            every = 1L;
        }
        staminaTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                updateStamina(player);
            }
        }, every, every);
    }

    /**
     * Regeneration multiplies the configured base step by step. With the defaults, a sneaking,
     * nearly motionless player gets 2 × 2 × 1.5 = 6 per interval, and low hunger halves that to 3.
     * The exhaustion check runs after regeneration, so it only fires when no stamina was regained
     * (sprinting or swimming) or the gain left the value at or below zero.
     */
    private void updateStamina(Player player) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        refreshMaxStamina(profile);
        if (!player.isSprinting() && !player.isSwimming()) {
            double regenBase = plugin.getConfig().getDouble("stamina.regen_per_interval", 2.0);
            if (player.isSneaking()) {
                regenBase *= plugin.getConfig().getDouble("stamina.regen_sneak_multiplier", 2.0);
            }
            // A velocity length below 0.1 counts as standing still.
            if (player.getVelocity().length() < 0.1) {
                regenBase *= plugin.getConfig().getDouble("stamina.regen_idle_multiplier", 1.5);
            }
            // Hunger and thirst each halve the rate independently, so both being below 20 quarters
            // it.
            if (profile.getHunger() < 20.0) {
                regenBase *= 0.5;
            }
            if (profile.getThirst() < 20.0) {
                regenBase *= 0.5;
            }
            if (plugin.getWorldEventManager().isEventActive("stamina_surge")) {
                regenBase *= 2.0;
            }
            profile.setStamina(profile.getStamina() + regenBase);
        }
        regenerateMana(profile);
        if (profile.getStamina() <= 0.0) {
            stopSprint(player);
            // The exhaustion message goes out with probability 0.2 per interval, while sprinting
            // is stopped every time.
            if (Math.random() < 0.2) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_stamina_exhausted"));
            }
        }
    }

    /**
     * Mana per interval is 1 + MANA_REGEN level × 0.38 + INTELLIGENCE level × 0.052 with the
     * defaults, then ×1.5 for MAGE and ×2 during mana_flood, capped at computeMaxMana. For
     * example, levels 10 and 20 give 1 + 3.8 + 1.04 = 5.84, or 8.76 for a mage.
     */
    private void regenerateMana(PlayerProfile profile) {
        int regenSkill = plugin.getDataManager().getClampedSkillLevel(profile, "MANA_REGEN");
        double regenPerManaSkill = plugin.getConfig().getDouble("skills.mana.regen_per_mana_regen_level", 0.38);
        double manaRegen = 1.0 + regenSkill * regenPerManaSkill;
        double intManaRegenBonus = plugin.getConfig().getDouble("skills.mana.intelligence_regen_bonus_per_level", 0.052);
        manaRegen += plugin.getDataManager().getClampedSkillLevel(profile, "INTELLIGENCE") * intManaRegenBonus;
        if ("MAGE".equals(profile.getClazz())) {
            manaRegen *= 1.5;
        }
        if (plugin.getWorldEventManager().isEventActive("mana_flood")) {
            manaRegen *= 2.0;
        }
        double maxMana = plugin.getCombatManager().computeMaxMana(profile);
        profile.setMana(Math.min(maxMana, profile.getMana() + manaRegen));
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Ordinary walking returns here, before any profile lookup.
        if (!player.isSprinting() && !player.isSwimming()) {
            return;
        }
        updateMoveStamina(player, event.getFrom(), event.getTo());
    }

    private void updateMoveStamina(Player player, Location from, Location to) {
        // A move with no destination or one that crosses worlds, such as a teleport, is not
        // measured.
        if (to == null || from.getWorld() == null || !from.getWorld().equals(to.getWorld())) {
            return;
        }
        // Only X/Z travel counts, so jumping or falling in place gives 0 and returns.
        double distance = horizontalDistance(from, to);
        if (distance <= 0.0) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        refreshMaxStamina(profile);
        double drain = 0.0;
        // Sprinting takes precedence when both flags are set; 4 sprinted blocks at 0.35 drain 1.4.
        if (player.isSprinting()) {
            drain = plugin.getConfig().getDouble("stamina.drain_sprint_per_block", 0.35);
        } else if (player.isSwimming()) {
            drain = plugin.getConfig().getDouble("stamina.drain_swim_per_block", 0.3);
        }
        if (drain <= 0.0) {
            return;
        }
        // An already exhausted player is stopped silently, so the message below is sent only on
        // the move that crosses zero.
        if (profile.getStamina() <= 0.0) {
            stopSprint(player);
            return;
        }
        profile.setStamina(profile.getStamina() - drain * distance);
        if (profile.getStamina() <= 0.0) {
            stopSprint(player);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_stamina_exhausted"));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent event) {
        // Only the start of a sprint is checked; stopping always passes.
        if (!event.isSprinting()) {
            return;
        }
        Player player = event.getPlayer();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        refreshMaxStamina(profile);
        // The threshold is inclusive, so a player at exactly 5.0 stamina is refused.
        if (profile.getStamina() <= 5.0) {
            event.setCancelled(true);
            stopSprint(player);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_stamina_low"));
        }
    }

    /**
     * Max stamina is 100 + level × bonus; level 4 with the default 5.0 gives 120.
     */
    private void refreshMaxStamina(PlayerProfile profile) {
        int staminaPoolLevel = plugin.getDataManager().getClampedSkillLevel(profile, "STAMINA_POOL");
        double staminaBonusPer = plugin.getConfig().getDouble("skills.stamina_pool_bonus_per_level", 5.0);
        profile.setMaxStamina(BASE_STAMINA + staminaPoolLevel * staminaBonusPer);
    }

    private static void stopSprint(Player player) {
        if (player.isSprinting()) {
            player.setSprinting(false);
        }
    }

    /**
     * Distance in the X/Z plane only; a move of 3 along X and 4 along Z gives 5.
     */
    private static double horizontalDistance(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
