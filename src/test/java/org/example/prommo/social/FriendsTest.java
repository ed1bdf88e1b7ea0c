/*
 * Exercises the friends feature against one TestServer shared by every test in the class, driving
 * players with text commands and menu clicks. Tests read the results back from the player-prefixed
 * output and from the storage layer's friendship, request, block, nickname and teleport-preference
 * tables. befriend makes two players friends through a request and its acceptance. stored picks
 * one player's set out of a table keyed by player UUID. Every test uses player names no other test
 * here uses, because server state carries over between tests.
 */
package org.example.prommo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P3–P9: friend requests, overview, removal, blocking, nicknames, teleport and messages. */
class FriendsTest {

    /**
     * One temporary directory holds the files of the single shared server.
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

    /** Makes the two players friends through a request and its acceptance. */
    private static void befriend(String sender, String receiver) {
        // The request must be sent before it can be accepted, so both commands go into one run
        // call in this order.
        server.run("as " + sender + " pm friends add " + receiver, "as " + receiver + " pm friends accept " + sender);
    }

    private static Set<UUID> stored(Map<UUID, Set<UUID>> rows, String key) {
        // Players with no stored rows give an empty set, so tests can assert removal with
        // Set.of().
        return rows.getOrDefault(Players.uniqueId(server, key), Set.of());
    }

