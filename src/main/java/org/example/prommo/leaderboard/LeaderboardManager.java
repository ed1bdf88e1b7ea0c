/*
 * Keeps named leaderboards of per-player integer scores in memory. They are loaded from plugin
 * storage when the manager is constructed and whenever reloadFromStorage is called. Each update is
 * written to memory first and then upserted to storage. Queries copy a board and sort it by score,
 * highest first, on every call.
 */
package org.example.prommo.leaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class LeaderboardManager extends AbstractPrommoManager {

    /**
     * Shared empty map used for unknown boards, so queries return an empty list or rank 0 without
     * creating the board.
     */
    private static final Map<UUID, Integer> EMPTY_BOARD = Collections.emptyMap();

    /**
     * Board name to player UUID to score; each player has one score per board, and a later update
     * replaces it.
     */
    private final Map<String, Map<UUID, Integer>> leaderboards = new HashMap<>();

    public LeaderboardManager(ProMMOPlugin plugin) {
        super(plugin);
        reloadFromStorage();
    }

    /**
     * Clears first, so a failed load leaves every board empty and logs a warning instead of
     * throwing.
     */
    public void reloadFromStorage() {
        leaderboards.clear();
        try {
            leaderboards.putAll(plugin.getStorage().loadLeaderboards());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load leaderboards: " + e.getMessage());
        }
    }

    /**
     * The in-memory score is set first and kept even when the storage write throws; that error is
     * only logged.
     */
    public void update(String board, UUID uuid, int value) {
        leaderboards.computeIfAbsent(board, k -> new HashMap<>()).put(uuid, value);
        try {
            plugin.getStorage().upsertLeaderboard(board, uuid, value);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save leaderboard entry: " + e.getMessage());
        }
    }

    /**
     * A limit larger than the board is clamped, so asking for the top 10 of 3 entries returns 3. A
     * negative limit makes subList throw.
     */
    public List<Map.Entry<UUID, Integer>> getTop(String board, int limit) {
        List<Map.Entry<UUID, Integer>> list = new ArrayList<>(leaderboards.getOrDefault(board, EMPTY_BOARD).entrySet());
        list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        return list.subList(0, Math.min(limit, list.size()));
    }

    /**
     * Returns a 1-based position, or 0 when the player or board is absent. Ties keep the map's
     * iteration order, so scores 50, 30, 30 give ranks 1, 2 and 3.
     */
    public int getRank(String board, UUID uuid) {
        List<Map.Entry<UUID, Integer>> list = new ArrayList<>(leaderboards.getOrDefault(board, EMPTY_BOARD).entrySet());
        list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equals(uuid)) return i + 1;
        }
        return 0;
    }
}
