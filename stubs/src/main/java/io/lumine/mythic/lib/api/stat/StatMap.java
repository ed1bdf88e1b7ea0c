// Part of the stand-in for the Paper server.
// Stands in for MythicLib: one player's stats by name.
package io.lumine.mythic.lib.api.stat;

import io.lumine.mythic.lib.api.player.MMOPlayerData;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A player's stats by name (e.g. ATTACK_DAMAGE, MAX_HEALTH, MAX_MANA). */
public final class StatMap {

    private final MMOPlayerData data;
    private final Map<String, StatInstance> stats = new ConcurrentHashMap<>();

    public StatMap(MMOPlayerData data) {
        this.data = data;
    }

    /** The stat of that name, made (with no modifiers) when first asked for. */
    public StatInstance getStat(String stat) {
        return stats.computeIfAbsent(stat, name -> new StatInstance(data, name));
    }
}
