/*
 * Handles the jail, evidence and ledger subcommands of the /bg command, plus their tab completion.
 * The jail method branches on the second argument. Most branches check a permission, validate the
 * argument count and resolve the target through find and jailed. They then hand the action to the
 * JailManager and report the outcome through message keys. Player lookup can resolve offline
 * players whose name is only stored in a jail record. Ledger output that reads a live inventory is
 * deferred to the online player's scheduler.
 */
package com.ixvenix.guard.command;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.jail.EvidenceVault;
import com.ixvenix.guard.jail.JailManager;
import com.ixvenix.guard.jail.JailRecord;
import com.ixvenix.guard.ledger.ItemLedger;
import com.ixvenix.guard.util.Durations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no state besides the plugin reference. Each command method receives the raw argument
 * array, where a[0] is the subcommand word, so jail actions sit at a[1] and their target player at
 * a[2].
 */
final class JailCommand {

    private final BotchedGuard plugin;
    JailCommand(BotchedGuard p) { plugin = p; }
    private Messages msg() { return plugin.messages(); }
    private JailManager jail() { return plugin.jail(); }
    /**
     * Sends the no-permission message itself on failure, so every caller only needs to return when
     * this is false.
     */
    private boolean perm(CommandSender s, String n) { if (s.hasPermission(n)) return true; msg().send(s, "no-permission"); return false; }

    /**
     * Tries an exact online name first, then the cached lookup, then the names stored in jail
     * records, matched case-insensitively. It returns null when all three miss. It is static and
     * reaches the jail through BotchedGuard.get(), so it needs no instance.
     */
    static OfflinePlayer find(String name) {
        Player on = Bukkit.getPlayerExact(name);
        if (on != null) return on;
        OfflinePlayer op = X.cachedPlayer(name);
        if (op != null) return op;
        // This fallback lets staff target a jailed player known only from the record, such as one
        // who appears in neither earlier lookup.
        for (JailRecord r : BotchedGuard.get().jail().list())
            if (r.name.equalsIgnoreCase(name)) return Bukkit.getOfflinePlayer(r.uuid);
        return null;
    }

    /**
     * Sends the same not-jailed message whether the name is unknown or the player simply has no
     * record, and returns null in both cases so callers can stop.
     */
    private JailRecord jailed(CommandSender s, String name) {
        OfflinePlayer op = find(name);
        JailRecord r = op == null ? null : jail().record(op.getUniqueId());
        if (r == null) msg().send(s, "jail.not-jailed", Messages.ph("player", name));
        return r;
    }

