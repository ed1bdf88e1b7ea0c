// Part of the stand-in for the Paper server.
package org.bukkit.event;

/** Something that happened on the server, passed to the plugins' event handlers. */
public abstract class Event {

    /** Whether an action tied to an event happens. */
    public enum Result {
        /** The action does not happen. */
        DENY,
        /** The server decides as it normally would. */
        DEFAULT,
        /** The action happens. */
        ALLOW
    }
}
