// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A scheduled task: runs at {@link #nextTick}, then every {@link #period} ticks when it repeats. */
public final class StandInTask implements BukkitTask {

    private final StandInScheduler scheduler;
    private final int id;
    private final Plugin owner;
    private final Runnable action;
    /** Ticks between runs; 0 for a task that runs once. */
    private final long period;
    private long nextTick;
    private volatile boolean cancelled;

    StandInTask(StandInScheduler scheduler, int id, Plugin owner, Runnable action, long firstTick, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.action = action;
        this.nextTick = firstTick;
        this.period = period;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public void cancel() {
        scheduler.cancelTask(id);
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void markCancelled() {
        cancelled = true;
    }

    Runnable action() {
        return action;
    }

    long nextTick() {
        return nextTick;
    }

    /** Moves a repeating task to its next run; false for a task that runs once. */
    boolean reschedule() {
        if (period <= 0) {
            return false;
        }
        nextTick += period;
        return true;
    }
}
