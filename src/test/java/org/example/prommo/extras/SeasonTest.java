/*
 * Checks the season pass, season points, season rotation and leaderboards through one test server.
 * sources writes every point source in SOURCES, using 0 for those not given. withPoints turns
 * sources on only while its console lines run, and start zeroes them first, so each total comes
 * from a known source. The rotation test edits config.yml on disk and reloads it, then restores
 * and reloads in finally so the later tests run in season 1 again.
 */
package org.example.prommo.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X8 season pass, X9 season points and rotation, X11 leaderboards. */
class SeasonTest {

    /**
     * The point source keys that sources writes; a key left out of this list would keep its config
     * value.
     */
    private static final List<String> SOURCES = List.of("craft", "fish-catch", "player-level-up",
            "profession-level-up", "mob-kill", "boss-kill", "quest-complete", "daily-quest-complete");

    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        // Every source is set to 0, so nothing earns points unless a test turns it on.
        sources(Map.of());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Every point source gives what {@code points} says for it, the others none. */
    private static void sources(Map<String, Integer> points) {
        for (String source : SOURCES) {
            // Each listed source is written, with 0 when the map has no entry for it.
            server.plugin().getConfig().set("season.points.sources." + source, points.getOrDefault(source, 0));
        }
    }

    /** Runs the lines while the sources give these points (and the others none). */
    private static String withPoints(Map<String, Integer> points, String... lines) {
        sources(points);
        try {
            return server.run(lines);
        } finally {
            // Resets the sources even if running the lines throws.
            sources(Map.of());
        }
    }

    @Test
    void seasonRewardIsClaimedOnceWhenThePointsSuffice() throws Exception {
        Players.createCharacter(server, "claimer");
        String menu = server.run("as claimer pm");
        menu = server.run("click claimer " + Players.slotOf(menu, "Season"));
        assertTrue(menu.contains("[claimer] opened \"Season 1\" (27)"), menu);
        assertTrue(menu.contains("\"Season points: 0\""), menu);
        // With 0 points, the 500 Gold reward asks for 100.
        String out = server.run("click claimer " + Players.slotOf(menu, "500 Gold"));
        assertTrue(out.contains("[claimer] You need 100 season points for this reward."), out);

        // The menu is closed and one fish at 150 points is caught, which is enough for the
        // 100-point reward.
        withPoints(Map.of("fish-catch", 150), "close claimer", "fish claimer");
        menu = server.run("as claimer pm season");
        // The claim pays 500 Gold, and the new player's balance reads $500.00.
        out = server.run("click claimer " + Players.slotOf(menu, "500 Gold"), "money claimer");
        assertTrue(out.contains("[claimer] You claimed 500 Gold."), out);
        assertTrue(out.contains("Balance of claimer: $500.00"), out);
        // A second click is refused, and the balance stays at $500.00.
        out = server.run("click claimer " + Players.slotOf(menu, "500 Gold"), "money claimer");
        assertTrue(out.contains("[claimer] You have already claimed this reward."), out);
        assertTrue(out.contains("Balance of claimer: $500.00"), out);
        // The title reward needs 500 points, and the player has only 150.
        out = server.run("click claimer " + Players.slotOf(menu, "Titel: Season-Held"));
        assertTrue(out.contains("[claimer] You need 500 season points for this reward."), out);
        // The claim is stored under the key "100" for season 1.
        assertEquals(Set.of("100"), server.storage().loadSeasonClaims(Players.uniqueId(server, "claimer"), 1));
        // After the claim the lore gains an empty line and "Already claimed".
        assertEquals(List.of("Needs 100 points", "Reward: 500 Gold", "", "Already claimed"),
                Players.loreOfOpenSlot(server, "claimer", Players.slotOf(menu, "500 Gold")));
    }

