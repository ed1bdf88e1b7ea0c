/*
 * Drives chest shops through console verbs on one shared server. A shop is created by a pending
 * operation that the next container click applies, and its settings change either the same way or
 * through the "My shops" detail editor with chat prompts. Purchases are checked against tax, bulk
 * discount, infinite stock, locking and allowed buyers. The helpers place chests at y 70 in the
 * player's world, read chest contents through Bukkit, and read stored rows straight from the
 * SQLite data.db in the plugin's data folder; apply pairs a setup command with the container
 * click, the order the pending operations need.
 */
package org.example.prommo.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.Block;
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
 * S6 chest-shop setup by pending operations, S7 "my shops" and the detail editor, S8 buying from a
 * chest shop. Each test uses its own chest, a few blocks apart, at y 70.
 */
class ChestShopTest {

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

    /** The block at x 70 z in the world of the player. */
    private static Block block(String name, int x, int z) {
        // The block is taken from the player's current world, so chests land in whichever world
        // the player is in.
        return server.server().getPlayerExact(name).getWorld().getBlockAt(x, 70, z);
    }

    /** Sets a chest at x 70 z in the player's world; returns the coordinates for the use verb. */
    private static String chest(String name, int x, int z) {
        // "x 70 z" is the argument form the use verb takes.
        String at = x + " 70 " + z;
        server.run("setblock " + block(name, x, z).getWorld().getName() + " " + at + " CHEST");
        return at;
    }

    private static Inventory contents(String name, int x, int z) {
        // The block state is cast to Container, so calling this where no container stands throws
        // ClassCastException.
        return ((Container) block(name, x, z).getState()).getInventory();
    }

    private static int diamondsIn(String name, int x, int z) {
        int count = 0;
        // getContents includes empty slots as null, and these are skipped.
        for (ItemStack stack : contents(name, x, z).getContents()) {
            if (stack != null && stack.getType() == Material.DIAMOND) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /** Runs {@code /pm shop chest <args>} as the player and clicks the container. */
    private static String apply(String name, String args, String at) {
        // The command only queues the change and the following click on the container applies it,
        // so this order is required.
        return server.run("as " + name + " pm shop chest " + args, "use " + name + " " + at);
    }

    /** The player's chest shop that holds {@code at}, as a row of prommo_chest_shop. */
    private static Map<String, Object> storedShop(String owner, int x, int z) throws Exception {
        // Opens its own JDBC connection to data.db on every call; try-with-resources closes the
        // connection, the statement and the result set.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder().toPath().resolve("data.db"));
             PreparedStatement ps = db.prepareStatement(
                     "SELECT * FROM prommo_chest_shop WHERE owner_uuid=? AND x=? AND y=70 AND z=?")) {
            ps.setString(1, Players.uniqueId(server, owner).toString());
            ps.setInt(2, x);
            ps.setInt(3, z);
            try (ResultSet rs = ps.executeQuery()) {
                // The map stays empty when no row matches, which the tests use to show that a shop
                // was removed.
                Map<String, Object> row = new HashMap<>();
                if (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
                    }
                }
                return row;
            }
        }
    }

    private static double number(Map<String, Object> row, String column) {
        // Casting to Number accepts whichever numeric type the driver returns for the column.
        return ((Number) row.get(column)).doubleValue();
    }

    /** A shop of {@code owner} at x 70 z selling diamonds for {@code price}, with {@code stock} in it. */
    private static String diamondShop(String owner, int x, int z, String price, int stock) {
        String at = chest(owner, x, z);
        // Holding a single diamond sets the shop's item; the amount held plays no part.
        Players.holdInMainHand(server, owner, Material.DIAMOND, 1);
        assertTrue(apply(owner, "create " + price, at).contains("Chest shop created: diamond"));
        if (stock > 0) {
            // Stock goes straight into the chest inventory through Bukkit, with no player action
            // involved.
            contents(owner, x, z).addItem(new ItemStack(Material.DIAMOND, stock));
        }
        return at;
    }

