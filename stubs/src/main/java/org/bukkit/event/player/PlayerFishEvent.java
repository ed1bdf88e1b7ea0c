// Part of the stand-in for the Paper server.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A step of a player's fishing. */
public class PlayerFishEvent extends Event {

    /**
     * Unlike Paper's PlayerFishEvent, this one is not Cancellable.
     */
    private final Player player;
    private final Entity caught;
    private final State state;

    /** @param caught the caught entity (an item for a fish), or null */
    public PlayerFishEvent(Player player, Entity caught, State state) {
        this.player = player;
        this.caught = caught;
        this.state = state;
    }

    public Player getPlayer() {
        return player;
    }

    public Entity getCaught() {
        return caught;
    }

    public State getState() {
        return state;
    }

    public enum State {
        CAUGHT_FISH;
    }
}
