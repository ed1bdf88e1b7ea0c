/*
 * Handles the player's mail subcommands, choosing the action from args[1] (list, send, read,
 * delete/del, clear). With no action, or with "list", it shows the inbox. Every read and write
 * goes through the plugin's mail manager, keyed by a player's UUID. Every reply comes from a
 * locale key, with placeholders such as %id% and %from% filled by plain string replacement.
 */
package org.example.prommo.commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.mail.MailManager;

public final class MailCommandHandler {

    private MailCommandHandler() {
    }

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // args[0] is the command word itself, so a bare command with no action falls back to the
        // inbox listing.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            showInbox(plugin, player);
            return;
        }

        if (args[1].equalsIgnoreCase("send")) {
            if (args.length < 4) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_send_usage"));
                return;
            }
            // Bukkit.getPlayer looks up online players only, so mail can be sent only to someone
            // who is currently online.
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_player_offline"));
                return;
            }
            // Joins every word from index 3 onward with single spaces and trims the trailing one,
            // so "send Bob hi there" stores "hi there".
            StringBuilder msg = new StringBuilder();
            for (int i = 3; i < args.length; i++) {
                msg.append(args[i]).append(" ");
            }
            plugin.getMailManager().send(target.getUniqueId(), player.getName(), msg.toString().trim());
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_sent"));
        } else if (args[1].equalsIgnoreCase("read")) {
            // parseId returns -1 when the argument is missing or not a number, and the check also
            // rejects 0 and negative ids, so every such case gets the usage message.
            long id = parseId(args, 2);
            if (id <= 0) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_read_usage"));
                return;
            }
            // The lookup uses the reader's own UUID, so an id from another player's inbox comes
            // back null and is reported as not found.
            MailManager.Mail mail = plugin.getMailManager().getMail(player.getUniqueId(), id);
            if (mail == null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_not_found"));
                return;
            }
            // Marked read before it is shown, so the next inbox listing already shows it as read.
            plugin.getMailManager().markRead(player.getUniqueId(), id);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_read_header")
                    .replace("%id%", String.valueOf(mail.id()))
                    .replace("%from%", mail.from()));
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_read_body")
                    .replace("%message%", mail.message()));
        } else if (args[1].equalsIgnoreCase("delete") || args[1].equalsIgnoreCase("del")) {
            long id = parseId(args, 2);
            if (id <= 0) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_delete_usage"));
                return;
            }
            if (plugin.getMailManager().delete(player.getUniqueId(), id)) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_deleted")
                        .replace("%id%", String.valueOf(id)));
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_not_found"));
            }
        } else if (args[1].equalsIgnoreCase("clear")) {
            // clear returns how many mails it removed, and that count fills %count%; it is 0 for
            // an empty inbox.
            int deleted = plugin.getMailManager().clear(player.getUniqueId());
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_cleared")
                    .replace("%count%", String.valueOf(deleted)));
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_usage"));
        }
    }

    private static void showInbox(ProMMOPlugin plugin, Player player) {
        // The count comes from the same list that the loop below reads again, and the unread count
        // is asked for separately.
        int total = plugin.getMailManager().getMail(player.getUniqueId()).size();
        int unread = plugin.getMailManager().countUnread(player.getUniqueId());
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_header")
                .replace("%count%", String.valueOf(total))
                .replace("%unread%", String.valueOf(unread)));
        if (total == 0) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_empty"));
            return;
        }

        for (MailManager.Mail mail : plugin.getMailManager().getMail(player.getUniqueId())) {
            String statusKey = mail.isRead() ? "msg_mail_status_read" : "msg_mail_status_unread";
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mail_format")
                    .replace("%id%", String.valueOf(mail.id()))
                    .replace("%status%", plugin.getLocaleManager().get(player, statusKey))
                    .replace("%from%", mail.from())
                    .replace("%message%", shorten(mail.message())));
        }
    }

    /**
     * Returns -1 when the argument is absent or fails Long.parseLong, so callers treat any id of 0
     * or less as invalid.
     */
    private static long parseId(String[] args, int index) {
        if (args.length <= index) {
            return -1L;
        }
        try {
            return Long.parseLong(args[index]);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Keeps text of at most 60 characters as it is; longer text is cut to 57 characters plus
     * "...", so a 75-character message prints as exactly 60. A null message prints as empty.
     */
    private static String shorten(String value) {
        if (value == null) {
            return "";
        }
        return value.length() <= 60 ? value : value.substring(0, 57) + "...";
    }
}