    @Test
    void pendingOperationsCreateAShopAndChangeItsSettingsOnTheNextChestClick() throws Exception {
        Players.createCharacters(server, "olga", "pavel");
        String at = chest("olga", 0, 0);
        Players.holdInMainHand(server, "olga", Material.DIAMOND, 5);
        assertTrue(server.run("as olga pm shop chest create 12.5")
                .contains("[olga] Now click the container that should become your shop."));
        assertTrue(server.run("use olga " + at).contains("[olga] Chest shop created: diamond for 12.50 each."));
        Map<String, Object> row = storedShop("olga", 0, 0);
        assertEquals(12.5, number(row, "price_per_unit"), 1e-9);
        // A newly created shop stores a tax of 0.05.
        assertEquals(0.05, number(row, "tax"), 1e-9);

        // Each setting goes through its own pending operation on the same chest; percent arguments
        // are stored as fractions, so "tax 10" becomes 0.10 and "discount 5 20" becomes threshold
        // 5 at 0.20.
        for (String args : new String[] {"price 10", "sell 4", "tax 10", "discount 5 20", "name Olga's Gems",
                "category gems", "maxstock 100", "allow pavel", "lock"}) {
            assertTrue(apply("olga", args, at).contains("[olga] Chest shop updated."), args);
        }
        row = storedShop("olga", 0, 0);
        assertEquals(10, number(row, "price_per_unit"), 1e-9);
        assertEquals(4, number(row, "sell_price"), 1e-9);
        assertEquals(0.10, number(row, "tax"), 1e-9);
        assertEquals(5, number(row, "bulk_discount_threshold"), 1e-9);
        assertEquals(0.20, number(row, "bulk_discount_percent"), 1e-9);
        assertEquals("Olga's Gems", row.get("custom_name"));
        assertEquals("gems", row.get("category"));
        assertEquals(100, number(row, "max_stock"), 1e-9);
        assertTrue(row.get("allowed_buyers").toString().contains(Players.uniqueId(server, "pavel").toString()),
                row.toString());
        // The lock is stored as 1.
        assertEquals(1, number(row, "locked"), 1e-9);

        // Removing the shop deletes its row.
        assertTrue(apply("olga", "remove", at).contains("[olga] Chest shop removed."));
        assertTrue(storedShop("olga", 0, 0).isEmpty());
    }

    @Test
    void setupCommandsAndPendingOperationsRefuseWhatTheyCannotApply() {
        Players.createCharacters(server, "quirin", "rosa");
        // A shop with no stock, plus a plain chest four blocks away to test the not-a-shop case.
        String shop = diamondShop("quirin", 6, 0, "3", 0);
        String plain = chest("quirin", 10, 0);
        String usage = "Usage: /pm shop chest <create <price>|remove";
        assertTrue(server.run("as quirin pm shop chest").contains(usage));
        assertTrue(server.run("as quirin pm shop chest create").contains(usage));
        assertTrue(server.run("as quirin pm shop chest frob").contains(usage));
        assertTrue(server.run("as quirin pm shop chest create abc").contains("[quirin] The price must be a positive number."));
        assertTrue(server.run("as quirin pm shop chest price 0").contains("[quirin] The price must be a positive number."));
        assertTrue(server.run("as quirin pm shop chest allow").contains("[quirin] Usage: /pm shop chest <allow|disallow> <player>"));

        assertTrue(apply("quirin", "create 5", shop).contains("[quirin] This container is already a chest shop."));
        assertTrue(apply("quirin", "price 5", plain).contains("[quirin] This container is not a chest shop."));
        assertTrue(apply("rosa", "price 1", shop).contains("[rosa] This is not your chest shop."));
        assertTrue(apply("quirin", "allow nobody", shop).contains("[quirin] Player not found."));
        // A tax of 150 is refused with the same message as a bad price.
        assertTrue(apply("quirin", "tax 150", shop).contains("[quirin] The price must be a positive number."));
        // The main hand is emptied so that create fails on having nothing to sell.
        server.server().getPlayerExact("quirin").getInventory().setItemInMainHand(null);
        assertTrue(apply("quirin", "create 5", plain).contains("[quirin] Hold the item you want to sell in your main hand."));
        // Without the chest-shop permission, even the command itself is refused, before any click.
        server.run("perm rosa prommo.shop.chest false");
        assertTrue(server.run("as rosa pm shop chest create 5").contains("[rosa] You are not allowed to run chest shops."));
    }

    @Test
    void myShopsOpensTheDetailEditorWhoseChatEditsAndTogglesAreStored() throws Exception {
        Players.createCharacters(server, "sven", "tilda");
        diamondShop("sven", 14, 0, "8", 0);
        String mine = server.run("as sven pm shop chest my");
        // The only shop this player owns shows at slot 10 of "My shops".
        assertTrue(mine.contains("[sven] opened \"My shops\" (54): 10 DIAMOND x1 \"Chest shop\""), mine);
        String detail = server.run("click sven 10");
        assertTrue(detail.contains("[sven] opened \"Shop settings\" (27)"), detail);

        String prompt = server.run("click sven " + Players.slotOf(detail, "Tax"));
        assertTrue(prompt.contains("[sven] Type the tax in percent."), prompt);
        // A comma decimal is accepted: "7,5" percent is stored as 0.075, and the editor is redrawn
        // afterwards.
        String edited = server.run("chat sven 7,5");
        assertTrue(edited.contains("[sven] Chest shop updated.") && edited.contains("opened \"Shop settings\""), edited);
        assertEquals(0.075, number(storedShop("sven", 14, 0), "tax"), 1e-9);

        // An owner without admin rights switches infinite stock; the redrawn editor keeps working.
        String toggled = server.run("click sven " + Players.slotOf(detail, "Infinite stock: off"));
        // The slot comes from the first detail listing, so the buttons are expected to keep their
        // slots when the editor is redrawn.
        assertTrue(toggled.contains("\"Infinite stock: on\""), toggled);
        assertEquals(1, number(storedShop("sven", 14, 0), "infinite"), 1e-9);
        // The allowed-buyer field adds the name; entering it again keeps it on the list.
        for (int i = 0; i < 2; i++) {
            // The field is used twice with the same name; the stored list still contains that
            // player's UUID after each entry.
            prompt = server.run("click sven " + Players.slotOf(detail, "Allowed buyers"));
            assertTrue(prompt.contains("[sven] Type the name of the player who may buy here."), prompt);
            server.run("chat sven tilda");
            assertTrue(storedShop("sven", 14, 0).get("allowed_buyers").toString()
                    .contains(Players.uniqueId(server, "tilda").toString()));
        }
        server.run("click sven " + Players.slotOf(detail, "Buy price"));
        // Text that is not a number is refused and leaves the stored price at 8.
        assertTrue(server.run("chat sven lots").contains("[sven] That is not a valid number."));
        assertEquals(8, number(storedShop("sven", 14, 0), "price_per_unit"), 1e-9);
    }

