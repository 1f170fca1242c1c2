/*
 * Runs the staff command's subcommands and their tab completion. onCommand looks up the first
 * argument in a fixed table of name, permission, usage and description, checks that permission,
 * then either handles the subcommand here or hands it to one of three helper command objects built
 * once in the constructor. Several subcommands read the flag store, the violation counters, the
 * lag-zone list or the Discord webhook state held by the plugin. Toggle and test also create new
 * records through plugin.flags().submit. Tab completion filters its suggestions by the same
 * permissions and by the prefix typed so far.
 */
package com.ixvenix.guard.command;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.alert.DiscordWebhook;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.GuardConfig;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.lag.LagZones;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Handles the /bg subcommands and their tab completion. */
public final class GuardCommand implements TabExecutor {

    /**
     * One row of the subcommand table: the name typed after the label, the permission needed to
     * run it, and the usage and description shown by help.
     */
    private record Sub(String name, String perm, String usage, String desc) {
    }

    /**
     * Table order is the order used by help and by first-argument tab completion. Some permissions
     * are shared: settings and toggle both need botchedguard.settings, and most read-only views
     * need botchedguard.inspect.
     */
    private static final List<Sub> SUBS = J.list(
            new Sub("alerts", "botchedguard.alerts", "/bg alerts", "Turn your staff alerts on or off"),
            new Sub("settings", "botchedguard.settings", "/bg settings", "Open the on/off settings menu"),
            new Sub("toggle", "botchedguard.settings", "/bg toggle <setting> [on|off|default] [world]",
                    "Flip a switch (globally or for one world)"),
            new Sub("status", "botchedguard.inspect", "/bg status", "How many switches are on in each group"),
            new Sub("flags", "botchedguard.inspect", "/bg flags [player]", "Recent flags, or one player's flags"),
            new Sub("inspect", "botchedguard.inspect", "/bg inspect [radius]", "Flags near you"),
            new Sub("info", "botchedguard.inspect", "/bg info <flag-id>", "Full details of one flag"),
            new Sub("tp", "botchedguard.tp", "/bg tp <flag-id>", "Teleport to where a flag happened"),
            new Sub("violations", "botchedguard.inspect", "/bg violations <player>", "A player's violation points"),
            new Sub("reset", "botchedguard.admin", "/bg reset <player>", "Clear a player's violation points"),
            new Sub("test", "botchedguard.admin", "/bg test <setting> [player]",
                    "Create a test flag to check logs and alerts"),
            new Sub("lag", "botchedguard.inspect", "/bg lag [clear|tp <n>]",
                    "Lag spots BotchedGuard has frozen right now"),
            new Sub("jail", "botchedguard.jail", "/bg jail <list|review|add|release|time|tp|set>",
                    "Dupe Jail: hold, review and punish dupers"),
            new Sub("evidence", "botchedguard.evidence", "/bg evidence <player|id>",
                    "Look at sealed evidence (read only)"),
            new Sub("ledger", "botchedguard.ledger", "/bg ledger <player|strip>",
                    "Item Ledger: tracked items and copies caught"),
            new Sub("reports", "botchedguard.reports", "/bg reports [open|closed|player|info|close|tp]",
                    "Player reports: read, close and visit them"),
            new Sub("quarantine", "botchedguard.quarantine", "/bg quarantine [list|info <id>|give <id>]",
                    "Items the crash checks took away (book bans, chunk bans)"),
            new Sub("packets", "botchedguard.inspect", "/bg packets [player]", "Packet rate and size for a player"),
            new Sub("chunk", "botchedguard.inspect", "/bg chunk [clean]",
                    "Item data in the chunk you stand in (clean: fix a chunk-banned chunk)"),
            new Sub("rpscan", "botchedguard.admin", "/bg rpscan [server|<link>|< file>] [fix]",
                    "Check a resource pack for minecraft2shell fonts and zip bombs (fix: write a cleaned copy)"),
            new Sub("discord", "botchedguard.admin", "/bg discord [status|test]",
                    "Discord webhook alerts: check the setup or send a test"),
            new Sub("logs", "botchedguard.admin", "/bg logs", "Where the log files are"),
            new Sub("reload", "botchedguard.admin", "/bg reload", "Reload config.yml and messages.yml"));

    /**
     * Every subcommand reads shared plugin services through this reference; none of this class's
     * own fields change after construction.
     */
    private final BotchedGuard plugin;
    private final JailCommand jailCmd;
    private final CrashCommand crashCmd;
    private final ReportCommand reportCmd;

