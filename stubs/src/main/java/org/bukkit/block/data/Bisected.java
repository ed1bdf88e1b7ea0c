// Part of the stand-in for the Paper server.
package org.bukkit.block.data;

/** A block two blocks tall, such as a door; each of its two blocks knows which half it is. */
public interface Bisected extends BlockData {

    Bisected.Half getHalf();

    public enum Half {
        TOP, BOTTOM;
    }
}
