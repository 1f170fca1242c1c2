/*
 * Guards against three kinds of sculk and door machines. It counts sculk-sensor vibrations per
 * chunk, freezing the chunk key when the count goes over the limit. It counts redstone changes on
 * trapdoors, doors and fence gates per block, freezing that block. It counts each player's
 * right-clicks on those blocks in a fixed 5 s window. Frozen keys and rate counters come from the
 * inherited chunkRate, blockRate, frozen and freeze helpers, while click windows live in this
 * class and are removed by purge.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Stops sculk and trapdoor machines: vibration storms inside a single
 * chunk, trapdoors toggled by redstone too often, and players clicking
 * doors and trapdoors too fast.
 *
 * <p> The vibration event is registered through X.listen, since it may
 * be absent on the running server.
 */
public final class SculkTrapdoorCheck extends LagCheck {

    private int maxVibrations;
    private int maxRedstoneToggles;
    private int maxPlayerClicks;

    /**
     * Per-player {window start ms, count} for door-family clicks.
     */
    private final Map<UUID, long[]> clicks = new ConcurrentHashMap<>();

    public SculkTrapdoorCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxVibrations = num("max-vibrations-per-chunk", 150);
        maxRedstoneToggles = num("max-redstone-toggles-per-block", 60);
        maxPlayerClicks = num("max-clicks-per-player", 40);
        clicks.clear();
    }

    @Override
    public void registerExtras() {
        // The vibration event is attached by class name and cast to BlockEvent in the callback.
        X.listen(plugin, this, "org.bukkit.event.block.BlockReceiveGameEvent",
                EventPriority.HIGHEST, true, ev -> onVibration((BlockEvent) ev));
    }

    private void onVibration(BlockEvent e) {
        Block b = e.getBlock();
        Material m = b.getType();
        // Only sculk sensors and calibrated sculk sensors are counted.
        if (m != M.SCULK_SENSOR && m != M.CALIBRATED_SCULK_SENSOR) {
            return;
        }
        World w = b.getWorld();
        if (!enabled(w)) {
            return;
        }
        long now = System.currentTimeMillis();
        int cx = b.getX() >> 4;
        int cz = b.getZ() >> 4;
        // XOR with a constant makes this key differ from the plain Keys.chunk value that
        // RedstoneCheck uses for its chunk counts and freezes.
        long ck = Keys.chunk(cx, cz) ^ 0x5C0L;
        // While frozen, each vibration is cancelled without being counted.
        if (frozen(w, ck, now)) {
            X.cancel(e);
            return;
        }
        int n = chunkRate.hit(w, ck, now, windowMs, 1);
        // The vibration that goes over the limit is cancelled and the chunk key frozen, and the
        // flag is sent under the cooldown.
        if (n > maxVibrations) {
            X.cancel(e);
            freeze(w, ck, b.getX(), b.getZ(), now, "sculk vibration loop");
            if (cooldownOk(w, ck, now)) {
                flagMachine(b.getLocation(),
                        "sculk sensors in one chunk heard " + n + " vibrations in " + (windowMs / 1000) + "s (limit " + maxVibrations + ")",
                        "sculk sensors in chunk " + cx + "," + cz + " muted for " + (freezeMs / 1000) + "s");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        // Only the trapdoor family that RedstoneCheck.mine leaves out.
        if (!RedstoneCheck.isTrapdoorFamily(b.getType())) {
            return;
        }
        World w = b.getWorld();
        if (!enabled(w)) {
            return;
        }
        long now = System.currentTimeMillis();
        long bk = Keys.block(b.getX(), b.getY(), b.getZ());
        // The freeze here is keyed by block; keeping the old current stops the block from
        // toggling.
        if (frozen(w, bk, now)) {
            e.setNewCurrent(e.getOldCurrent());
            return;
        }
        // Every current change counts, not just on/off edges as in RedstoneCheck; with the default
        // 60, the 61st change in a window is held and the block frozen.
        int n = blockRate.hit(w, bk, now, windowMs, 1);
        if (n > maxRedstoneToggles) {
            e.setNewCurrent(e.getOldCurrent());
            freeze(w, bk, b.getX(), b.getZ(), now, "trapdoor machine");
            if (cooldownOk(w, bk, now)) {
                flagMachine(b.getLocation(),
                        b.getType().name().toLowerCase().replace('_', ' ') + " toggled by redstone " + n + " times in " + (windowMs / 1000) + "s (limit " + maxRedstoneToggles + ")",
                        "held for " + (freezeMs / 1000) + "s");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(PlayerInteractEvent e) {
        // Only right-clicks on blocks count, and events that X.offHandEvent reports are skipped.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || X.offHandEvent(e)) {
            return;
        }
        Block b = e.getClickedBlock();
        if (b == null || !RedstoneCheck.isTrapdoorFamily(b.getType())) {
            return;
        }
        Player p = e.getPlayer();
        World w = b.getWorld();
        if (!enabled(w)) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] win = clicks.computeIfAbsent(p.getUniqueId(), k -> new long[2]);
        int n;
        synchronized (win) {
            // The window is a fixed 5000 ms, separate from windowMs: from start 1000, a click at
            // 5999 still counts, but one at 6000 restarts the count at 1.
            if (now - win[0] >= 5000L) {
                win[0] = now;
                win[1] = 0;
            }
            n = (int) ++win[1];
        }
        if (n > maxPlayerClicks) {
            e.setCancelled(true);
            // Cooldown is keyed on the UUID's low 64 bits, while RapidChunkLoadingCheck and
            // RecipeBookSpamCheck use the high bits.
            if (cooldownOk(w, p.getUniqueId().getLeastSignificantBits(), now)) {
                flagPlayer(p, b.getLocation(),
                        "clicked doors/trapdoors " + n + " times in 5s (limit " + maxPlayerClicks + ")",
                        "clicks blocked");
            }
        }
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        // Click windows that started over a minute ago are removed after the inherited purge.
        clicks.values().removeIf(w -> now - w[0] > 60000L);
    }
}
