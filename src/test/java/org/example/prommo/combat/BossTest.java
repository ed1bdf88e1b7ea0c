/*
 * Tests boss spawning by admins and the announcements sent when a boss appears and when a player
 * defeats one. Commands run on one shared test server, and the tests read the chat output and the
 * entity list. Each test spawns at its own coordinates and then finds its bosses by position, so
 * entities left over from other tests do not get in the way.
 */
package org.example.prommo.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Boss jobs A14 (admin spawning) and A15 (a boss's fight and death). Each test spawns at its own place. */
class BossTest {

    @TempDir
    static Path folder;
    /**
     * Shared by all tests, so entities spawned by one test remain for the next.
     */
    static TestServer server;

    @BeforeAll
    static void start() {
        // Starts the server once, before any test.
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        // Closes the server after the last test.
        server.close();
    }

    @Test
    void anAdminSpawnsBossesByCommandAndFromTheBossList() {
        Players.createCharacters(server, "ada", "bea");
        // ada is made operator so the admin spawn routes accept it.
        server.run("op ada", "tp ada world 40 65 40");
        String spawned = server.run("as ada pm admin spawn Gorrak");
        // The appearance message goes to every online player, so bea gets it as well.
        assertTrue(spawned.contains("[bea] ⚔ The boss Gorrak has appeared in world!"), spawned);
        assertTrue(spawned.contains("[ada] Boss Gorrak spawned."), spawned);
        // A built-in boss has 200 health.
        assertTrue(server.run("entities world").contains("ZOMBIE at world 40.0 65.0 40.0 (health 200.0)"));

        server.run("tp ada world 41 65 40");
        // pma boss is a second route that spawns a named boss.
        assertTrue(server.run("as ada pma boss Morga").contains("[ada] Boss Morga spawned."));
        server.run("tp ada world 42 65 40");
        // The dungeon route spawns Lich, listed as a wither skeleton with 200 health.
        String dungeon = server.run("as ada pm dungeon spawn Lich", "entities world");
        assertTrue(dungeon.contains("[ada] Boss Lich spawned."), dungeon);
        assertTrue(dungeon.contains("WITHER_SKELETON at world 42.0 65.0 40.0 (health 200.0)"), dungeon);

        server.run("tp ada world 43 65 40");
        // pma opens a menu, and clicking slot 24 opens the boss list, whose slot 0 holds
        // DungeonOverlord.
        String list = server.run("as ada pma", "click ada 24");
        assertTrue(list.contains("[ada] opened \"Spawn a boss\" (27): 0 WITHER_SKELETON_SKULL x1 \"DungeonOverlord\""), list);
        // slotOf reads UndeadKing's slot from the printed menu, so the test does not depend on the
        // list order.
        String picked = server.run("click ada " + Players.slotOf(list, "UndeadKing"));
        assertTrue(picked.contains("[bea] ⚔ The boss UndeadKing has appeared in world!"), picked);
        assertTrue(server.run("entities world").contains("ZOMBIE at world 43.0 65.0 40.0 (health 200.0)"));
    }

    @Test
    void onlyAdminsSpawnBossesAndOnlyWithAName() {
        Players.createCharacters(server, "cyra", "dee");
        server.run("op cyra");
        String usage = server.run("as cyra pm admin spawn");
        assertTrue(usage.contains("[cyra] Usage: /pm admin boss <name>"), usage);
        // dee is not an operator, so both spawn routes are refused and nothing appears.
        String refused = server.run("as dee pm admin spawn Gorrak", "as dee pm dungeon spawn Lich");
        assertTrue(refused.contains("[dee] You need admin rights for this."), refused);
        assertFalse(refused.contains("has appeared"), refused);
    }

    @Test
    void aBossKilledByAPlayerIsAnnouncedToEveryone() {
        Players.createCharacters(server, "eda", "flo");
        server.run("op eda", "tp eda world 50 65 50", "as eda pm admin spawn Grimjaw");
        // Looks up the boss's entity number by its spawn position.
        String boss = Entities.numberOf(server, "ZOMBIE at world 50.0 65.0 50.0");
        // Both players damage the boss before it dies.
        String hit = server.run("attack flo " + boss + " 30", "attack eda " + boss + " 20");
        assertTrue(hit.contains("flo hit #" + boss) && hit.contains("eda hit #" + boss), hit);

        // The kill is credited to flo, and every player, eda included, is told that flo defeated
        // the boss.
        String death = server.run("kill " + boss + " by flo");
        assertTrue(death.contains("[eda] ⚔ flo has defeated the boss Grimjaw!"), death);
        assertTrue(death.contains("[flo] ⚔ flo has defeated the boss Grimjaw!"), death);
    }

    @Test
    void deathsWithoutAPlayerOrOfPlainMobsAreNotAnnounced() {
        Players.createCharacter(server, "gwen");
        server.run("op gwen", "tp gwen world 60 65 60", "as gwen pm admin spawn Sludge",
                "spawn world ZOMBIE 61 65 60");
        String boss = Entities.numberOf(server, "ZOMBIE at world 60.0 65.0 60.0");
        String mob = Entities.numberOf(server, "ZOMBIE at world 61.0 65.0 60.0");
        // The boss dies with no killer and the plain zombie dies by gwen; neither death gives a
        // defeat message.
        String deaths = server.run("kill " + boss, "kill " + mob + " by gwen");
        assertFalse(deaths.contains("has defeated the boss"), deaths);
    }
}
