/*
 * Starts a server, changes player data, stops it, then starts a new server on the same folder and
 * checks that the data is still there. Here the temporary folder is an instance field, so each
 * test method gets a fresh folder and its own pair of servers. Try-with-resources closes each
 * server, which saves its data, before the next one starts on the folder.
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ST5: stopping the server saves what players did; the next start on the same folder finds it. */
class RestartTest {

    @TempDir
    Path folder;

    @Test
    void stopSavesProfilesAndANewStartFindsThem() {
        // Declared outside the try so its log can still be read after it has closed.
        TestServer first = TestServer.start(folder);
        try (TestServer server = first) {
            Players.createCharacter(server, "alpha", "Alvar", "Medieval era", "Orc", "Warrior");
            Players.createCharacter(server, "bravo", "Bryn", "Modern era", "Human", "Soldier");
            for (int i = 0; i < 3; i++) {
                // Three kills at 20 XP each give the 60 XP checked after the restart.
                server.run("kill " + Entities.spawn(server, "medieval ZOMBIE 3 73 3") + " by alpha");
            }
        }
        // This log line shows the shutdown flush ran before the second server reads the folder.
        assertTrue(first.log().contains("Plugin disabled. Pending data was flushed and services were shut down."), first.log());
        try (TestServer server = TestServer.start(folder)) {
            // The 25 ticks let the join open the character list.
            String menu = server.run("join alpha", "tick 25");
            assertTrue(menu.contains("[alpha] opened \"Your characters\" (9): 0 PLAYER_HEAD x1 \"Alvar\""), menu);
            String level = server.run("as alpha pm level");
            assertTrue(level.contains("[alpha] XP: 60/1000"), level);
            String stats = server.run("as alpha mmstats");
            assertTrue(stats.contains("[alpha] Health: 20.0/26.0"), "Orc warrior: 22 + 4: " + stats);
            String other = server.run("join bravo", "tick 25", "as bravo pm level");
            assertTrue(other.contains("[bravo] opened \"Your characters\" (9): 0 PLAYER_HEAD x1 \"Bryn\""), other);
            assertTrue(other.contains("[bravo] XP: 0/1000"), other);
        }
    }

    @Test
    void aPlayerWithoutACharacterHasNoneAfterARestart() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // The player joins without creating a character before the server stops.
            server.run("join alpha", "tick 25");
        }
        try (TestServer server = TestServer.start(folder)) {
            String menu = server.run("join alpha", "tick 25");
            assertTrue(menu.contains("[alpha] opened \"Your characters\" (9): 0 LIME_WOOL x1 \"New character\""), menu);
            // Joining alone must not store a character row.
            assertEquals(List.of(), server.storedRows("SELECT name FROM prommo_characters"));
        }
    }
}
