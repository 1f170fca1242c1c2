package com.ixvenix.guard.core;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.GZIPInputStream;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.world.StandInPlayer;

/** Staff alerts, detection logs and the Discord webhook. */
class AlertsLogsDiscordTest extends ServerTest {
    @AfterEach
    void noErrors() { assertTrue(host.errors().isEmpty(), () -> host.errors().toString()); }

    private CommandSender console() { return host.server().getConsoleSender(); }

    private boolean said(String text) { return host.console().stream().anyMatch(l -> l.contains(text)); }

    private Flag flag(String setting, StandInPlayer p, int points) {
        return plugin.flags().submit(Detection.of(Setting.get(setting)).player(p).at(p.getLocation()).points(points).details("d"));
    }

    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(ok.getAsBoolean());
    }

    @Test
    void alertsReachStaffWithCooldownAndTheChoiceSurvivesRestart() throws Exception {
        StandInPlayer on = staff("On"), off = staff("Off"), player = host.join("Cheater");
        host.command(off, "bg alerts");
        assertTrue(told(off, "Staff alerts off."));
        flag("book-dupes", player, 5);
        assertTrue(told(on, "Cheater flagged BOOK-DUPES"));
        assertFalse(told(off, "Cheater flagged") || told(player, "Cheater flagged"));

        int before = on.messages().size();
        flag("book-dupes", player, 5);                   // same offender and check: cooldown
        assertEquals(before, on.messages().size());
        flag("item-frame-dupes", player, 5);             // other check: alerted
        assertTrue(told(on, "flagged ITEM-FRAME-DUPES"));

        host.stop();
        host = Host.boot(dir);
        plugin = (BotchedGuard) host.plugin();
        assertEquals("0005", flag("STARTUP").id());      // ids go on from data.yml
        off = staff("Off");
        assertFalse(plugin.alerts().receives(off));
        assertTrue(plugin.alerts().receives(staff("On")));
    }

    @Test
    void detectionLogsWriteRotateAndAnswerCommands() throws Exception {
        List<String> console = new CopyOnWriteArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { console.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Path logs = plugin.logger().directory();
        Files.createDirectories(logs);
        String old = LocalDate.now().minusDays(10) + ".log", ancient = LocalDate.now().minusDays(100) + ".jsonl";
        Files.writeString(logs.resolve(old), "old line\n");
        Files.writeString(logs.resolve(ancient), "{}\n");
        config("logging.json-file", true);

        StandInPlayer p = host.join("Duper");
        Flag dupe = flag("book-dupes", p, 1);
        Flag jail = plugin.flags().submit(Detection.of(Category.JAIL, "JAIL-TEST").player(p).details("held"));
        String day = LocalDate.now().toString();
        await(() -> Files.exists(logs.resolve(day + ".jsonl")) && lines(logs.resolve(day + ".jsonl")).size() == 2);
        assertTrue(console.stream().anyMatch(l -> l.startsWith("[DUPE] #" + dupe.id() + " BOOK-DUPES | Duper")), console::toString);
        assertTrue(Files.readString(logs.resolve(day + ".log")).contains("#" + jail.id() + " JAIL-TEST"));
        assertTrue(Files.readString(logs.resolve("dupes-" + day + ".log")).contains("#" + dupe.id()));
        assertFalse(Files.readString(logs.resolve("dupes-" + day + ".log")).contains("JAIL-TEST"));
        assertTrue(Files.readString(logs.resolve("jail-" + day + ".log")).contains("#" + jail.id()));
        assertTrue(lines(logs.resolve(day + ".jsonl")).get(0).startsWith("{\"id\":\"" + dupe.id() + "\""));
        assertFalse(Files.exists(logs.resolve(old)) || Files.exists(logs.resolve(ancient)));
        try (var in = new GZIPInputStream(Files.newInputStream(logs.resolve(old + ".gz")))) {
            assertEquals("old line\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        StandInPlayer staff = staff("Mod");
        host.command(staff, "bg logs");
        assertTrue(told(staff, "Log files are in " + logs));
        host.command(staff, "bg info " + dupe.id());
        assertTrue(told(staff, "Flag #" + dupe.id() + "\nTime: "));
        assertTrue(told(staff, "Check: BOOK-DUPES\nPlayer: Duper (" + p.getUniqueId() + ")\nLocation: world"));
        assertTrue(told(staff, "Details: d\nAction: logged"));
    }

    private static List<String> lines(Path p) {
        try { return Files.readAllLines(p); } catch (Exception e) { return List.of(); }
    }

    @Test
    void discordPostsEmbedsPerCategoryAndCountsDrops() throws Exception {
        BlockingQueue<String> hook = new LinkedBlockingQueue<>(), dupes = new LinkedBlockingQueue<>();
        CountDownLatch[] gate = {new CountDownLatch(0)};
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (var e : List.of(List.of("/hook", hook), List.of("/dupes", dupes))) {
            @SuppressWarnings("unchecked") BlockingQueue<String> q = (BlockingQueue<String>) e.get(1);
            http.createContext((String) e.get(0), ex -> {
                q.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                try { gate[0].await(); } catch (InterruptedException ignored) { }
                ex.sendResponseHeaders(204, -1);
                ex.close();
            });
        }
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            // an older config.yml without the discord section gets the whole section back
            config("discord", null);
            assertTrue(Files.readString(dir.resolve("plugins/BotchedGuard/config.yml")).contains("\ndiscord:\n  enabled:"));
            host.command(console(), "bg discord test");
            assertTrue(said("Discord alerts are off (discord.enabled in config.yml)."), host.console()::toString);
            config("discord.enabled", true);
            host.command(console(), "bg discord test");
            assertTrue(said("No webhook URL set"));

            config("discord.webhook-url", base + "/hook/secret-token", "discord.channels.dupes", base + "/dupes");
            StandInPlayer p = host.join("Griefer");
            Flag lag = flag("item-floods", p, 1), dupe = flag("book-dupes", p, 1);
            flag("nether-roof", p, 1);                    // medium: not sent by default
            String body = hook.poll(5, TimeUnit.SECONDS);
            assertTrue(body.contains("\"embeds\":[{\"title\":\"LAG: ITEM-FLOODS\""), body);
            assertTrue(body.contains("Flag #" + lag.id()) && body.contains("Griefer ("), body);
            assertTrue(dupes.poll(5, TimeUnit.SECONDS).contains("Flag #" + dupe.id()));
            host.command(console(), "bg discord test");
            assertTrue(hook.poll(5, TimeUnit.SECONDS).contains("DISCORD-TEST"));
            assertNull(hook.poll(200, TimeUnit.MILLISECONDS));
            await(() -> plugin.discord().sent() == 3);

            gate[0] = new CountDownLatch(1);
            for (int i = 0; i < 205; i++) plugin.flags().submit(Detection.of(Setting.get("item-floods")));
            assertTrue(plugin.discord().dropped() > 0);
            host.command(console(), "bg discord status");
            assertTrue(said("URL: " + base + "/hook/****"), host.console()::toString);
            assertTrue(said("Sent 3, failed 0, dropped " + plugin.discord().dropped()), host.console()::toString);
            assertTrue(said("dupes on (own channel), lag on, crash on, medium off"), host.console()::toString);
        } finally {
            gate[0].countDown();
            http.stop(0);
        }
    }
}
