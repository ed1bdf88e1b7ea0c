/*
 * Sends a player to the configured city or farming world, in one of two modes chosen by config. In
 * Bukkit mode it resolves a loaded world, picks a saved spawn block or the world's default spawn,
 * and teleports on the next scheduler tick. In command mode it builds a Multiverse portal or world
 * command and has the player run it. Every world or portal name must first pass the character
 * whitelist. Each step that fails sends the player a locale message and stops.
 */
package org.example.prommo.world;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

/** Shared city / farm teleport. */
public final class CityFarmTeleport {

    private CityFarmTeleport() {}

    /** Whitelist for world / portal names passed to Multiverse or Bukkit lookup. */
    public static boolean isSafeMultiverseToken(String s) {
        // Allows only ASCII letters, digits, underscore, dot and hyphen, and rejects null or blank
        // input. For example, "world_nether" passes, while "my world" fails on its space.
        return s != null && !s.isBlank() && s.matches("[A-Za-z0-9_.-]+");
    }

    /**
     * Checks run in this order: the feature switch, then the farm permission, then the optional
     * inventory close, and finally the choice of mode. Every failure returns after sending a
     * message.
     */
    public static void teleport(ProMMOPlugin plugin, Player player, boolean toCity, boolean closeInventoryFirst) {
        if (!plugin.getConfig().getBoolean("world-teleport.enabled", true)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_world_tp_disabled"));
            return;
        }

        // Only farm trips are gated here; a city teleport needs no permission in this method.
        if (!toCity && !player.hasPermission("prommo.teleport.farm") && !player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_command_no_permission"));
            return;
        }

        if (closeInventoryFirst) {
            player.closeInventory();
        }

        // When this is true (the default), the Multiverse command path below is never reached.
        if (plugin.getConfig().getBoolean("world-teleport.use-bukkit-teleport", true)) {
            String worldName = resolveWorldName(plugin, toCity);
            if (worldName.isEmpty()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_api_needs_world"));
                return;
            }
            if (!isSafeMultiverseToken(worldName)) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_invalid_name"));
                return;
            }
            // Only worlds that are already loaded are used; this path never loads or creates a
            // world.
            World w = Bukkit.getWorld(worldName);
            if (w == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_world_not_loaded")
                        .replace("%world%", worldName));
                return;
            }
            Location dest = resolveBukkitSpawn(plugin, w, toCity);
            // Reads the spawn block a second time, only to decide whether the message should say a
            // saved spawn was used.
            String doneKey = usesSavedBukkitSpawn(plugin, w, toCity)
                    ? "msg_admin_world_tp_api_done_custom"
                    : "msg_admin_world_tp_api_done";
            // The teleport runs in a later task, so the player may have left by then; the online
            // check covers that. The confirmation below is sent right away, before the teleport
            // has happened.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                player.teleport(dest);
            });
            player.sendMessage(
                    plugin.getLocaleManager().get(player, doneKey).replace("%world%", worldName));
            return;
        }

        String portal = resolvePortalOrWorld(plugin, toCity);
        if (portal == null || portal.isBlank()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_not_configured"));
            return;
        }
        if (!isSafeMultiverseToken(portal)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_invalid_name"));
            return;
        }

        String portalKey = toCity ? "world-teleport.city-portal" : "world-teleport.farming-portal";
        String configuredPortal = plugin.getConfig().getString(portalKey, "");
        // Portal mode needs a non-blank portal key as well as the flag. For example, city-portal
        // "gate" gives "mvp tp gate".
        boolean usePortals = plugin.getConfig().getBoolean("world-teleport.use-multiverse-portals", true)
                && configuredPortal != null && !configuredPortal.isBlank();
        String cmd = usePortals ? "mvp tp " + portal : "mvtp " + portal;
        // The command runs as the player, so the player's own permissions decide whether
        // Multiverse accepts it.
        Bukkit.getScheduler().runTask(plugin, () -> player.performCommand(cmd));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_ran").replace("%cmd%", cmd));
    }

    private static String resolveWorldName(ProMMOPlugin plugin, boolean city) {
        String worldKey = city ? "world-teleport.city-world" : "world-teleport.farming-world";
        String w = plugin.getConfig().getString(worldKey, "");
        // A missing value becomes the empty string, which the caller reports as "needs world".
        return w == null ? "" : w.trim();
    }

    /** Portal label for mvp/mvtp, else world name for mvtp. */
    private static String resolvePortalOrWorld(ProMMOPlugin plugin, boolean city) {
        String portalKey = city ? "world-teleport.city-portal" : "world-teleport.farming-portal";
        String worldKey = city ? "world-teleport.city-world" : "world-teleport.farming-world";
        String p = plugin.getConfig().getString(portalKey, "");
        // A blank portal falls through to the world name, e.g. city-portal "" and city-world
        // "town" gives "mvtp town".
        if (p != null && !p.isBlank()) {
            return p.trim();
        }
        String w = plugin.getConfig().getString(worldKey, "");
        return w == null ? "" : w.trim();
    }

    /**
     * If the config has a complete spawn block whose {@code world} matches {@code targetWorld},
     * use it. Invalid or mismatched config falls back to the world default spawn.
     */
    private static Location resolveBukkitSpawn(ProMMOPlugin plugin, World targetWorld, boolean toCity) {
        String base = toCity ? "world-teleport.city-spawn" : "world-teleport.farming-spawn";
        Location fromPrimitives = readPrimitiveSpawn(plugin.getConfig(), base, targetWorld);
        if (fromPrimitives != null) {
            return fromPrimitives;
        }
        return targetWorld.getSpawnLocation();
    }

    /**
     * Gives the same answer as whether resolveBukkitSpawn returned the saved block rather than the
     * world default.
     */
    private static boolean usesSavedBukkitSpawn(ProMMOPlugin plugin, World targetWorld, boolean toCity) {
        String base = toCity ? "world-teleport.city-spawn" : "world-teleport.farming-spawn";
        return readPrimitiveSpawn(plugin.getConfig(), base, targetWorld) != null;
    }

    /** Reads {@code X.world}, {@code X.x}, … Returns null if missing, wrong world, or incomplete. */
    private static Location readPrimitiveSpawn(FileConfiguration cfg, String base, World targetWorld) {
        String worldName = cfg.getString(base + ".world", "");
        if (worldName == null || worldName.isBlank()) {
            return null;
        }
        // The comparison is made after trimming and is case-sensitive: a block saved for "Farm" is
        // ignored when the target world is "farm".
        if (!worldName.trim().equals(targetWorld.getName())) {
            return null;
        }
        // All three coordinates are required. For example, x and y without z makes this return
        // null, and the world default spawn is used instead.
        if (!cfg.contains(base + ".x")
                || !cfg.contains(base + ".y")
                || !cfg.contains(base + ".z")) {
            return null;
        }
        double x = cfg.getDouble(base + ".x");
        double y = cfg.getDouble(base + ".y");
        double z = cfg.getDouble(base + ".z");
        // Yaw and pitch are optional and default to 0.
        float yaw = (float) cfg.getDouble(base + ".yaw", 0.0);
        float pitch = (float) cfg.getDouble(base + ".pitch", 0.0);
        return new Location(targetWorld, x, y, z, yaw, pitch);
    }
}
