package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Check;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Owns the lag-prevention checks and the machine-attribution memory that
 * lets a trap be pinned on whoever built the machine.
 *
 * Two async Sched jobs run here: a scan that hands the entities of chunks
 * around players, and of recently busy ("hot") chunks, to every
 * {@link ChunkScan}, and a slower purge that drops stale counters, expired
 * attribution records and expired lag zones.
 */
public final class LagSystem implements Listener {

   private final BotchedGuard plugin;
   private final Attribution attribution = new Attribution();
   private final LagZones zones = new LagZones();
   private final List<LagCheck> checks = new ArrayList<>();
   private final List<ChunkScan> scanners = new ArrayList<>();
   private Sched.Task scanTask, purgeTask;

   private boolean blameBuilders;
   private long attributionMaxAgeMs;
   private int scanRadius;
   private long hotMs = 30_000L;

   public LagSystem(BotchedGuard plugin) { this.plugin = plugin; }

   public void start() {
      // attribution listeners are registered before the checks
      Bukkit.getPluginManager().registerEvents(attribution, plugin);
      attribution.registerExtras(plugin);

      Bukkit.getPluginManager().registerEvents(this, plugin);
      hookEntitiesLoad();
      add(new FluidCheck(plugin, s("lag.water-flood-machines"), this, false));
      add(new FluidCheck(plugin, s("lag.lava-casts"), this, true));
      add(new WaterlogSpamCheck(plugin, s("lag.waterlog-spam"), this));
      add(new RedstoneCheck(plugin, s("lag.redstone-clocks"), this, RedstoneCheck.Kind.REDSTONE));
      add(new RedstoneCheck(plugin, s("lag.observer-clocks"), this, RedstoneCheck.Kind.OBSERVER));
      add(new PistonCheck(plugin, s("lag.piston-flying-machines"), this));
      add(new SculkTrapdoorCheck(plugin, s("lag.sculk-trapdoor-machines"), this));
      add(new EntityCrammingCheck(plugin, s("lag.entity-cramming"), this));
      add(new ArmorStandMinecartCheck(plugin, s("lag.armor-stand-minecart-lag"), this));
      add(new ItemFloodCheck(plugin, s("lag.item-floods"), this));
      add(new HopperOverloadCheck(plugin, s("lag.hopper-overload"), this));
      add(new TntSpamCheck(plugin, s("lag.tnt-spam"), this));
      add(new FallingBlockCheck(plugin, s("lag.falling-block-spam"), this));
      add(new RecipeBookSpamCheck(plugin, s("lag.recipe-book-spam"), this));
      add(new RapidChunkLoadingCheck(plugin, s("lag.rapid-chunk-loading"), this));
      reload();
      // purge older records so peaky machine use doesn't leave old counters stuck in
      // memory.
      purgeTask = Sched.ASYNC.runAtFixedRate(plugin, t -> purge(), 30L, 30L, java.util.concurrent.TimeUnit.SECONDS);
   }

	private static Setting s(String path) {
		Setting st = Setting.get(path);
		if (st == null) throw new IllegalStateException("missing setting " + path);
		return st;
	}

   private void add(LagCheck c) {
      checks.add(c);
      if (c instanceof ChunkScan cs) scanners.add(cs);
      plugin.checks().register(c);
   }

   public void reload() {
      var c = plugin.getConfig();
      blameBuilders = c.getBoolean("limits.lag.blame-builders", true);
      // Minutes are clamped to at least 1, then widened to long before scaling, so the default 30
      // gives 1,800,000 ms.
      attributionMaxAgeMs = Math.max(1, c.getInt("limits.lag.builder-memory-minutes", 30)) * 60_000L;
      // Radius is clamped to 0..4, so each player covers a square of (2r+1)² chunks: 25 at the
      // default 2, 81 at most.
      scanRadius = Math.max(0, Math.min(4, c.getInt("limits.lag.scan-radius-chunks", 2)));
      // The interval is at least 2 seconds. Hot chunks outlive three intervals, so the default 10
      // s gives hotMs = 30,000.
      int interval = Math.max(2, c.getInt("limits.lag.scan-interval-seconds", 10));
      hotMs = interval * 3_000L; // how long a "hot" chunk stays worth re-scanning
      // Cancel the old job first, or a reload would leave two scan jobs running side by side.
      if (scanTask != null) scanTask.cancel();
      scanTask = Sched.ASYNC.runAtFixedRate(plugin, t -> scanCycle(), interval, interval, java.util.concurrent.TimeUnit.SECONDS);
   }

   public void shutdown() {
      if (scanTask != null) scanTask.cancel();
      if (purgeTask != null) purgeTask.cancel();
      zones.clear();
      hot.clear();
   }

