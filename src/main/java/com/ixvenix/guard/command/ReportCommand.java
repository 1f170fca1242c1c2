/*
 * Handles player reports. The /report command checks the sender, permission and feature switch,
 * then passes the target name and the joined reason to the report manager, and maps its outcome to
 * a message key. Staff reach the report subcommands through staff() and tab(), which read the
 * subcommand from index 1 and its operand from index 2. Those subcommands list, inspect, close and
 * teleport to stored reports. Messages and the report manager are fetched from the plugin on every
 * use, never stored here.
 */
package com.ixvenix.guard.command;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.report.ReportManager;
import com.ixvenix.guard.util.TimeFmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /report <player> <reason>} for regular players, and the {@code /bg reports ...} commands
 * for staff.
 *
 * <p>All wording lives in {@code messages.yml}.
 */
public final class ReportCommand implements TabExecutor {

    /**
     * Source of the message catalogue, the report manager and the config read when a report is
     * closed.
     */
    private final BotchedGuard plugin;

    public ReportCommand(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on each call, so every message uses whatever catalogue the plugin holds at that
     * moment.
     */
    private Messages msg() {
        return plugin.messages();
    }

    private ReportManager rm() {
        return plugin.reports();
    }

    // ── /report <player> <reason> ─────────────────────────────────────────────

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, String @NotNull [] args) {
        // A report is filed by a Player, so the console and other senders are turned away before
        // any other check.
        if (!(sender instanceof Player player)) {
            msg().send(sender, "players-only");
            return true;
        }
        if (!player.hasPermission("botchedguard.report")) {
            msg().send(sender, "no-permission");
            return true;
        }
        if (!rm().enabled()) {
            msg().send(sender, "reports.disabled");
            return true;
        }
        // Needs the target plus at least one word of reason, so a bare "/report Steve" only prints
        // usage.
        if (args.length < 2) {
            msg().send(sender, "usage", Messages.ph("usage", "/" + label + " <player> <reason>"));
            return true;
        }

        // The reason is every argument after the target, rejoined with single spaces: "/report
        // Steve flying over spawn" gives "flying over spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        ReportManager.SendOutcome out = rm().send(player, args[0], reason);
        // Each outcome the manager returns is mapped to its own messages.yml key. The method
        // returns true on every path, so Bukkit never prints its own usage text.
        switch (out.result()) {
            case SENT -> {
                msg().send(player, "reports.sent",
                        Messages.ph("id", out.report().id),
                        Messages.ph("player", out.report().targetName));
                // Staff presence is checked only after a successful send. With zero staff online,
                // the reporter is told that nobody is there to act on it yet.
                if (rm().staffOnline() == 0) {
                    msg().send(player, "reports.no-staff-online");
                }
            }
            case DISABLED      -> msg().send(player, "reports.disabled");
            case SELF          -> msg().send(player, "reports.self");
            case UNKNOWN_PLAYER-> msg().send(player, "reports.unknown-player", Messages.ph("player", args[0]));
            case TOO_SHORT     -> msg().send(player, "reports.too-short");
            case COOLDOWN      -> msg().send(player, "reports.cooldown", Messages.ph("seconds", out.waitSeconds()));
            case SAME_PLAYER   -> msg().send(player, "reports.same-player",
                                      Messages.ph("player", args[0]), Messages.ph("seconds", out.waitSeconds()));
            case TOO_MANY_OPEN -> msg().send(player, "reports.too-many-open");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String label, String @NotNull [] args) {
        // Only the first argument (the target) is completed. The free-text reason gets an empty
        // list.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Leaves out the sender and, for player senders, anyone that player cannot see, so
                // hidden players are not listed.
                if (p.equals(sender)) continue;
                if (sender instanceof Player me && !me.canSee(p)) continue;
                out.add(p.getName());
            }
            // The prefix filter is case-insensitive, so "st" keeps both "Steve" and "STAN".
            String last = args[0].toLowerCase(Locale.ROOT);
            out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(last));
        }
        return out;
    }

    // ── /bg reports ... ───────────────────────────────────────────────────────

    /** Dispatch for {@code /bg reports [sub] ...}. */
    public void staff(CommandSender sender, String[] args) {
        // With no subcommand, the open list is shown.
        String sub = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "open";
        switch (sub) {
            // "open" and "list" are aliases. The list and player views ask the manager for at most
            // 15 reports.
            case "open", "list" -> printList(sender, rm().list(true, 15), "open");
            case "closed"       -> printList(sender, rm().list(false, 15), "closed");
            case "player" -> {
                if (args.length < 3) {
                    msg().send(sender, "usage", Messages.ph("usage", "/bg reports player <name>"));
                    return;
                }
                OfflinePlayer target = offline(args[2]);
                if (target == null) {
                    msg().send(sender, "unknown-player", Messages.ph("player", args[2]));
                    return;
                }
                // The list title uses the stored player name, or the typed name when the looked-up
                // player has none.
                printList(sender, rm().about(target.getUniqueId(), 15),
                        "about " + (target.getName() == null ? args[2] : target.getName()));
            }
            case "info" -> {
                if (args.length < 3) {
                    msg().send(sender, "usage", Messages.ph("usage", "/bg reports info <id>"));
                    return;
                }
                ReportManager.Report r = rm().get(args[2]);
                if (r == null) {
                    msg().send(sender, "reports.unknown-id", Messages.ph("id", args[2]));
                    return;
                }
                info(sender, r);
            }
            case "close" -> {
                if (args.length < 3) {
                    msg().send(sender, "usage", Messages.ph("usage", "/bg reports close <id> [note]"));
                    return;
                }
                ReportManager.Report r = rm().get(args[2]);
                if (r == null) {
                    msg().send(sender, "reports.unknown-id", Messages.ph("id", args[2]));
                    return;
                }
                // The optional note is everything from index 3: "close 12 spam fixed" gives "spam
                // fixed". Without a note it is the empty string.
                String note = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "";
                // A false result from close() means the report was already closed, so the function
                // returns early and the reporter is not notified again.
                if (!rm().close(r, sender.getName(), note)) {
                    msg().send(sender, "reports.already-closed", Messages.ph("id", r.id));
                    return;
                }
                msg().send(sender, "reports.closed", Messages.ph("id", r.id), Messages.ph("player", r.targetName));

                // Tell the reporter if they are online and the config allows it.
                Player reporter = r.reporterUuid == null ? null : Bukkit.getPlayer(r.reporterUuid);
                // The notice is skipped for reporters with no stored UUID or who are offline. The
                // config switch defaults to true when the key is absent.
                if (reporter != null && plugin.getConfig().getBoolean("reports.tell-reporter-when-closed", true)) {
                    msg().send(reporter, "reports.reporter-closed", Messages.ph("id", r.id), Messages.ph("player", r.targetName));
                }
            }
            case "tp" -> {
                // A teleport needs a Player to move, and it also needs the separate
                // botchedguard.tp permission on top of the staff command.
                if (!(sender instanceof Player player)) {
                    msg().send(sender, "players-only");
                    return;
                }
                if (!sender.hasPermission("botchedguard.tp")) {
                    msg().send(sender, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    msg().send(sender, "usage", Messages.ph("usage", "/bg reports tp <id>"));
                    return;
                }
                ReportManager.Report r = rm().get(args[2]);
                if (r == null) {
                    msg().send(sender, "reports.unknown-id", Messages.ph("id", args[2]));
                    return;
                }
                // A null world name is swapped for "" before the lookup. When no world matches,
                // the stored name is shown in unknown-world.
                World world = Bukkit.getWorld(r.world == null ? "" : r.world);
                if (world == null) {
                    msg().send(sender, "unknown-world", Messages.ph("world", r.world));
                    return;
                }
                // Adding 0.5 to x and z puts the staff member in the middle of the stored block,
                // and their current yaw and pitch are kept.
                Location to = new Location(world, r.x + 0.5, r.y, r.z + 0.5,
                        player.getLocation().getYaw(), player.getLocation().getPitch());
                // The teleport completes later. The message is sent once the future resolves, and
                // its boolean picks the success or failure key.
                Sched.teleport(player, to, PlayerTeleportEvent.TeleportCause.COMMAND)
                        .thenAccept(ok -> msg().send(player, ok ? "reports.teleported" : "teleport-failed", Messages.ph("id", r.id)));
            }
            default -> msg().send(sender, "usage",
                    Messages.ph("usage", "/bg reports [open|closed|player <name>|info <id>|close <id> [note]|tp <id>]"));
        }
    }

    /**
     * The count placeholder is the size of this page (at most 15), while open is the manager's
     * total open count, so a header can read 15 shown with 40 open.
     */
    private void printList(CommandSender sender, List<ReportManager.Report> list, String what) {
        if (list.isEmpty()) {
            msg().send(sender, "reports.none", Messages.ph("what", what));
            return;
        }
        Msg.sendTo(sender, msg().get("reports.list-header",
                Messages.ph("count", list.size()),
                Messages.ph("what", what),
                Messages.ph("open", rm().openCount())));
        // Each report picks the open or closed line template. Every placeholder is supplied either
        // way, and the template decides which to show.
        for (ReportManager.Report r : list) {
            Msg.sendTo(sender, msg().get(r.open ? "reports.line-open" : "reports.line-closed",
                    Messages.ph("id", r.id),
                    Messages.ph("time", TimeFmt.ago(r.time)),
                    Messages.ph("player", r.targetName),
                    Messages.ph("reporter", r.reporterName),
                    Messages.ph("reason", r.reason),
                    Messages.ph("closed-by", r.closedBy)));
        }
    }

    /**
     * An empty flagId shows "-", otherwise "#" plus the id. For closed reports, the closer's name
     * is followed by the note in parentheses when one exists.
     */
    private void info(CommandSender sender, ReportManager.Report r) {
        Msg.sendTo(sender, msg().get("reports.info",
                Messages.ph("id", r.id),
                Messages.ph("state", r.open ? "OPEN" : "CLOSED"),
                Messages.ph("player", r.targetName),
                Messages.ph("reporter", r.reporterName),
                Messages.ph("time", TimeFmt.ago(r.time)),
                Messages.ph("reason", r.reason),
                Messages.ph("world", r.world),
                Messages.ph("x", r.x), Messages.ph("y", r.y), Messages.ph("z", r.z),
                Messages.ph("flag", r.flagId.isEmpty() ? "-" : "#" + r.flagId),
                Messages.ph("closed", r.open ? "-" : r.closedBy + (r.closedNote.isEmpty() ? "" : " (" + r.closedNote + ")"))));
    }

    /** Tab completion for {@code /bg reports ...}. */
    public List<String> tab(String[] args) {
        List<String> out = new ArrayList<>();
        // Two arguments means the subcommand itself is being typed, so all six names are offered.
        if (args.length == 2) {
            out.addAll(List.of("open", "closed", "player", "info", "close", "tp"));
        } else if (args.length == 3) {
            String sub = args[1].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "player" -> {
                    for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                }
                // info and tp call ids(false), while close calls ids(true), the same flag that
                // list(true, 15) uses for the open list.
                case "info", "tp"   -> out.addAll(rm().ids(false));
                case "close"        -> out.addAll(rm().ids(true));
                default -> { /* nothing to suggest */ }
            }
        }
        // Only the argument being typed filters the suggestions. For example, "/bg reports cl"
        // keeps "closed" and "close".
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(last));
        return out;
    }

    /** A player by name, online first, then the offline-player cache. */
    private static OfflinePlayer offline(String name) {
        // An exact online match wins. Otherwise the name is handed to X.cachedPlayer, and a null
        // from it is reported as an unknown player.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        return X.cachedPlayer(name);
    }
}
