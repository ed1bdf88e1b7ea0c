/*
 * Drives the teleport commands of /pm (home, sethome, back, spawn, setworldspawn, worldspawn, the
 * waypoint subcommands) and the world travel menu through a shared TestServer. Each test checks
 * the printed output and, where the command stores something, the saved plugin config or the
 * prommo_waypoints table. The home point is stored as a waypoint row named "__home", so
 * waypointRows reads both. Tests use distinct player names because the server, its worlds and its
 * database live for the whole class.
 */
package org.example.prommo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** W1–W7: home, back, spawn, world spawn, set world spawn, waypoints, city / farm travel. */
class TeleportJobsTest {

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
    void homeIsSavedAndTakesThePlayerBack() throws Exception {
        Players.createCharacter(server, "tphome");
        String none = server.run("as tphome pm home");
        // Before any sethome the command only reports the missing home and does not teleport.
        assertTrue(none.contains("[tphome] Kein Home gesetzt. Nutze /pm sethome."), none);

        // Home is set at 10 80 10 and the player then moves to 50 80 50, so a teleport back to 10
        // 80 10 can only come from the saved home.
        server.run("tp tphome medieval 10 80 10", "as tphome pm sethome", "tp tphome medieval 50 80 50");
        String home = server.run("as tphome pm home");
        assertTrue(home.contains("[tphome] teleported to medieval 10.0 80.0 10.0"), home);
        assertTrue(home.contains("[tphome] Nach Hause teleportiert."), home);
        // Coordinates are cast to integers by waypointRows, so the stored 10.0 80.0 10.0 reads
        // back as "10 80 10".
        assertEquals(List.of("__home medieval 10 80 10"), waypointRows("tphome"));
    }

    @Test
    void backSwapsBetweenTheLastTwoPlaces() {
        Players.createCharacter(server, "tpback");
        String none = server.run("as tpback pm back");
        assertTrue(none.contains("[tpback] Kein Rücksprungpunkt vorhanden."), none);

        // Home is 5 90 5; the player stands at -30 70 12 when /pm home runs, so that spot becomes
        // the return point.
        server.run("tp tpback medieval 5 90 5", "as tpback pm sethome", "tp tpback medieval -30 70 12",
                "as tpback pm home");
        // The first back returns to -30 70 12, and the second goes to 5 90 5, the place the first
        // back left, so back swaps the two places.
        String back = server.run("as tpback pm back");
        assertTrue(back.contains("[tpback] teleported to medieval -30.0 70.0 12.0"), back);
        String again = server.run("as tpback pm back");
        assertTrue(again.contains("[tpback] teleported to medieval 5.0 90.0 5.0"), again);
    }

    @Test
    void spawnStaysInThePlayersWorld() {
        Players.createCharacter(server, "tpspawn");
        // The medieval spawn is read first; the player is in medieval, so /pm spawn must use that
        // world's spawn and not the main world's.
        Location spawn = server.server().getWorld("medieval").getSpawnLocation();
        String out = server.run("tp tpspawn medieval 60 75 -40", "as tpspawn pm spawn");
        assertTrue(out.contains("[tpspawn] teleported to " + TestServer.position(spawn)), out);
        assertTrue(out.contains("[tpspawn] Zum Welt-Spawn teleportiert."), out);
    }

    @Test
    void adminSetsTheWorldSpawnAndWorldspawnLeadsThere() {
        Players.createCharacters(server, "tpadmin", "tpvisit");
        // The position 20 65 30 is set before the admin check, and the same position is used once
        // op is granted.
        String denied = server.run("tp tpadmin world 20 65 30", "as tpadmin pm setworldspawn");
        assertTrue(denied.contains("[tpadmin] You need admin rights for this."), denied);

        String set = server.run("op tpadmin", "as tpadmin pm setworldspawn");
        assertTrue(set.contains("[tpadmin] World spawn set in world at 20, 65, 30."), set);
        // Reads the config as saved to disk, so the spawn must be persisted and not just held in
        // memory.
        YamlConfiguration saved = server.savedConfig();
        assertTrue(saved.getBoolean("world-spawn.enabled", false));
        assertEquals(30.0, saved.getDouble("world-spawn.location.z"));

        // The visitor starts in medieval, so reaching the main world at 20 65 30 shows worldspawn
        // crosses worlds.
        String visit = server.run("tp tpvisit medieval 3 80 3", "as tpvisit pm worldspawn");
        assertTrue(visit.contains("[tpvisit] teleported to world 20.0 65.0 30.0"), visit);
        assertTrue(visit.contains("[tpvisit] Teleported to the world spawn."), visit);
    }

    @Test
    void teleportsNeedTheTeleportPermission() {
        Players.createCharacter(server, "tpnoperm");
        // With prommo.teleport set to false, both sethome and spawn in one run must be refused: no
        // home message and no teleport line.
        String out = server.run("perm tpnoperm prommo.teleport false", "as tpnoperm pm sethome", "as tpnoperm pm spawn");
        assertTrue(out.contains("[tpnoperm] You do not have permission to do that."), out);
        assertFalse(out.contains("Home gesetzt"), out);
        assertFalse(out.contains("[tpnoperm] teleported"), out);
    }

