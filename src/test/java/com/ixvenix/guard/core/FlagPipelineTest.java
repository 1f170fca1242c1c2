/*
 * Drives detections through the public flag API and checks everything that follows them: points
 * added per category, level thresholds crossed, the actions configured for each level, bypass
 * permissions, cancellation by a listener, and points decaying over time. The first test is one
 * long scenario in which config changes and players' point totals carry forward, so its steps must
 * stay in order. The second test covers the API's switch lookups and shows that a disabled check
 * yields no flag. After each test the host must hold no recorded errors.
 */
package com.ixvenix.guard.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.api.BotchedGuardAPI;
import com.ixvenix.guard.api.BotchedGuardFlagEvent;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

/** Flag pipeline (points, levels, actions, bypass, cancel, decay) and the public API. */
class FlagPipelineTest extends ServerTest {
    /**
     * Fails the test if any error was recorded on the host during it, printing them, so a failure
     * inside the plugin is caught even when every assert passed.
     */
    @AfterEach
    void noErrors() { assertTrue(host.errors().isEmpty(), () -> host.errors().toString()); }

    private static final Setting BOOK = Setting.get("book-dupes"), ROOF = Setting.get("nether-roof");

    /**
     * Submits a detection at the player's own location, then runs two ticks so the actions
     * triggered by the flag have happened before the caller asserts on them. The result is null
     * when the flag was stopped, as the cancel step expects.
     */
    private Flag flag(StandInPlayer p, Setting s, int points, boolean confirmed) {
        Flag f = BotchedGuardAPI.flag(Detection.of(s).player(p).at(p.getLocation()).points(points).confirmed(confirmed));
        host.tick(2);
        return f;
    }

