// Stand-in of the server API for running and testing the plugin: the tick scheduler and Paper's async/region ones.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.World;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks wait for their tick; each heartbeat (one tick, on the main thread) runs the due sync tasks in
 * order and hands the due async ones to a small pool. An async task without delay goes to the pool at
 * once. Paper's async delays in time units count as ticks of 50 ms, so tests advance them with ticks.
 */
public final class StandInScheduler implements BukkitScheduler, AsyncScheduler, RegionScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private final Set<CompletableFuture<Void>> running = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool;
    private volatile long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        // Async tasks share four daemon threads, so at most four run at once; the server's async
        // pool grows a thread per busy task.
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-async-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** A scheduled job; also a BukkitTask. */
    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled, active, done;

        Task(Plugin plugin, Runnable body, boolean sync, long period) {
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            cancelled = true;
            synchronized (queue) { queue.remove(this); }
        }

        void execute() {
            if (cancelled) return;
            active = true;
            try {
                body.run();
            } catch (Throwable ex) {
                server.error("Plugin " + plugin.getDescription().getFullName() + " generated an exception while executing task " + id, ex);
            } finally {
                active = false;
                if (period <= 0) done = true;
            }
        }
    }

    /** Paper's handle on a task; the consumer gets it to cancel itself. */
    static final class Paper implements ScheduledTask {
        Task task;

        @Override public CancelledState cancel() {
            if (task.cancelled) return CancelledState.CANCELLED_ALREADY;
            if (task.done) return CancelledState.ALREADY_EXECUTED;
            boolean wasActive = task.active;
            task.cancel();
            if (!wasActive) return CancelledState.CANCELLED_BY_CALLER;
            return task.period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
        }
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        return enqueue(new Task(plugin, body, sync, period), delay);
    }

    private Task enqueue(Task t, long delay) {
        if (!t.sync && delay <= 0 && t.period <= 0) {
            submit(t);
            return t;
        }
        t.next = tick + Math.max(1, delay);
        synchronized (queue) { queue.add(t); }
        return t;
    }

    private ScheduledTask paper(Plugin plugin, Consumer<ScheduledTask> body, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Paper p = new Paper();
        p.task = new Task(plugin, () -> body.accept(p), sync, period);
        enqueue(p.task, delay);
        return p;
    }

    private void submit(Task t) {
        CompletableFuture<Void> f = CompletableFuture.runAsync(t::execute, pool);
        running.add(f);
        f.whenComplete((v, e) -> running.remove(f));
    }

    /** One tick: the due sync tasks run here, in order; the due async ones go to the pool. Repeating ones are put back. */
    void heartbeat() {
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().next <= now) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.execute();
            else submit(t);
            if (t.period > 0 && !t.cancelled) {
                t.next = now + t.period;
                synchronized (queue) { queue.add(t); }
            }
        }
    }

    long currentTick() { return tick; }

    /** Waits until no async task is running or queued to run (a task may start another). */
    void awaitAsync() {
        long end = System.currentTimeMillis() + 30_000;
        while (!running.isEmpty() && System.currentTimeMillis() < end) {
            for (CompletableFuture<Void> f : List.copyOf(running)) {
                try { f.get(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS); } catch (Exception ignored) { }
            }
        }
    }

    void shutdown() {
        synchronized (queue) {
            for (Task t : queue) t.cancelled = true;
            queue.clear();
        }
        pool.shutdown();
        try { pool.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Times round up to whole ticks, unlike Paper's async scheduler, which waits the real time:
     * 120 ms gives (120 + 49) / 50 = 3 ticks, and anything under 50 ms, even 0, gives 1.
     */
    private static long ticks(long amount, TimeUnit unit) { return Math.max(1, (unit.toMillis(amount) + 49) / 50); }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }

    /**
     * Any period below 1 repeats every tick here, while Bukkit turns 0 into 1 but a negative
     * period into a single run.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }

    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override public void cancelTasks(Plugin plugin) {
        synchronized (queue) { queue.removeIf(t -> t.plugin == plugin && (t.cancelled = true)); }
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return paper(plugin, task, false, initialDelay <= 0 ? 1 : ticks(initialDelay, unit), ticks(period, unit));
    }

    @Override public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        // World and chunk are ignored and the task runs in the common heartbeat; on Folia it would
        // run on the thread owning that region.
        return paper(plugin, task, true, delayTicks, 0);
    }
}
