/*
 * Computes tab-completion suggestions for /prommo from the argument array and returns a list for
 * the caller to show to the sender. A leading "pma" is first handed to a new PAdminCommand along
 * with the remaining arguments. Otherwise the argument count picks a stage. The first word is
 * matched against the registry's ordered top-level names, and the second against a fixed word list
 * per subcommand. The third or fourth word is matched against fixed lists, online player names,
 * guild names, configured matchmaking queues, cosmetic ids, mail ids or reactor blueprint types.
 * Matching is a prefix test on the lowercased typed word, and unhandled combinations yield an
 * empty list.
 */
package org.example.prommo.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.example.prommo.PlayerSubcommandRegistry;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Guild;

/**
 * Tab completion for /prommo.
 */
public final class PrommoTabCompleter {

    /**
     * Private so the class is used only through its static method.
     */
    private PrommoTabCompleter() {
    }

    /**
     * The word being completed is always the last element of args, and earlier elements only
     * select which candidates apply. Every branch that does not return early fills the shared
     * completions list, and the final return hands that list back, so a branch that adds nothing
     * produces an empty list rather than null.
     */
    public static List<String> complete(ProMMOPlugin plugin, CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();

        // Delegation needs at least one word after "pma" and a non-null sender, since the admin
        // completer is called with that sender.
        if (args.length >= 2 && args[0].equalsIgnoreCase("pma") && sender != null) {
            // Looks up the admin command by "pma" and falls back to "pm", so completion works
            // under whichever of the two names is registered.
            PluginCommand padminCmd = plugin.getCommand("pma");
            if (padminCmd == null) {
                padminCmd = plugin.getCommand("pm");
            }
            // If neither command exists, control falls through to the normal stages, where "pma"
            // matches no list and the result is empty.
            if (padminCmd != null) {
                // Drops the leading "pma" so the admin completer sees its own argument positions;
                // for example {"pma", "set"} becomes {"set"}.
                String[] sub = Arrays.copyOfRange(args, 1, args.length);
                List<String> fromPadmin = new PAdminCommand(plugin)
                        .onTabComplete(sender, (Command) (Object) padminCmd, "pma", sub);
                // A null from the admin completer is replaced by the empty list, so callers never
                // receive null here.
                return fromPadmin != null ? fromPadmin : completions;
            }
        }

        if (args.length == 1) {
            // Suggestions keep the order the registry defines for its top-level names.
            List<String> subs = new ArrayList<>(PlayerSubcommandRegistry.orderedTopLevelNames());
            // Only the typed word is lowercased, while candidates are compared exactly as stored.
            String input = args[0].toLowerCase();
            for (String s : subs) {
                if (s.startsWith(input)) {
                    completions.add(s);
                }
            }
        } else if (args.length == 2) {
            // The subcommand word selects the candidate list and the second word is the prefix;
            // for example {"party", "in"} yields only "invite".
            String sub = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            // Arrow-form cases do not fall through, so each subcommand contributes only its own
            // list.
            switch (sub) {
                case "guild" -> {
                    List<String> guildSubs = Arrays.asList(
                            "invite", "join", "leave", "rename", "sethome", "home", "chat", "deposit", "withdraw", "kick", "promote", "demote", "list", "info", "transfer");
                    for (String s : guildSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "friends" -> {
                    List<String> friendsSubs = Arrays.asList(
                            "add", "accept", "decline", "remove", "block", "unblock", "list", "requests", "nickname", "tp", "toggleTp", "msg", "info");
                    for (String s : friendsSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "admin" -> {
                    // Admin actions are offered only to senders holding prommo.admin, and everyone
                    // else gets an empty list.
                    if (sender.hasPermission("prommo.admin")) {
                        List<String> adminSubs = Arrays.asList(
                                "gui", "inspect", "setlevel", "shop", "spawn", "boss");
                        for (String s : adminSubs) if (s.startsWith(input)) completions.add(s);
                    }
                }
                // Both subcommands share the same four action words.
                case "title", "waypoint" -> {
                    List<String> wpSubs = Arrays.asList("set", "list", "tp", "remove");
                    for (String s : wpSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "trade" -> {
                    // Returns at once with online player names whose lowercased form starts with
                    // the input, so typing "al" matches a player named "Alex".
                    return Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(n -> n.toLowerCase().startsWith(input))
                            .collect(Collectors.toList());
                }
                case "shop" -> {
                    if ("chest".startsWith(input)) completions.add("chest");
                }
                case "auction" -> {
                    List<String> auctionSubs = Arrays.asList("sell", "list");
                    for (String s : auctionSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "mail" -> {
                    List<String> mailSubs = Arrays.asList("send", "list", "read", "delete", "clear");
                    for (String s : mailSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "bounty" -> {
                    List<String> bountySubs = Arrays.asList("set", "list", "remove");
                    for (String s : bountySubs) if (s.startsWith(input)) completions.add(s);
                    // Action words come first, followed by matching online player names, so a
                    // target can be completed directly in the second position.
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(n -> n.toLowerCase().startsWith(input))
                            .collect(Collectors.toList()));
                }
                case "party" -> {
                    List<String> partySubs = Arrays.asList("create", "invite", "join", "leave", "chat");
                    for (String s : partySubs) if (s.startsWith(input)) completions.add(s);
                }
                case "dungeon" -> {
                    List<String> dungeonSubs = Arrays.asList("create", "npc", "spawn");
                    for (String s : dungeonSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "arena" -> {
                    // Short and long spellings such as "q"/"queue" and "stats"/"stat" are both
                    // listed, so either one completes.
                    List<String> arenaSubs = Arrays.asList(
                            "join", "q", "queue", "ranked", "leave", "duel", "accept", "decline",
                            "stats", "stat", "info", "leaderboard", "top", "rank", "tournament", "spectate");
                    for (String s : arenaSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "mm" -> {
                    List<String> mmSubs = Arrays.asList("join", "queue", "leave", "quit", "status", "info");
                    for (String s : mmSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "mount" -> {
                    List<String> mountSubs = Arrays.asList("summon", "despawn");
                    for (String s : mountSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "pet" -> {
                    List<String> petSubs = Arrays.asList("summon", "remove", "feed", "info", "rename", "list");
                    for (String s : petSubs) if (s.startsWith(input)) completions.add(s);
                }
                case "cosmetic", "cosmetics" -> {
                    for (String s : Arrays.asList("list", "unlock")) {
                        if (s.startsWith(input)) completions.add(s);
                    }
                }
                case "reactor" -> {
                    for (String s : Arrays.asList(
                            "info", "create", "start", "stop", "status", "fuel", "list"
                    )) {
                        if (s.startsWith(input)) completions.add(s);
                    }
                }
                case "power" -> {
                    // The only action suggested for power is "status", offered when the input is
                    // empty or a prefix of it.
                    if ("status".startsWith(input)) {
                        completions.add("status");
                    }
                }
                case "industry" -> {
                    for (String s : Arrays.asList("register", "tariff", "meter", "give")) {
                        if (s.startsWith(input)) completions.add(s);
                    }
                }
                case "city" -> {
                    for (String s : Arrays.asList(
                            "info", "mayor", "appoint", "register", "site", "heal", "extinguish", "fine", "study", "stamp",
                            "buergerbuero", "bauamt", "stadtwerke", "treasury")) {
                        if (s.startsWith(input)) completions.add(s);
                    }
                }
                case "protect" -> {
                    for (String s : Arrays.asList("info", "list", "add", "remove")) {
                        if (s.startsWith(input)) completions.add(s);
                    }
                }
                // Subcommands with no second-word list land here and produce no suggestions.
                default -> {
                }
            }
        } else if (args.length == 3) {
            // At the third word, the first two words are lowercased and compared exactly, and the
            // first matching pair decides the list. Most branches return at once, so the checks
            // after them are skipped.
            String sub = args[0].toLowerCase();
            String action = args[1].toLowerCase();
            String input = args[2].toLowerCase();

            // Without prommo.admin this branch is skipped, and no later check matches "admin
            // shop", so the result stays empty.
            if (sub.equals("admin") && action.equals("shop") && sender.hasPermission("prommo.admin")) {
                if ("add".startsWith(input)) {
                    completions.add("add");
                }
                return completions;
            }
            // The chest actions are offered only after "shop chest", which is the only second word
            // suggested for shop.
            if (sub.equals("shop") && action.equals("chest")) {
                for (String s : Arrays.asList("my", "list", "create", "remove", "price", "sell", "discount", "name", "lock", "category", "tax", "maxstock", "infinite", "allow", "disallow")) {
                    if (s.startsWith(input)) completions.add(s);
                }
                return completions;
            }
            if (sub.equals("mm") && (action.equals("join") || action.equals("queue"))) {
                // Queue names are the direct child keys of dungeon.matchmaking.queues in the
                // plugin config, since getKeys(false) leaves out nested keys. They are matched
                // lowercased but returned in their configured case, and a missing section gives an
                // empty list.
                org.bukkit.configuration.ConfigurationSection qSec = plugin.getConfig()
                        .getConfigurationSection("dungeon.matchmaking.queues");
                if (qSec != null) {
                    for (String qk : qSec.getKeys(false)) {
                        if (qk.toLowerCase(java.util.Locale.ROOT).startsWith(input)) {
                            completions.add(qk);
                        }
                    }
                }
                return completions;
            }
            if (sub.equals("arena") && (action.equals("duel") || action.equals("info") || action.equals("spectate"))) {
                // Collected into an ArrayList so that "leave" can still be appended for spectate.
                List<String> players = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .collect(Collectors.toCollection(ArrayList::new));
                // Only spectate also accepts "leave" as its third word, and it is placed after the
                // player names.
                if (action.equals("spectate") && "leave".startsWith(input)) {
                    players.add("leave");
                }
                return players;
            }
            if (sub.equals("arena") && action.equals("ranked")) {
                if ("leave".startsWith(input)) completions.add("leave");
                return completions;
            }
            if (sub.equals("arena") && action.equals("tournament")) {
                if ("start".startsWith(input)) completions.add("start");
                return completions;
            }
            // Every guild action that targets a member gets online player names, which may include
            // players outside the guild.
            if (sub.equals("guild") && (action.equals("invite") || action.equals("kick") || action.equals("promote") || action.equals("demote") || action.equals("transfer"))) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            if (sub.equals("guild") && action.equals("info")) {
                // Offers each guild name from the guild manager that starts with the input, sorted
                // ignoring case, so "alpha" comes before "Beta".
                return plugin.getGuildManager().getAllGuilds().stream()
                        .map(Guild::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            if (sub.equals("friends") && action.equals("add")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            if (sub.equals("party") && action.equals("invite")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            // Besides set and remove, "delete" also gets player names, even though the second-word
            // list suggests only set, list and remove.
            if (sub.equals("bounty") && (action.equals("set") || action.equals("remove") || action.equals("delete"))) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            // "give" is handled here although the second-word list does not suggest it. Cosmetic
            // ids are matched lowercased and returned as stored.
            if ((sub.equals("cosmetic") || sub.equals("cosmetics")) && (action.equals("unlock") || action.equals("give"))) {
                return plugin.getCosmeticManager().cosmeticIds().stream()
                        .filter(id -> id.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
            }
            if (sub.equals("mail") && action.equals("send")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            if (sub.equals("mail") && (action.equals("read") || action.equals("delete") || action.equals("del"))) {
                // Mail ids come from the sender's own mailbox, so a non-player sender skips this
                // branch, matches nothing later and gets the empty list.
                if (sender instanceof Player player) {
                    return plugin.getMailManager().getMail(player.getUniqueId()).stream()
                            .map(m -> String.valueOf(m.id()))
                            .filter(id -> id.startsWith(input))
                            .collect(Collectors.toList());
                }
            }
            if (sub.equals("reactor") && (action.equals("info") || action.equals("create"))) {
                // Blueprint types from the reactor manager are matched lowercased but returned in
                // their original case, for both info and create.
                for (String t : plugin.getReactorManager().blueprintTypes()) {
                    if (t.toLowerCase(java.util.Locale.ROOT).startsWith(input)) completions.add(t);
                }
                return completions;
            }
            if (sub.equals("admin") && (action.equals("inspect") || action.equals("setlevel"))
                    && sender.hasPermission("prommo.admin")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            if (sub.equals("industry") && action.equals("register")) {
                for (String t : Arrays.asList("factory", "water", "meter")) {
                    if (t.startsWith(input)) completions.add(t);
                }
                return completions;
            }
            if (sub.equals("industry") && action.equals("tariff")) {
                // Tariff names are shown in upper case but compared with the lowercased input, so
                // typing "gr" suggests "GREEN".
                for (String c : Arrays.asList("STANDARD", "INDUSTRY", "GREEN")) {
                    if (c.toLowerCase(java.util.Locale.ROOT).startsWith(input)) completions.add(c);
                }
                return completions;
            }
            if (sub.equals("industry") && action.equals("give")) {
                for (String t : Arrays.asList("manual", "contract", "token", "coupon")) {
                    if (t.startsWith(input)) completions.add(t);
                }
                return completions;
            }
            if (sub.equals("city") && action.equals("mayor")) {
                for (String x : Arrays.asList("get", "set", "clear")) {
                    if (x.startsWith(input)) completions.add(x);
                }
                return completions;
            }
            // "list" is offered before the role names, and the same role names are reused for city
            // register.
            if (sub.equals("city") && action.equals("appoint")) {
                if ("list".startsWith(input)) {
                    completions.add("list");
                }
                for (String r : Arrays.asList(
                        "rathaus", "amt", "polizei", "feuerwehr", "krankenhaus", "schule", "buergerbuero", "bauamt")) {
                    if (r.startsWith(input)) completions.add(r);
                }
                return completions;
            }
            // Uses the same role names as appoint, without the extra "list" entry.
            if (sub.equals("city") && action.equals("register")) {
                for (String r : Arrays.asList(
                        "rathaus", "amt", "polizei", "feuerwehr", "krankenhaus", "schule", "buergerbuero", "bauamt")) {
                    if (r.startsWith(input)) completions.add(r);
                }
                return completions;
            }
            if (sub.equals("city") && action.equals("site")) {
                if ("remove".startsWith(input)) {
                    completions.add("remove");
                }
                return completions;
            }
            if (sub.equals("city") && action.equals("treasury")) {
                for (String x : Arrays.asList("balance", "pay")) {
                    if (x.startsWith(input)) completions.add(x);
                }
                return completions;
            }
            if (sub.equals("city") && action.equals("fine")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
            }
            if (sub.equals("protect") && (action.equals("add") || action.equals("remove"))) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
            }
        } else if (args.length == 4) {
            // The fourth word is the one being completed, and the third word is only compared
            // ignoring case to choose a branch.
            String sub = args[0].toLowerCase(java.util.Locale.ROOT);
            String action = args[1].toLowerCase(java.util.Locale.ROOT);
            String input = args[3].toLowerCase(java.util.Locale.ROOT);
            // Player names follow only "city mayor set", not get or clear.
            if (sub.equals("city") && action.equals("mayor") && args[2].equalsIgnoreCase("set")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
            }
            // The third word is not checked here, so any role gets "none" and "clear" followed by
            // matching online players. For example, input "c" offers "clear" plus players whose
            // names start with c.
            if (sub.equals("city") && action.equals("appoint")) {
                List<String> out = new ArrayList<>();
                if ("none".startsWith(input)) {
                    out.add("none");
                }
                if ("clear".startsWith(input)) {
                    out.add("clear");
                }
                // toList gives an unmodifiable list, but its names are only copied into out, which
                // stays mutable for the caller.
                out.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .toList());
                return out;
            }
            // Player names follow only "city treasury pay", since balance takes no target.
            if (sub.equals("city") && action.equals("treasury") && args[2].equalsIgnoreCase("pay")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(input))
                        .collect(Collectors.toList());
            }
        }

        // Reached by every stage that did not return early. Argument counts of zero or above four
        // skip every stage and get the empty list.
        return completions;
    }
}
