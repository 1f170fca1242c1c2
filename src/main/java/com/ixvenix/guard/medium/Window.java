/*
 * Counts hits per key in fixed windows, locking each key's slot on its own.
 */
package com.ixvenix.guard.medium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Fixed-window counter keyed by any object. */
public final class Window {
    private static final class Slot { long start; int count; }
    private final Map<Object, Slot> slots = new ConcurrentHashMap<>();

    public int hit(Object key, long now, long windowMs) {
        Slot s = slots.computeIfAbsent(key, k -> new Slot());
        synchronized (s) {
            // A new slot starts at 0, so with windowMs 1000 a hit at now 1000 resets the count
            // before adding one.
            if (now - s.start >= windowMs) { s.start = now; s.count = 0; }
            s.count++;
            return s.count;
        }
    }

    public int get(Object key, long now, long windowMs) {
        Slot s = slots.get(key);
        if (s == null) return 0;
        // Reads without resetting; an expired window reports 0.
        synchronized (s) { return now - s.start >= windowMs ? 0 : s.count; }
    }

    public void purge(long now, long olderThanMs) {
        // Uses strictly greater, unlike the window test.
        slots.values().removeIf(s -> now - s.start > olderThanMs);
    }

    public void clear() { slots.clear(); }
}
