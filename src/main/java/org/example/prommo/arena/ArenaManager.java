package org.example.prommo.arena;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.storage.Storage;

/**
 * One-on-one fights in the arena an admin marks with {@code arena.pos1}/{@code arena.pos2}: a normal
 * and a ranked queue, duel challenges over best-of-N rounds, spectators and knock-out tournaments.
 * The arena holds one fight at a time; everyone else waits for it. Fighters keep their own gear: it
 * is saved as a snapshot before the fight and given back after it, and a player who leaves
 * mid-fight gets it back on the next join.
 */
public class ArenaManager extends AbstractPrommoManager implements Listener {

    /** Pause between the end of one fight and the start of the next, so results can be read. */
    private static final long NEXT_FIGHT_DELAY_TICKS = 60L;
    /**
     * How long a challenge can be accepted after it is sent. The target is also told this number
     * of seconds.
     */
    private static final long DUEL_TIMEOUT_SECONDS = 60L;
    /** After this the fight ends: the player ahead on rounds wins, level scores draw. */
    private static final long MATCH_TIME_LIMIT_TICKS = 300 * 20L;
    /**
     * At most this many points change hands in one ranked fight. Between equal ratings a win moves
     * 16.
     */
    private static final double ELO_K_FACTOR = 32.0;

    /**
     * Oldest first; the two oldest entries are paired. A player is in at most one of the two
     * queues.
     */
    private final List<UUID> queue = new ArrayList<>();
    private final List<UUID> rankedQueue = new ArrayList<>();
    /** Challenges keyed by the challenged player; a newer challenge replaces an older one. */
    private final Map<UUID, DuelRequest> duelRequests = new HashMap<>();
    /**
     * Keyed by the spectator, holding where they stood and their game mode before they first
     * watched.
     */
    private final Map<UUID, SpectatorState> spectators = new HashMap<>();
    /**
     * The one fight in the arena, null while it is free. finishMatch compares against it by
     * identity, so a call for a match that already ended does nothing.
     */
    private Match currentMatch;
    /**
     * Non-null while a knock-out runs. While it is set, duels cannot be accepted and the queues
     * wait.
     */
    private Tournament tournament;

    /**
     * expiresAtMs is wall-clock time in milliseconds.
     */
    private record DuelRequest(UUID challenger, boolean ranked, int bestOf, long expiresAtMs) {}

    private record SpectatorState(Location previousLocation, GameMode previousMode) {}

    /**
     * change is signed; the two fighters of one fight always get opposite values.
     */
    private record EloChange(int change, int newElo) {}

    /**
     * first is placed at arena.pos1 and second at arena.pos2. Every map is keyed by the two
     * fighter ids only.
     */
    private static final class Match {
        final UUID first;
        final UUID second;
        final boolean ranked;
        final int bestOf;
        final boolean forTournament;
        final Location firstPosition;
        final Location secondPosition;
        /**
         * Kept so messages can still name a fighter who has gone offline.
         */
        final Map<UUID, String> names = new HashMap<>();
        /**
         * Where each fighter stood before the fight; both are sent back there at the end.
         */
        final Map<UUID, Location> returnLocations = new HashMap<>();
        /**
         * In-memory copies of the same inventories that are written to storage at the start.
         */
        final Map<UUID, ItemStack[]> snapshots = new HashMap<>();
        /**
         * A fighter with no round won has no entry; winsOf reads that as 0.
         */
        final Map<UUID, Integer> roundWins = new HashMap<>();
        /**
         * Cancelled when the match finishes in any way.
         */
        BukkitTask timeLimitTask;

        Match(UUID first, UUID second, boolean ranked, int bestOf, boolean forTournament,
                Location firstPosition, Location secondPosition) {
            this.first = first;
            this.second = second;
            this.ranked = ranked;
            this.bestOf = bestOf;
            this.forTournament = forTournament;
            this.firstPosition = firstPosition;
            this.secondPosition = secondPosition;
        }

        boolean involves(UUID playerId) {
            return first.equals(playerId) || second.equals(playerId);
        }

        /**
         * Any id that is not first gives first, so callers pass only a fighter of this match.
         */
        UUID opponentOf(UUID playerId) {
            return first.equals(playerId) ? second : first;
        }

        int winsOf(UUID playerId) {
            return roundWins.getOrDefault(playerId, 0);
        }
    }

