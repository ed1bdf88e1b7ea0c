/*
 * Builds the lookup table that the /pm dispatcher uses to send a first argument to a handler, and
 * exposes the same key list to other callers. ORDERED_KEYS is the only source of subcommand names.
 * build walks that list in order, maps each name through a switch to a lambda or method reference
 * on the given ProMMOCommand, and stores the result in a LinkedHashMap, so the map iterates in
 * list order. A new subcommand needs both a list entry and a switch case.
 */
package org.example.prommo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.example.prommo.commands.MiscCommandHandler;
import org.example.prommo.commands.PrommoCommandHelper;

/**
 * Registry für alle Top-Level-/pm-Subcommands.
 * Trennt Befehls-Wiring vom ProMMOCommand-Dispatcher.
 */
public final class PlayerSubcommandRegistry {

    /** Subcommand keys in the order they are put into the map built by {@link #build}. */
    private static final List<String> ORDERED_KEYS = List.of(
            "guild", "friends", "trade", "shop", "admin", "reload",
            "pma", "level", "dungeon",
            "give", "party", "auction", "bank", "mail", "title",
            "waypoint", "bounty", "mount", "pet", "cosmetic", "cosmetics",
            "talent", "season", "reward", "arena", "mm", "events",
            "claim", "unclaim", "claims", "rep", "magic", "sethome", "home",
            "back", "spawn", "worldspawn", "setworldspawn",
            "reactor", "power", "industry", "city", "protect",
            "help");

    /**
     * Only static members exist here, so the class is never instantiated.
     */
    private PlayerSubcommandRegistry() {
    }

    /** Top-level subcommand keys in registration order. */
    public static List<String> orderedTopLevelNames() {
        // The list comes from List.of, so callers get the same unmodifiable instance; any attempt
        // to add, remove or reorder entries throws UnsupportedOperationException.
        return ORDERED_KEYS;
    }

    /**
     * Baut die Map von Subcommand-Name → Handler.
     *
     * @param cmd ProMMOCommand instance whose handler methods are wired as lambdas
     */
    static LinkedHashMap<String, BiConsumer<Player, String[]>> build(ProMMOCommand cmd) {
        // The plugin is read once and captured by the lambdas below. Getters such as
        // getBankManager or getMagicGUI are still called only when a handler runs, so the manager
        // is looked up at command time, not at build time.
        ProMMOPlugin plugin = cmd.plugin;
        LinkedHashMap<String, BiConsumer<Player, String[]>> m = new LinkedHashMap<>();
        // The map is filled in list order, so its key order matches orderedTopLevelNames. If a key
        // were listed twice, the second put would replace the handler while the key kept its first
        // position.
        for (String key : ORDERED_KEYS) {
            // Every handler receives the full argument array, with args[0] still the subcommand
            // word. Lambdas that ignore their second parameter drop any further words, e.g. "/pm
            // level foo" behaves like "/pm level".
            BiConsumer<Player, String[]> handler = switch (key) {
                case "guild" -> cmd::handleGuild;
                case "friends" -> cmd::handleFriends;
                case "trade" -> cmd::handleTrade;
                case "shop" -> cmd::handleShop;
                case "admin" -> cmd::handleAdmin;
                case "reload" -> cmd::handleReload;
                case "pma" -> cmd::handlePadmin;
                case "level" -> (p, a) -> PrommoCommandHelper.sendLevelInfo(plugin, p);
                case "dungeon" -> cmd::handleDungeon;
                case "give" -> cmd::handleGive;
                case "party" -> cmd::handleParty;
                case "auction" -> cmd::handleAuction;
                case "bank" -> (p, a) -> plugin.getBankManager().openBank(p);
                case "mail" -> cmd::handleMail;
                case "title" -> cmd::handleTitle;
                case "waypoint" -> cmd::handleWaypoint;
                case "bounty" -> cmd::handleBounty;
                case "mount" -> cmd::handleMount;
                case "pet" -> cmd::handlePet;
                // Both spellings share one case, but the switch runs once per key, so each key
                // gets its own lambda instance with identical behavior.
                case "cosmetic", "cosmetics" -> (p, a) -> plugin.getCosmeticManager().handleCommand(p, a);
                case "talent" -> (p, a) -> cmd.handleTalent(p);
                case "season" -> (p, a) -> cmd.handleSeason(p);
                case "reward" -> (p, a) -> plugin.getRewardManager().claimDaily(p);
                case "arena" -> cmd::handleArena;
                case "mm" -> cmd::handleMM;
                case "events" -> (p, a) -> cmd.handleEvents(p);
                case "claim" -> (p, a) -> cmd.handleClaim(p);
                case "unclaim" -> (p, a) -> MiscCommandHandler.handleUnclaim(plugin, p);
                case "claims" -> (p, a) -> MiscCommandHandler.handleClaims(plugin, p);
                case "rep" -> cmd::handleRep;
                case "magic" -> (p, a) -> plugin.getMagicGUI().openMagicMenu(p);
                // All six teleport entries check the same "prommo.teleport" node.
                // requirePermission already sends the denial message, so the lambda just does
                // nothing when it returns false.
                case "sethome" -> (p, a) -> {
                    if (cmd.requirePermission(p, "prommo.teleport")) {
                        MiscCommandHandler.handleSetHome(plugin, p);
                    }
                };
                case "home" -> (p, a) -> {
                    if (cmd.requirePermission(p, "prommo.teleport")) {
                        MiscCommandHandler.handleHome(plugin, p);
                    }
                };
                case "back" -> (p, a) -> {
                    if (cmd.requirePermission(p, "prommo.teleport")) {
                        MiscCommandHandler.handleBack(p);
                    }
                };
                case "spawn" -> (p, a) -> {
                    if (cmd.requirePermission(p, "prommo.teleport")) {
                        MiscCommandHandler.handleSpawn(p);
                    }
                };
                case "worldspawn" -> (p, a) -> {
                    if (cmd.requirePermission(p, "prommo.teleport")) {
                        MiscCommandHandler.handleWorldSpawn(plugin, p);
                    }
                };
                case "setworldspawn" -> (p, a) -> {
                    if (cmd.requirePermission(p, "prommo.teleport")) {
                        MiscCommandHandler.handleSetWorldSpawn(plugin, p);
                    }
                };
                case "reactor" -> cmd::handleReactor;
                case "power" -> cmd::handlePower;
                case "industry" -> cmd::handleIndustry;
                case "city" -> cmd::handleCity;
                case "protect" -> (p, a) -> MiscCommandHandler.handleProtect(plugin, p, a);
                case "help" -> cmd::handleHelp;
                // A key in ORDERED_KEYS with no case here fails on the first build, which happens
                // when ProMMOCommand is constructed, not when the command is used. A case with no
                // list entry is never reached.
                default -> throw new IllegalStateException("Unhandled /pm subcommand key: " + key);
            };
            m.put(key, handler);
        }
        return m;
    }
}
