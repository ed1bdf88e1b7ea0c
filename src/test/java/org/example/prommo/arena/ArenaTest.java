/*
 * Plays arena fights on one server started once for the class, whose two arena positions are set
 * through admin menu clicks before any test runs. Players queue, duel, spectate or join a
 * tournament through commands, and attack commands or tick counts bring fights to an end. The
 * checks read the transcript of messages and teleports, the stored win, loss, draw and Elo
 * figures, and live player state such as health and game mode. The first player in a normal queue
 * goes to position 1 and the second to position 2. Each test uses fresh names and quits them at
 * the end.
 */
package org.example.prommo.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arena jobs A1–A9 on one server whose arena an admin set in the admin menu (AD11): position 1 at
 * world 10 65 10, position 2 at world 20 65 10. Each test quits its players at the end, so the
 * tournament test finds only its own players online.
 */
class ArenaTest {

    /**
     * JUnit fills this static folder once, so all tests in the class share the same arena setup
     * and stored player stats.
     */
    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        // warden needs a character before the admin menu can be used, and is made an operator in
        // the next command.
        Players.createCharacter(server, "warden");
        // Slot 28 saves warden's current location as position 1 and slot 29 saves it as position
        // 2, so each teleport has to come before its click.
        String set = server.run("op warden",
                "tp warden world 10 65 10", "as warden pma", "click warden 28",
                "tp warden world 20 65 10", "as warden pma", "click warden 29",
                "close warden", "quit warden");
        // Only the second confirmation is checked, because position 2 is saved last.
        assertTrue(set.contains("[warden] Arena Position 2 gesetzt!"), set);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Quitting keeps these names out of later tests, above all the tournament, which counts the
     * players online.
     */
    private static void quit(String... names) {
        for (String name : names) {
            server.run("quit " + name);
        }
    }

    @Test
    void twoQueuedPlayersFightUntilOneFallsAndTheResultIsStored() {
        Players.createCharacters(server, "ana", "ben");
        // The sword lets a later check show that the loser keeps her gear.
        server.run("give ana DIAMOND_SWORD 1");
        String first = server.run("as ana pm arena");
        assertTrue(first.contains("[ana] You joined the arena queue. (1 waiting)"), first);

        String start = server.run("as ben mmarena");
        // The second join fills the normal queue and starts the fight at once. ana came first and
        // goes to position 1, and ben goes to position 2.
        assertTrue(start.contains("[ana] teleported to world 10.0 65.0 10.0"), start);
        assertTrue(start.contains("[ben] teleported to world 20.0 65.0 10.0"), start);
        assertTrue(start.contains("[ben] Fight! Your opponent: ana (best of 1)"), start);

        // A 5-point hit only registers, and the fight goes on.
        String hit = server.run("attack ben ana 5");
        assertTrue(hit.contains("ben hit #"), hit);
        // A 100-point hit ends the fight, and the loser is sent to the medieval world.
        String end = server.run("attack ben ana 100");
        assertTrue(end.contains("[ana] You lost the fight against ben."), end);
        assertTrue(end.contains("[ben] You won the fight against ana!"), end);
        assertTrue(end.contains("[ana] teleported to medieval"), end);

        // The loser keeps her gear and is healed.
        assertTrue(server.run("inv ana").contains("DIAMOND_SWORD x1"));
        assertTrue(server.server().getPlayerExact("ana").getHealth() > 0);
        // An unranked fight changes wins and losses but leaves both ratings at 1000.
        String stats = server.run("as ana pm arena stats", "as ben pm arena stats");
        assertTrue(stats.contains("[ana] Arena stats of ana: Wins 0 Losses 1 Draws 0 | Elo 1000"), stats);
        assertTrue(stats.contains("[ben] Arena stats of ben: Wins 1 Losses 0 Draws 0 | Elo 1000"), stats);
        quit("ana", "ben");
    }

