/*
 * Implements the quarantine, packets, chunk and rpscan subcommands plus their tab completion,
 * reading every service from the plugin's crash system on each use. Player-issued lookups and all
 * pack work run on an async thread. Inventory and chunk access is handed back to the player's own
 * scheduler, while quarantine list and info run inline for the console. User-supplied text has "<"
 * stripped before it is put into MiniMessage strings, so it is not parsed as tags.
 */
package com.ixvenix.guard.command;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.crash.CrashSystem;
import com.ixvenix.guard.crash.ItemSize;
import com.ixvenix.guard.crash.PacketState;
import com.ixvenix.guard.crash.Quarantine;
import com.ixvenix.guard.crash.ResourcePackCheck;
import com.ixvenix.guard.crash.pack.PackScanner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Crash commands: the quarantine vault, the resource pack scanner, live
 * packet counters, and the chunk ban inspector.
 */
final class CrashCommand {

    /**
     * Source of the messages, the crash system, the data folder and the logger.
     */
    private final BotchedGuard plugin;

    CrashCommand(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched from the plugin on every call rather than kept in a field.
     */
    private Messages msg() {
        return plugin.messages();
    }

    private CrashSystem crash() {
        return plugin.crash();
    }

    /**
     * A new formatter per call because SimpleDateFormat is not thread-safe and this is called from
     * async tasks; it uses the default time zone.
     */
    private static String time(long t) {
        return new SimpleDateFormat("MMM d HH:mm", Locale.ROOT).format(new Date(t));
    }

    /** Runs the task on the async pool for players, inline for the console. */
    private void offMain(CommandSender s, Consumer<Object> task) {
        // Every caller here ignores the consumer's argument; the console path passes null and runs
        // the task on the calling thread before returning.
        if (s instanceof Player) Sched.ASYNC.runNow(plugin, t -> task.accept(t));
        else task.accept(null);
    }

    // ---------------------------------------------------------- quarantine

    void quarantine(CommandSender s, String[] a) {
        Quarantine q = crash().quarantine();
        // With no argument the subcommand defaults to list, so "/bg quarantine" behaves like "/bg
        // quarantine list".
        String sub = a.length < 2 ? "list" : a[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> offMain(s, t -> {
                // Passes 15 as the cap; an empty result sends the none message instead of a header
                // with a zero count.
                List<Quarantine.Entry> list = q.recent(15);
                if (list.isEmpty()) {
                    msg().send(s, "crash.q-none");
                    return;
                }
                msg().send(s, "crash.q-header", Messages.ph("count", list.size()));
                for (Quarantine.Entry e : list) {
                    // The given placeholder stays empty unless the entry has already been handed
                    // out.
                    Msg.sendTo(s, msg().get("crash.q-line",
                            Messages.ph("id", e.id()),
                            Messages.ph("time", time(e.time())),
                            Messages.ph("player", e.player()),
                            Messages.ph("count", e.count()),
                            Messages.ph("size", ItemSize.human(e.bytes())),
                            Messages.ph("reason", e.reason()),
                            Messages.ph("given", e.given() ? "given back" : "")));
                }
            });
            case "info" -> {
                // The id is a[2], since a[0] is the command word and a[1] the subcommand.
                if (a.length < 3) {
                    Msg.sendTo(s, Messages.mm("<red>/bg quarantine info <id>"));
                    return;
                }
                offMain(s, t -> {
                    Quarantine.Entry e = q.info(a[2]);
                    if (e == null) {
                        msg().send(s, "crash.q-unknown", Messages.ph("id", a[2]));
                        return;
                    }
                    Msg.sendTo(s, msg().get("crash.q-info",
                            Messages.ph("id", e.id()),
                            Messages.ph("where", e.where()),
                            Messages.ph("player", e.player()),
                            Messages.ph("time", time(e.time())),
                            Messages.ph("reason", e.reason()),
                            Messages.ph("count", e.count()),
                            Messages.ph("size", ItemSize.human(e.bytes())),
                            Messages.ph("given", e.given() ? "already given back once" : "")));
                });
            }
            case "give" -> {
                // Giving needs an inventory, so the console is refused before any lookup.
                if (!(s instanceof Player p)) {
                    msg().send(s, "players-only");
                    return;
                }
                if (a.length < 3) {
                    Msg.sendTo(s, Messages.mm("<red>/bg quarantine give <id> [confirm]"));
                    return;
                }
                // Only a fourth argument equal to "confirm", in any case, counts; further words
                // are ignored.
                boolean confirm = a.length >= 4 && a[3].equalsIgnoreCase("confirm");
                offMain(s, t -> {
                    Quarantine.Entry e = q.info(a[2]);
                    if (e == null) {
                        msg().send(s, "crash.q-unknown", Messages.ph("id", a[2]));
                        return;
                    }
                    // Entries over 256 KiB (262,144 bytes) need confirm. A 300,000-byte entry
                    // without it only gets a prompt naming its size and id, while a 200,000-byte
                    // entry is given at once.
                    if (e.bytes() > 256 * 1024 && !confirm) {
                        msg().send(s, "crash.q-confirm", Messages.ph("size", ItemSize.human(e.bytes())),
                                Messages.ph("id", e.id()));
                        return;
                    }
                    ItemStack[] items = q.items(e.id());
                    // The entry can exist while its items cannot be loaded; that case gets the
                    // same reply as an unknown id.
                    if (items == null) {
                        msg().send(s, "crash.q-unknown", Messages.ph("id", a[2]));
                        return;
                    }
                    // Moved onto the player's scheduler because the inventory and world are
                    // changed; the items loaded off-thread are captured.
                    Sched.of(p).run(plugin, t2 -> {
                        int n = 0;
                        // n counts non-empty stacks, not item amounts. Whatever addItem cannot fit
                        // comes back in its result map and is dropped at the player's location.
                        for (ItemStack i : items) {
                            if (i == null || M.isAir(i.getType())) continue;
                            n++;
                            for (ItemStack left : p.getInventory().addItem(i).values()) {
                                p.getWorld().dropItem(p.getLocation(), left);
                            }
                        }
                        // Marked only after every stack is handed out; nothing here stops the same
                        // entry from being given again.
                        q.markGiven(e.id(), p.getName());
                        msg().send(p, "crash.q-given", Messages.ph("count", n), Messages.ph("id", e.id()));
                        plugin.getLogger().info(p.getName() + " took " + n + " item(s) from quarantine " + e.id());
                    }, null);
                });
            }
            default -> Msg.sendTo(s, Messages.mm("<red>/bg quarantine [list|info <id>|give <id>]"));
        }
    }

    // ------------------------------------------------------------- packets

    void packets(CommandSender s, String[] a) {
        // Without a working injector there are no counters, so the reason it failed is shown
        // instead.
        if (!crash().injector().working()) {
            msg().send(s, "crash.packets-off", Messages.ph("why", crash().injector().brokenReason()));
            return;
        }
        // A named player must be online under that exact name. Without a name the sender is used,
        // so a console call with no name gets the no-packets reply with "?".
        Player t = a.length >= 2 ? Bukkit.getPlayerExact(a[1])
                : (s instanceof Player p ? p : null);
        if (t == null) {
            msg().send(s, "crash.no-packets", Messages.ph("player", a.length >= 2 ? a[1] : "?"));
            return;
        }
        PacketState st = crash().injector().state(t.getUniqueId());
        // No state means either the player was skipped, with a reason to show, or nothing is
        // tracked for them.
        if (st == null) {
            String why = crash().injector().skippedReason(t.getUniqueId());
            if (why != null) {
                msg().send(s, "crash.packets-skipped", Messages.ph("player", t.getName()), Messages.ph("why", why));
            } else {
                msg().send(s, "crash.no-packets", Messages.ph("player", t.getName()));
            }
            return;
        }
        msg().send(s, "crash.packets",
                Messages.ph("player", t.getName()),
                Messages.ph("summary", st.summary()));
    }

    // ------------------------------------------------------------ chunk ban

    void chunk(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            msg().send(s, "players-only");
            return;
        }
        // Plain inspection needs no extra check here; clean also requires the quarantine
        // permission.
        boolean clean = a.length >= 2 && a[1].equalsIgnoreCase("clean");
        if (clean && !s.hasPermission("botchedguard.quarantine")) {
            msg().send(s, "no-permission");
            return;
        }
        // Chunk access runs on the player's scheduler. Clean scans the chunk the player stands in,
        // passing the player's name, while the default only reports.
        Sched.of(p).run(plugin, t -> {
            String r = clean
                    ? crash().chunkBan().scanLoaded(p.getLocation().getChunk(), p.getName())
                    : crash().chunkBan().report(p);
            msg().send(p, "crash.chunk", Messages.ph("report", r));
        }, null);
    }

