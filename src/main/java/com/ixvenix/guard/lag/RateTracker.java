/*
 * Counts events per world and key in fixed windows that restart lazily on the first hit once the
 * window length has passed, storing only a start time and count per key.
 */
package com.ixvenix.guard.lag;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

/** Per-key event counters over rolling windows. Cheap, no event-by-event storage. */
public final class RateTracker {

    private static final class Window {
        /**
         * Guarded by the window's own monitor; a new window starts at zero, so its first hit
         * resets it whenever now is at least windowMs.
         */
        long start;
        int count;
    }

    private final Map<UUID, Map<Long, Window>> worlds = new ConcurrentHashMap<>();

    /** Record an event; returns the count in the current window. */
    public int hit(World w, long key, long now, long windowMs, int amount) {
        Map<Long, Window> m = worlds.computeIfAbsent(w.getUID(), x -> new ConcurrentHashMap<>());
        Window win = m.computeIfAbsent(key, x -> new Window());
        synchronized (win) {
            // With windowMs 1000 and start 500, a hit at 1499 adds to the count, but one at 1500
            // resets the count to just amount.
            if (now - win.start >= windowMs) {
                win.start = now;
                win.count = 0;
            }
            win.count += amount;
            return win.count;
        }
    }

    /** Count in the current window without recording. */
    public int get(World w, long key, long now, long windowMs) {
        Map<Long, Window> m = worlds.get(w.getUID());
        if (m == null) return 0;
        Window win = m.get(key);
        if (win == null) return 0;
        synchronized (win) {
            return (now - win.start >= windowMs) ? 0 : win.count;
        }
    }

    public void purge(long now, long olderThanMs) {
        for (Map<Long, Window> m : worlds.values()) {
            // Per-world maps are kept even after all their windows are removed.
            m.values().removeIf(win -> now - win.start > olderThanMs);
        }
    }

    public void clear() {
        worlds.clear();
    }

    public int size() {
        int n = 0;
        for (Map<Long, Window> m : worlds.values()) n += m.size();
        return n;
    }
}
