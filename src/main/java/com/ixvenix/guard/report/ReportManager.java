/*
 * Files player reports against other players and keeps them in an insertion-ordered map that is
 * saved to reports.yml. start() must run first: it reads settings, loads the file, registers the
 * join listener and runs saveLater every 30 seconds. send() checks the input, then creates the
 * report under the object lock and announces it as a flag, possibly from the target's scheduler
 * thread. close() marks a report handled and submits a system flag. A shared dirty flag batches
 * changes, so each write rewrites the whole map once.
 */
package com.ixvenix.guard.report;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Player-to-staff reports (/report). A report is submitted as a flag (category REPORT) and raises
 * the normal staff alert. Staff close reports when handled; closed ones are pruned after a while.
 */
public final class ReportManager implements Listener {

    public static final String PERM_REPORT = "botchedguard.report";
    public static final String PERM_STAFF = "botchedguard.reports";

    private final BotchedGuard plugin;
    private final File file;

    /**
     * SELF, UNKNOWN_PLAYER, TOO_SHORT and DISABLED are decided before the lock is taken; COOLDOWN,
     * SAME_PLAYER and TOO_MANY_OPEN are decided inside it.
     */
    public enum Result { SENT, DISABLED, SELF, UNKNOWN_PLAYER, TOO_SHORT, COOLDOWN, SAME_PLAYER, TOO_MANY_OPEN }

    /**
     * The identity fields are final; the location, flag link and closing state are volatile
     * because the target's thread and close() change them after the report is in the map.
     */
    public static final class Report {
        public final String id;
        public final Instant time;
        public final String reporterName;
        public final UUID reporterUuid;
        public final String targetName;
        public final UUID targetUuid;
        public final String reason;
        public volatile String world;
        public volatile int x, y, z;
        public volatile String flagId = "";
        public volatile boolean open = true;
        public volatile String closedBy = "";
        public volatile String closedNote = "";
        public volatile Instant closedAt;

        Report(String id, Instant time, String reporterName, UUID reporterUuid,
               String targetName, UUID targetUuid, String reason) {
            this.id = id;
            this.time = time;
            this.reporterName = reporterName;
            this.reporterUuid = reporterUuid;
            this.targetName = targetName;
            this.targetUuid = targetUuid;
            this.reason = reason;
        }
    }

    /**
     * waitSeconds is nonzero only for COOLDOWN and SAME_PLAYER and is rounded up to whole seconds.
     * report is set only for SENT.
     */
    public record SendOutcome(Result result, Report report, long waitSeconds) {
    }

    /**
     * Guarded by this object's lock. Iteration order is filing order, which is also the order
     * write() saves in.
     */
    private final Map<String, Report> reports = new LinkedHashMap<>();
    /**
     * Both cooldown maps hold millisecond timestamps in memory only, so every cooldown resets when
     * the server restarts.
     */
    private final Map<UUID, Long> lastByReporter = new ConcurrentHashMap<>();
    /**
     * Keyed by "reporterUuid>targetUuid", so A reporting B and B reporting A have separate
     * cooldowns.
     */
    private final Map<String, Long> lastPair = new ConcurrentHashMap<>();
    /**
     * Set by every change and cleared by saveLater() when it schedules a write, so several changes
     * between runs produce one write.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * Read from the file on load and never recomputed, so ids keep counting up after closed
     * reports are pruned.
     */
    private int counter;

    private volatile boolean enabled = true;
    private volatile int cooldownSeconds = 60;
    private volatile int samePlayerSeconds = 300;
    private volatile int minLength = 3;
    private volatile int maxLength = 120;
    private volatile int maxOpen = 3;
    private volatile boolean allowOffline = false;
    private volatile int keepClosedDays = 30;
    private volatile boolean remindStaff = true;

