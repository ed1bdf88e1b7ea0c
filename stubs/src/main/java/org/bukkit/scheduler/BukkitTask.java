// Part of the stand-in for the Paper server.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    int getTaskId();

    /** Stops the task; a repeating task does not run again. */
    void cancel();
}
