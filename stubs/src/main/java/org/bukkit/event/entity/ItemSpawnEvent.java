// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

/** An item entity has been dropped into a world. */
public class ItemSpawnEvent extends Event {

    /**
     * Unlike Paper's ItemSpawnEvent, this one is not Cancellable.
     */
    private final Item entity;

    public ItemSpawnEvent(Item entity) {
        this.entity = entity;
    }

    public Item getEntity() {
        return entity;
    }
}
