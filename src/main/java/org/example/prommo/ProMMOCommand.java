/*
 * Receives /pm as a Bukkit command executor and tab completer, and turns each call into a
 * player-only action. The constructor asks PlayerSubcommandRegistry for a name-to-handler map
 * built from this instance's package-private handle methods. onCommand looks up the lowercased
 * first argument in that map and otherwise opens the main GUI. Most handle methods pass the
 * plugin, player and unchanged arguments to a static handler class; some first call
 * requirePermission, which registry lambdas reuse as well.
 */
package org.example.prommo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.example.prommo.commands.AdminCommandHandler;
import org.example.prommo.commands.ArenaCommandHandler;
import org.example.prommo.commands.AuctionCommandHandler;
import org.example.prommo.commands.BountyCommandHandler;
import org.example.prommo.commands.CityCommandHandler;
import org.example.prommo.commands.DungeonCommandHandler;
import org.example.prommo.commands.GuildCommandHandler;
import org.example.prommo.commands.IndustryCommandHandler;
import org.example.prommo.commands.MailCommandHandler;
import org.example.prommo.commands.MiscCommandHandler;
import org.example.prommo.commands.MountCommandHandler;
import org.example.prommo.commands.PAdminCommand;
import org.example.prommo.commands.PartyCommandHandler;
import org.example.prommo.commands.PetCommandHandler;
import org.example.prommo.commands.PowerCommandHandler;
import org.example.prommo.commands.PrommoCommandHelper;
import org.example.prommo.commands.PrommoTabCompleter;
import org.example.prommo.commands.ReactorCommandHandler;
import org.example.prommo.commands.ShopCommandHandler;
import org.example.prommo.commands.SocialCommandHandler;
import org.example.prommo.commands.WaypointCommandHandler;
import org.example.prommo.util.TextUtil;

public class ProMMOCommand extends AbstractPluginBound implements CommandExecutor, TabCompleter {

    /**
     * Filled once in the constructor and never replaced. Its keys are the lower-case names from
     * PlayerSubcommandRegistry, in that list's order.
     */
    private final Map<String, BiConsumer<Player, String[]>> subCommands;

    public ProMMOCommand(ProMMOPlugin plugin) {
        super(plugin);
        // build reads this object's plugin field, so it may only run after the superclass
        // constructor. It only creates references to this object's methods and calls none of them
        // during construction.
        this.subCommands = PlayerSubcommandRegistry.build(this);
    }

    // ── Gebäude-Befehle ───────────────────────────────────────────────────────

    void handleCity(Player p, String[] args) { CityCommandHandler.handle(plugin, p, args); }

    void handleIndustry(Player p, String[] args) { IndustryCommandHandler.handle(plugin, p, args); }

    void handlePower(Player p, String[] args) { PowerCommandHandler.handle(plugin, p, args); }

    /**
     * The arguments are ignored; extra words after "help" change nothing.
     */
    void handleHelp(Player p, String[] args) { MiscCommandHandler.handleHelp(plugin, p); }

    void handleReactor(Player p, String[] args) { ReactorCommandHandler.handle(plugin, p, args); }

    /**
     * The arguments are ignored here as well.
     */
    void handleReload(Player p, String[] args) { MiscCommandHandler.handleReload(plugin, p); }

    // ── Hauptbefehl ───────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A sender that is not a player yields an empty Optional and the command ends. True is
        // still returned, so Bukkit prints no usage text.
        Optional<Player> opt = PrommoCommandHelper.requirePlayer(plugin, sender);
        if (opt.isEmpty()) return true;
        Player p = opt.get();

