/*
 * Tests bounty commands on one shared server. Placing a bounty takes the placer's money and adds
 * to the amount stored for the target. The list puts the highest amounts first. Only admins can
 * remove a bounty. A player who kills the target is paid. A reload reads the amounts again from
 * the SQLite database. The tests share one bounty table, so each test removes its own bounties and
 * asserts only on its own players. storedBounty reads the stored row directly, so a test can see
 * whether a command reached storage.
 */
package org.example.prommo.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bounty jobs A16–A19. The bounty list is shared by all tests, so each test asserts on its own
 * players' lines; bounties placed are claimed or removed before a test ends.
 */
class BountyTest {

    @TempDir
    static Path folder;
    /**
     * One server and one bounty table for all tests.
     */
    static TestServer server;

    @BeforeAll
    static void start() {
        // Starts the server once, before any test.
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        // Closes the server after the last test.
        server.close();
    }

    /** The stored bounty on the player, or null when there is none. */
    private static Double storedBounty(String name) throws Exception {
        // The row is looked up by the player's UUID string, not by name.
        return server.storedNumber("SELECT amount FROM prommo_bounty WHERE target_uuid=?",
                Players.uniqueId(server, name).toString());
    }

    @Test
    void bountiesAreListedHighestFirst() throws Exception {
        Players.createCharacters(server, "abe", "bors", "cleo");
        server.run("money add abe 1000");
        // abe places 80 on bors and 300 on cleo, paid from abe's 1000.
        server.run("as abe pm bounty bors 80", "as abe pm bounty cleo 300");
        String list = server.run("as bors pm bounty list");
        assertTrue(list.contains("[bors] Top bounties:"), list);
        int cleo = list.indexOf(" cleo - 300.0");
        int bors = list.indexOf(" bors - 80.0");
        // cleo's line must come before bors's, because 300 ranks above 80.
        assertTrue(cleo > 0 && bors > cleo, list);
        // The main menu only points at the command.
        String menu = server.run("as bors pm");
        // The Bounties entry of the main menu only sends a hint to use the command.
        String hint = server.run("click bors " + Players.slotOf(menu, "Bounties"));
        assertTrue(hint.contains("[bors] Use /pm bounty to see bounties"), hint);

        // abe is made operator, then remove and delete each clear one bounty.
        server.run("op abe", "as abe pm bounty remove bors", "as abe pm bounty delete cleo");
        // top lists bounties too, and neither player appears on it now.
        String empty = server.run("as bors pm bounty top");
        assertFalse(empty.contains(" cleo - ") || empty.contains(" bors - "), empty);
    }

    @Test
    void bountiesFromSeveralPlayersAddUpAndAreTakenFromTheirMoney() throws Exception {
        Players.createCharacters(server, "dax", "edda", "fitz");
        server.run("money add dax 500", "money add edda 100");
        String first = server.run("as dax pm bounty fitz 150");
        assertTrue(first.contains("[dax] You placed a bounty of 150.0 on fitz."), first);
        String second = server.run("as edda pm bounty set fitz 60");
        // edda's 60 is added to dax's 150, so edda is told the total of 210.
        assertTrue(second.contains("[edda] You placed a bounty of 210.0 on fitz."), second);
        String money = server.run("money dax", "money edda");
        // 500 - 150 = 350 for dax and 100 - 60 = 40 for edda.
        assertTrue(money.contains("Balance of dax: $350.00"), money);
        assertTrue(money.contains("Balance of edda: $40.00"), money);
        assertEquals(210.0, storedBounty("fitz"));

        // Clears fitz's bounty so later tests start without it.
        server.run("op dax", "as dax pm bounty remove fitz");
    }

    @Test
    void placingABountyIsChecked() throws Exception {
        Players.createCharacters(server, "gil", "hux");
        server.run("money add gil 50");
        // gil has 50: 80 is more than that, 5 and 200000 are outside 10 to 100000, "lots" is no
        // number; then come a bounty on self, a name that is not online, and a missing amount.
        String refused = server.run("as gil pm bounty hux 80", "as gil pm bounty hux 5",
                "as gil pm bounty hux 200000", "as gil pm bounty hux lots", "as gil pm bounty hux -3",
                "as gil pm bounty gil 20", "as gil pm bounty nobody 20", "as gil pm bounty hux");
        assertTrue(refused.contains("[gil] You do not have enough money."), refused);
        assertTrue(refused.contains("[gil] The bounty must be between 10.0 and 100000.0."), refused);
        assertTrue(refused.contains("[gil] Invalid amount."), refused);
        assertTrue(refused.contains("[gil] You cannot put a bounty on yourself."), refused);
        assertTrue(refused.contains("[gil] That player is not online."), refused);
        assertTrue(refused.contains("[gil] Usage: /pm bounty [list]"), refused);
        // The refused attempts took no money and stored no bounty.
        assertTrue(server.run("money gil").contains("Balance of gil: $50.00"));
        assertNull(storedBounty("hux"));
    }

