package com.ixvenix.guard.lag;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

import org.bukkit.Chunk;

/**
 * Short-lived per-chunk entity counts, so a spawn does not recount the whole chunk each time.
 * An entry is trusted for {@link #TTL_MS}, then counted again.
 */
public final class CountCache {

    private static final long TTL_MS = 2_000L;

    private record Entry(long time, int count) {}

    private final Map<UUID, Map<Long, Entry>> worlds = new ConcurrentHashMap<>();

    private Map<Long, Entry> of(Chunk c) {
        return worlds.computeIfAbsent(c.getWorld().getUID(), x -> new ConcurrentHashMap<>());
    }

    /** The cached count, or a fresh one from {@code counter} when there is none or it is stale. */
    public int get(Chunk c, long now, IntSupplier counter) {
        Map<Long, Entry> m = of(c);
        long k = Keys.chunk(c.getX(), c.getZ());
        Entry e = m.get(k);
        if (e != null && now - e.time() < TTL_MS) return e.count();
        int n = counter.getAsInt();
        m.put(k, new Entry(now, n));
        return n;
    }

    /** Adds to a cached count; nothing happens when the chunk has no entry. */
    public void bump(Chunk c, int amount) {
        of(c).computeIfPresent(Keys.chunk(c.getX(), c.getZ()), (k, e) -> new Entry(e.time(), Math.max(0, e.count() + amount)));
    }

    public void set(Chunk c, int count, long now) {
        of(c).put(Keys.chunk(c.getX(), c.getZ()), new Entry(now, count));
    }

    public void purge(long now) {
        for (Map<Long, Entry> m : worlds.values()) m.values().removeIf(e -> now - e.time() >= TTL_MS);
    }

    public void clear() {
        worlds.clear();
    }
}
