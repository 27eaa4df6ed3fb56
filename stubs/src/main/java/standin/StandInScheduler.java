// Stand-in for the Minecraft server (not the real host): the scheduler a server gives plug-ins.
// Sync tasks run on the server's main thread, one tick = 1/20 s; async tasks run on a small pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules plug-in tasks in ticks and runs async ones on four daemon threads, so at most four run
 * at once, where a real Bukkit server uses a thread pool that grows as needed.
 */
public class StandInScheduler implements BukkitScheduler {

    /** One scheduled task. Delays and periods are in ticks; period <= 0 means it runs once. */
    final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                pending.remove(this);
            }
        }

        boolean repeating() {
            return period > 0;
        }

        @Override
        public String toString() {
            return "#" + id + " " + (sync ? "sync" : "async") + (repeating() ? " timer/" + period : "") + " due at tick "
                    + nextRun + " (" + runnable.getClass().getName() + ")";
        }
    }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger asyncActive = new AtomicInteger();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Stand-in async worker");
        t.setDaemon(true);
        return t;
    });

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            // A real Bukkit server throws IllegalPluginAccessException here rather than
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        long now = server.getCurrentTick();
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, 0, period);
        if (!sync && delay <= 0) {
            // Async work with no delay starts on the pool right away.
            task.nextRun = now + (task.repeating() ? period : 0);
            if (task.repeating()) {
                synchronized (this) {
                    pending.add(task);
                }
            }
            submitAsync(task);
            return task;
        }
        // Sync tasks never run inline: a delay of 0 means the next tick.
        task.nextRun = now + Math.max(1, delay);
        synchronized (this) {
            pending.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Math.max turns a negative period into one tick, so such a task repeats every tick; a
        // real Bukkit server runs a task with a negative period once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Same clamp as runTaskTimer: a negative period repeats every tick here instead of running
        // once.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    /** Cancels every task of a plug-in (when it is disabled). */
    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : pending) {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
        }
        pending.removeIf(t -> t.cancelled);
    }

    /** Called on the main thread once per tick: runs the due sync tasks, hands due async tasks to the pool. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task task : pending) {
                if (!task.cancelled && task.nextRun <= tick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (Task task : due) {
                if (task.repeating()) {
                    task.nextRun = tick + task.period;
                } else {
                    pending.remove(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                runSafely(task);
            } else {
                submitAsync(task);
            }
        }
    }

    private void submitAsync(Task task) {
        asyncActive.incrementAndGet();
        try {
            pool.execute(() -> {
                try {
                    runSafely(task);
                } finally {
                    asyncActive.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            asyncActive.decrementAndGet();
        }
    }

    private void runSafely(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable e) {
            System.err.println("Task #" + task.id + " for " + task.plugin.getName() + " generated an exception");
            e.printStackTrace();
        }
    }

    /**
     * True when no async task is running and no one-shot task is due within {@code horizon} ticks.
     * Repeating timers (autosave, keep-alive, live-view refreshers) are not counted.
     */
    synchronized boolean isIdle(long tick, long horizon) {
        if (asyncActive.get() > 0) {
            return false;
        }
        for (Task task : pending) {
            if (!task.cancelled && !task.repeating() && task.nextRun <= tick + horizon) {
                return false;
            }
        }
        return true;
    }

    synchronized String describeBusy() {
        StringBuilder sb = new StringBuilder("async running: " + asyncActive.get());
        for (Task task : pending) {
            if (!task.repeating()) {
                sb.append("; ").append(task);
            }
        }
        return sb.toString();
    }

    void shutdown() {
        synchronized (this) {
            for (Task task : pending) {
                task.cancelled = true;
            }
            pending.clear();
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
