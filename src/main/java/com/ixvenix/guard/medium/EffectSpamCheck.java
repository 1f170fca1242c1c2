package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.lag.Keys;

import org.bukkit.Location;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;

/**
 * Firework, splash and lingering potion spam: launches are capped per player and per chunk in a
 * window, and lingering clouds per chunk.
 */
public final class EffectSpamCheck extends MediumCheck {

    private int maxPerPlayer, maxPerChunk, maxClouds;
    private long windowMs;
    private final Window players = new Window();
    private final Window chunks = new Window();

    public EffectSpamCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("firework-potion-particle-spam"), system);
    }

    @Override
    protected void load() {
        maxPerPlayer = num("max-per-player", 16);
        maxPerChunk = num("max-per-chunk", 48);
        windowMs = Math.max(1, num("window-seconds", 5)) * 1000L;
        maxClouds = num("max-clouds-per-chunk", 24);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent e) {
        Projectile pr = e.getEntity();
        if (!(pr instanceof Firework || pr instanceof ThrownPotion) || !enabled(pr.getWorld())) return;
        Location loc = pr.getLocation();
        long now = System.currentTimeMillis();
        Object shooter = X.call(pr, "getShooter");
        Player p = shooter instanceof Player ? (Player) shooter : null;
        String secs = (windowMs / 1000) + "s";
        if (p != null) {
            int n = players.hit(p.getUniqueId(), now, windowMs);
            if (n > maxPerPlayer) {
                e.setCancelled(true);
                tell(p, "medium.effect-spam");
                flagLimited(p, "player", loc, "launched " + n + " fireworks/potions in " + secs
                        + " (limit " + maxPerPlayer + ")", "launch blocked");
                return;
            }
        }
        // Every source counts toward the chunk, so the player there is told but scores no points.
        int n = chunks.hit(loc.getWorld().getUID() + ":" + Keys.chunk(loc.getBlockX() >> 4, loc.getBlockZ() >> 4),
                now, windowMs);
        if (n <= maxPerChunk) return;
        e.setCancelled(true);
        String why = n + " fireworks/potions launched in one chunk in " + secs + " (limit " + maxPerChunk
                + "), last a " + (pr instanceof Firework ? "firework" : "potion");
        if (p != null) {
            tell(p, "medium.effect-spam");
            flagLimited(p, "chunk", loc, why, "launch blocked", 0);
        } else flagMachine(loc, "chunk", why, "launch blocked");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCloud(LingeringPotionSplashEvent e) {
        Location loc = e.getEntity().getLocation();
        if (!enabled(loc.getWorld())) return;
        int n = 0;
        for (Entity en : loc.getChunk().getEntities()) if (en instanceof AreaEffectCloud && !en.isDead()) n++;
        // Reaching the limit is enough to refuse another cloud.
        if (n < maxClouds) return;
        e.setCancelled(true);
        String why = "chunk already has " + n + " lingering clouds (limit " + maxClouds + ")";
        Object shooter = X.call(e.getEntity(), "getShooter");
        if (shooter instanceof Player) {
            tell((Player) shooter, "medium.effect-spam");
            flagLimited((Player) shooter, "cloud", loc, why, "cloud blocked", 0);
        } else flagMachine(loc, "cloud", why, "cloud blocked");
    }

    @Override
    public void purge(long now) {
        players.purge(now, Math.max(windowMs, 60_000));
        chunks.purge(now, Math.max(windowMs, 60_000));
    }
}