    @Test
    void anotherPlayerBuysFromTheShopAndTheOwnerIsPaidLessTax() throws Exception {
        Players.createCharacters(server, "ulla", "viktor");
        // A shop holding 20 diamonds at 10 each.
        String at = diamondShop("ulla", 18, 0, "10", 20);
        server.run("money set ulla 0", "money set viktor 100");
        String menu = server.run("use viktor " + at);
        assertTrue(menu.contains("[viktor] opened \"Shop\" (27)") && menu.contains("13 DIAMOND x20"), menu);
        assertTrue(server.run("click viktor 13").contains("[viktor] You bought 1 x diamond for 10."));
        assertEquals(90, Players.balanceOf(server, "viktor"), 1e-9);
        // From the buyer's 10 the owner receives 10 less the default 5 percent tax, which is 9.5.
        assertEquals(9.5, Players.balanceOf(server, "ulla"), 1e-9);
        assertEquals(19, diamondsIn("ulla", 18, 0));

        // A shift-click buys the whole stock: 19 at 10 is 190, more than the 90 left.
        assertTrue(server.run("click viktor 13 shift").contains("[viktor] You do not have enough money."));
        server.run("money set viktor 1000");
        assertTrue(server.run("click viktor 13 shift").contains("[viktor] You bought 19 x diamond for 190."));
        assertTrue(server.run("inv viktor").contains("DIAMOND x20"));
        assertEquals(0, diamondsIn("ulla", 18, 0));
        // The chest is empty now, so the next purchase is refused.
        assertTrue(server.run("click viktor 13").contains("[viktor] Out of stock"));
        Map<String, Object> row = storedShop("ulla", 18, 0);
        assertEquals(20, number(row, "total_sold"), 1e-9);
        assertEquals(190, number(row, "revenue"), 1e-9);
        // The owner using their own chest does not get the buyer's "Shop" menu.
        assertTrue(server.run("use ulla " + at).lines().noneMatch(l -> l.contains("opened \"Shop\"")));
    }

    @Test
    void purchaseRulesDiscountTaxInfiniteStockLockAndAllowedBuyers() {
        Players.createCharacters(server, "wanda", "xaver", "yara");
        String at = diamondShop("wanda", 22, 0, "10", 10);
        server.run("money set wanda 0", "money set xaver 1000", "money set yara 1000");
        // Tax is set to 10 percent and a 20 percent discount from 5 units on, both before the
        // purchase.
        apply("wanda", "tax 10", at);
        apply("wanda", "discount 5 20", at);
        server.run("use xaver " + at);
        // 10 units (all the stock) for 100, less 20 % from 5 units on; the owner gets 90 % of 80.
        assertTrue(server.run("click xaver 13 shift").contains("[xaver] You bought 10 x diamond for 80."));
        // 1000 minus 80 leaves 920, and the owner's 72 is 90 percent of 80.
        assertEquals(920, Players.balanceOf(server, "xaver"), 1e-9);
        assertEquals(72, Players.balanceOf(server, "wanda"), 1e-9);

        // With infinite stock a purchase succeeds although the chest is already empty, and nothing
        // is taken from it.
        apply("wanda", "infinite", at);
        assertTrue(server.run("click xaver 13").contains("[xaver] You bought 1 x diamond for 10."));
        assertEquals(0, diamondsIn("wanda", 22, 0));

        apply("wanda", "allow yara", at);
        // Once an allowed list exists, buyers who are not on it are refused.
        assertTrue(server.run("click xaver 13").contains("[xaver] You are not allowed to buy from this shop."));
        assertTrue(server.run("use yara " + at, "click yara 13").contains("[yara] You bought 1 x diamond for 10."));
        apply("wanda", "disallow yara", at);

        apply("wanda", "lock", at);
        // The menu is closed first so that use opens the shop again, and that reopening is refused
        // because the shop is locked.
        assertTrue(server.run("close xaver", "use xaver " + at).contains("[xaver] This shop is closed."));
    }
}
