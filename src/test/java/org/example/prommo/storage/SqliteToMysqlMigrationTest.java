/*
 * A first server runs on the bundled SQLite config and writes characters, money and a guild to
 * data.db. A pristine copy of that file is kept, then the config is switched to MySQL and the
 * second server migrates on start. The first test checks MySQL rows and balances through the
 * second server. The second test seeds another folder with the copied file and a second database.
 * It then restarts three times: with the migration skipped, then unforced, then forced with
 * renaming.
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
 * ST3 SQLite → MySQL migration: a server started on SQLite (the bundled config) makes data.db with
 * two players' characters, money and a guild; the next start on MySQL (see {@link MySqlDatabase}) copies it.
 */
class SqliteToMysqlMigrationTest {

    @TempDir
    static Path folder;
    static Path sqliteFile;
    static MySqlDatabase db;
    static TestServer server;

    @BeforeAll
    static void startOnSqliteThenOnMySql() throws Exception {
        // Created before the SQLite start so a missing MySQL server skips the class early.
        db = MySqlDatabase.create("st3");
        // writeConfig has not run yet, so this start uses the bundled config with SQLite.
        try (TestServer first = TestServer.start(folder)) {
            Players.createCharacter(first, "alpha", "Alvar", "Medieval era", "Orc", "Warrior");
            Players.createCharacter(first, "bravo", "Bryn", "Modern era", "Human", "Soldier");
            first.run("money add alpha 120", "money add bravo 35.5");
            Players.foundGuild(first, "alpha", "bravo");
        }
        sqliteFile = folder.resolve("plugins/ProMMO/data.db");
        // Snapshot of the SQLite data before the migration, for the second test.
        Files.copy(sqliteFile, folder.resolve("sqlite-start.db"));
        // Only now does the config point at MySQL, while data.db is still there to migrate.
        db.writeConfig(folder, Map.of());
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null when create skipped the class.
        if (server != null) {
            server.close();
        }
        if (db != null) {
            db.close();
        }
    }

    @Test
    void sqliteDataIsCopiedIntoTheEmptyMySqlDatabase() throws Exception {
        assertTrue(server.log().contains("SQLite→MySQL: Migration abgeschlossen."), server.log());
        assertTrue(server.log().contains("Storage: mysql"), server.log());
        // Two player rows plus two character rows give 4.
        assertEquals(List.of("4"), db.rows("SELECT COUNT(*) FROM prommo_players"), "2 players, 2 characters");
        assertEquals(List.of("alpha's Gilde|2"), db.rows("SELECT g.name, COUNT(*) FROM prommo_guilds g "
                + "JOIN prommo_guild_members m ON m.guild_uuid = g.uuid GROUP BY g.name"));
        String seen = server.run("join alpha", "join bravo", "tick 25", "as alpha money", "as bravo money");
        assertTrue(seen.contains("[alpha] Your balance: $120.00"), seen);
        assertTrue(seen.contains("[bravo] Your balance: $35.50"), seen);
        assertTrue(seen.contains("[alpha] opened \"Your characters\" (9): 0 PLAYER_HEAD x1 \"Alvar\""), seen);
        // The LEFT JOIN counts one active_character row per character, so each character here is
        // active for its player.
        assertEquals(List.of("Alvar|1", "Bryn|1"), db.rows("SELECT c.name, COUNT(a.player_uuid) FROM prommo_characters c "
                + "LEFT JOIN prommo_active_character a ON a.character_id = c.character_id GROUP BY c.name ORDER BY c.name"));
        assertTrue(Files.exists(sqliteFile), "kept without rename_sqlite_after_success");
    }

    @Test
    void mySqlWithPlayersIsOverwrittenOnlyWithForce(@TempDir Path other) throws Exception {
        // A second database of its own, dropped when the try block ends.
        try (MySqlDatabase second = MySqlDatabase.create("st3b")) {
            Path data = other.resolve("plugins/ProMMO");
            Files.createDirectories(data);
            Files.copy(folder.resolve("sqlite-start.db"), data.resolve("data.db"));
            // This start skips the migration, so carl's wallet makes MySQL non-empty.
            second.writeConfig(other, Map.of("storage.migration.skip_sqlite_to_mysql", true));
            try (TestServer skipped = TestServer.start(other)) {
                assertFalse(skipped.log().contains("SQLite→MySQL"), skipped.log());
                skipped.run("join carl", "tick 25", "money add carl 9");
            }
            // carl's wallet is the only row, so row 0 is his uuid.
            String carl = second.rows("SELECT uuid FROM prommo_wallet").get(0);

            // Without force, MySQL already holding players skips the migration; alpha is new, so
            // adding 1 gives $1.00.
            second.writeConfig(other, Map.of());
            try (TestServer kept = TestServer.start(other)) {
                assertTrue(kept.log().contains("SQLite→MySQL: Migration übersprungen (MySQL enthält bereits "), kept.log());
                assertTrue(kept.run("money add alpha 1").contains("alpha now has $1.00."));
            }

            // Force empties the tables before migrating, so alpha has 120 + 1 = 121.
            second.writeConfig(other, Map.of("storage.migration.force", true,
                    "storage.migration.rename_sqlite_after_success", true));
            try (TestServer forced = TestServer.start(other)) {
                assertTrue(forced.log().contains("force=true — bestehende MySQL-Tabellen werden geleert."), forced.log());
                assertTrue(forced.log().contains("SQLite→MySQL: Migration abgeschlossen."), forced.log());
                assertTrue(forced.run("money add alpha 1").contains("alpha now has $121.00."));
            }
            // carl's rows went with the emptied tables.
            assertEquals(List.of(), second.rows("SELECT uuid FROM prommo_wallet WHERE uuid = ?", carl));
            assertEquals(List.of(), second.rows("SELECT uuid FROM prommo_players WHERE uuid = ?", carl));
            // rename_sqlite_after_success renamed data.db to data.db.migrated.
            assertFalse(Files.exists(data.resolve("data.db")));
            assertTrue(Files.exists(data.resolve("data.db.migrated")));
        }
    }
}
