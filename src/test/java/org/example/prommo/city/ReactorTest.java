/*
 * Runs reactor commands end to end on one shared TestServer and checks the results. Each test acts
 * as named players and checks the chat output, the world's blocks, inventories and rows stored in
 * prommo_reactors. The server starts once in a JUnit temporary folder and closes after the last
 * test, so the world, the players and the stored reactors carry over from test to test. Tests stay
 * apart by using their own player names and their own x positions along z 0. createBasic bundles
 * the build, aim and create steps; the aim comes before create because create and the other
 * commands find the reactor from the player's position and aim.
 */
package org.example.prommo.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reactor jobs R1–R8 on one server. Each test builds its reactors in its own stretch of the world
 * (cores at y 70, players standing on the ground under them) with players of its own.
 */
class ReactorTest {

    @TempDir
    static Path folder;
    /**
     * One server for every test in the class, so its world and storage are shared.
     */
    static TestServer server;

    @BeforeAll
    static void start() {
        // Puts the server's data, including the plugin's database, under the temporary folder.
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        // Runs once, after the last test.
        server.close();
    }

    /** Builds a BASIC reactor at x 70 z, aims the owner at its core and creates it under the name. */
    private static String createBasic(String owner, int x, int z, String name) {
        // Lays out the BASIC pattern with its core at height 70; x and z must be free of other
        // tests' structures.
        CityBuild.reactor(server, owner, "BASIC", x, 70, z);
        // The owner must face the core, since create works on the core in front of it.
        CityBuild.aimAtCore(server, owner, x, 70, z);
        // Returns the command output so callers can check the built message; the name follows the
        // type and may contain spaces, as "Jan One" shows.
        return server.run("as " + owner + " pm reactor create BASIC " + name);
    }

    @Test
    void blueprintInfoShowsTheLayersAndRejectsAnUnknownType() {
        Players.joinAndCloseCharacterMenu(server, "ida");
        // The type lookup ignores case, so "basic" finds BASIC.
        String basic = server.run("as ida pm reactor info basic");
        assertTrue(basic.contains("[ida] Reactor blueprint: BASIC"), basic);
        assertTrue(basic.contains("[ida] Storage: 1000 energy"), basic);
        assertTrue(basic.contains("[ida] Size: 5 x 5, 5 layers"), basic);
        // The first three rows of layer L0 as printed, each line prefixed with the player's tag.
        assertTrue(basic.contains("[ida] — L0 (5×5) —\n[ida] WWWWW\n[ida] WIIIW\n[ida] WICIW"), basic);
        String fusion = server.run("as ida pm reactor info FUSION");
        assertTrue(fusion.contains("[ida] Size: 7 x 7, 8 layers"), fusion);
        // COAL is no blueprint type; with no type at all, the usage line comes back instead.
        assertTrue(server.run("as ida pm reactor info COAL").contains("[ida] Unknown reactor type."));
        assertTrue(server.run("as ida pm reactor info").contains("[ida] Usage: /pm reactor info"));
    }

    @Test
    void createdReactorIsListedUnderItsNameAndItsCoreTakesNoSecond() {
        Players.joinAndCloseCharacterMenu(server, "jan", "kim");
        // Placed at x 100, clear of the other tests' builds.
        String created = createBasic("jan", 100, 0, "Jan One");
        assertTrue(created.contains("[jan] Reactor Basic Reactor built."), created);
        String list = server.run("as jan pm reactor list");
        // Only the "#" marker is checked, since the id is not fixed; a new reactor is OFFLINE
        // until it is started.
        assertTrue(list.contains("[jan] #") && list.contains(" Jan One (OFFLINE) world 100, 70, 0"), list);

        // kim aims at jan's core, so kim's create is refused there and kim still owns nothing.
        CityBuild.aimAtCore(server, "kim", 100, 70, 0);
        assertTrue(server.run("as kim pm reactor create BASIC").contains("[kim] There is already a reactor here."));
        assertTrue(server.run("as kim pm reactor list").contains("[kim] You have no reactors."));
    }

