// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: its platform-neutral entity.
package io.lumine.mythic.api.adapters;

import org.bukkit.entity.Entity;

/** An entity as MythicMobs keeps it, wrapping the Bukkit entity. */
public final class AbstractEntity {

    private final Entity entity;

    public AbstractEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getBukkitEntity() {
        return entity;
    }
}