    @Test
    void waypointsAreSetListedUsedAndRemoved() throws Exception {
        Players.createCharacter(server, "tpway");
        // Two waypoints in the same world at different spots, so list and tp must keep them apart.
        server.run("tp tpway medieval 10 70 20", "as tpway pm waypoint set Mine",
                "tp tpway medieval -40 80 7", "as tpway pm waypoint set Tower");
        String list = server.run("as tpway pm waypoint list");
        // The list shows each waypoint as "name (world x, y, z)" with whole-number coordinates.
        assertTrue(list.contains("[tpway] - Mine (medieval 10, 70, 20)"), list);
        assertTrue(list.contains("[tpway] - Tower (medieval -40, 80, 7)"), list);

        String tp = server.run("as tpway pm waypoint tp Mine");
        assertTrue(tp.contains("[tpway] teleported to medieval 10.0 70.0 20.0"), tp);
        // An unknown name and a missing name give different messages.
        String missing = server.run("as tpway pm waypoint tp Nowhere", "as tpway pm waypoint set");
        assertTrue(missing.contains("[tpway] Waypoint not found."), missing);
        assertTrue(missing.contains("[tpway] Usage: /pm waypoint set <name>"), missing);

        server.run("as tpway pm waypoint remove Tower");
        // After removing Tower only Mine is left among the stored rows; the home row does not
        // appear because this player never ran sethome.
        assertEquals(List.of("Mine medieval 10 70 20"), waypointRows("tpway"));
        String menu = server.run("as tpway pm");
        // The Waypoints item in the main menu shows the same list as the command, so the removal
        // must be visible there too.
        String compass = server.run("click tpway " + Players.slotOf(menu, "Waypoints"));
        assertTrue(compass.contains("[tpway] - Mine (medieval 10, 70, 20)"), compass);
        assertFalse(compass.contains("Tower"), compass);
    }

    @Test
    void worldTravelMenuTakesPlayersToTheCityAndFarmWorlds() {
        Players.createCharacters(server, "tpcity", "tpfarm");
        // Before any admin has set the farming world, the travel menu shows that destination as a
        // BARRIER item, and clicking it only reports that it is not set up.
        String unset = server.run("as tpfarm pm");
        unset = server.run("click tpfarm " + Players.slotOf(unset, "World travel"));
        assertTrue(unset.contains("BARRIER x1 \"Go to the farming world\""), unset);
        String notSet = server.run("click tpfarm " + Players.slotOf(unset, "Go to the farming world"));
        assertTrue(notSet.contains("[tpfarm] This destination has not been set up yet."), notSet);

        // tpfarm's menu is closed first; tpcity gets op and stands at medieval 12 75 -8, the
        // position that Set city world saves.
        String admin = server.run("close tpfarm", "op tpcity", "tp tpcity medieval 12 75 -8", "as tpcity pm admin");
        server.run("click tpcity " + Players.slotOf(admin, "Set city world"));
        // The farming world is then saved from a second position, world 30 66 40, so the two
        // destinations differ.
        admin = server.run("tp tpcity world 30 66 40", "as tpcity pm admin");
        String saved = server.run("click tpcity " + Players.slotOf(admin, "Set farming world"), "close tpcity");
        assertTrue(saved.contains("[tpcity] Farming world set to world."), saved);

        // tpfarm starts in modern, so the city travel has to cross worlds to the saved medieval
        // spot 12 75 -8.
        String menu = server.run("tp tpfarm modern 0 80 0", "as tpfarm pm");
        menu = server.run("click tpfarm " + Players.slotOf(menu, "World travel"));
        String city = server.run("click tpfarm " + Players.slotOf(menu, "Go to the city world"));
        assertTrue(city.contains("[tpfarm] Teleported to the saved spawn in medieval."), city);
        assertTrue(city.contains("[tpfarm] teleported to medieval 12.0 75.0 -8.0"), city);

        // Denying only prommo.teleport.farm blocks the farming world while the player keeps the
        // general teleport permission.
        menu = server.run("perm tpfarm prommo.teleport.farm false", "as tpfarm pm");
        menu = server.run("click tpfarm " + Players.slotOf(menu, "World travel"));
        String denied = server.run("click tpfarm " + Players.slotOf(menu, "Go to the farming world"));
        assertTrue(denied.contains("[tpfarm] You do not have permission to do that."), denied);
        assertFalse(denied.contains("[tpfarm] teleported"), denied);

        // Giving the node again without a value lets the next farming-world click teleport, as the
        // check below shows.
        menu = server.run("perm tpfarm prommo.teleport.farm", "as tpfarm pm");
        menu = server.run("click tpfarm " + Players.slotOf(menu, "World travel"));
        String farm = server.run("click tpfarm " + Players.slotOf(menu, "Go to the farming world"));
        assertTrue(farm.contains("[tpfarm] teleported to world 30.0 66.0 40.0"), farm);
    }

    /** The player's stored waypoints as "name world x y z", by name. */
    private static List<String> waypointRows(String player) throws Exception {
        // SQLite string concatenation with || and CAST(... AS INTEGER) turns each row into "name
        // world x y z" without decimals, ordered by name; the parameter is the player's UUID as
        // text.
        return server.storedRows("SELECT name || ' ' || world || ' ' || CAST(x AS INTEGER) || ' ' || CAST(y AS INTEGER)"
                + " || ' ' || CAST(z AS INTEGER) FROM prommo_waypoints WHERE player_uuid = ? ORDER BY name",
                Players.uniqueId(server, player).toString());
    }
}
