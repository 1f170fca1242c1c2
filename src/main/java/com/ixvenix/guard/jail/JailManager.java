package com.ixvenix.guard.jail;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.Hud;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.flag.JailHook;
import com.ixvenix.guard.util.Durations;
import com.ixvenix.guard.util.ItemBytes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The jail keeps running state per player (a floating tag above their head and a boss bar with
 * a draining timer), drives it from one ticker, and releases players either on a timer or when
 * a staff member decides. Every decision is logged with the punishment and who made it.
 */
public final class JailManager implements JailHook {

    /**
     * The decision picks the release message, the audit wording and whether a console command
     * runs. Only FULL_RESET and WIPE_DUPED change the inventory.
     */
    public enum Decision { RELEASE, WIPE_DUPED, FULL_RESET, BAN, CUSTOM }

    private final BotchedGuard plugin;
    private final JailStore store;
    private final JailCell cell;
    private final EvidenceVault vault;

    /**
     * Maps a player's UUID to the UUID of the tag entity riding them. The entity is looked up
     * again on each use, so a despawned tag just reads as missing.
     */
    private final Map<UUID, UUID> tags = new ConcurrentHashMap<>();
    private final Map<UUID, Object> bars = new ConcurrentHashMap<>();
    /** players whose game mode or position we are changing ourselves right now */
    final Set<UUID> moving = ConcurrentHashMap.newKeySet();

    private Sched.Task ticker;
    private long lastTick;
    /**
     * Starts at zero, so the first tick that finds a running online timer marks the store changed.
     */
    private long lastTimerSave;
    private final Map<UUID, Long> chatTimer = new ConcurrentHashMap<>();

    public JailManager(BotchedGuard plugin) {
        this.plugin = plugin;
        this.store = new JailStore(plugin);
        this.cell = new JailCell(plugin);
        this.vault = new EvidenceVault(plugin);
    }

    public JailStore store() { return store; }
    public JailCell cell() { return cell; }
    public EvidenceVault vault() { return vault; }

    // ------------------------------------------------------------------ lifecycle

