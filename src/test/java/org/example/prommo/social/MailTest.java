/*
 * Checks the /pm mail commands between players on one shared test server: sending, listing,
 * reading, deleting, clearing and the per-player limit. Tests send mail as one player, read the
 * inbox text as another, and use idOf to pull a mail id out of that text for later read or delete
 * commands. storedFor reads the mail storage directly, so tests confirm what the commands
 * persisted and not only what they printed. Each test uses distinct players because mail stays
 * stored for the life of the class.
 */
package org.example.prommo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.example.prommo.storage.StorageModels;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P11 inbox, P12 send, P13 read, P14 delete / clear. */
class MailTest {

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

    /** The id the inbox shows for the mail whose preview starts with {@code text}. */
    private static long idOf(String inbox, String text) {
        // Matches lines such as "#12 [new] bob: hello". The digits after # become the id, the
        // bracketed tag may be any lower-case word, and the preview text is quoted so its
        // characters match literally.
        Matcher m = Pattern.compile("#(\\d+) \\[[a-z]+\\] \\w+: " + Pattern.quote(text)).matcher(inbox);
        // Fails the test with the inbox text when no line matches, before group(1) is read.
        assertTrue(m.find(), inbox);
        return Long.parseLong(m.group(1));
    }

    private static List<StorageModels.PersistedMail> storedFor(String name) throws Exception {
        UUID id = Players.uniqueId(server, name);
        // Loads every stored mail and keeps only those addressed to the player's UUID, so mail the
        // player sent is not counted.
        return server.storage().loadAllMailEntries().stream().filter(m -> m.toUuid().equals(id)).toList();
    }

    @Test
    void inboxStartsEmptyAndOpensFromTheMainMenu() {
        Players.joinAndCloseCharacterMenu(server, "ada", "bob");
        String out = server.run("as ada pm mail");
        assertTrue(out.contains("[ada] Mailbox: 0 mails, 0 unread"), out);
        assertTrue(out.contains("[ada] Your mailbox is empty."), out);

        server.run("as bob pm mail send ada hello", "as ada pm");
        // Slot 22 of the main menu opened just before is the mailbox button.
        out = server.run("click ada 22");
        assertTrue(out.contains("[ada] Mailbox: 1 mails, 1 unread"), out);
        assertTrue(out.contains("[ada] #") && out.contains("[new] bob: hello"), out);
    }

