// Part of the stand-in for the Paper server.
package org.bukkit.event;

/** An event a listener may cancel; handlers marked ignoreCancelled skip it once cancelled. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
