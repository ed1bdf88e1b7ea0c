/*
 * Keeps per-dungeon waiting lists of player UUIDs and forms a group as soon as a queue reaches its
 * minimum size. Each join resolves the queue settings fresh from the plugin config, or from a
 * world of the requested name when no queues section exists. It then removes the player from every
 * other queue, records the join time and calls checkMatch. Join timestamps in queuedSinceMs are
 * shared with a repeating timer that drops players who waited past the configured timeout. Matched
 * players are taken from the head of the list in join order, optionally reset through the dungeon
 * manager, and teleported when entry is allowed.
 */
package org.example.prommo.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class MatchmakingManager extends AbstractPrommoManager {
    /**
     * Resolved queue id mapped to waiting UUIDs in join order; lists are created on first join and
     * are never removed, so an empty list can remain after a match.
     */
    private final Map<String, List<UUID>> queues = new HashMap<>();
    /**
     * Join time in epoch milliseconds per queued player, read by sendStatus and the timeout sweep
     * and removed on leave, match or timeout.
     */
    private final Map<UUID, Long> queuedSinceMs = new HashMap<>();

    /**
     * Settings snapshot built by resolveQueue on every call and never cached, so config edits take
     * effect on the next join or status check.
     */
    private record QueueConfig(
            String id,
            String displayName,
            int minPlayers,
            int maxPlayers,
            Location spawnLocation,
            boolean resetBeforeMatch
    ) {}

    public MatchmakingManager(ProMMOPlugin plugin) {
        super(plugin);
        startTimeoutTask();
    }

    public void joinQueue(Player p, String dungeon) {
        QueueConfig config = resolveQueue(dungeon);
        if (config == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "mm_queue_unknown").replace("%dungeon%", dungeon));
            return;
        }
        // Keyed by config.id(), so a request made through a display name lands in the same list as
        // one made through the key.
        List<UUID> q = queues.computeIfAbsent(config.id(), k -> new ArrayList<>());
        // The duplicate check covers only the target queue; the call below clears the other
        // queues, so joinQueue leaves a player in at most one queue.
        if (q.contains(p.getUniqueId())) {
            p.sendMessage(plugin.getLocaleManager().get(p, "mm_already_in_queue"));
            return;
        }

        removeFromAllQueues(p.getUniqueId());
        q.add(p.getUniqueId());
        // Overwrites any earlier timestamp, so switching queues restarts the wait clock.
        queuedSinceMs.put(p.getUniqueId(), System.currentTimeMillis());
        p.sendMessage(plugin.getLocaleManager().get(p, "mm_joined_queue")
                .replace("%dungeon%", config.displayName())
                .replace("%players%", String.valueOf(q.size()))
                .replace("%min%", String.valueOf(config.minPlayers())));
        // Only this queue is evaluated, so other queues match only when someone joins them.
        checkMatch(config);
    }

    public void leaveQueue(Player p) {
        boolean removed = removeFromAllQueues(p.getUniqueId());
        if (!removed) {
            p.sendMessage(plugin.getLocaleManager().get(p, "mm_not_in_queue"));
            return;
        }
        queuedSinceMs.remove(p.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "mm_left_all"));
    }

    public void sendStatus(Player p) {
        UUID playerId = p.getUniqueId();
        for (Map.Entry<String, List<UUID>> entry : queues.entrySet()) {
            List<UUID> queue = entry.getValue();
            int position = queue.indexOf(playerId);
            if (position < 0) continue;

            QueueConfig config = resolveQueue(entry.getKey());
            String displayName = config != null ? config.displayName() : entry.getKey();
            // Falls back to 3 when the queue no longer resolves, for example when its world is
            // unloaded, which matches the legacy default.
            int minPlayers = config != null ? config.minPlayers() : 3;
            // A missing timestamp makes the difference zero; for example, a join 95,400 ms ago
            // shows as 95 seconds.
            long waitedSeconds = Math.max(0L, (System.currentTimeMillis() -
                    queuedSinceMs.getOrDefault(playerId, System.currentTimeMillis())) / 1000L);
            p.sendMessage(plugin.getLocaleManager().get(p, "mm_status_line")
                    .replace("%dungeon%", displayName)
                    .replace("%players%", String.valueOf(queue.size()))
                    .replace("%min%", String.valueOf(minPlayers))
                    .replace("%position%", String.valueOf(position + 1))
                    .replace("%time%", String.valueOf(waitedSeconds)));
            // Stops at the first hit, which is enough because joinQueue keeps a player in a single
            // queue.
            return;
        }
        p.sendMessage(plugin.getLocaleManager().get(p, "mm_not_in_queue"));
    }

    public String getDefaultQueueId() {
        return plugin.getConfig().getString("dungeon.matchmaking.default_queue", "default");
    }

    private void checkMatch(QueueConfig config) {
        List<UUID> q = queues.get(config.id());
        if (q == null || q.size() < config.minPlayers()) return;

        // Example: with min 3, max 8 and 10 queued, the first 8 are taken and 2 stay to wait for
        // more joins.
        int matchSize = Math.min(q.size(), config.maxPlayers());
        // Copied before the clear because subList is only a view over q.
        List<UUID> match = new ArrayList<>(q.subList(0, matchSize));
        q.subList(0, matchSize).clear();
        // Timestamps are dropped even for players who are now offline, since they have already
        // left the queue.
        match.forEach(queuedSinceMs::remove);

        List<Player> group = new ArrayList<>();
        for (UUID id : match) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) group.add(player);
        }
        // If every matched player is offline, the match is discarded and those players are not
        // requeued.
        if (group.isEmpty()) return;

        if (config.resetBeforeMatch()) {
            plugin.getDungeonManager().prepareForMatch(config.spawnLocation().getWorld(), group);
        }

        // Iterates the full match so offline players are skipped; players refused by canEnter get
        // the message but are not teleported or requeued.
        for (UUID id : match) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            p.sendMessage(plugin.getLocaleManager().get(p, "mm_group_found")
                    .replace("%dungeon%", config.displayName()));
            if (plugin.getDungeonManager().canEnter(p, group, config.minPlayers(), config.maxPlayers())) {
                p.teleport(config.spawnLocation());
            }
        }
    }

    private void startTimeoutTask() {
        // Runs every 1200 ticks, which is 60 seconds at 20 ticks per second, with the same initial
        // delay.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Read on each run so config changes apply without a restart; zero or less disables
            // timeouts.
            int timeoutSeconds = plugin.getConfig().getInt("dungeon.matchmaking.queue-timeout-seconds", 600);
            if (timeoutSeconds <= 0 || queuedSinceMs.isEmpty()) return;

            // Example: 600 s gives cutoff = now − 600,000 ms, and anyone who joined at or before
            // that instant is removed.
            long cutoff = System.currentTimeMillis() - (timeoutSeconds * 1000L);
            // Iterates a copy of the keys because entries are removed inside the loop.
            for (UUID playerId : new ArrayList<>(queuedSinceMs.keySet())) {
                long joinedAt = queuedSinceMs.getOrDefault(playerId, 0L);
                if (joinedAt <= 0L || joinedAt > cutoff) continue;
                if (removeFromAllQueues(playerId)) {
                    queuedSinceMs.remove(playerId);
                    Player player = Bukkit.getPlayer(playerId);
                    if (player != null) {
                        player.sendMessage(plugin.getLocaleManager().get(player, "mm_queue_timeout"));
                    }
                }
            }
        }, 1200L, 1200L);
    }

    private boolean removeFromAllQueues(UUID playerId) {
        boolean removed = false;
        for (List<UUID> q : queues.values()) {
            // Uses |= so every list is scanned; List.remove(Object) is chosen because UUID is not
            // an int index.
            removed |= q.remove(playerId);
        }
        return removed;
    }

    /**
     * Matches the normalized id against section keys first, then compares the raw request
     * case-insensitively with each display name; it returns null if the world is not loaded.
     */
    private QueueConfig resolveQueue(String requested) {
        ConfigurationSection queuesSection = plugin.getConfig().getConfigurationSection("dungeon.matchmaking.queues");
        if (queuesSection == null) {
            return legacyQueue(requested);
        }

        String normalized = normalizeQueueId(requested);
        // Example: "Dark Crypt " normalizes to "dark_crypt".
        String selectedKey = queuesSection.contains(normalized) ? normalized : null;
        if (selectedKey == null) {
            // Fall back to matching a queue by its display name
            for (String key : queuesSection.getKeys(false)) {
                ConfigurationSection section = queuesSection.getConfigurationSection(key);
                if (section == null) continue;
                String displayName = section.getString("display-name", key);
                if (displayName.equalsIgnoreCase(requested)) {
                    selectedKey = key;
                    break;
                }
            }
        }
        if (selectedKey == null) return null;

        ConfigurationSection section = queuesSection.getConfigurationSection(selectedKey);
        if (section == null) return null;

        // The world name defaults to the queue key itself.
        String worldName = section.getString("world", selectedKey);
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        // Min is clamped to at least 1 and max to at least min; for example, min 5 with max 2
        // yields max 5.
        int minPlayers = Math.max(1, section.getInt("min-players", 3));
        int maxPlayers = Math.max(minPlayers, section.getInt("max-players", 8));
        String displayName = section.getString("display-name", selectedKey);
        if (displayName == null || displayName.isBlank()) displayName = selectedKey;

        Location spawn = resolveSpawn(section, world);
        boolean resetBeforeMatch = section.getBoolean("reset-before-match", true);
        return new QueueConfig(selectedKey, displayName, minPlayers, maxPlayers, spawn, resetBeforeMatch);
    }

    /**
     * The request is used unchanged as the world name, while only the id is normalized, so "World
     * A" is stored under "world_a".
     */
    private QueueConfig legacyQueue(String requested) {
        World world = Bukkit.getWorld(requested);
        if (world == null) return null;
        return new QueueConfig(
                normalizeQueueId(requested),
                requested,
                3,
                8,
                world.getSpawnLocation(),
                false
        );
    }

    private Location resolveSpawn(ConfigurationSection section, World world) {
        ConfigurationSection spawn = section.getConfigurationSection("spawn");
        // Each coordinate and angle falls back individually to the world spawn, so a spawn section
        // may set only some of them.
        if (spawn == null) return world.getSpawnLocation();
        return new Location(
                world,
                spawn.getDouble("x", world.getSpawnLocation().getX()),
                spawn.getDouble("y", world.getSpawnLocation().getY()),
                spawn.getDouble("z", world.getSpawnLocation().getZ()),
                (float) spawn.getDouble("yaw", world.getSpawnLocation().getYaw()),
                (float) spawn.getDouble("pitch", world.getSpawnLocation().getPitch())
        );
    }

    private String normalizeQueueId(String value) {
        // Null or blank input maps to the configured default queue id, which is returned as
        // written and is not normalized.
        if (value == null || value.isBlank()) return getDefaultQueueId();
        return value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
