/*
 * Runs zombie invasions: a repeating timer rolls a configured chance to start one, and each wave
 * spawns zombies near players. After a wave spawns, a poller checks every 100 ticks whether all
 * tracked zombies are gone, then advances to the next wave until max_waves is passed. An admin
 * start can lock the invasion to one world and schedules an automatic end. The fields active,
 * wave, spawnedZombies and the admin world and task are shared by all these paths, and endInvasion
 * resets them.
 */
package org.example.prommo.survival;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.TextUtil;
import org.jetbrains.annotations.Nullable;

public class InvasionManager extends AbstractPrommoManager {
    private final Random random = new Random();
    private boolean active = false;
    private int wave = 0;
    /**
     * Tracked so the poller can tell when a wave is cleared and so endInvasion can remove
     * leftovers.
     */
    private final List<Zombie> spawnedZombies = new ArrayList<>();
    /**
     * When set, only this world's players take part, and an empty world does not end the invasion.
     */
    @Nullable
    private World adminLockedWorld = null;
    @Nullable
    private BukkitTask adminEndTask = null;

    @Nullable
    private BukkitTask invasionCheckTask;

    public InvasionManager(ProMMOPlugin plugin) {
        super(plugin);
        // The check timer starts as soon as the manager is built.
        startInvasionTimer();
    }

