// Part of the stand-in for the Paper server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player has joined the server. */
public class PlayerJoinEvent extends Event {

    private final Player player;
    private final Component joinMessage;

    public PlayerJoinEvent(Player player, Component joinMessage) {
        this.player = player;
        this.joinMessage = joinMessage;
    }

    public Player getPlayer() {
        return player;
    }

    /** The message broadcast for the join, or null. */
    public Component joinMessage() {
        return joinMessage;
    }
}
