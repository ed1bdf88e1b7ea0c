/*
 * Tests land claims by typing console lines on one in-process server that is started before all
 * tests and closed after. Each test stands in chunks far from the others (block x 8, 200, 328, 488
 * and 648 give chunks 0, 12, 20, 30 and 40), so one test's claims cannot block another's. Outcomes
 * are read from the messages sent to players and from the prommo_territory table in data.db, which
 * claimsOf queries. The refusal test changes the plugin's live config and removes those keys again
 * in a finally block.
 */
package org.example.prommo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.configuration.file.FileConfiguration;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** W11–W14: claim, unclaim, claims overview, building in a claim. Each test uses its own chunks. */
class ClaimJobsTest {

    @TempDir
    static Path folder;
    /**
     * Shared by every test, so characters and claims made in one test remain for the rest.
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

    @Test
    void claimTakesTheChunkAndStoresIt() throws Exception {
        Players.createCharacter(server, "clowner");
        // Block 8 65 8 lies in chunk 0 0, since 8 / 16 rounds down to 0.
        String out = server.run("tp clowner world 8 65 8", "as clowner pm claim");
        assertTrue(out.contains("[clowner] Land claimed."), out);
        // The default config gives 16x16-block claims, one chunk each, with 9 allowed per player.
        assertTrue(out.contains("[clowner] Claimgröße: 16x16 Blöcke (1x1 Chunks) | Claims: 1/9"), out);

        // Block x 24 lies in chunk 1 (24 / 16 = 1.5, rounded down), and this claim goes through
        // the main menu instead of the command.
        String menu = server.run("tp clowner world 24 65 8", "as clowner pm");
        // Clicking the Territory entry claims the chunk the player stands in, as the message
        // shows.
        String map = server.run("click clowner " + Players.slotOf(menu, "Territory"));
        assertTrue(map.contains("[clowner] Land claimed."), map);
        // The two stored chunks come back sorted by chunk_x, then chunk_z.
        assertEquals(List.of("world 0 0", "world 1 0"), claimsOf("clowner"));
    }

    @Test
    void unclaimGivesTheChunkUp() throws Exception {
        Players.createCharacter(server, "clfree");
        // Block x 200 lies in chunk 12, which is claimed first so that there is something to
        // unclaim.
        server.run("tp clfree world 200 65 8", "as clfree pm claim");
        String out = server.run("as clfree pm unclaim");
        assertTrue(out.contains("[clfree] Claim-Bereich entfernt."), out);
        assertTrue(out.contains("[clfree] Verbleibende Claims: 0"), out);
        assertEquals(List.of(), claimsOf("clfree"));
        // The chunk is already free, so the second unclaim is refused.
        String again = server.run("as clfree pm unclaim");
        assertTrue(again.contains("[clfree] Hier besitzt du keinen Claim-Bereich."), again);
    }

    @Test
    void claimsOverviewShowsSizeAndUse() {
        Players.createCharacter(server, "clview");
        String before = server.run("as clview pm claims");
        assertTrue(before.contains("[clview] Belegt: 0/9"), before);
        // Block x 328 gives chunk 20; the overview is read after that single claim.
        String after = server.run("tp clview world 328 65 8", "as clview pm claim", "as clview pm claims");
        assertTrue(after.contains("[clview] Claimgröße: 16x16 Blöcke (1x1 Chunks)"), after);
        assertTrue(after.contains("[clview] Fläche pro Claim: 1 Chunks"), after);
        assertTrue(after.contains("[clview] Belegt: 1/9"), after);
    }

    @Test
    void onlyTheOwnerAndTheOwnersGuildBuildInAClaim() {
        Players.createCharacters(server, "clbuild", "clstranger", "clmate");
        // The claim is chunk 30 (blocks 480–495); the stranger and the mate both stand inside it.
        server.run("tp clbuild world 488 65 8", "as clbuild pm claim", "tp clstranger world 490 65 9",
                "tp clmate world 491 65 9");

        // y 64 is the grass layer below the players' feet, so breaking and placing both happen
        // inside the claim.
        String stranger = server.run("break clstranger 489 64 9", "place clstranger 490 65 10 STONE");
        assertTrue(stranger.contains("[clstranger] This land belongs to someone else."), stranger);
        assertTrue(stranger.contains("Breaking GRASS_BLOCK at world 489 64 9 was cancelled"), stranger);
        assertTrue(stranger.contains("Placing STONE at world 490 65 10 was cancelled"), stranger);
        String owner = server.run("break clbuild 489 64 9");
        assertTrue(owner.contains("clbuild broke GRASS_BLOCK at world 489 64 9"), owner);

        // Once the owner founds a guild that includes the mate, the mate's break inside the claim
        // goes through.
        Players.foundGuild(server, "clbuild", "clmate");
        String mate = server.run("break clmate 490 64 9");
        assertTrue(mate.contains("clmate broke GRASS_BLOCK at world 490 64 9"), mate);
    }

    @Test
    void claimingIsRefusedWithoutPermissionMoneyOrRoom() {
        Players.createCharacters(server, "clpoor", "clrival");
        // The live config the plugin reads, so changes here take effect at once without a reload.
        FileConfiguration config = server.plugin().getConfig();
        // Without prommo.claim the claim is refused before money or limits are checked.
        String denied = server.run("perm clpoor prommo.claim false", "tp clpoor world 648 65 8", "as clpoor pm claim");
        assertTrue(denied.contains("[clpoor] You are not allowed to claim land."), denied);
        // A perm line with no value gives the permission back.
        server.run("perm clpoor prommo.claim");
        try {
            config.set("territory.claim-cost", 25.0);
            // A balance of 10 is below the cost of 25, so the claim is refused.
            String poor = server.run("money set clpoor 10", "as clpoor pm claim");
            assertTrue(poor.contains("[clpoor] You cannot afford to claim this land."), poor);
            // 30 − 25 leaves 5, shown as $5.00.
            String paid = server.run("money set clpoor 30", "as clpoor pm claim", "as clpoor money");
            assertTrue(paid.contains("[clpoor] Land claimed."), paid);
            assertTrue(paid.contains("[clpoor] Your balance: $5.00"), paid);

            // With the cost at 0 and the limit at 1, the chunk already paid for uses up the limit,
            // so the next chunk (664 / 16 = 41) is refused.
            config.set("territory.claim-cost", 0.0);
            config.set("territory.max-claims-per-player", 1);
            String full = server.run("tp clpoor world 664 65 8", "as clpoor pm claim");
            assertTrue(full.contains("[clpoor] You have reached your claim limit."), full);
        } finally {
            // Setting null removes the keys set above, so later tests do not see the cost or the
            // limit.
            config.set("territory.claim-cost", null);
            config.set("territory.max-claims-per-player", null);
        }
        // Block x 650 lies in chunk 40, the same chunk clpoor claimed from x 648, so the rival is
        // refused.
        String taken = server.run("tp clrival world 650 65 8", "as clrival pm claim");
        assertTrue(taken.contains("[clrival] This land is already claimed."), taken);
    }

    /** The player's stored claims as "world chunkX chunkZ". */
    private static List<String> claimsOf(String player) throws Exception {
        // SQLite's || joins the columns into one "world chunkX chunkZ" string per row.
        return server.storedRows("SELECT world || ' ' || chunk_x || ' ' || chunk_z FROM prommo_territory"
                + " WHERE owner_uuid = ? ORDER BY chunk_x, chunk_z", Players.uniqueId(server, player).toString());
    }
}