    private void startInvasionTimer() {
        // Cancelling the old task first keeps a reload from stacking several timers.
        if (invasionCheckTask != null) {
            invasionCheckTask.cancel();
            invasionCheckTask = null;
        }
        // The default of 72000 ticks is one hour at 20 ticks per second; values below 1 are raised
        // to 1 so the period stays positive.
        long interval = plugin.getConfig().getLong("invasion.check_interval_ticks", 72000L);
        if (interval < 1L) {
            interval = 1L;
        }
        invasionCheckTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Skips the roll when invasions are disabled, one is already running, or nobody is
            // online.
            if (!plugin.getConfig().getBoolean("invasion.enabled", true) || active || Bukkit.getOnlinePlayers().size() <= 0) {
                return;
            }
            double chance = plugin.getConfig().getDouble("invasion.chance", 0.12);
            // With the default chance of 0.12, each check has a 12% chance to start an invasion.
            if (random.nextDouble() < chance) {
                startInvasion();
            }
        }, interval, interval);
    }

    public void reloadSchedule() {
        startInvasionTimer();
    }

    public void startInvasion() {
        if (active) return;
        // A normal start clears any world lock, so it involves every online player.
        adminLockedWorld = null;
        active = true;
        wave = 1;
        broadcastToPermitted("invasion_start", null);
        runWave();
    }

    /**
     * Ręczne uruchomienie (admin) ograniczone do podanego świata;
     * kończy się automatycznie po {@code durationMinutes}.
     */
    public void startAdminInvasion(World world, int durationMinutes) {
        if (!plugin.getConfig().getBoolean("invasion.enabled", true)) {
            return;
        }
        if (durationMinutes < 1) {
            durationMinutes = 1;
        }
        // A running invasion is ended without success, so no end message is sent and its zombies
        // are removed before the new one starts.
        if (active) {
            endInvasion(false);
        }
        cancelAdminEndTask();
        adminLockedWorld = world;
        active = true;
        wave = 1;
        broadcastToPermitted("invasion_start", null);
        // Widening to long before multiplying avoids int overflow; 5 minutes gives 5 × 60 × 20 =
        // 6000 ticks.
        long ticks = (long) durationMinutes * 60L * 20L;
        adminEndTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Clearing the field first means a later cancelAdminEndTask does not try to cancel
            // this finished task.
            adminEndTask = null;
            if (active) {
                endInvasion(true);
            }
        }, ticks);
        runWave();
    }

    private void cancelAdminEndTask() {
        if (adminEndTask != null) {
            adminEndTask.cancel();
            adminEndTask = null;
        }
    }

    private List<Player> getPlayersForInvasion() {
        if (adminLockedWorld != null) {
            // A copy is returned so later changes to the world's or server's player list do not
            // affect this wave.
            return new ArrayList<>(adminLockedWorld.getPlayers());
        }
        return new ArrayList<>(Bukkit.getOnlinePlayers());
    }

    private void runWave() {
        if (!active) return;

        int maxWaves = plugin.getConfig().getInt("invasion.max_waves", 3);
        // With the default of 3, waves 1 to 3 run and reaching wave 4 ends the invasion as a
        // success.
        if (wave > maxWaves) {
            endInvasion(true);
            return;
        }

        broadcastToPermitted("invasion_wave", String.valueOf(wave));

        int baseZombies = plugin.getConfig().getInt("invasion.base_zombies", 4);
        int zombiesPerWave = plugin.getConfig().getInt("invasion.zombies_per_wave", 2);
        // With the defaults, wave 2 gives 4 + 2 × 2 = 8 zombies; a cap of 0 or less disables the
        // limit.
        int count = baseZombies + wave * zombiesPerWave;
        int cap = plugin.getConfig().getInt("invasion.max_zombies_total", 20);
        if (cap > 0) {
            count = Math.min(count, cap);
        }

        List<Player> online = getPlayersForInvasion();
        // A server-wide invasion with nobody online ends without success, while an admin-locked
        // one continues and spawns at the world spawn.
        if (online.isEmpty() && adminLockedWorld == null) {
            endInvasion(false);
            return;
        }

        String mode = plugin.getConfig().getString("invasion.spawn_mode", "single_center");
        // In per_player mode every listed player gets the full count, so the total is count times
        // the number of players.
        if ("per_player".equalsIgnoreCase(mode)) {
            if (online.isEmpty()) {
                Location fallback = adminLockedWorld != null
                        ? adminLockedWorld.getSpawnLocation()
                        : Bukkit.getWorlds().get(0).getSpawnLocation();
                spawnZombiesAround(fallback, null, count);
            } else {
                for (Player player : online) {
                    spawnZombiesAround(player.getLocation(), player, count);
                }
            }
        } else {
            if (!online.isEmpty()) {
                // In the default mode one random player is the centre for the whole wave.
                Player center = online.get(random.nextInt(online.size()));
                spawnZombiesAround(center.getLocation(), center, count);
            } else {
                Location fallback = adminLockedWorld != null
                        ? adminLockedWorld.getSpawnLocation()
                        : Bukkit.getWorlds().get(0).getSpawnLocation();
                spawnZombiesAround(fallback, null, count);
            }
        }

        // Polls every 100 ticks (5 seconds), starting after the first 100. Once all tracked
        // zombies are dead or invalid it advances the wave and cancels itself, because runWave
        // creates a new poller for the next wave.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!active) {
                    cancel();
                    return;
                }
                spawnedZombies.removeIf(z -> !z.isValid() || z.isDead());
                if (spawnedZombies.isEmpty()) {
                    wave++;
                    runWave();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 100L, 100L);
    }

    /**
     * nameLocaleSource picks the locale for the zombie name; with null the default locale is used.
     */
    private void spawnZombiesAround(Location loc, @Nullable Player nameLocaleSource, int count) {
        World world = loc.getWorld();
        if (world == null) return;

        int minDist = plugin.getConfig().getInt("invasion.spawn_distance_min", 15);
        int maxDist = plugin.getConfig().getInt("invasion.spawn_distance_max", 25);
        String nameTemplate = nameLocaleSource != null
                ? plugin.getLocaleManager().get(nameLocaleSource, "invasion_zombie_name")
                : plugin.getLocaleManager().getDefault("invasion_zombie_name");

        List<Player> inWorld = world.getPlayers();
        // One target is picked per call among the players in that world, so every zombie from this
        // call chases the same player, who may not be the centre player.
        Player targetPick = inWorld.isEmpty() ? null : inWorld.get(random.nextInt(inWorld.size()));

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // Distance is uniform between min and max; with 15 and 25, zombies appear 15 to 25
            // blocks away in a random direction.
            double distance = minDist + random.nextDouble() * (maxDist - minDist);

            double x = loc.getX() + Math.cos(angle) * distance;
            double z = loc.getZ() + Math.sin(angle) * distance;

            // The int casts truncate toward zero, and the zombie is placed one block above the
            // highest block at that column.
            Location spawnLoc = world.getHighestBlockAt((int) x, (int) z).getLocation().add(0, 1, 0);
            Zombie zombie = (Zombie) world.spawnEntity(spawnLoc, EntityType.ZOMBIE);

            // The name uses the %wave% placeholder, while broadcast messages use {wave}.
            String zName = nameTemplate.replace("%wave%", String.valueOf(wave));
            TextUtil.applyEntityName(zombie, zName);
            zombie.setCustomNameVisible(true);
            // Non-persistent zombies are not saved with the chunk, so they do not stay behind
            // after it unloads.
            zombie.setPersistent(false);

            if (targetPick != null) {
                zombie.setTarget(targetPick);
            }

            applyInvasionZombieStats(zombie);
            spawnedZombies.add(zombie);
        }
    }

    /**
     * success only decides whether the end message is broadcast; cleanup happens either way.
     */
    private void endInvasion(boolean success) {
        cancelAdminEndTask();
        adminLockedWorld = null;
        active = false;
        if (success) {
            broadcastToPermitted("invasion_end", null);
        }
        spawnedZombies.forEach(z -> {
            if (z.isValid()) z.remove();
        });
        spawnedZombies.clear();
    }

    /** Komunikat wyłącznie do graczy majacych {@code prommo.use}. */
    private void broadcastToPermitted(String messageKey, @Nullable String waveReplacement) {
        // Messages are parsed with '&' colour codes.
        LegacyComponentSerializer ser = LegacyComponentSerializer.legacyAmpersand();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.hasPermission("prommo.use")) {
                continue;
            }
            String raw = plugin.getLocaleManager().get(p, messageKey);
            if (waveReplacement != null) {
                raw = raw.replace("{wave}", waveReplacement);
            }
            p.sendMessage(ser.deserialize(raw));
        }
    }

    /**
     * Konfigurowalne statystyki zombie fali: {@code invasion.zombie_max_health} (HP) i
     * {@code invasion.zombie_attack_damage_multiplier} (mnożnik od bazowego ataku mobu).
     */
    private void applyInvasionZombieStats(Zombie zombie) {
        // Max health is set before the current health so the zombie starts at full health; values
        // of 0 or less keep the default.
        double maxHp = plugin.getConfig().getDouble("invasion.zombie_max_health", 20.0);
        if (maxHp > 0) {
            AttributeInstance hpAttr = zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (hpAttr != null) {
                hpAttr.setBaseValue(maxHp);
                zombie.setHealth(maxHp);
            }
        }
        double dmgMul = plugin.getConfig().getDouble("invasion.zombie_attack_damage_multiplier", 1.0);
        // A multiplier of exactly 1.0 or of 0 or less leaves attack damage unchanged; otherwise it
        // scales the base, so a base of 3.0 with 1.5 gives 4.5.
        if (dmgMul > 0 && dmgMul != 1.0) {
            AttributeInstance dmgAttr = zombie.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (dmgAttr != null) {
                dmgAttr.setBaseValue(dmgAttr.getBaseValue() * dmgMul);
            }
        }
    }
}
