package com.ixvenix.guard.lag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

/**
 * Registry of currently-active lag freezes, shared by all checks so every
 * frozen zone can be seen in one place.
 *
 * <p>Records are immutable {@link Zone} value objects; the live map is a
 * {@link ConcurrentHashMap} because it is used from several threads.
 */
public final class LagZones {

   public record Zone(String check, UUID world, String worldName, int x, int z,
                      long until, String reason) {}

   // key = check + "|" + world uuid + "|" + chunk/area key
   private final Map<String, Zone> zones = new ConcurrentHashMap<>();

   /**
    * The check name is part of the key, so two checks freezing the same chunk keep separate zones.
    * The world is keyed by UUID, not name.
    */
   private static String id(String check, UUID w, long key) { return check + '|' + w + '|' + key; }

   /** Freeze a chunk/area until {@code untilMs}, replacing any earlier zone with the same key. */
   public void freeze(String check, World w, long key, int x, int z, long untilMs, String reason) {
      zones.put(id(check, w.getUID(), key), new Zone(check, w.getUID(), w.getName(), x, z, untilMs, reason));
   }

   public boolean frozen(String check, World w, long key, long now) {
      Zone z = zones.get(id(check, w.getUID(), key));
      if (z == null) return false;
      // Expiry is checked lazily here as well as in active(). A zone stops being frozen at exactly
      // until.
      if (now >= z.until()) { zones.remove(id(check, w.getUID(), key)); return false; }
      return true;
   }

   /** Purge expired zones and return whatever is still frozen. */
   public List<Zone> active() {
      long now = System.currentTimeMillis();
      zones.values().removeIf(z -> now >= z.until());
      // A copy is returned so callers iterate a snapshot, not the live concurrent map.
      return new ArrayList<>(zones.values());
   }

   /**
    * Returns how many zones were dropped.
    */
   public int clear() {
      int n = zones.size();
      zones.clear();
      return n;
   }
}