    @Test
    void pointsReachLevelsAndRunTheirActions() {
        // Collects every message the server logger publishes, because the disconnect line carrying
        // the kick message is read back from there.
        List<String> log = new CopyOnWriteArrayList<>();
        Bukkit.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // Thresholds are low 2, medium 4 and high 6, so three 2-point flags on Alice give totals
        // 2, 4 and 6, and each flag crosses exactly one level; that lets each level's actions be
        // checked alone. The placeholders are %player% and %flag% in the medium commands and
        // <reason> <id> in the kick message.
        config("violations.levels.low", 2, "violations.levels.medium", 4, "violations.levels.high", 6,
                "violations.levels.extreme", 100, "violations.actions.low", List.of("LOG", "ALERT"),
                "violations.actions.medium", List.of("COMMAND"), "violations.actions.high", List.of("KICK"),
                "violations.commands.medium", List.of("bg flags %player%", "/bg info %flag%"),
                "violations.kick-message", "Bye <reason> <id>");
        StandInPlayer staff = staff("Staff"), alice = host.join("Alice");
        UUID id = alice.getUniqueId();

        // A total of 2 reaches LOW, whose LOG and ALERT actions reach the staff member.
        Flag low = flag(alice, BOOK, 2, false);
        assertTrue(low.action().contains("level=LOW"), low.action());
        assertTrue(told(staff, "Alice flagged"), staff.messages()::toString);
        // A total of 4 runs both MEDIUM commands on the console: the first fills %player% and
        // prints the 'Flags (2)' listing, the second fills %flag% and still runs despite its
        // leading slash.
        Flag mid = flag(alice, BOOK, 2, false);
        assertTrue(mid.action().contains("commands run"), mid.action());
        assertTrue(host.console().stream().anyMatch(l -> l.startsWith("Flags (2)")), host.console()::toString);
        assertTrue(host.console().stream().anyMatch(l -> l.startsWith("Flag #" + mid.id())), host.console()::toString);
        // A total of 6 reaches HIGH and Alice is kicked. The logged reason shows <reason> replaced
        // by the check tag and <id> by the flag id.
        Flag high = flag(alice, BOOK, 2, false);
        assertEquals(6, plugin.flags().violations().get(id, Category.DUPE));
        assertFalse(alice.isOnline());
        assertTrue(log.contains("Alice lost connection: Bye " + high.checkTag() + " " + high.id()), log::toString);

        // confirmed: extreme; the default extreme actions jail, medium findings kick instead
        config("violations.levels.extreme", 50, "violations.actions.extreme", List.of("LOG", "ALERT", "JAIL"));
        // Bob's single confirmed point goes straight to the extreme action, which records a
        // DUPE-JAIL flag in his name. ROOF sits in the medium group, as the path
        // medium.nether-roof in the next test shows, so Eve is kicked rather than jailed.
        StandInPlayer bob = host.join("Bob"), eve = host.join("Eve");
        assertTrue(flag(bob, BOOK, 1, true).action().contains("JAILED"));
        assertEquals("Bob", flag("DUPE-JAIL").playerName());
        assertTrue(plugin.jail().store().isJailed(bob.getUniqueId()));
        assertTrue(flag(eve, ROOF, 1, true).action().contains("level=EXTREME"));
        assertFalse(eve.isOnline());

        // bypass nodes: flagged and logged, but no points and no punishment
        StandInPlayer carol = host.join("Carol"), dave = host.join("Dave");
        // One node names the single setting and the other is the wildcard; both must behave the
        // same.
        carol.addAttachment(plugin, "botchedguard.bypass.book-dupes", true);
        dave.addAttachment(plugin, "botchedguard.bypass.*", true);
        // 60 confirmed points would pass every threshold. Staying online with 0 points therefore
        // shows the bypass stopped the points as well as the actions.
        for (StandInPlayer p : List.of(carol, dave)) {
            assertTrue(flag(p, BOOK, 60, true).action().contains("bypass"));
            assertTrue(p.isOnline());
            assertEquals(0, plugin.flags().violations().get(p.getUniqueId(), Category.DUPE));
        }

        // the maintenance task takes decay.amount off every minute
        host.tick(1200);
        host.awaitAsync();
        assertEquals(5, plugin.flags().violations().get(id, Category.DUPE));

        // a listener cancelling the event stops the flag
        Bukkit.getPluginManager().registerEvent(BotchedGuardFlagEvent.class, new Listener() { }, EventPriority.NORMAL,
                (l, e) -> ((Cancellable) e).setCancelled(true), plugin);
        // Comparing the store size before and after shows that a cancelled flag is neither
        // returned nor stored. The listener stays registered, but nothing later in this test
        // flags.
        int stored = plugin.flags().store().latest(1000).size();
        assertNull(flag(carol, BOOK, 1, false));
        assertEquals(stored, plugin.flags().store().latest(1000).size());
    }

    @Test
    void apiFlagsAndFollowsSwitches() {
        StandInPlayer p = host.join("Alice");
        // Uses the nether's spawn so the flag's world is world_nether.
        Location nether = Bukkit.getWorld("world_nether").getSpawnLocation();
        Flag f = BotchedGuardAPI.flag(Detection.of(ROOF).player(p).at(nether).details("api"));
        // The API returns the same instance the store holds.
        assertSame(f, plugin.flags().store().get(f.id()));
        assertEquals("world_nether", f.world());

        // The upper-case name resolves, so lookup ignores case. A null world in the set call below
        // changes the global switch.
        assertTrue(BotchedGuardAPI.isEnabled("NETHER-ROOF", nether.getWorld()));
        plugin.guardConfig().set(ROOF, null, false);
        assertFalse(BotchedGuardAPI.isEnabled("medium.nether-roof", nether.getWorld()));
        // An unknown check name reports false even with a null world.
        assertFalse(BotchedGuardAPI.isEnabled("no-such-check", null));
        // A detection for a disabled check is not flagged, and the API returns null.
        assertNull(BotchedGuardAPI.flag(Detection.of(ROOF).player(p).at(nether)));
    }
}
