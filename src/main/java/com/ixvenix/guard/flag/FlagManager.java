/*
 * Turns each Detection into a stored Flag and carries out its consequences. submit drops
 * detections whose setting is disabled for the world or whose BotchedGuardFlagEvent is cancelled.
 * It then decides whether the finding is punishable, adds points through the shared
 * ViolationManager, maps the total to a level and its actions, and builds the action summary. The
 * Flag is stored, logged, alerted, offered to discord and saved before any jail, kick or console
 * command is scheduled, so those tasks refer to a flag that already exists. A jail submits a
 * second JAIL detection, which is never punishable, so it cannot trigger another jail.
 */
package com.ixvenix.guard.flag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.api.BotchedGuardFlagEvent;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Ph;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.config.GuardConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Enforcement path for detections: fire the API event (cancellable), create
 * the flag, persist it, raise alerts, apply the escalation ladder, and queue
 * the webhook.
 */
public final class FlagManager {

    public static final String BYPASS_ALL = "botchedguard.bypass.*";

    private final BotchedGuard plugin;
    private final ViolationManager violations = new ViolationManager();
    private final FlagStore store;
    /**
     * volatile so that a hook replaced by setJailHook is visible to jail tasks that the scheduler
     * runs on other threads.
     */
    private volatile JailHook jailHook;

    public FlagManager(BotchedGuard plugin) {
        this.plugin = plugin;
        this.store = new FlagStore(plugin.guardConfig().recentFlagLimit());
        // default hook until the jail module registers the real one: never
        // silently swallow an intended jail punishment
        this.jailHook = (p, f) -> {
            plugin.getLogger().warning("Dupe Jail requested for " + p.getName() + " (flag #"
                    + f.id() + ") before the jail was ready.");
            return "jail requested (jail not ready)";
        };
    }

    public FlagStore store() { return store; }
    public ViolationManager violations() { return violations; }

    public void setJailHook(JailHook hook) {
        // A null hook is ignored, so the fallback hook built in the constructor stays in place.
        if (hook != null) jailHook = hook;
    }

