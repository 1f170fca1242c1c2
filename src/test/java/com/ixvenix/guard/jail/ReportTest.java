/*
 * Exercises player reports end to end: /report commands on a booted host, the replies and staff
 * broadcasts they produce, and the reports.yml file they leave behind. reportAnswers goes through
 * the rejection rules in turn. staffHandleReports covers the /bg reports subcommands, the reminder
 * a staff member gets on joining, and a restart that must drop a report closed more than 31 days
 * ago.
 */
package com.ixvenix.guard.jail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.ServerTest;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.world.StandInPlayer;

class ReportTest extends ServerTest {

    /**
     * After every test, any error the host recorded fails it, and the list of errors becomes the
     * failure message.
     */
    @AfterEach
    void noErrors() { assertTrue(host.errors().isEmpty(), () -> host.errors().toString()); }

    @Test
    void reportAnswers() {
        StandInPlayer rep = host.join("Rep"), bad = host.join("Bad"), mod = staff("Mod");
        // The next three commands are each refused with the answers asserted below. The
        // single-character reason "x" is expected to count as no reason.
        host.command(rep, "report Rep test");
        host.command(rep, "report Nobody flying");
        host.command(rep, "report Bad x");
        host.command(rep, "report Bad flying around");
        // Two ticks pass after the accepted report, and the next report must still hit the 60 s
        // sender cooldown.
        host.tick(2);
        host.command(rep, "report Bad again");
        assertTrue(told(rep, "You can't report yourself."));
        assertTrue(told(rep, "No player called Nobody."));
        assertTrue(told(rep, "Please give a reason."));
        assertTrue(told(rep, "Report #R001 about Bad sent to staff."), rep.messages()::toString);
        assertTrue(told(mod, "Report R001 from Rep: flying around"), mod.messages()::toString);
        assertTrue(told(rep, "Wait 60s before sending another report."), rep.messages()::toString);
        // With the sender cooldown at 0, the per-target rule answers instead, because Bad was
        // reported moments ago.
        config("reports.cooldown-seconds", 0);
        host.command(rep, "report Bad again");
        assertTrue(told(rep, "You reported Bad recently. Wait 300s."), rep.messages()::toString);
        // Rep still has R001 open, so a cap of 1 refuses a new report even though it names a
        // different target.
        config("reports.max-open-per-player", 1);
        host.command(rep, "report Mod rude words");
        assertTrue(told(rep, "You have too many open reports."));
        config("reports.enabled", false);
        host.command(rep, "report Mod rude words");
        assertTrue(told(rep, "Reports are turned off."));
        // Waits for queued async work before reading reports.yml back from disk.
        host.awaitAsync();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(dir.resolve("plugins/BotchedGuard/reports.yml").toFile());
        assertEquals("flying around", y.getString("reports.R001.reason"));
        assertEquals(bad.getUniqueId().toString(), y.getString("reports.R001.target-uuid"));
    }

    @Test
    void staffHandleReports() throws Exception {
        StandInPlayer rep = host.join("Rep"), bad = host.join("Bad"), mod = staff("Mod");
        // Bad stands at 50.5, 70, 50.5, which gives the "world 50 70 50" block coordinates in info
        // and block x 50 after tp.
        bad.teleport(new Location(bad.getWorld(), 50.5, 70, 50.5));
        host.command(rep, "report Bad flying around");
        config("reports.cooldown-seconds", 0);
        host.command(rep, "report Mod abusing power");
        host.tick(2);
        host.command(mod, "bg reports");
        // "info 1" is expected to resolve to R001, going by the "Report #R001 (OPEN)" reply.
        host.command(mod, "bg reports info 1");
        host.command(mod, "bg reports player Bad");
        assertTrue(told(mod, "#R001"));
        assertTrue(told(mod, "#R002"));
        assertTrue(told(mod, "Report #R001 (OPEN)"), mod.messages()::toString);
        assertTrue(told(mod, "Where: world 50 70 50"));
        assertTrue(told(mod, "Reports (about Bad, 1 shown"), mod.messages()::toString);
        host.command(mod, "bg reports tp R001");
        host.tick(2);
        assertEquals(50, mod.getLocation().getBlockX());
        host.command(mod, "bg reports close R001 warned them");
        host.command(mod, "bg reports closed");
        assertTrue(told(rep, "Staff closed your report #R001 about Bad."));
        assertTrue(told(mod, "(closed by Mod)"));
        // After rejoining, Mod gets the open-report count only once 61 ticks have passed, and it
        // counts only R002 because R001 is closed.
        host.quit(mod, null);
        mod = host.join("Mod");
        host.tick(61);
        assertTrue(told(mod, "1 open report(s)."), mod.messages()::toString);

        // The host is stopped so the file can be edited, R001's closed-at is backdated 31 days,
        // and a fresh boot must prune it from memory and from the file while the open R002 stays.
        host.stop();
        File f = dir.resolve("plugins/BotchedGuard/reports.yml").toFile();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        y.set("reports.R001.closed-at", Instant.now().minus(31, ChronoUnit.DAYS).toString());
        y.save(f);
        host = Host.boot(dir);
        plugin = (BotchedGuard) host.plugin();
        host.awaitAsync();
        assertNull(plugin.reports().get("R001"));
        assertNotNull(plugin.reports().get("R002"));
        assertFalse(YamlConfiguration.loadConfiguration(f).contains("reports.R001"));
    }
}
