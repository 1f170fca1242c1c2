/*
 * Builds and owns the medium-tier checks. start creates one TrapMarks listener, constructs each
 * check with a back-reference to this system, and hands the trap checks that same marks instance.
 * Every check goes into a local list and into the registry. A repeating async task then purges
 * every listed check. shutdown stops that task and clears the marks cache, and marks() stays null
 * until start has run.
 */
package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.CheckRegistry;
import com.ixvenix.guard.trap.AnvilTrapCheck;
import com.ixvenix.guard.trap.CobwebTrapCheck;
import com.ixvenix.guard.trap.DripstoneTrapCheck;
import com.ixvenix.guard.trap.FallingBlockTrapCheck;
import com.ixvenix.guard.trap.FireTrapCheck;
import com.ixvenix.guard.trap.LavaTrapCheck;
import com.ixvenix.guard.trap.PistonTrapCheck;
import com.ixvenix.guard.trap.PowderSnowTrapCheck;
import com.ixvenix.guard.trap.TntTrapCheck;
import com.ixvenix.guard.trap.TrapMarks;
import com.ixvenix.guard.trap.TrapdoorPitfallCheck;
import com.ixvenix.guard.trap.VoidTrapCheck;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Medium pack: registers the exploit, spam and trap checks, shares the
 * trap marks between the trap checks, and purges the checks' state every 30
 * seconds.
 */
public final class MediumSystem {

    private final BotchedGuard plugin;
    private final List<MediumCheck> checks = new ArrayList<>();
    /**
     * Set only in start, so every trap check built there shares this one instance.
     */
    private TrapMarks marks;
    private ScheduledTask purgeTask;

    public MediumSystem(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    public void start(CheckRegistry reg) {
        marks = new TrapMarks(plugin);
        // TrapMarks listens to events itself, separately from the checks passed to the registry.
        plugin.getServer().getPluginManager().registerEvents(marks, plugin);

        // exploits & abuse
        add(reg, new BedrockBreakingCheck(plugin, this));
        add(reg, new HeadlessPistonCheck(plugin, this));
        add(reg, new NetherRoofCheck(plugin, this));
        add(reg, new SpawnEggBreedingCheck(plugin, this));
        add(reg, new VillagerFloodCheck(plugin, this));
        add(reg, new EffectSpamCheck(plugin, this));
        add(reg, new ProjectilePileupCheck(plugin, this));
        add(reg, new StorageVehicleCheck(plugin, this));
        // spam
        add(reg, new SpamCheck(plugin, this));
        add(reg, new JoinFloodCheck(plugin, this));
        // redstone trap family
        add(reg, new AnvilTrapCheck(plugin, this, marks));
        add(reg, new FallingBlockTrapCheck(plugin, this, marks));
        add(reg, new DripstoneTrapCheck(plugin, this, marks));
        add(reg, new LavaTrapCheck(plugin, this, marks));
        add(reg, new PistonTrapCheck(plugin, this, marks));
        add(reg, new TntTrapCheck(plugin, this, marks));
        add(reg, new TrapdoorPitfallCheck(plugin, this, marks));
        add(reg, new PowderSnowTrapCheck(plugin, this, marks));
        add(reg, new CobwebTrapCheck(plugin, this, marks));
        add(reg, new FireTrapCheck(plugin, this, marks));
        add(reg, new VoidTrapCheck(plugin, this, marks));

        // The first run comes 30 seconds after start, then every 30 seconds on the async
        // scheduler. One timestamp is shared by every check in a pass.
        purgeTask = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, t -> {
            long now = System.currentTimeMillis();
            for (MediumCheck c : checks) {
                // Any failure in one check is swallowed, so the checks after it in the list are
                // still purged in this pass.
                try {
                    c.purge(now);
                } catch (Throwable ignored) {
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * The list and the registry get the same checks in the same order, and purge visits them in
     * that order.
     */
    private void add(CheckRegistry reg, MediumCheck c) {
        checks.add(c);
        reg.register(c);
    }

    public TrapMarks marks() {
        return marks;
    }

    public void shutdown() {
        // Null if start never ran, so shutdown can still be called safely.
        if (purgeTask != null) {
            purgeTask.cancel();
        }
        if (marks != null) {
            marks.clearCache();
        }
    }
}
