/*
 * Checks cosmetic auras and season titles from start to end by sending console lines to one test
 * server and reading the text it collects. Each test makes its own characters, runs commands,
 * clicks menu slots and then checks the output and what storage loads back. Slots are found by
 * item name in the printed menu with Players.slotOf, so the clicks do not depend on fixed
 * positions. The server starts once for the class in a temporary folder, so every test uses
 * different player names, and config it changes is reset in finally blocks.
 */
package org.example.prommo.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X1 cosmetic auras, X2 unlocking a cosmetic, X3 titles (unlocked through the season pass). */
class CosmeticsAndTitlesTest {

    /**
     * Static because the server built in start keeps its data here for the whole class.
     */
    @TempDir
    static Path folder;
    /**
     * Shared by every test, so players and storage rows from one test remain visible to the
     * others.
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
    void cosmeticMenuSelectsOnlyUnlockedAurasAndStoresTheChoice() throws Exception {
        Players.createCharacter(server, "aura1");
        // The printed menu is kept because later clicks read their slot numbers from this text.
        String menu = server.run("as aura1 pm cosmetics");
        assertTrue(menu.contains("[aura1] opened \"Cosmetics\" (27)"), menu);
        // A locked aura is refused with a message and is not selected.
        String out = server.run("click aura1 " + Players.slotOf(menu, "Flammen-Aura"));
        assertTrue(out.contains("[aura1] You have not unlocked this cosmetic."), out);
        // The tick lets the server keep running after the click, so later effects, such as the
        // menu opening again, also appear in the output.
        out = server.run("click aura1 " + Players.slotOf(menu, "Funken-Aura"), "tick 40");
        assertTrue(out.contains("[aura1] You now use Funken-Aura."), out);
        assertTrue(out.contains("[aura1] opened \"Cosmetics\""), out);
        assertFalse(out.contains("Exception"), out);
        // Selecting the spark aura stores it as the choice and also records it as the single
        // unlock, as the next line checks.
        assertEquals("spark", server.storage().loadCosmeticSelected().get(Players.uniqueId(server, "aura1")));
        assertEquals(Set.of("spark"), server.storage().loadCosmeticUnlocks().get(Players.uniqueId(server, "aura1")));
    }

    @Test
    void adminUnlocksACosmeticForHimselfAndCanThenSelectIt() throws Exception {
        Players.createCharacter(server, "aura2");
        // Before the op line, the player has no permission and the unlock is refused.
        String out = server.run("as aura2 pm cosmetic unlock flame");
        assertTrue(out.contains("[aura2] You do not have permission to do that."), out);
        server.run("op aura2");
        // An unknown subcommand and an unlock without a name both print the usage line, which the
        // next line counts.
        out = server.run("as aura2 pm cosmetic give nosuch", "as aura2 pm cosmetic unlock");
        // split takes a regular expression, so the pipes are escaped, and limit -1 keeps trailing
        // empty pieces: two matches give three pieces, and three minus one is two.
        assertEquals(2, out.split("Usage: /pm cosmetic unlock <spark\\|flame\\|snow>", -1).length - 1, out);
        // The id is given in capitals and still matches flame, so the case of the name does not
        // matter.
        out = server.run("as aura2 pm cosmetic unlock FLAME");
        assertTrue(out.contains("[aura2] Unlocked Flammen-Aura."), out);
        // The list subcommand opens the cosmetics menu, where Flammen-Aura can be clicked.
        String menu = server.run("as aura2 pm cosmetic list");
        out = server.run("click aura2 " + Players.slotOf(menu, "Flammen-Aura"));
        assertTrue(out.contains("[aura2] You now use Flammen-Aura."), out);
        assertEquals(Set.of("flame"), server.storage().loadCosmeticUnlocks().get(Players.uniqueId(server, "aura2")));
        assertEquals("flame", server.storage().loadCosmeticSelected().get(Players.uniqueId(server, "aura2")));
    }

    @Test
    void seasonTitleIsSetShownInChatAndLoadedAgainOnJoin() throws Exception {
        Players.createCharacters(server, "titler", "reader");
        // One fish catch is worth 500 season points only for this catch, and the finally resets it
        // to 0 even if fishing fails.
        server.plugin().getConfig().set("season.points.sources.fish-catch", 500);
        try {
            server.run("fish titler");
        } finally {
            server.plugin().getConfig().set("season.points.sources.fish-catch", 0);
        }
        // Tried before the title is won: nothing happens, and the later unlock must still count.
        String out = server.run("as titler pm title set Season-Held", "chat titler before");
        assertFalse(out.contains("Your title is now"), out);
        // Chat without a title shows the plain name with no prefix.
        assertTrue(out.contains("[reader] <titler> before"), out);

        String menu = server.run("as titler pm season");
        // Having the points is not enough; the title is unlocked only when its reward is clicked
        // in the season menu.
        out = server.run("click titler " + Players.slotOf(menu, "Titel: Season-Held"));
        assertTrue(out.contains("[titler] New title unlocked: Season-Held"), out);
        // set with no name prints the usage, and a bare title command prints the help line.
        out = server.run("close titler", "as titler pm title set", "as titler pm title");
        assertTrue(out.contains("[titler] Usage: /pm title set <title>"), out);
        assertTrue(out.contains("[titler] Choose a title to show in chat.: /pm title set <title>"), out);

        out = server.run("as titler pm title set Season-Held", "chat titler hello all");
        assertTrue(out.contains("[titler] Your title is now Season-Held."), out);
        assertTrue(out.contains("[reader] [Season-Held] <titler> hello all"), out);
        // Both the list of unlocked titles and the active title are saved in storage.
        assertEquals(Optional.of(List.of("Season-Held")), server.storage().loadTitles(Players.uniqueId(server, "titler")));
        assertEquals(Optional.of("Season-Held"), server.storage().loadActiveTitle(Players.uniqueId(server, "titler")));

        server.run("quit titler");
        // Quitting and joining again still gives the chat prefix, so the active title is loaded
        // back on join.
        Players.joinAndCloseCharacterMenu(server, "titler");
        out = server.run("chat titler back");
        assertTrue(out.contains("[reader] [Season-Held] <titler> back"), out);
    }
}
