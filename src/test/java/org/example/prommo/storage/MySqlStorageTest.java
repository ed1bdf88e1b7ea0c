/*
 * A first server started on MySQL in @BeforeAll writes the data and is closed. A second server
 * then starts on the same folder and database and is kept for the tests. The first test reads back
 * balances, the character menu and the guild through the second server, and counts guild rows
 * straight from MySQL. The second test starts extra servers on their own temporary folders with a
 * blank database name or a wrong password and expects the plugin to stay disabled.
 */
package org.example.prommo.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ST2 MySQL backend: with {@code storage.type: mysql} the plugin keeps its data in MySQL (MariaDB
 * here, see {@link MySqlDatabase}). A first start makes two characters, moves money and founds a
 * guild; the tests look at the second start on the same folder and database.
 */
class MySqlStorageTest {

    @TempDir
    static Path folder;
    static MySqlDatabase db;
    static TestServer server;

    @BeforeAll
    static void startTwice() throws Exception {
        // With no MySQL server listening, this assumption skips the class before any server
        // starts.
        db = MySqlDatabase.create("st2");
        db.writeConfig(folder, Map.of());
        // try-with-resources closes the first server before the second starts on the same folder.
        try (TestServer first = TestServer.start(folder)) {
            Players.createCharacter(first, "alpha", "Alvar", "Medieval era", "Orc", "Warrior");
            Players.createCharacter(first, "bravo", "Bryn", "Medieval era", "Elf", "Mage");
            // alpha has 120 - 20 = 100 and bravo has 35.5 + 20 = 55.50, the balances checked
            // below.
            first.run("money add alpha 120", "money add bravo 35.5", "as alpha money pay bravo 20");
            Players.foundGuild(first, "alpha", "bravo");
        }
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() throws Exception {
        // Both fields stay null when create skipped the class.
        if (server != null) {
            server.close();
        }
        if (db != null) {
            db.close();
        }
    }

    @Test
    void profileWalletAndGuildSurviveARestart() throws Exception {
        assertTrue(server.log().contains("Storage: mysql"), server.log());
        // No SQLite file shows the data went only to MySQL.
        assertFalse(Files.exists(folder.resolve("plugins/ProMMO/data.db")));
        String alpha = server.run("join alpha", "tick 25", "as alpha money");
        assertTrue(alpha.contains("[alpha] opened \"Your characters\" (9): 0 PLAYER_HEAD x1 \"Alvar\""), alpha);
        assertTrue(alpha.contains("[alpha] Your balance: $100.00"), alpha);
        String bravo = server.run("join bravo", "tick 25", "as bravo money", "as bravo pm guild");
        assertTrue(bravo.contains("[bravo] opened \"Your characters\" (9): 0 PLAYER_HEAD x1 \"Bryn\""), bravo);
        assertTrue(bravo.contains("[bravo] Your balance: $55.50"), bravo);
        assertTrue(bravo.contains("[bravo] opened \"Guild: alpha's Gilde\""), bravo);
        // One guild with two member rows: the leader alpha and bravo.
        assertEquals(List.of("alpha's Gilde|2"), db.rows("SELECT g.name, COUNT(*) FROM prommo_guilds g "
                + "JOIN prommo_guild_members m ON m.guild_uuid = g.uuid GROUP BY g.name"));
    }

    @Test
    void startStopsWhenTheMySqlSettingsAreIncompleteOrRefused(@TempDir Path incomplete, @TempDir Path refused)
            throws Exception {
        // A database name of only a space counts as incomplete.
        db.writeConfig(incomplete, Map.of("storage.mysql.database", " "));
        try (TestServer failed = TestServer.start(incomplete)) {
            assertTrue(failed.log().contains("MySQL configuration is incomplete. Set storage.mysql.host, database and user"
                    + " in config.yml. Password may be empty."), failed.log());
            assertFalse(failed.server().getPluginManager().isPluginEnabled("ProMMO"));
        }
        // Same database with a wrong password, so MySQL denies the login.
        db.writeConfig(refused, Map.of("storage.mysql.password", "not-" + MySqlDatabase.PASSWORD));
        try (TestServer failed = TestServer.start(refused)) {
            assertTrue(failed.log().contains("Could not initialize storage backend."), failed.log());
            assertTrue(failed.log().contains("Access denied for user"), failed.log());
            assertFalse(failed.server().getPluginManager().isPluginEnabled("ProMMO"));
        }
    }
}
