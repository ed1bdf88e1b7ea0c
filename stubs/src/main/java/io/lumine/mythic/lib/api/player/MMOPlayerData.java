// Part of the stand-in for the Paper server.
// Stands in for MythicLib: what it keeps about one player.
package io.lumine.mythic.lib.api.player;

import io.lumine.mythic.lib.MythicLib;
import io.lumine.mythic.lib.api.stat.StatMap;
import org.bukkit.entity.Player;

/** One player's MythicLib data: the stat map, applied to the player last given to {@link #get}. */
public final class MMOPlayerData {

    private final StatMap statMap = new StatMap(this);
    private Player player;

    /** The player's data; fails while MythicLib is not enabled. */
    public static MMOPlayerData get(Player player) {
        MythicLib lib = MythicLib.inst();
        if (lib == null) {
            throw new IllegalStateException("MythicLib is not enabled");
        }
        MMOPlayerData data = lib.getPlayerData(player.getUniqueId());
        data.player = player;
        return data;
    }

    public Player getPlayer() {
        return player;
    }

    public StatMap getStatMap() {
        return statMap;
    }
}
