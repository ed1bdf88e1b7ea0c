// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: a spawned mob.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;

/** A mob MythicMobs spawned. */
public final class ActiveMob {

    private final AbstractEntity entity;

    public ActiveMob(AbstractEntity entity) {
        this.entity = entity;
    }

    public AbstractEntity getEntity() {
        return entity;
    }
}