    @Test
    void createNeedsATypeAndTheWholePattern() {
        Players.joinAndCloseCharacterMenu(server, "lea");
        assertTrue(server.run("as lea pm reactor create").contains("[lea] Usage: /pm reactor create <type>"));
        // The whole pattern is built first, so the removed sign is the only block that differs.
        CityBuild.reactor(server, "lea", "BASIC", 130, 70, 0);
        // One sign of the second layer missing.
        server.run("setblock world 129 71 -2 AIR");
        CityBuild.aimAtCore(server, "lea", 130, 70, 0);
        String out = server.run("as lea pm reactor create BASIC");
        // Each block that does not match is reported with its coordinates before the general
        // refusal.
        assertTrue(out.contains("[lea] Block: AIR @ 129,71,-2 (erwartet Code S)"), out);
        assertTrue(out.contains("[lea] The blocks around the core do not match the blueprint."), out);
        // An unknown type is answered with its name followed by a list of types.
        assertTrue(server.run("as lea pm reactor create WARP").contains("[lea] WARP: BASIC, ADVANCED"));
        // None of the failed creates left a reactor behind.
        assertTrue(server.run("as lea pm reactor list").contains("[lea] You have no reactors."));
    }

    @Test
    void fuelFromTheHandLetsTheOwnerStartAndStop() {
        Players.joinAndCloseCharacterMenu(server, "max", "ned");
        createBasic("max", 160, 0, "Max");
        // A new reactor has no fuel, so start is refused.
        assertTrue(server.run("as max pm reactor start").contains("[max] The reactor has no fuel."));
        assertTrue(server.run("as max pm reactor fuel").contains("[max] Hold the fuel in your hand."));
        // DIRT goes to slot 0 and COAL to slot 1; holding slot 0 makes dirt the item in hand.
        server.run("give max DIRT 1", "give max COAL 3", "hold max 0");
        assertTrue(server.run("as max pm reactor fuel").contains("[max] That item cannot be used as fuel."));
        server.run("hold max 1");
        // With coal in hand, one piece becomes 160 ticks of running time.
        assertTrue(server.run("as max pm reactor fuel").contains("[max] Fuel added: 160 ticks of running time."));
        // Three coal given minus the one used leaves 2 in slot 1.
        assertEquals(2, server.server().getPlayerExact("max").getInventory().getItem(1).getAmount());

        assertTrue(server.run("as max pm reactor start").contains("[max] Reactor started."));
        // ned aims at max's core; only the owner may stop it.
        CityBuild.aimAtCore(server, "ned", 160, 70, 0);
        assertTrue(server.run("as ned pm reactor stop").contains("[ned] This is not your reactor."));
        assertTrue(server.run("as max pm reactor status").contains("Running"));
        assertTrue(server.run("as max pm reactor stop").contains("[max] Reactor stopped."));
        // Stopping sets the listed state back to OFFLINE.
        assertTrue(server.run("as max pm reactor list").contains(" Max (OFFLINE)"));
        // Away from every reactor there is none to start.
        server.run("tp max world 160.5 65 40.5");
        assertTrue(server.run("as max pm reactor start").contains("[max] There is no reactor here."));
    }

    @Test
    void statusShowsOnCommandAndOnTheReactorsSign() {
        Players.joinAndCloseCharacterMenu(server, "ola", "pia");
        createBasic("ola", 190, 0, "Ola");
        String status = server.run("as ola pm reactor status");
        // With no fuel and not started, energy is 0 of the 1000 storage that info shows for BASIC;
        // 5.0/tick is the output figure status reports.
        assertTrue(status.contains("[ola] Ola (Basic Reactor): Offline | Energy 0/1000 (0.0%) | Fuel 0 | Output 5.0/tick"),
                status);
        // A sign of the second layer, two blocks from the core.
        String sign = server.run("use ola 189 71 -2");
        // Using one of the reactor's signs shows the same status line as the command.
        assertTrue(sign.contains("[ola] Ola (Basic Reactor): Offline"), sign);
        // Another player's click on the same sign shows nothing.
        assertTrue(!server.run("use pia 189 71 -2").contains("[pia]"));
    }

    @Test
    void startTakesFuelFromAChestNearTheCore() {
        Players.joinAndCloseCharacterMenu(server, "quin");
        createBasic("quin", 220, 0, "Quin");
        // The chest is one block below the core at 220 70 0 and two blocks along x.
        server.run("setblock world 222 69 0 CHEST");
        // Holds the chest's inventory so that the count afterwards shows what start took.
        Inventory chest = ((Container) server.server().getWorld("world").getBlockAt(222, 69, 0).getState()).getInventory();
        chest.addItem(new ItemStack(Material.COAL, 10));
        // With no fuel in the reactor, start takes coal from the chest.
        assertTrue(server.run("as quin pm reactor start").contains("[quin] Reactor started."));
        // auto_take_per_refuel (4) coal of 160 ticks each.
        assertTrue(server.run("as quin pm reactor status").contains("| Fuel 640 |"));
        // 10 coal minus the 4 taken leaves 6 in the first slot.
        assertEquals(6, chest.getItem(0).getAmount());
    }