    @Test
    void requestsAreAcceptedOrDeclinedAndStored() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "anna", "bert", "cleo");
        // "request" is accepted as another name for "add".
        String out = server.run("as anna pm friends add bert", "as cleo pm friends request bert");
        assertTrue(out.contains("[bert] anna sent you a friend request."), out);
        assertTrue(out.contains("[cleo] Friend request sent to bert."), out);
        // Requests are stored under the receiver's UUID, so both senders appear in bert's set.
        assertEquals(Set.of(Players.uniqueId(server, "anna"), Players.uniqueId(server, "cleo")),
                stored(server.storage().loadAllFriendRequests(), "bert"));

        out = server.run("as bert pm friends accept anna", "as bert pm friends decline cleo");
        assertTrue(out.contains("[anna] You are now friends with bert."), out);
        // An accepted friendship is stored in both directions.
        assertEquals(Set.of(Players.uniqueId(server, "bert")), stored(server.storage().loadAllFriendships(), "anna"));
        assertEquals(Set.of(Players.uniqueId(server, "anna")), stored(server.storage().loadAllFriendships(), "bert"));
        assertEquals(Set.of(), stored(server.storage().loadAllFriendships(), "cleo"));
        // Both accepting and declining remove the request, so bert's pending set ends empty.
        assertEquals(Set.of(), stored(server.storage().loadAllFriendRequests(), "bert"));
    }

    @Test
    void friendsMenuAcceptsARequestOnLeftClickAndDeclinesOnRightClick() throws Exception {
        Players.createCharacters(server, "dora", "emil", "fynn");
        server.run("as emil pm friends add dora", "as fynn pm friends add dora", "as dora pm");
        // Slot 24 of the main menu opens the 54-slot friends menu.
        String menu = server.run("click dora 24");
        assertTrue(menu.contains("[dora] opened \"Friends\" (54)"), menu);

        // A left click on a request head accepts it.
        menu = server.run("click dora " + Players.slotOf(menu, "emil"));
        assertTrue(menu.contains("[emil] You are now friends with dora."), menu);
        // The "right" suffix makes a right click, which declines the request.
        menu = server.run("click dora " + Players.slotOf(menu, "fynn") + " right");
        // The new friend emil now has a head in slot 9, and fynn's declined request is gone.
        assertTrue(menu.contains("9 PLAYER_HEAD x1 \"emil\""), menu);
        assertFalse(menu.contains("\"fynn\""), menu);
        assertEquals(Set.of(Players.uniqueId(server, "emil")), stored(server.storage().loadAllFriendships(), "dora"));
        assertEquals(Set.of(), stored(server.storage().loadAllFriendRequests(), "dora"));
    }

    @Test
    void overviewShowsCountOnlineAndOfflineFriendsAndRequests() {
        Players.joinAndCloseCharacterMenu(server, "gwen", "hank", "iris", "jack");
        befriend("gwen", "hank");
        befriend("gwen", "iris");
        // iris quits so that she counts as offline, and jack leaves a pending request.
        server.run("quit iris", "as jack pm friends add gwen");

        assertTrue(server.run("as gwen pm friends").contains("[gwen] You have 2 friends."));
        String list = server.run("as gwen pm friends list");
        assertTrue(list.contains("[gwen] Friends: 2"), list);
        // The list marks online friends with ●, offline friends with ○ and pending requests with
        // ⏳.
        assertTrue(list.contains("[gwen]  ● hank"), list);
        assertTrue(list.contains("[gwen]  ○ iris"), list);
        assertTrue(list.contains("[gwen] Open friend requests:"), list);
        assertTrue(list.contains("[gwen]  ⏳ jack"), list);
        String info = server.run("as gwen pm friends info");
        // The header counts all friends and those online: two friends, one online (hank).
        assertTrue(info.contains("[gwen] === Freunde (2/1 online) ==="), info);
        assertTrue(info.contains("[gwen]    Welt: world"), info);

        server.run("as gwen pm");
        String menu = server.run("click gwen 24");
        // In the menu, slot 0 is a header head, and pending requests such as jack's sit in slot
        // 46.
        assertTrue(menu.contains("0 PLAYER_HEAD x1 \"Friends\""), menu);
        assertTrue(menu.contains("PLAYER_HEAD x1 \"hank\""), menu);
        assertTrue(menu.contains("PLAYER_HEAD x1 \"iris\""), menu);
        assertTrue(menu.contains("46 PLAYER_HEAD x1 \"jack\""), menu);
    }

    @Test
    void removeByCommandOrByRightClickingAnOnlineFriendsHead() throws Exception {
        Players.createCharacters(server, "kurt", "lena", "mila");
        befriend("kurt", "lena");
        befriend("kurt", "mila");
        assertTrue(server.run("as kurt pm friends remove lena").contains("[kurt] Friend removed."));
        assertEquals(Set.of(Players.uniqueId(server, "mila")), stored(server.storage().loadAllFriendships(), "kurt"));
        // Removing a friend drops the link on both sides.
        assertEquals(Set.of(), stored(server.storage().loadAllFriendships(), "lena"));

        server.run("as kurt pm");
        String menu = server.run("click kurt 24");
        // A left click on an online friend's head keeps the head in the menu; only the right click
        // removes the friend.
        menu = server.run("click kurt " + Players.slotOf(menu, "mila"));
        assertTrue(menu.contains("\"mila\""), menu);
        menu = server.run("click kurt " + Players.slotOf(menu, "mila") + " right");
        assertFalse(menu.contains("\"mila\""), menu);
        assertEquals(Set.of(), stored(server.storage().loadAllFriendships(), "kurt"));
        // The menu removal also drops both stored directions.
        assertEquals(Set.of(), stored(server.storage().loadAllFriendships(), "mila"));
    }

    @Test
    void blockEndsTheFriendshipAndRefusesRequestsUntilUnblocked() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "nina", "otto");
        befriend("nina", "otto");
        String out = server.run("as nina pm friends block otto", "as otto pm friends add nina");
        assertTrue(out.contains("[nina] You blocked otto."), out);
        // Blocking ends the friendship, and the blocked player's new requests are refused.
        assertTrue(out.contains("[otto] This player does not accept requests from you."), out);
        assertEquals(Set.of(Players.uniqueId(server, "otto")), stored(server.storage().loadAllFriendBlocks(), "nina"));
        assertEquals(Set.of(), stored(server.storage().loadAllFriendships(), "nina"));
        // Blocked players appear in the list with ✕.
        assertTrue(server.run("as nina pm friends list").contains("[nina]  ✕ otto"));

        out = server.run("as nina pm friends unblock otto", "as otto pm friends add nina");
        assertTrue(out.contains("[nina] Player unblocked."), out);
        // After unblocking, the same request goes through again.
        assertTrue(out.contains("[nina] otto sent you a friend request."), out);
        assertEquals(Set.of(), stored(server.storage().loadAllFriendBlocks(), "nina"));
    }

    @Test
    void offlineFriendIsRemovedAndOfflineBlockedPlayerUnblockedByName() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "zack", "zoe", "zeno");
        befriend("zack", "zoe");
        server.run("as zack pm friends block zeno", "quit zoe", "quit zeno");
        // Both remove and unblock resolve names of players who are offline.
        String out = server.run("as zack pm friends remove zoe", "as zack pm friends unblock zeno");
        assertTrue(out.contains("[zack] Friend removed."), out);
        assertTrue(out.contains("[zack] Player unblocked."), out);
        assertEquals(Set.of(), stored(server.storage().loadAllFriendships(), "zack"));
        assertEquals(Set.of(), stored(server.storage().loadAllFriendBlocks(), "zack"));
    }

    @Test
    void nicknameShowsInTheDetailedListUntilCleared() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "paul", "quin");
        befriend("paul", "quin");
        String out = server.run("as paul pm friends nick quin Old Friend", "as paul pm friends info");
        assertTrue(out.contains("[paul] Spitzname gesetzt: Old Friend"), out);
        assertTrue(out.contains("[paul] ● Old Friend (quin)"), out);
        // Nicknames are stored under "<friend UUID>_<owner UUID>". Here quin's UUID comes first
        // because paul gives quin the nickname.
        String nicknameKey = Players.uniqueId(server, "quin") + "_" + Players.uniqueId(server, "paul");
        assertEquals("Old Friend", server.storage().loadAllFriendNicknames().get(nicknameKey));

        // The nickname command without text clears the stored nickname, and the info view shows
        // the plain name again.
        out = server.run("as paul pm friends nickname quin", "as paul pm friends info");
        assertTrue(out.contains("[paul] Spitzname entfernt."), out);
        assertTrue(out.contains("[paul] ● quin"), out);
        assertFalse(server.storage().loadAllFriendNicknames().containsKey(nicknameKey));
    }

    @Test
    void teleportGoesNextToTheFriendThenCoolsDownAndCanBeSwitchedOff() throws Exception {
        Players.joinAndCloseCharacterMenu(server, "rita", "sven", "rolf");
        befriend("rita", "sven");
        server.run("tp sven world 100 64 -40", "tp rolf world -20 64 9");
        // rolf is not a friend, so no teleport happens.
        String out = server.run("as rita pm friends tp rolf");
        assertTrue(out.contains("[rita] Dieser Spieler ist nicht dein Freund."), out);
        assertFalse(out.contains("[rita] teleported"), out);
        out = server.run("as rita pm friends tp sven");
        // The teleport lands one block beside the friend: x 100 becomes 101.
        assertTrue(out.contains("[rita] teleported to world 101.0 64.0 -40.0"), out);
        assertTrue(out.contains("[sven] rita hat sich zu dir teleportiert."), out);
        // A second teleport at once hits the cooldown; "teleport" is another name for "tp".
        assertTrue(server.run("as rita pm friends teleport sven").contains("[rita] Cooldown: "));

        // After sven turns friend teleport off, his own teleport to rita is refused as well, and
        // the preference is stored as FALSE.
        out = server.run("as sven pm friends toggleTp", "as sven pm friends tp rita");
        assertTrue(out.contains("[sven] Freund-Teleport: AUS"), out);
        assertTrue(out.contains("[sven] Du hast Freund-Teleport deaktiviert."), out);
        assertFalse(out.contains("[sven] teleported"), out);
        assertEquals(Boolean.FALSE, server.storage().loadFriendTeleportPreferences().get(Players.uniqueId(server, "sven")));
    }

    @Test
    void messageReachesTheNamedFriendButNoOneElse() {
        Players.joinAndCloseCharacterMenu(server, "tara", "udo", "vera", "wim");
        befriend("tara", "udo");
        befriend("tara", "vera");
        // The message reaches only the named friend; other friends and strangers see nothing.
        String out = server.run("as tara pm friends msg udo see you at noon");
        assertTrue(out.contains("[udo] [Freund] tara: see you at noon"), out);
        assertFalse(out.contains("[vera]"), out);
        assertFalse(out.contains("[wim]"), out);
        // Non-friends are refused and receive no message; an unknown name gives "Player not
        // found".
        out = server.run("as tara pm friends msg wim hello");
        assertTrue(out.contains("[tara] Dieser Spieler ist nicht dein Freund."), out);
        assertFalse(out.contains("[Freund] tara: hello"), out);
        assertTrue(server.run("as tara pm friends message nobody hi").contains("[tara] Player not found."));
    }

    @Test
    void missingArgumentsUnknownPlayersAndRepeatsAreRefused() {
        Players.joinAndCloseCharacterMenu(server, "xena", "yuri");
        // All five commands go into one run call, and each error is then looked up in the combined
        // output.
        String out = server.run("as xena pm friends add", "as xena pm friends add nobody",
                "as xena pm friends accept yuri", "as xena pm friends unblock", "as xena pm friends bogus");
        assertTrue(out.contains("[xena] Usage: /pm friends add <player>"), out);
        assertTrue(out.contains("[xena] Player not found."), out);
        assertTrue(out.contains("[xena] There is no friend request from that player."), out);
        assertTrue(out.contains("[xena] Usage: /pm friends unblock <player>"), out);
        assertTrue(out.contains("[xena] Usage: /pm friends <add|accept|decline|remove|block|unblock|list|nick|tp|msg|info>"), out);

        // A repeated request is refused, and so is a request between players who are already
        // friends.
        out = server.run("as xena pm friends add yuri", "as xena pm friends add yuri");
        assertTrue(out.contains("[xena] You have already sent a request to this player."), out);
        out = server.run("as yuri pm friends accept xena", "as yuri pm friends add xena");
        assertTrue(out.contains("[yuri] You are already friends."), out);
    }
}
