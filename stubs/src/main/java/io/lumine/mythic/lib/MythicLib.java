// Part of the stand-in for the Paper server.
// Stands in for MythicLib: the plugin's main class (name "MythicLib" in its plugin.yml).
package io.lumine.mythic.lib;

import io.lumine.mythic.lib.api.player.MMOPlayerData;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.java.JavaPlugin;

/** MythicLib: keeps each player's stats (see {@link MMOPlayerData}) while it is enabled. */
public final class MythicLib extends JavaPlugin {

    private static MythicLib instance;

    private final Map<UUID, MMOPlayerData> playerData = new ConcurrentHashMap<>();

    /** The enabled plugin, or null. */
    public static MythicLib inst() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        if (instance == this) {
            instance = null;
        }
    }

    /** The data kept for the player's UUID, made when first asked for. */
    public MMOPlayerData getPlayerData(UUID uuid) {
        return playerData.computeIfAbsent(uuid, id -> new MMOPlayerData());
    }
}
