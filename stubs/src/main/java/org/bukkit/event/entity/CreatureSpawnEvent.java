// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** A living entity has been spawned into a world. */
public class CreatureSpawnEvent extends Event {

    /**
     * Unlike Paper's CreatureSpawnEvent, this one is not Cancellable, so a handler cannot stop the
     * spawn.
     */
    private final LivingEntity entity;

    public CreatureSpawnEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
