// Part of the stand-in for the Paper server.
package org.bukkit.event.block;

import org.bukkit.event.Event;

/** The redstone current of a block changes; there is no redstone here, so it is never fired. */
public class BlockRedstoneEvent extends Event {
}
