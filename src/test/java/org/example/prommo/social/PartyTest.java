/*
 * Checks party commands on one shared test server: forming a party by create, invite and join,
 * leaving, leadership passing on, party chat, and refused or malformed commands. partyOf reads
 * membership straight from the plugin's PartyManager, so tests verify the state behind the printed
 * messages. Every test uses its own players.
 */
package org.example.prommo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import org.example.prommo.party.PartyManager;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P1 party create / invite / join / leave, P2 party chat. */
class PartyTest {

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

    private static Set<UUID> partyOf(String name) {
        // getParty returns null for a player in no party; that case maps to an empty set so tests
        // can compare it with Set.of().
        PartyManager.Party party = server.plugin().getPartyManager().getParty(Players.uniqueId(server, name));
        return party == null ? Set.of() : party.getMembers();
    }

    @Test
    void createInviteJoinAndLeave() {
        Players.joinAndCloseCharacterMenu(server, "alpha", "bravo");
        String out = server.run("as alpha pm party create", "as alpha pm party invite bravo", "as bravo pm party join");
        assertTrue(out.contains("[alpha] Party created."), out);
        assertTrue(out.contains("[bravo] alpha invited you to a party."), out);
        assertTrue(out.contains("[alpha] bravo joined the party."), out);
        // Both alpha and bravo are members after the join.
        assertEquals(2, partyOf("alpha").size());

        out = server.run("as bravo pm party leave");
        assertTrue(out.contains("[alpha] bravo left the party."), out);
        assertTrue(out.contains("[bravo] You left the party."), out);
        // After leaving, bravo belongs to no party.
        assertEquals(Set.of(), partyOf("bravo"));
    }

    @Test
    void theLeaderLeavingHandsThePartyToAMemberWhoCanInvite() {
        Players.joinAndCloseCharacterMenu(server, "jana", "kai", "lou");
        // jana creates the party and then leaves, so kai, the only member left, takes over.
        server.run("as jana pm party create", "as jana pm party invite kai", "as kai pm party join", "as jana pm party leave");
        // Only a leader can invite, as the next test shows, so lou's successful join proves that
        // kai became leader.
        String out = server.run("as kai pm party invite lou", "as lou pm party join");
        assertTrue(out.contains("[kai] lou joined the party."), out);
        // The party holds exactly kai and lou; jana is gone.
        assertEquals(Set.of(Players.uniqueId(server, "kai"), Players.uniqueId(server, "lou")), partyOf("kai"));
    }

    @Test
    void chatReachesEveryMemberAndNoOneElse() {
        Players.joinAndCloseCharacterMenu(server, "carol", "dave", "erin");
        server.run("as carol pm party create", "as carol pm party invite dave", "as dave pm party join");
        String out = server.run("as dave pm party chat meet at the gate");
        assertTrue(out.contains("[carol] [Party] dave: meet at the gate"), out);
        // The sender receives the message too.
        assertTrue(out.contains("[dave] [Party] dave: meet at the gate"), out);
        assertFalse(out.contains("[erin]"), out);
        // Outside a party the chat goes nowhere.
        assertFalse(server.run("as erin pm party chat hello").contains("[Party]"));
    }

    @Test
    void onlyTheLeaderInvitesAndOnlyAnInviteLetsOneJoin() {
        Players.joinAndCloseCharacterMenu(server, "frank", "gina", "hugo");
        server.run("as frank pm party create", "as frank pm party invite gina", "as gina pm party join");
        // A member who is not the leader cannot invite; without an invite, join does nothing.
        String out = server.run("as gina pm party invite hugo", "as hugo pm party join");
        // No line addressed to hugo means he was neither invited nor added.
        assertFalse(out.contains("[hugo]"), out);
        assertEquals(Set.of(), partyOf("hugo"));
        // Creating a second party while in one is refused silently, and so is joining another.
        assertFalse(server.run("as gina pm party create").contains("Party created"));
        // hugo's own party works, but gina's join is refused because she is already in frank's
        // party.
        server.run("as hugo pm party create", "as hugo pm party invite gina", "as gina pm party join");
        assertEquals(Set.of(Players.uniqueId(server, "hugo")), partyOf("hugo"));
        // gina's party is still frank's, with two members.
        assertEquals(2, partyOf("gina").size());
    }

    @Test
    void missingOrUnknownArgumentsShowUsage() {
        Players.joinAndCloseCharacterMenu(server, "ivan");
        // Covers no subcommand, invite without a name, invite of an unknown player, and chat
        // without a message.
        String out = server.run("as ivan pm party", "as ivan pm party invite", "as ivan pm party invite nobody",
                "as ivan pm party chat");
        assertTrue(out.contains("[ivan] Usage: /pm party <create|invite|join|leave|chat>"), out);
        assertTrue(out.contains("[ivan] That player is not online."), out);
        assertTrue(out.contains("[ivan] Usage: /pm party chat <message>"), out);
        // The main menu's party button shows the same usage.
        server.run("as ivan pm");
        // Slot 25 of the main menu opened just before is the party button.
        assertTrue(server.run("click ivan 25").contains("[ivan] Usage: /pm party"));
    }
}
