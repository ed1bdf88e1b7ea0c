/*
 * Starts one test server for the whole class and, before any test, has the op "ada" register a
 * lectern site for each department. Each test then joins its own players, places them with goTo,
 * runs /pm city subcommands through the console's "as" verb, and checks two things: the chat
 * output, where each line is prefixed "[name] ", and the civic storage (mayor, heads, sites,
 * treasury). The server, the sites and the treasury are shared by all tests. Treasury checks
 * therefore compare against a value read just before the action, and tests undo any mayor or head
 * they set.
 */
package org.example.prommo.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Lightable;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * City civic offices R17–R29. The admin "ada" registers one lectern site per department, 30 blocks
 * apart on the line z 30: AMT x 0, POLIZEI 30, FEUERWEHR 60, KRANKENHAUS 90, SCHULE 120,
 * BUERGERBUERO 150, BAUAMT 180. Players use a service from two blocks in front of its lectern.
 */
class CityCivicTest {

    /**
     * The index is the site's slot on the line: lectern x is 30 * index, so "feuerwehr" at index 2
     * sits at 60 65 30. goTo depends on this same order.
     */
    private static final String[] SITES = {"amt", "polizei", "feuerwehr", "krankenhaus", "schule", "buergerbuero", "bauamt"};

    @TempDir
    static Path folder;
    static TestServer server;
    static World world;

