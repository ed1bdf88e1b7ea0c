// Part of the stand-in for the Paper server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    boolean isPluginEnabled(String name);

    Plugin getPlugin(String name);

    /** Passes the event to every registered handler, in priority order. */
    void callEvent(Event event) throws IllegalStateException;

    /** Registers every {@code @EventHandler} method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);
}
