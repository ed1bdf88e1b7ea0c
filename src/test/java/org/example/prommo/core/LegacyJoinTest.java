/*
 * Runs a server with characterSystem.enabled set to false and checks the single-profile join flow.
 * A first join opens the era menu, and closing it without finishing reopens it. Picking era, race
 * and class stores the setup, and later joins teleport to the era's world instead of opening the
 * menu. Both tests share the server and use distinct player names.
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C5 join handling with the character system turned off: one profile per player, set up on first join. */
class LegacyJoinTest {

    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The extra YAML is added on top of the bundled config and turns the character system off.
        server = TestServer.startWithExtraConfig(folder, "\ncharacterSystem:\n  enabled: false\n");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void firstJoinOpensTheEraMenuAgainUntilSetUpAndLaterJoinsGoToTheEraWorld() {
        String first = server.run("join first1", "tick 16");
        assertTrue(first.contains("[first1] Welcome! Choose your era, race and class to begin."), first);
        assertTrue(first.contains("[first1] opened \"Choose your era\""), first);
        assertFalse(first.contains("Your characters"), first);
        // Closing the menu before setup is finished does not count; 30 ticks later the era menu
        // opens again.
        String retry = server.run("close first1", "tick 30");
        assertTrue(retry.contains("[first1] opened \"Choose your era\""), retry);

        // Three clicks pick era, race and class in that order; here slot 11, then slot 2 and slot
        // 1 give Dwarf and Mage.
        String setup = server.run("click first1 11", "click first1 2", "click first1 1");
        assertTrue(setup.contains("[first1] Race chosen: Dwarf"), setup);
        assertTrue(setup.contains("[first1] Class chosen: Mage"), setup);

        // Moving the player to the main world before quitting means that arriving in "medieval" on
        // rejoin can only come from the join teleport.
        server.run("tp first1 world 5 65 5", "quit first1");
        String again = server.run("join first1", "tick 20");
        assertTrue(again.contains("[first1] teleported to medieval"), again);
        assertFalse(again.contains("Choose your era"), again);
    }

    @Test
    void raceAndClassButtonChangesTheChoiceWithoutASecondStarterKit() {
        server.run("join first2", "tick 16", "click first2 11", "click first2 0", "click first2 0");
        // For a player who is already set up, the main menu's slot 10 opens the race choice again.
        String race = server.run("as first2 pm", "click first2 10");
        assertTrue(race.contains("[first2] opened \"Choose your race\" (54): 0 PLAYER_HEAD x1 \"Human\"; 1 BOW x1 \"Elf\""), race);
        String changed = server.run("click first2 1", "click first2 1");
        assertTrue(changed.contains("[first2] Race chosen: Elf"), changed);
        assertTrue(changed.contains("[first2] Class chosen: Mage"), changed);
        String inv = server.run("inv first2");
        // Splitting on WOODEN_SWORD and subtracting one counts its occurrences; exactly one shows
        // the starter kit was not given a second time.
        assertEquals(1, inv.split("WOODEN_SWORD").length - 1, inv);
    }
}