    @Test
    void sentMailIsStoredAndListedNewestFirstWithShortPreviews() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "cid", "deb", "eve");
        String longText = "Meet me at the north gate after the market closes, bring the old map too";
        // Both commands run in one call; cid sends first, so eve's mail is the newer one.
        String out = server.run("as cid pm mail send deb bring rope", "as eve pm mail send deb " + longText);
        assertTrue(out.contains("[cid] Mail sent."), out);
        assertTrue(out.contains("[eve] Mail sent."), out);

        String inbox = server.run("as deb pm mail list");
        assertTrue(inbox.contains("[deb] Mailbox: 2 mails, 2 unread"), inbox);
        // Newest first: eve's mail, sent second, is listed above cid's.
        assertTrue(inbox.indexOf("eve: ") < inbox.indexOf("cid: "), inbox);
        // Long previews are cut to their first 57 characters plus "...", while storage keeps the
        // full text, as checked below.
        assertTrue(inbox.contains("[new] eve: " + longText.substring(0, 57) + "...\n"), inbox);
        List<StorageModels.PersistedMail> stored = storedFor("deb");
        assertEquals(2, stored.size());
        assertTrue(stored.stream().anyMatch(m -> m.fromName().equals("eve") && m.message().equals(longText)));
        assertTrue(stored.stream().anyMatch(m -> m.fromName().equals("cid") && m.message().equals("bring rope")));
    }

    @Test
    void readingShowsTheWholeMailAndMarksItRead() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "fred", "gail");
        server.run("as fred pm mail send gail the key is under the mat", "as fred pm mail send gail second note");
        long id = idOf(server.run("as gail pm mail"), "the key");
        // Reading uses the id shown in the inbox and prints the full text rather than the preview.
        String out = server.run("as gail pm mail read " + id);
        assertTrue(out.contains("[gail] Mail #" + id + " from fred:"), out);
        assertTrue(out.contains("[gail] the key is under the mat"), out);

        String inbox = server.run("as gail pm mail");
        assertTrue(inbox.contains("[gail] Mailbox: 2 mails, 1 unread"), inbox);
        assertTrue(inbox.contains("#" + id + " [read] fred: the key"), inbox);
        // readAt becomes positive once the mail is read, and the unread count drops from 2 to 1.
        assertTrue(storedFor("gail").stream().anyMatch(m -> m.id() == id && m.readAt() > 0));
    }

    @Test
    void deleteRemovesOneMailAndClearRemovesTheRest() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "hans", "inga");
        server.run("as hans pm mail send inga first", "as hans pm mail send inga second", "as hans pm mail send inga third");
        long id = idOf(server.run("as inga pm mail"), "second");
        // The second command uses the del alias on the id already deleted and gets "Mail not
        // found.", so only one mail goes: 3 − 1 = 2 stored.
        String out = server.run("as inga pm mail delete " + id, "as inga pm mail del " + id);
        assertTrue(out.contains("[inga] Mail #" + id + " deleted."), out);
        assertTrue(out.contains("[inga] Mail not found."), out);
        assertEquals(2, storedFor("inga").size());

        out = server.run("as inga pm mail clear", "as inga pm mail");
        // Clear removes the two mails left after the delete and reports that count.
        assertTrue(out.contains("[inga] Deleted 2 mails."), out);
        assertTrue(out.contains("[inga] Mailbox: 0 mails, 0 unread"), out);
        assertEquals(0, storedFor("inga").size());
    }

    @Test
    void aFullMailboxDropsItsOldestMail() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "jan", "kim");
        // The limit is set on the live config for this test only; the finally block resets it so
        // other tests sharing the server use the default.
        server.plugin().getConfig().set("mail.max-per-player", 2);
        try {
            server.run("as jan pm mail send kim one", "as jan pm mail send kim two", "as jan pm mail send kim three");
        } finally {
            server.plugin().getConfig().set("mail.max-per-player", null);
        }
        String inbox = server.run("as kim pm mail");
        assertTrue(inbox.contains("[kim] Mailbox: 2 mails, 2 unread"), inbox);
        // With a limit of 2, the third mail pushes out the oldest one, "one", leaving "two" and
        // "three".
        assertFalse(inbox.contains("jan: one"), inbox);
        assertEquals(2, storedFor("kim").size());
    }

    @Test
    void badIdsOfflineRecipientsAndOtherPlayersMailAreRefused() {
        Players.joinAndCloseCharacterMenu(server, "lou", "max");
        server.run("as lou pm mail send max private words");
        long id = idOf(server.run("as max pm mail"), "private");
        // Covers send with no recipient or no message, an offline recipient, read with no id or a
        // non-numeric id, reading and deleting max's mail by its real id, and an unknown
        // subcommand.
        String out = server.run("as lou pm mail send", "as lou pm mail send max", "as lou pm mail send nobody hi",
                "as lou pm mail read", "as lou pm mail read abc", "as lou pm mail read " + id,
                "as lou pm mail delete 0", "as lou pm mail delete " + id, "as lou pm mail archive");
        assertTrue(out.contains("[lou] Usage: /pm mail send <player> <message>"), out);
        assertTrue(out.contains("[lou] That player is not online."), out);
        assertTrue(out.contains("[lou] Usage: /pm mail read <id>"), out);
        assertTrue(out.contains("[lou] Usage: /pm mail delete <id>"), out);
        // lou's read and delete of max's mail report "not found" and never print its text.
        assertTrue(out.contains("[lou] Mail not found."), out);
        assertTrue(out.contains("[lou] Usage: /pm mail <list|send|read|delete|clear>"), out);
        assertFalse(out.contains("private words"), out);
        // max still has one unread mail, so lou's attempts neither deleted it nor marked it read.
        assertTrue(server.run("as max pm mail").contains("[max] Mailbox: 1 mails, 1 unread"));
    }
}
