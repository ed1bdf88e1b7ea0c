/*
 * Exercises the shop hub, the server shop, the wishlist and the admin shop tools on one running
 * test server. It sends console-style commands ("as", "click", "money set", "perm", "close",
 * "inv") and checks the text each command prints. Clicks either use fixed slots or find a slot by
 * its label in earlier output with Players.slotOf, so a menu must be open before it is clicked.
 * Some tests also query the prommo_server_shop and prommo_shop_wishlist tables to confirm what a
 * click changed in storage. Every test creates its own players, since the server and its data last
 * for the whole class.
 */
package org.example.prommo.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S1 shop hub, S2 server shop, S3 wishlist, S4 admin shop add, S5 admin server-shop editor. */
class ServerShopTest {

    /**
     * JUnit creates this directory once for the class, so the server started in it keeps its state
     * across all tests here.
     */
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

    /** Opens the admin editor's category {@code category}; returns the output. */
    private static String openEditor(String name, String category) {
        // Each click looks up its slot by label in the output of the step before, so the main menu
        // and then the editor's category list must be open when the next click runs.
        String main = server.run("as " + name + " pma");
        String categories = server.run("click " + name + " " + Players.slotOf(main, "Server shop editor"));
        return server.run("click " + name + " " + Players.slotOf(categories, category));
    }

    /** stock of the server-shop row selling {@code material}, or null without one. */
    private static Integer storedStock(String material) throws Exception {
        // storedNumber yields null when no row matches, as after the editor deletes the offer;
        // intValue then drops any fraction of the stored number.
        Double stock = server.storedNumber("SELECT stock FROM prommo_server_shop WHERE material=?", material);
        return stock == null ? null : stock.intValue();
    }

    private static int wishlistRows(String name) throws Exception {
        // COUNT(*) always returns one row, so this is never null and reads 0 once the wishlist
        // entry is removed.
        return server.storedNumber("SELECT COUNT(*) FROM prommo_shop_wishlist WHERE player_uuid=?",
                Players.uniqueId(server, name).toString()).intValue();
    }

    @Test
    void hubOpensFromTheShopCommandItsAliasAndTheMainMenu() {
        Players.createCharacter(server, "hana");
        String hub = server.run("as hana pm shop");
        // The hub is a 27-slot menu with the server shop at slot 11 and the player market at slot
        // 15.
        assertTrue(hub.contains("[hana] opened \"Shops\" (27)"), hub);
        assertTrue(hub.contains("11 GOLD_INGOT x1 \"Server shop\"") && hub.contains("15 CHEST x1 \"Player market\""), hub);
        // Extra arguments after "shop" still open the hub, and mmshop reaches the same menu.
        assertTrue(server.run("as hana pm shop anything").contains("[hana] opened \"Shops\""));
        assertTrue(server.run("as hana mmshop").contains("[hana] opened \"Shops\""));
        String main = server.run("as hana pm");
        assertTrue(server.run("click hana " + Players.slotOf(main, "Shop")).contains("[hana] opened \"Shops\""));
    }

    @Test
    void withoutTheShopPermissionOnlyTheMainMenuOpensTheHub() {
        Players.createCharacter(server, "hugo");
        // With prommo.shop set to false, only the command path is denied; the main menu's Shop
        // button at the end still opens the hub.
        server.run("perm hugo prommo.shop false");
        String refused = server.run("as hugo pm shop");
        assertTrue(refused.contains("[hugo] You do not have permission to do that."), refused);
        assertFalse(refused.contains("opened \"Shops\""), refused);
        String main = server.run("as hugo pm");
        assertTrue(server.run("click hugo " + Players.slotOf(main, "Shop")).contains("[hugo] opened \"Shops\""));
    }

    @Test
    void serverShopSellsOnePackOnClickAndFiveOnRightClickWhileTheMoneyLasts() {
        Players.createCharacter(server, "ivo");
        // 150 covers one pack at 20 plus five packs at 100, leaving 30, which is less than another
        // five packs cost.
        server.run("money set ivo 150");
        String food = Players.openServerShopCategory(server, "ivo", "Food");
        assertTrue(food.contains("0 BREAD x8"), food);
        assertTrue(server.run("click ivo 0").contains("[ivo] You bought bread for 20."));
        assertEquals(130, Players.balanceOf(server, "ivo"), 1e-9);
        // A right click buys five packs at once: 5 × 20 = 100, so 130 − 100 = 30.
        server.run("click ivo 0 right");
        assertEquals(30, Players.balanceOf(server, "ivo"), 1e-9);
        // Six packs of eight bread were bought in total: (1 + 5) × 8 = 48.
        assertTrue(server.run("inv ivo").contains("BREAD x48"));
        // Five more packs would cost 100 against a balance of 30, so the whole purchase is refused
        // and nothing is charged.
        assertTrue(server.run("click ivo 0 right").contains("[ivo] You do not have enough money."));
        assertEquals(30, Players.balanceOf(server, "ivo"), 1e-9);
    }

    @Test
    void clicksInTheOwnInventoryBelowTheHubAndTheServerShopDoNothing() {
        Players.createCharacter(server, "olaf");
        server.run("money set olaf 150");
        // Raw slot 29 is the player's own slot 11 below the 27-slot hub, under "Server shop".
        server.run("as olaf pm shop");
        // No [olaf] line in the output means the click printed no message and opened no menu.
        String hub = server.run("click olaf 29");
        assertFalse(hub.contains("[olaf]"), hub);
        Players.openServerShopCategory(server, "olaf", "Food");
        // Raw slot 81 is the own hotbar slot 0, below the bread in slot 0.
        String shop = server.run("click olaf 81");
        assertFalse(shop.contains("[olaf]"), shop);
        // The balance still being 150 shows that the click below the bread bought nothing.
        assertEquals(150, Players.balanceOf(server, "olaf"), 1e-9);
    }

