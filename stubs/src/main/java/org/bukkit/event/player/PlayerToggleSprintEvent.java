// Part of the stand-in for the Paper server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player starts or stops sprinting; if cancelled the sprint state stays. */
public class PlayerToggleSprintEvent extends Event implements Cancellable {

    private final Player player;
    private final boolean sprinting;
    private boolean cancelled;

    /** @param sprinting the new state: true when the player starts sprinting */
    public PlayerToggleSprintEvent(Player player, boolean sprinting) {
        this.player = player;
        this.sprinting = sprinting;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isSprinting() {
        return sprinting;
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
