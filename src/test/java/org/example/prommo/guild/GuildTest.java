/*
 * Exercises the guild feature end to end against one TestServer shared by every test in the class.
 * Each test creates its own characters and drives them with text commands such as "as <player> pm
 * guild ..." and "click <player> <slot>". It then checks the returned output, where each line is
 * prefixed with the name of the player who received it. The helpers found, enlist, guildOf and
 * storedGuildName set up guilds and read back in-memory and database state. This lets the tests
 * compare what players saw with what the plugin holds. Every test uses player and guild names no
 * other test here uses, because server state is never reset between tests.
 */
package org.example.prommo.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.example.prommo.model.Guild;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G1–G16: guild menus, membership, ranks, profile, home, bank, chat, alliances and experience. */
class GuildTest {

    @TempDir
    static Path folder;
    /**
     * Shared by all tests; it is created in start and closed in stop, so any state a test leaves
     * behind stays visible to later tests.
     */
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** The leader founds a guild in the no-guild hub and renames it to a one-word name. */
    private static void found(String leader, String guildName) {
        // foundGuild leaves the default name, such as "abel's Gilde" in g1. Renaming gives each
        // test a short unique name to pass to join, info and ally commands.
        Players.foundGuild(server, leader);
        server.run("as " + leader + " pm guild rename " + guildName);
    }

    /** The leader invites the player, who joins by command. */
    private static void enlist(String leader, String guildName, String player) {
        // Both commands go into one run call in this order, because join is refused without a
        // pending invitation, as joiningNeedsAnArgumentAnExistingGuildAndAnInvite shows.
        server.run("as " + leader + " pm guild invite " + player, "as " + player + " pm guild join " + guildName);
    }

    private static Guild guildOf(String name) {
        // A profile without a guild id yields null here, which the tests assert after leaving,
        // kicking and disbanding.
        UUID guildId = Players.profileOf(server, name).getGuildId();
        return guildId == null ? null : server.plugin().getGuildManager().getGuild(guildId);
    }

