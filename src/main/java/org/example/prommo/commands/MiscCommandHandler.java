/*
 * Static handlers for the plugin's other player subcommands: help, reload, give, titles,
 * reputation, matchmaking, world events, territory claims, trust on protected blocks, and the
 * home, spawn, world-spawn and back teleports. Each handler receives the player and usually the
 * plugin, passes the work to a plugin manager, and answers with locale text or fixed color-coded
 * text. Admin-only handlers check the "prommo.admin" permission first. The teleport handlers share
 * LAST_TELEPORT_FROM: teleportWithBack records the origin of each teleport, and handleBack swaps
 * the player's current position with the one recorded there.
 */
package org.example.prommo.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.protection.BlockProtectionManager;
import org.example.prommo.protection.ProtectedBlockEntry;
import org.example.prommo.territory.TerritoryManager;
import org.example.prommo.util.TextUtil;
import org.jetbrains.annotations.Nullable;

public final class MiscCommandHandler {

    /**
     * Home is stored as an ordinary waypoint under this reserved name instead of in storage of its
     * own.
     */
    private static final String HOME_WAYPOINT_NAME = "__home";
    /**
     * In memory only, one origin per player UUID, overwritten on each recorded teleport. It is a
     * plain HashMap with no synchronization of its own.
     */
    private static final Map<UUID, Location> LAST_TELEPORT_FROM = new HashMap<>();

    private MiscCommandHandler() {
    }