    void jail(CommandSender s, String[] a) {
        // A bare "/bg jail" falls through to the help list.
        if (a.length < 2) { jailHelp(s); return; }
        // Locale.ROOT keeps the case-insensitive match independent of the server's default locale.
        switch (a[1].toLowerCase(Locale.ROOT)) {

            case "release" -> { if(!perm(s,"botchedguard.jail.release"))return;
                if (a.length < 3) { msg().send(s, "usage", Messages.ph("usage", "/bg jail release <player> [wipe|reset]")); return; }
                JailRecord r = jailed(s, a[2]); if (r == null) return;
                // The decision defaults to a plain release. Only the exact words wipe or reset
                // change it; any other fourth word is ignored and still releases.
                JailManager.Decision d = JailManager.Decision.RELEASE;
                if (a.length > 3 && a[3].equalsIgnoreCase("wipe")) d = JailManager.Decision.WIPE_DUPED;
                if (a.length > 3 && a[3].equalsIgnoreCase("reset"))d = JailManager.Decision.FULL_RESET;
                jail().release(r.uuid, s.getName(), d, null);
                // The enum name is shown in readable form, for example WIPE_DUPED becomes "wipe
                // duped".
                msg().send(s, "jail.staff-decided", Messages.ph("player", r.name),
                        Messages.ph("decision", d.name().toLowerCase(Locale.ROOT).replace('_', ' '))); }

            case "ban" -> { if(!perm(s,"botchedguard.jail.ban"))return;
                if (a.length < 3) { msg().send(s, "usage", Messages.ph("usage", "/bg jail ban <player> [reason]")); return; }
                JailRecord r = jailed(s, a[2]); if (r == null) return;
                // Everything after the player name becomes the reason, for example "jail ban Steve
                // duping chests" gives "duping chests". Without extra words the reason is null.
                String why = a.length > 3 ? String.join(" ", Arrays.copyOfRange(a, 3, a.length)) : null;
                jail().release(r.uuid, s.getName(), JailManager.Decision.BAN, why);
                msg().send(s, "jail.staff-decided", Messages.ph("player", r.name), Messages.ph("decision", "ban")); }

            case "time" -> { if(!perm(s,"botchedguard.jail.time"))return;
                if (a.length < 4) { msg().send(s, "usage", Messages.ph("usage", "/bg jail time <player> <+10m|-5m|30m>")); return; }
                JailRecord r = jailed(s, a[2]); if (r == null) return;
                // "bad" means the time input was rejected and "released" means the remaining time
                // reached zero. Any other string is taken as the new time text for the
                // confirmation message.
                String res = jail().changeTime(r.uuid, a[3], s.getName());
                if ("bad".equals(res)) msg().send(s, "jail.bad-time", Messages.ph("input", a[3]));
                else if ("released".equals(res)) msg().send(s, "jail.staff-decided", Messages.ph("player", r.name), Messages.ph("decision", "release (time hit 0)"));
                else msg().send(s, "jail.time-set", Messages.ph("player", r.name), Messages.ph("time", res));  }

            // Review opens a menu, so console senders are refused before the permission check.
            // Without a name it opens the first record in the list.
            case "review" -> { if(!(s instanceof Player p))
                { msg().send(s, "players-only"); return; } if(!perm(s,"botchedguard.jail.review"))return;
                if (a.length < 3) {
                    List<JailRecord> l = jail().list();
                    if (l.isEmpty()) { msg().send(s, "jail.none"); return; }
                    plugin.jailMenus().openReview(p, l.get(0));
                } else { JailRecord r = jailed(s, a[2]); if (r != null) plugin.jailMenus().openReview(p, r); } }

            // Teleporting to the cell reuses the review permission. A null center means no cell
            // has been set yet.
            case "tp" -> { if(!(s instanceof Player p))
                { msg().send(s, "players-only"); return; } if(!perm(s,"botchedguard.jail.review"))return;
                Location c = jail().cell().center();
                if (c == null) { msg().send(s, "jail.no-cell"); return; } Sched.teleport(p, c); }

            case "set" -> { if(!(s instanceof Player p))
                { msg().send(s, "players-only"); return; } if(!perm(s,"botchedguard.jail.set"))return;
                // Walls are built unless the third argument is nobuild, so a plain "/bg jail set"
                // builds.
                boolean build = a.length <= 2 || !a[2].equalsIgnoreCase("nobuild");
                jail().cell().set(p.getLocation(), build);
                msg().send(s, "jail.cell-set", Messages.ph("cell", jail().cell().describe()),
                        Messages.ph("built", build ? "Walls, floor and ceiling were built." : "Nothing was built. Make sure it's sealed."));
                // Each online jailed player is moved to the new cell after 5 ticks on their own
                // scheduler. The center is read when the task runs, not when it is queued; offline
                // prisoners are skipped.
                for (JailRecord r : jail().list()) {
                    Player j = Bukkit.getPlayer(r.uuid);
                    if (j != null) { Sched.of(j).runDelayed(plugin, t -> Sched.teleport(j, jail().cell().center()), null, 5L); }
                } }

            case "info" -> {
                if (a.length < 3) { msg().send(s, "usage", Messages.ph("usage", "/bg jail info <player>")); return; }
                JailRecord r = jailed(s, a[2]); if (r == null) return;
                // The config flag, false by default, is passed to left() to decide whether offline
                // time counts toward the remaining time.
                boolean off = plugin.getConfig().getBoolean("jail.count-offline-time", false);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // In the reason, '<' is swapped for a look-alike character so stored text cannot
                // add tags to these formatted lines. Status checks pending first, then timed, and
                // otherwise reports held for review.
                for (String line : J.list(new String[]{
                        "<gold>" + r.name + " <gray>(" + r.uuid + ")",
                        "<gray>Why: <white>" + r.reason.replace("<", "‹"),
                        "<gray>Flag: <white>#" + r.flagId + " <gray>by <white>" + r.jailedBy + " <gray>at <white>" + f.format(new Date(r.since)),
                        "<gray>Status: <white>" + (r.pending ? "goes in on join" : r.timed ? Durations.words(r.left(off)) + " left" : "held for review"),
                        "<gray>Was at: <white>" + (r.returnTo == null ? "unknown" : r.returnTo.replace(",", " ")),
                        "<gray>Evidence: <white>" + (r.evidenceId == null ? "none" : r.evidenceId)}))
                    Msg.sendTo(s, Messages.mm(line)); }

            // Unlike info, list formats remaining time with clock() instead of words(). Reasons
            // longer than 60 characters are cut, so a 75-character reason shows its first 60
            // followed by "...".
            case "list" -> { List<JailRecord> l = jail().list();
                msg().send(s, "jail.list-header", Messages.ph("count", l.size()), Messages.ph("cell", jail().cell().ready() ? jail().cell().describe() : "NOT SET"));
                boolean off = plugin.getConfig().getBoolean("jail.count-offline-time", false);
                for (JailRecord r : l) {
                    String status = r.pending ? "goes in on join" : r.timed
                            ? Durations.clock(r.left(off)) + " left" : "held for review";
                    Msg.sendTo(s, msg().get("jail.list-line",
                            Messages.ph("player", r.name), Messages.ph("status", status),
                            Messages.ph("online", Bukkit.getPlayer(r.uuid) != null ? "online" : "offline"),
                            Messages.ph("reason", r.reason.length() > 60 ? r.reason.substring(0, 60) + "..." : r.reason),
                            Messages.ph("flag", r.flagId), Messages.ph("evidence", r.evidenceId == null ? "-" : r.evidenceId))); } }

            // Works for offline players too; a leading duration makes the jail timed.
            case "add" -> { if(!perm(s,"botchedguard.jail.review"))return;
                if (a.length < 3) { msg().send(s, "usage", Messages.ph("usage", "/bg jail add <player> [time] [reason]")); return; }
                OfflinePlayer op = find(a[2]);
                if (op == null) { msg().send(s, "unknown-player", Messages.ph("player", a[2])); return; }
                Long ms = null; int reasonStart = 3;
                // The fourth word is tried as a duration and only moves the reason start when it
                // parses. So "add Steve 30m griefing" is timed with reason "griefing", while "add
                // Steve griefing" is untimed with the same reason.
                if (a.length > 3) { ms = Durations.parse(a[3]); if (ms != null) reasonStart = 4; }
                // A parsed duration of zero or less makes the jail untimed. Its token still stays
                // out of the reason, because reasonStart was already moved to 4.
                if (ms != null && ms <= 0) ms = null;
                String reason = a.length > reasonStart
                        ? String.join(" ", Arrays.copyOfRange(a, reasonStart, a.length)) : null;
                String r = jail().jailManual(op, s.getName(), ms, reason);
                // An offline player may have no known name, so the typed name is used for messages
                // instead.
                String name = op.getName() == null ? a[2] : op.getName();
                // "already" and "pending" get their own messages; every other result is reported
                // as a successful jailing with the time or "until reviewed".
                switch (r) {
                    case "already" -> msg().send(s, "jail.already", Messages.ph("player", name));
                    case "pending" -> msg().send(s, "jail.added-offline", Messages.ph("player", name));
                    default -> msg().send(s, "jail.added", Messages.ph("player", name),
                            Messages.ph("time", ms == null ? "until reviewed" : Durations.words(ms))); } }

            default -> jailHelp(s);
        }
    }