    @Test
    void theQueueIsJoinedFromTheMenuAndLeftAgain() {
        Players.createCharacter(server, "cid");
        String menu = server.run("as cid pm");
        String joined = server.run("click cid " + Players.slotOf(menu, "Arena"));
        assertTrue(joined.contains("[cid] You joined the arena queue. (1 waiting)"), joined);

        // arenajoin is another way into the normal queue, which cid has already joined.
        String again = server.run("as cid arenajoin");
        assertTrue(again.contains("[cid] You are already in this queue."), again);
        // One queue at a time: joining the ranked queue leaves the normal one.
        String ranked = server.run("as cid pm arena ranked", "as cid pm arena leave");
        assertTrue(ranked.contains("[cid] You joined the ranked arena queue. (1 waiting)"), ranked);
        assertTrue(ranked.contains("[cid] You are not in this queue."), ranked);

        // The second leave is refused because cid already left the ranked queue with the first
        // one.
        String left = server.run("as cid pm arena ranked leave", "as cid pm arena ranked leave");
        assertTrue(left.contains("[cid] You left the ranked arena queue."), left);
        assertTrue(left.contains("[cid] You are not in this queue."), left);
        // An unknown subcommand such as jump prints the usage line.
        String usage = server.run("as cid pm arena jump");
        assertTrue(usage.contains("[cid] Usage: /pm arena <join|ranked|leave"), usage);
        quit("cid");
    }

    @Test
    void aRankedFightMovesEloFromTheLoserToTheWinner() {
        Players.createCharacters(server, "dora", "eli");
        server.run("as dora pm arena ranked");
        String start = server.run("as eli pm arena ranked");
        assertTrue(start.contains("[eli] Ranked fight! Your opponent: dora (best of 1)"), start);

        // dora attacks and wins. Between two ratings of 1000, the winner gains 16 and the loser
        // drops by the same 16.
        String end = server.run("attack dora eli 100");
        assertTrue(end.contains("[dora] Elo: 1016 (+16)"), end);
        assertTrue(end.contains("[eli] Elo: 984 (-16)"), end);
        // Another player's stats show the Elo stored after the fight.
        String info = server.run("as dora pm arena info eli");
        assertTrue(info.contains("[dora] Arena stats of eli: Wins 0 Losses 1 Draws 0 | Elo 984"), info);
        quit("dora", "eli");
    }

    @Test
    void statsOfAnotherPlayerNeedHisExactName() {
        Players.createCharacters(server, "fay", "gus");
        // info with a name shows that player's stats, and stat on its own shows the caller's.
        String stats = server.run("as fay pm arena info gus", "as fay pm arena stat");
        assertTrue(stats.contains("[fay] Arena stats of gus: Wins 0 Losses 0 Draws 0 | Elo 1000"), stats);
        assertTrue(stats.contains("[fay] Arena stats of fay: Wins 0 Losses 0 Draws 0 | Elo 1000"), stats);
        // gu is only the start of gus and finds nobody, because the name must match exactly.
        String unknown = server.run("as fay pm arena info gu");
        assertTrue(unknown.contains("[fay] Player not found."), unknown);
        quit("fay", "gus");
    }

    @Test
    void theLeaderboardRanksByElo() {
        Players.createCharacters(server, "hal", "ivy");
        // Two ranked duels won by hal: 1000 -> 1016 -> 1031 (the second win is worth less).
        for (int i = 0; i < 2; i++) {
            // Each round needs a fresh challenge and accept, and the ranked option makes the duel
            // count for Elo.
            server.run("as hal pm arena duel ivy ranked", "as ivy pm arena accept");
            assertTrue(server.run("attack hal ivy 100").contains("[hal] You won the fight against ivy!"));
        }
        String board = server.run("as ivy pm arena top");
        assertTrue(board.contains("[ivy] --- Arena leaderboard (Elo) ---"), board);
        assertTrue(board.contains("[ivy] #1 hal - 1031 (W 2 / L 0 / D 0)"), board);
        // ivy's line is matched without its rank. 969 is 2000 minus hal's 1031, since every point
        // hal gains is one ivy loses.
        assertTrue(board.contains(" ivy - 969 (W 0 / L 2 / D 0)"), board);
        quit("hal", "ivy");
    }