    public static void handleHelp(ProMMOPlugin plugin, Player player) {
        // When the basic help list is empty, only the missing-help message is sent, even to
        // admins.
        List<String> lines = plugin.getLocaleManager().getStringList(player, "prommo_help_lines");
        if (lines.isEmpty()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "prommo_help_missing"));
            return;
        }
        for (String line : lines) {
            player.sendMessage(line);
        }
        // Admin help lines are added after the normal ones, and only for holders of prommo.admin.
        if (player.hasPermission("prommo.admin")) {
            for (String line : plugin.getLocaleManager().getStringList(player, "prommo_help_admin_lines")) {
                player.sendMessage(line);
            }
        }
    }

    public static void handleReload(ProMMOPlugin plugin, Player player) {
        if (!player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "config_reload_denied"));
            return;
        }
        plugin.reloadPluginConfig();
        player.sendMessage(plugin.getLocaleManager().get(player, "config_reloaded"));
    }

    public static void handleGive(ProMMOPlugin plugin, Player player, String[] args) {
        if (!player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_give_usage"));
            return;
        }
        String id = args[1];
        // A null from the item manager means the id is unknown.
        ItemStack item = plugin.getCustomItemManager().getItem(id);
        if (item != null) {
            player.getInventory().addItem(item);
            // Shows the item's display name when its meta has one, otherwise the material enum
            // name.
            String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? org.example.prommo.util.TextUtil.legacyDisplayName(item.getItemMeta()) : item.getType().name();
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_item_received").replace("%item%", name));
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_item_not_found"));
        }
    }

    public static void handleTitle(ProMMOPlugin plugin, Player player, String[] args) {
        // With no action or with "list", sends only a hint with the set syntax. Any other action
        // besides "set" sends nothing.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "gui_titles_desc") + ": /pm title set <title>");
            return;
        }
        if (args[1].equalsIgnoreCase("set")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_title_usage"));
                return;
            }
            plugin.getTitleManager().setTitle(player, args[2]);
        }
    }

    public static void handleRep(ProMMOPlugin plugin, Player player) {
        String header = plugin.getLocaleManager().get(player, "msg_rep_header")
                .replace("%label%", plugin.getLocaleManager().get(player, "gui_reputation_name"));
        player.sendMessage(header);
        Map<String, Integer> reps = plugin.getReputationManager().getRepMap(player.getUniqueId());
        // When the player has no reputation entries, one line for the "Stadtwache" faction is
        // shown using getRep, so the reply is never just a header.
        if (reps.isEmpty()) {
            int points = plugin.getReputationManager().getRep(player.getUniqueId(), "Stadtwache");
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_rep_format")
                    .replace("%faction%", "Stadtwache")
                    .replace("%points%", String.valueOf(points))
                    .replace("%rank%", plugin.getReputationManager().getRank(player.getUniqueId(), points)));
        } else {
            // One line per faction, in the map's iteration order, with the rank computed from that
            // faction's points.
            reps.forEach((faction, points) -> player.sendMessage(plugin.getLocaleManager()
                    .get(player, "msg_rep_format")
                    .replace("%faction%", faction)
                    .replace("%points%", String.valueOf(points))
                    .replace("%rank%", plugin.getReputationManager().getRank(player.getUniqueId(), points))));
        }
    }

    /**
     * leave/quit, status/info and join/queue are recognized in any letter case. A missing or
     * unknown action joins the default queue, so "mm foo" behaves like "mm join".
     */
    public static void handleMM(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length >= 2) {
            String action = args[1].toLowerCase(Locale.ROOT);
            if (action.equals("leave") || action.equals("quit")) {
                plugin.getMatchmakingManager().leaveQueue(player);
                return;
            }
            if (action.equals("status") || action.equals("info")) {
                plugin.getMatchmakingManager().sendStatus(player);
                return;
            }
            if (action.equals("join") || action.equals("queue")) {
                // An explicit queue id in args[2] is passed through unchecked; otherwise the
                // default queue is used.
                String queue = args.length >= 3 ? args[2] : plugin.getMatchmakingManager().getDefaultQueueId();
                plugin.getMatchmakingManager().joinQueue(player, queue);
                return;
            }
        }
        plugin.getMatchmakingManager().joinQueue(player, plugin.getMatchmakingManager().getDefaultQueueId());
    }

    public static void handleEvents(ProMMOPlugin plugin, Player player) {
        player.sendMessage(plugin.getLocaleManager()
                .get(player, "msg_world_event_hint")
                .replace("%event%", plugin.getWorldEventManager().getCurrentEvent(player)));
    }

    public static void handleClaim(ProMMOPlugin plugin, Player player) {
        TerritoryManager.ClaimResult result = plugin.getTerritoryManager().tryClaim(player);
        switch (result) {
            case SUCCESS -> {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_success"));
                // Claim size from config is raised to at least 16, so a configured 8 is shown as
                // 16x16.
                int sizeBlocks = Math.max(16, plugin.getConfig().getInt("territory.claim-size-blocks", 16));
                // Here the maximum is read from config, and a value of 0 or less is shown as ∞.
                int maxClaims = plugin.getConfig().getInt("territory.max-claims-per-player", 9);
                int claimed = plugin.getTerritoryManager().countClaims(player.getUniqueId());
                int sideChunks = plugin.getTerritoryManager().getClaimAreaChunkSide();
                player.sendMessage(TextUtil.comp("§7Claimgröße: §f" + sizeBlocks + "x" + sizeBlocks
                        + " Blöcke §8(" + sideChunks + "x" + sideChunks + " Chunks)§7 | Claims: §f" + claimed + "§7/§f" + (maxClaims <= 0 ? "∞" : maxClaims)));
            }
            case DISABLED -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_disabled"));
            case NO_PERMISSION -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_no_perm"));
            case NO_FUNDS -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_no_funds"));
            case MAX_CLAIMS -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_max"));
            case ALREADY_CLAIMED -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_already"));
            case FAILED -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_failed"));
            default -> {
            }
        }
    }

    public static void handleUnclaim(ProMMOPlugin plugin, Player player) {
        TerritoryManager.UnclaimResult result = plugin.getTerritoryManager().tryUnclaim(player);
        switch (result) {
            case SUCCESS -> {
                // Counted after tryUnclaim, so the figure is the number of claims left.
                int claimed = plugin.getTerritoryManager().countClaims(player.getUniqueId());
                player.sendMessage(TextUtil.comp("§aClaim-Bereich entfernt."));
                player.sendMessage(TextUtil.comp("§7Verbleibende Claims: §f" + claimed));
            }
            case DISABLED -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_disabled"));
            case NO_PERMISSION -> player.sendMessage(plugin.getLocaleManager().get(player, "msg_territory_claim_no_perm"));
            case NOTHING_TO_UNCLAIM -> player.sendMessage(TextUtil.comp("§eHier besitzt du keinen Claim-Bereich."));
            case FAILED -> player.sendMessage(TextUtil.comp("§cUnclaim fehlgeschlagen."));
            default -> {
            }
        }
    }

    public static void handleClaims(ProMMOPlugin plugin, Player player) {
        int claimed = plugin.getTerritoryManager().countClaims(player.getUniqueId());
        int maxClaims = plugin.getConfig().getInt("territory.max-claims-per-player", 9);
        // Unlike handleClaim, the size here comes from the territory manager instead of config.
        int sizeBlocks = plugin.getTerritoryManager().getClaimSizeBlocks();
        int sideChunks = plugin.getTerritoryManager().getClaimAreaChunkSide();
        int areaChunks = plugin.getTerritoryManager().getClaimAreaChunkCount();
        player.sendMessage(TextUtil.comp("§6--- Claims ---"));
        player.sendMessage(TextUtil.comp("§7Claimgröße: §f" + sizeBlocks + "x" + sizeBlocks
                + " Blöcke §8(" + sideChunks + "x" + sideChunks + " Chunks)"));
        player.sendMessage(TextUtil.comp("§7Fläche pro Claim: §f" + areaChunks + " Chunks"));
        player.sendMessage(TextUtil.comp("§7Belegt: §f" + claimed + "§7/§f" + (maxClaims <= 0 ? "∞" : maxClaims)));
        player.sendMessage(TextUtil.comp("§7Befehle: §f/pm claim §7| §f/pm unclaim"));
    }

    public static void handleTalent(ProMMOPlugin plugin, Player player) {
        plugin.getTalentManager().openTalentGUI(player);
    }

    public static void handleSeason(ProMMOPlugin plugin, Player player) {
        plugin.getSeasonManager().openSeasonGUI(player);
    }

    /**
     * Every lookup here uses a reach of 6 blocks to the targeted block. A null protection manager
     * means the feature is unavailable.
     */
    public static void handleProtect(ProMMOPlugin plugin, Player player, String[] args) {
        BlockProtectionManager manager = plugin.getBlockProtectionManager();
        if (manager == null) {
            player.sendMessage(TextUtil.comp("§cPrivat-Schutz ist aktuell nicht verfügbar."));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(TextUtil.comp("§eNutzung: §f/pm protect <info|list|add|remove> [Name]"));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "info", "list" -> {
                ProtectedBlockEntry entry = manager.getTargetedEntry(player, 6);
                if (entry == null) {
                    player.sendMessage(TextUtil.comp("§cZiele auf einen geschützten Block in maximal 6 Blöcken."));
                    return;
                }
                // getOfflinePlayer may have no name for an unknown UUID; blank or null names fall
                // back to the raw UUID string.
                String owner = Bukkit.getOfflinePlayer(entry.ownerUuid()).getName();
                if (owner == null || owner.isBlank()) {
                    owner = entry.ownerUuid().toString();
                }
                // Trusted names are looked up again from the targeted block with the same 6-block
                // reach.
                List<String> trusted = manager.trustedNames(player, 6);
                player.sendMessage(TextUtil.comp("§8[§bPrivat§8] §7Owner: §f" + owner));
                player.sendMessage(TextUtil.comp("§8[§bPrivat§8] §7Trusted: §f" + (trusted.isEmpty() ? "-" : String.join(", ", trusted))));
            }
            case "add", "remove" -> {
                if (args.length < 3) {
                    player.sendMessage(TextUtil.comp("§eNutzung: §f/pm protect " + action + " <Name>"));
                    return;
                }
                // The name is passed on as typed; resolving it to a player is up to the protection
                // manager, which reports PLAYER_NOT_FOUND.
                String targetName = args[2];
                if (action.equals("add")) {
                    BlockProtectionManager.TrustUpdateResult r = manager.addTrusted(player, 6, targetName);
                    handleTrustResult(player, r, targetName, true);
                } else {
                    BlockProtectionManager.TrustUpdateResult r = manager.removeTrusted(player, 6, targetName);
                    handleTrustResult(player, r, targetName, false);
                }
            }
            default -> player.sendMessage(TextUtil.comp("§eNutzung: §f/pm protect <info|list|add|remove> [Name]"));
        }
    }

    /**
     * Turns each trust result into a message. The add flag changes only the wording of the SUCCESS
     * message.
     */
    private static void handleTrustResult(Player player, BlockProtectionManager.TrustUpdateResult result, String name, boolean add) {
        switch (result) {
            case SUCCESS -> player.sendMessage(TextUtil.comp(add ? "§aTrusted hinzugefügt: §f" + name : "§aTrusted entfernt: §f" + name));
            case NOT_PROTECTED -> player.sendMessage(TextUtil.comp("§cKein geschützter Block im Blickfeld."));
            case NOT_OWNER -> player.sendMessage(TextUtil.comp("§cNur der Eigentümer darf Trusted verwalten."));
            case PLAYER_NOT_FOUND -> player.sendMessage(TextUtil.comp("§cSpieler nicht gefunden (nur bekannte Spieler)."));
            case ALREADY_PRESENT -> player.sendMessage(TextUtil.comp("§eDieser Spieler ist bereits Trusted."));
            case NOT_PRESENT -> player.sendMessage(TextUtil.comp("§eDieser Spieler ist nicht in der Trusted-Liste."));
        }
    }

    public static void handleSetHome(ProMMOPlugin plugin, Player player) {
        // Stores a clone of the current position as the home waypoint.
        plugin.getWaypointManager().addWaypoint(player.getUniqueId(), HOME_WAYPOINT_NAME, player.getLocation().clone());
        player.sendMessage(TextUtil.comp("§aHome gesetzt."));
    }

    public static void handleHome(ProMMOPlugin plugin, Player player) {
        Location home = plugin.getWaypointManager().getWaypoint(player.getUniqueId(), HOME_WAYPOINT_NAME);
        // A home whose world is null counts as not set.
        if (home == null || home.getWorld() == null) {
            player.sendMessage(TextUtil.comp("§cKein Home gesetzt. Nutze §e/pm sethome§c."));
            return;
        }
        teleportWithBack(player, home.clone());
        player.sendMessage(TextUtil.comp("§aNach Hause teleportiert."));
    }

    public static void handleSpawn(Player player) {
        // Gets the plugin through the Bukkit plugin lookup, since this handler takes no plugin
        // parameter.
        ProMMOPlugin plugin = ProMMOPlugin.getPlugin(ProMMOPlugin.class);
        // The current world's own spawn is the fallback, so a configured spawn in a different
        // world is ignored and the player stays in their world.
        Location spawn = resolvePrommoWorldSpawn(plugin, player.getWorld(), player.getWorld().getSpawnLocation());
        teleportWithBack(player, spawn);
        player.sendMessage(TextUtil.comp("§aZum Welt-Spawn teleportiert."));
    }

    public static void handleWorldSpawn(ProMMOPlugin plugin, Player player) {
        // With a null fallback, a configured spawn in a different world is returned as it is. So
        // unlike handleSpawn, this can move the player across worlds; null comes back only when
        // the feature is disabled or no location is set.
        Location configured = resolvePrommoWorldSpawn(plugin, player.getWorld(), null);
        if (configured != null) {
            teleportWithBack(player, configured);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_worldspawn_teleport"));
            return;
        }

        // Falls back to the spawn of the configured city world; an empty or unknown name uses the
        // player's current world.
        String worldName = plugin.getConfig().getString("world-teleport.city-world", "").trim();
        World world = worldName.isEmpty() ? null : plugin.getServer().getWorld(worldName);
        if (world == null) {
            world = player.getWorld();
        }
        Location target = world.getSpawnLocation();
        teleportWithBack(player, target);
        player.sendMessage(TextUtil.comp("§aZum Server-Spawn teleportiert."));
    }

    public static void handleSetWorldSpawn(ProMMOPlugin plugin, Player player) {
        if (!player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_no_permission"));
            return;
        }

        Location loc = player.getLocation().clone();
        // Moves the world's native spawn as well as the plugin's own config entry, so both point
        // at the same place.
        loc.getWorld().setSpawnLocation(loc);

        plugin.getConfig().set("world-spawn.enabled", true);
        plugin.getConfig().set("world-spawn.override-respawn", true);
        plugin.getConfig().set("world-spawn.location", loc);
        // Saved at once, so the new spawn and its enabled flags outlast a restart.
        plugin.saveConfig();

        player.sendMessage(plugin.getLocaleManager().get(player, "msg_worldspawn_set")
                .replace("%world%", loc.getWorld().getName())
                .replace("%x%", String.valueOf(loc.getBlockX()))
                .replace("%y%", String.valueOf(loc.getBlockY()))
                .replace("%z%", String.valueOf(loc.getBlockZ())));
    }

    /**
     * Returns the fallback when the feature is off or the stored location or its world is missing.
     * When the stored location is in a different world than preferredWorld, it returns the
     * fallback if there is one, otherwise the stored location itself.
     */
    @Nullable
    public static Location resolvePrommoWorldSpawn(ProMMOPlugin plugin,
                                                   @Nullable World preferredWorld,
                                                   @Nullable Location fallback) {
        if (!plugin.getConfig().getBoolean("world-spawn.enabled", false)) {
            return fallback;
        }

        Location configured = plugin.getConfig().getLocation("world-spawn.location");
        if (configured == null || configured.getWorld() == null) {
            return fallback;
        }

        if (preferredWorld != null && !configured.getWorld().equals(preferredWorld)) {
            return fallback != null ? fallback : configured;
        }

        // Same world, or no preferred world: the caller gets a clone of the configured location.
        return configured.clone();
    }

    /**
     * The entry is read but not cleared, then replaced with the current position. So repeated back
     * commands switch between two spots: after teleporting from A to home H, back goes to A and
     * records H, and the next back returns to H.
     */
    public static void handleBack(Player player) {
        Location previous = takeLastTeleportFrom(player.getUniqueId());
        if (previous == null || previous.getWorld() == null) {
            player.sendMessage(TextUtil.comp("§cKein Rücksprungpunkt vorhanden."));
            return;
        }
        Location current = player.getLocation().clone();
        player.teleport(previous);
        rememberLastTeleportFrom(player.getUniqueId(), current);
        player.sendMessage(TextUtil.comp("§aZur letzten Position teleportiert."));
    }

    private static void teleportWithBack(Player player, Location target) {
        // The origin is recorded before the teleport so that handleBack can return to it.
        rememberLastTeleportFrom(player.getUniqueId(), player.getLocation().clone());
        player.teleport(target);
    }

    /**
     * Passing null drops the player's entry instead of storing null.
     */
    private static void rememberLastTeleportFrom(UUID playerId, @Nullable Location location) {
        if (location == null) {
            LAST_TELEPORT_FROM.remove(playerId);
            return;
        }
        LAST_TELEPORT_FROM.put(playerId, location);
    }

    @Nullable
    private static Location takeLastTeleportFrom(UUID playerId) {
        return LAST_TELEPORT_FROM.get(playerId);
    }
}
