/*
 * Checks that the medieval and modern era worlds are created with the city generator, and that a
 * character is put at its era world's spawn on creation, on rejoin and when loaded from the menu.
 * It also checks that respawning goes to the era spawn, or to the main world spawn for a player
 * without a character, and that the full RPG health comes back. One TestServer in a temporary
 * folder is started before all tests and closed after them, so the tests share its worlds and use
 * distinct player names.
 */
package org.example.prommo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** W8–W10: era worlds, respawn redirect, respawn recovery. */
class EraWorldJobsTest {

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
    void eraWorldsAreCreatedAndPlayersAreMovedToTheirEra() {
        // Advances the server 200 ticks before reading the log, so work scheduled after startup
        // has run when the creation lines are checked.
        server.run("tick 200");
        assertTrue(server.log().contains("Created world medieval (NORMAL, generator ProMMO:city)"), server.log());
        assertTrue(server.log().contains("Created world modern (NORMAL, generator ProMMO:city)"), server.log());

        // With only a name the helper's default character is created, and that one is expected at
        // the medieval spawn.
        String knight = Players.createCharacter(server, "eraknight");
        assertTrue(knight.contains("[eraknight] teleported to " + TestServer.position(spawnOf("medieval"))), knight);
        // Name, era, race and class are given explicitly so this character belongs to the modern
        // era.
        Players.createCharacter(server, "eramedic", "Medica", "Modern era", "Cyborg", "Medic");

        // The player is moved into the main world and rejoins; the 25 ticks that follow give the
        // join handling time to move them back to the medieval spawn.
        server.run("tp eraknight world 3 65 3", "quit eraknight", "join eraknight");
        String rejoin = server.run("tick 25");
        assertTrue(rejoin.contains("[eraknight] teleported to " + TestServer.position(spawnOf("medieval"))), rejoin);

        // The menu slots are found by their labels in the printed menu, so the test does not
        // depend on slot numbers: Characters first, then the character Medica.
        String menu = server.run("tp eramedic world 3 65 3", "as eramedic pm");
        menu = server.run("click eramedic " + Players.slotOf(menu, "Characters"));
        String loaded = server.run("click eramedic " + Players.slotOf(menu, "Medica"));
        assertTrue(loaded.contains("[eramedic] Character loaded."), loaded);
        assertTrue(loaded.contains("[eramedic] teleported to " + TestServer.position(spawnOf("modern"))), loaded);
    }

    @Test
    void respawnLeadsToTheEraWorld() {
        Players.createCharacter(server, "erarespawn");
        Players.createCharacter(server, "erarespawnmod", "Moderna", "Modern era", "Human", "Soldier");
        // Both players die in the main world, so their era spawn can only come from the respawn
        // redirect.
        server.run("tp erarespawn world 40 65 40", "kill erarespawn", "tp erarespawnmod world 41 65 40", "kill erarespawnmod");

        String knight = respawn("erarespawn");
        assertTrue(knight.contains("[erarespawn] respawned in " + TestServer.position(spawnOf("medieval"))), knight);
        respawn("erarespawnmod");
        // Location equality also compares world, yaw and pitch, so both players must stand exactly
        // on their era world's spawn.
        assertEquals(spawnOf("medieval"), server.player("erarespawn").getLocation());
        assertEquals(spawnOf("modern"), server.player("erarespawnmod").getLocation());
    }

    @Test
    void playerWithoutACharacterRespawnsAtTheWorldSpawn() {
        // This player joins but never creates a character, so there is no era to redirect to.
        server.run("join eranewbie", "tp eranewbie world 8 65 8", "kill eranewbie");
        respawn("eranewbie");
        assertEquals(spawnOf("world"), server.player("eranewbie").getLocation());
    }

    @Test
    void respawnedCharacterGetsItsFullRpgHealthBack() {
        Players.createCharacter(server, "erahealth");
        // Dying in the medieval world shows that health recovery does not depend on the world of
        // death.
        server.run("tp erahealth medieval 30 80 30", "kill erahealth");
        respawn("erahealth");
        // Human 20 + Warrior 4: the respawned player starts at the default 20 and is raised a tick later.
        assertEquals(24.0, server.player("erahealth").getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(24.0, server.player("erahealth").getHealth());
    }

    /** The dead player respawns (PlayerRespawnEvent), then two ticks; returns what it printed. */
    private static String respawn(String name) {
        // Two ticks rather than one, because the max health is raised a tick after the respawn.
        return server.run("respawn " + name, "tick 2");
    }

    private static Location spawnOf(String world) {
        // Returns null if no world with that name is loaded.
        return server.server().getWorld(world).getSpawnLocation();
    }
}