    public void start() {
        store.load();
        vault.load();
        Sched.GLOBAL.run(plugin, t -> {
            cell.setup();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Players already online when the plugin starts (for example after a reload) get
                // their cell and display restored straight away.
                if (store.isJailed(p.getUniqueId())) Sched.of(p).run(plugin, x -> onJoin(p), null);
            }
        });
        lastTick = System.currentTimeMillis();
        // The ticker runs off the main thread. Anything that touches a player is handed to that
        // player's scheduler inside tick().
        ticker = Sched.ASYNC.runAtFixedRate(plugin, t -> tick(), 1, 1, TimeUnit.SECONDS);
    }

    public void shutdown() {
        if (ticker != null) ticker.cancel();
        for (Player p : Bukkit.getOnlinePlayers()) {
            removeTag(p);
            Hud.hide(bars.remove(p.getUniqueId()));
        }
        // Visuals are dropped but records stay, so timers and pending jails survive a restart.
        store.forceSave();
    }

    public void reload() { Sched.GLOBAL.run(plugin, t -> cell.setup()); }

    // ------------------------------------------------------------------ queries

    public boolean enabled() { return plugin.getConfig().getBoolean("jail.enabled", true); }
    public boolean isJailed(UUID id) { return store.isJailed(id); }
    public boolean isJailed(Player p) { return p != null && store.isJailed(p.getUniqueId()); }
    public JailRecord record(UUID id) { return store.get(id); }
    boolean countOffline() { return plugin.getConfig().getBoolean("jail.count-offline-time", false); }

    // ------------------------------------------------------------------ jailing

    /** Jail an online player for a detection flag. */
    @Override
    public String jail(Player p, Flag f) {
        if (!enabled()) return "jail is turned off in config (jail.enabled), staff alerted";
        if (store.isJailed(p.getUniqueId())) return "already in jail";
        JailRecord r = newRecord(p.getUniqueId(), p.getName(),
                f.checkTag() + ": " + f.details(), f.id(), "BotchedGuard");
        jailOnline(p, r, f.checkTag(), f.details());
        return "held in Dupe Jail for staff review, evidence " + r.evidenceId;
    }

    /**
     * Staff jail with an optional reason and optional time. Offline targets get a pending
     * record so they enter the cell the moment they next log in.
     */
    public String jailManual(OfflinePlayer target, String staff, Long timeMs, String reason) {
        if (store.isJailed(target.getUniqueId())) return "already";
        // Players who never joined may have no name, so the UUID string is used instead.
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        JailRecord r = newRecord(target.getUniqueId(), name,
                reason == null || J.blank(reason) ? "jailed by " + staff : reason, "manual", staff);
        // A null, zero or negative time leaves the record untimed, which means it is held until
        // staff decide.
        if (timeMs != null && timeMs > 0) setTimed(r, timeMs);
        Player online = target.getPlayer();
        if (online != null) {
            // The record is pending even for online players until the scheduled task runs. The
            // ticker skips pending records, so no timer runs before they are actually moved.
            r.pending = true;
            store.put(r);
            Sched.of(online).run(plugin, t -> {
                // The pending record may have been removed or replaced before this runs.
                if (store.get(r.uuid) != r) return;
                jailOnline(online, r, "MANUAL", r.reason);
            }, null);
        } else {
            r.pending = true;
            store.put(r);
        }
        log(r, "JAIL-ADD", (online == null ? "offline player will be jailed on join" : "jailed")
                + " by " + staff + (r.timed ? " for " + Durations.words(r.totalMs) : " for review"), null);
        return online == null ? "pending" : "jailed";
    }

    private JailRecord newRecord(UUID id, String name, String reason, String flagId, String by) {
        JailRecord r = new JailRecord(id, name);
        // long detection details are cut to 300 characters
        r.reason = reason.length() > 300 ? reason.substring(0, 300) + "..." : reason;
        r.flagId = flagId;
        r.jailedBy = by;
        r.since = System.currentTimeMillis();
        return r;
    }

    private void setTimed(JailRecord r, long ms) {
        r.timed = true;
        r.totalMs = ms;
        synchronized (r) { r.remainingMs = ms; }
        r.untilEpoch = System.currentTimeMillis() + ms;
    }

    private void jailOnline(Player p, JailRecord r, String check, String details) {
        // Each field is filled only when empty. A record that was pending keeps the return spot,
        // game mode and evidence it already had, instead of capturing the cell itself.
        if (r.returnTo == null) r.returnTo = JailRecord.loc(p.getLocation());
        if (r.gameMode == null) r.gameMode = p.getGameMode().name();
        if (r.evidenceId == null) r.evidenceId = vault.seal(p, r.flagId, check, details).id();
        r.pending = false;
        store.put(r);
        enterCell(p, r, true);
    }

    /** Move them into the cell: configured game mode, no flight. */
    void enterCell(Player p, JailRecord r, boolean firstTime) {
        enterCell(p, r, firstTime, false);
    }

    /** quiet: do not re-send the "you are held" messages (the ticker calls this when they slip out) */
    void enterCell(Player p, JailRecord r, boolean firstTime, boolean quiet) {
        // Without a cell the player is still restricted and shown the display, but nobody is
        // teleported.
        if (!cell.ready()) {
            plugin.getLogger().severe("No jail cell is set. " + p.getName()
                    + " is jailed but can't be moved. Run /bg jail set.");
        }
        p.closeInventory();
        if (p.isInsideVehicle()) p.leaveVehicle();
        if (X.gliding(p)) X.setGliding(p, false);
        // mark the game mode and flight changes as our own
        moving.add(p.getUniqueId());
        // The try/finally clears the marker even if a game mode change throws, so the guards never
        // stay disabled for this player.
        try {
            GameMode gm = parseMode(plugin.getConfig().getString("jail.game-mode", "ADVENTURE"));
            if (gm != null && p.getGameMode() != gm) p.setGameMode(gm);
            p.setAllowFlight(false);
            p.setFlying(false);
        } finally {
            moving.remove(p.getUniqueId());
        }
        p.setFallDistance(0);
        p.setFireTicks(0);
        Location center = cell.center();
        // only teleport when they are actually outside the cell volume
        if (center != null && !cell.inside(p.getLocation())) {
            // mark the teleport as ours, so the stray-player guard doesn't re-enter them
            // and schedule a second teleport in the middle of this one
            moving.add(p.getUniqueId());
            // The marker is left set during the async teleport and cleared in whenComplete, which
            // runs on success and on failure alike.
            removeTag(p); // the tag is spawned again after the teleport
            Sched.teleport(p, center, PlayerTeleportEvent.TeleportCause.PLUGIN)
                    .whenComplete((ok, ex) -> {
                        moving.remove(p.getUniqueId());
                        Sched.of(p).run(plugin, t -> updateDisplay(p, r), null);
                    });
        } else {
            updateDisplay(p, r);
        }
        X.updateCommands(p);
        if (quiet) return;
        if (firstTime) {
            if (r.timed) plugin.messages().send(p, "jail.timed",
                    Messages.ph("time", Durations.words(r.left(countOffline()))));
            else plugin.messages().send(p, "jail.held");
        } else {
            plugin.messages().send(p, r.timed ? "jail.still-timed" : "jail.still-held",
                    Messages.ph("time", Durations.words(r.left(countOffline()))));
        }
    }

    static GameMode parseMode(String s) {
        // Null or "keep" means leave the game mode alone. An unknown name falls back to ADVENTURE
        // instead of throwing.
        if (s == null || s.equalsIgnoreCase("keep")) return null;
        try {
            return GameMode.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GameMode.ADVENTURE;
        }
    }

    // ------------------------------------------------------------------ events / ticking

    void onJoin(Player p) {
        JailRecord r = store.get(p.getUniqueId());
        if (r != null) {
            if (!r.name.equals(p.getName())) {
                // The stored name feeds the tag text and the %player% placeholder, so it follows
                // name changes.
                r.name = p.getName();
                store.changed();
            }
            // a timer that ran out while they were offline counts as served
            if (r.timed && countOffline() && r.left(true) <= 0) {
                release(p.getUniqueId(), "timer", Decision.RELEASE, null);
                return;
            }
            if (r.pending) {
                // manual jail from a command: apply with full details
                JailStore.Outbox old = store.takeOutbox(p.getUniqueId());
                if (old != null) {
                    if (r.returnTo == null) r.returnTo = old.releaseTo;
                    if (r.gameMode == null) r.gameMode = old.gameMode;
                    applyOutbox(p, old, false);
                }
                jailOnline(p, r, "MANUAL", r.reason);
                return;
            }
            enterCell(p, r, false);
            return;
        }
        // not jailed, but maybe a decision is waiting in the outbox
        JailStore.Outbox b = store.takeOutbox(p.getUniqueId());
        if (b != null) {
            applyOutbox(p, b, true);
            return;
        }
        // safety net: a player found inside the cell with no record gets moved out
        if (cell.inside(p.getLocation())) {
            // A null return spot means release falls back to the world spawn.
            Location to = releaseLocation(null);
            if (to != null) Sched.teleport(p, to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
    }

    void onQuit(Player p) {
        // The record persists; just drop the visuals so they reapply cleanly next time.
        removeTag(p);
        Hud.hide(bars.remove(p.getUniqueId()));
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Clamped to 0–5000 ms. A 12 s server stall takes only 5 s off timers, and a clock that
        // jumps backwards takes nothing off.
        long delta = Math.min(5000, Math.max(0, now - lastTick));
        lastTick = now;
        boolean offline = countOffline();

        for (JailRecord r : store.all()) {
            Player p = Bukkit.getPlayer(r.uuid);
            // Offline players are not counted down here. When offline time counts, how much is
            // left comes from r.left(true), not from this subtraction.
            if (p == null || r.pending) continue;
            if (r.timed && !offline) synchronized (r) { r.remainingMs = Math.max(0, r.remainingMs - delta); }

            if (r.timed && r.left(offline) <= 0) {
                // Release happens on the player's own scheduler. release() removes the record
                // first, so a second queued release finds nothing and returns false.
                Sched.of(p).run(plugin, t -> release(r.uuid, "timer", Decision.RELEASE, null), null);
                continue;
            }
            Sched.of(p).run(plugin, t -> {
                updateDisplay(p, r);
                // Safety net: if anything sent them out of the cell while they're still jailed
                // (a plugin, a command, a glitch), just send them back.
                if (store.isJailed(p.getUniqueId()) && !p.isDead()
                        && cell.ready() && !cell.inside(p.getLocation())
                        && !moving.contains(p.getUniqueId())) {
                    // Quiet re-entry, so a player who keeps slipping out is not spammed with
                    // messages every second.
                    enterCell(p, r, false, true);
                }
            }, null);
        }
        // Marks the store changed at most once every 15 s while a timer runs online. That way the
        // remaining time is persisted without saving on every tick.
        if (now - lastTimerSave >= 15_000) {
            lastTimerSave = now;
            for (JailRecord r : store.all()) {
                // mark the store changed every 15 seconds while an online player's timer runs
                if (r.timed && !r.pending && Bukkit.getPlayer(r.uuid) != null) {
                    store.changed();
                    break;
                }
            }
        }
        vault.purge();
    }

    // ------------------------------------------------------------------ display

    private Msg tagText(JailRecord r) {
        String key = r.timed ? "jail.tag-timed" : "jail.tag-held";
        return plugin.messages().get(key, Messages.ph("time", Durations.clock(r.left(countOffline()))),
                Messages.ph("player", r.name));
    }

    void updateDisplay(Player p, JailRecord r) {
        // The task may run after the player has left or been released, so stale updates do
        // nothing.
        if (!p.isOnline() || !store.isJailed(p.getUniqueId())) return;
        Msg text = tagText(r);

        // Above-head tag: reuse it while it still rides the player, otherwise spawn a new one.
        if (plugin.getConfig().getBoolean("jail.name-tag", true) && !p.isDead()) {
            UUID id = tags.get(p.getUniqueId());
            Entity e = id == null ? null : X.entity(id);
            // The tag is reused only while it is still a passenger. After a teleport, death or
            // dismount it is removed and spawned again.
            if (Hud.usable(e) && X.passengers(p).contains(e)) {
                Hud.setText(e, text);
            } else {
                if (e != null) e.remove();
                Entity tagEntity = Hud.spawnTag(plugin, p, text);
                if (tagEntity != null) tags.put(p.getUniqueId(), tagEntity.getUniqueId());
            }
        }

        String mode = plugin.getConfig().getString("jail.timer-display", "bossbar").toLowerCase(Locale.ROOT);
        if (mode.equals("bossbar") && Hud.hasBossBar()) {
            // Progress is the fraction left, clamped to 0..1: 30 s left of 120 s is 0.25. Untimed
            // records show a full bar.
            double prog = r.timed && r.totalMs > 0
                    ? Math.max(0, Math.min(1, (double) r.left(countOffline()) / r.totalMs)) : 1;
            Object b = bars.get(p.getUniqueId()); // BossBar
            if (b == null) {
                b = Hud.bar(p, text.legacy(), prog, r.timed);
                if (b != null) bars.put(p.getUniqueId(), b);
            } else {
                Hud.update(b, text.legacy(), prog, r.timed);
            }
        } else if (mode.equals("actionbar") || mode.equals("bossbar")) {
            // No boss bar available: keep the timer in the action bar. Fall back to chat only
            // when even the action bar is unavailable, and then at most once a minute.
            if (!Hud.actionBar(p, text)) {
                long now = System.currentTimeMillis();
                Long last = chatTimer.get(p.getUniqueId());
                // Chat fallback at most once per 60 s per player. The tick runs every second,
                // which would otherwise send 60 chat lines a minute.
                if (last == null || now - last >= 60_000) {
                    chatTimer.put(p.getUniqueId(), now);
                    text.send(p);
                }
            }
        }
    }

    void removeTag(Player p) {
        UUID id = tags.remove(p.getUniqueId());
        if (id == null) return;
        Entity e = X.entity(id);
        if (e != null) e.remove();
    }

    // ------------------------------------------------------------------ decisions

    /** Set the time left; inputs starting with "+" or "-" are relative. Zero or less releases them. */
    public String changeTime(UUID id, String input, String staff) {
        JailRecord r = store.get(id);
        if (r == null) return null;
        Long ms = Durations.parse(input);
        if (ms == null) return "bad";
        // A leading sign makes the input relative to the time left. An untimed record counts as 0
        // left, so "+10m" on a held player gives 10 minutes.
        boolean relative = input.startsWith("+") || input.startsWith("-");
        long left = r.timed ? r.left(countOffline()) : 0;
        long next = relative ? left + ms : ms;
        // an absolute duration must be positive; "0" must not release anyone
        if (!relative && ms <= 0) return "bad";
        // A relative change that brings the time left to zero or below releases the player at
        // once.
        if (next <= 0) {
            release(id, staff, Decision.RELEASE, null);
            return "released";
        }
        // On a relative change the total never shrinks, so bar progress stays at or below 1. With
        // 120 s total and 30 s left, "+60s" gives 90 s left of 120 s, a 0.75 bar. An absolute time
        // resets the total to itself, so the bar starts full.
        if (r.timed && relative) {
            r.totalMs = Math.max(r.totalMs, next);
        } else {
            r.totalMs = Math.max(next, relative ? r.totalMs : next);
        }
        r.timed = true;
        synchronized (r) { r.remainingMs = next; }
        r.untilEpoch = System.currentTimeMillis() + next;
        store.changed();
        log(r, "JAIL-TIME", staff + " set time left to " + Durations.words(next)
                + " (" + input + ")", null);
        Player p = Bukkit.getPlayer(id);
        if (p != null) Sched.of(p).run(plugin, t -> {
            updateDisplay(p, r);
            plugin.messages().send(p, "jail.time-changed", Messages.ph("time", Durations.words(next)));
        }, null);
        return Durations.words(next);
    }

    /**
     * Warn: leave in Dupe Jail for a fixed period instead of holding indefinitely, and log
     * the warning decision.
     */
    public void warn(UUID id, long ms, String staff) {
        JailRecord r = store.get(id);
        if (r == null) return;
        // Replaces any earlier timer: total and remaining both restart from ms.
        setTimed(r, ms);
        store.changed();
        log(r, "JAIL-DECISION", staff + " gave a warning + " + Durations.words(ms) + " jail timeout", null);
        Player p = Bukkit.getPlayer(id);
        if (p != null) Sched.of(p).run(plugin, t -> {
            updateDisplay(p, r);
            plugin.messages().send(p, "jail.warned", Messages.ph("time", Durations.words(ms)));
        }, null);
    }

    /**
     * Release with a decision. The record is removed; for offline (or banned) players the
     * wipe and release wait in an outbox. The note is put into commands on one line.
     */
    public boolean release(UUID id, String staff, Decision decision, String note) {
        // Removing first makes release happen once. Concurrent calls from the timer and staff get
        // false after the first.
        JailRecord r = store.remove(id);
        if (r == null) return false;
        Player p = Bukkit.getPlayer(id);

        JailStore.Outbox b = new JailStore.Outbox();
        b.releaseTo = r.returnTo;
        b.gameMode = r.gameMode;
        switch (decision) {
            // The staff name "timer" marks a release caused by the timer running out, not by a
            // person.
            case RELEASE -> b.message = "timer".equals(staff) ? "jail.released-timer" : "jail.released";
            case WIPE_DUPED -> b.message = "jail.released-wiped";
            case FULL_RESET -> b.message = "jail.released-reset";
            default -> b.message = "jail.released";
        }
        // Only FULL_RESET clears inventory and ender chest wholesale.
        b.wipe = decision == Decision.FULL_RESET;
        if (decision == Decision.WIPE_DUPED) {
            // wipe every stack of the duped item types, not just the exact dupe stacks
            EvidenceVault.Evidence ev = r.evidenceId == null ? null : vault.get(r.evidenceId);
            Set<String> types = new HashSet<>();
            if (ev != null) for (ItemStack i : ev.duped()) if (i != null) types.add(i.getType().name());
            // Types come from the sealed evidence. When there is no evidence the list is empty and
            // wipeTypes removes nothing.
            b.commands.add("@wipe-types " + String.join(",", types));
        }
        String cmd = switch (decision) {
            case BAN -> plugin.getConfig().getString("jail.ban-command", "ban %player% %reason% (BotchedGuard flag #%flag%)");
            case CUSTOM -> plugin.getConfig().getString("jail.custom-command", "");
            default -> null;
        };
        // treat the old default ban command as the current default
        if ("ban %player% Duping (BotchedGuard flag #%flag%)".equals(cmd)) {
            cmd = "ban %player% %reason% (BotchedGuard flag #%flag%)";
        }
        if (cmd != null && !J.blank(cmd)) {
            // the reason is single-lined and has no ';' so staff input can't add commands
            String run = cmd.replace("%player%", r.name).replace("%uuid%", r.uuid.toString())
                    .replace("%flag%", String.valueOf(r.flagId)).replace("%staff%", staff)
                    .replace("%evidence%", String.valueOf(r.evidenceId))
                    .replace("%reason%", note == null || J.blank(note) ? "Duping" : note.replaceAll("[\\r\\n;]", " "));
            // Console dispatch takes the command without a leading slash.
            if (run.startsWith("/")) run = run.substring(1);
            final String finalRun = run;
            Sched.GLOBAL.run(plugin, t -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalRun));
            // The command that ran is appended to the note so the audit entry records it.
            note = (note == null ? "" : note + "; ") + "ran: " + finalRun;
        }

        String what = switch (decision) {
            case RELEASE -> "timer".equals(staff) ? "timed jail finished, released" : "released by " + staff;
            case WIPE_DUPED -> "duped item types wiped and released by " + staff;
            case FULL_RESET -> "inventory + ender chest reset and released by " + staff;
            case BAN -> "banned by " + staff;
            case CUSTOM -> "custom punishment by " + staff;
        };
        log(r, (decision == Decision.RELEASE && "timer".equals(staff)) ? "JAIL-TIMER-END" : "JAIL-DECISION",
                what + (note == null ? "" : " | " + note), p);

        // offline or banned players get the decision applied on their next join
        if (p == null || decision == Decision.BAN) {
            // A banned player may be kicked before the release task runs. The outbox keeps the
            // decision for their next join.
            store.putOutbox(id, b);
        }
        if (p != null) Sched.of(p).run(plugin, t -> applyOutboxRelease(p, r, b), null);
        return true;
    }

    /** Apply everything a staff decision decided, for an online player. */
    private void applyOutboxRelease(Player p, JailRecord r, JailStore.Outbox b) {
        removeTag(p);
        Hud.hide(bars.remove(p.getUniqueId()));
        // restore their mode from the moment they were jailed
        GameMode gm = r.previousGameMode();
        // Game mode changes are marked as ours, so the game mode guards let them through.
        if (gm != null && p.getGameMode() != gm) {
            moving.add(p.getUniqueId());
            try { p.setGameMode(gm); } finally { moving.remove(p.getUniqueId()); }
        }
        // Any outbox waiting for this player is dropped because this decision is being applied
        // now.
        store.takeOutbox(p.getUniqueId());
        applyOutbox(p, b, true);
        X.updateCommands(p);
    }

    /** Run an outbox entry. finish restores the game mode, moves them out of the cell and sends the message. */
    private void applyOutbox(Player p, JailStore.Outbox b, boolean finish) {
        // A stored mode name that no longer parses is skipped and the current mode is kept.
        if (finish && b.gameMode != null) {
            try {
                GameMode gm = GameMode.valueOf(b.gameMode);
                if (p.getGameMode() != gm) {
                    moving.add(p.getUniqueId());
                    try { p.setGameMode(gm); } finally { moving.remove(p.getUniqueId()); }
                }
            } catch (IllegalArgumentException ignored) {}
        }
        if (b.wipe) {
            p.getInventory().clear();
            p.getEnderChest().clear();
            p.setItemOnCursor(null);
        }
        for (String c : b.commands) {
            if (c.startsWith("@wipe-types ")) {
                Set<Material> types = new HashSet<>();
                // 12 is the length of "@wipe-types ". Names that don't match a material are
                // dropped.
                for (String n : c.substring(12).split(",")) {
                    Material m = Material.matchMaterial(n.trim());
                    if (m != null) types.add(m);
                }
                wipeTypes(p, types);
            }
        }
        // give back returned items, dropping what doesn't fit
        if (b.returnItems != null) {
            // addItem returns the stacks that didn't fit, and those are dropped at the player's
            // feet, so nothing returned is lost.
            for (ItemStack i : ItemBytes.decode(b.returnItems)) {
                if (i == null) continue;
                p.getInventory().addItem(i).values().forEach(l -> p.getWorld().dropItem(p.getLocation(), l));
            }
        }
        if (!finish) return;
        Location to = releaseLocation(b.releaseTo);
        // The teleport happens only when they are inside the cell or in the cell's world. A player
        // already released elsewhere is not pulled across worlds.
        if (to != null && (cell.inside(p.getLocation()) || p.getWorld().equals(cell.world()))) {
            Sched.teleport(p, to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
        if (b.message != null) plugin.messages().send(p, b.message);
    }

    /** Remove every stack of a dupe item type from inventory, ender chest and shulker boxes. */
    private static void wipeTypes(Player p, Set<Material> types) {
        if (types.isEmpty()) return;
        for (Inventory inv : J.list(p.getInventory(), p.getEnderChest())) {
            // Indices match inventory slots. Each change is written back with setItem.
            ItemStack[] contents = inv.getContents();
            for (int i = 0; i < contents.length; i++) {
                ItemStack it = contents[i];
                if (it == null) continue;
                if (types.contains(it.getType())) {
                    inv.setItem(i, null);
                    continue;
                }
                // shulker boxes are BlockStateMeta items: the dupes may be INSIDE them
                ItemMeta itemMeta = it.getItemMeta();
                if (itemMeta instanceof BlockStateMeta bsm) {
                    BlockState blockState = bsm.getBlockState();
                    if (!(blockState instanceof InventoryHolder holder)) continue;
                    // Only shulker boxes are searched. Other block-state items that hold an
                    // inventory are left untouched.
                    if (!M.isShulker(it.getType())) continue;
                    boolean changed = false;
                    ItemStack[] in = holder.getInventory().getContents();
                    for (int j = 0; j < in.length; j++)
                        if (in[j] != null && types.contains(in[j].getType())) {
                            in[j] = null; changed = true;
                        }
                    // The block state is a copy, so the edited contents must be set back into the
                    // meta, onto the item and into the slot.
                    if (changed) {
                        holder.getInventory().setContents(in);
                        bsm.setBlockState((BlockState) holder);
                        it.setItemMeta(bsm);
                        inv.setItem(i, it);
                    }
                }
            }
        }
        // The cursor item is checked too, since it sits in neither inventory.
        if (types.contains(p.getItemOnCursor().getType())) p.setItemOnCursor(null);
    }

    private Location releaseLocation(String returnTo) {
        String mode = plugin.getConfig().getString("jail.release-to", "last-location");
        Location back = JailRecord.loc(returnTo);
        // The stored spot is used only when it lies outside the cell. Otherwise it is the first
        // world's spawn, moved half a block onto the block centre.
        if (mode.equalsIgnoreCase("last-location") && back != null && !cell.inside(back)) return back;
        return Bukkit.getWorlds().get(0).getSpawnLocation().add(0.5, 0, 0.5);
    }

    // ------------------------------------------------------------------ audit

    void log(JailRecord r, String tag, String details, Player online) {
        Player p = online != null ? online : Bukkit.getPlayer(r.uuid);
        // Offline players are logged at their stored return spot. That spot may be null.
        Location at = p != null ? p.getLocation() : JailRecord.loc(r.returnTo);
        plugin.flags().submit(Detection.of(Category.JAIL, tag).player(r.name, r.uuid).at(at)
                .details(details + " | flag #" + r.flagId
                        + (r.evidenceId != null ? " | evidence " + r.evidenceId : ""))
                .action("logged"));
    }

    public List<JailRecord> list() { return new ArrayList<>(store.all()); }
}
