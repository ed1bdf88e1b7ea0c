// Part of the stand-in for the Paper server.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** The server has finished starting up (fired once, after the plugins are enabled). */
public class ServerLoadEvent extends Event {

    public ServerLoadEvent() {
    }
}