    // ----------------------------------------------------------------- tab

    List<String> tab(String[] a) {
        // Suggestions are not filtered by what has been typed. a[0] is the subcommand and a.length
        // counts it, so a length of 2 means the first argument is being typed.
        List<String> out = new ArrayList<>();
        String sub = a[0].toLowerCase(Locale.ROOT);
        if (sub.equals("quarantine")) {
            if (a.length == 2) {
                out.addAll(J.list("list", "info", "give"));
            } else if (a.length == 3 && !a[1].equalsIgnoreCase("list")) {
                // For info, give or any word other than list, the third position offers quarantine
                // ids, asking for 20.
                out.addAll(crash().quarantine().ids(20));
            } else if (a.length == 4 && a[1].equalsIgnoreCase("give")) {
                out.add("confirm");
            }
        } else if (sub.equals("packets") && a.length == 2) {
            for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        } else if (sub.equals("chunk") && a.length == 2) {
            out.add("clean");
        } else if (sub.equals("rpscan")) {
            if (a.length == 2) {
                out.add("server");
                out.add("fix");
                // Pack files sitting in the scan folder.
                try (Stream<Path> st = Files.list(crash().packs().folder())) {
                    st.filter(x -> x.toString().endsWith(".zip"))
                            .forEach(x -> out.add(x.getFileName().toString()));
                } catch (Exception ignored) {
                }
            } else if (a.length == 3) {
                out.add("fix");
            }
        }
        return out;
    }