    @Test
    void aBestOfThreeDuelGoesToWhoWinsTwoRounds() {
        Players.createCharacters(server, "jon", "kim");
        // bestof3 sets the round count that appears in both the request and the fight start.
        String sent = server.run("as jon pm arena duel kim bestof3");
        assertTrue(sent.contains("[jon] Duel request sent to kim."), sent);
        assertTrue(sent.contains("[kim] jon challenges you to a duel (best of 3)."), sent);
        String start = server.run("as kim pm arena accept");
        assertTrue(start.contains("[kim] Fight! Your opponent: jon (best of 3)"), start);

        // A 100-point hit ends a round but not the fight until one side has two wins. The score
        // goes 0-1, then 1-1, and kim then takes the deciding third round.
        String round1 = server.run("attack jon kim 100");
        assertTrue(round1.contains("[kim] Round won by jon. Score: 0-1"), round1);
        String round2 = server.run("attack kim jon 100");
        assertTrue(round2.contains("[jon] Round won by kim. Score: 1-1"), round2);
        String round3 = server.run("attack kim jon 100");
        assertTrue(round3.contains("[kim] You won the fight against jon!"), round3);
        assertTrue(round3.contains("[jon] You lost the fight against kim."), round3);
        quit("jon", "kim");
    }

    @Test
    void duelRequestsCanBeDeclinedAndAreChecked() {
        Players.createCharacters(server, "lea", "max");
        // Each bad call gets its own message: no name, an unknown name, oneself, and max accepting
        // before any request exists. The bestof line without a number is sent too, but its reply
        // is not checked.
        String errors = server.run("as lea pm arena duel", "as lea pm arena duel nobody",
                "as lea pm arena duel lea", "as lea pm arena duel max bestof", "as max pm arena accept");
        assertTrue(errors.contains("[lea] Usage: /pm arena duel <player>"), errors);
        assertTrue(errors.contains("[lea] Player not found."), errors);
        assertTrue(errors.contains("[lea] You cannot duel yourself."), errors);
        assertTrue(errors.contains("[max] You have no pending duel request."), errors);

        server.run("as lea pm arena duel max ranked");
        // After a decline the request is gone, so the accept that follows finds nothing.
        String declined = server.run("as max pm arena decline", "as max pm arena accept");
        assertTrue(declined.contains("[max] You declined the duel request."), declined);
        assertTrue(declined.contains("[lea] max declined your duel request."), declined);
        assertTrue(declined.contains("[max] You have no pending duel request."), declined);
        quit("lea", "max");
    }

    @Test
    void aSpectatorWatchesAFighterAndIsSentBackAfterTheFight() {
        Players.createCharacters(server, "ned", "ola", "pia");
        // Where pia stands before spectating is where she must be sent back to.
        server.run("tp pia world 5 70 5");
        // Spectating someone who is not fighting, or giving no name at all, is refused.
        String notFighting = server.run("as pia pm arena spectate ned", "as pia pm arena spectate");
        assertTrue(notFighting.contains("[pia] ned is not fighting in the arena."), notFighting);
        assertTrue(notFighting.contains("[pia] Usage: /pm arena spectate <player|leave>"), notFighting);

        server.run("as ned pm arena", "as ola pm arena");
        String watching = server.run("as pia pm arena spectate ola");
        // ola joined second and fights at position 2 (20 65 10), and the spectator is placed two
        // blocks above that, at height 67.
        assertTrue(watching.contains("[pia] teleported to world 20.0 67.0 10.0"), watching);
        assertTrue(watching.contains("[pia] You are now watching ola."), watching);
        assertEquals(GameMode.SPECTATOR, server.server().getPlayerExact("pia").getGameMode());

        // The end of the fight sends pia back to 5 70 5 and out of spectator mode.
        String end = server.run("attack ned ola 100");
        assertTrue(end.contains("[pia] teleported to world 5.0 70.0 5.0"), end);
        assertTrue(end.contains("[pia] You stopped spectating."), end);
        assertNotEquals(GameMode.SPECTATOR, server.server().getPlayerExact("pia").getGameMode());
        quit("ned", "ola", "pia");
    }

