/*
 * Runs the admin command, which requires prommo.admin. Any first word other than "set" is
 * forwarded, for players only, to AdminCommandHandler with "admin" prepended. "set" changes the
 * global or profession exp rate at runtime, starts an admin invasion in a named world, or writes
 * economy settings to the config and saves it. Tab completion follows the same tree, and every
 * reply passes through the locale lookup in msg and then TextUtil.comp in send.
 */
package org.example.prommo.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Both rate bounds are inclusive, so a rate of 0 is accepted as well as 1000.
     */
    private static final double MIN_EXP_RATE = 0.0;
    private static final double MAX_EXP_RATE = 1000.0;
    /**
     * Counted in Java chars after trimming, as checked in sanitizeCurrencySymbol.
     */
    private static final int MAX_CURRENCY_SYMBOL_LENGTH = 4;

    private final ProMMOPlugin plugin;

    public PAdminCommand(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    private String msg(CommandSender sender, String key) {
        if (sender instanceof org.bukkit.entity.Player pl) return plugin.getLocaleManager().get(pl, key);
        return plugin.getLocaleManager().getDefault(key);
    }

    /**
     * Unlike MoneyCommand, text is converted with TextUtil.comp before sending instead of being
     * sent as a plain string.
     */
    private void send(CommandSender sender, String text) {
        sender.sendMessage(org.example.prommo.util.TextUtil.comp(text));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Checked before any routing, so AdminCommandHandler is only reached through this command
        // by holders of prommo.admin.
        if (!sender.hasPermission("prommo.admin")) {
            send(sender, msg(sender, "msg_admin_no_permission"));
            return true;
        }

        if (args.length == 0) {
            if (sender instanceof Player player) {
                // A bare command from a player is passed to the handler as just ["admin"]; the
                // console gets usage because the handler needs a Player.
                org.example.prommo.commands.AdminCommandHandler.handle(plugin, player, new String[]{"admin"});
            } else {
                send(sender, msg(sender, "msg_padmin_usage"));
            }
            return true;
        }

        if (!args[0].equalsIgnoreCase("set")) {
            if (sender instanceof Player player) {
                // Example: "/padmin inspect Alex" becomes ["admin","inspect","Alex"], putting the
                // subcommand at index 1, the layout the other handlers in this package read.
                String[] forwarded = new String[args.length + 1];
                forwarded[0] = "admin";
                System.arraycopy(args, 0, forwarded, 1, args.length);
                org.example.prommo.commands.AdminCommandHandler.handle(plugin, player, forwarded);
            } else {
                send(sender, msg(sender, "msg_padmin_usage"));
            }
            return true;
        }

        // "set" needs at least a setting name in args[1].
        if (args.length < 2) {
            send(sender, msg(sender, "msg_padmin_usage"));
            return true;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("expevent")) {
            if (args.length < 3) {
                send(sender, msg(sender, "msg_padmin_expevent_usage"));
                return true;
            }
            try {
                // Commas are read as decimal points, so "1,5" means 1.5. isValidRate then rejects
                // NaN, infinities and values outside 0 to 1000.
                double rate = Double.parseDouble(args[2].replace(',', '.'));
                if (!isValidRate(rate)) {
                    send(sender, msg(sender, "msg_padmin_expevent_invalid"));
                    return true;
                }
                // A missing level manager is reported with the same invalid-rate message as bad
                // input.
                if (plugin.getLevelManager() == null) {
                    send(sender, msg(sender, "msg_padmin_expevent_invalid"));
                    return true;
                }
                plugin.getLevelManager().setGlobalExpRate(rate);
                // The reply echoes the rate read back from the manager rather than the parsed
                // input, so it shows what the manager actually stored.
                send(sender, msg(sender, "msg_padmin_expevent_set")
                        .replace("%rate%", String.valueOf(plugin.getLevelManager().getGlobalExpRate())));
            } catch (NumberFormatException e) {
                send(sender, msg(sender, "msg_padmin_expevent_invalid"));
            }
            return true;
        }

        if (sub.equals("professionexp")) {
            if (args.length < 3) {
                send(sender, msg(sender, "msg_padmin_profexp_usage"));
                return true;
            }
            try {
                // Same parse, range and null-manager flow as expevent, applied to the profession
                // rate.
                double rate = Double.parseDouble(args[2].replace(',', '.'));
                if (!isValidRate(rate)) {
                    send(sender, msg(sender, "msg_padmin_profexp_invalid"));
                    return true;
                }
                if (plugin.getProfessionManager() == null) {
                    send(sender, msg(sender, "msg_padmin_profexp_invalid"));
                    return true;
                }
                plugin.getProfessionManager().setProfessionExpRate(rate);
                send(sender, msg(sender, "msg_padmin_profexp_set")
                        .replace("%rate%", String.valueOf(plugin.getProfessionManager().getProfessionExpRate())));
            } catch (NumberFormatException e) {
                send(sender, msg(sender, "msg_padmin_profexp_invalid"));
            }
            return true;
        }

        if (sub.equals("invasion")) {
            // A missing invasion.enabled key counts as enabled.
            if (!plugin.getConfig().getBoolean("invasion.enabled", true)) {
                send(sender, msg(sender, "msg_padmin_invasion_disabled"));
                return true;
            }
            if (args.length < 4) {
                send(sender, msg(sender, "msg_padmin_invasion_usage"));
                return true;
            }
            String worldName = args[2];
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                send(sender, msg(sender, "msg_padmin_world_not_found").replace("%world%", worldName));
                return true;
            }
            try {
                // Only whole minutes parse: "1.5" throws and gets the same invalid-duration
                // message as "0".
                int minutes = Integer.parseInt(args[3]);
                if (minutes < 1) {
                    send(sender, msg(sender, "msg_padmin_invasion_invalid_duration"));
                    return true;
                }
                if (plugin.getInvasionManager() == null) {
                    send(sender, "§cProMMO: InvasionManager nicht verfügbar.");
                    return true;
                }
                plugin.getInvasionManager().startAdminInvasion(world, minutes);
                send(sender, msg(sender, "msg_padmin_invasion_set")
                        .replace("%world%", world.getName())
                        .replace("%duration%", String.valueOf(minutes)));
            } catch (NumberFormatException e) {
                send(sender, msg(sender, "msg_padmin_invasion_invalid_duration"));
            }
            return true;
        }

        if (sub.equals("economy")) {
            if (args.length < 4) {
                send(sender, msg(sender, "msg_padmin_economy_usage"));
                return true;
            }
            // Each economy setting is written to the config and saved immediately. Only "enabled"
            // also sends a restart hint.
            String key = args[2].toLowerCase(Locale.ROOT);
            if (key.equals("enabled")) {
                String raw = args[3].toLowerCase(Locale.ROOT);
                // Only "true" or "false", in any case, are accepted, because Boolean.parseBoolean
                // would turn any other word such as "yes" into false without complaint.
                if (!raw.equals("true") && !raw.equals("false")) {
                    send(sender, msg(sender, "msg_padmin_economy_invalid"));
                    return true;
                }
                boolean enabled = Boolean.parseBoolean(raw);
                plugin.getConfig().set("economy.enabled", enabled);
                plugin.saveConfig();
                send(sender, msg(sender, "msg_padmin_economy_set").replace("%setting%", "enabled").replace("%value%", String.valueOf(enabled)));
                send(sender, msg(sender, "msg_padmin_economy_restart_hint"));
                return true;
            }
            if (key.equals("decimals")) {
                try {
                    int decimals = Integer.parseInt(args[3]);
                    // Clamped to 0..6 rather than rejected: "9" is stored as 6 and "-2" as 0, and
                    // the clamped value is what the reply shows.
                    decimals = Math.max(0, Math.min(6, decimals));
                    plugin.getConfig().set("economy.decimals", decimals);
                    plugin.saveConfig();
                    send(sender, msg(sender, "msg_padmin_economy_set").replace("%setting%", "decimals").replace("%value%", String.valueOf(decimals)));
                } catch (NumberFormatException e) {
                    send(sender, msg(sender, "msg_padmin_economy_invalid"));
                }
                return true;
            }
            if (key.equals("symbol")) {
                String symbol = sanitizeCurrencySymbol(args[3]);
                if (symbol == null) {
                    send(sender, msg(sender, "msg_padmin_economy_invalid"));
                    return true;
                }
                plugin.getConfig().set("economy.currency_symbol", symbol);
                plugin.saveConfig();
                send(sender, msg(sender, "msg_padmin_economy_set").replace("%setting%", "symbol").replace("%value%", symbol));
                return true;
            }
            send(sender, msg(sender, "msg_padmin_economy_usage"));
            return true;
        }

        send(sender, msg(sender, "msg_padmin_usage"));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args) {

        // Senders without prommo.admin get no suggestions at all.
        if (!sender.hasPermission("prommo.admin")) return List.of();

        String partial = args.length > 0 ? args[args.length - 1].toLowerCase(Locale.ROOT) : "";

        if (args.length == 0) {
            // With no arguments yet, the full root list is returned unfiltered.
            return List.of("set", "gui", "inspect", "setlevel", "shop", "spawn", "boss");
        }

        if (args.length == 1) {
            return filterStartsWith(List.of("set", "gui", "inspect", "setlevel", "shop", "spawn", "boss"), partial);
        }

        if (!args[0].equalsIgnoreCase("set")) {
            // Completions for forwarded subcommands: online names for inspect and setlevel, "add"
            // under shop, and level kinds as the third word of setlevel.
            if (args.length == 2 && (args[0].equalsIgnoreCase("inspect") || args[0].equalsIgnoreCase("setlevel"))) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                        .collect(Collectors.toList());
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("shop")) {
                return filterStartsWith(List.of("add"), partial);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("setlevel")) {
                return filterStartsWith(List.of("MAIN", "PROFESSION", "SKILL"), partial);
            }
            return List.of();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            return filterStartsWith(java.util.Arrays.asList("expevent", "professionexp", "economy", "invasion"), partial);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("economy")) {
            return filterStartsWith(java.util.Arrays.asList("enabled", "decimals", "symbol"), partial);
        } else if (args.length == 4 && args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("economy")) {
            if (args[2].equalsIgnoreCase("enabled")) {
                return filterStartsWith(java.util.Arrays.asList("true", "false"), partial);
            }
            if (args[2].equalsIgnoreCase("decimals")) {
                return filterStartsWith(java.util.Arrays.asList("0", "2", "4"), partial);
            }
            if (args[2].equalsIgnoreCase("symbol")) {
                return filterStartsWith(java.util.Arrays.asList("$", "€", "Coins"), partial);
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("invasion")) {
            // World names are offered for the invasion world argument; no suggestions are given
            // for the minutes.
            return Bukkit.getWorlds().stream()
                    .map(WorldInfo::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                    .collect(Collectors.toList());
        }

        return List.of();
    }

    /**
     * Callers pass an already lowercased prefix; only the options are lowercased here, and their
     * original case is kept in the result.
     */
    private static List<String> filterStartsWith(List<String> opts, String prefix) {
        List<String> out = new ArrayList<>();
        for (String o : opts) {
            if (o.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(o);
        }
        return out;
    }

    private static boolean isValidRate(double value) {
        // NaN and infinities fail isFinite, and values outside MIN_EXP_RATE and MAX_EXP_RATE fail
        // the range test.
        return Double.isFinite(value) && value >= MIN_EXP_RATE && value <= MAX_EXP_RATE;
    }

    /**
     * Returns the trimmed symbol, or null when the input is null, blank, longer than four chars
     * after trimming, or contains an ISO control character such as a tab. Example: "  $ " gives
     * "$", while a five-letter word gives null.
     */
    private static @Nullable String sanitizeCurrencySymbol(String raw) {
        if (raw == null) return null;
        String sanitized = raw.trim();
        if (sanitized.isEmpty()) return null;
        if (sanitized.length() > MAX_CURRENCY_SYMBOL_LENGTH) return null;
        for (int i = 0; i < sanitized.length(); i++) {
            if (Character.isISOControl(sanitized.charAt(i))) return null;
        }
        return sanitized;
    }
}
