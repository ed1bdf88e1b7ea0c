/*
 * Each test drives a trade through the shared TestServer's console verbs and checks the result. It
 * first makes new characters with emptied inventories and gives them items. Then both players name
 * each other with pm trade, and stacks move from the hotbar into offer slots with two clicks each.
 * Last, players click the confirm or cancel slots. The tests read the printed "[name]" lines, the
 * trade chest's items and the inventory listing. One server runs for the whole class, so each test
 * uses its own player names to keep the trades apart.
 */
package org.example.prommo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P10 player trade. The player who accepts is the first side of the chest (offer slots 0-2, 9-11,
 * 18-20, confirm 38), the one who asked the second (offer slots 6-8, 15-17, 24-26, confirm 42);
 * raw slot 81 is the first hotbar slot below the chest.
 */
class TradeTest {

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

    /** Opens a trade that {@code asker} asked for. */
    private static String openTrade(String asker, String accepter) {
        // Both commands go in one run call, so the returned text holds both players' lines. The
        // asker's request comes first; the accepter's request then answers it and opens the chest
        // for both.
        return server.run("as " + asker + " pm trade " + accepter, "as " + accepter + " pm trade " + asker);
    }

    /** Picks up the stack in the player's raw slot and puts it into an offer slot of the chest. */
    private static void offer(String name, int fromRawSlot, int offerSlot) {
        // The first click puts the stack on the cursor and the second drops it into the chest
        // slot, which must lie on the clicking player's own side.
        server.run("click " + name + " " + fromRawSlot, "click " + name + " " + offerSlot);
    }

    private static String inventory(String name) {
        // The listing shows each stack as "slot MATERIAL xAmount", which the tests match with
        // contains.
        return server.run("inv " + name);
    }

    private static Inventory tradeChest(String name) {
        // The player must be online; an empty slot reads as null.
        return server.server().getPlayerExact(name).getOpenInventory().getTopInventory();
    }

    @Test
    void bothConfirmationsSwapTheOffers() {
        // Emptied inventories make each given item land in inventory slot 0, 1 and so on. The
        // chest's 54 slots plus 27 main-inventory slots put hotbar slot 0 at raw slot 81 and slot
        // 1 at raw slot 82.
        Players.createCharactersWithEmptyInventories(server, "abe", "bea");
        server.run("give abe DIAMOND 5", "give bea EMERALD 12", "give bea IRON_INGOT 3");
        String out = openTrade("abe", "bea");
        assertTrue(out.contains("[abe] Trade request sent to bea."), out);
        assertTrue(out.contains("[bea] You accepted the trade request from abe."), out);
        assertTrue(out.contains("[abe] opened \"Trade\" (54)"), out);
        assertTrue(out.contains("[bea] opened \"Trade\" (54)"), out);

        // abe asked, so abe offers on the second side from slot 6; bea accepted, so bea offers in
        // slots 0 and 1.
        offer("abe", 81, 6);
        offer("bea", 81, 0);
        offer("bea", 82, 1);
        // The second confirmation completes the swap.
        out = server.run("click bea 38", "click abe 42");
        assertTrue(out.contains("[abe] Trade complete."), out);
        assertTrue(out.contains("[bea] Trade complete."), out);
        String abe = inventory("abe");
        assertTrue(abe.contains("EMERALD x12") && abe.contains("IRON_INGOT x3") && !abe.contains("DIAMOND"), abe);
        String bea = inventory("bea");
        // The diamonds land in bea's slot 0, which emptied when her emeralds went into the offer.
        assertTrue(bea.contains("0 DIAMOND x5") && !bea.contains("EMERALD"), bea);
    }

    @Test
    void cancelCloseAndQuitGiveEachOfferBack() {
        Players.createCharactersWithEmptyInventories(server, "cal", "dee");
        server.run("give cal GOLD_INGOT 7", "give dee APPLE 4");
        openTrade("cal", "dee");
        offer("cal", 81, 6);
        offer("dee", 81, 0);
        // Slot 49 is the cancel button; cancelling closes the other side's chest too.
        String out = server.run("click cal 49");
        assertTrue(out.contains("[cal] The trade was cancelled."), out);
        assertTrue(out.contains("[dee] closed \"Trade\""), out);
        assertTrue(inventory("cal").contains("0 GOLD_INGOT x7"));
        assertTrue(inventory("dee").contains("0 APPLE x4"));

        // These are the same two requests openTrade sends.
        server.run("as cal pm trade dee", "as dee pm trade cal");
        offer("cal", 81, 6);
        // Cal's closing is checked after one tick has run.
        out = server.run("close dee", "tick 1");
        assertTrue(out.contains("[cal] closed \"Trade\""), out);
        assertTrue(inventory("cal").contains("0 GOLD_INGOT x7"));

        server.run("as cal pm trade dee", "as dee pm trade cal");
        offer("cal", 81, 6);
        offer("dee", 81, 0);
        server.run("quit dee");
        assertTrue(inventory("cal").contains("0 GOLD_INGOT x7"));
        server.run("join dee");
        // Dee's apples are checked only after dee joins again.
        assertTrue(inventory("dee").contains("0 APPLE x4"));
    }

