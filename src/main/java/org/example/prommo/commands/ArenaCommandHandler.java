/*
 * Dispatches arena subcommands to the arena manager by the lowercased args[1], with several
 * aliases per action, and joins the normal queue when no subcommand is given. Queues, duels,
 * spectators, stats and tournaments all live in the arena manager. The helpers here only parse
 * arguments and resolve online players by exact name with Bukkit.getPlayerExact before handing
 * off. Unknown subcommands get the general arena usage message.
 */
package org.example.prommo.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

public final class ArenaCommandHandler {

    private ArenaCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // A bare arena command is a shortcut for joining the normal queue.
        if (args.length < 2) {
            plugin.getArenaManager().joinQueue(player);
            return;
        }

        // Lowercasing lets "JOIN" or "Queue" hit the same cases.
        String action = args[1].toLowerCase();
        switch (action) {
            case "join":
            case "q":
            case "queue":
                plugin.getArenaManager().joinQueue(player);
                break;
            case "ranked":
                // Only "ranked leave" leaves the ranked queue; "ranked" alone or with any other
                // word joins it.
                if (args.length >= 3 && args[2].equalsIgnoreCase("leave")) {
                    plugin.getArenaManager().leaveRankedQueue(player);
                } else {
                    plugin.getArenaManager().joinRankedQueue(player);
                }
                break;
            // This leaves the normal queue; the ranked queue is left only through "ranked leave".
            case "leave":
                plugin.getArenaManager().leaveQueue(player);
                break;
            case "stats":
            case "stat":
                plugin.getArenaManager().sendStats(player);
                break;
            case "info":
                // Without a name the sender's own stats are shown; a name must match an online
                // player exactly.
                Player target = args.length >= 3 ? Bukkit.getPlayerExact(args[2]) : player;
                if (target == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                    return;
                }
                plugin.getArenaManager().sendStatsFor(player, target);
                break;
            case "duel":
                handleDuel(plugin, player, args);
                break;
            case "accept":
                plugin.getArenaManager().acceptDuelRequest(player);
                break;
            case "decline":
                plugin.getArenaManager().declineDuelRequest(player);
                break;
            case "spectate":
                handleSpectate(plugin, player, args);
                break;
            case "tournament":
                handleTournament(plugin, player, args);
                break;
            case "leaderboard":
            case "top":
            case "rank":
                // The leaderboard size is fixed at 10 entries here.
                plugin.getArenaManager().showLeaderboard(player, 10);
                break;
            default:
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_command_usage"));
                break;
        }
    }

    /**
     * Syntax is duel <player> followed by optional words; the target must be online and named
     * exactly.
     */
    private static void handleDuel(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_duel_usage"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            return;
        }
        // UUIDs are compared so a player cannot challenge themselves.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_duel_self"));
            return;
        }
        boolean ranked = false;
        int bestOf = 1;
        // Options from args[3] on are read in any order and unknown words are ignored; a later
        // bestof overrides an earlier one. "bestof3" gives 3, "bestof0" or "bestof-2" is raised to
        // 1, and a bare "bestof" leaves an empty string that fails to parse and ends in the usage
        // message.
        for (int i = 3; i < args.length; i++) {
            String opt = args[i].toLowerCase();
            if (opt.equals("ranked")) {
                ranked = true;
            } else if (opt.startsWith("bestof")) {
                try {
                    bestOf = Math.max(1, Integer.parseInt(opt.substring("bestof".length())));
                } catch (NumberFormatException ignored) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_duel_usage"));
                    return;
                }
            }
        }
        plugin.getArenaManager().sendDuelRequest(player, target, ranked, bestOf);
    }

    private static void handleSpectate(ProMMOPlugin plugin, Player player, String[] args) {
        // "leave" is taken as the keyword before any name lookup, so "spectate leave" always stops
        // spectating.
        if (args.length >= 3 && args[2].equalsIgnoreCase("leave")) {
            plugin.getArenaManager().removeSpectator(player);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_spectate_left"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_spectate_usage"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            return;
        }
        plugin.getArenaManager().addSpectator(player, target);
    }

    private static void handleTournament(ProMMOPlugin plugin, Player player, String[] args) {
        // Only "tournament start <n>" is accepted, and it needs either the arena admin or the
        // general admin permission.
        if (args.length >= 4 && args[2].equalsIgnoreCase("start")) {
            if (!player.hasPermission("prommo.arena.admin") && !player.hasPermission("prommo.admin")) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_no_permission"));
                return;
            }
            int amount;
            try {
                // Sizes below 2 are raised to 2; for example "1" starts a two-player tournament.
                amount = Math.max(2, Integer.parseInt(args[3]));
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_tournament_usage"));
                return;
            }
            // The online players are copied into a list so a fixed-size slice can be taken. The
            // first n in that order are entered, the sender included, with no other filter; with 5
            // online and n = 4 the first four are used.
            List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (players.size() < amount) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_tournament_not_enough"));
                return;
            }
            plugin.getArenaManager().startTournament(players.subList(0, amount));
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_arena_tournament_usage"));
        }
    }
}
