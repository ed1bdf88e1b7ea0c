// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** A living entity picks up an item lying in the world. */
public class EntityPickupItemEvent extends Event {

    /**
     * Unlike Paper's EntityPickupItemEvent, this one is not Cancellable.
     */
    private final LivingEntity entity;
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }
}