    @Test
    void aTournamentRunsKnockOutRoundsToOneWinner() {
        Players.createCharacters(server, "quin", "rex", "sam");
        // Managing tournaments needs operator rights, which rex lacks and quin is given next.
        String refused = server.run("as rex pm arena tournament start 3");
        assertTrue(refused.contains("[rex] You are not allowed to manage arena tournaments."), refused);
        server.run("op quin");
        // With only this test's three players online, 9 entrants are too many, and begin only
        // prints the usage.
        String checked = server.run("as quin pm arena tournament start 9", "as quin pm arena tournament begin");
        assertTrue(checked.contains("[quin] Not enough players are online for this tournament."), checked);
        assertTrue(checked.contains("[quin] Usage: /pm arena tournament start <players>"), checked);

        // Of the three entrants, quin and rex are paired and sam is left over.
        String started = server.run("as quin pm arena tournament start 3");
        assertTrue(started.contains("[sam] An arena tournament with 3 players has started!"), started);
        assertTrue(started.contains("[sam] Tournament match: quin vs rex"), started);
        // rex beats quin, and the 60 ticks that follow let the tournament move on to its next
        // round.
        server.run("attack rex quin 100");
        // sam, the odd one out, goes on without a fight and meets rex in round 2.
        String round2 = server.run("tick 60");
        assertTrue(round2.contains("[quin] sam advances to the next round."), round2);
        assertTrue(round2.contains("[quin] Tournament round 2 begins."), round2);
        assertTrue(round2.contains("[quin] Tournament match: rex vs sam"), round2);
        // sam beats rex, and after another 60 ticks the tournament names its single winner.
        server.run("attack sam rex 100");
        String winner = server.run("tick 60");
        assertTrue(winner.contains("[quin] sam has won the arena tournament!"), winner);
        quit("quin", "rex", "sam");
    }

    @Test
    void aFighterWhoLeavesLosesAndGetsHisInventoryBackOnTheNextJoin() {
        Players.createCharacters(server, "tom", "uma");
        // The bow is in tom's inventory when the fight starts, so it is part of the snapshot.
        server.run("give tom BOW 1", "as tom pm arena", "as uma pm arena");
        // Changed during the fight; the snapshot from before it is what comes back.
        server.run("give tom DIRT 5");
        // Quitting mid-fight counts as a loss for tom and a win for uma.
        String left = server.run("quit tom");
        assertTrue(left.contains("[uma] tom left the arena."), left);
        assertTrue(left.contains("[uma] You won the fight against tom!"), left);

        // The two ticks after rejoining give the restore its turn to run.
        String back = server.run("join tom", "tick 2");
        assertTrue(back.contains("[tom] Your inventory from an unfinished arena fight has been given back."), back);
        String inv = server.run("inv tom");
        assertTrue(inv.contains("BOW x1") && !inv.contains("DIRT"), inv);
        assertTrue(server.run("as tom pm arena stats").contains("Wins 0 Losses 1 Draws 0"));
        // Given back once only.
        String again = server.run("quit tom", "join tom", "tick 2");
        assertFalse(again.contains("given back"), again);
        quit("tom", "uma");
    }

    @Test
    void aFightThatRunsOutOfTimeIsADraw() {
        Players.createCharacters(server, "vic", "wes");
        // The 5-point hit ends nothing, so the fight can only end when time runs out.
        server.run("as vic pm arena", "as wes pm arena", "attack vic wes 5");
        // 6000 ticks carry the fight past its time limit, ending it as a draw for both fighters.
        String end = server.run("tick 6000");
        assertTrue(end.contains("[vic] The fight against wes ended in a draw."), end);
        assertTrue(end.contains("[wes] The fight against vic ended in a draw."), end);
        assertTrue(server.run("as wes pm arena stats").contains("Wins 0 Losses 0 Draws 1"));
        quit("vic", "wes");
    }

    @Test
    void withoutBothArenaPositionsNobodyCanQueueOrChallenge() {
        Players.createCharacters(server, "xan", "yul");
        // The stored position is kept so it can be put back. The finally block restores it even
        // when an assertion fails, so later tests still find a complete arena.
        Location pos2 = server.plugin().getConfig().getLocation("arena.pos2");
        server.plugin().getConfig().set("arena.pos2", null);
        try {
            // With position 2 missing, both queueing and challenging are refused, and no duel
            // request goes out.
            String refused = server.run("as xan pm arena", "as xan pm arena duel yul");
            assertTrue(refused.contains("[xan] The arena is not set up yet"), refused);
            assertFalse(refused.contains("Duel request sent"), refused);
        } finally {
            server.plugin().getConfig().set("arena.pos2", pos2);
        }
        quit("xan", "yul");
    }
}
