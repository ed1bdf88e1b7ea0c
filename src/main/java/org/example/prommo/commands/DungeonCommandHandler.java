/*
 * Handles the admin-only dungeon subcommand: after a permission check it branches on args[1] into
 * create, npc or spawn. Create checks the world name and hands a world-creation command to the
 * Multiverse-Core plugin through the console. Npc and spawn pass the player's current location to
 * the plugin's village NPC and boss managers. An unknown action, or spawn without a name, ends
 * without any message.
 */
package org.example.prommo.commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

/** Handles /prommo dungeon */
public final class DungeonCommandHandler {

  private DungeonCommandHandler() {}

  /**
   * args[0] is never read here; args[1] selects the action and args[2] carries the world or boss
   * name.
   */
  public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
    if (!player.hasPermission("prommo.admin")) {
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_no_permission"));
      return;
    }

    if (args.length < 2) {
      player.sendMessage(plugin.getLocaleManager().get(player, "dungeon_world_usage"));
      return;
    }

    if (args[1].equalsIgnoreCase("create")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "dungeon_world_usage"));
        return;
      }
      String worldName = args[2];
      if (!isValidMultiverseWorldName(worldName)) {
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_dungeon_world_name_invalid"));
        return;
      }
      // Creates a normal world through Multiverse using the ProMMO generator.
      if (Bukkit.getPluginManager().getPlugin("Multiverse-Core") != null) {
        // The name has already passed the character check, so it contains no spaces and cannot add
        // further words to this console command line.
        String cmd = "mv create " + worldName + " normal -g ProMMO";
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        player.sendMessage(plugin.getLocaleManager().get(player, "dungeon_world_created").replace("%world%", worldName));
      } else {
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_multiverse_required"));
      }
      return;
    }

    if (args[1].equalsIgnoreCase("npc")) {
      plugin.getVillageNPCManager().spawnVillageNPC(player.getLocation(), "DUNGEON_GUIDE");
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_dungeon_npc_spawned"));
      return;
    }

    if (args[1].equalsIgnoreCase("spawn") && args.length >= 3) {
      String name = args[2];
      // Only args[2] becomes the boss name, so a multi-word name keeps just its first word; the
      // entity type is always a wither skeleton.
      plugin.getBossManager().spawnBoss(player.getLocation(), name, EntityType.WITHER_SKELETON);
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_boss_spawned").replace("%boss%", name));
    }
  }

  /**
   * Worked cases: "crypt_01" passes, "old crypt" fails on its space, and a 49-character name fails
   * the length check before the pattern is tried.
   */
  private static boolean isValidMultiverseWorldName(String name) {
    if (name == null || name.isBlank()) return false;
    if (name.length() > 48) return false;
    // Keep it simple & safe: Multiverse/Bukkit world names effectively must be filesystem-friendly.
    // Allow letters, digits, underscore, dash, dot.
    return name.matches("^[a-zA-Z0-9_.-]+$");
  }
}
