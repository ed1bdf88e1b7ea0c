// Part of the stand-in for the Paper server.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods the plugin manager registers. */
public interface Listener {
}