    private static String storedGuildName(UUID guildId) throws Exception {
        // Reads the persisted row directly, so tests can tell a saved or deleted guild apart from
        // what the in-memory manager reports; no row gives null.
        List<String> rows = server.storedRows("SELECT name FROM prommo_guilds WHERE uuid=?", guildId.toString());
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ---- one test per job ----

    @Test
    void g1_noGuildHubCreatesAGuildAndTheMainMenuBannerOpensIt() throws Exception {
        Players.createCharacter(server, "abel");
        // Without a guild, the command opens a 27-slot hub whose slot 13 holds the create button.
        String hub = server.run("as abel pm guild");
        assertTrue(hub.contains("[abel] opened \"No guild\" (27): 13 NETHER_STAR x1 \"Create a guild\""), hub);
        String out = server.run("click abel 13");
        assertTrue(out.contains("[abel] Your guild has been founded."), out);
        assertTrue(out.contains("opened \"Guild: abel's Gilde\""), out);
        // A new guild carries the default tag TAG, which also shows up later as the public chat
        // prefix in g13.
        assertTrue(out.contains("WHITE_BANNER x1 \"abel's Gilde [TAG]\""), out);
        // Checks that founding wrote the default name to the database, not just to memory.
        assertEquals("abel's Gilde", storedGuildName(guildOf("abel").getId()));
        server.run("as abel pm");
        // Slot 23 of the main menu opened by "pm" leads straight to the same guild menu.
        assertTrue(server.run("click abel 23").contains("opened \"Guild: abel's Gilde\""));
    }

    @Test
    void g2_leaderInvitesByCommandAndFromTheInviteList() {
        Players.createCharacters(server, "bert", "bice", "bodo");
        found("bert", "Badgers");
        String out = server.run("as bert pm guild invite bice");
        assertTrue(out.contains("[bice] You were invited to the guild Badgers."), out);
        assertTrue(out.contains("[bert] You invited bice to the guild."), out);
        server.run("as bert pm guild");
        // Slot 2 of the leader's guild menu opens the invite list; slotOf then finds the slot of
        // bodo's entry in that output.
        String list = server.run("click bert 2");
        assertTrue(list.contains("opened \"Invite to guild\""), list);
        out = server.run("click bert " + Players.slotOf(list, "bodo"));
        assertTrue(out.contains("[bodo] You were invited to the guild Badgers."), out);
        // Both routes, the command and the list click, leave a valid invitation recorded on the
        // guild itself.
        assertTrue(guildOf("bert").hasValidInvite(Players.uniqueId(server, "bice")));
        assertTrue(guildOf("bert").hasValidInvite(Players.uniqueId(server, "bodo")));
    }

    @Test
    void g3_invitedPlayersJoinByCommandWithASpacedNameAndFromTheInvitesInbox() {
        Players.createCharacters(server, "cara", "cleo", "cyra");
        Players.foundGuild(server, "cara");
        server.run("as cara pm guild invite cleo", "as cara pm guild invite cyra");
        // The join argument contains a space and an apostrophe, so the command has to treat all
        // remaining words as one guild name.
        String out = server.run("as cleo pm guild join cara's Gilde");
        assertTrue(out.contains("[cleo] You joined the guild cara's Gilde."), out);
        String hub = server.run("as cyra pm guild");
        // A player with pending invitations sees an extra chest button in slot 11 of the hub,
        // which opens the inbox of inviting guilds.
        assertTrue(hub.contains("11 CHEST x1 \"Guild invitations\""), hub);
        String inbox = server.run("click cyra 11");
        out = server.run("click cyra " + Players.slotOf(inbox, "cara's Gilde"));
        assertTrue(out.contains("[cyra] You joined the guild cara's Gilde."), out);
        // Three members: the leader plus the two players who joined by command and through the
        // inbox.
        assertEquals(3, guildOf("cara").getMembers().size());
    }

    @Test
    void g4_membersLeaveByCommandAndByTheLeaveButton() {
        Players.createCharacters(server, "dana", "dirk", "doro");
        found("dana", "Dingos");
        enlist("dana", "Dingos", "dirk");
        enlist("dana", "Dingos", "doro");
        String out = server.run("as dirk pm guild leave");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. For example, one message gives two pieces and a result of 1. This
        // proves the message is sent exactly once.
        assertEquals(1, out.split("\\[dirk] You left your guild\\.", -1).length - 1, out);
        server.run("as doro pm guild");
        // Slot 49 of the guild menu is the leave button.
        out = server.run("click doro 49");
        assertEquals(1, out.split("\\[doro] You left your guild\\.", -1).length - 1, out);
        // Leaving a second time gives the not-in-a-guild reply and no further leave message.
        out = server.run("as dirk pm guild leave");
        assertTrue(out.contains("[dirk] You are not in a guild."), out);
        assertFalse(out.contains("You left your guild."), out);
        assertNull(guildOf("dirk"));
        assertNull(guildOf("doro"));
        assertEquals(1, guildOf("dana").getMembers().size());
    }

    @Test
    void g5_ranksChangeByCommandAndInTheMemberMenu() {
        Players.createCharacters(server, "egon", "elsa", "emma");
        found("egon", "Eagles");
        enlist("egon", "Eagles", "elsa");
        enlist("egon", "Eagles", "emma");
        String out = server.run("as egon pm guild promote elsa");
        assertTrue(out.contains("[egon] elsa is now an officer."), out);
        assertTrue(out.contains("[elsa] You are now a guild officer."), out);
        assertTrue(server.run("as egon pm guild demote elsa").contains("[egon] elsa is now a member."));
        server.run("as egon pm guild promote elsa");
        // At this point only elsa is an officer, so demoteall reports a count of 1.
        assertTrue(server.run("as egon pm guild demoteall").contains("[egon] 1 officers were demoted to members."));

        String info = server.run("as egon pm guild");
        // Clicking a member's head in the guild menu opens a per-member view. In that view, slot
        // 15 promotes, slot 17 demotes and slot 11 kicks, as the following clicks show.
        String manage = server.run("click egon " + Players.slotOf(info, "emma"));
        assertTrue(manage.contains("opened \"Manage emma\""), manage);
        assertTrue(server.run("click egon 15").contains("[egon] emma is now an officer."));
        assertTrue(server.run("click egon 17").contains("[egon] emma is now a member."));
        out = server.run("click egon 11");
        assertTrue(out.contains("[emma] You were removed from the guild Eagles."), out);
        assertNull(guildOf("emma"));
        assertTrue(server.run("as egon pm guild kick elsa").contains("[egon] elsa was removed from the guild."));
        // After emma is kicked by button and elsa by command, only the leader remains.
        assertEquals(1, guildOf("egon").getMembers().size());
    }

    @Test
    void g6_leaderHandsTheGuildOverAndBecomesAnOfficer() {
        Players.createCharacters(server, "fina", "finn", "fritz");
        found("fina", "Falcons");
        enlist("fina", "Falcons", "finn");
        enlist("fina", "Falcons", "fritz");
        String out = server.run("as fina pm guild transfer finn");
        assertTrue(out.contains("[fina] finn is now the guild leader."), out);
        assertTrue(out.contains("[finn] You are now the guild leader."), out);
        // Other members are told about the handover too; only the prefix is checked, not the
        // wording.
        assertTrue(out.contains("[fritz]"), out);
        Guild guild = guildOf("fina");
        assertEquals(Players.uniqueId(server, "finn"), guild.getLeader());
        // Ranks are compared as plain strings; the former leader stays in the guild with the rank
        // OFFICER.
        assertEquals("OFFICER", guild.getRank(Players.uniqueId(server, "fina")));
    }

    @Test
    void g7_infoListStatsAndTheBankAndSettingsTabs() {
        Players.createCharacters(server, "gerd", "gina", "gwen");
        found("gerd", "Geckos");
        enlist("gerd", "Geckos", "gina");
        String out = server.run("as gina pm guild info");
        assertTrue(out.contains("[gina] Geckos [TAG]"), out);
        assertTrue(out.contains("[gina] Leader: gerd"), out);
        // Members are shown against a capacity of 50.
        assertTrue(out.contains("[gina] Members: 2/50"), out);
        assertTrue(out.contains("[gina] Bank: 0.00"), out);
        out = server.run("as gwen pm guild info Geckos");
        assertTrue(out.contains("[gwen] Members: 2/50"), out);
        // Outsiders get the same public info but a hint instead of the bank balance.
        assertTrue(out.contains("[gwen] Join the guild to see its bank."), out);
        assertFalse(out.contains("Bank:"), out);
        out = server.run("as gwen pm guild list");
        assertTrue(out.contains("[gwen] - Geckos [TAG] level 1, 2/50 members"), out);
        out = server.run("as gina pm guild stats");
        assertTrue(out.contains("[gina] Statistics of Geckos"), out);
        assertTrue(out.contains("[gina] Members: 2"), out);

        // gwen is not in the guild, so only gina's side counts: one kill (gwen) and one death (by
        // gwen).
        server.run("kill gwen by gina", "kill gina by gwen");
        assertTrue(server.run("as gerd pm guild stats").contains("[gerd] Kills: 1 Deaths: 1 K/D: 1.0"));
        // Each victim is respawned before it is killed again. gina ends with 3 kills and 2 deaths,
        // so K/D = 3 / 2 = 1.5.
        server.run("respawn gwen", "kill gwen by gina", "respawn gwen", "kill gwen by gina", "respawn gina", "kill gina by gwen");
        assertTrue(server.run("as gerd pm guild stats").contains("[gerd] Kills: 3 Deaths: 2 K/D: 1.5"));

        String info = server.run("as gina pm guild");
        // Slot 47 of the member's guild menu describes the bank in its lore.
        assertEquals(List.of("The guild's shared money: 0.00"), Players.loreOfOpenSlot(server, "gina", 47));
        // The emerald "Guild bank" button only answers with the deposit and withdraw command hint.
        assertTrue(server.run("click gina " + Players.slotOf(info, "Guild bank") /* EMERALD */)
                .contains("[gina] Use /pm guild deposit <amount> or /pm guild withdraw <amount>."));
        // A click on slot 47 then opens the 27-slot bank view, with the balance in slot 4.
        assertTrue(server.run("click gina 47").contains("opened \"Guild bank\" (27): 4 EMERALD x1 \"Balance: 0.00\""));
        server.run("click gina 22");
        // Slot 22 is clicked in the bank view first, and slot 51 then opens the settings view.
        assertTrue(server.run("click gina 51").contains("opened \"Guild settings\""));
    }

    @Test
    void g8_leaderRenamesAndSetsTagMotdAndDescription() {
        Players.createCharacters(server, "hank", "hilde");
        found("hank", "Hawks");
        enlist("hank", "Hawks", "hilde");
        // The new name has a space, so rename takes all remaining words, and every member is
        // notified.
        String out = server.run("as hank pm guild rename Night Hawks");
        assertTrue(out.contains("[hank] The guild is now called Night Hawks."), out);
        assertTrue(out.contains("[hilde] hank renamed the guild to Night Hawks."), out);
        assertTrue(server.run("as hank pm guild tag NHK").contains("[hank] Guild tag set to NHK."));
        // Reading the MOTD with none set gives a fixed reply, not an empty message.
        assertTrue(server.run("as hilde pm guild motd").contains("[hilde] Your guild has no message of the day."));
        out = server.run("as hank pm guild motd Hunt at dawn");
        assertTrue(out.contains("[hank] Message of the day saved."), out);
        assertTrue(out.contains("[hilde] New guild message: Hunt at dawn"), out);
        assertTrue(server.run("as hilde pm guild motd").contains("[hilde] Guild message: Hunt at dawn"));
        assertTrue(server.run("as hank pm guild description We fly at night").contains("[hank] Guild description updated."));
        Guild guild = guildOf("hank");
        assertEquals("Night Hawks", guild.getName());
        assertEquals("NHK", guild.getTag());
        assertEquals("We fly at night", guild.getDescription());
        server.run("as hank pm guild");
        // Slot 1 of the guild menu does not rename; it only prints the rename command hint.
        assertTrue(server.run("click hank 1").contains("[hank] Use /pm guild rename <new name>."));
    }

    @Test
    void g9_pvpAndFriendlyFireToggleDamageBetweenMembers() {
        Players.createCharacters(server, "iris", "ivo");
        found("iris", "Ibises");
        enlist("iris", "Ibises", "ivo");
        server.run("tp iris world 0 64 0", "tp ivo world 1 64 0"); // out of the spawn's safe zone
        // Each toggle flips the setting and reports the new state. The first pvp toggle reports
        // OFF, so guild PvP started on.
        assertTrue(server.run("as iris pm guild pvp").contains("[iris] Guild PvP: OFF"));
        assertTrue(server.run("as iris pm guild stats").contains("[iris] PvP: OFF"));
        // With guild PvP off, an attack between members is cancelled and the output reports it.
        assertTrue(server.run("attack iris ivo").contains("The attack on #"));
        assertTrue(server.run("as iris pm guild pvp").contains("[iris] Guild PvP: ON"));
        assertTrue(server.run("attack iris ivo").contains("[Server] iris hit #"));
        // Friendly fire is switched off while PvP is on, and the member attack is cancelled again.
        // So each setting can block damage between members on its own.
        assertTrue(server.run("as iris pm guild ff").contains("[iris] Friendly fire: OFF"));
        assertTrue(server.run("attack ivo iris").contains("The attack on #"));
        // "friendlyfire" and "ff" toggle the same setting, so this second flip turns it back on.
        assertTrue(server.run("as iris pm guild friendlyfire").contains("[iris] Friendly fire: ON"));
        assertTrue(guildOf("iris").isPvpEnabled());
        assertTrue(guildOf("iris").isFriendlyFire());
    }

    @Test
    void g10_leaderDisbandsInTheSettingsMenu() throws Exception {
        Players.createCharacters(server, "jana", "jens");
        found("jana", "Jackals");
        enlist("jana", "Jackals", "jens");
        UUID guildId = guildOf("jana").getId();
        server.run("as jens pm guild");
        String settings = server.run("click jens 51");
        // A plain member's settings view has no BARRIER disband button.
        assertFalse(settings.contains("BARRIER"), settings);
        // jens's inventory is closed before the leader opens her own menu.
        server.run("close jens", "as jana pm guild");
        settings = server.run("click jana 51");
        // Only the leader sees the disband button, in slot 13 of the settings view.
        assertTrue(settings.contains("13 BARRIER x1 \"Disband guild\""), settings);
        String out = server.run("click jana 13");
        assertTrue(out.contains("[jens] Your guild has been disbanded."), out);
        assertTrue(out.contains("[jana] You disbanded your guild."), out);
        assertNull(guildOf("jana"));
        assertNull(guildOf("jens"));
        // Disbanding removes the guild from the manager and deletes its database row, not just the
        // members' links.
        assertNull(server.plugin().getGuildManager().getGuild(guildId));
        assertNull(storedGuildName(guildId));
    }

    @Test
    void g11_homeIsSetByTheLeaderAndReachedByMembers() {
        Players.createCharacters(server, "kai", "kira");
        found("kai", "Koalas");
        enlist("kai", "Koalas", "kira");
        assertTrue(server.run("as kira pm guild home").contains("[kira] Your guild has no home yet."));
        server.run("tp kai world 10 70 20");
        assertTrue(server.run("as kai pm guild sethome").contains("[kai] Guild home set."));
        server.run("tp kira world -30 64 5");
        String out = server.run("as kira pm guild home");
        // The member lands on the exact spot where the leader stood when sethome ran.
        assertTrue(out.contains("[kira] teleported to world 10.0 70.0 20.0"), out);
        assertTrue(out.contains("[kira] Teleported to the guild home."), out);
        // Slot 0 of the guild menu sets the home at the leader's current position, here 40 66 -8.
        server.run("tp kai world 0 64 0", "tp kai world 40 66 -8", "as kai pm guild");
        assertTrue(server.run("click kai 0").contains("[kai] Guild home set."));
        server.run("tp kai world 0 64 0", "as kai pm guild");
        // Slot 8 teleports to the home, which proves the menu click replaced the earlier home at
        // 10 70 20.
        assertTrue(server.run("click kai 8").contains("[kai] teleported to world 40.0 66.0 -8.0"));
    }

    @Test
    void g12_depositsMoveWalletMoneyToTheGuildAndTheLeaderWithdraws() {
        Players.createCharacter(server, "lars");
        found("lars", "Lynxes");
        server.run("money set lars 100");
        // The wallet starts at 100, so the deposit of 40 succeeds.
        assertTrue(server.run("as lars pm guild deposit 40").contains("[lars] You deposited 40.0 into the guild bank."));
        assertEquals(40.0, guildOf("lars").getBalance(), 1e-9);
        assertTrue(server.run("as lars pm guild withdraw 15").contains("[lars] You withdrew 15.0 from the guild bank."));
        assertEquals(25.0, guildOf("lars").getBalance(), 1e-9);
        // 100 - 40 deposited + 15 withdrawn = 75 left in the wallet, while the bank keeps 40 - 15
        // = 25.
        assertTrue(server.run("as lars money").contains("[lars] Your balance: $75.00"));
    }

    @Test
    void g13_guildChatGoesOnlyToMembersWhileToggledOn() {
        Players.createCharacters(server, "mara", "mats", "milo");
        found("mara", "Moles");
        enlist("mara", "Moles", "mats");
        // Guild chat is a per-player toggle; while it is on, plain chat lines go only to guild
        // members.
        assertTrue(server.run("as mara pm guild chat").contains("[mara] Guild chat on. Your messages go to your guild."));
        // A tick is run after the chat line before the output is checked.
        String out = server.run("chat mara secret plan", "tick 1");
        assertTrue(out.contains("[mara] [Guild] mara: secret plan"), out);
        assertTrue(out.contains("[mats] [Guild] mara: secret plan"), out);
        // milo is not a member and receives nothing from guild chat.
        assertFalse(out.contains("[milo]"), out);
        assertTrue(server.run("as mara pm guild chat").contains("[mara] Guild chat off. Your messages go to everyone."));
        // Once guild chat is off, the same player's public message carries the guild tag prefix,
        // here the default TAG.
        assertTrue(server.run("chat mara open words").contains("[milo] [TAG] <mara> open words"));
    }

    @Test
    void g14_publicChatOfMembersCarriesTheGuildTag() {
        Players.createCharacters(server, "nele", "nico");
        found("nele", "Newts");
        server.run("as nele pm guild tag NWT");
        String out = server.run("chat nele hello all");
        // The tag prefix is shown to everyone, including the sender.
        assertTrue(out.contains("[nico] [NWT] <nele> hello all"), out);
        assertTrue(out.contains("[nele] [NWT] <nele> hello all"), out);
        out = server.run("chat nico hi");
        // nico has no guild, so his message has no prefix.
        assertTrue(out.contains("[nele] <nico> hi"), out);
    }

    @Test
    void g15_alliancesAreAddedListedOnBothSidesAndRemoved() {
        Players.createCharacters(server, "olaf", "olga");
        found("olaf", "Otters");
        found("olga", "Owls");
        assertTrue(server.run("as olaf pm guild ally add Owls").contains("[olaf] Owls is now your ally."));
        // The ally is added by one side only, yet it shows in the other guild's list as well.
        String out = server.run("as olga pm guild ally list");
        assertTrue(out.contains("[olga] Allied guilds:"), out);
        assertTrue(out.contains("[olga] - Otters"), out);
        assertTrue(server.run("as olaf pm guild ally remove Owls").contains("[olaf] Owls is no longer your ally."));
        // Removal also clears the other side's list.
        assertTrue(server.run("as olga pm guild ally list").contains("[olga] Your guild has no allies."));
    }

    @Test
    void g16_mobKillsAndQuestsOfMembersRaiseGuildExperienceAndLevel() {
        Players.createCharacters(server, "paul", "pia");
        found("paul", "Pumas");
        enlist("paul", "Pumas", "pia");
        server.run("kill " + Entities.spawn(server, "world SKELETON 5 64 5") + " by pia");
        assertEquals(2, guildOf("paul").getExperience());

        int before = guildOf("paul").getExperience();
        for (int i = 0; i < 10; i++) {
            server.run("kill " + Entities.spawn(server, "world ZOMBIE 5 64 5") + " by paul");
        }
        // Ten zombies: 2 XP each, and the Zombie Hunter quest completed (+100).
        assertTrue(guildOf("paul").getExperience() >= before + 20 + 100, "xp " + guildOf("paul").getExperience());

        // Setting the per-kill experience to 1000 makes the next kill enough to reach level 2. The
        // finally block puts back 2 so that later tests on the shared server are unaffected.
        server.plugin().getConfig().set("guild.xp_per_mob_kill", 1000);
        try {
            String out = server.run("kill " + Entities.spawn(server, "world SKELETON 5 64 5") + " by pia");
            assertTrue(out.contains("[paul] Your guild reached level 2!"), out);
            assertTrue(out.contains("[pia] Your guild reached level 2!"), out);
            assertEquals(2, guildOf("paul").getLevel());
        } finally {
            server.plugin().getConfig().set("guild.xp_per_mob_kill", 2);
        }
    }

    // ---- rules and error paths ----

    @Test
    void joiningNeedsAnArgumentAnExistingGuildAndAnInvite() {
        Players.createCharacters(server, "quin", "quirin");
        found("quin", "Quails");
        // The three join failures are checked in order: missing argument, unknown guild, and no
        // invitation.
        assertTrue(server.run("as quirin pm guild join").contains("[quirin] Usage: /pm guild join <guild>"));
        assertTrue(server.run("as quirin pm guild join Nowhere").contains("[quirin] The guild Nowhere does not exist."));
        assertTrue(server.run("as quirin pm guild join Quails").contains("[quirin] You have no valid invitation from this guild."));
        assertNull(guildOf("quirin"));
        assertTrue(server.run("as quin pm guild invite").contains("[quin] Usage: /pm guild invite <player>"));
        assertTrue(server.run("as quin pm guild invite nobody").contains("[quin] Player not found."));
    }

    @Test
    void playersWithoutAGuildAreToldSo() {
        Players.createCharacter(server, "rosa");
        // Each of these sub-commands needs a guild first, and the sub-command goes into the
        // failure message so the failing case is named.
        for (String sub : new String[] {"info", "stats", "deposit 5", "tag ABC", "invite rosa", "pvp"}) {
            String out = server.run("as rosa pm guild " + sub);
            assertTrue(out.contains("[rosa] You are not in a guild."), sub + ": " + out);
        }
        // Unknown sub-commands open the hub.
        assertTrue(server.run("as rosa pm guild dance").contains("opened \"No guild\""));
    }

    @Test
    void leaderOnlyActionsAreRefusedToOtherMembers() {
        Players.createCharacters(server, "sepp", "sina", "selma");
        found("sepp", "Sharks");
        found("selma", "Seals");
        enlist("sepp", "Sharks", "sina");
        // sina funds the bank with 20, so the refused withdrawal can be shown to leave the balance
        // untouched.
        server.run("money set sina 20", "as sina pm guild deposit 20");
        assertTrue(server.run("as sina pm guild rename Minnows").contains("[sina] Only the guild leader can rename the guild."));
        // Each of these leader-only actions gives the same generic refusal; rename and withdraw
        // have their own messages.
        for (String sub : new String[] {"tag SHK", "motd hello", "desc text", "pvp", "ff", "sethome", "transfer sina", "demoteall",
                "ally add Seals"}) {
            String out = server.run("as sina pm guild " + sub);
            assertTrue(out.contains("[sina] Only the guild leader can do that."), sub + ": " + out);
        }
        assertTrue(server.run("as sina pm guild withdraw 5").contains("[sina] Only the guild leader can withdraw money."));
        // Nothing changed: name, balance, leader and alliances all keep their earlier values.
        Guild guild = guildOf("sepp");
        assertEquals("Sharks", guild.getName());
        assertEquals(20.0, guild.getBalance(), 1e-9);
        assertEquals(Players.uniqueId(server, "sepp"), guild.getLeader());
        assertEquals(Set.of(), guild.getAllies());
    }

    @Test
    void officersInviteAndKickMembersButNotTheLeaderOrOtherOfficers() {
        Players.createCharacters(server, "tara", "theo", "tina", "toni", "tristan");
        found("tara", "Tigers");
        enlist("tara", "Tigers", "theo");
        enlist("tara", "Tigers", "tina");
        enlist("tara", "Tigers", "toni");
        // toni is still a plain member, so inviting is refused until the leader promotes someone.
        assertTrue(server.run("as toni pm guild invite tristan").contains("[toni] You are not allowed to invite players."));
        server.run("as tara pm guild promote theo", "as tara pm guild promote tina");
        assertTrue(server.run("as theo pm guild invite tristan").contains("[theo] You invited tristan to the guild."));
        // An officer may not kick the leader or another officer, but may kick a plain member.
        assertTrue(server.run("as theo pm guild kick tara").contains("[theo] You are not allowed to kick this player."));
        assertTrue(server.run("as theo pm guild kick tina").contains("[theo] You are not allowed to kick this player."));
        assertTrue(server.run("as theo pm guild kick toni").contains("[theo] toni was removed from the guild."));
        // Promoting a player who is already an officer gives an explicit refusal.
        assertTrue(server.run("as tara pm guild promote theo").contains("[tara] That player is already an officer or the leader."));
        assertTrue(server.run("as tara pm guild demote tristan").contains("[tara] That player is not an officer."));
        // Three remain: tara, theo and tina. tristan was only invited and never joined, and toni
        // was kicked.
        assertEquals(3, guildOf("tara").getMembers().size());
    }

    @Test
    void profileValuesAreCheckedAndTheBankNeedsFunds() {
        Players.createCharacters(server, "ulla", "uwe");
        found("ulla", "Urchins");
        found("uwe", "Unicorns");
        // Names must be 2 to 32 characters long and tags 1 to 5.
        assertTrue(server.run("as ulla pm guild rename U").contains("[ulla] Guild names must be 2 to 32 characters long."));
        // The name check ignores case: "unicorns" clashes with the existing guild Unicorns.
        assertTrue(server.run("as ulla pm guild rename unicorns").contains("[ulla] Another guild already has that name."));
        assertTrue(server.run("as ulla pm guild tag TOOLONG").contains("[ulla] Tags must be 1 to 5 characters long."));
        assertTrue(server.run("as ulla pm guild ally add Urchins").contains("[ulla] Your guild cannot ally with itself."));
        assertTrue(server.run("as ulla pm guild ally add Nowhere").contains("[ulla] The guild Nowhere does not exist."));
        server.run("money set ulla 10");
        assertTrue(server.run("as ulla pm guild deposit 11").contains("[ulla] You do not have enough money."));
        // Non-numbers, zero and NaN are all rejected before the wallet is checked.
        for (String amount : new String[] {"abc", "0", "NaN"}) {
            assertTrue(server.run("as ulla pm guild deposit " + amount).contains("[ulla] Invalid amount."), amount);
        }
        assertTrue(server.run("as ulla pm guild withdraw NaN").contains("[ulla] Invalid amount."));
        // Withdrawing from an empty bank is refused, even for the leader.
        assertTrue(server.run("as ulla pm guild withdraw 1").contains("[ulla] The guild bank does not hold that much."));
        // None of the refused actions left a trace in the guild or the wallet.
        assertEquals("Urchins", guildOf("ulla").getName());
        assertEquals("TAG", guildOf("ulla").getTag());
        assertEquals(0.0, guildOf("ulla").getBalance(), 1e-9);
        assertTrue(server.run("as ulla money").contains("[ulla] Your balance: $10.00"));
    }

    @Test
    void guildCommandsNeedTheGuildPermission() {
        Players.createCharacter(server, "vera");
        // With the permission set to false, the player gets the refusal and no hub opens.
        server.run("perm vera prommo.guild false");
        String out = server.run("as vera pm guild");
        assertTrue(out.contains("[vera] You do not have permission to do that."), out);
        assertFalse(out.contains("opened \"No guild\""), out);
        // Setting the permission without a value grants it again, and the hub opens.
        server.run("perm vera prommo.guild");
        assertTrue(server.run("as vera pm guild").contains("opened \"No guild\""));
    }
}
