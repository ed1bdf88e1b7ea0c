// Part of the stand-in for the Paper server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A dead player respawns; the server puts the player at {@link #getRespawnLocation()} afterwards. */
public class PlayerRespawnEvent extends Event {

    private final Player player;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        this.player = player;
        this.respawnLocation = respawnLocation;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation) {
        // Stores null as given, unlike Bukkit, which throws.
        this.respawnLocation = respawnLocation;
    }
}