    /**
     * Each usage and description pair is rendered through the shared help-line template.
     */
    private void jailHelp(CommandSender s) {
        for (String[] l : new String[][]{
                {"/bg jail list",                       "Everyone in jail"},
                {"/bg jail review [player]",            "Open the decision menu"},
                {"/bg jail info <player>",              "Why and when they were jailed"},
                {"/bg jail add <player> [time] [reason]",  "Jail someone (works offline)"},
                {"/bg jail release <player> [wipe|reset]", "Let them out"},
                {"/bg jail ban <player> [reason]",      "Run the ban command and remove from jail"},
                {"/bg jail time <player> <+10m|-5m|30m>", "Change a timed jail"},
                {"/bg jail tp",                         "Go to the cell"},
                {"/bg jail set [nobuild]",              "Move the cell to where you stand"}})
            Msg.sendTo(s, msg().get("help-line", Messages.ph("usage", l[0]), Messages.ph("desc", l[1])));
    }

    /**
     * Evidence is shown in a menu, so only players can use it.
     */
    void evidence(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) { msg().send(s, "players-only"); return; }
        if (a.length < 2) { msg().send(s, "usage", Messages.ph("usage", "/bg evidence <player|E001>")); return; }
        EvidenceVault.Evidence e = null;
        // An argument like E001, an E followed by hex digits in either case, is first looked up as
        // an evidence id. If that finds nothing, the same text is still tried as a player name
        // below.
        if (a[1].matches("(?i)E[0-9A-F]+")) e = jail().vault().get(a[1]);
        if (e == null) {
            OfflinePlayer op = find(a[1]);
            if (op != null) {
                JailRecord r = jail().record(op.getUniqueId());
                // The evidence linked to the player's jail record is preferred. Without it, or if
                // that id is gone from the vault, the player's latest evidence is used.
                if (r != null && r.evidenceId != null) e = jail().vault().get(r.evidenceId);
                if (e == null) e = jail().vault().latestFor(op.getUniqueId());
            }
        }
        if (e == null) { msg().send(s, "jail.no-evidence"); return; }
        plugin.jailMenus().openEvidence(p, e, 0);
    }

    void ledger(CommandSender s, String[] a) {
        ItemLedger l = plugin.ledger();
        // A null ledger means item tracking is off, so neither strip nor history can run.
        if (l == null) { msg().send(s, "jail.ledger-off"); return; }
        if (a.length >= 2 && a[1].equalsIgnoreCase("strip")) {
            if (!(s instanceof Player p)) { msg().send(s, "players-only"); return; }
            if (!perm(s, "botchedguard.admin")) return;
            ItemStack hand = X.mainHand(p.getInventory());
            // The stack is written back to the main hand only when strip reports that it removed
            // an id.
            if (l.strip(hand)) {
                X.setMainHand(p.getInventory(), hand);
                msg().send(s, "ledger.stripped");
            } else msg().send(s, "ledger.no-id");
            return;
        }
        // Only strip works without a player name; every other use needs a[1].
        if (a.length < 2) { msg().send(s, "usage", Messages.ph("usage", "/bg ledger <player> | /bg ledger strip")); return; }
        OfflinePlayer op = find(a[1]);
        if (op == null) { msg().send(s, "unknown-player", Messages.ph("player", a[1])); return; }
        String name = op.getName() == null ? a[1] : op.getName();
        msg().send(s, "ledger.header", Messages.ph("player", name));
        Player online = op.getPlayer();
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss");
        List<String> events = new ArrayList<>();
        List<ItemLedger.Event> history = l.history(op.getUniqueId());
        for (ItemLedger.Event e : history)
            events.add("<dark_gray>" + f.format(new Date(e.time())) + " <white>" + e.text());
        // Events whose text starts with "COPY " are counted as caught copies in the summary.
        long caught = history.stream().filter(e -> e.text().startsWith("COPY ")).count();
        // The output is wrapped in a Runnable so it can run on the online player's scheduler,
        // where their inventory is read, or immediately when they are offline.
        Runnable show = () -> {
            if (online != null) {
                List<String> held = l.holding(online);
                Msg.sendTo(s, Messages.mm("<gray>Tracked items held now: <white>" + held.size()));
                // At most 15 held items are listed, while the line above still reports the full
                // count.
                for (String h : held.subList(0, Math.min(15, held.size())))
                    Msg.sendTo(s, Messages.mm(" <yellow>" + h));
            } else Msg.sendTo(s, Messages.mm("<gray>Offline, can't list held items."));
            Msg.sendTo(s, Messages.mm("<gray>Copies caught: <white>" + caught));
            for (String e : events) Msg.sendTo(s, Messages.mm(" " + e));
        };
        if (online != null) Sched.of(online).run(plugin, t -> show.run(), null); else show.run();
    }

    /**
     * a.length is the position being completed, so 2 means the word after the subcommand.
     * Candidates are returned without filtering against what has been typed.
     */
    List<String> tab(String[] a) {
        List<String> out = new ArrayList<>();
        String sub = a[0].toLowerCase(Locale.ROOT);
        if (sub.equals("jail")) {
            if (a.length == 2) out.addAll(J.list(new String[]{"list","review","info","add","release","ban","time","tp","set"}));
            else if (a.length == 3) switch (a[1].toLowerCase(Locale.ROOT)) {
                // For add, online players not already jailed are offered. The record-based actions
                // below offer only names from existing jail records.
                case "add" -> { for (Player p : Bukkit.getOnlinePlayers()) if (!jail().isJailed(p)) out.add(p.getName()); }
                case "release","ban","time","review","info" -> { for (JailRecord r : jail().list()) out.add(r.name); }
                case "set" -> out.add("nobuild");
                default -> {}
            } else if (a.length == 4) switch (a[1].toLowerCase(Locale.ROOT)) {
                // Absolute and signed durations are offered, matching what time accepts and what
                // add tries to parse.
                case "add","time" -> out.addAll(J.list(new String[]{"10m","30m","1h","+10m","-5m"}));
                case "release"    -> out.addAll(J.list(new String[]{"wipe","reset"}));
                default -> {}
            }
        } else if (sub.equals("evidence") && a.length == 2) {
            // Both jailed names and their evidence ids are offered, since evidence accepts either.
            for (JailRecord r : jail().list()) { out.add(r.name); if (r.evidenceId != null) out.add(r.evidenceId); }
        } else if (sub.equals("ledger") && a.length == 2) {
            // strip is offered alongside online names because ledger takes either form at this
            // position.
            out.add("strip"); for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        }
        return out;
    }
}
