/*
 * Starts one shared test server without the optional world and item plugins and checks that the
 * features built on them back off instead of running. Creating a dungeon world is refused with a
 * message, and no world of that name appears. The server shop's category list leaves out the
 * item-plugin category. Both tests share the one server, so each test uses its own player name.
 */
package org.example.prommo.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A11 and IN2 on a server without Multiverse-Core and MMOItems. */
class MissingSoftDependencyTest {

    @TempDir
    static Path folder;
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
    void withoutMultiverseNoDungeonWorldIsCreated() {
        Players.createCharacter(server, "nomv");
        server.run("op nomv");
        String refused = server.run("as nomv pm dungeon create dungeon_x");
        assertTrue(refused.contains("[nomv] This needs the Multiverse-Core plugin."), refused);
        assertFalse(refused.contains("is being created"), refused);
        // Looking up the world itself shows that nothing was created, whatever the chat output
        // says.
        assertNull(server.server().getWorld("dungeon_x"));
    }

    @Test
    void withoutMmoItemsTheServerShopHasNoMmoItemOffers() {
        Players.createCharacter(server, "nommo");
        // Both commands go in one run call: the shop opens and slot 11 is clicked, and the
        // returned output holds the category list that the assertions search.
        String categories = server.run("as nommo pm shop", "click nommo 11");
        assertTrue(categories.contains("\"Food\""), categories);
        assertFalse(categories.contains("Mmoitems"), categories);
    }
}
