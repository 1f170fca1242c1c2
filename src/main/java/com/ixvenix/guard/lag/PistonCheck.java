package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/**
 * Piston burst clocks, plus flying machines (moves that carry pistons or
 * observers along).
 *
 * Flying machines are throttled by default: an area and the whole world may
 * only make so many flying-machine moves in six check windows before the
 * area's flying machines freeze. {@code allow-flying-machines: false} blocks
 * them outright instead. Single pistons firing too often are stopped (and,
 * with {@code action: break}, broken a couple of ticks later), and too many
 * piston moves in one chunk freeze that chunk. Moves in frozen chunks or
 * areas are cancelled.
 */
public final class PistonCheck extends LagCheck {

   private int maxPerPiston, maxPerChunk;
   private int maxFlyingPerArea, maxFlyingPerWorld;
   private boolean allowFlying, breakBlock;
   private final RateTracker areaRate = new RateTracker(), worldRate = new RateTracker();
   private static final int AREA = 4; // area size passed to Keys.area for the flying-machine counter
   public PistonCheck(BotchedGuard plugin, Setting setting, LagSystem lag) { super(plugin, setting, lag); }

   @Override protected void load() {
      maxPerPiston = num("max-moves-per-piston", 60);
      maxPerChunk = num("max-moves-per-chunk", 600);
      maxFlyingPerArea = num("max-flying-machine-moves-per-area", 250);
      maxFlyingPerWorld = num("max-flying-machine-moves-per-world", 1500);
      allowFlying = bool("allow-flying-machines", true);
      // Any action other than "stop", matched case-insensitively, breaks the piston, including
      // unknown values.
      breakBlock = !"stop".equalsIgnoreCase(str("action", "break"));
      // Counters are reset on reload so new limits start from zero.
      areaRate.clear(); worldRate.clear();
   }

   // a move that carries any of these blocks counts as a flying machine
   private static boolean machinePart(Material m) {
      return m == M.PISTON || m == M.STICKY_PISTON || m == M.OBSERVER;
   }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void onExtend(BlockPistonExtendEvent e) { handle(e.getBlock(), e.getBlocks(), e); }

   @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
   public void onRetract(BlockPistonRetractEvent e) { handle(e.getBlock(), e.getBlocks(), e); }

   private void handle(Block piston, List<Block> moved, Cancellable e) {
      World w = piston.getWorld();
      if (!enabled(w)) return;
      long now = System.currentTimeMillis();
      int cx = piston.getX() >> 4, cz = piston.getZ() >> 4;
      long ck = Keys.chunk(cx, cz), ak = Keys.area(cx, cz, AREA);
      boolean flying = false;
      // One piston, sticky piston or observer among the moved blocks makes the whole move a
      // flying-machine move.
      for (Block b : moved) if (machinePart(b.getType())) { flying = true; break; }

      // already frozen territory wins over everything: cancel immediately
      if (frozen(w, ck, now) || flying && frozen(w, ak ^ 0x5a5a5a5aL, now)) {
         e.setCancelled(true);
         return;
      }

      if (flying) {
         // flying machines get their own area and world counters; the
         // per-piston limit below skips them, the per-chunk limit still applies
         if (!allowFlying) {
            e.setCancelled(true);
            // The alert cooldown is keyed on the area, so a blocked machine doesn't alert on every
            // move.
            if (cooldownOk(w, ak, now))
               flagMachine(piston.getLocation(), "flying machine moved (flying machines are turned off)", "move blocked");
            return;
         }
         // Each move counts 1 over six check windows. The world counter uses key 0, so all areas
         // of a world share it.
         int area = areaRate.hit(w, ak, now, windowMs * 6, 1);
         int world = worldRate.hit(w, 0L, now, windowMs * 6, 1);
         if (area > maxFlyingPerArea || world > maxFlyingPerWorld) {
            e.setCancelled(true);
            freeze(w, ak ^ 0x5a5a5a5aL, piston.getX(), piston.getZ(), now, "flying machines over limit");
            if (cooldownOk(w, ak, now))
               flagMachine(piston.getLocation(), "flying machines moved " + area + " times in this area and " + world
                  + " times in this world in " + (windowMs * 6 / 1000) + "s (limits " + maxFlyingPerArea + " / "
                  + maxFlyingPerWorld + ")", "flying machines stopped here for " + (freezeMs / 1000) + "s");
            return;
         }
      }

      long bk = Keys.block(piston.getX(), piston.getY(), piston.getZ());
      // Both counters are hit before any limit is tested, so cancelled moves still count, and
      // flying moves still add to blockRate.
      int perPiston = blockRate.hit(w, bk, now, windowMs, 1);
      // The chunk weight grows with pushed blocks: moving 12 blocks adds 1 + 12/4 = 4.
      int perChunk = chunkRate.hit(w, ck, now, windowMs, 1 + moved.size() / 4);
      if (perPiston > maxPerPiston && !flying) {
         e.setCancelled(true);
         if (breakBlock) {
            // Break it (dropping it as an item) a couple of ticks later on the
            // block's own region, once this event is done; the type check skips
            // it if the block changed in the meantime.
            Material type = piston.getType();
            Sched.REGION.runDelayed(plugin, piston.getLocation(), t -> {
               // breakNaturally drops the piston as an item. The captured type skips the break if
               // the block changed in the two ticks.
               if (piston.getType() == type) piston.breakNaturally();
            }, 2L);
         }
         if (cooldownOk(w, bk, now))
            flagMachine(piston.getLocation(), "piston fired " + perPiston + " times in " + (windowMs / 1000)
               + "s (limit " + maxPerPiston + ")", breakBlock ? "piston broken and dropped as an item" : "piston held");
         return;
      }
      if (perChunk > maxPerChunk) {
         e.setCancelled(true);
         freeze(w, ck, piston.getX(), piston.getZ(), now, "piston moves over chunk limit");
         if (cooldownOk(w, ck, now))
            flagMachine(piston.getLocation(), perChunk + " piston moves in one chunk in " + (windowMs / 1000)
               + "s (limit " + maxPerChunk + ")", "pistons frozen in chunk " + cx + "," + cz + " for " + (freezeMs / 1000) + "s");
      }
   }

   /**
    * Area and world counters are purged with a five-minute age, the same call for both.
    */
   @Override public void purge(long now) { super.purge(now); areaRate.purge(now, 5 * 60_000L); worldRate.purge(now, 5 * 60_000L); }
}
