/*
 * Checks private block locks end to end on one in-process server that all tests share: it starts
 * once before the tests and is closed after them. Each test works at its own coordinates (the
 * 100s, 200s, 300s, 400s and 500s) so that locks left by one test cannot touch another. The
 * players lkadmin and lkstranger are joined at startup and reused. Results are read from the
 * console output of each run, from block types, and from block_protection.yml in the plugin
 * folder. shieldHolder prepares lock owners, writeSign reads back the sign lines the server
 * echoes, and storedTrusted finds a saved trust list.
 */
package org.example.prommo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * W15–W16: private block locks and their trust lists. Lock owners are players without a character
 * who hold a shield in the main hand (profession level 10, set by an admin, as a shield needs it).
 */
class BlockLockJobsTest {

    /**
     * JUnit creates one temporary directory for this static field, and every test in the class
     * uses it.
     */
    @TempDir
    static Path folder;
    /**
     * Static and shared, so joined players, locks and chest shops from earlier tests are still
     * present in later ones.
     */
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        // lkadmin is made operator so shieldHolder can run the admin setlevel command as that
        // player; lkstranger is the non-owner that several tests move around.
        server.run("join lkadmin", "op lkadmin", "join lkstranger", "tp lkstranger world 0 65 0");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void shieldClickLocksAChestForItsOwner() {
        // The owner stands at 100 65 100, next to the chest placed at 101 65 101; the stranger is
        // moved to 102 65 100, on its other side.
        shieldHolder("lkowner", 100);
        server.run("setblock world 101 65 101 CHEST", "tp lkstranger world 102 65 100");
        // Using the chest with the shield in hand creates the lock; the bracketed player name
        // marks a message sent to that player.
        String locked = server.run("use lkowner 101 65 101");
        assertTrue(locked.contains("[lkowner] [Privat] Block gesichert als lkowner."), locked);

        // All three lines run in one call, so their output is checked together: the notice on use,
        // the refusal on break, and the cancelled break event.
        String other = server.run("as lkstranger d2i", "use lkstranger 101 65 101", "break lkstranger 101 65 101");
        assertTrue(other.contains("[lkstranger] [Privat] Dieser Block ist privat von lkowner."), other);
        assertTrue(other.contains("[lkstranger] [Privat] Nur der Eigentümer darf abbauen."), other);
        // The console reports the break event as cancelled, so the chest stays in place.
        assertTrue(other.contains("Breaking CHEST at world 101 65 101 was cancelled"), other);
        // with auto-pickup on, the refused break puts no chest into the breaker's inventory
        assertFalse(server.run("inv lkstranger").contains("CHEST"), "the locked chest was duplicated");

        // Only the owner's break goes through, and it removes the lock in the same step.
        String owner = server.run("break lkowner 101 65 101");
        assertTrue(owner.contains("[lkowner] [Privat] Schutz entfernt."), owner);
        assertTrue(owner.contains("lkowner broke CHEST at world 101 65 101"), owner);
        // A new chest at the same spot carries no lock, so the stranger's use prints no lowercase
        // "privat" wording such as "ist privat von".
        String free = server.run("setblock world 101 65 101 CHEST", "use lkstranger 101 65 101");
        assertFalse(free.contains("privat"), free);
    }

