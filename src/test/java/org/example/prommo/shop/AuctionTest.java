/*
 * Checks the auction house through console verbs on one shared server. It covers listing the held
 * stack at a price, the refusals for a missing or bad price, an empty hand and unknown actions,
 * buying from the main menu with the money moving from buyer to seller, and the refusals for
 * buying one's own listing or with too little money. Stored prices are read back from the
 * prommo_auction table by the seller's UUID, and menu slots are found by material in the last
 * opened window.
 */
package org.example.prommo.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S9 auction house browse and buy, S10 the auction listing command. */
class AuctionTest {

    /**
     * Static, so one folder serves the server that every test shares.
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

    /** The slot of the first {@code material} stack in the last inventory opened in the output. */
    private static int slotOf(String output, Material material) {
        // Searching only after the last "opened" keeps the match inside the newest window; if no
        // "opened" appears, lastIndexOf returns -1 and substring throws.
        Matcher m = Pattern.compile("(\\d+) " + material.name() + " x").matcher(output.substring(output.lastIndexOf("opened")));
        assertTrue(m.find(), output);
        return Integer.parseInt(m.group(1));
    }

    /** Price of the seller's stored listing, or null without one. */
    private static Double storedPrice(String seller) throws Exception {
        // A null result means the seller has no stored row, which the tests use to show that a
        // listing was never made or was removed by a sale.
        return server.storedNumber("SELECT price FROM prommo_auction WHERE seller_uuid=?",
                Players.uniqueId(server, seller).toString());
    }

    @Test
    void sellListsTheHeldStackAndTakesItFromTheHand() throws Exception {
        Players.createCharacters(server, "anja", "bert");
        Players.holdInMainHand(server, "anja", Material.DIAMOND, 5);
        assertTrue(server.run("as anja pm auction sell 40").contains("[anja] Listed 5x DIAMOND in the auction house for 40.0."));
        assertEquals(40.0, storedPrice("anja"), 1e-9);
        ItemStack hand = server.server().getPlayerExact("anja").getInventory().getItemInMainHand();
        // The hand counts as emptied whether the slot reads null or air.
        assertTrue(hand == null || hand.getType().isAir());
        String house = server.run("as bert pm auction list");
        assertTrue(house.contains("DIAMOND x5"), house);
    }

    @Test
    void sellRefusesAMissingOrBadPriceAnEmptyHandAndUnknownActions() throws Exception {
        Players.createCharacter(server, "carl");
        assertTrue(server.run("as carl pm auction sell").contains("[carl] Usage: /pm auction sell <price>"));
        Players.holdInMainHand(server, "carl", Material.EMERALD, 2);
        assertTrue(server.run("as carl pm auction sell -2").contains("[carl] The price must be a positive number."));
        assertTrue(server.run("as carl pm auction sell abc").contains("[carl] The price must be a positive number."));
        assertTrue(server.run("as carl pm auction frob").contains("[carl] Usage: /pm auction [list | sell <price>]"));
        server.server().getPlayerExact("carl").getInventory().setItemInMainHand(null);
        assertTrue(server.run("as carl pm auction sell 5").contains("[carl] Hold the item you want to sell in your main hand."));
        assertNull(storedPrice("carl"));
    }

    @Test
    void anotherPlayerBuysAListingFromTheMainMenuAndTheSellerIsPaid() throws Exception {
        Players.createCharacters(server, "emil", "fiona");
        Players.holdInMainHand(server, "emil", Material.NETHERITE_INGOT, 2);
        // The balances are set after listing, so the sale starts from known amounts: 100 for the
        // buyer and 0 for the seller.
        server.run("as emil pm auction sell 60", "money set emil 0", "money set fiona 100");
        String main = server.run("as fiona pm");
        String house = server.run("click fiona " + Players.slotOf(main, "Auction house"));
        assertTrue(house.contains("[fiona] opened \"Auction house\" (54)"), house);
        String bought = server.run("click fiona " + slotOf(house, Material.NETHERITE_INGOT));
        assertTrue(bought.contains("[fiona] Purchase complete."), bought);
        assertTrue(bought.contains("[emil] Your auction item sold for 60.0."), bought);
        // 100 minus 60 leaves the buyer 40, and the seller receives the whole 60.
        assertEquals(40, Players.balanceOf(server, "fiona"), 1e-9);
        assertEquals(60, Players.balanceOf(server, "emil"), 1e-9);
        assertTrue(server.run("inv fiona").contains("NETHERITE_INGOT x2"));
        assertNull(storedPrice("emil"));
    }

    @Test
    void buyingRefusesOwnListingsAndTooLittleMoneyAndKeepsTheListing() throws Exception {
        Players.createCharacters(server, "greta", "hans");
        Players.holdInMainHand(server, "greta", Material.TRIDENT, 1);
        server.run("as greta pm auction sell 500", "money set hans 20");
        // The seller reaches the same auction house from the shop hub through "Player market".
        String hub = server.run("as greta pm shop");
        String house = server.run("click greta " + Players.slotOf(hub, "Player market"));
        assertTrue(server.run("click greta " + slotOf(house, Material.TRIDENT)).contains("[greta] You cannot buy your own listing."));
        house = server.run("as hans pm auction");
        assertTrue(server.run("click hans " + slotOf(house, Material.TRIDENT)).contains("[hans] You do not have enough money."));
        // Both refusals change nothing: the buyer keeps 20 and the listing stays stored at 500.
        assertEquals(20, Players.balanceOf(server, "hans"), 1e-9);
        assertEquals(500.0, storedPrice("greta"), 1e-9);
    }
}