    /** Run a detection through the enforcement pipeline. */
    public Flag submit(Detection d) {
        GuardConfig cfg = plugin.guardConfig();
        Location loc = d.location();
        // Detections without a setting skip this check entirely; a null location passes a null
        // world to enabled.
        if (d.setting() != null && !cfg.enabled(d.setting(), loc == null ? null : loc.getWorld()))
            return null;

        // The second argument marks the event as async when submit runs off the primary thread, as
        // Bukkit requires for events fired from other threads.
        BotchedGuardFlagEvent ev = new BotchedGuardFlagEvent(d, !Bukkit.isPrimaryThread());
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return null;

        Player online = d.playerUuid() == null ? null : Bukkit.getPlayer(d.playerUuid());
        // Bypass needs both an online player and a setting, so offline players and setting-less
        // detections are never treated as bypassed.
        boolean bypass = online != null && d.setting() != null
                && (online.hasPermission(BYPASS_ALL)
                || online.hasPermission("botchedguard.bypass." + d.setting().key()));

        // every finding is logged
        List<GuardConfig.Action> actions = new ArrayList<>();
        actions.add(GuardConfig.Action.LOG);
        GuardConfig.Level level = GuardConfig.Level.NONE;
        int total = 0;
        // Only punishable findings add points. Test, bypassed, jail, system, report and unattributed
        // findings leave totals unchanged.
        boolean punishable = d.playerUuid() != null && !bypass && !d.test()
                && d.category() != Category.JAIL && d.category() != Category.SYSTEM
                && d.category() != Category.REPORT;
        if (punishable) {
            // Points build up per player and category. If a player holds 4 points in a category
            // and this detection adds 3, total is 7, and cfg.levelFor(7) picks the level.
            total = violations.add(d.playerUuid(), d.category(), d.points());
            // confirmed detections go straight to the extreme level
            level = d.confirmed() ? GuardConfig.Level.EXTREME : cfg.levelFor(total);
            if (level != GuardConfig.Level.NONE) actions.addAll(cfg.actions(level));
            // medium and trap findings never jail; a kick takes its place
            if ((d.category() == Category.MEDIUM || d.category() == Category.TRAP)
                    && actions.remove(GuardConfig.Action.JAIL)
                    && !actions.contains(GuardConfig.Action.KICK)) {
                actions.add(GuardConfig.Action.KICK);
            }
        } else if (d.test() || d.confirmed()) {
            actions.add(GuardConfig.Action.ALERT);
        } else if (d.category() == Category.JAIL || d.category() == Category.SYSTEM
                || d.category() == Category.REPORT || d.playerUuid() == null) {
            // unpunishable jail, system, report and unattributed findings still alert staff
            actions.add(GuardConfig.Action.ALERT);
        }

        StringBuilder action = new StringBuilder(d.action());
        if (bypass) action.append("; player has bypass, no punishment");
        if (d.test()) action.append("; test flag, no punishment");
        // Kick and jail act on the Player object, so both also need the player online; commands
        // need only punishability and run for offline players too.
        boolean kick = punishable && actions.contains(GuardConfig.Action.KICK) && online != null;
        boolean jail = punishable && actions.contains(GuardConfig.Action.JAIL) && online != null;
        boolean commands = punishable && actions.contains(GuardConfig.Action.COMMAND);
        if (jail) action.append("; JAILED");
        else if (kick && !d.action().contains("kicked")) action.append("; kicked");
        if (commands) action.append("; commands run");
        if (punishable && level != GuardConfig.Level.NONE)
            action.append("; level=").append(level.name());

        // Position falls back from the detection's location to the online player's, then to "none"
        // and 0. If loc has no world, the world name comes from the fallback while x, y and z
        // still come from loc.
        String world = loc != null && loc.getWorld() != null ? loc.getWorld().getName()
                : (online != null ? online.getWorld().getName() : "none");
        int x = loc != null ? loc.getBlockX() : (online != null ? online.getLocation().getBlockX() : 0);
        int y = loc != null ? loc.getBlockY() : (online != null ? online.getLocation().getBlockY() : 0);
        int z = loc != null ? loc.getBlockZ() : (online != null ? online.getLocation().getBlockZ() : 0);

        Flag f = new Flag(plugin.data().nextFlagId(), Instant.now(), d.category(), d.checkTag(),
                d.playerName(), d.playerUuid(), world, x, y, z, d.details(), action.toString(),
                d.points(), d.confirmed(), d.test());
        store.add(f);

        plugin.logger().log(f);
        // Every jail or kick alerts staff, even when the level's configured actions contain no
        // ALERT.
        if (actions.contains(GuardConfig.Action.ALERT) || jail || kick) plugin.alerts().alert(f);
        if (plugin.discord() != null) plugin.discord().offer(f);
        plugin.data().saveLater();

        if (jail) {
            // The hook's return text becomes the action of the follow-up JAIL finding, so staff
            // see what the jail actually did.
            Sched.of(online).run(plugin, t -> {
                String r = jailHook.jail(online, f);
                // record the jail itself as a separate finding; JAIL findings
                // are never punished
                plugin.flags().submit(Detection.of(Category.JAIL, "DUPE-JAIL")
                        .player(online).at(online.getLocation())
                        .details("held for review after flag #" + f.id() + " (" + f.checkTag() + ")")
                        .action(r));
            }, null);
        } else if (kick) {
            Sched.of(online).run(plugin, t -> online.kickPlayer(Msg.mm(cfg.kickMessage(),
                    Ph.unparsed("reason", f.checkTag()), Ph.unparsed("id", f.id())).legacy()), null);
        }

        if (commands) {
            for (String c : cfg.levelCommands(level)) {
                // Placeholders are replaced literally, one after another, with flag values
                // inserted as they are; "ban %player%" for a player named Steve becomes "ban
                // Steve".
                String cmd = c
                        .replace("%player%", f.playerName())
                        .replace("%uuid%", f.uuidString())
                        .replace("%check%", f.checkTag())
                        .replace("%category%", f.category().name().toLowerCase(Locale.ROOT))
                        .replace("%flag%", f.id())
                        .replace("%world%", f.world())
                        .replace("%x%", String.valueOf(f.x()))
                        .replace("%y%", String.valueOf(f.y()))
                        .replace("%z%", String.valueOf(f.z()));
                // dispatchCommand takes the command without its leading slash, so a configured
                // "/ban ..." still runs.
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                // cmd is reassigned above, and a lambda can capture only an effectively final
                // local, so a final copy is made.
                final String run = cmd;
                Sched.GLOBAL.run(plugin, t -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), run));
            }
        }
        return f;
    }

    /** Periodic violation decay. */
    public void decay() {
        // Subtracts cfg.decayAmount from every category and drops rows left empty; an amount of
        // zero or less changes nothing.
        violations.decay(plugin.guardConfig());
    }
}