    /**
     * Runs once before all tests. Later tests expect every lectern site registered here to exist.
     */
    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        world = server.server().getWorld("world");
        // Joins the player and closes the character menu, so the later commands reach the player.
        Players.joinAndCloseCharacterMenu(server, "ada");
        // Op status is what lets ada register sites and set the mayor without being mayor herself.
        server.run("op ada");
        for (int i = 0; i < SITES.length; i++) {
            // For index i this places the lectern at 30i 65 30, puts ada at 30i+0.5 65 28.5, aims
            // her at the lectern and registers the looked-at block. For i 3 that is a lectern at
            // 90 65 30 registered as KRANKENHAUS.
            String registered = server.run("setblock world " + (30 * i) + " 65 30 LECTERN",
                    "tp ada world " + (30 * i) + ".5 65 28.5", "look ada " + (30 * i) + " 65 30",
                    "as ada pm city register " + SITES[i]);
            // Locale.ROOT keeps the upper-casing independent of the default locale, so
            // "buergerbuero" becomes BUERGERBUERO on any machine. The whole output is the failure
            // message.
            assertTrue(registered.contains("[ada] Site registered for " + SITES[i].toUpperCase(Locale.ROOT) + " (LECTERN)."),
                    registered);
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Puts the player two blocks in front of the lectern of the department (index in SITES). */
    private static void goTo(String player, String department) {
        // A linear search over SITES, so a department's index gives both its place in the array
        // and its x.
        for (int i = 0; i < SITES.length; i++) {
            if (SITES[i].equals(department)) {
                // Uses the same spot ada stood on to register, two blocks in front of the lectern
                // on z. No look is needed, because the services only check that the player is near
                // a site.
                server.run("tp " + player + " world " + (30 * i) + ".5 65 28.5");
                return;
            }
        }
        // An unknown name throws, so a misspelt department fails the test instead of leaving the
        // player where they stood.
        throw new IllegalArgumentException(department);
    }

    private static CityCivicStorage civic() {
        // Reads the live storage from the plugin on each call, so values reflect the latest
        // command.
        return server.plugin().getCityCivicManager().getStorage();
    }

    @Test
    void cityShowsUsageForNoOrAnUnknownActionAndInfoShowsTheCity() {
        Players.joinAndCloseCharacterMenu(server, "ben");
        // Only the start of the usage line is checked, up to "stamp|". The same text must appear
        // both for no action and for an unknown one.
        String usage = "[ben] Usage: /pm city <info|mayor|appoint|register|site|heal|extinguish|fine|study|stamp|";
        assertTrue(server.run("as ben pm city").contains(usage));
        assertTrue(server.run("as ben pm city parade").contains(usage));
        String info = server.run("as ben pm city info");
        assertTrue(info.contains("[ben] City information\n[ben] Mayor: "), info);
        assertTrue(info.contains("[ben] Treasury: $"), info);
        // The expected count is read from storage at assertion time, because another test adds a
        // site and removes it again.
        assertTrue(info.contains("[ben] Registered sites: " + civic().getSitesRaw().size()), info);
    }

    @Test
    void adminSetsShowsAndClearsTheMayor() {
        Players.joinAndCloseCharacterMenu(server, "cal", "dan");
        // Without admin rights even setting oneself as mayor is refused.
        assertTrue(server.run("as cal pm city mayor set cal").contains("[cal] You need admin rights for this."));
        assertTrue(server.run("as ada pm city mayor set nobody").contains("[ada] Player not found."));
        assertTrue(server.run("as ada pm city mayor set").contains("[ada] Usage: /pm city mayor <get|set <player>|clear>"));
        String set = server.run("as ada pm city mayor set cal");
        assertTrue(set.contains("[ada] cal is now the mayor."), set);
        assertTrue(set.contains("[cal] You are now the mayor of the city."), set);
        // The storage keeps the mayor as the player's UUID, not as a name.
        assertEquals(server.player("cal").getUniqueId(), civic().getMayor());
        // "mayor" with no further word shows the mayor, like "mayor get" does.
        assertTrue(server.run("as dan pm city mayor").contains("[dan] The mayor is cal."));
        assertTrue(server.run("as dan pm city info").contains("[dan] Mayor: cal"));

        assertTrue(server.run("as cal pm city mayor clear").contains("[cal] You need admin rights for this."));
        assertTrue(server.run("as ada pm city mayor clear").contains("[ada] The city has no mayor now."));
        assertTrue(server.run("as dan pm city mayor get").contains("[dan] The city has no mayor."));
        // After clear the storage holds null, not a stale UUID.
        assertNull(civic().getMayor());
    }

    @Test
    void mayorAppointsAndClearsDepartmentHeads() {
        Players.joinAndCloseCharacterMenu(server, "eve", "fay");
        // Making eve mayor lets her appoint heads without admin rights.
        server.run("as ada pm city mayor set eve");
        String done = server.run("as eve pm city appoint polizei fay");
        assertTrue(done.contains("[eve] fay is now head of POLIZEI."), done);
        assertTrue(done.contains("[fay] You have been appointed head of POLIZEI."), done);
        // "Rathaus" is accepted as a name for AMT, and the mayor may appoint herself.
        assertTrue(server.run("as eve pm city appoint Rathaus eve").contains("[eve] eve is now head of AMT."));
        String list = server.run("as eve pm city appoint list");
        // The list gives one line per department, with AMT right before POLIZEI.
        assertTrue(list.contains("[eve] AMT: eve\n[eve] POLIZEI: fay\n"), list);
        assertEquals(server.player("fay").getUniqueId(), civic().getHead(CityCivicDepartment.POLIZEI));

        assertTrue(server.run("as fay pm city appoint schule fay")
                .contains("[fay] Only the mayor or an admin can appoint department heads."));
        assertTrue(server.run("as eve pm city appoint zoo fay").contains("[eve] Unknown department."));
        // "stadtwerke" is a city subcommand (see cityWorksInfoNeedsNoSite) but not an appointable
        // department.
        assertTrue(server.run("as eve pm city appoint stadtwerke fay").contains("[eve] Unknown department."));
        assertTrue(server.run("as eve pm city appoint schule").contains("[eve] Usage: /pm city appoint <department> <player|none>"));
        assertTrue(server.run("as eve pm city appoint schule nobody").contains("[eve] Player not found."));
        // "none" vacates the post, and storage then returns null for it.
        assertTrue(server.run("as eve pm city appoint polizei none").contains("[eve] The post of POLIZEI is now vacant."));
        assertNull(civic().getHead(CityCivicDepartment.POLIZEI));
        // Clean-up: "-" vacates AMT, and the mayor is cleared for later tests.
        server.run("as eve pm city appoint amt -", "as ada pm city mayor clear");
    }

    @Test
    void mayorRegistersAndRemovesALecternSite() {
        Players.joinAndCloseCharacterMenu(server, "gil", "hal");
        // The extra lectern at z 60 lies off the line of shared sites. The stone three blocks to
        // its side is a non-lectern target for the last check, and both players stand and aim
        // alike.
        server.run("as ada pm city mayor set gil", "setblock world 0 65 60 LECTERN", "setblock world 3 65 60 STONE",
                "tp gil world 0.5 65 58.5", "tp hal world 0.5 65 58.5", "look gil 0 65 60", "look hal 0 65 60");
        // The key is taken from CityCivicStorage.blockKey, the same form the storage uses for the
        // lectern's location.
        String key = CityCivicStorage.blockKey(world.getBlockAt(0, 65, 60).getLocation());
        assertTrue(server.run("as hal pm city register schule").contains("[hal] Only the mayor or an admin can register sites."));
        assertTrue(server.run("as gil pm city register").contains("[gil] Usage: /pm city register <department>"));
        assertTrue(server.run("as gil pm city register stadtwerke").contains("[gil] Unknown department."));
        assertTrue(server.run("as gil pm city register schule").contains("[gil] Site registered for SCHULE (LECTERN)."));
        // Storage maps the block key to the department's upper-case name.
        assertEquals("SCHULE", civic().getSiteDepartment(key));

        assertTrue(server.run("as gil pm city site").contains("[gil] Usage: /pm city site remove"));
        assertTrue(server.run("as hal pm city site remove").contains("[hal] Only the mayor or an admin can register sites."));
        assertTrue(server.run("as gil pm city site remove").contains("[gil] Site removed."));
        assertNull(civic().getSiteDepartment(key));
        // A second remove on the same block finds nothing to remove.
        assertTrue(server.run("as gil pm city site remove").contains("[gil] This block is not a registered site."));
        server.run("look gil 3 65 60");
        // Registration checks the block type of the looked-at block, which is now the stone.
        assertTrue(server.run("as gil pm city register schule").contains("[gil] Sites must be a LECTERN block."));
        server.run("as ada pm city mayor clear");
    }

    @Test
    void hospitalHealsForAFeeOfWhichTheTreasuryGetsAShare() {
        Players.joinAndCloseCharacterMenu(server, "ian", "joy");
        // A balance of 100 less the $45 fee gives the 55 checked below.
        server.run("money add ian 100");
        goTo("ian", "krankenhaus");
        goTo("joy", "krankenhaus");
        // Health and food are lowered first, so a full restore to 20 shows the treatment happened.
        server.player("ian").setHealth(5.0);
        server.player("ian").setFoodLevel(3);
        double treasury = civic().getTreasury();
        assertTrue(server.run("as ian pm city heal").contains("[ian] The hospital has treated you."));
        assertEquals(20.0, server.player("ian").getHealth());
        assertEquals(20, server.player("ian").getFoodLevel());
        assertEquals(55.0, Players.balanceOf(server, "ian"), 1e-9);
        // The treasury gets 15% of the $45 fee, which is $6.75.
        assertEquals(treasury + 45.0 * 0.15, civic().getTreasury(), 1e-9);
        // A second heal right away is stopped by the service's cooldown.
        assertTrue(server.run("as ian pm city heal").contains("[ian] Please wait before using this service again."));

        // joy, with no money added, is refused and shown the cost.
        assertTrue(server.run("as joy pm city heal").contains("[joy] You cannot pay the treatment cost of $45.00."));
        // The school lectern is at x 120, ninety blocks from the hospital at x 90, so the site
        // check fails there.
        goTo("joy", "schule");
        assertTrue(server.run("as joy pm city heal").contains("[joy] You must stand near a hospital (KRANKENHAUS) site."));
    }

    @Test
    void fireBrigadePutsOutFiresAndCampfiresAroundTheCaller() {
        Players.joinAndCloseCharacterMenu(server, "kit", "lew");
        // The fire at 61 65 33 and the campfire at 59 65 32 lie near the FEUERWEHR spot (60.5 65
        // 28.5). The fire at 61 65 40 is about 11.5 blocks away on z.
        server.run("setblock world 61 65 33 FIRE", "setblock world 59 65 32 CAMPFIRE", "setblock world 61 65 40 FIRE");
        goTo("kit", "feuerwehr");
        // "löschen" reaches the extinguish action but is refused until the prommo.city.fire
        // permission is granted.
        assertTrue(server.run("as kit pm city löschen").contains("[kit] Only the fire brigade can do that."));
        server.run("perm kit prommo.city.fire");
        String out = server.run("as kit pm city extinguish");
        // Both the fire and the campfire count, which gives 2.
        assertTrue(out.contains("[kit] Fire brigade: 2 fires put out."), out);
        assertEquals(Material.AIR, world.getBlockAt(61, 65, 33).getType());
        // A campfire stays in place but is no longer lit, while fire becomes air.
        assertFalse(((Lightable) world.getBlockAt(59, 65, 32).getBlockData()).isLit());
        // Outside fire_dept.extinguish_radius (6).
        assertEquals(Material.FIRE, world.getBlockAt(61, 65, 40).getType());
        // The ASCII spelling "loeschen" also maps to extinguish, and it hits the cooldown.
        assertTrue(server.run("as kit pm city loeschen").contains("[kit] The fire brigade needs a moment before the next call."));

        // lew holds the permission but stands at AMT, so only the site check can fail.
        server.run("perm lew prommo.city.fire");
        goTo("lew", "amt");
        assertTrue(server.run("as lew pm city extinguish").contains("[lew] You must stand near a fire station (FEUERWEHR) site."));
    }

    @Test
    void policeHeadFinesAPlayerIntoTheTreasury() {
        Players.joinAndCloseCharacterMenu(server, "mia", "ned");
        // The admin can appoint mia head of POLIZEI without being mayor. ned starts with 30.
        server.run("as ada pm city appoint polizei mia", "money add ned 30");
        goTo("mia", "polizei");
        double treasury = civic().getTreasury();
        String fined = server.run("as mia pm city fine ned 5");
        assertTrue(fined.contains("[mia] ned was fined $5.00."), fined);
        assertTrue(fined.contains("[ned] You were fined $5.00 by the police."), fined);
        assertEquals(25.0, Players.balanceOf(server, "ned"), 1e-9);
        // A fine goes to the treasury in full: 5 from 30 leaves 25, and the treasury gains 5.
        assertEquals(treasury + 5.0, civic().getTreasury(), 1e-9);

        // "buße" is an alias of fine. 40 is more than ned's 25, so the fine is refused.
        assertTrue(server.run("as mia pm city buße ned 40").contains("[mia] That player cannot pay the fine."));
        // "busse" is the ASCII alias. 251 is above the $250 maximum.
        assertTrue(server.run("as mia pm city busse ned 251")
                .contains("[mia] The fine must be more than 0 and at most $250.00."));
        assertTrue(server.run("as mia pm city fine ned lots").contains("[mia] Usage: /pm city fine <player> <amount>"));
        assertTrue(server.run("as mia pm city fine nobody 5").contains("[mia] Player not found."));
        // ned is not head of POLIZEI, so he cannot fine.
        assertTrue(server.run("as ned pm city fine mia 5").contains("[ned] Only the police can issue fines."));
        goTo("mia", "schule");
        assertTrue(server.run("as mia pm city fine ned 5").contains("[mia] You must stand near a police station (POLIZEI) site."));
        // None of the refused fines changed ned's balance.
        assertEquals(25.0, Players.balanceOf(server, "ned"), 1e-9);
        // Clean-up: the POLIZEI post is made vacant again.
        server.run("as ada pm city appoint polizei none");
    }

    @Test
    void schoolGivesExperienceOncePerCooldown() {
        // createCharacter is used here because XP is read from the character profile.
        Players.createCharacter(server, "ola");
        goTo("ola", "schule");
        int before = Players.profileOf(server, "ola").getXp();
        // One study gives 4 XP, which is checked against the profile's value before.
        assertTrue(server.run("as ola pm city study").contains("[ola] You studied at the school and gained 4 XP."));
        assertEquals(before + 4, Players.profileOf(server, "ola").getXp());
        // "lernen" is an alias of study and hits the cooldown.
        assertTrue(server.run("as ola pm city lernen").contains("[ola] You have studied recently. Come back later."));
        goTo("ola", "amt");
        assertTrue(server.run("as ola pm city study").contains("[ola] You must stand near a school (SCHULE) site."));
    }

    @Test
    void officeStampsPapersForAFee() {
        Players.joinAndCloseCharacterMenu(server, "pam", "quy");
        server.run("money add pam 20");
        goTo("pam", "amt");
        goTo("quy", "amt");
        double treasury = civic().getTreasury();
        // "stempel" is an alias of stamp. The whole $12 fee takes pam from 20 to 8 and goes into
        // the treasury.
        assertTrue(server.run("as pam pm city stempel").contains("[pam] Your papers have been stamped."));
        assertEquals(8.0, Players.balanceOf(server, "pam"), 1e-9);
        assertEquals(treasury + 12.0, civic().getTreasury(), 1e-9);
        assertTrue(server.run("as pam pm city stamp").contains("[pam] The office can stamp your papers again later."));
        // quy has no money and is shown the fee.
        assertTrue(server.run("as quy pm city stamp").contains("[quy] You cannot pay the stamp fee of $12.00."));
        // BAUAMT is at x 180, far from AMT at x 0.
        goTo("quy", "bauamt");
        assertTrue(server.run("as quy pm city stamp").contains("[quy] You must stand near a city office (AMT) site."));
    }

    @Test
    void citizensOfficeCountsThePlayersInTheWorld() {
        Players.joinAndCloseCharacterMenu(server, "rex", "sue");
        goTo("rex", "buergerbuero");
        // The count is read from the world just before the command. It includes every player
        // earlier tests joined, since none leave.
        String count = "[rex] Citizens' office: " + world.getPlayers().size() + " players are in world.";
        // Both the umlaut and the ASCII spelling give the same answer.
        assertTrue(server.run("as rex pm city bürgerbüro").contains(count));
        assertTrue(server.run("as rex pm city buergerbuero").contains(count));
        goTo("sue", "krankenhaus");
        assertTrue(server.run("as sue pm city buergerbuero")
                .contains("[sue] You must stand near a citizens' office (BUERGERBUERO) site."));
    }

    @Test
    void buildingOfficeFilesAnApplicationForAFee() {
        Players.joinAndCloseCharacterMenu(server, "tia", "uwe");
        // tia's 30 covers the $25 fee, and uwe's 10 does not.
        server.run("money add tia 30", "money add uwe 10");
        goTo("tia", "bauamt");
        goTo("uwe", "bauamt");
        double treasury = civic().getTreasury();
        assertTrue(server.run("as tia pm city bauamt").contains("[tia] Your building application has been filed."));
        assertEquals(5.0, Players.balanceOf(server, "tia"), 1e-9);
        assertEquals(treasury + 25.0, civic().getTreasury(), 1e-9);
        // A second filing is refused while the last one is still being handled.
        assertTrue(server.run("as tia pm city bauamt").contains("[tia] The building office is still handling your last application."));
        assertTrue(server.run("as uwe pm city bauamt").contains("[uwe] You cannot pay the application fee of $25.00."));
        // A refused filing takes no money.
        assertEquals(10.0, Players.balanceOf(server, "uwe"), 1e-9);
        goTo("uwe", "amt");
        assertTrue(server.run("as uwe pm city bauamt").contains("[uwe] You must stand near a building office (BAUAMT) site."));
    }

    @Test
    void cityWorksInfoNeedsNoSite() {
        Players.joinAndCloseCharacterMenu(server, "vic");
        // vic is never moved, so this info needs no nearby site.
        assertTrue(server.run("as vic pm city stadtwerke")
                .contains("[vic] The city works run power and water. Use /pm industry and /pm power."));
    }

    @Test
    void mayorShowsAndPaysOutTheTreasury() {
        Players.joinAndCloseCharacterMenu(server, "wen", "xan");
        server.run("as ada pm city mayor set wen", "money add xan 20");
        goTo("xan", "amt");
        // The stamp fee puts 12 into the treasury, so it is not empty, and leaves xan with 8.
        server.run("as xan pm city stamp");
        double treasury = civic().getTreasury();
        // Locale.US keeps the decimal point, such as "$12.00", whatever the default locale.
        String balance = String.format(Locale.US, "$%.2f", treasury);
        // "kasse" and "treasury balance" both show the balance.
        assertTrue(server.run("as wen pm city kasse").contains("[wen] City treasury: " + balance));
        assertTrue(server.run("as wen pm city treasury balance").contains("[wen] City treasury: " + balance));

        String paid = server.run("as wen pm city treasury pay xan 10");
        assertTrue(paid.contains("[wen] Paid $10.00 from the treasury to xan."), paid);
        assertTrue(paid.contains("[xan] You received $10.00 from the city treasury."), paid);
        // xan had 8 after the stamp, and the $10 payout makes 18.
        assertEquals(18.0, Players.balanceOf(server, "xan"), 1e-9);
        assertEquals(treasury - 10.0, civic().getTreasury(), 1e-9);

        // The treasury is not large enough for 100000.
        assertTrue(server.run("as wen pm city treasury pay xan 100000").contains("[wen] The treasury does not hold that much."));
        assertTrue(server.run("as wen pm city treasury pay xan -3").contains("[wen] Invalid amount."));
        assertTrue(server.run("as wen pm city treasury pay xan").contains("[wen] Usage: /pm city treasury pay <player> <amount>"));
        // Non-mayors are refused even the bare "treasury" subcommand.
        assertTrue(server.run("as xan pm city treasury").contains("[xan] Only the mayor or an admin can pay from the treasury."));
        assertTrue(server.run("as xan pm city treasury pay xan 1").contains("[xan] Only the mayor or an admin can pay from the treasury."));
        // None of the refused payouts changed xan's balance.
        assertEquals(18.0, Players.balanceOf(server, "xan"), 1e-9);
        server.run("as ada pm city mayor clear");
    }
}
