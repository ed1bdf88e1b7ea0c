// Part of the stand-in for the Paper server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player leaves the server. */
public class PlayerQuitEvent extends Event {

    private final Player player;
    private final Component quitMessage;

    public PlayerQuitEvent(Player player, Component quitMessage) {
        this.player = player;
        this.quitMessage = quitMessage;
    }

    public Player getPlayer() {
        return player;
    }

    /** The message broadcast for the quit, or null. */
    public Component quitMessage() {
        return quitMessage;
    }
}
