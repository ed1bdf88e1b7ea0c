// Part of the stand-in for the Paper server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player places a block (already set in the world); if cancelled the server takes it back. */
public class BlockPlaceEvent extends Event implements Cancellable {

    private final Block placedBlock;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block placedBlock, ItemStack itemInHand, Player player) {
        this.placedBlock = placedBlock;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlock() {
        return placedBlock;
    }

    public Block getBlockPlaced() {
        return placedBlock;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    /** The hand the block came from; the stand-in places blocks from the main hand only. */
    public EquipmentSlot getHand() {
        // Always HAND in this stub; Paper reports the hand actually used, which may be OFF_HAND.
        return EquipmentSlot.HAND;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
