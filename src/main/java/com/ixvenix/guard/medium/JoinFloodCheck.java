package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Light bot-flood protection at pre-login: too many joins from one address, or too many joins in
 * all while the server is flooded, are turned away. Players who played before pass the overall
 * limit when allow-known-players is on.
 */
public final class JoinFloodCheck extends MediumCheck {

    private int maxJoins, maxPerAddress;
    private long windowMs, addressWindowMs;
    private boolean letKnown;
    private final Window joins = new Window();
    private final Window addresses = new Window();

    public JoinFloodCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("join-bot-floods"), system);
    }

    @Override
    protected void load() {
        maxJoins = num("max-joins", 10);
        windowMs = Math.max(1, num("window-seconds", 10)) * 1000L;
        maxPerAddress = num("max-joins-per-address", 3);
        addressWindowMs = Math.max(1, num("address-window-seconds", 30)) * 1000L;
        letKnown = bool("allow-known-players", true);
    }

    /** Runs off the main thread; the windows are safe for that. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        // Logins another check already refused are left alone. Pre-login has no world yet.
        if (e.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED || !enabled(null)) return;
        long now = System.currentTimeMillis();
        String address = e.getAddress().getHostAddress();
        int fromAddress = addresses.hit(address, now, addressWindowMs);
        int all = joins.hit("all", now, windowMs);
        String why;
        if (fromAddress > maxPerAddress)
            why = fromAddress + " joins from one address in " + (addressWindowMs / 1000) + "s (limit " + maxPerAddress + ")";
        else if (all > maxJoins && !(letKnown && plugin.getServer().getOfflinePlayer(e.getUniqueId()).hasPlayedBefore()))
            why = all + " joins in " + (windowMs / 1000) + "s (limit " + maxJoins + ")";
        else return;
        e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, plugin.messages().get("medium.join-flood").legacy());
        // One alert per cooldown for the whole flood. Bots are nobody to score, so the flag names
        // the joining player without an id, which alerts staff and adds no points.
        if (!cooldownOk("flood")) return;
        flag(detection().player(e.getName(), null)
                .details(why + "; turned away " + e.getName() + " (" + e.getUniqueId() + ")")
                .action("join refused").points(0));
    }

    @Override
    public void purge(long now) {
        joins.purge(now, Math.max(windowMs, 60_000));
        addresses.purge(now, Math.max(addressWindowMs, 60_000));
    }
}
