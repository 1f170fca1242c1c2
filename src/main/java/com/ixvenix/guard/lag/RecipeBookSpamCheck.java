/*
 * Counts recipe-book clicks per player in a fixed window and cancels clicks past the limit,
 * flagging the player under a cooldown. The click event is attached by class name in
 * registerExtras, and purge drops stale windows.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerEvent;

/**
 * Limits how often a player can click recipes in the recipe book.
 */
public final class RecipeBookSpamCheck extends LagCheck {

    private int maxClicks;
    private final Map<UUID, long[]> clicks = new ConcurrentHashMap<>();

    public RecipeBookSpamCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxClicks = num("max-clicks", 20);
        clicks.clear();
    }

    @Override
    public void registerExtras() {
        // The event is named by class name instead of referenced, and the callback casts it to
        // PlayerEvent before counting.
        X.listen(plugin, this, "com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent",
                EventPriority.HIGHEST, true, ev -> onClick((PlayerEvent) ev));
    }

    private void onClick(PlayerEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld())) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] w = clicks.computeIfAbsent(p.getUniqueId(), k -> new long[2]);
        int n;
        synchronized (w) {
            // The first click after windowMs has passed restarts the window at that click with a
            // count of 1.
            if (now - w[0] >= windowMs) {
                w[0] = now;
                w[1] = 0;
            }
            n = (int) ++w[1];
        }
        // Clicks past the limit are cancelled but still counted, so the total keeps rising until
        // the window restarts.
        if (n > maxClicks) {
            X.cancel(e);
            if (cooldownOk(p.getWorld(), p.getUniqueId().getMostSignificantBits(), now)) {
                flagPlayer(p, p.getLocation(),
                        "clicked recipes " + n + " times in " + (windowMs / 1000) + "s (limit " + maxClicks + ")",
                        "recipe clicks ignored");
            }
        }
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        // Windows that started more than a minute ago are removed; the next click creates a new
        // one.
        clicks.values().removeIf(w -> now - w[0] > 60000L);
    }
}
