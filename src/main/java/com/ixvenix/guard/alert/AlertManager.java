package com.ixvenix.guard.alert;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.util.TimeFmt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends staff alerts for flags.
 *
 * <p>Unconfirmed flags are subject to a per-offender, per-check cooldown so
 * that a lag machine left running does not spam staff.</p>
 */
public final class AlertManager {

    /**
     * Permission required to receive alerts.
     */
    public static final String PERM = "botchedguard.alerts";

    private final BotchedGuard plugin;
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public AlertManager(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether a given staff member receives alerts (saved preference applied).
     */
    public boolean receives(Player p) {
        // The permission is checked first, so a saved preference never grants alerts to someone
        // without it.
        if (!p.hasPermission(PERM)) {
            return false;
        }
        Boolean pref = plugin.data().alertPreference(p.getUniqueId());
        return pref != null ? pref : plugin.guardConfig().alertsDefaultOn();
    }

    /**
     * Toggle alerts for a player and save the preference.
     */
    public void toggle(Player p) {
        // This flips the effective state and saves it explicitly, so the player stops following
        // the config default. A player without the permission gets true saved but still receives
        // nothing.
        boolean now = !receives(p);
        plugin.data().setAlerts(p.getUniqueId(), now);
        plugin.data().saveLater();
        plugin.messages().send(p, now ? "alerts.enabled" : "alerts.disabled");
    }

    /**
     * Broadcast an in-game alert for a flag. Confirmed flags always alert;
     * other flags are subject to a per-offender, per-check cooldown.
     *
     * @return true if an alert was sent
     */
    public boolean alert(Flag f) {
        // When in-game alerts are off, no cooldown is recorded either.
        if (!plugin.guardConfig().alertsInGame()) {
            return false;
        }
        if (!f.confirmed()) {
            // Keyed by player, or by chunk when there is no player, plus the check.
            String key = (f.playerUuid() == null
                    ? f.world() + ":" + (f.x() >> 4) + ":" + (f.z() >> 4)
                    : f.playerUuid().toString()) + ":" + f.checkTag();
            long now = System.currentTimeMillis();
            long cd = plugin.guardConfig().alertCooldownSeconds() * 1000L;
            Long last = cooldowns.get(key);
            // The timestamp is only refreshed when an alert goes out, so suppressed flags do not
            // extend the window. A cooldown of 0 suppresses nothing.
            if (last != null && now - last < cd) {
                return false;
            }
            cooldowns.put(key, now);
            // Above 5000 keys, expired entries are dropped. If none have expired, the map stays
            // above the limit and this pruning runs on every alert that is sent.
            if (cooldowns.size() > 5000) {
                cooldowns.entrySet().removeIf(e -> now - e.getValue() > cd);
            }
        }
        Msg msg = build(f);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (receives(p)) {
                msg.send(p);
            }
        }
        // Returns true even when no online player receives the alert.
        return true;
    }

    /**
     * Build the alert message for a flag using its category- or
     * confirmation-specific key.
     */
    public Msg build(Flag f) {
        String key;
        // Category keys take priority over confirmation, so a confirmed JAIL or SYSTEM flag still
        // uses its category key.
        if (f.category() == Category.JAIL) {
            key = "alerts.jail";
        } else if (f.category() == Category.SYSTEM) {
            key = "alerts.system";
        } else if (f.confirmed()) {
            key = "alerts.confirmed";
        } else {
            key = "alerts.flag";
        }
        return plugin.messages().prefixed(key,
                Messages.ph("player", f.playerName()),
                Messages.ph("uuid", f.uuidString()),
                Messages.ph("check", f.checkTag()),
                Messages.ph("category", f.category().logTag()),
                Messages.ph("world", f.world()),
                Messages.ph("x", f.x()),
                Messages.ph("y", f.y()),
                Messages.ph("z", f.z()),
                Messages.ph("details", f.details()),
                Messages.ph("action", f.action()),
                Messages.ph("points", f.points()),
                Messages.ph("id", f.id()),
                Messages.ph("test", f.test() ? "[TEST] " : ""));
    }

    /**
     * Build a single log/status line for a flag.
     */
    public Msg line(Flag f) {
        // Unlike build, this line is not prefixed, has no uuid or points placeholders, and shows
        // the time as relative.
        return plugin.messages().get("flag-line",
                Messages.ph("player", f.playerName()),
                Messages.ph("check", f.checkTag()),
                Messages.ph("category", f.category().logTag()),
                Messages.ph("world", f.world()),
                Messages.ph("x", f.x()),
                Messages.ph("y", f.y()),
                Messages.ph("z", f.z()),
                Messages.ph("details", f.details()),
                Messages.ph("action", f.action()),
                Messages.ph("id", f.id()),
                Messages.ph("time", TimeFmt.ago(f.time())));
    }
}