    @Test
    void wishlistKeepsAnOutOfStockItemUntilItIsBackInStock() throws Exception {
        Players.createOperatorWithCharacter(server, "root3");
        Players.createCharacter(server, "jana");
        openEditor("root3", "Blocks");
        // A left click in the editor lowers the first Blocks offer's stock; the reply confirms it
        // reached 0, so players see it as out of stock.
        assertTrue(server.run("click root3 0 left").contains("Stock gesetzt auf: 0"));
        server.run("close root3");

        Players.openServerShopCategory(server, "jana", "Blocks");
        assertTrue(server.run("click jana 0").contains("[jana] This item is out of stock."));
        // A shift-click on an out-of-stock offer adds it to the wishlist instead of buying it, and
        // exactly one stored row is expected.
        assertTrue(server.run("click jana 0 shift").contains("[jana] Added to your wishlist."));
        assertEquals(1, wishlistRows("jana"));
        // Slot 51 of the open shop view opens the 54-slot wishlist, which lists the torch offer at
        // slot 0.
        String wishlist = server.run("click jana 51");
        assertTrue(wishlist.contains("[jana] opened \"Wishlist\" (54): 0 TORCH x16"), wishlist);
        server.run("close jana");

        openEditor("root3", "Blocks");
        // A right click raises the stock above 0 again; in the editor test each right click adds
        // 10.
        server.run("click root3 0 right", "close root3");
        // Reopening the category reports the restock and removes the wishlist row at that point,
        // so the count drops from 1 to 0.
        assertTrue(Players.openServerShopCategory(server, "jana", "Blocks")
                .contains("[jana] An item on your wishlist is back in stock!"));
        assertEquals(0, wishlistRows("jana"));
    }

    @Test
    void adminAddsTheHeldStackAsAnOfferPlayersCanBuy() throws Exception {
        Players.createOperatorWithCharacter(server, "root4");
        Players.createCharacter(server, "kai");
        Players.holdInMainHand(server, "root4", Material.DIAMOND, 3);
        // The offer takes the held stack's material and amount (3 diamonds), with 250 as the price
        // and gems as the category.
        String added = server.run("as root4 pma shop add 250 gems");
        assertTrue(added.contains("[root4] Added 3 x DIAMOND to gems for 250.0."), added);
        // The row stores the price as a decimal, the amount taken from the hand and the category
        // as typed, while the shop lists it under "Gems".
        assertEquals(List.of("250.0|3|gems"),
                server.storedRows("SELECT price, amount, category FROM prommo_server_shop WHERE material=?", "DIAMOND"));
        server.run("money set kai 300");
        assertTrue(Players.openServerShopCategory(server, "kai", "Gems").contains("0 DIAMOND x3"));
        // kai has 300, enough for one purchase at 250, and receives the whole stack of three.
        String bought = server.run("click kai 0");
        assertTrue(bought.contains("[kai] You bought diamond for 250."), bought);
        assertTrue(server.run("inv kai").contains("DIAMOND x3"));
    }

    @Test
    void adminShopAddRefusesPlayersWithoutAdminRightsAndAMissingPrice() {
        Players.createOperatorWithCharacter(server, "root5");
        Players.createCharacter(server, "lena");
        Players.holdInMainHand(server, "lena", Material.EMERALD, 2);
        Players.holdInMainHand(server, "root5", Material.EMERALD, 2);
        // Holding an item is not enough: lena lacks admin rights, so pma shop add is refused.
        assertTrue(server.run("as lena pma shop add 10").contains("[lena] You need admin rights for this."));
        // The full "pm admin" form and the short pma form give the same usage when the price is
        // missing or is not a number.
        assertTrue(server.run("as root5 pm admin shop add").contains("[root5] Usage: /pm admin shop add <price> [category]"));
        assertTrue(server.run("as root5 pma shop add ten").contains("[root5] Usage: /pm admin shop add <price> [category]"));
    }

    @Test
    void editorChangesStockAndDeletesAnOfferInStorage() throws Exception {
        Players.createOperatorWithCharacter(server, "root6");
        String tools = openEditor("root6", "Tools");
        assertTrue(tools.contains("1 IRON_AXE x1"), tools);
        // The first right click reports 10 and the second brings the stored stock to 20, so each
        // right click adds 10.
        assertTrue(server.run("click root6 1 right").contains("[root6] [Shop-Admin] Stock gesetzt auf: 10"));
        server.run("click root6 1 right");
        assertEquals(20, storedStock("IRON_AXE"));
        // A left click takes 10 off again: 20 − 10 = 10.
        server.run("click root6 1 left");
        assertEquals(10, storedStock("IRON_AXE"));
        String deleted = server.run("click root6 1 shift");
        assertTrue(deleted.contains("[root6] Offer deleted."), deleted);
        // Only the menu reopened after the deletion is checked, because the earlier part of the
        // output still lists the axe.
        assertFalse(deleted.substring(deleted.lastIndexOf("opened")).contains("IRON_AXE"), deleted);
        assertEquals(null, storedStock("IRON_AXE"));
    }
}