    private static final class Tournament {
        /** Entrants of the current round who have not fought yet, in bracket order. */
        final Deque<UUID> pending = new ArrayDeque<>();
        /** Winners of the current round; they make up the next round. */
        final List<UUID> advanced = new ArrayList<>();
        /**
         * Counts up each time the winners of a round refill pending.
         */
        int round = 1;
    }

    public ArenaManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void joinQueue(Player player) {
        join(player, false);
    }

    public void leaveQueue(Player player) {
        leave(player, false);
    }

    public void joinRankedQueue(Player player) {
        join(player, true);
    }

    public void leaveRankedQueue(Player player) {
        leave(player, true);
    }

    /**
     * Both queues need the arena positions to be set. A join that makes two players wait can start
     * a fight at once.
     */
    private void join(Player player, boolean ranked) {
        if (arenaPositions() == null) {
            player.sendMessage(msg(player, "msg_arena_not_set"));
            return;
        }
        UUID id = player.getUniqueId();
        if (isFighting(id)) {
            player.sendMessage(msg(player, "msg_arena_already_fighting"));
            return;
        }
        List<UUID> waiting = ranked ? rankedQueue : queue;
        if (waiting.contains(id)) {
            player.sendMessage(msg(player, "msg_arena_queue_already"));
            return;
        }
        // A player waits in one queue at a time.
        (ranked ? queue : rankedQueue).remove(id);
        // The player joins at the back.
        waiting.add(id);
        player.sendMessage(msg(player, ranked ? "msg_arena_ranked_queue_joined" : "msg_arena_queue_joined")
                .replace("%players%", String.valueOf(waiting.size())));
        // Does nothing while a fight or tournament match is running.
        startNextFight();
    }

    private void leave(Player player, boolean ranked) {
        if (!(ranked ? rankedQueue : queue).remove(player.getUniqueId())) {
            player.sendMessage(msg(player, "msg_arena_queue_not_in"));
            return;
        }
        player.sendMessage(msg(player, ranked ? "msg_arena_ranked_queue_left" : "msg_arena_queue_left"));
    }

    public void sendDuelRequest(Player from, Player target, boolean ranked, int bestOf) {
        if (arenaPositions() == null) {
            from.sendMessage(msg(from, "msg_arena_not_set"));
            return;
        }
        if (isFighting(from.getUniqueId())) {
            from.sendMessage(msg(from, "msg_arena_already_fighting"));
            return;
        }
        if (isFighting(target.getUniqueId())) {
            from.sendMessage(msg(from, "msg_arena_player_fighting").replace("%player%", target.getName()));
            return;
        }
        // A challenge sent now with the 60-second timeout expires 60000 ms from now.
        long expiresAt = System.currentTimeMillis() + DUEL_TIMEOUT_SECONDS * 1000L;
        // A second challenge to the same target replaces the first, even from another challenger,
        // and the first challenger is not told.
        duelRequests.put(target.getUniqueId(), new DuelRequest(from.getUniqueId(), ranked, bestOf, expiresAt));
        from.sendMessage(msg(from, "msg_arena_duel_sent").replace("%player%", target.getName()));
        target.sendMessage(msg(target, ranked ? "msg_arena_duel_received_ranked" : "msg_arena_duel_received")
                .replace("%player%", from.getName())
                .replace("%bestof%", String.valueOf(bestOf))
                .replace("%seconds%", String.valueOf(DUEL_TIMEOUT_SECONDS)));
    }

    /**
     * The checks run in this order: expired, challenger offline, arena busy. The first two drop
     * the challenge; a busy arena keeps it.
     */
    public void acceptDuelRequest(Player player) {
        UUID id = player.getUniqueId();
        DuelRequest request = duelRequests.get(id);
        if (request == null) {
            player.sendMessage(msg(player, "msg_arena_duel_none"));
            return;
        }
        // Strictly later, so accepting in the exact expiry millisecond still works.
        if (System.currentTimeMillis() > request.expiresAtMs()) {
            duelRequests.remove(id);
            player.sendMessage(msg(player, "msg_arena_duel_expired"));
            return;
        }
        Player challenger = Bukkit.getPlayer(request.challenger());
        if (challenger == null) {
            duelRequests.remove(id);
            player.sendMessage(msg(player, "player_not_found"));
            return;
        }
        // The challenge stays open while the arena is busy, so it can be accepted again later.
        if (currentMatch != null || tournament != null) {
            player.sendMessage(msg(player, "msg_arena_busy"));
            return;
        }
        // Removed only once the fight is sure to start.
        duelRequests.remove(id);
        // The challenger is first and is placed at arena.pos1.
        startMatch(challenger, player, request.ranked(), request.bestOf(), false);
    }

