/*
 * Tests dungeon matchmaking, the dungeon guide villager and dungeon resets on one server started
 * once for the class. A dungeon becomes available once its world is created with createworld. The
 * checks read the transcript text, the entities in a world or the admin menu contents. Each test
 * uses fresh players, while the worlds it creates stay on the shared server.
 */
package org.example.prommo.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.example.prommo.util.TextUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dungeon jobs A10 (matchmaking), A12 (guide NPC) and A13 (reset from the admin menu). The shipped
 * config has no matchmaking queues, so a queue is a dungeon world of that name (3 to 8 players).
 */
class DungeonTest {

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
    void threeQueuedPlayersAreSentIntoTheDungeonTogether() {
        // Creating the world is what makes dungeon_crypt a queue that players can join.
        server.run("createworld dungeon_crypt");
        Players.createCharacters(server, "amy", "bob", "cal");
        // status reports the player's place in the queue and how many players are waiting.
        String first = server.run("as amy pm mm join dungeon_crypt", "as amy pm mm status");
        assertTrue(first.contains("[amy] You joined the queue for dungeon_crypt (1/3 players)."), first);
        // The wait is counted in wall-clock seconds, so only its start is compared.
        assertTrue(first.contains("[amy] dungeon_crypt: position 1, 1/3 players, waiting "), first);
        // queue works as another word for join.
        String second = server.run("as bob pm mm queue dungeon_crypt");
        assertTrue(second.contains("[bob] You joined the queue for dungeon_crypt (2/3 players)."), second);

        // The third player meets the queue's minimum of three, so the group is sent at once, each
        // player to 0 65 0 in the dungeon world.
        String match = server.run("as cal pm mm join dungeon_crypt");
        for (String name : new String[]{"amy", "bob", "cal"}) {
            assertTrue(match.contains("[" + name + "] Group found for dungeon_crypt! Teleporting..."), match);
            assertTrue(match.contains("[" + name + "] teleported to dungeon_crypt 0.0 65.0 0.0"), match);
        }
        // The matched players left the queue.
        assertTrue(server.run("as amy pm mm status").contains("[amy] You are not in a queue."));
    }

    @Test
    void queuesAreLeftAndUnknownOnesRefused() {
        Players.createCharacter(server, "dan");
        // No world named atlantis exists, so there is no such queue.
        String unknown = server.run("as dan pm mm join atlantis");
        assertTrue(unknown.contains("[dan] Unknown dungeon queue: atlantis"), unknown);
        // The default queue is the world "default"; from the menu too.
        String menu = server.run("as dan pm");
        String noDefault = server.run("click dan " + Players.slotOf(menu, "Matchmaking"));
        assertTrue(noDefault.contains("[dan] Unknown dungeon queue: default"), noDefault);

        server.run("createworld default");
        // mm with no argument joins the default queue, so the explicit join after it is a
        // duplicate.
        String joined = server.run("as dan pm mm", "as dan pm mm join default");
        assertTrue(joined.contains("[dan] You joined the queue for default (1/3 players)."), joined);
        assertTrue(joined.contains("[dan] You are already in this queue."), joined);
        // After leave, the quit and info that follow find no queue.
        String left = server.run("as dan pm mm leave", "as dan pm mm quit", "as dan pm mm info");
        assertTrue(left.contains("[dan] You left all queues."), left);
        assertTrue(left.contains("[dan] You are not in a queue."), left);
    }

    @Test
    void anAdminPlacesAnInvulnerableDungeonGuide() {
        Players.createCharacters(server, "eve", "fin");
        server.run("op eve", "tp eve world 30 65 30");
        // Without operator rights the spawn command is refused.
        String refused = server.run("as fin pm dungeon npc");
        assertTrue(refused.contains("[fin] You need admin rights for this."), refused);

        String spawned = server.run("as eve pm dungeon npc");
        assertTrue(spawned.contains("[eve] Dungeon guide spawned."), spawned);
        // The guide is found as the villager at x 30, where eve was standing.
        Villager guide = (Villager) server.server().getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Villager && e.getLocation().getX() == 30.0).findFirst().orElseThrow();
        assertEquals("§5Dungeon Guide", TextUtil.legacyEntityName(guide));
        // Entities.numberOf looks up the number the attack command needs. Health still at 20.0
        // after a 10-point hit shows the guide took no damage.
        String hit = server.run("attack eve " + Entities.numberOf(server, "VILLAGER at world 30.0") + " 10");
        assertTrue(hit.contains("VILLAGER at world 30.0 65.0 30.0 (health 20.0)"), hit);
    }

    @Test
    void anAdminResetsADungeonFromTheAdminMenu() {
        server.run("createworld dungeon_keep");
        Players.createCharacters(server, "gil", "hana");
        // hana stands in the dungeon and a zombie is spawned there, so the reset must move her out
        // and remove the zombie.
        server.run("op gil", "tp hana dungeon_keep 3 65 3", "spawn dungeon_keep ZOMBIE 5 65 5");
        String menu = server.run("as gil pma");
        // Each dungeon world gets its own button in the admin menu, titled with the world's name.
        String reset = server.run("click gil " + Players.slotOf(menu, "Dungeon: dungeon_keep"));
        assertTrue(reset.contains("[hana] teleported to world"), reset);
        assertTrue(reset.contains("[hana] The dungeon is being reset. You were moved out."), reset);
        assertTrue(reset.contains("[gil] The dungeon dungeon_keep has been reset."), reset);
        assertTrue(reset.contains("[gil] Dungeon dungeon_keep manuell zurückgesetzt!"), reset);
        // After the reset, no valid entity remains in the dungeon world.
        assertEquals(0, server.server().getWorld("dungeon_keep").getEntities().stream()
                .filter(Entity::isValid).count());
    }

    @Test
    void dungeonButtonsLeaveTheFixedAdminButtonsInPlace() {
        Players.joinAndCloseCharacterMenu(server, "dun");
        // Four more dungeon worlds add four more buttons to the admin menu.
        server.run("op dun", "createworld dungeon_one", "createworld dungeon_two", "createworld dungeon_three",
                "createworld dungeon_four");
        String menu = server.run("as dun pma");
        // The fixed buttons must stay in slots 22 to 25, with the dungeon buttons placed
        // elsewhere, and slot 22 must still open the player list.
        assertTrue(menu.contains("22 PLAYER_HEAD x1 \"Players\"; 23 CHEST x1 \"Item catalogue\"; 24 NETHER_STAR x1 \"Bosses\"; "
                + "25 CLOCK x1 \"World events\""), menu);
        assertTrue(menu.contains("CRYING_OBSIDIAN x1 \"Dungeon: dungeon_four\""), menu);
        assertTrue(server.run("click dun 22", "close dun").contains("[dun] opened \"Players\""));
    }
}
