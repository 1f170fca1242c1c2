/*
 * Builds each dupe check with its named setting and adds it both to a local list and to the given
 * CheckRegistry. It keeps the item ledger so other code can reach it through ledger(), which
 * returns null until start has run. start also schedules an async task that calls purge on every
 * collected check every thirty seconds, until shutdown cancels it.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.CheckRegistry;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.ledger.ItemLedger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registers the dupe checks and the item ledger, and periodically purges their state.
 */
public final class DupeSystem {

    private final BotchedGuard plugin;
    /**
     * Copy-on-write because the async purge task iterates this list while shutdown may clear it
     * from another thread; each loop works on a stable snapshot.
     */
    private final List<DupeCheck> checks = new CopyOnWriteArrayList<>();
    private Sched.Task purge;
    private ItemLedger ledger;

    public ItemLedger ledger() { return ledger; }

    public DupeSystem(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    public void start(CheckRegistry reg) {
        add(reg, new DisconnectDupeCheck(plugin, Setting.get("disconnect-dupes")));
        add(reg, new AnimalChestDupeCheck(plugin, Setting.get("animal-chest-dupes")));
        add(reg, new PacketDelayDupeCheck(plugin, Setting.get("packet-delay-dupes")));
        add(reg, new BookDupeCheck(plugin, Setting.get("book-dupes")));
        add(reg, new ItemFrameDupeCheck(plugin, Setting.get("item-frame-dupes")));
        add(reg, PistonDuperCheck.tntCarpetRail(plugin, Setting.get("tnt-carpet-rail-dupers")));
        add(reg, new GravityPortalDupeCheck(plugin, Setting.get("gravity-block-portal-dupes")));
        add(reg, PistonDuperCheck.string(plugin, Setting.get("tripwire-string-dupers")));
        add(reg, new HopperMinecartDupeCheck(plugin, Setting.get("hopper-minecart-dupes")));
        add(reg, new PluginGuiDupeCheck(plugin, Setting.get("plugin-gui-dupes")));
        add(reg, new DeathDupeCheck(plugin, Setting.get("death-dupes")));

        // The ledger goes through add like the other checks, so it is a DupeCheck and is purged
        // with them.
        ledger = new ItemLedger(plugin, Setting.get("item-ledger"));
        add(reg, ledger);

        // Trim every check's per-key state every 30 seconds; one failing check does not stop the rest.
        purge = Sched.ASYNC.runAtFixedRate(plugin, t -> {
            long now = System.currentTimeMillis();
            for (DupeCheck c : checks) {
                try { c.purge(now); }
                catch (Throwable ex) {
                    plugin.getLogger().warning("purge failed in " + c.setting().key() + ": " + ex);
                }
            }
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    private void add(CheckRegistry reg, DupeCheck c) {
        // A null setting throws here and aborts start, so checks listed after it are never
        // registered and the purge task is never scheduled.
        if (c.setting() == null) {
            throw new IllegalStateException("missing setting for " + c.getClass().getSimpleName());
        }
        checks.add(c);
        reg.register(c);
    }

    public void shutdown() {
        if (purge != null) purge.cancel();
        checks.clear();
    }
}
