package org.example.prommo.combat;

import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerClass;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Race;
import org.example.prommo.party.PartyManager;
import org.example.prommo.util.PrommoCompat;
import org.example.prommo.world.ProMMOWorldGenChunkGenerator;
import org.jetbrains.annotations.Nullable;

/**
 * Applies combat bonuses and hooks.
 */
@SuppressWarnings("deprecation")
public class CombatManager18 extends AbstractPrommoManager implements Listener {
    public CombatManager18(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Mirrors onJoin for players already online, so changed config values take effect without a
     * rejoin.
     */
    public void reloadAfterConfigReload() {
        double attackSpeed = plugin.getConfig().getDouble("combat.attack_speed_override", 1024.0D);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            AttributeInstance as = player.getAttribute(Attribute.GENERIC_ATTACK_SPEED);
            if (as != null) {
                as.setBaseValue(attackSpeed);
            }
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            if (profile.isInitialized()) {
                applyAttributes(player, profile);
                plugin.getMythicIntegrationManager().syncStats(player, profile);
            }
        }
    }

    /**
     * LOWEST priority cancels safe-zone damage before other handlers see it; onDamage ignores
     * cancelled events, so no combat skills fire in the zone.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSafeZoneDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player)event.getEntity();
        if (!plugin.getConfig().getBoolean("combat.dungeon_safe_zone.enabled", true)) {
            return;
        }
        if (isInsideDungeonSafeZone(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSafeZoneMove(PlayerMoveEvent event) {
        // Skips moves within the same block so the safe-zone check runs only when the player
        // crosses a block boundary.
        if (!event.hasChangedBlock()) {
            return;
        }
        Player player = event.getPlayer();
        if (!(player.getWorld().getGenerator() instanceof ProMMOWorldGenChunkGenerator)) {
            return;
        }
        if (player.getWorld().getEnvironment() != World.Environment.NORMAL) {
            return;
        }
        // The message is sent only on entry, when the new location is inside and the previous one
        // was not, so standing inside does not repeat it.
        if (isInsideDungeonSafeZone(event.getTo()) && !isInsideDungeonSafeZone(event.getFrom())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_safe_zone"));
        }
    }

    private boolean isInsideDungeonSafeZone(Player player) {
        if (!(player.getWorld().getGenerator() instanceof ProMMOWorldGenChunkGenerator)) {
            return false;
        }
        if (player.getWorld().getEnvironment() != World.Environment.NORMAL) {
            return false;
        }
        return isInsideDungeonSafeZone(player.getLocation());
    }

    /**
     * Uses horizontal distance only, so the zone is a vertical cylinder around world spawn; a
     * radius of zero or less disables it.
     */
    private boolean isInsideDungeonSafeZone(Location loc) {
        Location spawn = loc.getWorld().getSpawnLocation();
        double radius = plugin.getConfig().getDouble("combat.dungeon_safe_zone.radius", 12.0D);
        if (radius <= 0.0D) {
            return false;
        }
        double dx = loc.getX() - spawn.getX();
        double dz = loc.getZ() - spawn.getZ();
        // Squared distances avoid a square root, e.g. radius 12 covers dx 9 and dz 7, since 81 +
        // 49 = 130 <= 144.
        return (dx * dx + dz * dz <= radius * radius);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        AttributeInstance attackSpeed = player.getAttribute(Attribute.GENERIC_ATTACK_SPEED);
        if (attackSpeed != null) {
            double value = plugin.getConfig().getDouble("combat.attack_speed_override", 1024.0D);
            attackSpeed.setBaseValue(value);
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.isInitialized()) {
            applyAttributes(player, profile);
            plugin.getMythicIntegrationManager().syncStats(player, profile);
        }
    }

    /**
     * Base 100 plus class bonus plus intelligence, e.g. intelligence 25 at 3.2 per level with no
     * class bonus gives 180.
     */
    public double computeMaxMana(PlayerProfile profile) {
        PlayerClass clazz = plugin.getDataManager().getClass(profile.getClazz());
        double classManaBonus = (clazz != null) ? clazz.getManaBonus() : 0.0D;
        double intManaPer = plugin.getConfig().getDouble("combat.skills.intelligence_max_mana_per_level", 3.2D);
        int intelligenceLevel = plugin.getDataManager().getClampedSkillLevel(profile, "INTELLIGENCE");
        return 100.0D + classManaBonus + intelligenceLevel * intManaPer;
    }

