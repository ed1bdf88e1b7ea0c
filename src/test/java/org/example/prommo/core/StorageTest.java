/*
 * Prepares a plugin folder before the first start: a copy of the built config.yml that points
 * SQLite at realm.db and carries a serialized Bukkit Location block, plus a reactor YAML file and
 * a workbench YAML file. One server then starts for the whole class, and its startup runs the
 * migrations under test. Tests check the database through direct JDBC and DatabaseRows queries,
 * and the config file on disk. DatabaseRows returns each row as one string with its columns joined
 * by "|".
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.example.prommo.testing.DatabaseRows;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ST1 SQLite backend, ST4 config reload, ST6 profile persistence, ST7 legacy YAML migrations. The
 * server starts on a plugin folder an older version left: its config names the SQLite file and
 * still holds a Bukkit Location block, and reactors and workbench blocks are still in YAML files.
 */
class StorageTest {

    /**
     * Owner id written into reactors.yml and expected back unchanged in owner_uuid.
     */
    private static final String OWNER = "0f4a3c2e-1111-4222-8333-944455556666";
    /**
     * Location key written into the workbench YAML and expected back unchanged in location_key.
     */
    private static final String WORKBENCH = "7d1c2b3a-aaaa-4bbb-8ccc-ddddeeeeffff:5:65:-7";

    @TempDir
    static Path folder;
    static Path data;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        data = folder.resolve("plugins/ProMMO");
        Files.createDirectories(data);
        // Reads the config.yml the build copied to target/classes, so resources must be processed
        // before this runs.
        String bundled = Files.readString(Path.of("target/classes/config.yml"), StandardCharsets.UTF_8);
        // The replace puts "sqlite: file: realm.db" under the same parent as "type: sqlite"; it
        // only works if the bundled config has that exact line. The "==" key marks a serialized
        // Bukkit object.
        Files.writeString(data.resolve("config.yml"), bundled.replace("  type: sqlite\n",
                "  type: sqlite\n  sqlite:\n    file: realm.db\n") + """

                world-teleport:
                  enabled: true
                  city-spawn:
                    ==: org.bukkit.Location
                    world: oldcity
                    x: 12.0
                    y: 70.0
                    z: -4.0
                  cooldown_seconds: 30
                """, StandardCharsets.UTF_8);
        // One reactor with id 4 is written, with next-id 5 beside it.
        Files.writeString(data.resolve("reactors.yml"), """
                next-id: 5
                reactors:
                  - id: 4
                    owner: %s
                    name: Old Core
                    world: world
                    x: 10
                    y: 64
                    z: 10
                    type: ADVANCED
                    status: OFFLINE
                    energy: 250.0
                    fuel: 40
                """.formatted(OWNER), StandardCharsets.UTF_8);
        Files.writeString(data.resolve("prommo_workbench_blocks.yml"),
                "blocks:\n  - \"" + WORKBENCH + "\"\n", StandardCharsets.UTF_8);
        // The server starts only after the files are written, so its startup finds and migrates
        // them.
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void sqliteStorageUsesTheConfiguredFileWithAllTables() throws Exception {
        assertTrue(Files.isRegularFile(data.resolve("realm.db")));
        // Once a file name is configured, no data.db may appear beside it.
        assertFalse(Files.exists(data.resolve("data.db")));
        Set<String> tables = new HashSet<>();
        // "prommo_%" is a SQL LIKE pattern that matches the plugin's table names.
        try (Connection db = connect(); ResultSet rs = db.getMetaData().getTables(null, null, "prommo_%", null)) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertTrue(tables.containsAll(List.of("prommo_players", "prommo_characters", "prommo_active_character",
                "prommo_character_inventory", "prommo_wallet", "prommo_reactors", "prommo_workbench_blocks")), tables.toString());
    }

