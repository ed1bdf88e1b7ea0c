/*
 * Exercises the internal wallet commands and the personal bank vault on a shared server. Output is
 * checked through console command lines, and the stored prommo_wallet and prommo_bank rows are
 * read back through the server's query helpers. Each test uses its own player names, because
 * balances stay set between tests. The last test changes the live config and sets it back in a
 * finally block.
 */
package org.example.prommo.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E1 internal wallet economy, E2 balance, E3 pay, E4 admin money, E5 personal bank vault. */
class MoneyAndBankTest {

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

    /** The balance stored in prommo_wallet for the player, or null without a row. */
    private static Double storedBalance(String name) throws Exception {
        // storedNumber reads the first column of the first row for the player's unique id.
        return server.storedNumber("SELECT balance FROM prommo_wallet WHERE uuid=?",
                Players.uniqueId(server, name).toString());
    }

    @Test
    void balanceShowsOwnWalletAndAnOnlinePlayersWallet() {
        Players.createCharacters(server, "bruno", "carla");
        // The console sets starting balances with no permission check.
        server.run("money set bruno 12", "money set carla 3.5");
        assertTrue(server.run("as bruno money").contains("[bruno] Your balance: $12.00"));
        assertTrue(server.run("as bruno money carla").contains("[bruno] Balance of carla: $3.50"));
    }

    @Test
    void payMovesMoneyAndTellsBothPlayersAlsoThroughThePayAlias() throws Exception {
        Players.createCharacters(server, "dora", "emil");
        server.run("money set dora 100", "money set emil 0");
        String out = server.run("as dora money pay emil 30");
        assertTrue(out.contains("[dora] You paid $30.00 to emil."), out);
        assertTrue(out.contains("[emil] You received $30.00 from dora."), out);
        // A decimal comma is accepted: "20,5" pays 20.50, leaving 100 − 30 − 20.5 = 49.5 and 0 +
        // 30 + 20.5 = 50.5.
        out = server.run("as dora pay emil 20,5");
        assertTrue(out.contains("[dora] You paid $20.50 to emil."), out);
        assertEquals(49.5, storedBalance("dora"), 1e-9);
        assertEquals(50.5, storedBalance("emil"), 1e-9);
    }

    @Test
    void adminSetAddTakeChangeWalletsAlsoOfPlayersWhoNeverJoined() throws Exception {
        // ghost has never joined, yet its wallet changes: 10, then 17.50, then 15.00.
        String out = server.run("money set ghost 10", "money add ghost 7.5", "money take ghost 2.5");
        assertTrue(out.contains("[Console] Done (set): ghost now has $10.00."), out);
        assertTrue(out.contains("[Console] Done (add): ghost now has $17.50."), out);
        assertTrue(out.contains("[Console] Done (take): ghost now has $15.00."), out);
        Players.createCharacter(server, "ghost");
        assertTrue(server.run("as ghost money").contains("[ghost] Your balance: $15.00"));
    }

    @Test
    void bankKeepsWhatIsPutInAcrossClosingAndRejoining() throws Exception {
        Players.createCharacter(server, "hanna");
        server.run("give hanna DIAMOND 5");
        server.run("as hanna pm bank");
        // Shift-clicking the diamonds in the own inventory moves them into the open 54-slot bank.
        server.run("click hanna " + rawSlotOf("hanna", "DIAMOND", 54) + " shift", "close hanna");
        assertFalse(server.run("inv hanna").contains("DIAMOND"));
        server.run("quit hanna");
        Players.joinAndCloseCharacterMenu(server, "hanna");
        // Through the main menu's ENDER_CHEST icon this time.
        server.run("as hanna pm");
        // Slot 21 of the main menu is the ENDER_CHEST icon.
        String out = server.run("click hanna 21");
        assertTrue(out.contains("[hanna] opened \"Bank\" (54): 0 DIAMOND x5"), out);
        server.run("close hanna");
        // After the bank closes, slot 0 must have a stored item.
        assertEquals(List.of("1"), server.storedRows("SELECT COUNT(*) FROM prommo_bank WHERE player_uuid=? AND slot=0"
                + " AND item_data IS NOT NULL", Players.uniqueId(server, "hanna").toString()),
                "slot 0 of the bank not stored");
    }

