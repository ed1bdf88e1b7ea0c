// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity is about to regain health; the server adds {@link #getAmount()} unless cancelled. */
public class EntityRegainHealthEvent extends Event implements Cancellable {

    private final Entity entity;
    private final double amount;
    private final RegainReason regainReason;
    private boolean cancelled;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        this.entity = entity;
        this.amount = amount;
        this.regainReason = regainReason;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getAmount() {
        return amount;
    }

    public RegainReason getRegainReason() {
        return regainReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum RegainReason {
        /** Natural regeneration from a full food bar. */
        SATIATED,
        EATING, MAGIC, CUSTOM;
    }
}