    public ReportManager(BotchedGuard plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "reports.yml");
    }

    public void start() {
        reload();
        load();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Sched.ASYNC.runAtFixedRate(plugin, t -> saveLater(), 30L, 30L, TimeUnit.SECONDS);
    }

    public void reload() {
        FileConfiguration c = plugin.getConfig();
        enabled = c.getBoolean("reports.enabled", true);
        cooldownSeconds = Math.max(0, c.getInt("reports.cooldown-seconds", 60));
        samePlayerSeconds = Math.max(0, c.getInt("reports.same-player-cooldown-seconds", 300));
        minLength = Math.max(1, c.getInt("reports.min-reason-length", 3));
        // Capped at 500 and never below minLength. For example, a min of 10 and a configured max
        // of 5 gives 10.
        maxLength = Math.max(minLength, Math.min(500, c.getInt("reports.max-reason-length", 120)));
        maxOpen = Math.max(1, c.getInt("reports.max-open-per-player", 3));
        allowOffline = c.getBoolean("reports.allow-offline-players", false);
        keepClosedDays = Math.max(1, c.getInt("reports.keep-closed-days", 30));
        remindStaff = c.getBoolean("reports.remind-staff-on-join", true);
    }

    public boolean enabled() {
        return enabled;
    }

    public int maxLength() {
        return maxLength;
    }

    /**
     * Strips § colour codes, turns control and format characters into spaces, collapses
     * whitespace and cuts the result to the maximum reason length.
     */
    public String clean(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch == '§') {
                // A § at the very end of the text is dropped on its own. "§cHi" becomes "Hi".
                if (i + 1 < raw.length()) i++; // drop the code and its next char
                continue;
            }
            // Control and format characters become spaces rather than being deleted, so the
            // whitespace collapse below merges them with their neighbours.
            if (Character.isISOControl(ch) || Character.getType(ch) == Character.FORMAT) ch = ' ';
            b.append(ch);
        }
        String s = b.toString().replaceAll("\\s+", " ").trim();
        // Trimming after the cut removes a space that lands on the boundary, so the result can be
        // shorter than maxLength.
        if (s.length() > maxLength) s = s.substring(0, maxLength).trim();
        return s;
    }

    // ---------- filing ----------

    public SendOutcome send(Player reporter, String targetArg, String rawReason) {
        if (!enabled) return new SendOutcome(Result.DISABLED, null, 0);
        // Online players first; offline ones only when allowed and already known to the server.
        Player online = Bukkit.getPlayerExact(targetArg);
        OfflinePlayer target = online;
        // An online exact-name match always wins. The offline lookup only applies when the setting
        // allows it, and players who never joined are refused.
        if (target == null && allowOffline) {
            OfflinePlayer op = X.cachedPlayer(targetArg);
            if (op != null && op.hasPlayedBefore()) target = op;
        }
        if (target == null) return new SendOutcome(Result.UNKNOWN_PLAYER, null, 0);
        // Comparing UUIDs catches self-reports even when the typed name differs in case or is
        // resolved through the offline lookup.
        if (target.getUniqueId().equals(reporter.getUniqueId())) {
            return new SendOutcome(Result.SELF, null, 0);
        }

        String reason = clean(rawReason);
        if (reason.length() < minLength) return new SendOutcome(Result.TOO_SHORT, null, 0);

        long now = System.currentTimeMillis();
        String pair = reporter.getUniqueId() + ">" + target.getUniqueId();
        Report r;
        // The cooldown checks, open-report count and insertion share one lock, so two simultaneous
        // reports from one player cannot both pass the limits.
        synchronized (this) {
            Long last = lastByReporter.get(reporter.getUniqueId());
            // The check is skipped when the cooldown is 0. Remaining time rounds up: with 60 s and
            // 59.2 s elapsed, (60000 - 59200 + 999) / 1000 gives 1.
            if (last != null && cooldownSeconds > 0 && now - last < cooldownSeconds * 1000L) {
                return new SendOutcome(Result.COOLDOWN, null,
                        (cooldownSeconds * 1000L - (now - last) + 999) / 1000);
            }
            Long lp = lastPair.get(pair);
            if (lp != null && samePlayerSeconds > 0 && now - lp < samePlayerSeconds * 1000L) {
                return new SendOutcome(Result.SAME_PLAYER, null,
                        (samePlayerSeconds * 1000L - (now - lp) + 999) / 1000);
            }
            // This counts open reports filed by this reporter across all targets, so the cap is
            // per reporter, not per target.
            long open = reports.values().stream()
                    .filter(x -> x.open && reporter.getUniqueId().equals(x.reporterUuid)).count();
            if (open >= maxOpen) return new SendOutcome(Result.TOO_MANY_OPEN, null, 0);

            // Ids are "R" plus at least three digits: 7 gives R007, and 1234 gives R1234.
            counter++;
            String name = target.getName() == null ? targetArg : target.getName();
            r = new Report(String.format(Locale.ROOT, "R%03d", counter), Instant.now(),
                    reporter.getName(), reporter.getUniqueId(), name, target.getUniqueId(), reason);
            // The reporter's block position is recorded first as a fallback for offline or
            // unreachable targets.
            Location rl = reporter.getLocation();
            r.world = rl.getWorld() == null ? "none" : rl.getWorld().getName();
            r.x = rl.getBlockX();
            r.y = rl.getBlockY();
            r.z = rl.getBlockZ();
            reports.put(r.id, r);
            lastByReporter.put(reporter.getUniqueId(), now);
            lastPair.put(pair, now);
            // Once the map passes 5000 entries, pairs whose same-player window has expired are
            // removed. With the window at 0, every entry older than now is removed.
            if (lastPair.size() > 5000) lastPair.entrySet().removeIf(e -> now - e.getValue() > samePlayerSeconds * 1000L);
            dirty.set(true);
        }

        // Online targets: take their location on their own thread; otherwise the reporter's
        // position stays on the report.
        Report fr = r;
        // The target's location is read inside a task on the target's own scheduler. The second
        // callback announces without a location, keeping the reporter's position.
        if (online != null && online.isOnline()) {
            Sched.of(online).run(plugin, t -> {
                Location l = online.getLocation();
                fr.world = l.getWorld() == null ? fr.world : l.getWorld().getName();
                fr.x = l.getBlockX();
                fr.y = l.getBlockY();
                fr.z = l.getBlockZ();
                announce(fr, l, true);
            }, () -> announce(fr, null, false));
        } else {
            announce(fr, null, false);
        }
        // When announce runs later on the target's thread, its flagId change sets dirty again, and
        // the periodic saveLater picks it up.
        saveLater();
        return new SendOutcome(Result.SENT, r, 0);
    }

    /**
     * This runs without the object lock; it only writes the report's volatile flagId and the
     * atomic dirty flag.
     */
    private void announce(Report r, Location at, boolean targetOnline) {
        Detection d = Detection.of(Category.REPORT, "PLAYER-REPORT")
                .player(r.targetName, r.targetUuid)
                .details("Report " + r.id + " from " + r.reporterName + ": " + r.reason)
                .action(targetOnline ? "report opened, staff told" : "report opened (player offline), staff told");
        if (at != null) d.at(at);
        else {
            // With no live location, the saved coordinates are used, but only if that world is
            // loaded. A world name of "none" or an unloaded world leaves the detection with no
            // location.
            World w = Bukkit.getWorld(r.world == null ? "" : r.world);
            if (w != null) d.at(new Location(w, r.x, r.y, r.z));
        }
        Flag f = plugin.flags().submit(d);
        // A null flag from submit leaves flagId empty and nothing to save.
        if (f != null) {
            r.flagId = f.id();
            dirty.set(true);
        }
    }

    /**
     * Counts players who have the staff permission and whom plugin.alerts().receives accepts.
     */
    public int staffOnline() {
        int n = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(PERM_STAFF) && plugin.alerts().receives(p)) n++;
        }
        return n;
    }

    // ---------- logs ----------

    public synchronized List<Report> list(boolean open, int limit) {
        List<Report> out = new ArrayList<>();
        for (Report r : reports.values()) if (r.open == open) out.add(r);
        // Newest first. The sub-list is copied into a new list so callers get a standalone list
        // that is not backed by the sorted one.
        out.sort(Comparator.comparing((Report r) -> r.time).reversed());
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    /**
     * Matches on the target UUID, so reports about a player who later changed name are still
     * found.
     */
    public synchronized List<Report> about(UUID target, int limit) {
        List<Report> out = new ArrayList<>();
        for (Report r : reports.values()) if (target.equals(r.targetUuid)) out.add(r);
        out.sort(Comparator.comparing((Report r) -> r.time).reversed());
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    public synchronized int openCount() {
        int n = 0;
        for (Report r : reports.values()) if (r.open) n++;
        return n;
    }

    public synchronized Report get(String id) {
        if (id == null) return null;
        // Accepts loose ids: "r12" becomes "R12" and then R012 through the padded lookup, and "5"
        // becomes R005. An exact key such as "R1000" is found directly.
        String k = id.toUpperCase(Locale.ROOT);
        if (!k.startsWith("R")) k = "R" + k;
        Report r = reports.get(k);
        if (r == null) try {
            r = reports.get(String.format(Locale.ROOT, "R%03d", Integer.parseInt(k.substring(1))));
        } catch (NumberFormatException ignored) {
        }
        return r;
    }

    /** Close a report. Returns false when it was already closed. */
    public boolean close(Report r, String staff, String note) {
        synchronized (this) {
            // Checked under the lock, so when two staff close the same report at once only one
            // succeeds and only one REPORT-CLOSED flag is sent.
            if (!r.open) return false;
            r.open = false;
            r.closedBy = staff;
            r.closedNote = note == null ? "" : clean(note);
            r.closedAt = Instant.now();
            dirty.set(true);
        }
        // The flag is submitted outside the lock. The staff name goes in as the player with a null
        // UUID.
        plugin.flags().submit(Detection.of(Category.SYSTEM, "REPORT-CLOSED")
                .player(staff, null)
                .details("Report " + r.id + " about " + r.targetName + " closed by " + staff
                        + (r.closedNote.isEmpty() ? "" : ": " + r.closedNote))
                .action("report closed"));
        saveLater();
        return true;
    }

    public synchronized List<String> ids(boolean openOnly) {
        List<String> out = new ArrayList<>();
        // Returned in filing order, without the sorting used by list().
        for (Report r : reports.values()) if (!openOnly || r.open) out.add(r.id);
        return out;
    }

    // ---------- staff reminder ----------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // Read at join time, so a reload changes reminders for joins that happen later.
        if (!remindStaff) return;
        Player p = e.getPlayer();
        // The staff member must also hold the alerts permission.
        if (!p.hasPermission(PERM_STAFF) || !p.hasPermission("botchedguard.alerts")) return;
        Sched.of(p).runDelayed(plugin, t -> {
            int n = openCount();
            // The player may have left during the delay. openCount() takes the lock, so the count
            // is current when the task runs.
            if (n > 0 && p.isOnline()) {
                plugin.messages().send(p, "reports.staff-reminder", Messages.ph("count", n));
            }
        }, null, 60L); // three seconds after join
    }

    // ---------- persistence ----------

    private synchronized void load() {
        reports.clear();
        YamlConfiguration y = SafeYaml.load(plugin, file);
        counter = y.getInt("counter", 0);
        ConfigurationSection rs = y.getConfigurationSection("reports");
        // Depends on keepClosedDays, which is why start() runs reload() before load().
        Instant cutoff = Instant.now().minusSeconds(keepClosedDays * 86400L);
        int pruned = 0;
        if (rs != null) for (String id : rs.getKeys(false)) {
            ConfigurationSection s = rs.getConfigurationSection(id);
            if (s == null) continue;
            // An entry with a missing or malformed time or closed-at makes Instant.parse throw. It
            // is caught below, so only that entry is skipped.
            try {
                Report r = new Report(id, Instant.parse(s.getString("time")),
                        s.getString("reporter", "?"), uuid(s.getString("reporter-uuid")),
                        s.getString("target", "?"), uuid(s.getString("target-uuid")),
                        s.getString("reason", ""));
                r.world = s.getString("world", "none");
                r.x = s.getInt("x");
                r.y = s.getInt("y");
                r.z = s.getInt("z");
                r.flagId = s.getString("flag", "");
                r.open = s.getBoolean("open", true);
                r.closedBy = s.getString("closed-by", "");
                r.closedNote = s.getString("closed-note", "");
                String ca = s.getString("closed-at", "");
                r.closedAt = ca.isEmpty() ? null : Instant.parse(ca);
                // Open reports are always kept. A closed one with no closed-at time is kept too,
                // because it cannot be dated.
                if (!r.open && r.closedAt != null && r.closedAt.isBefore(cutoff)) {
                    pruned++;
                    continue; // closed long ago: dropped on rewrite
                }
                reports.put(id, r);
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipped a broken report " + id + " in reports.yml: " + ex.getMessage());
            }
        }
        // Pruned entries are only gone from memory until the file is rewritten, so dirty is set to
        // force that rewrite.
        if (pruned > 0) {
            dirty.set(true);
            saveLater();
        }
    }

    /**
     * Both empty strings, which write() stores for null UUIDs, and malformed text become null.
     */
    private static UUID uuid(String s) {
        try {
            return (s == null || s.isEmpty()) ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void saveLater() {
        // Only the caller that flips dirty from true to false schedules a write. Changes made
        // after that set it again and are saved on the next run.
        if (dirty.compareAndSet(true, false)) {
            Sched.ASYNC.runNow(plugin, t -> write());
        }
    }

    /**
     * The write runs on the calling thread instead of being scheduled, and it happens even when
     * nothing changed.
     */
    public void forceSave() {
        dirty.set(false);
        write();
    }

    /**
     * The lock keeps the map and counter still while they are copied into the YAML tree. The save
     * also runs inside the lock.
     */
    private synchronized void write() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("counter", counter);
        for (Report r : reports.values()) {
            String p = "reports." + r.id + ".";
            y.set(p + "time", r.time.toString());
            y.set(p + "reporter", r.reporterName);
            y.set(p + "reporter-uuid", r.reporterUuid == null ? "" : r.reporterUuid.toString());
            y.set(p + "target", r.targetName);
            y.set(p + "target-uuid", r.targetUuid == null ? "" : r.targetUuid.toString());
            y.set(p + "reason", r.reason);
            y.set(p + "world", r.world);
            y.set(p + "x", r.x);
            y.set(p + "y", r.y);
            y.set(p + "z", r.z);
            y.set(p + "flag", r.flagId);
            y.set(p + "open", r.open);
            y.set(p + "closed-by", r.closedBy);
            y.set(p + "closed-note", r.closedNote);
            y.set(p + "closed-at", r.closedAt == null ? "" : r.closedAt.toString());
        }
        try {
            SafeYaml.save(y, file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save reports.yml", e);
        }
    }
}
