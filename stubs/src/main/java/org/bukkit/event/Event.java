// Part of the stand-in for the Paper server.
package org.bukkit.event;

/** Something that happened on the server, passed to the plugins' event handlers. */
public abstract class Event {

    private final boolean async;

    /** A synchronous event, fired on the main thread. */
    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether the event is fired off the main thread. */
    public final boolean isAsynchronous() {
        return async;
    }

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