    @Test
    void ownerManagesTheTrustedPlayersOfTheTargetedLock() {
        shieldHolder("lktrust", 200);
        // "look" turns the owner toward the barrel; the protect subcommands act on the lock the
        // player is aiming at.
        server.run("join lkguest", "tp lkguest world 202 65 200", "setblock world 201 65 201 BARREL",
                "use lktrust 201 65 201", "look lktrust 201 65 201");
        // With no one trusted yet, the list prints as "-".
        String info = server.run("as lktrust pm protect info");
        assertTrue(info.contains("[lktrust] [Privat] Owner: lktrust"), info);
        assertTrue(info.contains("[lktrust] [Privat] Trusted: -"), info);

        // Four cases in one run: a first add that succeeds, the same name again, a name the server
        // has never seen, and no name at all, which gets the usage line.
        String add = server.run("as lktrust pm protect add lkguest", "as lktrust pm protect add lkguest",
                "as lktrust pm protect add nobodyknown", "as lktrust pm protect add");
        assertTrue(add.contains("[lktrust] Trusted hinzugefügt: lkguest"), add);
        assertTrue(add.contains("[lktrust] Dieser Spieler ist bereits Trusted."), add);
        assertTrue(add.contains("[lktrust] Spieler nicht gefunden (nur bekannte Spieler)."), add);
        assertTrue(add.contains("[lktrust] Nutzung: /pm protect add <Name>"), add);
        assertTrue(server.run("as lktrust pm protect list").contains("[lktrust] [Privat] Trusted: lkguest"));
        // Trusted players are saved by UUID, not by name, and the repeated add left exactly one
        // entry.
        assertEquals(List.of(Players.uniqueId(server, "lkguest").toString()), storedTrusted(201, 65, 201));

        // A trusted player opens the barrel without the private notice but still cannot change the
        // list, not even to remove themself.
        String guest = server.run("use lkguest 201 65 201", "look lkguest 201 65 201", "as lkguest pm protect remove lkguest");
        assertFalse(guest.contains("privat von"), guest);
        assertTrue(guest.contains("[lkguest] Nur der Eigentümer darf Trusted verwalten."), guest);

        // The second remove finds the name already gone and reports that.
        String remove = server.run("as lktrust pm protect remove lkguest", "as lktrust pm protect remove lkguest");
        assertTrue(remove.contains("[lktrust] Trusted entfernt: lkguest"), remove);
        assertTrue(remove.contains("[lktrust] Dieser Spieler ist nicht in der Trusted-Liste."), remove);
        // Once removed, the guest gets the private notice again.
        assertTrue(server.run("use lkguest 201 65 201").contains("privat von"));

        // At 250 65 250 the owner is about 50 blocks from the barrel, beyond the 6-block reach the
        // message states, so no lock is targeted.
        String away = server.run("tp lktrust world 250 65 250", "as lktrust pm protect info");
        assertTrue(away.contains("[lktrust] Ziele auf einen geschützten Block in maximal 6 Blöcken."), away);
    }

    @Test
    void signWithTheOwnerTagLocksTheBlockBesideItAndNamesTheTrusted() {
        // The chest at 300 65 301 and the sign at 301 65 301 sit side by side along x, so the sign
        // locks the chest beside it.
        server.run("join lksigner", "join lksfriend", "tp lksigner world 300 65 300", "tp lksfriend world 301 65 302",
                "tp lkstranger world 302 65 302", "setblock world 300 65 301 CHEST", "setblock world 301 65 301 OAK_SIGN");
        List<String> lines = writeSign("lksigner", 301, 65, 301, "[Privat-Name]", "lksfriend", "", "");
        assertEquals(List.of("[Privat-Name]", "lksigner", "[UserName]", "lksfriend"), lines);
        // writeSign returns only the sign lines, so the confirmation message is looked for in the
        // full log.
        assertTrue(server.log().contains("[lksigner] [Privat] Block per Schild gesichert."));

        assertFalse(server.run("use lksfriend 300 65 301").contains("privat von"));
        assertTrue(server.run("use lkstranger 300 65 301").contains("privat von"));
        // Writing the tag on the same sign a second time finds the block already locked.
        writeSign("lksigner", 301, 65, 301, "[Privat-Name]", "", "", "");
        // log() holds all output since startup, so this match is not limited to the second write.
        assertTrue(server.log().contains("[lksigner] [Privat] Block ist bereits geschuetzt."));
    }