    @Test
    void aChangedOfferClearsBothConfirmationsAndOnlyTheOwnSideCanBeEdited() {
        Players.createCharactersWithEmptyInventories(server, "eli", "fay");
        server.run("give eli COAL 9", "give fay BREAD 2", "give fay WHEAT 6");
        openTrade("eli", "fay");
        offer("fay", 81, 0);
        // Fay confirms, then eli clicks fay's slot 0 to try to take her bread.
        server.run("click fay 38", "click eli 0");
        // eli could not take fay's bread; fay's confirmation shows as the darker pane.
        assertEquals(Material.BREAD, tradeChest("eli").getItem(0).getType());
        assertEquals(Material.GREEN_STAINED_GLASS_PANE, tradeChest("eli").getItem(38).getType());

        offer("eli", 81, 6);
        // Eli's new offer turns fay's confirmation back to the light pane.
        assertEquals(Material.LIME_STAINED_GLASS_PANE, tradeChest("eli").getItem(38).getType());
        String out = server.run("click eli 42");
        assertFalse(out.contains("Trade complete"), out);
        // Eli's confirmation alone does not complete the trade.
        assertEquals(Material.GREEN_STAINED_GLASS_PANE, tradeChest("fay").getItem(42).getType());
        offer("fay", 82, 1);
        assertEquals(Material.LIME_STAINED_GLASS_PANE, tradeChest("fay").getItem(42).getType());
        // Fay's changed offer cleared eli's confirmation, so fay's click alone completes nothing.
        assertFalse(server.run("click fay 38").contains("Trade complete"));
        out = server.run("click eli 42");
        assertTrue(out.contains("[eli] Trade complete."), out);
        assertTrue(inventory("eli").contains("WHEAT x6"));
    }

    @Test
    void aTradeWaitsUntilWhatComesInFits() {
        Players.createCharactersWithEmptyInventories(server, "gus", "hal");
        // 2304 stone is 36 stacks of 64, which fills all 36 slots, so the incoming diamond has
        // nowhere to go.
        server.run("give gus STONE 2304", "give hal DIAMOND 1");
        assertTrue(inventory("gus").contains("35 STONE x64"));
        openTrade("gus", "hal");
        offer("hal", 81, 0);
        String out = server.run("click hal 38", "click gus 42");
        assertTrue(out.contains("[gus] Not enough inventory space to complete the trade."), out);
        assertTrue(out.contains("[hal] Not enough inventory space to complete the trade."), out);
        assertEquals(Material.DIAMOND, tradeChest("gus").getItem(0).getType());
        // The failed completion leaves hal's diamond in the chest and resets hal's confirmation to
        // the light pane.
        assertEquals(Material.LIME_STAINED_GLASS_PANE, tradeChest("gus").getItem(38).getType());
    }

    @Test
    void aStackPutOnAnOfferIsKeptAndAShiftClickStaysInTheOwnInventory() {
        Players.createCharactersWithEmptyInventories(server, "kit", "lou");
        server.run("give kit DIAMOND 5", "give kit EMERALD 4", "give kit GOLD_INGOT 3");
        openTrade("kit", "lou");
        // Half the diamonds go in first; the other half is merged onto them.
        server.run("click kit 81 right", "click kit 6");
        offer("kit", 81, 6);
        assertEquals(5, tradeChest("kit").getItem(6).getAmount());
        // Other items put on the diamonds send the diamonds back to kit's inventory.
        offer("kit", 82, 6);
        assertEquals(Material.EMERALD, tradeChest("kit").getItem(6).getType());
        assertTrue(inventory("kit").contains("0 DIAMOND x5"), inventory("kit"));

        // A shift-click below the chest would move the gold into lou's offer slot 0.
        server.run("click kit 83 shift");
        assertTrue(inventory("kit").contains("2 GOLD_INGOT x3"), inventory("kit"));
        assertNull(tradeChest("lou").getItem(0));
    }

    @Test
    void aRequestNeedsAnOnlinePlayerAndItsAnswer() {
        Players.joinAndCloseCharacterMenu(server, "ida", "jon");
        // The first request has no name, the second names a player who is not online, and the last
        // reaches jon.
        String out = server.run("as ida pm trade", "as ida pm trade nobody", "as ida pm trade ida", "as ida pm trade jon");
        assertTrue(out.contains("[ida] Usage: /pm trade <player>"), out);
        assertTrue(out.contains("[ida] That player is not online."), out);
        assertTrue(out.contains("[jon] ida wants to trade with you. Type /pm trade ida to accept."), out);
        assertFalse(out.contains("opened \"Trade\""), out);
        // Asking again is not an answer: only the other side's request opens the trade.
        assertFalse(server.run("as ida pm trade jon").contains("opened \"Trade\""));
    }
}