    @Test
    void legacyYamlMovesIntoTheDatabaseAndLegacyLocationsLeaveTheConfig() throws Exception {
        // Energy comes back as 250.0; the columns are joined by "|" in the order the query selects
        // them.
        assertEquals(List.of("Old Core|ADVANCED|250.0|40|" + OWNER),
                rows("SELECT name, type, energy, fuel, owner_uuid FROM prommo_reactors WHERE id = ?", "4"));
        assertFalse(Files.exists(data.resolve("reactors.yml")));
        // The migrated file is renamed with a .migrated suffix, not deleted.
        assertTrue(Files.exists(data.resolve("reactors.yml.migrated")));

        assertEquals(List.of(WORKBENCH), rows("SELECT location_key FROM prommo_workbench_blocks WHERE location_key = ?", WORKBENCH));
        assertFalse(Files.exists(data.resolve("prommo_workbench_blocks.yml")));
        assertTrue(Files.exists(data.resolve("prommo_workbench_blocks.yml.migrated")));

        String config = Files.readString(data.resolve("config.yml"), StandardCharsets.UTF_8);
        assertFalse(config.contains("org.bukkit.Location"), config);
        assertFalse(config.contains("oldcity"), config);
        // Only the Location block leaves the config; the rest of world-teleport stays.
        assertTrue(config.contains("world-teleport:\n  enabled: true\n"), config);
        assertTrue(config.contains("  cooldown_seconds: 30"), config);
    }

    @Test
    void profileChangesReachTheCharactersRow() throws Exception {
        Players.createCharacter(server, "save1", "Saver", "Medieval era", "Dwarf", "Rogue");
        // The character's id is also the key of its row in prommo_players.
        String id = rows("SELECT character_id FROM prommo_characters WHERE name = ?", "Saver").get(0);
        assertEquals(List.of("DWARF|ROGUE|MEDIEVAL|1|1"),
                rows("SELECT race, class, gameplay_era, initialized, level FROM prommo_players WHERE uuid = ?", id));
        String zombie = Entities.spawn(server, "medieval ZOMBIE 3 73 3");
        String level = server.run("kill " + zombie + " by save1", "as save1 pm level");
        Matcher xp = Pattern.compile("\\[save1\\] XP: (\\d+)/").matcher(level);
        // Any XP above zero is accepted; the exact amount is then compared with the stored row.
        assertTrue(xp.find() && !xp.group(1).equals("0"), level);
        // Quitting triggers the save that is read back next.
        server.run("quit save1");
        assertEquals(List.of(xp.group(1)), rows("SELECT xp FROM prommo_players WHERE uuid = ?", id));
        assertEquals(List.of(id), rows("SELECT character_id FROM prommo_active_character WHERE player_uuid = ?",
                server.server().getOfflinePlayer("save1").getUniqueId().toString()));
    }

    @Test
    void reloadIsForAdminsAndAppliesEditedConfigAndMessages() throws Exception {
        Players.createCharacter(server, "reload1");
        String denied = server.run("as reload1 pm reload");
        assertTrue(denied.contains("[reload1] You are not allowed to reload the configuration."), denied);

        // Appended to the config on disk, so only the reload can make a mob kill worth 70 XP.
        Files.writeString(data.resolve("config.yml"), "\ncombat:\n  mob_kill_char_xp: 70\n",
                StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        Path messages = data.resolve("messages_en_US.yml");
        Files.writeString(messages, Files.readString(messages, StandardCharsets.UTF_8)
                .replace("config_reloaded: \"&aConfiguration reloaded.\"", "config_reloaded: \"&aAll settings read again.\""),
                StandardCharsets.UTF_8);
        // op comes first so that the reload in the same run is allowed.
        String reloaded = server.run("op reload1", "as reload1 pm reload");
        assertTrue(reloaded.contains("[reload1] All settings read again."), reloaded);
        String zombie = Entities.spawn(server, "medieval ZOMBIE 3 73 3");
        String level = server.run("kill " + zombie + " by reload1", "as reload1 pm level");
        assertTrue(level.contains("[reload1] XP: 70/1000"), level);
        // Slot 49 of the admin menu runs the same reload.
        String fromAdminMenu = server.run("as reload1 pm admin", "click reload1 49");
        assertTrue(fromAdminMenu.contains("[reload1] All settings read again."), fromAdminMenu);
    }

    private static Connection connect() throws Exception {
        // Opens its own JDBC connection to realm.db, used here to read table metadata.
        return DriverManager.getConnection("jdbc:sqlite:" + data.resolve("realm.db"));
    }

    private static List<String> rows(String sql, String param) throws Exception {
        return DatabaseRows.sqlite(data.resolve("realm.db"), sql, param);
    }
}
