/*
 * Wraps the Bukkit scheduler behind global, region, entity-owned and async facades that all funnel
 * into two helpers, sync and async. Both helpers build a cancellable Task and choose immediate,
 * delayed or repeating scheduling from the delay and period values. Each scheduled runnable checks
 * the Task's cancelled flag before invoking the callback, so a cancel that races with scheduling
 * still suppresses the run. Entity-owned variants add a liveness check that diverts to a retired
 * callback. Teleport and chunk lookups return futures that complete inline on the main thread, or
 * after a hop onto it from any other thread.
 */
package com.ixvenix.guard.compat;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Zamanlayıcı soyutlaması.
 *
 * <ul>
 *   <li>{@link #GLOBAL} — ana iş parçacığında çalışan işler.
 *   <li>{@link #REGION} — konum/dünya/chunk parametreli; ana iş parçacığında çalışır.
 *   <li>{@link #of(Entity)} — varlık sahipli; varlık giderse {@code retired}
 *       geri çağrısı çalışır.
 *   <li>{@link #ASYNC} — eşzamansız işler; gecikmeler TimeUnit ile verilir
 *       ve tick'e çevrilir.
 *   <li>{@link #teleport} — ışınlama/chunk yükleme ana iş parçacığına
 *       sarmalanır.
 * </ul>
 *
 * <p>Her şey Bukkit planlayıcısına düşer.
 */
public final class Sched {

    private Sched() {
    }

    /** Zamanlanmış iş tanıtıcısı; iptal edilebilir. */
    public static final class Task {
        /**
         * Set only after the scheduler accepts the job; it stays null when the plugin is disabled,
         * so cancel must tolerate null.
         */
        volatile BukkitTask task;
        /**
         * Volatile because the cancelling thread and an async callback thread may differ; the
         * wrapper runnable reads it before every run, including each repeat of a timer.
         */
        volatile boolean cancelled;

        public void cancel() {
            // The flag is set before cancelling the Bukkit task, so a run that was already
            // dequeued still sees it and returns early.
            cancelled = true;
            BukkitTask t = task;
            if (t != null) t.cancel();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    // ─── ticks dönüşümü (en az 1 tick) ───
    private static long ticks(long amount, TimeUnit unit) {
        // Works through milliseconds at 50 ms per tick: 3 seconds gives 3000 / 50 = 60 ticks,
        // while 20 ms gives 0 and becomes 1, so a sub-tick delay never means running immediately.
        return Math.max(1L, unit.toMillis(amount) / 50L);
    }

    // ─── global / region (sync planlayıcı) ───
    private static Task sync(Plugin pl, Consumer<Task> c, long delay, long period) {
        Task t = new Task();
        Runnable r = () -> {
            if (t.cancelled) return;
            c.accept(t);
        };
        // A disabled plugin gets back an unscheduled Task whose callback never runs, since Bukkit
        // rejects tasks from disabled plugins.
        if (!pl.isEnabled()) return t;
        // Period takes precedence over delay, and a timer's first delay is raised to at least one
        // tick: delay 0 with period 20 first runs after 1 tick, then every 20. Delay 0 with period
        // 0 still defers to the next tick through runTask rather than running inline.
        if (period > 0) {
            t.task = Bukkit.getScheduler().runTaskTimer(pl, r, Math.max(1L, delay), period);
        } else if (delay > 0) {
            t.task = Bukkit.getScheduler().runTaskLater(pl, r, delay);
        } else {
            t.task = Bukkit.getScheduler().runTask(pl, r);
        }
        return t;
    }

    private static Task async(Plugin pl, Consumer<Task> c, long delay, long period) {
        Task t = new Task();
        Runnable r = () -> {
            if (t.cancelled) return;
            c.accept(t);
        };
        // Unlike sync, a disabled plugin makes the callback run at once on the calling thread,
        // without the cancelled check, so cleanup still happens during shutdown; a periodic
        // request runs just this once.
        if (!pl.isEnabled()) {  // eşzamanlı, best-effort temizlik
            c.accept(t);
            return t;
        }
        if (period > 0) {
            t.task = Bukkit.getScheduler().runTaskTimerAsynchronously(pl, r, Math.max(1L, delay), period);
        } else if (delay > 0) {
            t.task = Bukkit.getScheduler().runTaskLaterAsynchronously(pl, r, delay);
        } else {
            t.task = Bukkit.getScheduler().runTaskAsynchronously(pl, r);
        }
        return t;
    }

    // ─── planlayıcı nesneleri ───
    public static final Async ASYNC = new Async();
    public static final Global GLOBAL = new Global();
    public static final Region REGION = new Region();

    public static final class Async {
        public Task runNow(Plugin pl, Consumer<Task> c) {
            return async(pl, c, 0, 0);
        }

        /**
         * The delay is converted from its TimeUnit, so 1 second becomes 20 ticks.
         */
        public Task runDelayed(Plugin pl, Consumer<Task> c, long d, TimeUnit u) {
            return async(pl, c, ticks(d, u), 0);
        }

        /**
         * Delay and period are each converted and clamped to at least one tick, so a 10 ms period
         * becomes a 1-tick timer.
         */
        public Task runAtFixedRate(Plugin pl, Consumer<Task> c, long d, long p, TimeUnit u) {
            return async(pl, c, ticks(d, u), ticks(p, u));
        }
    }

    public static final class Global {
        public Task run(Plugin pl, Consumer<Task> c) {
            return sync(pl, c, 0, 0);
        }

        public void execute(Plugin pl, Runnable r) {
            // The Runnable is adapted to ignore the Task, and the handle is discarded, so the
            // caller cannot cancel it.
            sync(pl, t -> r.run(), 0, 0);
        }

        /**
         * The delay is in server ticks; 0 runs on the next tick.
         */
        public Task runDelayed(Plugin pl, Consumer<Task> c, long ticks) {
            return sync(pl, c, ticks, 0);
        }

        public Task runAtFixedRate(Plugin pl, Consumer<Task> c, long delay, long period) {
            return sync(pl, c, delay, period);
        }
    }

    public static final class Region {
        /**
         * The location, world and chunk arguments are not passed on; every Region method schedules
         * through sync on the main thread, just like its Global counterpart.
         */
        public Task run(Plugin pl, Location l, Consumer<Task> c) {
            return sync(pl, c, 0, 0);
        }

        public Task run(Plugin pl, World w, int cx, int cz, Consumer<Task> c) {
            return sync(pl, c, 0, 0);
        }

        public void execute(Plugin pl, Location l, Runnable r) {
            sync(pl, t -> r.run(), 0, 0);
        }

        public void execute(Plugin pl, World w, int cx, int cz, Runnable r) {
            sync(pl, t -> r.run(), 0, 0);
        }

        public Task runDelayed(Plugin pl, Location l, Consumer<Task> c, long ticks) {
            return sync(pl, c, ticks, 0);
        }

        public Task runDelayed(Plugin pl, World w, int cx, int cz, Consumer<Task> c, long ticks) {
            return sync(pl, c, ticks, 0);
        }

        public Task runAtFixedRate(Plugin pl, Location l, Consumer<Task> c, long d, long p) {
            return sync(pl, c, d, p);
        }
    }

    /** Varlık sahibi zamanlayıcı. */
    public static final class Ent {
        /**
         * Held for the life of this wrapper and rechecked each time a wrapped callback fires.
         */
        private final Entity e;

        Ent(Entity e) {
            this.e = e;
        }

        private Consumer<Task> wrap(Consumer<Task> c, Runnable retired) {
            return t -> {
                // The entity counts as gone when it is invalid and is not an online player; in
                // that case retired, if given, runs instead of the callback.
                if (!e.isValid() && !(e instanceof Player && ((Player) e).isOnline())) {
                    if (retired != null) retired.run();
                    return;
                }
                c.accept(t);
            };
        }

        public Task run(Plugin pl, Consumer<Task> c, Runnable retired) {
            return sync(pl, wrap(c, retired), 0, 0);
        }

        public Task runDelayed(Plugin pl, Consumer<Task> c, Runnable retired, long ticks) {
            return sync(pl, wrap(c, retired), ticks, 0);
        }

        public Task runAtFixedRate(Plugin pl, Consumer<Task> c, Runnable retired, long delay, long period) {
            // On first finding the entity gone, the repeating variant cancels its own timer, so
            // retired runs once rather than every period.
            Consumer<Task> w = t -> {
                if (!e.isValid() && !(e instanceof Player && ((Player) e).isOnline())) {
                    t.cancel();
                    if (retired != null) retired.run();
                    return;
                }
                c.accept(t);
            };
            return sync(pl, w, delay, period);
        }

        /** Tek eylem; varlık gidince retired geri çağrısı çalışır. Her zaman true döner. */
        public boolean execute(Plugin pl, Runnable r, Runnable retired, long delay) {
            sync(pl, wrap(t -> r.run(), retired), delay, 0);
            return true;
        }
    }

    /**
     * Builds a new wrapper on each call; nothing is cached per entity.
     */
    public static Ent of(Entity e) {
        return new Ent(e);
    }

    /** Ana iş parçacığında mıyız? */
    public static boolean isMain() {
        return Bukkit.isPrimaryThread();
    }

    /**
     * Varlığı ışınla (varsayılan PLUGIN nedeniyle). Işınlanamazsa false.
     * Ana iş parçacığında değilsek ana iş parçacığına sarmalanır.
     */
    public static CompletableFuture<Boolean> teleport(Entity e, final Location l) {
        return teleport(e, l, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
    public static CompletableFuture<Boolean> teleport(Entity e, final Location l, final PlayerTeleportEvent.TeleportCause cause) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        Runnable r = () -> {
            try {
                // The target chunk is loaded, and generated if needed, before teleporting. Block
                // coordinates shift right by 4 to give chunk coordinates, e.g. x = 33 gives 2 and
                // x = -1 gives -1.
                if (l.getWorld() != null)
                    l.getWorld().getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4).load(true);
                if (e.getVehicle() != null) e.leaveVehicle();
                boolean ok = e.teleport(l, cause);
                // Yolcular ışınlamayı engelliyorsa: bizim etiketlerimizi sil, diğerlerini indir, tekrar dene
                if (!ok && !X.passengers(e).isEmpty()) {
                    // Iterates over a copy, so removing passengers does not disturb the loop.
                    for (Entity pass : new ArrayList<>(X.passengers(e))) {
                        if (Hud.isOurTag(pass)) pass.remove();
                        else X.removePassenger(e, pass);
                    }
                    // Clears any passenger still attached before the second attempt.
                    e.eject();
                    ok = e.teleport(l, cause);
                }
                // The future carries the outcome of the last attempt, and any throwable becomes an
                // exceptional completion instead of escaping into the scheduler.
                f.complete(ok);
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        };
        // On the main thread the work runs inline, so the returned future is already complete;
        // otherwise it completes on a later tick, in a task registered under the plugin found by
        // that name.
        if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("BotchedGuard"), r);
        return f;
    }

    /**
     * Chunk al. Ana iş parçacığındaysak hemen, değilsek ana iş parçacığında
     * tamamlanır.
     */
    public static CompletableFuture<Chunk> chunkAt(final World w, final int cx, final int cz) {
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        Runnable r = () -> {
            try {
                // Runs in the same inline-or-hop pattern as teleport, and getChunkAt loads or
                // generates the chunk synchronously.
                f.complete(w.getChunkAt(cx, cz));
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        };
        if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("BotchedGuard"), r);
        return f;
    }

    public static CompletableFuture<Chunk> chunkAt(Location l) {
        // Takes the world from the location and converts block coordinates to chunk coordinates by
        // shifting right 4.
        return chunkAt(l.getWorld(), l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }
}
