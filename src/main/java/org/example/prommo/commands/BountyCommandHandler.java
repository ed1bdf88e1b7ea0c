/*
 * Handles the bounty command: listing the highest bounties, placing one that the sender pays for,
 * and removing one as an admin. With no subcommand, "list" or "top" the list is shown; "set" is
 * optional, so both "bounty Steve 50" and "bounty set Steve 50" place a bounty. Limits and list
 * size come from the bounty.* config keys, money goes through the plugin's economy, and the stored
 * bounties are held by the bounty manager.
 */
package org.example.prommo.commands;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

public final class BountyCommandHandler {

    private BountyCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // Any first word other than list, top, remove, delete or set is taken as a player name.
        // "bounty Steve 50" reaches the first setBounty, "bounty set Steve 50" the second, and
        // "bounty Steve" with no amount gets the usage message.
        if (args.length >= 2 && !args[1].equalsIgnoreCase("list") && !args[1].equalsIgnoreCase("top")) {
            if (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("delete")) {
                removeBounty(plugin, player, args);
            } else if (args.length >= 3 && !args[1].equalsIgnoreCase("set")) {
                setBounty(plugin, player, args[1], args[2]);
            } else if (args.length >= 4 && args[1].equalsIgnoreCase("set")) {
                setBounty(plugin, player, args[2], args[3]);
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_usage"));
            }
        } else {
            showList(plugin, player);
        }
    }

    private static void setBounty(ProMMOPlugin plugin, Player player, String targetName, String amountRaw) {
        // The target must be online; Bukkit.getPlayer also accepts a name prefix.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_player_offline"));
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_no_self"));
            return;
        }
        try {
            double amount = Double.parseDouble(amountRaw);
            // Zero and negative amounts are rejected before the configured range check.
            if (amount <= 0.0) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_invalid_amount"));
                return;
            }
            // Defaults apply when the keys are missing: 10.0 to 100000.0, so an amount of 5 is out
            // of range.
            double min = plugin.getConfig().getDouble("bounty.min-amount", 10.0);
            double max = plugin.getConfig().getDouble("bounty.max-amount", 100000.0);
            if (amount < min || amount > max) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_amount_out_of_range")
                        .replace("%min%", String.valueOf(min))
                        .replace("%max%", String.valueOf(max)));
                return;
            }
            // The economy is checked for presence before any balance query.
            if (plugin.getEconomy() == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "shop_no_economy"));
                return;
            }
            if (!plugin.getEconomy().has(player, amount)) {
                player.sendMessage(plugin.getLocaleManager().get(player, "shop_insufficient_funds"));
                return;
            }
            // The amount is withdrawn first and then recorded against the target's UUID.
            plugin.getEconomy().withdrawPlayer(player, amount);
            plugin.getBountyManager().setBounty(target.getUniqueId(), amount);
            // The reply shows the value the bounty manager now reports for the target, not the
            // typed amount.
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_set")
                    .replace("%player%", target.getName())
                    .replace("%amount%", String.valueOf(plugin.getBountyManager().getBounty(target.getUniqueId()))));
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_invalid_amount"));
        }
    }

    private static void showList(ProMMOPlugin plugin, Player player) {
        // The list has at least one row even if the config sets 0 or a negative limit.
        int limit = Math.max(1, plugin.getConfig().getInt("bounty.list-limit", 10));
        List<Map.Entry<UUID, Double>> list = plugin.getBountyManager().getTopBounties(limit);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_list_header"));
        if (list.isEmpty()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_list_empty"));
            return;
        }
        // Positions start at 1 and follow the order returned by getTopBounties.
        int pos = 1;
        for (Map.Entry<UUID, Double> entry : list) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(entry.getKey());
            // A player the server has no name for is shown by the first 8 characters of the UUID.
            String name = target.getName() != null ? target.getName() : entry.getKey().toString().substring(0, 8);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_list_line")
                    .replace("%pos%", String.valueOf(pos))
                    .replace("%player%", name)
                    .replace("%amount%", String.valueOf(entry.getValue())));
            pos++;
        }
    }

    private static void removeBounty(ProMMOPlugin plugin, Player player, String[] args) {
        // Removal requires prommo.admin and needs the target name in args[2].
        if (!player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_no_permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_remove_usage"));
            return;
        }
        // Lookup by name also covers offline players; a name the server has neither a name for nor
        // a record of a past join counts as unknown.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        if (target.getName() == null && !target.hasPlayedBefore()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_player_unknown"));
            return;
        }
        // A stored value of 0.0 or less counts as no bounty.
        if (plugin.getBountyManager().getBounty(target.getUniqueId()) <= 0.0) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_not_found"));
            return;
        }
        plugin.getBountyManager().removeBounty(target.getUniqueId());
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_bounty_removed")
                .replace("%player%", target.getName() != null ? target.getName() : args[2]));
    }
}