   /**
    * Scan every chunk within {@code scan-radius-chunks} of an online player
    * once per {@code scan-interval-seconds}, then up to
    * {@link #HOT_SCAN_PER_CYCLE} hot chunks that were not scanned yet this
    * cycle. Hot entries older than {@code hotMs} are dropped.
    */
   private void scanCycle() {
      if (scanners.isEmpty()) return;
      // This is a concurrent set because each player task runs on that player's own scheduler. It
      // also stops a chunk shared by nearby players from being scanned twice.
      java.util.Set<String> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
      for (Player p : Bukkit.getOnlinePlayers()) {
         // The player's world and position are read on the player's own scheduler, not on this
         // async thread.
         Sched.of(p).run(plugin, t -> {
            World w = p.getWorld();
            // The arithmetic shift floors negative coordinates, so block -1 maps to chunk -1, not
            // 0.
            int pcx = p.getLocation().getBlockX() >> 4, pcz = p.getLocation().getBlockZ() >> 4;
            for (int dx = -scanRadius; dx <= scanRadius; dx++)
               for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                  int cx = pcx + dx, cz = pcz + dz;
                  // The key holds the world name so equal coordinates in different worlds stay
                  // separate.
                  if (!seen.add(w.getName() + '|' + cx + '|' + cz)) continue;
                  Sched.REGION.execute(plugin, w, cx, cz, () -> scanChunk(w, cx, cz));
               }
         }, null);
      }
      long now = System.currentTimeMillis();
      int budget = HOT_SCAN_PER_CYCLE;
      for (var we : hot.entrySet()) {
         World w = we.getKey();
         for (var it = we.getValue().entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            // Expired entries are removed even after the budget is spent, which is why this is
            // continue and not break.
            if (now - e.getValue() > hotMs) { it.remove(); continue; }
            if (budget <= 0) continue;
            long k = e.getKey();
            // This reverses the packing in markHot: the upper 32 bits are cx and the lower 32 bits
            // are cz.
            int cx = (int) (k >> 32), cz = (int) k;
            if (!seen.add(w.getName() + '|' + cx + '|' + cz)) continue;
            budget--;
            Sched.REGION.execute(plugin, w, cx, cz, () -> scanChunk(w, cx, cz));
         }
      }
   }

   // chunks where entities just spawned or loaded in bulk, keyed by packed
   // chunk coordinates, with the time they were last marked.
   private final java.util.Map<World, java.util.Map<Long, Long>> hot = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * HOT_CAP limits each world's map. HOT_SCAN_PER_CYCLE is one budget shared across all worlds
    * per cycle.
    */
   private static final int HOT_CAP = 4096, HOT_SCAN_PER_CYCLE = 512;

   private void markHot(World w, int cx, int cz) {
      var m = hot.computeIfAbsent(w, x -> new java.util.concurrent.ConcurrentHashMap<>());
      // The mask keeps a negative cz from sign-extending over cx, so cx=1, cz=-1 packs to
      // 0x00000001FFFFFFFF. At the cap, no entry is added or refreshed until expiry frees room.
      if (m.size() < HOT_CAP) m.put((long) cx << 32 | cz & 0xffffffffL, System.currentTimeMillis());
   }

   /**
    * MONITOR with ignoreCancelled means only spawns that really happened mark a chunk.
    */
   @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
   public void onSpawn(org.bukkit.event.entity.EntitySpawnEvent e) {
      if (scanners.isEmpty()) return;
      Location l = e.getLocation();
      if (l.getWorld() != null) markHot(l.getWorld(), l.getBlockX() >> 4, l.getBlockZ() >> 4);
   }

   // chunks that load with many entities are marked hot; the event is looked
   // up by name since older servers don't have it
   private void hookEntitiesLoad() {
      X.listen(plugin, this, "org.bukkit.event.world.EntitiesLoadEvent",
         org.bukkit.event.EventPriority.MONITOR, false, ev -> {
         Object ents = X.call(ev, "getEntities");
         Chunk ch = (Chunk) X.call(ev, "getChunk");
         // A chunk must load with at least 20 entities to be marked. A result that is not a List
         // is ignored.
         if (scanners.isEmpty() || ch == null || !(ents instanceof java.util.List<?> list) || list.size() < 20) return;
         markHot(ch.getWorld(), ch.getX(), ch.getZ());
      });
   }

   private void scanChunk(World w, int cx, int cz) {
      // Only loaded chunks are scanned, so a scan never loads a chunk.
      if (!w.isChunkLoaded(cx, cz)) return;
      org.bukkit.Chunk c = w.getChunkAt(cx, cz);
      Entity[] ents = c.getEntities();
      if (ents.length == 0) return;
      long now = System.currentTimeMillis();
      for (ChunkScan s : scanners) {
         // Each scanner is isolated so one failure doesn't skip the rest. The log message casts
         // the scanner to Check.
         try { s.scan(c, ents, now); }
         catch (Throwable ex) { plugin.getLogger().warning("Lag scan failed (" + ((Check) s).setting().key() + "): " + ex); }
      }
   }

   private void purge() {
      long now = System.currentTimeMillis();
      for (LagCheck c : checks) c.purge(now);
      attribution.purge(attributionMaxAgeMs);
      // This is called only to remove expired zones; the returned snapshot is not used.
      zones.active();
   }

   public Attribution attribution() { return attribution; }
   public LagZones zones() { return zones; }
   public boolean blameBuilders() { return blameBuilders; }
   public long attributionMaxAgeMs() { return attributionMaxAgeMs; }
}
