/*
 * Handles the money command and its pay alias: it shows balances, moves wallet funds between two
 * online players through the storage layer, lets admins set, add or take balances through the
 * economy, and offers tab completions. When the command is run as "pay", the arguments are shifted
 * so both labels share one subcommand dispatch. Every reply is looked up through msg, so each
 * recipient gets text in their own locale.
 */
package org.example.prommo.commands;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MoneyCommand implements CommandExecutor, TabCompleter {

    /**
     * Economy, storage, locale manager and logger are all fetched from the plugin on each call
     * rather than cached, so a missing economy is caught per command.
     */
    private final ProMMOPlugin plugin;

    public MoneyCommand(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    /** Localized message for {@code key} (player locale when sender is a player). */
    private String msg(CommandSender sender, String key) {
        // Players get text in their own locale; the console and other non-player senders get the
        // default locale.
        if (sender instanceof Player p) {
            return plugin.getLocaleManager().get(p, key);
        }
        return plugin.getLocaleManager().getDefault(key);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Example: "/pay Alex 5" arrives as ["Alex","5"] and is rewritten to ["pay","Alex","5"],
        // so it reaches the same pay branch as "/money pay Alex 5".
        if (label.equalsIgnoreCase("pay")) {
            String[] payArgs = new String[args.length + 1];
            payArgs[0] = "pay";
            System.arraycopy(args, 0, payArgs, 1, args.length);
            args = payArgs;
        }

        PrommoEconomy econ = plugin.getEconomy();
        // Checked before any subcommand, so without an economy every form, including a plain
        // balance lookup, only reports shop_no_economy.
        if (econ == null) {
            sender.sendMessage(msg(sender, "shop_no_economy"));
            return true;
        }

        if (args.length == 0) {
            // With no arguments a player sees their own balance; a console sender has no wallet
            // and gets the usage text instead.
            if (sender instanceof Player player) {
                sender.sendMessage(msg(sender, "msg_money_balance").replace("%balance%", econ.format(econ.getBalance(player))));
                return true;
            }
            sender.sendMessage(msg(sender, "msg_money_usage"));
            return true;
        }

        // Only the subcommand word is lowercased; the name and amount in args[1] and args[2] keep
        // their original case.
        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("pay")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(msg(sender, "only_players"));
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage(msg(sender, "msg_money_pay_usage"));
                return true;
            }
            // getPlayerExact only finds an online player with exactly this name, so payments to
            // offline players are refused here.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(msg(sender, "player_not_found"));
                return true;
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                sender.sendMessage(msg(sender, "msg_money_pay_self"));
                return true;
            }
            Double amount = parseAmount(args[2]);
            // The null test comes first so a failed parse is never unboxed. Pay needs a strictly
            // positive, finite amount: "0" fails, and so do "NaN" and "Infinity", which
            // Double.parseDouble accepts.
            if (amount == null || amount <= 0 || !Double.isFinite(amount)) {
                sender.sendMessage(msg(sender, "msg_money_amount_invalid"));
                return true;
            }
            boolean transferred;
            try {
                // The transfer goes straight through storage rather than through econ withdraw and
                // deposit. A false result is reported as insufficient funds, while an exception is
                // logged with both UUIDs and reported as a generic failure.
                transferred = plugin.getStorage().transferWallet(player.getUniqueId(), target.getUniqueId(), amount);
            } catch (Exception e) {
                plugin.getLogger().warning("[economy] transfer " + player.getUniqueId() + "->" + target.getUniqueId() + ": " + e.getMessage());
                sender.sendMessage(msg(sender, "msg_money_transfer_failed"));
                return true;
            }
            if (!transferred) {
                sender.sendMessage(msg(sender, "shop_insufficient_funds"));
                return true;
            }
            // Formatted once, so the sender and the receiver see the same amount text.
            String formatted = econ.format(amount);
            sender.sendMessage(msg(sender, "msg_money_pay_sent")
                    .replace("%player%", target.getName() != null ? target.getName() : "unknown")
                    .replace("%amount%", formatted));
            // The receiver's message is looked up with the receiver as sender, so it uses the
            // receiver's locale.
            target.sendMessage(msg(target, "msg_money_pay_received")
                    .replace("%player%", player.getName())
                    .replace("%amount%", formatted));
            return true;
        }

        if (sub.equals("set") || sub.equals("add") || sub.equals("take")) {
            // Either the money-specific admin permission or the general admin permission unlocks
            // set, add and take.
            if (!sender.hasPermission("prommo.money.admin") && !sender.hasPermission("prommo.admin")) {
                sender.sendMessage(msg(sender, "msg_admin_no_permission"));
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage(msg(sender, "msg_money_admin_usage"));
                return true;
            }
            // Unlike pay, the target is looked up by name as an offline player, so there is no
            // not-found branch and offline accounts can be changed.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            Double amount = parseAmount(args[2]);
            // Zero is allowed here, unlike pay, so "set <player> 0" can empty a balance.
            if (amount == null || amount < 0 || !Double.isFinite(amount)) {
                sender.sendMessage(msg(sender, "msg_money_amount_invalid"));
                return true;
            }

            boolean ok;
            double appliedAmount;
            // Set is done as a single deposit or withdrawal of the difference. With a balance of
            // 30, "set 100" deposits 70 and "set 10" withdraws 20; an equal amount deposits 0.
            if (sub.equals("set")) {
                double current = econ.getBalance(target);
                if (amount >= current) {
                    ok = econ.depositPlayer(target, amount - current).transactionSuccess();
                } else {
                    ok = econ.withdrawPlayer(target, current - amount).transactionSuccess();
                }
                // For set the reported figure is the requested amount; for add and take it is the
                // balance read back after the transaction.
                appliedAmount = amount;
            } else if (sub.equals("add")) {
                ok = econ.depositPlayer(target, amount).transactionSuccess();
                appliedAmount = econ.getBalance(target);
            } else {
                ok = econ.withdrawPlayer(target, amount).transactionSuccess();
                appliedAmount = econ.getBalance(target);
            }
            if (!ok) {
                sender.sendMessage(msg(sender, "msg_money_admin_failed"));
                return true;
            }
            sender.sendMessage(msg(sender, "msg_money_admin_success")
                    .replace("%action%", sub)
                    .replace("%player%", target.getName() != null ? target.getName() : args[1])
                    .replace("%balance%", econ.format(appliedAmount)));
            return true;
        }

        // Any other first argument is taken as an online player's exact name, and that player's
        // balance is shown without any permission check.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target != null) {
            sender.sendMessage(msg(sender, "msg_money_balance_other")
                    .replace("%player%", target.getName())
                    .replace("%balance%", econ.format(econ.getBalance(target))));
            return true;
        }

        sender.sendMessage(msg(sender, "msg_money_usage"));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The last argument is lowercased and the options are lowercased in filterStartsWith, so
        // prefix matching ignores case.
        String partial = args.length > 0 ? args[args.length - 1].toLowerCase(Locale.ROOT) : "";
        if (alias.equalsIgnoreCase("pay")) {
            // Under the pay alias, positions shift down by one: the first argument is the
            // recipient and the second is the amount.
            if (args.length == 1) {
                return filterStartsWith(onlinePlayerNames(), partial);
            }
            if (args.length == 2) {
                return filterStartsWith(List.of("10", "100", "1000"), partial);
            }
            return List.of();
        }
        if (args.length == 1) {
            // Pay is always offered, set/add/take only to holders of an admin permission, and
            // online names because a bare name shows that player's balance.
            java.util.List<String> opts = new java.util.ArrayList<>(java.util.List.of("pay"));
            if (sender.hasPermission("prommo.money.admin") || sender.hasPermission("prommo.admin")) {
                opts.addAll(java.util.Arrays.asList("set", "add", "take"));
            }
            opts.addAll(onlinePlayerNames());
            return filterStartsWith(opts, partial);
        }
        // Player names and sample amounts are suggested after any of the four subcommand words,
        // whether or not the sender may use them.
        if (args.length == 2 && (args[0].equalsIgnoreCase("pay") || args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("take"))) {
            return filterStartsWith(onlinePlayerNames(), partial);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("pay") || args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("take"))) {
            return filterStartsWith(List.of("10", "100", "1000"), partial);
        }
        return List.of();
    }

    private static java.util.List<String> onlinePlayerNames() {
        java.util.List<String> players = new java.util.ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            players.add(p.getName());
        }
        return players;
    }

    /**
     * Keeps each option's original case and order; an empty prefix returns every option.
     */
    private static java.util.List<String> filterStartsWith(java.util.List<String> opts, String prefix) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String o : opts) {
            if (o.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Parses a user-supplied amount, accepting both '.' and ',' as decimal separator.
     * Returns null if the input is not a number.
     */
    private static Double parseAmount(String raw) {
        try {
            // Every comma becomes a dot, so "2,5" parses as 2.5 and "1,000" as 1.0. Special values
            // such as "NaN" parse successfully and are left for the callers to reject.
            return Double.parseDouble(raw.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