    @Test
    void onlyAnAdminRemovesABounty() throws Exception {
        Players.createCharacters(server, "ines", "jax", "kit");
        server.run("money add ines 100", "as ines pm bounty jax 40");
        // Anyone can place a bounty, but removing one needs permission, so ines is refused.
        String refused = server.run("as ines pm bounty remove jax");
        assertTrue(refused.contains("[ines] You do not have permission to do that."), refused);

        server.run("op kit");
        // Without a name the usage line comes back; ines has no bounty to remove.
        String checked = server.run("as kit pm bounty remove", "as kit pm bounty remove ines");
        assertTrue(checked.contains("[kit] Usage: /pm bounty remove <player>"), checked);
        assertTrue(checked.contains("[kit] That player has no bounty."), checked);
        String removed = server.run("as kit pm bounty remove jax");
        assertTrue(removed.contains("[kit] Bounty on jax removed."), removed);
        assertNull(storedBounty("jax"));
    }

    @Test
    void theKillerOfTheTargetIsPaidTheBounty() throws Exception {
        Players.createCharacters(server, "lex", "mona", "nia");
        server.run("money add lex 300", "as lex pm bounty mona 120", "money add nia 10");
        // nia kills mona and receives the 120, and lex, who placed it, is told.
        String kill = server.run("kill mona by nia");
        assertTrue(kill.contains("[nia] You claimed the bounty of 120.0 on mona!"), kill);
        assertTrue(kill.contains("[lex] nia has claimed the bounty of 120.0 on mona!"), kill);
        // nia's 10 plus the 120 claimed gives 130.
        assertTrue(server.run("money nia").contains("Balance of nia: $130.00"));
        // A claim deletes the stored row and removes mona from the list.
        assertNull(storedBounty("mona"));
        assertFalse(server.run("as lex pm bounty").contains(" mona - "));
    }

    @Test
    void aDeathWithoutAnotherPlayerAsKillerLeavesTheBountyOpen() throws Exception {
        Players.createCharacters(server, "ozzy", "pam");
        server.run("money add ozzy 100", "money add pam 100", "as ozzy pm bounty pam 50", "as pam pm bounty ozzy 20");
        // A death with no killer and a death where the killer is the player itself pay nothing
        // out.
        String deaths = server.run("kill pam", "kill ozzy by ozzy");
        assertFalse(deaths.contains("claimed the bounty"), deaths);
        // Both bounties keep their amounts.
        assertEquals(50.0, storedBounty("pam"));
        assertEquals(20.0, storedBounty("ozzy"));
        // ozzy is made operator to remove both bounties before the test ends.
        server.run("op ozzy", "as ozzy pm bounty remove pam", "as ozzy pm bounty remove ozzy");
    }

    @Test
    void bountiesAreReadBackFromStorageOnReload() throws Exception {
        Players.createCharacters(server, "quill", "rue");
        server.run("money add quill 100", "as quill pm bounty rue 70", "op quill");
        assertEquals(70.0, storedBounty("rue"));
        // Changed in storage behind the plugin's back: the reload shows the stored amount.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/ProMMO/data.db"));
             PreparedStatement ps = db.prepareStatement("UPDATE prommo_bounty SET amount=? WHERE target_uuid=?")) {
            // Sets rue's amount to 90 directly in the plugin's SQLite file while the server is
            // running.
            ps.setDouble(1, 90.0);
            ps.setString(2, Players.uniqueId(server, "rue").toString());
            ps.executeUpdate();
        }
        // The reload reads bounties from storage again, so the list shows 90 rather than the 70
        // that was placed.
        String reloaded = server.run("as quill pm reload", "as quill pm bounty");
        assertTrue(reloaded.contains("[quill] Configuration reloaded."), reloaded);
        assertTrue(reloaded.contains(" rue - 90.0"), reloaded);
        // Removes rue's bounty, since the table is shared.
        server.run("as quill pm bounty remove rue");
    }
}
