/*
 * Starts one server with reactors ticking every 4 ticks. Each test that needs power builds its own
 * plant at x 0, 40, 80, 120 or 160 through plant(). Tests advance time with the console's "tick"
 * verb, then check block states (lamp lit, furnace cooking, cauldron level), the chat output of
 * /pm power and /pm industry, and the industry storage keyed by block location. at() aims before
 * each command, so commands act on the block the player looks at. Bills go to the civic treasury,
 * which every plant feeds.
 */
package org.example.prommo.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * City power grid and industry, R9–R16. Each test builds its own plant at x = X: a BASIC reactor
 * (core X 70 0, its copper ring at y 73 is the first cable) with a cut-copper cable X+3..X+5 73 0;
 * on it a meter (X+3 74 0), a furnace (X+4 74 0), a redstone lamp (X+5 74 0), a loom (X+4 72 0) and
 * a cauldron (X+6 73 0) over a chest (X+6 72 0). Players work from X+3.5 72 3.5. The server's
 * config.yml is the bundled one with reactors ticking every 4 ticks, so a started reactor soon has
 * energy for the grid.
 */
class CityGridIndustryTest {

    @TempDir
    static Path folder;
    static TestServer server;
    static World world;

    @BeforeAll
    static void start() throws IOException {
        // The extra YAML sets reactor.tick_interval_ticks to 4.
        server = TestServer.startWithExtraConfig(folder, "\nreactor:\n  tick_interval_ticks: 4\n");
        world = server.server().getWorld("world");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Builds the plant at X, gives the owner a running reactor there and leaves him at his work place. */
    private static void plant(String owner, int x) {
        // Core at x 70 0, built from the blueprint the owner is shown.
        CityBuild.reactor(server, owner, "BASIC", x, 70, 0);
        // Three cut-copper blocks at y 73 run from x+3 to x+5. On top sit the meter (a daylight
        // detector), the furnace and the lamp. The loom sits under x+4, and the water cauldron
        // ends the line at x+6 with the chest below it.
        server.run("setblock world " + (x + 3) + " 73 0 CUT_COPPER", "setblock world " + (x + 4) + " 73 0 CUT_COPPER",
                "setblock world " + (x + 5) + " 73 0 CUT_COPPER", "setblock world " + (x + 3) + " 74 0 DAYLIGHT_DETECTOR",
                "setblock world " + (x + 4) + " 74 0 FURNACE", "setblock world " + (x + 5) + " 74 0 REDSTONE_LAMP",
                "setblock world " + (x + 4) + " 72 0 LOOM", "setblock world " + (x + 6) + " 73 0 WATER_CAULDRON",
                "setblock world " + (x + 6) + " 72 0 CHEST");
        // The owner is put on the ground under the core, because the core can only be aimed at
        // from below.
        CityBuild.aimAtCore(server, owner, x, 70, 0);
        // Order matters as the commands run: register the reactor on the aimed-at core, give one
        // coal, hold hotbar slot 0, fuel from it, then start.
        String started = server.run("as " + owner + " pm reactor create BASIC", "give " + owner + " COAL 1",
                "hold " + owner + " 0", "as " + owner + " pm reactor fuel", "as " + owner + " pm reactor start");
        // A failed start shows the whole output.
        assertTrue(started.contains("[" + owner + "] Reactor started."), started);
        // The work place is x+3.5 72 3.5, from where at() aims at the plant's blocks.
        server.run("tp " + owner + " world " + (x + 3) + ".5 72 3.5");
    }

    /** Aims at the block and runs the player's command. */
    private static String at(String player, int x, int y, int z, String command) {
        // Aims first, so the command acts on the looked-at block. Only the command's output is
        // returned.
        server.run("look " + player + " " + x + " " + y + " " + z);
        return server.run("as " + player + " " + command);
    }

    private static String key(int x, int y, int z) {
        // Uses the industry storage's own key form, so lookups match what registration stored.
        return CityIndustryStorage.blockStorageKey(world.getBlockAt(x, y, z).getLocation());
    }

    private static Inventory inventoryAt(int x, int y, int z) {
        // The block must be a container, such as the chest or furnace, or the cast fails.
        return ((Container) world.getBlockAt(x, y, z).getState()).getInventory();
    }

    @Test
    void gridPowersTheLampAndFurnaceAndPowerStatusDescribesTheNetwork() {
        Players.joinAndCloseCharacterMenu(server, "uma");
        plant("uma", 0);
        // Raw iron in the furnace's first slot gives it something to cook once powered.
        inventoryAt(4, 74, 0).setItem(0, new ItemStack(Material.RAW_IRON));
        assertFalse(((Lightable) world.getBlockAt(5, 74, 0).getBlockData()).isLit());
        // 100 ticks are 25 reactor ticks at the interval of 4.
        server.run("tick 100");
        assertTrue(((Lightable) world.getBlockAt(5, 74, 0).getBlockData()).isLit());
        // A cook time above zero shows the grid is running the furnace.
        assertTrue(((Furnace) world.getBlockAt(4, 74, 0).getState()).getCookTime() > 0);

        String cable = at("uma", 4, 73, 0, "pm power status");
        assertTrue(cable.contains("[uma] This is a power cable."), cable);
        assertTrue(cable.contains("[uma] Power-State: versorgt ("), cable);
        // The cable count covers the whole network reached from the cable, the reactor's copper
        // ring included.
        assertTrue(cable.contains("[uma] Netz: 19/2048 Kabel"), cable);
        // Nothing is registered in this plant, so no industry blocks are counted.
        assertTrue(cable.contains("[uma] Verbraucher: 1 Öfen, 1 Lampen, 0 Industrieblöcke"), cable);
        assertTrue(cable.contains("[uma] Reaktoren: 1 aktiv/1 gefunden"), cable);
        String lamp = at("uma", 5, 74, 0, "pm power status");
        assertTrue(lamp.contains("[uma] This is a powered lamp.\n[uma] Power-State: versorgt"), lamp);

        assertTrue(server.run("as uma pm power").contains("[uma] Usage: /pm power status"));
        server.run("tp uma world 0.5 120 60.5");
        // From y 120 there is no block at y 130 to look at, so the status is refused.
        assertTrue(at("uma", 0, 130, 60, "pm power status").contains("[uma] Look at a block first."));
    }

    @Test
    void lampTheGridLitGoesDarkOnceItsReactorStops() {
        Players.joinAndCloseCharacterMenu(server, "cid");
        plant("cid", 160);
        server.run("tick 100");
        assertTrue(((Lightable) world.getBlockAt(165, 74, 0).getBlockData()).isLit());
        // The owner aims at the core again, since stop acts on the looked-at reactor.
        CityBuild.aimAtCore(server, "cid", 160, 70, 0);
        assertTrue(server.run("as cid pm reactor stop").contains("[cid] Reactor stopped."));
        server.run("tick 100");
        // After 100 more ticks without a running reactor the lamp is dark.
        assertFalse(((Lightable) world.getBlockAt(165, 74, 0).getBlockData()).isLit());
    }

    @Test
    void machinesAreRegisteredOnTheirBlocksAndTheMeterCountsPoweredTicks() {
        Players.joinAndCloseCharacterMenu(server, "vic", "wes");
        plant("vic", 40);
        // Each type needs a matching block: the meter on the daylight detector, the factory on the
        // loom.
        assertTrue(at("vic", 43, 74, 0, "pm industry register meter").contains("[vic] Registered as METER."));
        assertTrue(at("vic", 44, 72, 0, "pm industry register factory").contains("[vic] Registered as FACTORY."));
        // "wasser" is an alias for WATERWORK, registered on the cauldron.
        assertTrue(at("vic", 46, 73, 0, "pm industry register wasser").contains("[vic] Registered as WATERWORK."));
        assertEquals(CityMachineType.METER, server.plugin().getCityIndustryManager().getStorage()
                .getMachine(key(43, 74, 0)).type());

        // The block at 45 74 0 is the lamp, so a factory is refused there.
        assertTrue(at("vic", 45, 74, 0, "pm industry register factory").contains("[vic] This machine must be a LOOM block."));
        // An unknown type shows the usage.
        assertTrue(server.run("as vic pm industry register forge").contains("[vic] Usage: /pm industry register"));
        server.run("tp wes world 43.5 72 3.5");
        // "zähler" is an alias for meter. Registering a block already owned by vic is refused.
        assertTrue(at("wes", 43, 74, 0, "pm industry register zähler")
                .contains("[wes] This machine is registered to another player."));

        server.run("tick 100");
        // Another player may read a meter they do not own.
        String meter = at("wes", 43, 74, 0, "pm industry meter");
        assertFalse(meter.contains("Meter reading: 0.00 kWh"), meter);
        assertTrue(meter.contains("[wes] Registered: yes | Powered: yes | Industry world: yes"), meter);
        String loom = at("wes", 44, 72, 0, "pm industry meter");
        // The loom, registered as FACTORY, not METER, reads 0 and Registered: no, yet it is still
        // powered.
        assertTrue(loom.contains("[wes] Meter reading: 0.00 kWh\n[wes] Registered: no | Powered: yes"), loom);
    }

    @Test
    void tariffIsStoredPerPlayerAndOnlyConfiguredTiersAreTaken() {
        Players.joinAndCloseCharacterMenu(server, "xia");
        // The tier is accepted in lower case and stored in upper case under the player's UUID.
        assertTrue(server.run("as xia pm industry tariff green").contains("[xia] Your power tariff is now GREEN."));
        Player xia = server.server().getPlayerExact("xia");
        CityIndustryStorage storage = server.plugin().getCityIndustryManager().getStorage();
        assertEquals("GREEN", storage.getTariffTier(xia.getUniqueId()));
        assertTrue(server.run("as xia pm industry tariff NIGHT").contains("[xia] Unknown tariff."));
        assertTrue(server.run("as xia pm industry tariff").contains("[xia] Usage: /pm industry tariff"));
        // The rejected NIGHT tier leaves GREEN in place.
        assertEquals("GREEN", storage.getTariffTier(xia.getUniqueId()));
        assertTrue(server.run("as xia pm industry").contains("[xia] Usage: /pm industry <register|tariff|meter|give>"));
    }

    @Test
    void adminGivesIndustryItemsByAliasOrId() {
        Players.joinAndCloseCharacterMenu(server, "yan");
        // Giving items needs admin rights until the player is op.
        assertTrue(server.run("as yan pm industry give manual").contains("[yan] You need admin rights for this."));
        server.run("op yan");
        // "buch" gives the manual and "coupon" the water coupon.
        assertTrue(server.run("as yan pm industry give buch").contains("[yan] You received city_industry_manual."));
        assertTrue(server.run("as yan pm industry give coupon").contains("[yan] You received city_water_coupon."));
        long items = Arrays.stream(server.server().getPlayerExact("yan").getInventory().getContents())
                .filter(item -> item != null && !item.getType().isAir()).count();
        // The two given items are the only non-air stacks counted.
        assertEquals(2, items);
        assertTrue(server.run("as yan pm industry give moon_rock").contains("[yan] No item with that id exists."));
        assertTrue(server.run("as yan pm industry give").contains("[yan] Usage: /pm industry give"));
    }

    @Test
    void industryTickFillsBottlesAtAPoweredWaterworkAndBillsTheOwnerToTheTreasury() {
        Players.joinAndCloseCharacterMenu(server, "zed");
        plant("zed", 80);
        server.run("money add zed 100");
        Block cauldron = world.getBlockAt(86, 73, 0);
        Levelled water = (Levelled) cauldron.getBlockData();
        // The cauldron is filled to its maximum, so a fill shows as one level less.
        water.setLevel(water.getMaximumLevel());
        cauldron.setBlockData(water);
        Inventory chest = inventoryAt(86, 72, 0);
        // Two empty bottles in the chest give the waterwork something to fill.
        chest.addItem(new ItemStack(Material.GLASS_BOTTLE, 2));
        assertTrue(at("zed", 86, 73, 0, "pm industry register water").contains("[zed] Registered as WATERWORK."));
        // The treasury is read before ticking, so the check below counts only what it gained.
        double treasury = server.plugin().getCityCivicManager().getStorage().getTreasury();

        server.run("tick 120");
        // One bottle was filled: one empty is left in slot 0, and a water potion is in slot 1.
        assertEquals(1, chest.getItem(0).getAmount());
        ItemStack bottle = chest.getItem(1);
        assertEquals(Material.POTION, bottle.getType());
        assertEquals(PotionType.WATER, ((PotionMeta) bottle.getItemMeta()).getBasePotionType());
        assertEquals(water.getMaximumLevel() - 1, ((Levelled) cauldron.getBlockData()).getLevel());
        // Half a gold for the bottle and the STANDARD bill for the grid energy, both to the treasury
        // (which the plants of the other tests may feed as well).
        double paid = 100.0 - server.plugin().getEconomy().getBalance(server.server().getPlayerExact("zed"));
        assertTrue(paid > 0.5, "paid " + paid);
        // The treasury rose by at least what zed paid, within float tolerance.
        assertTrue(server.plugin().getCityCivicManager().getStorage().getTreasury() - treasury >= paid - 1e-9);
    }

    @Test
    void factoryMenuTurnsInputIntoOutputForItsOwnerAndBreakingMachinesUnregistersThem() {
        // Empty inventories make the raw iron the only stack in the first hotbar slot.
        Players.createCharactersWithEmptyInventories(server, "abe", "bob");
        plant("abe", 120);
        assertTrue(at("abe", 124, 72, 0, "pm industry register factory").contains("[abe] Registered as FACTORY."));
        assertTrue(at("abe", 123, 74, 0, "pm industry register meter").contains("[abe] Registered as METER."));
        // 140 ticks give the plant time to power the loom and the meter.
        server.run("money add abe 10", "give abe RAW_IRON 5", "tick 140");

        String menu = server.run("use abe 124 72 0");
        // Using the registered loom opens a 27-slot "Factory" menu with the start button in slot
        // 22.
        assertTrue(menu.contains("[abe] opened \"Factory\" (27)"), menu);
        assertTrue(menu.contains("22 LIME_STAINED_GLASS_PANE x1 \"Start processing\""), menu);
        // Shift-click on the first hotbar slot moves the stack into the input slot.
        server.run("click abe 54 shift");
        String done = server.run("click abe 22");
        // Clicking the button with raw iron in the input slot processes it.
        assertTrue(done.contains("[abe] The factory has processed your materials."), done);
        Player abe = server.server().getPlayerExact("abe");
        assertTrue(abe.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 1));
        server.run("close abe");
        // After closing the menu abe again holds at least four raw iron, so what was left in the
        // input slot comes back.
        assertTrue(abe.getInventory().containsAtLeast(new ItemStack(Material.RAW_IRON), 4));

        server.run("tp bob world 123.5 72 3.5");
        server.run("use bob 124 72 0");
        // bob can open the menu but may not process at abe's factory.
        assertTrue(server.run("click bob 22").contains("[bob] This is not your registered factory."));
        server.run("close bob");

        CityIndustryStorage storage = server.plugin().getCityIndustryManager().getStorage();
        // The meter has counted energy before it is broken.
        assertTrue(storage.getMeterTotal(key(123, 74, 0)) > 0.0);
        server.run("break abe 124 72 0", "break abe 123 74 0");
        assertNull(storage.getMachine(key(124, 72, 0)));
        assertNull(storage.getMachine(key(123, 74, 0)));
        // Breaking the blocks unregisters both machines and resets the meter total to 0.
        assertEquals(0.0, storage.getMeterTotal(key(123, 74, 0)));
        // The loom no longer opens the Factory menu once it is unregistered.
        assertFalse(server.run("use abe 124 72 0").contains("opened \"Factory\""));
    }
}
