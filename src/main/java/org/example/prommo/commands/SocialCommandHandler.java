/*
 * Parses the friends and trade subcommands, resolves the named player and hands each request to
 * the guild or trade manager. Most friend actions resolve the name with Bukkit.getPlayer and stop
 * with a not-found message when nobody matches, so they reach only online players. remove and
 * unblock instead fall back to findByName, which searches the player's own friend or blocked set
 * by stored name and so can act on offline players. showFriendsList builds the listing locally
 * from the friend, request and blocked sets. Messages come mostly from the locale manager, with a
 * few fixed texts sent through TextUtil.
 */
package org.example.prommo.commands;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.guild.GuildManager;
import org.example.prommo.util.TextUtil;

/**
 * Handles the social command family: /pm friends (and its subcommands) and
 * /pm trade.
 */
public final class SocialCommandHandler {

    /**
     * The private constructor keeps this a static-only holder.
     */
    private SocialCommandHandler() {}

    /**
     * Dispatches a {@code /pm friends ...} command.
     *
     * @param args the full argument array; the subcommand is read from
     *             {@code args[1]} and its arguments from {@code args[2]} onward.
     */
    public static void handleFriends(ProMMOPlugin plugin, Player player, String[] args) {
        // With no subcommand only the number of friends is shown, not their names.
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_list")
                    .replace("%count%", String.valueOf(plugin.getGuildManager().getFriends(player.getUniqueId()).size())));
            return;
        }
        // add and request are synonyms, and subcommands are matched ignoring case.
        if (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("request")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_add_usage"));
                return;
            }
            // Bukkit.getPlayer finds only online players, so an offline name ends in the not-found
            // branch.
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            plugin.getGuildManager().sendFriendRequest(player, target);
        } else if (args[1].equalsIgnoreCase("accept")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_accept_usage"));
                return;
            }
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            plugin.getGuildManager().acceptFriendRequest(player, target);
        } else if (args[1].equalsIgnoreCase("decline")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_decline_usage"));
                return;
            }
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            plugin.getGuildManager().declineFriendRequest(player, target);
        } else if (args[1].equalsIgnoreCase("remove")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_remove_usage"));
                return;
            }
            Player target = Bukkit.getPlayer(args[2]);
            // Unlike the other subcommands, this does not test isOnline; an offline friend is
            // matched by name against the friend list.
            UUID targetId = target != null ? target.getUniqueId()
                    : findByName(plugin.getGuildManager().getFriends(player.getUniqueId()), args[2]);
            // A name that matches neither an online player nor a friend gets the not-found
            // message, and nothing is removed.
            if (targetId != null) {
                plugin.getGuildManager().removeFriend(player, targetId);
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_removed"));
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            }
        } else if (args[1].equalsIgnoreCase("block")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_block_usage"));
                return;
            }
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            plugin.getGuildManager().blockPlayer(player, target);
        } else if (args[1].equalsIgnoreCase("unblock")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_unblock_usage"));
                return;
            }
            Player target = Bukkit.getPlayer(args[2]);
            // This uses the same fallback as remove but searches the blocked set, so an offline
            // player can be unblocked by name.
            UUID targetId = target != null ? target.getUniqueId()
                    : findByName(plugin.getGuildManager().getBlocked(player.getUniqueId()), args[2]);
            // This branch reports only failure and sends no confirmation of its own.
            if (targetId == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            plugin.getGuildManager().unblockPlayer(player, targetId);
        } else if (args[1].equalsIgnoreCase("list") || args[1].equalsIgnoreCase("requests")) {
            // list and requests print the same combined view.
            showFriendsList(plugin, player);
        } else if (args[1].equalsIgnoreCase("nickname") || args[1].equalsIgnoreCase("nick")) {
            if (args.length < 3) {
                TextUtil.sendMessage(player, "§e/pm friends nickname <Spieler> [Name]");
                return;
            }
            // Only the target's existence is checked here, not whether the target is in the friend
            // list.
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            // Without a name argument null is passed. Otherwise every word from args[3] onward is
            // joined with single spaces, so Best and Buddy become "Best Buddy".
            String nickname = args.length > 3 ? args[3] : null;
            if (args.length > 3) {
                StringBuilder nb = new StringBuilder();
                for (int i = 3; i < args.length; i++) {
                    nb.append(args[i]).append(" ");
                }
                nickname = nb.toString().trim();
            }
            plugin.getGuildManager().setFriendNickname(player, target.getUniqueId(), nickname);
        } else if (args[1].equalsIgnoreCase("tp") || args[1].equalsIgnoreCase("teleport")) {
            if (args.length < 3) {
                TextUtil.sendMessage(player, "§e/pm friends tp <Spieler>");
                return;
            }
            // Only name resolution happens here, and any friendship checks are left to
            // teleportToFriend.
            Player target = Bukkit.getPlayer(args[2]);
            if (target != null) {
                plugin.getGuildManager().teleportToFriend(player, target.getUniqueId());
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            }
        } else if (args[1].equalsIgnoreCase("toggleTp")) {
            // toggleTp takes no argument and is matched ignoring case like the other subcommands.
            plugin.getGuildManager().toggleFriendTeleport(player);
        } else if (args[1].equalsIgnoreCase("msg") || args[1].equalsIgnoreCase("message")) {
            if (args.length < 3) {
                TextUtil.sendMessage(player, "§e/pm friends msg <Spieler> <Nachricht>");
                return;
            }
            Player target = Bukkit.getPlayer(args[2]);
            if (target != null) {
                StringBuilder msg = new StringBuilder();
                // The message starts at args[3] and may be empty when only the target is given.
                for (int i = 3; i < args.length; i++) {
                    msg.append(args[i]).append(" ");
                }
                String message = msg.toString().trim();
                // The friend check is made after the text is built and concerns only the receiver.
                // The sender gets no confirmation when the message is delivered.
                if (plugin.getGuildManager().getFriends(player.getUniqueId()).contains(target.getUniqueId())) {
                    TextUtil.sendMessage(target, "§d[§5Freund§d] §e" + player.getName() + "§7: " + message);
                } else {
                    TextUtil.sendMessage(player, "§cDieser Spieler ist nicht dein Freund.");
                }
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            }
        } else if (args[1].equalsIgnoreCase("info")) {
            plugin.getGuildManager().showFriendsDetailed(player);
        } else {
            // Anything unrecognised falls through to the usage text.
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_usage"));
        }
    }

    /** Dispatches /pm trade &lt;player&gt; — starts a trade request flow. */
    public static void handleTrade(ProMMOPlugin plugin, Player player, String[] args) {
        // args[1] holds the trade partner's name.
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_trade_usage"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        // Any player Bukkit resolves is passed to requestTrade, and any further checks are left to
        // it.
        if (target != null) {
            plugin.getTradeManager().requestTrade(player, target);
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_trade_player_offline"));
        }
    }

    /**
     * Returns the first id in the set whose offline name equals name ignoring case, or null if
     * none does. The set's iteration order decides which entry wins when two share a name. An id
     * with no known name makes getName return null, and equalsIgnoreCase(null) is false, so that
     * entry is skipped. Each entry costs one getOfflinePlayer lookup.
     */
    private static UUID findByName(Set<UUID> ids, String name) {
        for (UUID id : ids) {
            if (name.equalsIgnoreCase(Bukkit.getOfflinePlayer(id).getName())) {
                return id;
            }
        }
        return null;
    }

    /**
     * Sends a header, the friend count and one line per friend. The request and blocked sections
     * appear only when they are non-empty, each preceded by a blank line.
     */
    private static void showFriendsList(ProMMOPlugin plugin, Player player) {
        GuildManager gm = plugin.getGuildManager();
        Set<UUID> friends = gm.getFriends(player.getUniqueId());
        Set<UUID> requests = gm.getFriendRequests(player.getUniqueId());
        Set<UUID> blocked = gm.getBlocked(player.getUniqueId());

        player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_list_header"));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_list_count")
                .replace("%count%", String.valueOf(friends.size())));
        for (UUID fid : friends) {
            Player p = Bukkit.getPlayer(fid);
            // Online status is checked for each friend at print time, giving a filled green dot
            // when online and a hollow red one otherwise.
            String status = (p != null && p.isOnline()) ? "§a●" : "§c○";
            String name = Bukkit.getOfflinePlayer(fid).getName();
            // "?" is shown for a friend whose name the server does not know.
            player.sendMessage(" " + status + " §f" + (name != null ? name : "?"));
        }
        if (!requests.isEmpty()) {
            player.sendMessage(" ");
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_requests_header"));
            for (UUID rid : requests) {
                String name = Bukkit.getOfflinePlayer(rid).getName();
                TextUtil.sendMessage(player, " §e⏳ §f" + (name != null ? name : "?"));
            }
        }
        if (!blocked.isEmpty()) {
            player.sendMessage(" ");
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_friends_blocked_header"));
            for (UUID bid : blocked) {
                String name = Bukkit.getOfflinePlayer(bid).getName();
                TextUtil.sendMessage(player, " §c✕ §f" + (name != null ? name : "?"));
            }
        }
    }
}