    /** The raw slot, below a top inventory of {@code topSize}, of the first stack of the material. */
    private static int rawSlotOf(String name, String material, int topSize) {
        String inv = server.run("inv " + name);
        Matcher m = Pattern.compile("(\\d+) " + material + " x").matcher(inv);
        if (!m.find()) {
            throw new IllegalStateException("No " + material + " in:\n" + inv);
        }
        int slot = Integer.parseInt(m.group(1));
        // Raw slots list the top inventory first, then the main rows 9 to 35, then the hotbar 0 to
        // 8. For example hotbar slot 2 under a 54-slot top gives 54 + 27 + 2 = 83, and main slot 9
        // gives 54.
        return slot < 9 ? topSize + 27 + slot : topSize + slot - 9;
    }

    @Test
    void payRefusesMissingArgumentsSelfUnknownPlayersBadAmountsAndTooLittleMoney() throws Exception {
        Players.createCharacters(server, "ines", "jonas");
        server.run("money set ines 10", "money set jonas 0");
        assertTrue(server.run("as ines pay").contains("[ines] Usage: /money pay <player> <amount>"));
        assertTrue(server.run("as ines money pay jonas").contains("[ines] Usage: /money pay <player> <amount>"));
        assertTrue(server.run("as ines pay ines 5").contains("[ines] You cannot pay yourself."));
        assertTrue(server.run("as ines pay nobody 5").contains("[ines] Player not found."));
        // Zero, negative, non-numeric and non-finite amounts are all refused.
        for (String amount : new String[] {"0", "-3", "abc", "NaN", "Infinity"}) {
            String out = server.run("as ines pay jonas " + amount);
            assertTrue(out.contains("[ines] Invalid amount."), amount + ": " + out);
        }
        // One cent more than the balance of 10.
        String out = server.run("as ines pay jonas 10.01");
        assertTrue(out.contains("[ines] You do not have enough money."), out);
        // A refused payment tells nothing to the receiver.
        assertFalse(out.contains("[jonas]"), out);
        assertEquals(10.0, storedBalance("ines"), 1e-9);
        assertEquals(0.0, Players.balanceOf(server, "jonas"), 1e-9);
    }

    @Test
    void adminMoneyNeedsItsPermissionAndCannotTakeMoreThanThereIs() throws Exception {
        Players.createCharacters(server, "karl", "lena");
        server.run("money set lena 5");
        // karl has neither op nor prommo.money.admin yet.
        assertTrue(server.run("as karl money add karl 100").contains("[karl] You need admin rights for this."));
        server.run("perm karl prommo.money.admin");
        assertTrue(server.run("as karl money add lena 1").contains("[karl] Done (add): lena now has $6.00."));
        // Taking 7 from 6 is refused instead of going below zero.
        assertTrue(server.run("as karl money take lena 7").contains("[karl] The balance could not be changed."));
        assertTrue(server.run("as karl money set lena -1").contains("[karl] Invalid amount."));
        assertTrue(server.run("as karl money set lena").contains("Usage"));
        assertEquals(6.0, storedBalance("lena"), 1e-9);
        // "set" to zero empties the wallet.
        server.run("money set lena 0");
        assertEquals(0.0, storedBalance("lena"), 1e-9);
    }

    @Test
    void amountsAreShownWithDecimalsClampedToSix() {
        Players.createCharacter(server, "mona");
        server.run("money set mona 1234.25");
        try {
            // Set on the live config without a reload; 9 decimals are shown as six.
            server.plugin().getConfig().set("economy.decimals", 9);
            assertTrue(server.run("as mona money").contains("[mona] Your balance: $1234.250000"));
        } finally {
            // Restored because the server and its config are shared with the other tests.
            server.plugin().getConfig().set("economy.decimals", 2);
        }
    }
}
