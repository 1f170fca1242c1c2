package com.ixvenix.guard.flag;

import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.config.GuardConfig;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player violation points, kept per category. */
public final class ViolationManager {

    /**
     * Each row is locked on itself, while the concurrent outer map lets rows be added and removed
     * from any thread.
     */
    private final Map<UUID, EnumMap<Category, Integer>> points = new ConcurrentHashMap<>();

    public int add(UUID player, Category category, int amount) {
        while (true) {
            EnumMap<Category, Integer> m = points.computeIfAbsent(player, k -> new EnumMap<>(Category.class));
            synchronized (m) {
                // Decay may have dropped this row before the lock was taken; then a new row is
                // fetched.
                if (points.get(player) != m) continue;
                // There is no floor here, so a negative amount lowers the total below its previous
                // value.
                int v = m.getOrDefault(category, 0) + amount;
                m.put(category, v);
                return v;
            }
        }
    }

    public int get(UUID player, Category category) {
        EnumMap<Category, Integer> m = points.get(player);
        if (m == null) return 0;
        synchronized (m) { return m.getOrDefault(category, 0); }
    }

    public Map<Category, Integer> all(UUID player) {
        EnumMap<Category, Integer> m = points.get(player);
        if (m == null) return J.map();
        // The copy is taken under the row's lock.
        synchronized (m) { return new EnumMap<>(m); }
    }

    public void reset(UUID player) { points.remove(player); }

    /** Subtract decay points from every tracked category; drop empty rows. */
    public void decay(GuardConfig cfg) {
        int amt = cfg.decayAmount();
        // A zero or negative amount disables decay.
        if (amt <= 0) return;
        points.forEach((u, m) -> {
            synchronized (m) {
                // With amt 3, {MEDIUM=5, TRAP=2} becomes {MEDIUM=2}. A row left empty is removed
                // from the map while its lock is held, so add never writes into a dropped row.
                m.replaceAll((k, v) -> Math.max(0, v - amt));
                m.values().removeIf(v -> v <= 0);
                if (m.isEmpty()) points.remove(u, m);
            }
        });
    }
}