    @Test
    void runningReactorBurnsFuelEveryIntervalAndIsStored() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "rae");
        createBasic("rae", 250, 0, "Rae");
        // One coal gives 160 fuel ticks; tick 200 then advances the server while the reactor runs.
        server.run("give rae COAL 1", "hold rae 0", "as rae pm reactor fuel", "as rae pm reactor start", "tick 200");
        // reactor.tick_interval_ticks 40: five runs, one fuel tick each.
        String status = server.run("as rae pm reactor status");
        // 160 minus five runs of one fuel tick each leaves 155.
        assertTrue(status.contains("Running") && status.contains("| Fuel 155 |"), status);
        // The stored row shows RUNNING, 155 fuel and a positive energy flag (the SQL comparison
        // gives 1), so state is written while the reactor runs.
        assertEquals(List.of("RUNNING|155|1"),
                server.storedRows("SELECT status, fuel, energy > 0.0 FROM prommo_reactors WHERE name = ?", "Rae"));
    }

    @Test
    void ownBlocksOnTheCopperRingDrawNoEnergyFromTheReactor() {
        Players.joinAndCloseCharacterMenu(server, "uwe");
        createBasic("uwe", 400, 0, "Uwe");
        // Same fuel and run as above: one coal, then 200 ticks, which is five runs.
        server.run("give uwe COAL 1", "hold uwe 0", "as uwe pm reactor fuel", "as uwe pm reactor start", "tick 200");
        String status = server.run("as uwe pm reactor status");
        // Five runs at 5.0 output give 25 energy, which is 2.5% of 1000.
        assertTrue(status.contains("| Energy 25/1000 (2.5%) |"), status);
        // A corner of the copper ring (y 73), beside the iron blocks of the reactor's shell.
        server.run("tp uwe world 403.5 72 3.5", "look uwe 402 73 2");
        String ring = server.run("as uwe pm power status");
        // All consumer counts are zero for the ring block, so the reactor's own blocks do not
        // count as consumers.
        assertTrue(ring.contains("[uwe] Verbraucher: 0 Öfen, 0 Lampen, 0 Industrieblöcke"), ring);
    }

    @Test
    void breakingTheCoreRemovesTheReactorAndARunningNuclearOneExplodes() {
        Players.joinAndCloseCharacterMenu(server, "sam", "tom");
        createBasic("sam", 280, 0, "Sam");
        // The core block of the BASIC pattern is COBBLESTONE, as the break message shows.
        String broke = server.run("break sam 280 70 0");
        assertTrue(broke.contains("[Server] sam broke COBBLESTONE at world 280 70 0"), broke);
        assertTrue(server.run("as sam pm reactor list").contains("[sam] You have no reactors."));
        // A reactor that is not running is removed without damage: the shell block at 281 70 1 is
        // still iron.
        assertEquals(Material.IRON_BLOCK, server.server().getWorld("world").getBlockAt(281, 70, 1).getType());

        // The NUCLEAR reactor is built at x 340, apart from the BASIC ones.
        CityBuild.reactor(server, "tom", "NUCLEAR", 340, 70, 0);
        CityBuild.aimAtCore(server, "tom", 340, 70, 0);
        assertTrue(server.run("as tom pm reactor create NUCLEAR").contains("[tom] Reactor Nuclear Reactor built."));
        server.run("give tom COAL 1", "hold tom 0", "as tom pm reactor fuel");
        // Fuelled and started, so the reactor is running when its core breaks.
        assertTrue(server.run("as tom pm reactor start").contains("[tom] Reactor started."));
        server.run("break tom 340 70 0");
        assertTrue(server.run("as tom pm reactor list").contains("[tom] You have no reactors."));
        // reactor.nuclear_explosion_power 12 clears the structure around the core.
        assertEquals(Material.AIR, server.server().getWorld("world").getBlockAt(341, 70, 1).getType());
        // A shell block beside the core and a block six above it have both become air.
        assertEquals(Material.AIR, server.server().getWorld("world").getBlockAt(340, 76, 0).getType());
    }
}
