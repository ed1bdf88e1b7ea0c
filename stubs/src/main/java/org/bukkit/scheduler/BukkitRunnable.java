// Part of the stand-in for the Paper server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A task that can schedule and cancel itself. Each instance can be scheduled once. */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;
    private boolean cancelled;

    public BukkitRunnable() {
    }

    public synchronized BukkitTask runTask(Plugin plugin) throws IllegalArgumentException, IllegalStateException {
        checkNotYetScheduled();
        return setTask(Bukkit.getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) throws IllegalArgumentException, IllegalStateException {
        checkNotYetScheduled();
        return setTask(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) throws IllegalArgumentException, IllegalStateException {
        checkNotYetScheduled();
        return setTask(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    /** Stops the scheduled task. */
    public synchronized void cancel() throws IllegalStateException {
        checkScheduled();
        cancelled = true;
        task.cancel();
    }

    /** Whether {@link #cancel()} was called. */
    public synchronized boolean isCancelled() throws IllegalStateException {
        checkScheduled();
        return cancelled;
    }

    public synchronized int getTaskId() throws IllegalStateException {
        checkScheduled();
        return task.getTaskId();
    }

    private void checkScheduled() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
    }

    private void checkNotYetScheduled() {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
    }

    private BukkitTask setTask(BukkitTask scheduled) {
        this.task = scheduled;
        return scheduled;
    }
}
