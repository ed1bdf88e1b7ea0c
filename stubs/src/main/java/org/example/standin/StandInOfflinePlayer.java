// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/** A player known by name and id who is not online; the server knows whether they played before. */
public class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;

    /** @param name the name, null when unknown */
    public StandInOfflinePlayer(StandInServer server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(uniqueId);
    }

    @Override
    public boolean isOnline() {
        // Always false here, even when a player with this id is online; Bukkit returns true then.
        return false;
    }

    /** An offline player has no location here. */
    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInOfflinePlayer player && uniqueId.equals(player.uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
