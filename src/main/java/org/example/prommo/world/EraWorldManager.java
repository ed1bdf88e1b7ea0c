/*
 * Makes sure the medieval and modern era worlds exist and moves players into the world that
 * matches their profile's gameplay era. Construction schedules world creation after a delay.
 * Medieval is created first, and modern follows after a further gap, because creation is spread
 * over separate ticks. World names, generator and spawn points come from the era_worlds config
 * section. If creation is refused during startup, it is retried every 20 ticks.
 */
package org.example.prommo.world;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.jetbrains.annotations.Nullable;

public final class EraWorldManager extends AbstractPluginBound {

    public EraWorldManager(ProMMOPlugin plugin) {
        super(plugin);
        // Creation is scheduled, not done in the constructor, so the worlds do not exist as soon
        // as this object is built.
        scheduleEnsureEraWorlds();
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("era_worlds.enabled", true);
    }

    public void ensureEraWorlds() {
        if (!enabled() || !plugin.getConfig().getBoolean("era_worlds.auto_create", true)) {
            return;
        }
        ensureWorld(GameplayEra.MEDIEVAL);
        // Modern is created at least 1 tick after medieval; by default the gap is 120 ticks.
        long gapTicks = Math.max(1L, plugin.getConfig().getLong("era_worlds.second_world_delay_ticks", 120L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The config is checked again inside the task, because it may have changed during the
            // gap.
            if (!enabled() || !plugin.getConfig().getBoolean("era_worlds.auto_create", true)) {
                return;
            }
            ensureWorld(GameplayEra.MODERN);
        }, gapTicks);
    }

    private void scheduleEnsureEraWorlds() {
        if (!enabled() || !plugin.getConfig().getBoolean("era_worlds.auto_create", true)) {
            return;
        }
        // By default the delay is 40 ticks, and it is never less than 1.
        long initialDelay = Math.max(1L, plugin.getConfig().getLong("era_worlds.auto_create_delay_ticks", 40L));
        Bukkit.getScheduler().runTaskLater(plugin, this::ensureEraWorlds, initialDelay);
    }

    public boolean teleportToEraWorld(Player player, PlayerProfile profile, String reason) {
        // Returns false without teleporting when the feature is off, the player is gone or null,
        // or the profile is missing or not yet initialized.
        if (!enabled() || player == null || !player.isOnline() || profile == null || !profile.isInitialized()) {
            return false;
        }
        Location target = resolveSpawn(profile.getGameplayEra(), player.getLocation());
        if (target == null || target.getWorld() == null) {
            return false;
        }
        // A player who is already in the era world is not moved, and the method returns false.
        if (player.getWorld().equals(target.getWorld())) {
            return false;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.teleport(target);
            }
        });
        // The log line is written when the teleport is scheduled, before it actually runs.
        logFine("Teleported " + player.getName() + " to " + profile.getGameplayEra() + " world (" + reason + ")");
        return true;
    }

    @Nullable
    public Location resolveSpawn(GameplayEra era, @Nullable Location fallback) {
        // May create the world as a side effect. If the world cannot be had, the caller's fallback
        // location is returned unchanged.
        World world = ensureWorld(era);
        if (world == null) {
            return fallback;
        }
        String section = sectionName(era);
        Location configured = plugin.getConfig().getLocation("era_worlds." + section + ".spawn");
        // A saved spawn is used only when it points at this same world; otherwise the world's
        // default spawn is used.
        if (configured != null && configured.getWorld() != null && configured.getWorld().equals(world)) {
            // The clone keeps callers from changing the location held by the config.
            return configured.clone();
        }
        return world.getSpawnLocation();
    }

    @Nullable
    public World ensureWorld(GameplayEra era) {
        String worldName = worldName(era);
        if (worldName.isBlank()) {
            return null;
        }
        World existing = Bukkit.getWorld(worldName);
        if (existing != null) {
            return existing;
        }
        // An existing world is returned even when auto-create is off; only creating a new one is
        // blocked.
        if (!plugin.getConfig().getBoolean("era_worlds.auto_create", true)) {
            return null;
        }

        WorldCreator creator = new WorldCreator(worldName);
        String generator = plugin.getConfig().getString("era_worlds.generator", "ProMMO:city");
        if (generator != null && !generator.isBlank()) {
            creator.generator(generator.trim());
        }
        creator.generateStructures(plugin.getConfig().getBoolean("worldgen.vanilla_structures", false));
        World created;
        try {
            created = creator.createWorld();
        } catch (IllegalStateException ex) {
            logWarning("Era world '" + worldName + "' cannot be created during server startup; retrying after startup.");
            // The retry calls this method again, so a refusal that keeps happening schedules
            // another attempt every 20 ticks. The caller still gets null for this call.
            Bukkit.getScheduler().runTaskLater(plugin, () -> ensureWorld(era), 20L);
            return null;
        }
        if (created == null) {
            logWarning("Could not create era world '" + worldName + "' for " + era);
        } else {
            logFine("Ensured era world '" + worldName + "' for " + era);
        }
        return created;
    }

    private String worldName(GameplayEra era) {
        // A missing key falls back to "modern" or "medieval", and the value is trimmed. A value
        // that is blank after trimming makes ensureWorld return null.
        String fallback = era == GameplayEra.MODERN ? "modern" : "medieval";
        String raw = plugin.getConfig().getString("era_worlds." + sectionName(era) + ".world", fallback);
        return raw == null ? fallback : raw.trim();
    }

    private static String sectionName(GameplayEra era) {
        // Only MODERN maps to "modern"; every other era uses the "medieval" section.
        return era == GameplayEra.MODERN
                ? GameplayEra.MODERN.name().toLowerCase(Locale.ROOT)
                : GameplayEra.MEDIEVAL.name().toLowerCase(Locale.ROOT);
    }
}
