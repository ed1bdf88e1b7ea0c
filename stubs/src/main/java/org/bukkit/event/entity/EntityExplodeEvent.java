// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An entity explodes; the blocks left in {@link #blockList()} afterwards are destroyed. */
public class EntityExplodeEvent extends Event {

    private final Entity entity;
    private final List<Block> blocks;

    /** @param blocks the blocks the explosion destroys; handlers may remove from this list */
    public EntityExplodeEvent(Entity entity, List<Block> blocks) {
        this.entity = entity;
        this.blocks = blocks;
    }

    public Entity getEntity() {
        return entity;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
