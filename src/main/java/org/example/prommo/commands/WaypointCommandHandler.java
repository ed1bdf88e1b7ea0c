/*
 * Maps the waypoints subcommands onto the waypoint manager, with each waypoint keyed by the
 * player's UUID and a name taken from args[2]. list prints every stored entry through a localized
 * template, set stores the player's current location, tp teleports to a stored location, and
 * remove deletes one. Any other subaction sends nothing.
 */
package org.example.prommo.commands;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

/**
 * Handles /pm waypoints subcommands.
 */
public final class WaypointCommandHandler {

    private WaypointCommandHandler() {}

    /**
     * @param args the full argument array; {@code args[1]} is the subaction and
     *             {@code args[2]} the waypoint name. Without a subaction, or with
     *             "list", all waypoints of the player are shown.
     */
    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // Giving no subaction behaves the same as list.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_header"));
            // Each entry fills the template with block coordinates, so x=12.7, y=64.0, z=-3.2
            // shows as 12, 64, -4, because getBlockX floors. A location with no world shows
            // "unknown".
            plugin.getWaypointManager().getWaypoints(player.getUniqueId())
                    .forEach((name, loc) -> player.sendMessage(
                    plugin.getLocaleManager().get(player, "msg_waypoint_format")
                            .replace("%name%", name)
                            .replace("%world%", loc.getWorld() != null ? loc.getWorld().getName() : "unknown")
                            .replace("%x%", String.valueOf(loc.getBlockX()))
                            .replace("%y%", String.valueOf(loc.getBlockY()))
                            .replace("%z%", String.valueOf(loc.getBlockZ()))));
        } else if (args[1].equalsIgnoreCase("set")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_set_usage"));
                return;
            }
            // Only args[2] is used as the name, and further words are ignored.
            plugin.getWaypointManager().addWaypoint(player.getUniqueId(), args[2], player.getLocation());
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_set").replace("%name%", args[2]));
        } else if (args[1].equalsIgnoreCase("tp")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_tp_usage"));
                return;
            }
            Location location = plugin.getWaypointManager().getWaypoint(player.getUniqueId(), args[2]);
            // A null location means no waypoint has that name, so no teleport is attempted.
            if (location != null) {
                player.teleport(location);
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_tp").replace("%name%", args[2]));
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_not_found"));
            }
        } else if (args[1].equalsIgnoreCase("remove")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_remove_usage"));
                return;
            }
            // The confirmation that follows does not depend on the result of removeWaypoint.
            plugin.getWaypointManager().removeWaypoint(player.getUniqueId(), args[2]);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_waypoint_removed").replace("%name%", args[2]));
        }
    }
}
