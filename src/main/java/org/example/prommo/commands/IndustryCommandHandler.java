/*
 * Handles the city industry subcommand, gated by the city_industry.enabled config flag, which
 * defaults to on. It branches on args[1] into register, tariff, meter and give. Register maps a
 * typed machine name, including German aliases, to a CityMachineType and has the industry manager
 * register the block the player is aiming at. Meter ray-traces the block in view and asks the
 * manager for its readout. Give is admin-only and turns alias words into custom item ids for the
 * custom item manager.
 */
package org.example.prommo.commands;

import java.util.Locale;

import org.bukkit.FluidCollisionMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.city.CityMachineType;

/** Fabrik-Register, Stadt-Tarif, Zähler-Anzeige und Item-Vergabe. */
public final class IndustryCommandHandler {

    private IndustryCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("city_industry.enabled", true)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_disabled"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_usage"));
            return;
        }
        // Locale.ROOT keeps the lowering independent of the server's default locale, so the fixed
        // subcommand names always match.
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "register" -> handleRegister(plugin, player, args);
            case "tariff" -> {
                if (args.length < 3) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_tariff_usage"));
                    return;
                }
                // args[2] goes to the manager unchecked; only extra words beyond it are dropped.
                plugin.getCityIndustryManager().setPlayerTariff(player, args[2]);
            }
            case "meter" -> {
                // The configured reach, default 8, is clamped to 2..16: a config value of 30
                // becomes 16 and 1 becomes 2.
                int reach = Math.max(2, Math.min(16, plugin.getConfig().getInt("city_industry.register_ray_reach", 8)));
                // FluidCollisionMode.NEVER lets the ray pass through water and lava, so a meter
                // behind fluid can still be read; null means no solid block within reach.
                Block t = player.getTargetBlockExact(reach, FluidCollisionMode.NEVER);
                if (t == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "city_power_status_no_block"));
                    return;
                }
                plugin.getCityIndustryManager().sendMeterReadout(player, t);
            }
            // Only give checks the admin permission here; register, tariff and meter do not check
            // any permission in this class.
            case "give" -> handleGive(plugin, player, args);
            default -> player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_usage"));
        }
    }

    private static void handleRegister(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_register_usage"));
            return;
        }
        // Accepts English and German aliases, e.g. "wasser" and "waterwork" both give WATERWORK;
        // any other word yields null and the usage message.
        CityMachineType type =
                switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "factory" -> CityMachineType.FACTORY;
                    case "water", "waterwork", "wasser" -> CityMachineType.WATERWORK;
                    case "meter", "zähler", "zaehler" -> CityMachineType.METER;
                    default -> null;
                };
        if (type == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_register_usage"));
            return;
        }
        plugin.getCityIndustryManager().registerAtTarget(player, type);
    }

    private static void handleGive(ProMMOPlugin plugin, Player player, String[] args) {
        if (!player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_no_permission"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_give_usage"));
            return;
        }
        // Known aliases map to fixed item ids, and anything else is passed through unchanged, so
        // "give coupon" and "give city_water_coupon" fetch the same item. Any other custom item id
        // also works.
        String id =
                switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "manual", "buch" -> "city_industry_manual";
                    case "contract", "tarif", "paper" -> "city_tariff_contract";
                    case "token", "fabrik" -> "city_factory_token";
                    case "coupon", "wasser" -> "city_water_coupon";
                    default -> args[2];
                };
        // A null result from the custom item manager is treated as an unknown id.
        ItemStack item = plugin.getCustomItemManager().getItem(id, player);
        if (item != null) {
            player.getInventory().addItem(item);
            // The message shows the resolved item id rather than the alias the player typed.
            player.sendMessage(
                    plugin.getLocaleManager().get(player, "msg_item_received").replace("%item%", id));
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_item_not_found"));
        }
    }
}
