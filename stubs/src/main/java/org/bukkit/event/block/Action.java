// Part of the stand-in for the Paper server.
package org.bukkit.event.block;

/** What a player did in a {@link org.bukkit.event.player.PlayerInteractEvent}. */
public enum Action {
    /**
     * Paper also has LEFT_CLICK_AIR and PHYSICAL.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR;
}
