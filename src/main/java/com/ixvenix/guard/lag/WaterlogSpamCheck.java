/*
 * Rate-limits turning blocks waterlogged or dry with buckets, cancelling the bucket or dispenser
 * action once a limit is passed. Player bucket use is counted both per player, in a fixed window
 * kept here, and per target block through the shared block rate. Dispensers are counted only per
 * block, and purge drops player windows that have gone stale.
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
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

public final class WaterlogSpamCheck extends LagCheck {

    private int maxPerPlayer;
    private int maxPerBlock;
    /**
     * Per player, [0] holds the start of the current window in milliseconds and [1] the number of
     * toggles counted in it.
     */
    private final Map<UUID, long[]> players = new ConcurrentHashMap<>();

    public WaterlogSpamCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxPerPlayer = num("max-toggles-per-player", 30);
        maxPerBlock = num("max-toggles-per-block", 12);
        players.clear();
    }

    private static boolean waterloggable(Block b) {
        return X.canWaterlog(b);
    }

    private boolean playerHit(Player p, Block b, Cancellable e) {
        World w = b.getWorld();
        if (!enabled(w)) return false;
        long now = System.currentTimeMillis();
        // The array is created once per player and changed in place, so each update is
        // synchronized on the array itself.
        long[] win = players.computeIfAbsent(p.getUniqueId(), k -> new long[2]);
        int n;
        synchronized (win) {
            // Fixed window: once windowMs has passed since its start, the window restarts at now
            // with a count of 0, and then this toggle is added.
            if (now - win[0] >= windowMs) {
                win[0] = now;
                win[1] = 0;
            }
            n = (int) ++win[1];
        }
        // Both counters are raised even when the action is refused, so continued spamming keeps
        // the player over the limit.
        int perBlock = blockRate.hit(w, Keys.block(b.getX(), b.getY(), b.getZ()), now, windowMs, 1);
        // Either limit alone refuses the action; with the defaults of 30 and 12, the 13th toggle
        // of one block in a window is blocked even if the player's total is low.
        if (n <= maxPerPlayer && perBlock <= maxPerBlock) return false;
        e.setCancelled(true);
        // The cooldown is keyed by the high 64 bits of the player's UUID, so reports come at most
        // once per cooldown per player.
        if (cooldownOk(w, p.getUniqueId().getMostSignificantBits(), now)) {
            flagPlayer(p, b.getLocation(), "waterlogged/drained blocks " + n + " times in " + (windowMs / 1000L)
                    + "s, " + perBlock + " on one block (limits " + maxPerPlayer + " / " + maxPerBlock + ")", "bucket use blocked");
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEmpty(PlayerBucketEmptyEvent e) {
        Block clicked = e.getBlockClicked();
        // Emptying a bucket on a waterloggable block targets that block itself; otherwise the
        // neighbour on the clicked face is the block affected, so that one is checked instead.
        Block target = waterloggable(clicked) ? clicked : clicked.getRelative(e.getBlockFace());
        if (!waterloggable(target)) return;
        playerHit(e.getPlayer(), target, e);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFill(PlayerBucketFillEvent e) {
        Block b = e.getBlockClicked();
        if (!waterloggable(b)) return;
        playerHit(e.getPlayer(), b, e);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) {
        Material item = e.getItem().getType();
        // Only water buckets and empty buckets can waterlog or drain a block, and the target is
        // the block in front of the dispenser's facing.
        if (item != M.WATER_BUCKET && item != M.BUCKET) return;
        Block d = e.getBlock();
        BlockFace facing = X.facing(d);
        if (facing == null) return;
        Block front = d.getRelative(facing);
        if (!waterloggable(front)) return;
        World w = d.getWorld();
        if (!enabled(w)) return;
        long now = System.currentTimeMillis();
        long bk = Keys.block(front.getX(), front.getY(), front.getZ());
        // With no player involved, only the per-block count applies, keyed by the target block.
        int n = blockRate.hit(w, bk, now, windowMs, 1);
        if (n > maxPerBlock) {
            e.setCancelled(true);
            if (cooldownOk(w, bk, now)) {
                flagMachine(front.getLocation(), "dispenser waterlog-toggled " + front.getType().name().toLowerCase()
                        + " " + n + " times in " + (windowMs / 1000L) + "s (limit " + maxPerBlock + ")", "dispenser blocked");
            }
        }
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        // Forgets players whose window began more than 60 seconds ago; a returning player simply
        // starts a new window.
        players.values().removeIf(v -> now - v[0] > 60_000);
    }
}
