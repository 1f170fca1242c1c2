/*
 * Wires the crash protection together. start builds the quarantine and creates each crash check
 * with its setting, keeping every check in its own list and in the shared registry. It then
 * attaches packet handlers to every channel through the injector. The injector calls frame, packet
 * and outbound on each channel's event loop, and these pass the work to the limiter, payload and
 * pack checks that start stored in fields, so start must finish before any channel is injected. A
 * repeating async task trims check state, and kick stops a player's traffic before scheduling one
 * kick.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.CheckRegistry;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Sched;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Registers the crash checks and the quarantine, puts the packet handlers on every player's
 * channel, and is the injector's gate: frames and packets go to the packet limiter, plugin
 * messages also to the payload check, and packets sent to a player to the resource pack check.
 */
public final class CrashSystem implements Listener, PacketInjector.Gate {

    private final BotchedGuard plugin;
    /**
     * Copy-on-write, so the async purge task can iterate while shutdown clears the list, with no
     * locking and no ConcurrentModificationException.
     */
    private final List<CrashCheck> checks = new CopyOnWriteArrayList<>();
    /** Players with a kick already scheduled, so each is kicked once. */
    private final Set<UUID> kicking = ConcurrentHashMap.newKeySet();
    /**
     * Null until start runs; the accessors below return null before then.
     */
    private Quarantine quarantine;
    private PacketInjector injector;
    /**
     * These four fields are also in checks; they are kept here for the accessors and the gate
     * methods.
     */
    private ChunkBanCheck chunkBan;
    private PacketLimitCheck limits;
    private CustomPayloadCheck payloads;
    private ResourcePackCheck packs;
    /**
     * Handle of the repeating purge, cancelled by shutdown; null when start never ran.
     */
    private Sched.Task purge;

    public CrashSystem(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    public void start(CheckRegistry reg) {
        quarantine = new Quarantine(plugin);
        // s throws when a key is absent, so a missing setting stops start before the injector or
        // the listener exist.
        add(reg, new OversizedNbtCheck(plugin, s("oversized-nbt"), this));
        add(reg, chunkBan = new ChunkBanCheck(plugin, s("chunk-ban"), this));
        add(reg, limits = new PacketLimitCheck(plugin, s("packet-limits"), this));
        add(reg, payloads = new CustomPayloadCheck(plugin, s("custom-payload"), this));
        add(reg, new CreativeItemCheck(plugin, s("creative-items"), this));
        add(reg, packs = new ResourcePackCheck(plugin, s("resource-pack-scanner"), this));
        add(reg, new EndGatewayCrashCheck(plugin, s("end-gateway-crash"), this));
        add(reg, new DispenserHeightCheck(plugin, s("dispenser-height-crash"), this));

        // Built only after the limiter, payload and pack fields are set, because its handlers call
        // the gate methods that use them.
        injector = new PacketInjector(plugin, this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Players already online (a reload) get their handlers now, the rest as they join.
        for (Player p : Bukkit.getOnlinePlayers()) injector.inject(p);

        // Trim every check's state every 30 seconds; one failing check does not stop the rest.
        purge = Sched.ASYNC.runAtFixedRate(plugin, t -> {
            long now = System.currentTimeMillis();
            for (CrashCheck c : checks) {
                try { c.purge(now); }
                catch (Throwable ex) {
                    plugin.getLogger().warning("purge failed in " + c.setting().key() + ": " + ex);
                }
            }
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Looks up a setting by key and turns a null result into an IllegalStateException that names
     * the key.
     */
    private static Setting s(String key) {
        Setting st = Setting.get(key);
        if (st == null) throw new IllegalStateException("missing setting " + key);
        return st;
    }

    private void add(CheckRegistry reg, CrashCheck c) {
        checks.add(c);
        reg.register(c);
    }

    /**
     * The null checks let shutdown run after a start that failed part way or never ran.
     */
    public void shutdown() {
        if (purge != null) purge.cancel();
        if (injector != null) injector.shutdown();
        checks.clear();
    }

    public Quarantine quarantine() { return quarantine; }

    public PacketInjector injector() { return injector; }

    public ChunkBanCheck chunkBan() { return chunkBan; }

    public ResourcePackCheck packs() { return packs; }

    /**
     * MONITOR runs last, so handlers are added only after every other listener has seen the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        injector.inject(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        injector.uninject(e.getPlayer());
        // Dropping the mark at quit lets a player who rejoins be kicked again later.
        kicking.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Stops the player's traffic at once (their frames and packets are dropped from now on) and
     * kicks them once, on their own scheduler. Safe from network threads.
     */
    public void kick(Player p, String reason) {
        PacketState s = injector == null ? null : injector.state(p.getUniqueId());
        // closing is set before the once-only test, so every call stops traffic even while a kick
        // is already pending.
        if (s != null) s.closing = true;
        // add returns false when a kick is already queued, so calls from several threads schedule
        // a single kick.
        if (!kicking.add(p.getUniqueId())) return;
        // Sched gets the kick and a second callback that removes the mark again.
        Sched.of(p).run(plugin, t -> p.kickPlayer(reason), () -> kicking.remove(p.getUniqueId()));
    }

    // ---- gate, called on the channel's event loop ----

    @Override
    public boolean frame(PacketState s, int bytes) {
        return limits.frame(s, bytes);
    }

    @Override
    public boolean packet(PacketState s, Object packet, String type) {
        // When the limiter returns true, the payload check never sees the packet. Otherwise only
        // types whose name contains CustomPayload reach it, which matches both the current and the
        // older class names.
        if (limits.packet(s, type)) return true;
        // ServerboundCustomPayloadPacket, or PacketPlayInCustomPayload on older servers.
        return type.contains("CustomPayload") && payloads.payload(s, packet);
    }

    @Override
    public boolean outbound(PacketState s, ChannelHandlerContext ctx, Object packet, ChannelPromise promise) {
        // The pack check decides whether it takes the write; false leaves the packet to the
        // injector.
        return packs.outbound(s, ctx, packet, promise);
    }
}