    @Test
    void explosionsLeaveLockedBlocksStanding() {
        shieldHolder("lkblast", 400);
        // The chest at 401 65 401 is locked; the one at 403 65 401 stays unlocked and serves as
        // the comparison.
        server.run("setblock world 401 65 401 CHEST", "use lkblast 401 65 401", "setblock world 403 65 401 CHEST");
        // The creeper is spawned at 402 65 402, between the two chests, and made to explode.
        String blast = server.run("explode " + Entities.spawn(server, "world CREEPER 402 65 402") + " 2");
        assertTrue(blast.contains("exploded"), blast);
        // The locked chest survives the blast while the unlocked one is destroyed and becomes AIR.
        assertEquals(Material.CHEST, server.blockType("world", 401, 65, 401));
        assertEquals(Material.AIR, server.blockType("world", 403, 65, 401));
    }

    @Test
    void chestShopContainersCannotBeLocked() {
        shieldHolder("lkshop", 500);
        // The command prepares a chest shop at price 5; the next use of the barrel turns it into a
        // shop for the item in hand, the shield.
        server.run("setblock world 501 65 501 BARREL", "as lkshop pm shop chest create 5");
        String created = server.run("use lkshop 501 65 501");
        assertTrue(created.contains("[lkshop] Chest shop created: shield for 5.00 each."), created);
        // A second use of the shop barrel with the shield in hand does not lock it.
        String shield = server.run("use lkshop 501 65 501");
        assertFalse(shield.contains("Block gesichert"), shield);
        // A sign placed directly beside the barrel (z + 1) tries the sign route to a lock, which
        // is refused as well.
        server.run("setblock world 501 65 502 OAK_SIGN");
        writeSign("lkshop", 501, 65, 502, "[Privat-Name]", "", "", "");
        assertTrue(server.log().contains("[lkshop] [Privat] ChestShop-Container koennen nicht privat gelockt werden."));
    }

    /** Joins a player without a character at (x 65 x-1) in the main world with a shield in hand. */
    private static void shieldHolder(String name, int x) {
        // The profession level is set by lkadmin, made operator in start(). The player ends at x
        // 65 x, one block off in x and z from the x+1 65 x+1 blocks that the tests lock.
        server.run("join " + name, "give " + name + " SHIELD", "as lkadmin pm admin setlevel " + name + " PROFESSION 10",
                "tp " + name + " world " + x + " 65 " + x);
    }

    /** The player writes the sign; returns the lines written. */
    private static List<String> writeSign(String player, int x, int y, int z, String... lines) {
        // The console's sign command takes the four lines joined with "|".
        String out = server.run("sign " + player + " " + x + " " + y + " " + z + " " + String.join("|", lines));
        // The reply is cut from the server's echo of the sign at these coordinates; if there is no
        // echo, indexOf gives -1 and substring throws.
        String written = out.substring(out.indexOf("[Server] Sign at world " + x + " " + y + " " + z + ": "));
        // Keeps only the text after ": " up to the first line break, then splits on " | ". The
        // limit -1 keeps trailing empty strings, so blank last lines still count as entries.
        return List.of(written.substring(written.indexOf(": ") + 2).split("\\R")[0].split(" \\| ", -1));
    }

    /** The trusted UUIDs stored for the lock at the block (block_protection.yml). */
    private static List<String> storedTrusted(int x, int y, int z) {
        // Reads the file from disk on each call, so it shows what the plugin has saved, not what
        // it holds in memory.
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(new File(server.dataFolder(), "block_protection.yml"));
        // Lock keys are scanned and matched on the stored x, y and z only; the world is not
        // compared.
        for (String key : stored.getConfigurationSection("locks").getKeys(false)) {
            String base = "locks." + key;
            if (stored.getInt(base + ".x") == x && stored.getInt(base + ".y") == y && stored.getInt(base + ".z") == z) {
                return stored.getStringList(base + ".trusted");
            }
        }
        // An empty list means no lock was found at these coordinates.
        return List.of();
    }

}