        if (args.length > 0) {
            // Lowercasing lets "/pm Guild" and "/pm guild" reach the same entry, since every
            // registry key is lower case. The handler gets the whole args array, so args[0] is
            // still the subcommand word.
            BiConsumer<Player, String[]> handler = subCommands.get(args[0].toLowerCase());
            if (handler != null) {
                handler.accept(p, args);
                return true;
            }
        }
        // Reached with no arguments or an unknown first word; e.g. "/pm" and "/pm xyz" both open
        // the main menu instead of showing an error.
        plugin.getMainGUI().openMain(p);
        // Always true, so Bukkit's usage message for this command is never shown.
        return true;
    }

    // ── Dungeon-Befehle ───────────────────────────────────────────────────────

    void handleDungeon(Player p, String[] args) { DungeonCommandHandler.handle(plugin, p, args); }

    // ── give: ProMMO-Gegenstand geben ────────────────────────────────────────

    void handleGive(Player p, String[] args) { MiscCommandHandler.handleGive(plugin, p, args); }

    // ── Tier 1 – Party ───────────────────────────────────────────────────────

    void handleParty(Player p, String[] args) {
        PartyCommandHandler.handle(plugin, p, args);
    }

    // ── Tier 1 – Auction ────────────────────────────────────────────────────

    void handleAuction(Player p, String[] args) { AuctionCommandHandler.handle(plugin, p, args); }

    // ── Tier 1 – Mail ────────────────────────────────────────────────────────

    void handleMail(Player p, String[] args) {
        // A denied player has already been messaged by requirePermission, and the mail handler is
        // not called.
        if (!requirePermission(p, "prommo.mail")) return;
        MailCommandHandler.handle(plugin, p, args);
    }

    // ── Tier 2 – Title ───────────────────────────────────────────────────────

    void handleTitle(Player p, String[] args) { MiscCommandHandler.handleTitle(plugin, p, args); }

    // ── Tier 2 – Waypoint ────────────────────────────────────────────────────

    void handleWaypoint(Player p, String[] args) { WaypointCommandHandler.handle(plugin, p, args); }

    // ── Shop-Befehl ───────────────────────────────────────────────────────────

    void handleShop(Player p, String[] args) {
        // Same gate as mail, using the "prommo.shop" node.
        if (!requirePermission(p, "prommo.shop")) return;
        ShopCommandHandler.handle(plugin, p, args);
    }

    // ── Admin-Befehle ─────────────────────────────────────────────────────────

    void handleAdmin(Player p, String[] args) { AdminCommandHandler.handle(plugin, p, args); }

    // ── Tier 2 – Bounty ──────────────────────────────────────────────────────

    void handleBounty(Player p, String[] args) { BountyCommandHandler.handle(plugin, p, args); }

    // ── Tier 2 – Mount ───────────────────────────────────────────────────────

    void handleMount(Player p, String[] args) { MountCommandHandler.handle(plugin, p, args); }
    void handlePet(Player p, String[] args)   { PetCommandHandler.handle(plugin, p, args); }

    // ── Tier 2 – Rep ─────────────────────────────────────────────────────────

    void handleRep(Player p, String[] args) { MiscCommandHandler.handleRep(plugin, p); }

    // ── Tier 3 – Talent ──────────────────────────────────────────────────────

    void handleTalent(Player p) { MiscCommandHandler.handleTalent(plugin, p); }

    // ── Tier 3 – Season ──────────────────────────────────────────────────────

    void handleSeason(Player p) { MiscCommandHandler.handleSeason(plugin, p); }

    // ── Tier 3 – Arena ───────────────────────────────────────────────────────

    void handleArena(Player p, String[] args) { ArenaCommandHandler.handle(plugin, p, args); }

    // ── Tier 3 – Matchmaking ─────────────────────────────────────────────────

    void handleMM(Player p, String[] args) { MiscCommandHandler.handleMM(plugin, p, args); }

    // ── Tier 3 – Events ──────────────────────────────────────────────────────

    void handleEvents(Player p) { MiscCommandHandler.handleEvents(plugin, p); }

    // ── Claim ────────────────────────────────────────────────────────────────

    void handleClaim(Player p) { MiscCommandHandler.handleClaim(plugin, p); }

    // ── Tab-Completer ─────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is handed entirely to PrommoTabCompleter with the raw sender, so it runs even
        // for non-player senders that onCommand would reject.
        return PrommoTabCompleter.complete(plugin, sender, args);
    }

    // ── Sozial-Befehle ────────────────────────────────────────────────────────

    void handleFriends(Player p, String[] args) { SocialCommandHandler.handleFriends(plugin, p, args); }

    void handleTrade(Player p, String[] args) { SocialCommandHandler.handleTrade(plugin, p, args); }

    // ── Admin-Zugang (weiterleitung zu /pma) ─────────────────────────────────

    void handlePadmin(Player p, String[] args) {
        // Prefers the "pma" command object and falls back to "pm". The object is only passed on as
        // the Command argument to PAdminCommand.
        PluginCommand padminCmd = plugin.getCommand("pma");
        PluginCommand command = padminCmd != null ? padminCmd : plugin.getCommand("pm");
        // getCommand returns null for a name the plugin has not declared; if neither name is
        // found, the player gets a fixed error text.
        if (command == null) {
            TextUtil.sendMessage(p, "§cProMMO: Befehl nicht registriert.");
            return;
        }
        // Drops the leading "pma" word so PAdminCommand sees only its own arguments; e.g.
        // ["pma","reload","all"] becomes ["reload","all"], and "/pm pma" alone forwards an empty
        // array.
        String[] forwarded = args.length <= 1 ? new String[0] : Arrays.copyOfRange(args, 1, args.length);
        // A new PAdminCommand is created for every forwarded call, and the label is always "pma"
        // whichever command object was found.
        new PAdminCommand(plugin).onCommand(p, command, "pma", forwarded);
    }

    // ── Gildenbefehle ─────────────────────────────────────────────────────────

    void handleGuild(Player p, String[] args) {
        // The guild handler runs only for players with "prommo.guild".
        if (!requirePermission(p, "prommo.guild")) return;
        GuildCommandHandler.handle(plugin, p, args);
    }

    // ── Berechtigungshilfe ────────────────────────────────────────────────────

    boolean requirePermission(Player player, String permission) {
        // Returns true silently when the permission is granted. Otherwise it sends the player's
        // localized "msg_command_no_permission" text and returns false, so callers only need to
        // return on false.
        if (player.hasPermission(permission)) return true;
        TextUtil.sendMessage(player, plugin.getLocaleManager().get(player, "msg_command_no_permission"));
        return false;
    }
}
