/*
 * Dispatches the party subcommand in args[1] to PartyManager: create, invite, join, leave and
 * chat. Invite and chat need a third argument and reply with usage without one, and an unknown
 * subcommand gets no reply.
 */
package org.example.prommo.commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

public final class PartyCommandHandler {
    private PartyCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_party_usage"));
            return;
        }
        if (args[1].equalsIgnoreCase("create")) {
            plugin.getPartyManager().createParty(player);
        } else if (args[1].equalsIgnoreCase("invite")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_party_usage"));
                return;
            }
            // Bukkit.getPlayer resolves only online players and, unlike getPlayerExact, can match
            // a partial name.
            Player target = Bukkit.getPlayer(args[2]);
            if (target != null) {
                plugin.getPartyManager().invite(player, target);
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_party_invite_offline"));
            }
        } else if (args[1].equalsIgnoreCase("join")) {
            // Join takes no argument; which party the player joins is left to the manager.
            plugin.getPartyManager().join(player);
        } else if (args[1].equalsIgnoreCase("leave")) {
            plugin.getPartyManager().leave(player);
        } else if (args[1].equalsIgnoreCase("chat")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_party_chat_usage"));
                return;
            }
            StringBuilder msg = new StringBuilder();
            // Words from index 2 onward are rejoined with single spaces, and the trim drops the
            // trailing one.
            for (int i = 2; i < args.length; i++) {
                msg.append(args[i]).append(" ");
            }
            plugin.getPartyManager().chat(player, msg.toString().trim());
        }
    }
}
