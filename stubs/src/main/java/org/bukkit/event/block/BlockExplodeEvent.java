// Part of the stand-in for the Paper server.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** A block explodes; the blocks left in {@link #blockList()} afterwards are destroyed. */
public class BlockExplodeEvent extends Event {

    /**
     * Unlike Paper's BlockExplodeEvent, this one is not Cancellable.
     */
    private final List<Block> blocks;

    /** @param blocks the blocks the explosion destroys; handlers may remove from this list */
    public BlockExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
