/*
 * Routes the admin subcommand named in args[1] to its action, after checking the prommo.admin
 * permission, which guards every action including the GUI. With no subcommand, or with "gui", it
 * opens the main admin GUI. Otherwise it adds the held item to the server shop, spawns a boss,
 * prints a player's profile, or sets a level. Every reply is looked up per player through the
 * locale manager, with %placeholders% filled in by plain String.replace. Level changes load or
 * create the target's profile through the profile service and save it back in the same call.
 */
package org.example.prommo.commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.shop.ShopManager;

public final class AdminCommandHandler {

    private AdminCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // The permission check runs before any argument is read, so a player without it gets only
        // the no-permission message.
        if (!player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_no_permission"));
            return;
        }

        // args[0] is never read here; a lone first argument opens the same GUI as "gui".
        if (args.length < 2) {
            plugin.getAdminGUI().openAdminMain(player);
            return;
        }

        // This is checked first, and only "shop add" is handled; "shop" followed by any other word
        // matches none of the later branches, so no reply is sent.
        if (args[1].equalsIgnoreCase("shop") && args.length >= 3 && args[2].equalsIgnoreCase("add")) {
            handleShopAdd(plugin, player, args);
            return;
        }

        if (args[1].equalsIgnoreCase("gui")) {
            plugin.getAdminGUI().openAdminMain(player);
        } else if (!args[1].equalsIgnoreCase("spawn") && !args[1].equalsIgnoreCase("boss")) {
            if (args[1].equalsIgnoreCase("inspect")) {
                handleInspect(plugin, player, args);
            } else if (args[1].equalsIgnoreCase("setlevel")) {
                handleSetLevel(plugin, player, args);
            }
        } else {
            // "spawn" and "boss" are synonyms and both need a boss name in args[2].
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_boss_usage"));
                return;
            }
            // The boss name is passed through unchanged and echoed in the reply; the entity type
            // is always ZOMBIE, placed at the admin's own location.
            plugin.getBossManager().spawnBoss(player.getLocation(), args[2], EntityType.ZOMBIE);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_boss_spawned")
                    .replace("%boss%", args[2]));
        }
    }

    /**
     * /prommo admin shop add &lt;price&gt; [category]
     * Fügt das Item in der Haupthand in den Server-Shop ein.
     */
    private static void handleShopAdd(ProMMOPlugin plugin, Player player, String[] args) {
        // Expects price at args[3] and an optional category at args[4], so fewer than four
        // arguments can only mean a missing price.
        if (args.length < 4) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_add_usage"));
            return;
        }
        // Adding rows needs the database-backed server shop; otherwise nothing is parsed or added.
        if (!plugin.getShopManager().usesServerShopDatabase()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_need_database"));
            return;
        }
        try {
            // A price such as "12.5" parses to 12.5; text such as "abc" throws and ends in the
            // usage message in the catch below.
            double price = Double.parseDouble(args[3]);
            // Without args[4] the category is "general"; the reply shows the category after
            // ShopManager.normalizeCategory, not as typed.
            String category = args.length >= 5 ? args[4] : "general";
            ItemStack hand = player.getInventory().getItemInMainHand();
            // An empty hand or an air item cannot become a shop row.
            if (hand == null || hand.getType().isAir()) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_add_no_item"));
                return;
            }
            // The whole held stack size becomes the row amount, with a floor of 1; for example a
            // stack of 16 stone gives amount 16.
            int amount = Math.max(1, hand.getAmount());
            if (plugin.getShopManager().addVanillaServerShopRow(player, hand.getType(), amount, price, category)) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_add_ok")
                        .replace("%item%", hand.getType().name())
                        .replace("%amount%", String.valueOf(amount))
                        .replace("%price%", String.valueOf(price))
                        .replace("%category%", ShopManager.normalizeCategory(category)));
            } else {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_add_fail"));
            }
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_shop_add_usage"));
        }
    }

    /**
     * Expects the target name at args[2]. Bukkit.getPlayer finds only online players and also
     * matches a name prefix, so "Ste" can resolve to "Steve".
     */
    private static void handleInspect(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_inspect_usage"));
            return;
        }
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            return;
        }
        // loadOrCreate gives a profile even for a player with no stored data, so inspecting can
        // create one.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(target.getUniqueId());
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_profile_header").replace("%player%", target.getName()));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_profile_level")
                .replace("%level%", String.valueOf(profile.getLevel()))
                .replace("%xp%", String.valueOf(profile.getXp())));
        // String.valueOf prints "null" when no race or class is set instead of throwing.
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_profile_race").replace("%race%", String.valueOf(profile.getRace())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_profile_class").replace("%class%", String.valueOf(profile.getClazz())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_profile_profession")
                .replace("%profession%", String.valueOf(profile.getProfession()))
                .replace("%level%", String.valueOf(profile.getProfessionLevel())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_profile_sp")
                .replace("%sp%", String.valueOf(profile.getSkillPoints())));
    }

    /**
     * Needs setlevel <player> <type> <level> in args[2], args[3] and args[4].
     */
    private static void handleSetLevel(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 5) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_setlevel_usage"));
            return;
        }
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
            return;
        }
        // The type is uppercased. MAIN and PROFESSION are special; any other word is handed to
        // setSkillLevel as a skill name, so "mining" arrives as "MINING".
        String type = args[3].toUpperCase();
        try {
            int level = Integer.parseInt(args[4]);
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(target.getUniqueId());
            if (type.equals("MAIN")) {
                // The main level resets XP to 0 and re-applies combat attributes, so the online
                // target's stats match the new level at once.
                profile.setLevel(level);
                profile.setXp(0);
                plugin.getCombatManager().applyAttributes(target, profile);
            } else if (type.equals("PROFESSION")) {
                // The profession level also resets its XP but leaves attributes untouched.
                profile.setProfessionLevel(level);
                profile.setProfessionXP(0);
            } else {
                profile.setSkillLevel(type, level);
            }
            // One save after whichever branch ran persists the change; a non-numeric level throws
            // before the profile is loaded.
            plugin.getProfileService().save(profile);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_level_updated"));
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_setlevel_usage"));
        }
    }
}