    public void declineDuelRequest(Player player) {
        DuelRequest request = duelRequests.remove(player.getUniqueId());
        if (request == null) {
            player.sendMessage(msg(player, "msg_arena_duel_none"));
            return;
        }
        player.sendMessage(msg(player, "msg_arena_duel_declined_self"));
        Player challenger = Bukkit.getPlayer(request.challenger());
        if (challenger != null) {
            challenger.sendMessage(msg(challenger, "msg_arena_duel_declined").replace("%player%", player.getName()));
        }
    }

    public void addSpectator(Player spectator, Player target) {
        Match match = currentMatch;
        if (match == null || !match.involves(target.getUniqueId())) {
            spectator.sendMessage(msg(spectator, "msg_arena_spectate_not_fighting").replace("%player%", target.getName()));
            return;
        }
        if (match.involves(spectator.getUniqueId())) {
            spectator.sendMessage(msg(spectator, "msg_arena_already_fighting"));
            return;
        }
        // Switching to another fighter keeps the place and game mode from before the first one.
        spectators.putIfAbsent(spectator.getUniqueId(),
                new SpectatorState(spectator.getLocation().clone(), spectator.getGameMode()));
        // The game mode is changed before the teleport, so the spectator arrives already in
        // SPECTATOR mode.
        spectator.setGameMode(GameMode.SPECTATOR);
        // Placed two blocks above the fighter's position at this moment.
        spectator.teleport(target.getLocation().clone().add(0, 2, 0));
        spectator.sendMessage(msg(spectator, "msg_arena_spectate_started").replace("%player%", target.getName()));
    }

    /**
     * Sends a spectator back; does nothing for a player who is not spectating. The caller sends the
     * confirmation.
     */
    public void removeSpectator(Player player) {
        SpectatorState state = spectators.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        player.setGameMode(state.previousMode());
        player.teleport(state.previousLocation());
    }

    /**
     * Runs the given players through a knock-out, one match after another in the arena; an odd
     * player out of a round goes on to the next one.
     */
    public void startTournament(List<Player> players) {
        // Only one tournament at a time. This check comes before the arena check, so a running one
        // is reported first.
        if (tournament != null) {
            players.forEach(p -> p.sendMessage(msg(p, "msg_arena_tournament_running")));
            return;
        }
        if (arenaPositions() == null) {
            players.forEach(p -> p.sendMessage(msg(p, "msg_arena_not_set")));
            return;
        }
        // Pairs are taken in list order: the 1st against the 2nd, the 3rd against the 4th, and so
        // on.
        Tournament created = new Tournament();
        // The list may be a view of the caller's list, so only the ids are kept.
        for (Player p : players) {
            created.pending.add(p.getUniqueId());
            // Taken out of both queues so an entrant cannot also be matched from a queue.
            queue.remove(p.getUniqueId());
            rankedQueue.remove(p.getUniqueId());
        }
        tournament = created;
        // The announced count is the size of the list as passed.
        announce("msg_arena_tournament_started", "%players%", String.valueOf(players.size()));
        // If a fight is running, the tournament starts when the arena frees up. It then goes
        // before both queues.
        startNextFight();
    }

    public void sendStats(Player player) {
        sendStatsFor(player, player);
    }

    /**
     * Storage errors are logged, and the viewer gets a short error message instead of the stats.
     */
    public void sendStatsFor(Player viewer, Player target) {
        try {
            ArenaStats stats = plugin.getStorage().loadArenaStats(target.getUniqueId());
            int elo = plugin.getStorage().loadArenaElo(target.getUniqueId());
            viewer.sendMessage(msg(viewer, "msg_arena_stats")
                    .replace("%player%", target.getName())
                    .replace("%wins%", String.valueOf(stats.wins()))
                    .replace("%losses%", String.valueOf(stats.losses()))
                    .replace("%draws%", String.valueOf(stats.draws()))
                    .replace("%elo%", String.valueOf(elo)));
        } catch (Exception e) {
            logWarning("Could not load arena stats for " + target.getName(), e);
            viewer.sendMessage(msg(viewer, "msg_arena_storage_error"));
        }
    }

