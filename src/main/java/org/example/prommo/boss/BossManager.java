package org.example.prommo.boss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.TextUtil;

/**
 * Spawns bosses. A name that MythicMobs knows spawns that Mythic mob; any other name gives a
 * built-in boss: a mob of the given type with a visible name, health 200 and attack damage 10
 * times the difficulty, and the boss name in its persistent data. Players who hit a built-in
 * boss see its health in a boss bar while it lives; its death by a player's hand is announced to
 * everyone online.
 */
public class BossManager extends AbstractPrommoManager implements Listener {

    /** Health and attack damage of a built-in boss at difficulty 1.0. */
    private static final double BOSS_HEALTH = 200.0;
    /**
     * Both this and BOSS_HEALTH are multiplied by difficulty: at 1.5 a boss gets 300 health and 15
     * attack damage.
     */
    private static final double BOSS_DAMAGE = 10.0;

    /**
     * Marks built-in bosses. Mythic mobs spawned here never get it, so they show no bar and their
     * deaths are not announced here.
     */
    private final NamespacedKey bossKey;
    /** Boss bars of built-in bosses that players have hit, by entity id; main thread only. */
    private final Map<UUID, ActiveBoss> activeBosses = new HashMap<>();

    /**
     * The bar timer starts with the manager and runs every 20 ticks, first after 20 ticks.
     */
    public BossManager(ProMMOPlugin plugin) {
        super(plugin);
        this.bossKey = new NamespacedKey(plugin, "boss_name");
        // Once a second the bars follow regeneration and are dropped for bosses that were removed
        // or unloaded without dying.
        Bukkit.getScheduler().runTaskTimer(plugin, this::refreshBars, 20L, 20L);
    }

    /** Spawns a boss at difficulty 1.0 and announces it. */
    public void spawnBoss(Location loc, String name, EntityType type) {
        spawnBoss(loc, name, type, 1.0);
    }

    /** Spawns a boss with the given difficulty multiplier and announces it. */
    public void spawnBoss(Location loc, String name, EntityType type, double difficulty) {
        spawnBoss(loc, name, type, difficulty, true);
    }

    /**
     * Spawns a boss. Safe to call off the main thread (e.g. from a {@code getChunkAtAsync}
     * callback): the spawn is then moved to the main thread.
     *
     * @param announce whether every online player is told that the boss appeared; the world
     *                 generation callers pass false, so bosses placed while chunks are generated
     *                 spawn silently
     */
    public void spawnBoss(Location loc, String name, EntityType type, double difficulty, boolean announce) {
        // Re-runs with the same arguments on the main thread, where entities may be spawned.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> spawnBoss(loc, name, type, difficulty, announce));
            return;
        }
        // Without a world nothing is spawned and nothing is announced.
        if (loc.getWorld() == null) {
            return;
        }
        // spawnMythicMob returns null when MythicMobs is absent or does not know the name.
        if (plugin.getMythicIntegrationManager().spawnMythicMob(name, loc) == null) {
            spawnBuiltInBoss(loc, name, type, difficulty);
        }
        // The announcement goes out for Mythic and built-in bosses alike, with the name as passed.
        if (announce) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(plugin.getLocaleManager().get(p, "msg_boss_spawned")
                        .replace("%boss%", name)
                        .replace("%world%", loc.getWorld().getName()));
            }
        }
    }

    private void spawnBuiltInBoss(Location loc, String name, EntityType type, double difficulty) {
        Entity entity = loc.getWorld().spawnEntity(loc, type);
        // Shown in red bold; the stored name below has no colour codes and is the one used in
        // messages.
        TextUtil.applyEntityName(entity, "§c§l" + name);
        entity.setCustomNameVisible(true);
        entity.getPersistentDataContainer().set(bossKey, PersistentDataType.STRING, name);
        // A non-living entity keeps its name and marker, but gets no health or damage change and
        // never shows a bar.
        if (!(entity instanceof LivingEntity boss)) {
            return;
        }
        // The max health base must be raised before setHealth, because health cannot exceed the
        // maximum.
        AttributeInstance maxHealth = boss.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth != null) {
            double health = BOSS_HEALTH * difficulty;
            // Base value, so any modifiers the mob has still apply on top.
            maxHealth.setBaseValue(health);
            boss.setHealth(health);
        }
        // Mobs without an attack damage attribute keep their own way of hurting players.
        AttributeInstance attack = boss.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (attack != null) {
            attack.setBaseValue(BOSS_DAMAGE * difficulty);
        }
    }

    /**
     * MONITOR with ignoreCancelled only watches hits that go through and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity boss)) {
            return;
        }
        String name = boss.getPersistentDataContainer().get(bossKey, PersistentDataType.STRING);
        if (name == null) {
            return;
        }
        Player attacker = attackingPlayer(event.getDamager());
        if (attacker == null) {
            return;
        }
        // The bar is created on the first player hit, and later attackers join that same bar.
        ActiveBoss active = activeBosses.computeIfAbsent(boss.getUniqueId(), id -> new ActiveBoss(boss,
                plugin.getServer().createBossBar("§c§l" + name, BarColor.RED, BarStyle.SOLID)));
        // Attackers keep seeing the bar until the boss dies or is dropped by refreshBars.
        active.bar().addPlayer(attacker);
        // The event fires before the damage is applied, so the bar shows the health left after it.
        setProgress(active, boss.getHealth() - event.getFinalDamage());
    }

    @EventHandler
    public void onBossDeath(EntityDeathEvent event) {
        LivingEntity boss = event.getEntity();
        String name = boss.getPersistentDataContainer().get(bossKey, PersistentDataType.STRING);
        if (name == null) {
            return;
        }
        ActiveBoss active = activeBosses.remove(boss.getUniqueId());
        if (active != null) {
            active.bar().removeAll();
        }
        // Set only when a player dealt the killing blow.
        Player killer = boss.getKiller();
        // Deaths without a player killer (fire, fall, other mobs) pass without an announcement.
        if (killer == null) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(plugin.getLocaleManager().get(p, "msg_boss_defeated")
                    .replace("%boss%", name)
                    .replace("%player%", killer.getName()));
        }
    }

    private void refreshBars() {
        Iterator<ActiveBoss> it = activeBosses.values().iterator();
        while (it.hasNext()) {
            ActiveBoss active = it.next();
            // isValid is false for removed or unloaded entities, so their bars are dropped too.
            if (active.entity().isDead() || !active.entity().isValid()) {
                active.bar().removeAll();
                it.remove();
            } else {
                setProgress(active, active.entity().getHealth());
            }
        }
    }

    private static void setProgress(ActiveBoss active, double health) {
        AttributeInstance maxHealth = active.entity().getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Without the attribute the maximum is the health itself, so the bar shows full.
        double max = maxHealth != null ? maxHealth.getValue() : health;
        // Clamped because BossBar rejects progress outside 0..1.
        active.bar().setProgress(max > 0 ? Math.max(0.0, Math.min(1.0, health / max)) : 0.0);
    }

    /** The player behind a hit: the damager itself or the shooter of a projectile. */
    private static Player attackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        // Arrows and other projectiles count only when a player shot them; shots from dispensers
        // or mobs give null.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    private record ActiveBoss(LivingEntity entity, BossBar bar) {}
}
