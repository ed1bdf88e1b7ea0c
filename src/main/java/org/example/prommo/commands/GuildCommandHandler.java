/*
 * Parses the guild subcommand and routes each action to the guild manager, the profile service or
 * the main GUI. Player arguments are resolved to online players and passed on as a Player or its
 * UUID. Free-text arguments such as names, MOTDs and descriptions are rebuilt from every word
 * after the action. Listing and info output are assembled here from localized templates, with
 * placeholders like %guild% filled by chained replace calls. No state is kept between calls; every
 * lookup goes through the plugin instance passed in.
 */
package org.example.prommo.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Guild;
import org.example.prommo.model.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/** Handles /prommo guild */
public final class GuildCommandHandler {

  private GuildCommandHandler() {}

  /**
   * With no action the guild GUI opens, and any unrecognized action opens it too, so a typo never
   * produces an error message.
   */
  public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
    if (args.length < 2) {
      plugin.getMainGUI().openGuild(player);
      return;
    }

    // toLowerCase() without an argument uses the default locale; the action names compared below
    // are all plain ASCII.
    String action = args[1].toLowerCase();

    if (action.equals("invite")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_invite"));
        return;
      }
      // Bukkit.getPlayer only finds players who are online, so inviting an offline player ends
      // with the not-found message.
      Player target = Bukkit.getPlayer(args[2]);
      if (target == null) {
        player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
        return;
      }
      plugin.getGuildManager().invitePlayer(player, target);
    } else if (action.equals("join")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_join"));
        return;
      }
      // Every word after "join" forms the guild name, so "join Iron Wolves" searches for "Iron
      // Wolves"; unlike findGuildByName the text is not trimmed.
      String guildName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
      Guild targetGuild = null;
      for (Guild g : plugin.getGuildManager().getAllGuilds()) {
        if (g.getName().equalsIgnoreCase(guildName)) {
          targetGuild = g;
          break;
        }
      }

      if (targetGuild != null) {
        // The invite is checked here before joining. The guild's display name is read up front and
        // used in the success message.
        if (targetGuild.hasValidInvite(player.getUniqueId())) {
          String finalGuildName = targetGuild.getName();
          boolean success = plugin.getGuildManager().joinGuild(player, targetGuild.getId());
          // When joinGuild returns false, nothing is sent from this method.
          if (success) {
            player.sendMessage(plugin.getLocaleManager().get(player, "guild_joined").replace("%guild%", finalGuildName));
          }
        } else {
          player.sendMessage(plugin.getLocaleManager().get(player, "guild_no_invite"));
        }
      } else {
        player.sendMessage(plugin.getLocaleManager().get(player, "guild_not_exist")
            .replace("%guild%", guildName));
      }
    } else if (action.equals("kick")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_kick"));
        return;
      }
      Player target = Bukkit.getPlayer(args[2]);
      if (target == null) {
        player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
        return;
      }
      // The target is resolved through Bukkit.getPlayer, so a member can only be kicked, promoted
      // or demoted here while online.
      plugin.getGuildManager().kickMember(player, target.getUniqueId());
    } else if (action.equals("promote")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_promote"));
        return;
      }
      Player target = Bukkit.getPlayer(args[2]);
      if (target == null) {
        player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
        return;
      }
      plugin.getGuildManager().promoteOfficer(player, target.getUniqueId());
    } else if (action.equals("demote")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_demote"));
        return;
      }
      Player target = Bukkit.getPlayer(args[2]);
      if (target == null) {
        player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
        return;
      }
      plugin.getGuildManager().demoteOfficer(player, target.getUniqueId());
    } else if (action.equals("leave")) {
      plugin.getGuildManager().leaveGuild(player);
    } else if (action.equals("rename")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_rename"));
        return;
      }
      // Joins args[2..] with single spaces, so "rename Iron Wolves" passes "Iron Wolves"; the same
      // loop shape builds the info, motd, desc and ally names.
      StringBuilder name = new StringBuilder();
      for (int i = 2; i < args.length; i++) {
        if (i > 2)
          name.append(' ');
        name.append(args[i]);
      }
      plugin.getGuildManager().renameGuild(player, name.toString());
    } else if (action.equals("sethome")) {
      plugin.getGuildManager().setGuildHome(player);
    } else if (action.equals("home")) {
      plugin.getGuildManager().teleportGuildHome(player);
    } else if (action.equals("chat")) {
      plugin.getGuildManager().toggleGuildChat(player);
    } else if (action.equals("deposit")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_deposit"));
        return;
      }
      try {
        // Only text that cannot be parsed is rejected here; sign, zero and size of the amount go
        // unchecked and reach the manager as they are.
        double amount = Double.parseDouble(args[2]);
        plugin.getGuildManager().deposit(player, amount);
      } catch (NumberFormatException ignored) {
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_deposit_invalid"));
      }
    } else if (action.equals("withdraw")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_withdraw"));
        return;
      }
      try {
        double amount = Double.parseDouble(args[2]);
        plugin.getGuildManager().withdraw(player, amount);
      } catch (NumberFormatException ignored) {
        // Withdraw reuses the deposit's invalid-amount message key.
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_deposit_invalid"));
      }
    } else if (action.equals("list")) {
      // The page defaults to 1 and non-numeric input shows usage; numbers outside the valid range
      // are clamped in sendGuildList rather than rejected.
      int page = 1;
      if (args.length >= 3) {
        try {
          page = Integer.parseInt(args[2]);
        } catch (NumberFormatException ignored) {
          player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_list"));
          return;
        }
      }
      sendGuildList(plugin, player, page);
    } else if (action.equals("info")) {
      // /prommo guild info [GuildName...]
      if (args.length < 3) {
        // Without a name the player's own guild is shown with its bank balance. loadOrCreate
        // supplies a profile even for players with no stored one.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
          player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
          return;
        }
        Guild g = plugin.getGuildManager().getGuild(profile.getGuildId());
        // A guild id that no longer resolves to a guild gets the same reply as having no guild at
        // all.
        if (g == null) {
          player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
          return;
        }
        sendGuildChatInfo(plugin, player, g, true);
        return;
      }

      StringBuilder guildName = new StringBuilder();
      for (int i = 2; i < args.length; i++) {
        if (i > 2)
          guildName.append(' ');
        guildName.append(args[i]);
      }

      Guild target = findGuildByName(plugin, guildName.toString());
      if (target == null) {
        player.sendMessage(plugin.getLocaleManager().get(player, "guild_not_exist")
            .replace("%guild%", guildName.toString()));
        return;
      }

      // Balance is shown only to members; same info, but without balance for others.
      PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
      // Null-safe comparison: a player without a guild is never treated as a member of the target.
      boolean sameGuild = profile.getGuildId() != null && profile.getGuildId().equals(target.getId());
      sendGuildChatInfo(plugin, player, target, sameGuild);
    } else if (action.equals("transfer")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_transfer"));
        return;
      }
      Player target = Bukkit.getPlayer(args[2]);
      if (target == null) {
        player.sendMessage(plugin.getLocaleManager().get(player, "player_not_found"));
        return;
      }
      plugin.getGuildManager().transferLeadership(player, target.getUniqueId());
    } else if (action.equals("motd")) {
      if (args.length < 3) {
        // With no text the current MOTD is shown; a player outside any guild gets no reply at all
        // from this branch.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() != null) {
          Guild g = plugin.getGuildManager().getGuild(profile.getGuildId());
          if (g != null && !g.getMotd().isEmpty()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_motd_current")
                .replace("%motd%", g.getMotd()));
          } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_motd_none"));
          }
        }
        return;
      }
      StringBuilder motd = new StringBuilder();
      for (int i = 2; i < args.length; i++) {
        if (i > 2)
          motd.append(" ");
        motd.append(args[i]);
      }
      plugin.getGuildManager().setMotd(player, motd.toString());
    } else if (action.equals("desc") || action.equals("description")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_desc"));
        return;
      }
      StringBuilder desc = new StringBuilder();
      for (int i = 2; i < args.length; i++) {
        if (i > 2)
          desc.append(" ");
        desc.append(args[i]);
      }
      plugin.getGuildManager().setDescription(player, desc.toString());
    } else if (action.equals("tag")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_tag"));
        return;
      }
      // Only the first word after "tag" is used; any further words are ignored.
      plugin.getGuildManager().setTag(player, args[2]);
    } else if (action.equals("ally")) {
      if (args.length < 3) {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_ally"));
        return;
      }
      // "add" and "remove" need a guild name as well, so "ally add" alone falls through to the
      // usage message; the name is built from args[3] onward.
      if (args[2].equalsIgnoreCase("add") && args.length >= 4) {
        StringBuilder guildName = new StringBuilder();
        for (int i = 3; i < args.length; i++) {
          if (i > 3)
            guildName.append(" ");
          guildName.append(args[i]);
        }
        plugin.getGuildManager().addAlly(player, guildName.toString());
      } else if (args[2].equalsIgnoreCase("remove") && args.length >= 4) {
        StringBuilder guildName = new StringBuilder();
        for (int i = 3; i < args.length; i++) {
          if (i > 3)
            guildName.append(" ");
          guildName.append(args[i]);
        }
        plugin.getGuildManager().removeAlly(player, guildName.toString());
      } else if (args[2].equalsIgnoreCase("list")) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() != null) {
          Guild g = plugin.getGuildManager().getGuild(profile.getGuildId());
          // The header is printed whenever the ally set is non-empty, and allies whose guild no
          // longer resolves are skipped silently. So the header can appear with no lines under it.
          if (g != null && !g.getAllies().isEmpty()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_ally_list_header"));
            for (UUID allyId : g.getAllies()) {
              Guild ally = plugin.getGuildManager().getGuild(allyId);
              if (ally != null) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_ally_list_line")
                    .replace("%guild%", ally.getName()));
              }
            }
          } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_ally_none"));
          }
        }
      } else {
        player.sendMessage(plugin.getLocaleManager().get(player, "usage_guild_ally"));
      }
    } else if (action.equals("pvp")) {
      plugin.getGuildManager().togglePvp(player);
    } else if (action.equals("friendlyfire") || action.equals("ff")) {
      plugin.getGuildManager().toggleFriendlyFire(player);
    } else if (action.equals("stats") || action.equals("stat")) {
      plugin.getGuildManager().showStats(player);
    } else if (action.equals("demoteall")) {
      plugin.getGuildManager().demoteAllMembers(player);
    } else {
      plugin.getMainGUI().openGuild(player);
    }
  }

  @Nullable
  private static Guild findGuildByName(ProMMOPlugin plugin, String raw) {
    if (raw == null)
      return null;
    String q = raw.trim();
    if (q.isEmpty())
      return null;

    for (Guild g : plugin.getGuildManager().getAllGuilds()) {
      if (g.getName().equalsIgnoreCase(q))
        return g;
    }
    return null;
  }

  private static void sendGuildList(ProMMOPlugin plugin, Player player, int page) {
    // The guilds are copied into a new list before sorting so the collection returned by the
    // manager is not reordered; sorting ignores case, so "alpha" comes before "Beta".
    List<Guild> all = new ArrayList<>(plugin.getGuildManager().getAllGuilds());
    all.sort(Comparator.comparing(Guild::getName, String.CASE_INSENSITIVE_ORDER));

    if (all.isEmpty()) {
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_list_empty"));
      return;
    }

    int pageSize = 8;
    // Ceiling division: with 17 guilds and 8 per page, (17 + 7) / 8 = 3 pages.
    int totalPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
    // Clamps the requested page into 1..totalPages: with 3 pages, page 5 shows page 3, and page 0
    // or a negative number shows page 1.
    int safePage = Math.max(1, Math.min(page, totalPages));

    player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_list_header")
        .replace("%page%", String.valueOf(safePage))
        .replace("%total%", String.valueOf(totalPages)));

    // Page 3 of 17 guilds starts at index 16, and the loop bound min(24, 17) stops it after that
    // single guild.
    int start = (safePage - 1) * pageSize;
    for (int i = start; i < Math.min(start + pageSize, all.size()); i++) {
      Guild g = all.get(i);
      int max = plugin.getGuildManager().getEffectiveMaxMembers(g);
      // A missing tag is rendered as an empty string so the %tag% placeholder never shows "null".
      String tag = g.getTag() != null ? g.getTag() : "";
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_list_line")
          .replace("%name%", g.getName())
          .replace("%tag%", tag)
          .replace("%members%", String.valueOf(g.getMembers().size()))
          .replace("%max%", String.valueOf(max))
          .replace("%level%", String.valueOf(g.getLevel())));
    }
  }

  private static void sendGuildChatInfo(ProMMOPlugin plugin, Player player, Guild guild, boolean includeBank) {
    // getOfflinePlayer can return a player with no known name; "?" stands in for it in the leader
    // line.
    String leaderName = Bukkit.getOfflinePlayer(guild.getLeader()).getName();
    if (leaderName == null)
      leaderName = "?";
    String tag = guild.getTag() != null ? guild.getTag() : "";
    int max = plugin.getGuildManager().getEffectiveMaxMembers(guild);

    player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_info_title")
        .replace("%name%", guild.getName())
        .replace("%tag%", tag));
    player.sendMessage(
        plugin.getLocaleManager().get(player, "msg_guild_info_leader").replace("%leader%", leaderName));
    player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_info_members_line")
        .replace("%count%", String.valueOf(guild.getMembers().size()))
        .replace("%max%", String.valueOf(max)));
    player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_info_level_line")
        .replace("%level%", String.valueOf(guild.getLevel()))
        .replace("%xp%", String.valueOf(guild.getExperience()))
        .replace("%next%", String.valueOf(guild.getNextLevelXP())));
    // When the bank is left out, a public-info note is sent in its place, so members and outsiders
    // receive the same number of lines.
    if (includeBank) {
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_info_balance")
          .replace("%balance%", String.format("%.2f", guild.getBalance())));
    } else {
      player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_info_public_note"));
    }
  }
}
