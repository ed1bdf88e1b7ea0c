// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run on the thread that calls {@link StandInServer#tick()}. A task asked for "now" or with a
 * delay below one tick runs on the next tick; tasks due on the same tick run in the order they were
 * scheduled. Plugins may schedule from any thread.
 */
public final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    /** Pending tasks by id; ids grow, so iteration order is scheduling order. */
    private final Map<Integer, StandInTask> tasks = new TreeMap<>();
    private int nextId = 1;

    public StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here a period of zero or less repeats every tick; Bukkit's scheduler makes zero one tick
        // but runs a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        StandInTask task = tasks.remove(taskId);
        if (task != null) {
            task.markCancelled();
        }
    }

    /** Cancels every pending task of the plugin (when it is disabled). */
    public synchronized void cancelTasks(Plugin plugin) {
        for (StandInTask task : new ArrayList<>(tasks.values())) {
            if (task.getOwner() == plugin) {
                cancelTask(task.getTaskId());
            }
        }
    }

    private synchronized StandInTask schedule(Plugin plugin, Runnable action, long delay, long period) {
        // This stub does not check that the plugin is enabled, unlike Bukkit, which throws.
        if (plugin == null || action == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        long firstTick = server.getCurrentTick() + Math.max(1, delay);
        StandInTask task = new StandInTask(this, nextId++, plugin, action, firstTick, period);
        tasks.put(task.getTaskId(), task);
        return task;
    }

    /** Runs the tasks due at {@code tick}: earliest due first, then in scheduling order. */
    void runDueTasks(long tick) {
        List<StandInTask> due;
        synchronized (this) {
            due = new ArrayList<>();
            for (StandInTask task : tasks.values()) {
                if (task.nextTick() <= tick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong(StandInTask::nextTick).thenComparingInt(StandInTask::getTaskId));
        for (StandInTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.action().run();
            } catch (Throwable failure) {
                server.log(Level.WARNING, "Task #" + task.getTaskId() + " for " + task.getOwner().getName()
                        + " generated an exception", failure);
            }
            synchronized (this) {
                if (!task.isCancelled() && !task.reschedule()) {
                    tasks.remove(task.getTaskId());
                }
            }
        }
    }
}