    /**
     * limit goes to storage unchanged. Nothing is shown after the header when storage fails.
     */
    public void showLeaderboard(Player player, int limit) {
        List<Object[]> rows;
        try {
            rows = plugin.getStorage().loadArenaLeaderboard(limit);
        } catch (Exception e) {
            logWarning("Could not load the arena leaderboard", e);
            player.sendMessage(msg(player, "msg_arena_storage_error"));
            return;
        }
        player.sendMessage(msg(player, "msg_arena_leaderboard_header"));
        if (rows.isEmpty()) {
            player.sendMessage(msg(player, "msg_arena_leaderboard_empty"));
            return;
        }
        // Ranks follow row order, starting at 1.
        int rank = 1;
        // Each row is {UUID, wins, losses, draws, elo}, highest Elo first.
        for (Object[] row : rows) {
            OfflinePlayer entry = Bukkit.getOfflinePlayer((UUID) row[0]);
            // A player the server has no name for is listed by UUID text.
            String name = entry.getName() != null ? entry.getName() : row[0].toString();
            player.sendMessage(msg(player, "msg_arena_leaderboard_line")
                    .replace("%rank%", String.valueOf(rank++))
                    .replace("%player%", name)
                    .replace("%wins%", String.valueOf(row[1]))
                    .replace("%losses%", String.valueOf(row[2]))
                    .replace("%draws%", String.valueOf(row[3]))
                    .replace("%elo%", String.valueOf(row[4])));
        }
    }

    /**
     * Gives back the inventory saved for a fight the player never finished (left or the server
     * stopped); the snapshot is deleted once applied, so it is given only once.
     */
    public void tryRestorePendingSnapshot(Player player) {
        // Called a tick after join; a player already gone again keeps the snapshot for next time.
        if (!player.isOnline()) {
            return;
        }
        try {
            // Nothing is stored for players who finished their fights normally.
            Optional<ItemStack[]> snapshot = plugin.getStorage().loadArenaSnapshot(player.getUniqueId());
            if (snapshot.isEmpty()) {
                return;
            }
            // Applied before the stored copy is deleted, so an exception while applying leaves it
            // for the next join.
            ArenaInventorySnapshot.apply(player, snapshot.get());
            plugin.getStorage().deleteArenaSnapshot(player.getUniqueId());
            player.sendMessage(msg(player, "msg_arena_snapshot_restored"));
        } catch (Exception e) {
            logWarning("Could not restore the arena inventory of " + player.getName(), e);
        }
    }

    /**
     * A hit that would kill a fighter is cancelled and ends the round instead, so nobody dies or
     * drops items in the arena. Runs last, after other plugins' handlers have set the damage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Only fighters of the current match are affected; all other damage passes untouched.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Match match = currentMatch;
        if (match == null || !match.involves(player.getUniqueId())) {
            return;
        }
        // A fighter with 6 health taking 6 final damage ends the round; at 6.5 health they fight
        // on with 0.5.
        if (player.getHealth() - event.getFinalDamage() > 0) {
            return;
        }
        // The lethal hit deals no damage at all. The loser is healed with the next round or at the
        // end.
        event.setCancelled(true);
        // Any cause counts, not only the opponent: a lethal fall or fire tick also gives the round
        // to the other fighter.
        endRound(match, match.opponentOf(player.getUniqueId()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        queue.remove(id);
        rankedQueue.remove(id);
        // Drops the challenge addressed to the leaving player.
        duelRequests.remove(id);
        // Also drops challenges the leaving player sent to others.
        duelRequests.values().removeIf(request -> request.challenger().equals(id));
        // Done while the player is still online, so their game mode and place are restored for the
        // next join.
        removeSpectator(player);
        Match match = currentMatch;
        // Leaving counts as losing the fight.
        if (match != null && match.involves(id)) {
            // The opponent wins and the result is recorded like any other.
            finishMatch(match, match.opponentOf(id), id);
        }
    }

    private boolean isFighting(UUID playerId) {
        return currentMatch != null && currentMatch.involves(playerId);
    }

    /**
     * Both arena positions as AdminGUI stored them (whole Location objects), or null while either
     * is missing.
     */
    private Location[] arenaPositions() {
        // Reads Location values stored whole in the config. A missing key, or a world that cannot
        // be resolved, gives null.
        Location pos1 = plugin.getConfig().getLocation("arena.pos1");
        Location pos2 = plugin.getConfig().getLocation("arena.pos2");
        if (pos1 == null || pos2 == null) {
            return null;
        }
        return new Location[]{pos1, pos2};
    }

