/*
 * Routes city civic subcommands, chosen by args[1], to the city civic manager, and sends its usage
 * text when no subcommand is given or the word is unknown. English and German aliases, with and
 * without umlauts, lead to the same action. Most actions go straight to the manager. The helpers
 * here only check argument counts, parse amounts, resolve online players and turn department names
 * into CityCivicDepartment values before calling the matching manager method. The STADTWERKE
 * department is refused for appoint and register and is reached only through its own subcommand.
 */
package org.example.prommo.commands;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.city.CityCivicDepartment;
import org.example.prommo.city.CityCivicManager;

public final class CityCommandHandler {

    private CityCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        CityCivicManager civicManager = plugin.getCityCivicManager();
        if (args.length < 2) {
            civicManager.sendUsage(player);
            return;
        }

        // Locale.ROOT keeps the lowercasing the same on every server locale, so aliases such as
        // "löschen" or "buße" match the case labels.
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "info":
                civicManager.cmdInfo(player);
                break;
            case "mayor":
                handleMayor(plugin, player, args);
                break;
            case "appoint":
                handleAppoint(plugin, player, args);
                break;
            case "register":
                handleRegister(plugin, player, args);
                break;
            case "site":
                // Only "site remove" is supported; any other site form gets the site usage
                // message.
                if (args.length >= 3 && args[2].equalsIgnoreCase("remove")) {
                    civicManager.cmdSiteRemove(player);
                } else {
                    player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_site_usage"));
                }
                return;
            case "heal":
                civicManager.cmdHeal(player);
                break;
            case "extinguish":
            case "loeschen":
            case "löschen":
                civicManager.cmdExtinguish(player);
                break;
            case "fine":
            case "busse":
            case "buße":
                handleFine(plugin, player, args);
                break;
            case "study":
            case "lernen":
                civicManager.cmdStudy(player);
                break;
            case "stamp":
            case "stempel":
                civicManager.cmdStamp(player);
                break;
            case "buergerbuero":
            case "bürgerbüro":
                civicManager.cmdBuergerbuero(player);
                break;
            case "bauamt":
                civicManager.cmdBauamt(player);
                break;
            case "stadtwerke":
                civicManager.cmdStadtwerke(player);
                break;
            case "treasury":
            case "kasse":
                handleTreasury(plugin, player, args);
                break;
            default:
                civicManager.sendUsage(player);
                break;
        }
    }

    private static void handleMayor(ProMMOPlugin plugin, Player player, String[] args) {
        CityCivicManager civicManager = plugin.getCityCivicManager();
        // Without a mode, and for "get", the current mayor is shown.
        if (args.length < 3) {
            civicManager.cmdMayorGet(player);
            return;
        }

        String mode = args[2].toLowerCase(Locale.ROOT);
        if (mode.equals("get")) {
            civicManager.cmdMayorGet(player);
        } else if (mode.equals("clear")) {
            civicManager.cmdMayorClear(player);
        } else if (mode.equals("set")) {
            if (args.length < 4) {
                player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_mayor_set_usage"));
                return;
            }
            // Needs a player name at args[3]; Bukkit.getPlayer may match a name prefix and only
            // returns online players.
            Player target = Bukkit.getPlayer(args[3]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            civicManager.cmdMayorSet(player, target);
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_mayor_set_usage"));
        }
    }

    private static void handleAppoint(ProMMOPlugin plugin, Player player, String[] args) {
        CityCivicManager civicManager = plugin.getCityCivicManager();
        // A missing department or the word "list" shows the current appointments.
        if (args.length < 3 || args[2].equalsIgnoreCase("list")) {
            civicManager.cmdAppointList(player);
            return;
        }

        CityCivicDepartment department = CityCivicDepartment.parse(args[2]);
        // STADTWERKE is refused with the same message as an unknown department.
        if (department == null || department == CityCivicDepartment.STADTWERKE) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_bad_dept"));
            return;
        }
        if (args.length < 4) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_appoint_usage"));
            return;
        }

        String who = args[3];
        // The words none, "-" and clear pass null in place of a player to cmdAppoint.
        if (who.equalsIgnoreCase("none") || who.equalsIgnoreCase("-") || who.equalsIgnoreCase("clear")) {
            civicManager.cmdAppoint(player, department, null);
        } else {
            Player target = Bukkit.getPlayer(who);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            civicManager.cmdAppoint(player, department, target);
        }
    }

    private static void handleRegister(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_register_usage"));
            return;
        }
        // Uses the same department rule as appoint: unknown names and STADTWERKE are refused.
        CityCivicDepartment department = CityCivicDepartment.parse(args[2]);
        if (department == null || department == CityCivicDepartment.STADTWERKE) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_bad_dept"));
            return;
        }
        plugin.getCityCivicManager().cmdRegister(player, department);
    }

    private static void handleFine(ProMMOPlugin plugin, Player player, String[] args) {
        // Needs fine <player> <amount>. Any value that parses as a double, zero or negative
        // included, is passed on, since no range check is made here.
        if (args.length < 4) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_fine_usage"));
            return;
        }
        Player victim = Bukkit.getPlayer(args[2]);
        if (victim == null || !victim.isOnline()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_fine_usage"));
            return;
        }
        plugin.getCityCivicManager().cmdFine(player, victim, amount);
    }

    private static void handleTreasury(ProMMOPlugin plugin, Player player, String[] args) {
        CityCivicManager civicManager = plugin.getCityCivicManager();
        // No third word and "balance" both show the balance, "pay" pays out, and any other word
        // also shows the balance; for example "kasse xyz" acts like "kasse balance".
        if (args.length >= 3 && !args[2].equalsIgnoreCase("balance")) {
            if (!args[2].equalsIgnoreCase("pay")) {
                civicManager.cmdTreasuryBalance(player);
                return;
            }
            // Payment needs pay <player> <amount> in args[3] and args[4].
            if (args.length < 5) {
                player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_treasury_pay_usage"));
                return;
            }
            Player target = Bukkit.getPlayer(args[3]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
                return;
            }
            double amount;
            try {
                amount = Double.parseDouble(args[4]);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_treasury_pay_usage"));
                return;
            }
            // As with fines, the parsed amount is passed to the manager without a range check
            // here.
            civicManager.cmdTreasuryPay(player, target, amount);
        } else {
            civicManager.cmdTreasuryBalance(player);
        }
    }
}
