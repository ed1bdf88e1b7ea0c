// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A living entity has died; the server drops what is left in {@link #getDrops()} afterwards. */
public class EntityDeathEvent extends Event {

    /**
     * Unlike Paper's EntityDeathEvent, this one is not Cancellable.
     */
    private final LivingEntity entity;
    private final List<ItemStack> drops;

    /** @param drops the items to drop; handlers may change this list */
    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        this.entity = entity;
        this.drops = drops;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
