// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity is about to regain health. */
public class EntityRegainHealthEvent extends Event implements Cancellable {

    private final Entity entity;
    private final RegainReason regainReason;
    private boolean cancelled;

    /** @param amount the health to regain; nothing here reads it back, so it is not kept */
    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        this.entity = entity;
        this.regainReason = regainReason;
    }

    public Entity getEntity() {
        return entity;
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
        MAGIC;
    }
}
