package com.ixvenix.guard.flag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;

/**
 * In-memory store of recent flags, bounded so a long-running server can't eat its heap.
 * <p>
 * The collections are concurrent so flags can be read from any thread while new ones are added.
 */
public final class FlagStore {

    private final ConcurrentLinkedDeque<Flag> recent = new ConcurrentLinkedDeque<>();
    private final Map<String, Flag> byId = new ConcurrentHashMap<>();
    /**
     * The size is counted separately because ConcurrentLinkedDeque.size() walks the whole deque.
     */
    private final AtomicInteger size = new AtomicInteger();
    private volatile int limit;

    public FlagStore(int limit) {
        this.limit = limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
        trim();
    }

    public void add(Flag f) {
        recent.addFirst(f);
        // Ids are keyed in upper case, so get() matches them regardless of case.
        byId.put(f.id().toUpperCase(Locale.ROOT), f);
        size.incrementAndGet();
        trim();
    }

    private void trim() {
        // With a limit of 500, the 501st add evicts the oldest flag.
        while (size.get() > limit) {
            Flag old = recent.pollLast();
            // Another thread's trim may already have emptied the deque.
            if (old == null) return;
            // Removes the entry only if it still maps to this flag, so a newer flag stored under
            // the same key stays.
            byId.remove(old.id().toUpperCase(Locale.ROOT), old);
            size.decrementAndGet();
        }
    }

    /** Look a flag up by id, with or without the leading {@code #}. */
    public Flag get(String id) {
        if (id == null) return null;
        // Only one leading # is stripped.
        String k = id.startsWith("#") ? id.substring(1) : id;
        return byId.get(k.toUpperCase(Locale.ROOT));
    }

    /** Recent flags within {@code radius} of a location, newest first. */
    public List<Flag> near(Location loc, double radius, int max) {
        List<Flag> out = new ArrayList<>();
        double r2 = radius * radius;
        String w = loc.getWorld() == null ? "" : loc.getWorld().getName();
        for (Flag f : recent) {
            if (!f.world().equals(w)) continue;
            // The negated test also drops flags whose distance comes out NaN.
            if (!(f.distanceSquared(loc) <= r2)) continue;
            out.add(f);
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Recent flags for one player, newest first. */
    public List<Flag> byPlayer(UUID uuid, int max) {
        List<Flag> out = new ArrayList<>();
        for (Flag f : recent) {
            if (!uuid.equals(f.playerUuid())) continue;
            out.add(f);
            if (out.size() >= max) break;
        }
        return out;
    }

    /** The most recent flags, newest first. */
    public List<Flag> latest(int max) {
        List<Flag> out = new ArrayList<>();
        for (Flag f : recent) {
            // A max of zero or less returns an empty list.
            if (out.size() >= max) break;
            out.add(f);
        }
        return out;
    }
}