    /**
     * Starts whatever waits for the free arena: the running tournament first, then the ranked queue,
     * then the normal queue.
     */
    private void startNextFight() {
        // The arena holds one fight, so the next one waits for finishMatch to clear currentMatch.
        if (currentMatch != null) {
            return;
        }
        if (tournament != null) {
            nextTournamentMatch();
            return;
        }
        // The ranked queue goes first; the normal queue gets a turn only when fewer than two wait
        // for ranked.
        if (!startFromQueue(rankedQueue, true)) {
            startFromQueue(queue, false);
        }
    }

    private boolean startFromQueue(List<UUID> waiting, boolean ranked) {
        // A single waiting player stays in the queue.
        if (waiting.size() < 2) {
            return false;
        }
        // Players who left were taken out of the queue on quit, so the two oldest are online.
        Player first = Bukkit.getPlayer(waiting.remove(0));
        Player second = Bukkit.getPlayer(waiting.remove(0));
        // Queue fights are a single round.
        return startMatch(first, second, ranked, 1, false);
    }

    /**
     * Loops until a match starts or the tournament ends. Every pass polls pending, so the loop
     * always ends.
     */
    private void nextTournamentMatch() {
        Tournament t = tournament;
        while (true) {
            if (t.pending.isEmpty()) {
                // One winner left ends the tournament. None left, because everyone went offline,
                // ends it without announcing a winner.
                if (t.advanced.size() <= 1) {
                    tournament = null;
                    if (!t.advanced.isEmpty()) {
                        announce("msg_arena_tournament_winner", "%player%", nameOf(t.advanced.get(0)));
                    }
                    // With the tournament cleared, the queues get their turn.
                    startNextFight();
                    return;
                }
                // The next round pairs the winners in the order they advanced.
                t.pending.addAll(t.advanced);
                t.advanced.clear();
                t.round++;
                announce("msg_arena_tournament_round", "%round%", String.valueOf(t.round));
            }
            // poll gives null on an empty deque, and getPlayer with null is not reached because
            // the empty case is handled above.
            Player first = Bukkit.getPlayer(t.pending.poll());
            // An entrant who went offline is out of the tournament.
            if (first == null) {
                continue;
            }
            // null when first was the last entrant of the round.
            UUID secondId = t.pending.poll();
            Player second = secondId != null ? Bukkit.getPlayer(secondId) : null;
            if (second == null) {
                // Odd one out, or the opponent is gone: goes on without a fight.
                t.advanced.add(first.getUniqueId());
                announce("msg_arena_tournament_advance", "%player%", first.getName());
                continue;
            }
            // Broadcast to everyone online, not only to the entrants.
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(msg(p, "msg_arena_tournament_match")
                        .replace("%first%", first.getName())
                        .replace("%second%", second.getName()));
            }
            // Tournament matches are unranked and single-round.
            if (!startMatch(first, second, false, 1, true)) {
                // Only fails when the arena positions were removed; the tournament cannot go on.
                tournament = null;
            }
            return;
        }
    }

    /**
     * Returns false only when the arena positions are missing. In that case no state is changed.
     */
    private boolean startMatch(Player first, Player second, boolean ranked, int bestOf, boolean forTournament) {
        Location[] positions = arenaPositions();
        if (positions == null) {
            first.sendMessage(msg(first, "msg_arena_not_set"));
            second.sendMessage(msg(second, "msg_arena_not_set"));
            return false;
        }
        // positions[0] is arena.pos1, so first fights from there.
        Match match = new Match(first.getUniqueId(), second.getUniqueId(), ranked, bestOf, forTournament,
                positions[0], positions[1]);
        for (Player p : List.of(first, second)) {
            UUID id = p.getUniqueId();
            queue.remove(id);
            rankedQueue.remove(id);
            // A spectator is sent back first, so the fight returns them to where they stood
            // before watching.
            removeSpectator(p);
            match.names.put(id, p.getName());
            // Taken after removeSpectator, so it is the place from before watching.
            match.returnLocations.put(id, p.getLocation().clone());
            ItemStack[] snapshot = ArenaInventorySnapshot.capture(p);
            match.snapshots.put(id, snapshot);
            // The stored copy is what a player who leaves or crashes mid-fight gets back on join.
            try {
                // If saving fails, the fight still runs. Only the in-memory copy then exists, and
                // it is lost if the server stops mid-fight.
                plugin.getStorage().saveArenaSnapshot(id, snapshot);
            } catch (Exception e) {
                logWarning("Could not save the arena inventory of " + p.getName(), e);
            }
        }
        // From here on, isFighting and onDamage treat both players as fighting.
        currentMatch = match;
        placeFighters(match);
        first.sendMessage(startMessage(first, second, match));
        second.sendMessage(startMessage(second, first, match));
        // 300 * 20 = 6000 ticks, which is five minutes at the normal 20 ticks per second.
        match.timeLimitTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int firstWins = match.winsOf(match.first);
            int secondWins = match.winsOf(match.second);
            // Level round wins give null, which finishMatch records as a draw.
            UUID leader = firstWins == secondWins ? null : firstWins > secondWins ? match.first : match.second;
            finishMatch(match, leader, null);
        }, MATCH_TIME_LIMIT_TICKS);
        return true;
    }

    private String startMessage(Player fighter, Player opponent, Match match) {
        return msg(fighter, match.ranked ? "msg_arena_match_start_ranked" : "msg_arena_match_start")
                .replace("%opponent%", opponent.getName())
                .replace("%bestof%", String.valueOf(match.bestOf));
    }

    /** Heals both fighters and puts them at their arena positions, at the start of every round. */
    private void placeFighters(Match match) {
        Player first = Bukkit.getPlayer(match.first);
        Player second = Bukkit.getPlayer(match.second);
        heal(first);
        heal(second);
        first.teleport(match.firstPosition.clone());
        second.teleport(match.secondPosition.clone());
    }

    private void endRound(Match match, UUID roundWinner) {
        // merge returns the new total. The first round won stores 1.
        int wins = match.roundWins.merge(roundWinner, 1, Integer::sum);
        // First to win more than half of the rounds, e.g. 2 of best-of-3, takes the fight.
        if (wins >= (match.bestOf + 1) / 2) {
            // Integer division: best-of-1 needs 1 win and best-of-4 needs 2. Best-of-0 needs 0, so
            // the first round ends the fight.
            finishMatch(match, roundWinner, null);
            return;
        }
        for (UUID id : List.of(match.first, match.second)) {
            Player p = Bukkit.getPlayer(id);
            // Each fighter sees their own wins first, so a 2-1 lead reads 1-2 to the other.
            p.sendMessage(msg(p, "msg_arena_round_result")
                    .replace("%winner%", match.names.get(roundWinner))
                    .replace("%score%", match.winsOf(id) + "-" + match.winsOf(match.opponentOf(id))));
        }
        // Both fighters are healed and put back at their positions for the next round.
        placeFighters(match);
    }

    /**
     * Ends the fight: records win/loss (or a draw when winner is null) and Elo for ranked fights,
     * gives both fighters their inventory back and sends them back to where they stood. A fighter
     * who left keeps the stored snapshot for the next join.
     */
    private void finishMatch(Match match, UUID winner, UUID leftPlayer) {
        // The time limit, a lethal hit and a quit can each end the match; only the first call
        // acts.
        if (currentMatch != match) {
            return;
        }
        // Cleared before anything else, so a call during the rest of this method returns at the
        // check above.
        currentMatch = null;
        match.timeLimitTask.cancel();
        // Results and Elo are written before anyone is sent back, including when a fighter left.
        Map<UUID, EloChange> eloChanges = recordResult(match, winner);

        for (UUID id : List.of(match.first, match.second)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                continue;
            }
            // The leaving player is still online during the quit event. Only their place is
            // restored; the stored snapshot is kept for the next join.
            if (id.equals(leftPlayer)) {
                p.teleport(match.returnLocations.get(id));
                continue;
            }
            String opponent = match.names.get(match.opponentOf(id));
            if (leftPlayer != null) {
                p.sendMessage(msg(p, "msg_arena_opponent_left").replace("%opponent%", opponent));
            }
            String key = winner == null ? "msg_arena_match_draw"
                    : winner.equals(id) ? "msg_arena_match_won" : "msg_arena_match_lost";
            p.sendMessage(msg(p, key).replace("%opponent%", opponent));
            EloChange elo = eloChanges.get(id);
            if (elo != null) {
                p.sendMessage(msg(p, "msg_arena_elo_changed")
                        .replace("%change%", (elo.change() >= 0 ? "+" : "") + elo.change())
                        .replace("%elo%", String.valueOf(elo.newElo())));
            }
            // The stored copy is deleted only after the in-memory one has been applied.
            ArenaInventorySnapshot.apply(p, match.snapshots.get(id));
            try {
                plugin.getStorage().deleteArenaSnapshot(id);
            } catch (Exception e) {
                logWarning("Could not delete the arena snapshot of " + p.getName(), e);
            }
            // Healed after the inventory is restored, so no round damage or burning carries over.
            heal(p);
            p.teleport(match.returnLocations.get(id));
        }

        // Copied because removeSpectator removes entries from the map.
        for (UUID id : new ArrayList<>(spectators.keySet())) {
            Player spectator = Bukkit.getPlayer(id);
            if (spectator != null) {
                removeSpectator(spectator);
                spectator.sendMessage(msg(spectator, "msg_arena_spectate_left"));
            }
        }

        // Skipped when the tournament was cleared meanwhile.
        if (match.forTournament && tournament != null) {
            // A drawn knock-out match (time limit, level score) sends one of the two on by lot.
            UUID advancing = winner != null ? winner
                    : ThreadLocalRandom.current().nextBoolean() ? match.first : match.second;
            tournament.advanced.add(advancing);
        }
        // 60 ticks is three seconds. The next fight also picks up anyone who queued during this
        // one.
        Bukkit.getScheduler().runTaskLater(plugin, this::startNextFight, NEXT_FIGHT_DELAY_TICKS);
    }

    /**
     * Writes the result to storage; for ranked fights also the new Elo ratings. Returns each
     * fighter's Elo change (empty for unranked fights or on a storage error).
     */
    private Map<UUID, EloChange> recordResult(Match match, UUID winner) {
        // Filled only after both ratings are saved, so after a storage exception it stays empty
        // and no Elo lines are sent.
        Map<UUID, EloChange> changes = new HashMap<>();
        Storage storage = plugin.getStorage();
        try {
            // A draw adds one to both fighters' draw counts.
            if (winner == null) {
                storage.addArenaDraw(match.first);
                storage.addArenaDraw(match.second);
            } else {
                storage.addArenaWin(winner);
                storage.addArenaLoss(match.opponentOf(winner));
            }
            if (match.ranked) {
                // Read after the win or loss is written. Both ratings are read before either is
                // saved.
                int firstElo = storage.loadArenaElo(match.first);
                int secondElo = storage.loadArenaElo(match.second);
                // Standard Elo: expected score from the rating gap, K times (result - expected).
                double expectedFirst = 1.0 / (1.0 + Math.pow(10.0, (secondElo - firstElo) / 400.0));
                double scoreFirst = winner == null ? 0.5 : winner.equals(match.first) ? 1.0 : 0.0;
                // 1200 against 1200: expected is 0.5, so a win gives +16. 1400 against 1200:
                // expected is about 0.76, so a win by the stronger fighter gives +8 and a loss
                // gives -24.
                int change = (int) Math.round(ELO_K_FACTOR * (scoreFirst - expectedFirst));
                // What one gains the other loses, so the ratings stay balanced.
                storage.saveArenaElo(match.first, firstElo + change);
                storage.saveArenaElo(match.second, secondElo - change);
                changes.put(match.first, new EloChange(change, firstElo + change));
                changes.put(match.second, new EloChange(-change, secondElo - change));
            }
        } catch (Exception e) {
            logWarning("Could not record the arena result", e);
        }
        return changes;
    }

    /**
     * Heals to the attribute's current value, with modifiers included. Burning is also stopped.
     */
    private static void heal(Player player) {
        // Without a max-health attribute, health falls back to 20.
        AttributeInstance maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        player.setHealth(maxHealth != null ? maxHealth.getValue() : 20.0);
        // Burning would carry damage over into the next round or out of the arena.
        player.setFireTicks(0);
    }

    /**
     * Sends the message in each player's own locale, with one placeholder replaced.
     */
    private void announce(String key, String placeholder, String value) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(msg(p, key).replace(placeholder, value));
        }
    }

    /**
     * Falls back to the offline name, then to the UUID text.
     */
    private String nameOf(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        return name != null ? name : playerId.toString();
    }

    private String msg(Player player, String key) {
        return plugin.getLocaleManager().get(player, key);
    }
}
