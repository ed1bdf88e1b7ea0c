package org.example.prommo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @TempDir
    Path folder;

    @Test
    void enablesShowsTheMainMenuAndDisablesWithItsTablesStored() throws Exception {
        Set<String> tables = new HashSet<>();
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.log().contains("ProMMO 1.0.0 is starting"), server.log());
            assertFalse(server.log().contains("Exception"), server.log());
            server.run("join alpha");
            String menu = server.run("as alpha pm");
            assertTrue(menu.contains("[alpha] opened \"ProMMO\" (54)"), menu);
            assertTrue(menu.contains("GOLD_INGOT x1 \"Shop\""), menu);
        }
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/ProMMO/data.db"));
             ResultSet rs = db.getMetaData().getTables(null, null, "%", null)) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertTrue(tables.contains("prommo_wallet"), tables.toString());
        assertTrue(tables.contains("prommo_players"), tables.toString());
    }
}