    /** Sends a MiniMessage formatted line. */
    private static void say(CommandSender s, String mm) {
        Msg.sendTo(s, Messages.mm(mm));
    }

    // ------------------------------------------------------------- rpscan

    /**
     * Resource pack checks. Scans the server pack, a link or a zip in the
     * resource-packs folder and, with "fix", writes a cleaned copy.
     */
    void rpscan(CommandSender s, String[] a) {
        ResourcePackCheck rp = crash().packs();
        // Takes everything after the subcommand. removeIf drops every "fix" wherever it appears
        // and reports whether any was present. "/bg rpscan fix" leaves no arguments, so fix is
        // true and the target is server.
        List<String> args = new ArrayList<>(Arrays.asList(a).subList(1, a.length));
        boolean fix = args.removeIf(x -> x.equalsIgnoreCase("fix"));
        String target = args.isEmpty() ? "server" : args.get(0);

        // Always async, even for the console, because it may download, read and write whole pack
        // files.
        Sched.ASYNC.runNow(plugin, t -> {
            try {
                Path folder = rp.folder();
                Files.createDirectories(folder);

                byte[] data;
                String name;
                if (target.equalsIgnoreCase("server")) {
                    String[] sp = ResourcePackCheck.serverPack();
                    // sp[0] is the pack location passed to download; when none is configured, the
                    // reply points at the other two sources.
                    if (sp[0].isEmpty()) {
                        say(s, "<gray>server.properties has no resource-pack set. Use "
                                + "<white>/bg rpscan <link></white> or put a zip in "
                                + "<white>plugins/BotchedGuard/resource-packs</white>.");
                        return;
                    }
                    say(s, "<gray>Downloading the server resource pack...");
                    data = rp.download(sp[0]);
                    name = "server-pack";
                } else if (target.startsWith("http://") || target.startsWith("https://")) {
                    say(s, "<gray>Downloading...");
                    data = rp.download(target);
                    name = "pack";
                } else {
                    Path f = folder.resolve(target).normalize();
                    // The name is resolved inside the folder and normalised. A target such as
                    // "../config.yml" that lands outside it, or a path that is not a regular file,
                    // gets the same not-found reply.
                    if (!f.startsWith(folder) || !Files.isRegularFile(f)) {
                        say(s, "<red>No file <white>" + target.replace("<", "")
                                + "</white> in plugins/BotchedGuard/resource-packs.");
                        return;
                    }
                    try (InputStream in = Files.newInputStream(f)) {
                        // Reads through readCapped with the configured maximum pack size.
                        data = rp.readCapped(in, rp.maxPackBytes());
                    }
                    // Drops a trailing .zip in any case, so "MyPack.ZIP" is labelled "MyPack" and
                    // a cleaned copy becomes "MyPack-clean.zip".
                    name = f.getFileName().toString().replaceAll("(?i)\\.zip$", "");
                }

                PackScanner.Report r = PackScanner.scan(data, rp.limits());
                say(s, "<gold><bold>Resource pack check</bold></gold> <gray>" + name);
                for (String line : ResourcePackCheck.describe(r)) {
                    // Every report line is yellow when the pack is risky and green otherwise.
                    Msg.sendTo(s, Msg.text(line, r.risky() ? ChatColor.YELLOW : ChatColor.GREEN));
                }

                if (!fix) {
                    // Without fix, a hint appears only when the pack is both risky and fixable.
                    if (r.risky() && r.fixable()) {
                        say(s, "<gray>Run <white>/bg rpscan " + target.replace("<", "")
                                + " fix</white> for a cleaned copy with the font hinting removed.");
                    }
                    return;
                }

                // A scan error or an unfixable result stops here before any cleaning is attempted.
                if (r.error != null || !r.fixable()) {
                    say(s, "<red>This pack can't be fixed automatically (zip bomb or unreadable). "
                            + "Rebuild it from its source files.");
                    return;
                }

                List<String> log = new ArrayList<>();
                byte[] clean = PackScanner.clean(data, rp.limits(), log);
                // Null means a font could not be rewritten, and nothing is written.
                if (clean == null) {
                    say(s, "<red>A font in this pack couldn't be rewritten safely. Remove it or "
                            + "replace it with a bitmap font.");
                    return;
                }
                // The cleaned bytes are scanned again so the reply reflects the file actually
                // written and supplies its SHA-1.
                PackScanner.Report after = PackScanner.scan(clean, rp.limits());

                Path out = folder.resolve("cleaned");
                Files.createDirectories(out);
                Path file = out.resolve(name + "-clean.zip");
                // Written under resource-packs/cleaned, replacing any earlier copy with the same
                // name.
                Files.write(file, clean);

                for (String l : log) say(s, "<gray> - " + l.replace("<", ""));
                say(s, after.risky()
                        ? "<red>Still risky: " + after.summary().replace("<", "")
                        : "<green>Cleaned copy is safe.");
                say(s, "<gray>Saved to <white>" + plugin.getDataFolder().getName()
                        + "/resource-packs/cleaned/" + file.getFileName() + "</white>");
                say(s, "<gray>New SHA-1: <white>" + after.sha1 + "</white>");
                say(s, "<gray>Upload it where your pack is hosted, then set "
                        + "<white>resource-pack-sha1=" + after.sha1 + "</white> in server.properties.");
                plugin.getLogger().info("rpscan: cleaned " + name + " -> " + file + " sha1 " + after.sha1);
            } catch (Throwable ex) {
                say(s, "<red>Could not check that pack: <white>"
                        + String.valueOf(ex.getMessage()).replace("<", "") + "</white>");
            }
        });
    }
}