    @Test
    void seasonPointsComeOnlyFromConfiguredSources() throws Exception {
        Players.createCharacter(server, "earner");
        // Crafting counts for a player with a profession (chosen in the main menu).
        Players.chooseProfession(server, "earner", "Blacksmith");
        // With every source at 0, fishing, crafting and a kill print no season points.
        String out = server.run("fish earner", "craft earner STICK 4") + Entities.spawnAndKill(server, "ZOMBIE", "earner");
        assertFalse(out.contains("season points"), out);

        out = withPoints(Map.of("craft", 60, "mob-kill", 30, "boss-kill", 200), "craft earner STICK 4");
        assertTrue(out.contains("[earner] +60 season points (crafting)"), out);
        // The sources are set directly because the kills go through Entities.spawnAndKill and not
        // through console lines that withPoints could run.
        sources(Map.of("craft", 60, "mob-kill", 30, "boss-kill", 200));
        try {
            out = Entities.spawnAndKill(server, "ZOMBIE", "earner") + Entities.spawnAndKill(server, "WITHER", "earner");
        } finally {
            sources(Map.of());
        }
        assertTrue(out.contains("[earner] +30 season points (monster kill)"), out);
        assertTrue(out.contains("[earner] +200 season points (boss kill)"), out);
        // 60 from crafting, 30 from the zombie and 200 from the wither add up to 290.
        assertEquals(Optional.of(290), server.storage().loadSeasonPoints(Players.uniqueId(server, "earner"), 1));

        // With notify off, the points are still added (290 + 60 = 350) but no message is printed;
        // null then removes the key again.
        server.plugin().getConfig().set("season.points.notify", false);
        try {
            out = withPoints(Map.of("craft", 60), "craft earner STICK 4");
        } finally {
            server.plugin().getConfig().set("season.points.notify", null);
        }
        assertFalse(out.contains("season points"), out);
        assertEquals(Optional.of(350), server.storage().loadSeasonPoints(Players.uniqueId(server, "earner"), 1));
    }

    @Test
    void seasonRotatesWithTheDaysSinceItsStartAndStartsPointsAfresh() throws Exception {
        Players.createCharacter(server, "rotor");
        withPoints(Map.of("fish-catch", 40), "fish rotor");
        server.run("op rotor");
        File file = new File(server.dataFolder(), "config.yml");
        // Rotation is enabled in the file on disk, with 30-day seasons that began 65 days ago, and
        // the reload reads it.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("season.rotation.enabled", true);
        config.set("season.rotation.length-days", 30);
        config.set("season.rotation.starts-at", LocalDate.now().minusDays(65).toString());
        config.save(file);
        String menu;
        try {
            server.run("as rotor pm reload");
            // The reload also reads the point sources again, so they are zeroed once more after
            // it.
            sources(Map.of());
            menu = server.run("as rotor pm season");
        } finally {
            // Setting null removes the rotation section, and the file is saved and reloaded so the
            // server is back in season 1.
            config.set("season.rotation", null);
            config.save(file);
            server.run("as rotor pm reload");
            sources(Map.of());
        }
        // Season 3 starts at 0 points, while storage still holds the 40 points of season 1.
        assertTrue(menu.contains("[rotor] opened \"Season 3\""), menu);
        assertTrue(menu.contains("\"Season points: 0\""), menu);
        assertEquals(Optional.of(40), server.storage().loadSeasonPoints(Players.uniqueId(server, "rotor"), 1));
        // Without rotation, season 1 and its 40 points come back.
        menu = server.run("as rotor pm season");
        assertTrue(menu.contains("[rotor] opened \"Season 1\""), menu);
        assertTrue(menu.contains("\"Season points: 40\""), menu);
    }

    @Test
    void leaderboardsRankSeasonPointsAndLevels() throws Exception {
        Players.createCharacters(server, "topper", "second");
        // topper gets 900 points and second gets 800, which sets the order on the board.
        withPoints(Map.of("fish-catch", 900), "fish topper");
        withPoints(Map.of("fish-catch", 800), "fish second");
        String menu = server.run("as second pm season");
        // The leaderboard item's lore lists the ranks first and ends with the viewer's own rank.
        List<String> board = Players.loreOfOpenSlot(server, "second", Players.slotOf(menu, "Season leaderboard"));
        assertEquals("#1 topper - 900 points", board.get(0));
        assertEquals("#2 second - 800 points", board.get(1));
        assertEquals("Your rank: #2 (800 points)", board.get(board.size() - 1));
        // The item in slot 4 of the season menu also shows the viewer's rank.
        List<String> pass = Players.loreOfOpenSlot(server, "second", 4);
        assertTrue(pass.contains("Your rank: #2"), pass.toString());
        // The season board is saved under the key "season_1".
        Map<UUID, Integer> stored = server.storage().loadLeaderboards().get("season_1");
        assertEquals(900, stored.get(Players.uniqueId(server, "topper")));
        assertEquals(800, stored.get(Players.uniqueId(server, "second")));

        server.run("close second", "as second pm reward");
        // After the daily reward, the level board stores second at level 1.
        assertEquals(1, server.storage().loadLeaderboards().get("level").get(Players.uniqueId(server, "second")));
    }
}
