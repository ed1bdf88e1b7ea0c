/*
 * Turns the shop command's chest subcommands into pending chest-shop operations, each stamped with
 * an absolute expiry time, and registers them for the player through the chest-shop manager. With
 * no subcommand, or any first word other than chest, it opens the shop hub GUI instead. handle
 * checks the argument count, then permission, then any numeric arguments, and on each problem
 * sends a localized message and returns early, so bad input records no operation. Some actions
 * parse numbers through the two private helpers, which report their own errors and return null on
 * failure.
 */
package org.example.prommo.commands;

import java.util.Arrays;

import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.shop.ChestShopManager;

/**
 * Handles the shop command and its player chest-shop subcommands. Chest-shop
 * actions are stored as pending operations in {@code ChestShopManager} that
 * expire after the configured timeout.
 */
public final class ShopCommandHandler {

    /**
     * The private constructor keeps this a static-only holder, so no instance is ever created.
     */
    private ShopCommandHandler() {}

    /**
     * @param args the full argument array; the subcommand is read from
     *             {@code args[1]} and the chest-shop action from {@code args[2]}.
     */
    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // A bare command with no subcommand falls back to the shop hub GUI.
        if (args.length < 2) {
            plugin.getShopHubGUI().open(player);
            return;
        }
        // Any subcommand other than "chest", matched case-insensitively, also opens the hub, so
        // unknown words produce no error at this level.
        if (!args[1].equalsIgnoreCase("chest")) {
            plugin.getShopHubGUI().open(player);
            return;
        }
        // Usage is reported before the permission check, so a player without the permission who
        // omits the action sees the usage text rather than the denial.
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
            return;
        }
        if (!player.hasPermission("prommo.shop.chest")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_no_perm"));
            return;
        }
        // Lower-casing lets "CREATE" or "Create" reach the same case labels below.
        String action = args[2].toLowerCase();
        // The configured timeout is in seconds and is raised to at least 10 before conversion. A
        // setting of 5 becomes 10 s, which is 10000 ms, and a missing setting uses 90 s, which is
        // 90000 ms.
        long timeoutMs = Math.max(10L, plugin.getConfig().getLong("player-chest-shop.pending-timeout-seconds", 90L)) * 1000L;
        // Expiry is computed once, before the switch, even for actions such as "my" that record
        // nothing.
        long expires = System.currentTimeMillis() + timeoutMs;
        switch (action) {
            case "create" -> {
                if (args.length < 4) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
                    return;
                }
                try {
                    // This is parsed directly with Double.parseDouble, so unlike the parseDouble
                    // helper a comma separator such as "2,5" throws and is reported as an invalid
                    // price.
                    double price = Double.parseDouble(args[3]);
                    // Only strictly positive finite prices pass. "0", "-1", "NaN" and "Infinity"
                    // all parse but are rejected here.
                    if (price <= 0 || Double.isNaN(price) || Double.isInfinite(price)) {
                        player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
                        return;
                    }
                    // The three-argument PendingOp form is used when the operation needs no text
                    // or integer value.
                    plugin.getChestShopManager().setPending(player,
                            new ChestShopManager.PendingOp(ChestShopManager.PendingKind.CREATE, price, expires));
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_create"));
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
                }
            }
            // remove takes no argument, and 0.0 fills the unused numeric slot.
            case "remove" -> {
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.REMOVE, 0.0, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_remove"));
            }
            // price repeats the create validation, including the positive check and dot-only
            // parsing, but records SET_PRICE.
            case "price" -> {
                if (args.length < 4) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
                    return;
                }
                try {
                    double price = Double.parseDouble(args[3]);
                    if (price <= 0 || Double.isNaN(price) || Double.isInfinite(price)) {
                        player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
                        return;
                    }
                    plugin.getChestShopManager().setPending(player,
                            new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_PRICE, price, expires));
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_price"));
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
                }
            }
            // Listing opens the player's shops GUI directly and records no pending operation.
            case "my", "list" -> plugin.getChestShopGUI().openMyShops(player);
            case "sell" -> {
                // sell goes through the helper, which accepts a comma and rejects only missing or
                // non-finite values, so zero and negative values reach setPending.
                Double price = parseDouble(plugin, player, args, 3);
                // A null result means the helper has already messaged the player.
                if (price == null) return;
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_SELL_PRICE, price,
                                expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "discount" -> {
                // discount needs both an amount in args[3] and a percent in args[4].
                if (args.length < 5) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
                    return;
                }
                // Both values are parsed before the null check, so two bad values produce two
                // error messages.
                Integer amount = parseInt(plugin, player, args[3]);
                Double percent = parseDouble(plugin, player, args, 4);
                if (amount == null || percent == null) return;
                // The percent goes in the numeric slot and the amount in the integer slot, while
                // the text slot stays null.
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_DISCOUNT, percent,
                                null, amount, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "name" -> {
                if (args.length < 4) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
                    return;
                }
                // All remaining words form the name, so the arguments shop chest name Iron Goods
                // yield "Iron Goods".
                String name = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_NAME, 0.0, name,
                                0, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "lock" -> {
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.TOGGLE_LOCK, 0.0, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "category" -> {
                if (args.length < 4) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
                    return;
                }
                // Only the single word in args[3] becomes the category, and any further words are
                // ignored.
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_CATEGORY, 0.0, args[3], 0, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "tax" -> {
                // tax uses the same helper as sell, so its value is not range-checked here.
                Double tax = parseDouble(plugin, player, args, 3);
                if (tax == null) return;
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_TAX, tax, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "maxstock" -> {
                if (args.length < 4) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
                    return;
                }
                // Decimal input such as "1.5" and values outside the int range both fail and are
                // reported.
                Integer max = parseInt(plugin, player, args[3]);
                if (max == null) return;
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.SET_MAX_STOCK, 0.0, null, max, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            case "infinite" -> {
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(ChestShopManager.PendingKind.TOGGLE_INFINITE, 0.0, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            // allow and disallow share one branch and differ only in the kind chosen below.
            // args[3] is passed as the text value.
            case "allow", "disallow" -> {
                if (args.length < 4) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_allow_usage"));
                    return;
                }
                ChestShopManager.PendingKind kind = action.equals("allow")
                        ? ChestShopManager.PendingKind.ALLOW_BUYER : ChestShopManager.PendingKind.DISALLOW_BUYER;
                plugin.getChestShopManager().setPending(player,
                        new ChestShopManager.PendingOp(kind, 0.0, args[3], 0, expires));
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_pending_advanced"));
            }
            // Any unrecognised action shows the general usage text.
            default -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
        }
    }

    /** Parses a finite double, accepting both . and , as separator, or reports an error to the player. */
    private static Double parseDouble(ProMMOPlugin plugin, Player player, String[] args, int index) {
        // A missing argument at index is reported as a usage error rather than as an invalid
        // number.
        if (args.length <= index) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_cmd_usage"));
            return null;
        }
        try {
            // Commas are turned into dots first, so "2,5" parses as 2.5, and "1,000" becomes
            // "1.000", which parses as 1.0.
            double value = Double.parseDouble(args[index].replace(',', '.'));
            // Double.parseDouble accepts "NaN" and "Infinity", so they are filtered out
            // explicitly.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
                return null;
            }
            return value;
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
            return null;
        }
    }

    /** Parses an integer, or reports an error to the player. */
    private static Integer parseInt(ProMMOPlugin plugin, Player player, String raw) {
        try {
            // Integer.parseInt rejects decimals, blanks and values outside the int range with
            // NumberFormatException.
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            // Failures reuse the price-invalid message even when the value is an amount or a stock
            // count.
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_chest_shop_price_invalid"));
            return null;
        }
    }
}