    /**
     * The three helper handlers are built once here and reused for every call and every tab
     * completion.
     */
    public GuardCommand(BotchedGuard plugin) {
        this.plugin = plugin;
        this.jailCmd = new JailCommand(plugin);
        this.crashCmd = new CrashCommand(plugin);
        this.reportCmd = new ReportCommand(plugin);
    }

    private Messages msg() {
        return plugin.messages();
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] a) {
        // "help" is handled before the table lookup because it has no row in SUBS, so it needs no
        // permission.
        if (a.length == 0 || a[0].equalsIgnoreCase("help")) {
            help(s);
            return true;
        }
        // Names are lower-cased with Locale.ROOT, so "/bg TOGGLE" matches the "toggle" row on any
        // server locale.
        String sub = a[0].toLowerCase(Locale.ROOT);
        Sub def = SUBS.stream().filter(x -> x.name().equals(sub)).findFirst().orElse(null);
        if (def == null) {
            msg().send(s, "unknown-command");
            return true;
        }
        // This checks only the subcommand's base permission; lag clear and lag tp check further
        // permissions of their own.
        if (!s.hasPermission(def.perm())) {
            msg().send(s, "no-permission");
            return true;
        }
        // Each case name matches a SUBS row, and dispatch only happens after that row's lookup and
        // permission check have passed.
        switch (sub) {
            case "alerts" -> {
                if (s instanceof Player p)
                    plugin.alerts().toggle(p);
                else
                    msg().send(s, "players-only");
            }
            case "settings" -> {
                if (s instanceof Player p)
                    plugin.settingsMenu().openMain(p);
                else
                    msg().send(s, "players-only");
            }
            case "toggle" -> toggle(s, a);
            case "status" -> status(s);
            case "flags" -> flags(s, a);
            case "inspect" -> inspect(s, a);
            case "info" -> info(s, a);
            case "tp" -> tp(s, a);
            case "lag" -> lag(s, a);
            case "violations" -> violations(s, a);
            case "reset" -> reset(s, a);
            case "test" -> test(s, a);
            case "jail" -> jailCmd.jail(s, a);
            case "evidence" -> jailCmd.evidence(s, a);
            case "ledger" -> jailCmd.ledger(s, a);
            case "reports" -> reportCmd.staff(s, a);
            case "quarantine" -> crashCmd.quarantine(s, a);
            case "packets" -> crashCmd.packets(s, a);
            case "chunk" -> crashCmd.chunk(s, a);
            case "rpscan" -> crashCmd.rpscan(s, a);
            case "discord" -> discord(s, a);
            case "logs" -> msg().send(s, "logs-location",
                    Messages.ph("path", plugin.logger().directory().toString()));
            case "reload" -> {
                plugin.reloadAll();
                msg().send(s, "reloaded");
            }
            default -> help(s);
        }
        // Returning true on every path, errors included, stops Bukkit from also printing the
        // plugin.yml usage text.
        return true;
    }

    /**
     * Shows a usage line only for subcommands the sender may run, so the list differs from player
     * to player.
     */
    private void help(CommandSender s) {
        Msg.sendTo(s, msg().get("help-header", Messages.ph("version", plugin.getDescription().getVersion())));
        for (Sub x : SUBS) {
            if (s.hasPermission(x.perm()))
                Msg.sendTo(s, msg().get("help-line", Messages.ph("usage", x.usage()),
                        Messages.ph("desc", x.desc())));
        }
    }

    // --- toggle -------------------------------------------------------------

    private void toggle(CommandSender s, String[] a) {
        // With only "/bg toggle" there is no setting name, so usage is shown and nothing changes.
        if (a.length < 2) {
            msg().send(s, "usage", Messages.ph("usage", "/bg toggle <setting> [on|off|default] [world]"));
            return;
        }
        Setting st = Setting.get(a[1]);
        if (st == null) {
            msg().send(s, "unknown-setting", Messages.ph("setting", a[1]));
            return;
        }
        String world = null;
        // With no mode argument the mode is "flip", which inverts the current value.
        String mode = a.length >= 3 ? a[2].toLowerCase(Locale.ROOT) : "flip";
        // The world must be loaded; the stored name comes from the World object rather than from
        // the raw argument.
        if (a.length >= 4) {
            World w = Bukkit.getWorld(a[3]);
            if (w == null) {
                msg().send(s, "unknown-world", Messages.ph("world", a[3]));
                return;
            }
            world = w.getName();
        }
        GuardConfig cfg = plugin.guardConfig();
        Boolean value;
        // Value is tri-state. true or false sets the switch. null removes a world override, and
        // the confirmation then reports "uses global". Example: "/bg toggle x default" with no
        // world stores the setting's defaultOn value, while "/bg toggle x default world_nether"
        // stores null for that world.
        switch (mode) {
            case "on", "true", "enable" -> value = true;
            case "off", "false", "disable" -> value = false;
            case "default", "reset" -> value = world == null ? Boolean.valueOf(st.defaultOn()) : null;
            // Flip reads the value in effect for the chosen scope. Globally it uses enabledGlobal;
            // for a world it uses enabled(st, world), which may reflect that world's override.
            case "flip" -> value = world == null ? !cfg.enabledGlobal(st)
                    : !cfg.enabled(st, Bukkit.getWorld(world));
            default -> {
                msg().send(s, "usage", Messages.ph("usage", "/bg toggle <setting> [on|off|default] [world]"));
                return;
            }
        }
        // Called only after every branch above has either set value or returned, so an unknown
        // mode never reaches the config.
        cfg.set(st, world, value);
        String state = value == null ? "uses global" : value ? "ON" : "OFF";
        String scope = world == null ? "global" : "world " + world;
        msg().send(s, "toggled", Messages.ph("setting", st.path()), Messages.ph("state", state),
                Messages.ph("scope", scope));
        // Each change also goes through the flag pipeline as a SYSTEM record, so it appears in
        // logs and alerts like any detection.
        Detection d = Detection.of(Category.SYSTEM, "SETTING-CHANGED")
                .details(st.path() + " set to " + state + " (" + scope + ") by command")
                .action("config saved");
        // A player sender is recorded with their location; the console is recorded under the name
        // "CONSOLE" with a null id and no location set.
        if (s instanceof Player p)
            d.player(p).at(p.getLocation());
        else
            d.player("CONSOLE", null);
        plugin.flags().submit(d);
    }

    // --- viewing ------------------------------------------------------------

    private void status(CommandSender s) {
        Msg.sendTo(s, msg().get("status-header"));
        GuardConfig cfg = plugin.guardConfig();
        // Categories that are not toggleable are left out, so the status lines cover only groups
        // that have switches.
        for (Category c : Category.values()) {
            if (!c.toggleable())
                continue;
            Msg.sendTo(s, msg().get("status-line", Messages.ph("category", c.display()),
                    Messages.ph("on", cfg.countEnabled(c)),
                    Messages.ph("total", Setting.of(c).size())));
        }
        // The last line counts the entries in plugin.checks().all(), not the switches that are on.
        Msg.sendTo(s, msg().get("status-active", Messages.ph("count", plugin.checks().all().size())));
    }

    /**
     * Shows at most 10 flags, either for the named player or the most recent on the server.
     */
    private void flags(CommandSender s, String[] a) {
        List<Flag> list;
        if (a.length >= 2) {
            // If the name is neither online nor resolved by the offline lookup, the command stops
            // without querying the store.
            OfflinePlayer op = offline(a[1]);
            if (op == null) {
                msg().send(s, "unknown-player", Messages.ph("player", a[1]));
                return;
            }
            list = plugin.flags().store().byPlayer(op.getUniqueId(), 10);
        } else
            list = plugin.flags().store().latest(10);
        printFlags(s, list);
    }

    private void inspect(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            msg().send(s, "players-only");
            return;
        }
        // The radius defaults to 32 and is clamped to 1..512. Example: "1000" gives 512, "0" gives
        // 1, and "abc" fails to parse and keeps 32.
        double r = 32;
        if (a.length >= 2) {
            try {
                r = Math.max(1, Math.min(512, Double.parseDouble(a[1])));
            } catch (NumberFormatException ignored) {
            }
        }
        printFlags(s, plugin.flags().store().near(p.getLocation(), r, 10));
    }

    /**
     * An empty list sends a single "no-flags" message instead of a header that would say zero.
     */
    private void printFlags(CommandSender s, List<Flag> list) {
        if (list.isEmpty()) {
            msg().send(s, "no-flags");
            return;
        }
        Msg.sendTo(s, msg().get("flags-header", Messages.ph("count", list.size())));
        // Each flag is shown in the same single-line form that staff alerts use.
        for (Flag f : list)
            plugin.alerts().line(f).send(s);
    }

    private void info(CommandSender s, String[] a) {
        if (a.length < 2) {
            msg().send(s, "usage", Messages.ph("usage", "/bg info <flag-id>"));
            return;
        }
        Flag f = plugin.flags().store().get(a[1]);
        if (f == null) {
            msg().send(s, "unknown-flag", Messages.ph("id", a[1]));
            return;
        }
        // Sent as one raw string from the logger's formatter, not through a message key.
        s.sendMessage(plugin.logger().format(f));
    }

    private void tp(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            msg().send(s, "players-only");
            return;
        }
        if (a.length < 2) {
            msg().send(s, "usage", Messages.ph("usage", "/bg tp <flag-id>"));
            return;
        }
        Flag f = plugin.flags().store().get(a[1]);
        if (f == null) {
            msg().send(s, "unknown-flag", Messages.ph("id", a[1]));
            return;
        }
        // The flag stores only a world name, so the world may have been unloaded since the flag
        // was made.
        World w = Bukkit.getWorld(f.world());
        if (w == null) {
            msg().send(s, "unknown-world", Messages.ph("world", f.world()));
            return;
        }
        // Centre of the flagged block, keeping the player's facing.
        Location to = new Location(w, f.x() + 0.5, f.y(), f.z() + 0.5,
                p.getLocation().getYaw(), p.getLocation().getPitch());
        // The teleport finishes later, and the success or failure message is sent only when its
        // result arrives.
        Sched.teleport(p, to, PlayerTeleportEvent.TeleportCause.COMMAND)
                .thenAccept(ok -> msg().send(p, ok ? "teleported" : "teleport-failed", Messages.ph("id", f.id())));
    }

    // --- lag ----------------------------------------------------------------

    /**
     * Lists the active lag-freeze zones (up to 20, soonest to expire first);
     * "clear" removes them all, "tp n" teleports to the n-th one.
     */
    private void lag(CommandSender s, String[] a) {
        // Sorting by the until time puts the soonest-expiring zone first. That order gives the
        // 1-based numbers used by "tp n".
        List<LagZones.Zone> zones = plugin.lag().zones().active();
        zones.sort(Comparator.comparingLong(LagZones.Zone::until));

        // Clear needs botchedguard.admin on top of the inspect permission that lag itself
        // requires, and reports how many zones clear() removed.
        if (a.length >= 2 && a[1].equalsIgnoreCase("clear")) {
            if (!s.hasPermission("botchedguard.admin")) {
                msg().send(s, "no-permission");
                return;
            }
            msg().send(s, "lag.zones-cleared", Messages.ph("count", plugin.lag().zones().clear()));
            return;
        }

        // "tp" needs a number after it. "/bg lag tp" on its own falls through to the listing
        // below.
        if (a.length >= 3 && a[1].equalsIgnoreCase("tp")) {
            if (!(s instanceof Player p)) {
                msg().send(s, "players-only");
                return;
            }
            if (!s.hasPermission("botchedguard.tp")) {
                msg().send(s, "no-permission");
                return;
            }
            // The argument is 1-based. Example: "tp 3" gives index 2, and "tp 0" or a non-number
            // leaves i negative, which takes the "none" message. The bound is the full zone count,
            // so zones past the 20 listed can still be reached.
            int i = -1;
            try {
                i = Integer.parseInt(a[2]) - 1;
            } catch (NumberFormatException ignored) {
            }
            if (i < 0 || i >= zones.size()) {
                msg().send(s, "lag.zones-none");
                return;
            }
            LagZones.Zone z = zones.get(i);
            World w = Bukkit.getWorld(z.world());
            if (w == null) {
                msg().send(s, "unknown-world", Messages.ph("world", z.worldName()));
                return;
            }
            // The player lands one block above the highest block of the zone's column, centred on
            // it; the facing is the Location default, not the player's own.
            Location to = new Location(w, z.x() + 0.5, w.getHighestBlockYAt(z.x(), z.z()) + 1, z.z() + 0.5);
            Sched.teleport(p, to, PlayerTeleportEvent.TeleportCause.COMMAND);
            return;
        }

        // The empty check is placed after clear and tp so that clear still runs when there are no
        // zones.
        if (zones.isEmpty()) {
            msg().send(s, "lag.zones-none");
            return;
        }
        Msg.sendTo(s, msg().get("lag.zones-header", Messages.ph("count", zones.size())));
        long now = System.currentTimeMillis();
        int n = 0;
        for (LagZones.Zone z : zones) {
            n++;
            Msg.sendTo(s, msg().get("lag.zone-line",
                    Messages.ph("check", z.check()),
                    Messages.ph("world", z.worldName()),
                    Messages.ph("x", z.x()),
                    Messages.ph("z", z.z()),
                    Messages.ph("reason", z.reason()),
                    Messages.ph("left", Math.max(0, (z.until() - now) / 1000)),
                    Messages.ph("index", n)));
            // Stops after the 20th line; the header still shows the full zone count.
            if (n >= 20)
                break;
        }
    }

    // --- violations ---------------------------------------------------------

    private void violations(CommandSender s, String[] a) {
        if (a.length < 2) {
            msg().send(s, "usage", Messages.ph("usage", "/bg violations <player>"));
            return;
        }
        OfflinePlayer op = offline(a[1]);
        if (op == null) {
            msg().send(s, "unknown-player", Messages.ph("player", a[1]));
            return;
        }
        // Each category's point total is paired with the level name that levelFor gives for that
        // total. Example: a map with two categories gives "A: n (LEVEL), B: m (LEVEL)", joined by
        // commas.
        Map<Category, Integer> m = plugin.flags().violations().all(op.getUniqueId());
        if (m.isEmpty()) {
            msg().send(s, "no-violations", Messages.ph("player", a[1]));
            return;
        }
        String body = m.entrySet().stream()
                .map(e -> e.getKey().display() + ": " + e.getValue() + " ("
                        + plugin.guardConfig().levelFor(e.getValue()).name() + ")")
                .collect(Collectors.joining(", "));
        msg().send(s, "violations", Messages.ph("player", a[1]), Messages.ph("list", body));
    }

    private void reset(CommandSender s, String[] a) {
        if (a.length < 2) {
            msg().send(s, "usage", Messages.ph("usage", "/bg reset <player>"));
            return;
        }
        OfflinePlayer op = offline(a[1]);
        if (op == null) {
            msg().send(s, "unknown-player", Messages.ph("player", a[1]));
            return;
        }
        // Resets every category for that player id at once.
        plugin.flags().violations().reset(op.getUniqueId());
        msg().send(s, "reset-done", Messages.ph("player", a[1]));
    }

    // --- test ---------------------------------------------------------------

    /** Creates a harmless test flag so staff can verify logs + alerts work. */
    private void test(CommandSender s, String[] a) {
        if (a.length < 2) {
            msg().send(s, "usage", Messages.ph("usage", "/bg test <setting> [player]"));
            return;
        }
        Setting st = Setting.get(a[1]);
        if (st == null) {
            msg().send(s, "unknown-setting", Messages.ph("setting", a[1]));
            return;
        }
        // A third argument must name an online player. Otherwise, or when the sender is the
        // console, the test is recorded as "TEST" at the first world's spawn.
        Player target = a.length >= 3 ? Bukkit.getPlayerExact(a[2])
                : (s instanceof Player p ? p : null);
        // Marked as a test with zero points, so the test flag adds nothing to anyone's violation
        // totals.
        Detection d = Detection.of(st).test(true).points(0)
                .details("test flag created by " + s.getName()).action("none (test)");
        if (target != null)
            d.player(target).at(target.getLocation());
        else
            d.player("TEST", null).at(Bukkit.getWorlds().get(0).getSpawnLocation());
        // submit returning null is reported with the "test-off" message for that setting;
        // otherwise the new flag id is shown.
        Flag f = plugin.flags().submit(d);
        if (f == null)
            msg().send(s, "test-off", Messages.ph("setting", st.path()));
        else
            msg().send(s, "test-done", Messages.ph("id", f.id()));
    }

    // --- discord ------------------------------------------------------------

    /** /bg discord            status: on/off, send counters, what goes where
     *  /bg discord test       sends one test message so the webhook can be checked */
    private void discord(CommandSender s, String[] a) {
        DiscordWebhook d = plugin.discord();
        String sub = a.length >= 2 ? a[1].toLowerCase(Locale.ROOT) : "status";
        // Any second argument other than "test" shows the status, so "/bg discord foo" behaves
        // like "/bg discord status".
        if (sub.equals("test")) {
            if (!d.enabled()) {
                msg().send(s, "discord.disabled");
                return;
            }
            if (!d.hasUrl()) {
                msg().send(s, "discord.missing-url");
                return;
            }
            // The console has no location, so the first loaded world's spawn is used for the test
            // flag's coordinates.
            Location at = s instanceof Player p
                    ? p.getLocation()
                    : Bukkit.getWorlds().get(0).getSpawnLocation();
            // The test flag takes a fresh id from plugin.data() and goes straight to the webhook,
            // without passing through plugin.flags().submit.
            Flag test = new Flag(plugin.data().nextFlagId(), Instant.now(), Category.SYSTEM,
                    "DISCORD-TEST", s.getName(),
                    s instanceof Player p ? p.getUniqueId() : null,
                    at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                    "Test message sent by " + s.getName() + " with /bg discord test",
                    "none (test)", 0, false, true);
            d.offer(test);
            msg().send(s, "discord.test-sent");
            return;
        }
        msg().send(s, "discord.status", Messages.ph("state", d.enabled() ? "on" : "off"),
                Messages.ph("url", d.masked()), Messages.ph("sent", d.sent()),
                Messages.ph("failed", d.failed()), Messages.ph("dropped", d.dropped()),
                Messages.ph("waiting", d.waiting()), Messages.ph("error", d.lastError()));
        // Builds one line such as "a on, b off (own channel)", with a comma added only between
        // entries.
        StringBuilder cats = new StringBuilder();
        for (Map.Entry<Category, Boolean> e : d.sendMap().entrySet()) {
            if (cats.length() > 0)
                cats.append(", ");
            cats.append(e.getKey().section()).append(e.getValue() ? " on" : " off");
            if (d.channelUrl(e.getKey()))
                cats.append(" (own channel)");
        }
        msg().send(s, "discord.categories", Messages.ph("list", cats.toString()));
    }

    // --- helpers ------------------------------------------------------------

    /** Online players first, then the server's cached offline players. */
    private static OfflinePlayer offline(String name) {
        // The online lookup comes first; X.cachedPlayer is consulted only when no online player
        // matches, and its result may be null.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null)
            return online;
        return X.cachedPlayer(name);
    }

    // --- tab completion -----------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] a) {
        List<String> out = new ArrayList<>();
        // The first word lists permitted subcommand names plus "help", in table order.
        if (a.length == 1) {
            for (Sub x : SUBS) {
                if (s.hasPermission(x.perm()))
                    out.add(x.name());
            }
            out.add("help");
        } else if (a.length == 2) {
            // Second-word suggestions depend on the subcommand. Flag ids come from the 20 latest
            // flags, and player names come only from online players.
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "toggle", "test" -> {
                    for (Setting st : Setting.all())
                        out.add(st.path());
                }
                case "flags", "violations", "reset" -> {
                    for (Player p : Bukkit.getOnlinePlayers())
                        out.add(p.getName());
                }
                case "tp", "info" -> {
                    for (Flag f : plugin.flags().store().latest(20))
                        out.add(f.id());
                }
                case "inspect" -> out.addAll(J.list("16", "32", "64", "128"));
                case "lag" -> out.addAll(J.list("clear", "tp"));
                case "discord" -> out.addAll(J.list("status", "test"));
                default -> {
                }
            }
        } else if (a.length == 3 && a[0].equalsIgnoreCase("toggle")) {
            out.addAll(J.list("on", "off", "default"));
        } else if (a.length == 3 && a[0].equalsIgnoreCase("test")) {
            for (Player p : Bukkit.getOnlinePlayers())
                out.add(p.getName());
        } else if (a.length == 4 && a[0].equalsIgnoreCase("toggle")) {
            for (World w : Bukkit.getWorlds())
                out.add(w.getName());
        }
        // Dupe Jail subcommands.
        if (a.length >= 2 && J.list("jail", "evidence", "ledger").contains(a[0].toLowerCase(Locale.ROOT)))
            out = jailCmd.tab(a);
        // Crash Guard subcommands.
        if (a.length >= 2 && J.list("quarantine", "packets", "chunk", "rpscan")
                .contains(a[0].toLowerCase(Locale.ROOT)))
            out = crashCmd.tab(a);
        // Player report subcommands.
        if (a.length >= 2 && a[0].equalsIgnoreCase("reports"))
            out = reportCmd.tab(a);
        // Keeps only suggestions that start with the word being typed, ignoring case. Example:
        // "re" keeps reset, reports and reload. An empty last word keeps everything.
        String last = a[a.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(last));
        return out;
    }
}
