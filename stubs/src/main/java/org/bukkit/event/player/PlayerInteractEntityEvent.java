// Part of the stand-in for the Paper server.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player right-clicks an entity. */
public class PlayerInteractEntityEvent extends Event implements Cancellable {

    private final Player player;
    private final Entity rightClicked;
    private boolean cancelled;

    /**
     * Takes no hand, unlike Paper's event, whose getHand reports which hand clicked.
     */
    public PlayerInteractEntityEvent(Player player, Entity rightClicked) {
        this.player = player;
        this.rightClicked = rightClicked;
    }

    public Player getPlayer() {
        return player;
    }

    public Entity getRightClicked() {
        return rightClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
