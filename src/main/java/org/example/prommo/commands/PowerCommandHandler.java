/*
 * Handles the city power subcommand for a player. When city_power.enabled is false (default true),
 * it sends only a disabled message. With "status" as the second argument, it ray-traces to the
 * block in view and sends a localized kind line from the grid manager, then the manager's detail
 * lines. Any other arguments get the usage text. It is a static utility with a private
 * constructor.
 */
package org.example.prommo.commands;

import org.bukkit.FluidCollisionMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

/**
 * Handles the city power subcommand, including the {@code status} lookup of the targeted block.
 */
public final class PowerCommandHandler {

    private PowerCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("city_power.enabled", true)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_power_disabled"));
            return;
        }
        // "status" is expected at index 1 and compared case-insensitively. The length check keeps
        // the index in range.
        if (args.length >= 2 && args[1].equalsIgnoreCase("status")) {
            // The configured reach is clamped to 2..16 (default 8), so 40 becomes 16 and 0 becomes
            // 2.
            int reach = Math.max(2, Math.min(16, plugin.getConfig().getInt("city_power.status_ray_reach", 8)));
            // With FluidCollisionMode.NEVER the ray passes through water and lava. The result is
            // null when no block lies within reach.
            Block target = player.getTargetBlockExact(reach, FluidCollisionMode.NEVER);
            if (target == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "city_power_status_no_block"));
                return;
            }
            String kind = plugin.getCityPowerGridManager().describeAt(target.getLocation());
            // Any kind string not listed falls to the generic "other" message.
            String key =
                    switch (kind) {
                        case "cable" -> "city_power_status_cable";
                        case "furnace" -> "city_power_status_furnace";
                        case "industrial" -> "city_power_status_industrial";
                        case "lamp" -> "city_power_status_lamp";
                        case "reactor" -> "city_power_status_reactor";
                        default -> "city_power_status_other";
                    };
            player.sendMessage(plugin.getLocaleManager().get(player, key));
            // Detail lines are sent as returned, without a locale lookup.
            for (String line :
                    plugin.getCityPowerGridManager().describeDetailsAt(target.getLocation())) {
                player.sendMessage(line);
            }
            return;
        }
        player.sendMessage(plugin.getLocaleManager().get(player, "city_power_usage"));
    }
}
