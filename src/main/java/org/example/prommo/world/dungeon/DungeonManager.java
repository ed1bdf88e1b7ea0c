/*
 * Resets every world whose name starts with dungeon_ once three hours have passed since its last
 * clear, and keeps a per-world difficulty multiplier based on the average level of the group
 * entering. A repeating task calls resetDungeon, which sends players to the first non-dungeon
 * world's spawn, removes non-player entities and broadcasts a message. prepareForMatch stores the
 * difficulty first, then does the same clear but keeps the incoming players and sends no
 * broadcast.
 */
package org.example.prommo.world.dungeon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

public class DungeonManager extends AbstractPrommoManager {
    /**
     * Three hours in milliseconds, 10,800,000, which fits in an int, so the int multiplication is
     * exact before it is widened.
     */
    private static final long RESET_INTERVAL_MS = 3 * 60 * 60 * 1000;
    /**
     * Time of the last clear for each world name. A world first seen by the timer starts its clock
     * at that moment.
     */
    private final Map<String, Long> lastReset = new HashMap<>();
    /**
     * Multiplier for each world name, set by prepareForMatch; a missing entry reads as 1.0.
     */
    private final Map<String, Double> dungeonDifficulty = new HashMap<>();

    public DungeonManager(ProMMOPlugin plugin) {
        super(plugin);
        // The timer starts in the constructor, so checks begin as soon as the manager is built.
        startResetTask();
    }

    private void startResetTask() {
        // Verificamos a cada minuto se alguma dungeon precisa ser resetada (3 horas)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();

            for (World w : Bukkit.getWorlds()) {
                if (!w.getName().startsWith("dungeon_")) {
                    continue;
                }

                // On first sighting this records now, so a new dungeon waits a full interval
                // before its first reset.
                long last = lastReset.computeIfAbsent(w.getName(), k -> now);

                if (now - last > RESET_INTERVAL_MS) {
                    resetDungeon(w);
                }
            }
        }, 20*60, 20*60);
    }

    public void resetDungeon(World w) {
        clearDungeonRun(w, Collections.emptySet(), true);
    }

    private void clearDungeonRun(World w, Set<UUID> playersToKeep, boolean broadcast) {
        // Restarting the clock here means a match start also postpones the next automatic reset.
        lastReset.put(w.getName(), System.currentTimeMillis());

        // Only a clear with no kept players drops the difficulty. prepareForMatch with a non-empty
        // group keeps the value it has just stored.
        if (playersToKeep.isEmpty()) {
            dungeonDifficulty.remove(w.getName());
        }

        Location exit = resolveDungeonExit(w);

        // Iterates over a copy because teleporting players out changes the world's player list
        // during the loop.
        for (Player p : new ArrayList<>(w.getPlayers())) {
            if (playersToKeep.contains(p.getUniqueId())) {
                continue;
            }
            p.teleport(exit);

            p.sendMessage(plugin.getLocaleManager().get(p, "msg_dungeon_resetting"));
        }

        w.getEntities().forEach(e -> {
            if (!(e instanceof Player)) {
                e.remove();
            }
        });

        if (broadcast) {
            // Mensagem com o placeholder %dungeon%
            String msg = plugin.getLocaleManager().getDefault("msg_dungeon_reset_broadcast")
                    .replace("%dungeon%", w.getName());
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(msg);
            }
        }
    }

    /**
     * Returns the spawn of the first world in Bukkit.getWorlds order that is neither this world
     * nor a dungeon, or this world's own spawn if there is none.
     */
    private Location resolveDungeonExit(World dungeonWorld) {
        for (World world : Bukkit.getWorlds()) {
            if (!world.equals(dungeonWorld) && !world.getName().startsWith("dungeon_")) {
                return world.getSpawnLocation();
            }
        }

        return dungeonWorld.getSpawnLocation();
    }

    public void prepareForMatch(World world, Collection<Player> incomingGroup) {
        if (world == null) {
            return;
        }

        Set<UUID> incoming = new HashSet<>();
        for (Player p : incomingGroup) {
            incoming.add(p.getUniqueId());
        }

        // Difficulty is stored before the clear, so the cleared world keeps it.
        dungeonDifficulty.put(world.getName(), computeDifficultyMultiplier(incomingGroup));
        clearDungeonRun(world, incoming, false);
    }

    public boolean canEnter(Player p, List<Player> group) {
        return canEnter(p, group, 3, 8);
    }

    public boolean canEnter(Player p, List<Player> group, int minPlayers, int maxPlayers) {
        // Admins skip the size check and get no message.
        if (p.hasPermission("prommo.admin")) {
            return true;
        }

        int size = group.size();
        // Both bounds are inclusive; with the default of 3 to 8, groups of 3 and of 8 both pass.
        if (size < minPlayers || size > maxPlayers) {
            p.sendMessage(plugin.getLocaleManager().get(p, "msg_dungeon_group_size_error"));
            return false;
        }
        return true;
    }

    public double getDifficultyMultiplier(World world) {
        return dungeonDifficulty.getOrDefault(world.getName(), 1.0);
    }

    private double computeDifficultyMultiplier(Collection<Player> players) {
        if (players.isEmpty()) {
            return 1.0;
        }

        int totalLevel = 0;
        for (Player p : players) {
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
            totalLevel += profile.getLevel();
        }

        double avgLevel = (double) totalLevel / players.size();
        // Adds 1 for every 50 levels of average; for example, levels 10, 20 and 30 average 20 and
        // give 1.4.
        return 1.0 + (avgLevel / 50.0);
    }

    public long getNextReset(String worldName) {
        // A world with no recorded reset reports now plus one interval.
        long last = lastReset.getOrDefault(worldName, System.currentTimeMillis());
        return last + RESET_INTERVAL_MS;
    }
}