    public void applyAttributes(Player player, PlayerProfile profile) {
        try {
            Race race = plugin.getDataManager().getRace(profile.getRace());
            PlayerClass clazz = plugin.getDataManager().getClass(profile.getClazz());
            if (race == null || clazz == null) {
                return;
            }
            int staminaPoolLevel = plugin.getDataManager().getClampedSkillLevel(profile, "STAMINA_POOL");
            double staminaBonusPer = plugin.getConfig().getDouble("skills.stamina_pool_bonus_per_level", 5.0D);
            // Max stamina is 100 plus the per-level bonus, e.g. level 10 at 5.0 gives 150.
            profile.setMaxStamina(100.0D + staminaPoolLevel * staminaBonusPer);
            double maxMana = computeMaxMana(profile);
            // Mana above the new cap is cut down, but mana below it is left as is.
            if (profile.getMana() > maxMana) {
                profile.setMana(maxMana);
            }
            double totalHealth = race.getBaseHealth() + clazz.getHealthBonus();
            // Integer division grants 2 health per full 5 character levels, e.g. level 14 gives 4.
            totalHealth += (profile.getLevel() / 5) * 2.0D;
            double endHp = plugin.getConfig().getDouble("combat.skills.endurance_hp_per_level", 0.65D);
            totalHealth += plugin.getDataManager().getClampedSkillLevel(profile, "ENDURANCE") * endHp;
            AttributeInstance hpAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (hpAttr != null) {
                hpAttr.setBaseValue(totalHealth);
                // Current health is lowered after the max-health base changes so it never sits
                // above the new total.
                if (player.getHealth() > totalHealth) {
                    player.setHealth(totalHealth);
                }
            }
            AttributeInstance speedAttr = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
            if (speedAttr != null) {
                double baseSpeed = race.getSpeed();
                double agPer = plugin.getConfig().getDouble("skills.movement.agility_speed_per_level", 0.00055D);
                double spPer = plugin.getConfig().getDouble("skills.movement.speed_skill_speed_per_level", 0.00055D);
                baseSpeed += plugin.getDataManager().getClampedSkillLevel(profile, "AGILITY") * agPer;
                baseSpeed += plugin.getDataManager().getClampedSkillLevel(profile, "SPEED") * spPer;
                speedAttr.setBaseValue(baseSpeed);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not apply attributes for " + player.getName(), e);
        }
    }

    /**
     * Resolves the player responsible for an outgoing hit: direct melee, or arrow / other projectile shot by a player.
     */
    @Nullable
    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player) {
            return (Player) damager;
        }
        if (damager instanceof Projectile) {
            ProjectileSource src = ((Projectile) damager).getShooter();
            if (src instanceof Player) {
                return (Player) src;
            }
        }
        return null;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Player attacker = resolveAttackingPlayer(event.getDamager());
        // Arrows and other projectiles resolve to their shooter, so a player hit by their own
        // arrow is treated as a self-hit and gets no attacker bonuses; victim skills still run
        // below.
        boolean selfHit = attacker != null && event.getEntity() instanceof Player && ((Player) event.getEntity()).equals(attacker);
        if (attacker != null && !selfHit) {
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(attacker.getUniqueId());
            if (profile.isInitialized()) {
                // Attacker skills run before the race and class factor, so the flat archery and
                // strength bonuses and the crit multiplier are all scaled by that factor
                // afterwards.
                handleAttackerSkills(event, attacker, profile);
                applyRaceClassOutgoingDamage(event, attacker, profile);
            }
        }
        // Victim skills run for any damaging entity, not only players, and after the attacker's
        // changes, so reductions apply to the already boosted damage.
        if (event.getEntity() instanceof Player) {
            handleVictimSkills(event, (Player)event.getEntity());
        }
    }

    private void applyRaceClassOutgoingDamage(EntityDamageByEntityEvent event, Player attacker, PlayerProfile profile) {
        try {
            Race race = plugin.getDataManager().getRace(profile.getRace());
            PlayerClass clazz = plugin.getDataManager().getClass(profile.getClazz());
            if (race == null || clazz == null) {
                return;
            }
            double raceMult = race.getDamageMultiplier();
            double classBonus = clazz.getDamageBonus();
            int rageLevel = plugin.getDataManager().getClampedSkillLevel(profile, "BERSERKER_RAGE");
            if (rageLevel > 0) {
                AttributeInstance maxHp = attacker.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (maxHp != null && maxHp.getValue() > 0.0D) {
                    double healthPercent = attacker.getHealth() / maxHp.getValue();
                    // Rage only adds its bonus below 30% of current max health; the bonus then
                    // passes through class_damage_scale like the rest of the class bonus.
                    if (healthPercent < 0.3D) {
                        classBonus += rageLevel * plugin.getConfig().getDouble("combat.berserker_rage_bonus_per_level", 0.006D);
                    }
                }
            }
            double classScale = plugin.getConfig().getDouble("combat.class_damage_scale", 0.55D);
            // Class bonus is scaled before the race multiplier, e.g. raceMult 1.1, classBonus 0.2
            // and scale 0.55 give 1.1 * 1.11 = 1.221.
            double factor = raceMult * (1.0D + classBonus * classScale);
            double minFactor = plugin.getConfig().getDouble("combat.damage_factor_min", 0.35D);
            double maxFactor = plugin.getConfig().getDouble("combat.damage_factor_max", 2.3D);
            // Clamped into [damage_factor_min, damage_factor_max] so stacked race, class and rage
            // bonuses can never shrink or inflate a hit beyond those bounds.
            factor = Math.max(minFactor, Math.min(maxFactor, factor));
            event.setDamage(event.getDamage() * factor);
        } catch (Exception e) {
            // Failures are logged at FINE and the hit keeps whatever damage it had before this
            // method.
            plugin.getLogger().log(java.util.logging.Level.FINE, "Damage modification for " + attacker.getName(), e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMobDeathCharacterXp(EntityDeathEvent event) {
        // Non-player kills with a player killer give character XP; the party shares it when there
        // is one, otherwise it goes to the killer alone.
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        LivingEntity victim = (LivingEntity)event.getEntity();
        if (victim instanceof Player) {
            return;
        }
        Player killer = victim.getKiller();
        if (killer == null) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(killer.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        int xpAmt = plugin.getConfig().getInt("combat.mob_kill_char_xp", 20);
        // A configured amount of zero or less turns mob-kill XP off.
        if (xpAmt <= 0) {
            return;
        }
        PartyManager.Party party = plugin.getPartyManager().getParty(killer.getUniqueId());
        if (party != null) {
            party.shareXP(killer, xpAmt);
        } else {
            plugin.getLevelManager().addXP(killer, xpAmt);
        }
    }

    private void handleAttackerSkills(EntityDamageByEntityEvent event, Player attacker, PlayerProfile profile) {
        if (event.getDamager() instanceof Arrow) {
            int archeryLevel = plugin.getDataManager().getClampedSkillLevel(profile, "ARCHERY");
            if (archeryLevel > 0) {
                double per = plugin.getConfig().getDouble("combat.skills.archery_damage_per_level", 0.045D);
                event.setDamage(event.getDamage() + archeryLevel * per);
            }
        }
        int strLevel = plugin.getDataManager().getClampedSkillLevel(profile, "STRENGTH");
        if (strLevel > 0) {
            double per = plugin.getConfig().getDouble("combat.skills.strength_bonus_per_level", 0.09D);
            double cap = plugin.getConfig().getDouble("combat.skills.strength_flat_damage_cap", 4.5D);
            // A negative cap in config falls back to the 4.5 default rather than turning the
            // strength bonus into a penalty.
            if (cap < 0.0D) {
                cap = 4.5D;
            }
            event.setDamage(event.getDamage() + Math.min(cap, strLevel * per));
        }
        int critLevel = plugin.getDataManager().getClampedSkillLevel(profile, "CRITICAL");
        double chance = critLevel * plugin.getConfig().getDouble("combat.skills.crit_chance_per_level", 0.0045D);
        if (plugin.getWorldEventManager().isEventActive("critical_strike")) {
            chance += 0.2D;
        }
        // A world event can trigger crits even for players with no crit levels, since the chance
        // alone can be positive.
        if (critLevel > 0 || chance > 0.0D) {
            if (Math.random() < chance) {
                double multiplier = plugin.getConfig().getDouble("combat.skills.crit_multiplier", 1.28D);
                event.setDamage(event.getDamage() * multiplier);
                attacker.sendMessage(plugin.getLocaleManager().get(attacker, "crit_hit"));
                Location eye = attacker.getEyeLocation();
                attacker.getWorld().spawnParticle(Particle.CRIT, eye, 24, 0.35D, 0.25D, 0.35D, 0.12D);
                attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.85F, 1.05F);
            }
        }
        int lifeLevel = plugin.getDataManager().getClampedSkillLevel(profile, "LIFESTEAL");
        double lsChance = lifeLevel * plugin.getConfig().getDouble("combat.skills.lifesteal_chance_per_level", 0.0055D);
        if (plugin.getWorldEventManager().isEventActive("lifesteal_night")) {
            lsChance += 0.15D;
        }
        if (lifeLevel > 0 || lsChance > 0.0D) {
            if (Math.random() < lsChance) {
                double lifestealAmount = plugin.getConfig().getDouble("combat.skills.lifesteal_amount", 0.07D);
                // Lifesteal uses the final damage at this point, before the race and class factor
                // and victim reductions are applied.
                double heal = event.getFinalDamage() * lifestealAmount;
                AttributeInstance maxHealthAttr = attacker.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (maxHealthAttr != null) {
                    // Healing is capped at the attacker's current max health.
                    attacker.setHealth(Math.min(maxHealthAttr.getValue(), attacker.getHealth() + heal));
                }
            }
        }
    }

    private void handleVictimSkills(EntityDamageByEntityEvent event, Player victim) {
        // The victim's profile is used even if it is not initialized.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(victim.getUniqueId());
        int soulBind = plugin.getDataManager().getClampedSkillLevel(profile, "SOUL_BIND");
        // At least 10 mana is needed, but a proc costs only 5.
        if (soulBind > 0 && profile.getMana() >= 10.0D) {
            // Proc chance caps at 45% and reduction at 35%, e.g. level 5 gives 17% chance and 5 *
            // 0.0055 + 0.06 = 8.75% less damage.
            double procChance = Math.min(0.45D, soulBind * plugin.getConfig().getDouble("combat.skills.soul_bind_proc_per_level", 0.034D));
            if (Math.random() < procChance) {
                double reduction = Math.min(0.35D, soulBind * plugin.getConfig().getDouble("combat.skills.soul_bind_reduction_per_level", 0.0055D) + 0.06D);
                event.setDamage(event.getDamage() * (1.0D - reduction));
                profile.setMana(profile.getMana() - 5.0D);
            }
        }
        int parryLevel = plugin.getDataManager().getClampedSkillLevel(profile, "PARRY");
        double parryPer = plugin.getConfig().getDouble("combat.skills.parry_chance_per_level", 0.0042D);
        // A parry halves the damage before toughness and magic resistance, which multiply on top.
        if (parryLevel > 0 && Math.random() < parryLevel * parryPer) {
            event.setDamage(event.getDamage() * 0.5D);
            victim.sendMessage(plugin.getLocaleManager().get(victim, "parry_success"));
            victim.getWorld().spawnParticle(PrommoCompat.PARTICLE_ENCHANT, victim.getLocation().add(0.0D, 1.2D, 0.0D), 16, 0.4D, 0.45D, 0.4D, 0.35D);
            victim.playSound(victim.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.7F, 1.2F);
        }
        int toughLevel = plugin.getDataManager().getClampedSkillLevel(profile, "TOUGHNESS");
        if (toughLevel > 0) {
            double reductionPerLevel = plugin.getConfig().getDouble("combat.skills.toughness_reduction_per_level", 0.0055D);
            // This reduction has no cap, so a high level times the per-level value can reach or
            // pass 100%.
            event.setDamage(event.getDamage() * (1.0D - toughLevel * reductionPerLevel));
        }
        int magResLevel = plugin.getDataManager().getClampedSkillLevel(profile, "MAGIC_RESISTANCE");
        // Magic resistance applies only to MAGIC-cause damage.
        if (magResLevel > 0 && event.getCause() == EntityDamageEvent.DamageCause.MAGIC) {
            double reductionPerLevel = plugin.getConfig().getDouble("combat.skills.magic_resistance_per_level", 0.008D);
            event.setDamage(event.getDamage() * (1.0D - magResLevel * reductionPerLevel));
        }
    }
}
