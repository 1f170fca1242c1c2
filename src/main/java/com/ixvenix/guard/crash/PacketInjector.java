package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;

/**
 * Watches the raw stream of packets from a client.
 *
 * Three handlers go onto each player's network channel:
 *
 * 1. frame handler - right after netty's frame splitter (bytebuf in, bytebuf out). it sees
 *    the byte count of each frame, so an absurd frame gets dropped before it is decoded.
 *
 * 2. packet handler - right before the game's own packet handler (object in, object out).
 *    by now the bytes are a real instance of the packet class, and the gate can drop it
 *    by type.
 *
 * 3. out handler - also before the game's packet handler, offering every outbound write
 *    that is not a raw ByteBuf to the gate.
 *
 * all of them catch everything the gate throws. a bug in a check lets the packet through
 * instead of breaking the connection.
 *
 * the handlers go in on the channel's event loop thread.
 *
 * if the channel never shows up (bridge or plugin linked client, custom pipeline) the player
 * is recorded as skipped and simply never gets registered.
 */
public final class PacketInjector {

    /** verdict for a parsed packet / one outbound write. */
    public interface Gate {
        boolean packet(PacketState s, Object packet, String type);

        /**
         * Called on the channel's event loop for each outbound write that is not a raw
         * ByteBuf. Return true if the gate took over the write and its promise; false to
         * let the packet continue normally.
         */
        default boolean outbound(PacketState s, ChannelHandlerContext ctx, Object packet, ChannelPromise promise) {
            return false;
        }

        boolean frame(PacketState s, int bytes);
    }

    public static final String FRAME = "botchedguard_frame";
    public static final String PACKET = "botchedguard_packet";
    public static final String OUT = "botchedguard_out";

    private final BotchedGuard plugin;
    private final Gate gate;
    private final Map<UUID, PacketState> states = new ConcurrentHashMap<>();
    private final AtomicInteger full = new AtomicInteger();
    private final AtomicInteger partial = new AtomicInteger();
    private final AtomicInteger skipped = new AtomicInteger();
    /** why a player got no handlers and no registry entry - "no network channel (likely an NPC)" and similar. */
    private final Map<UUID, String> skippedWhy = new ConcurrentHashMap<>();
    private final Set<String> logged = ConcurrentHashMap.newKeySet();
    private volatile String lastWhy = "";

    public PacketInjector(BotchedGuard plugin, Gate gate) {
        this.plugin = plugin;
        this.gate = gate;
    }

    /** True unless players were skipped and none got handlers (partial health is still health). */
    public boolean working() {
        return skipped.get() == 0 || full.get() + partial.get() > 0;
    }

    public String brokenReason() {
        return lastWhy;
    }

    public PacketState state(UUID id) {
        return states.get(id);
    }

    public Map<UUID, PacketState> states() {
        return states;
    }

    public String skippedReason(UUID id) {
        return skippedWhy.get(id);
    }

    public String counts() {
        return full.get() + " full, " + partial.get() + " without size check, " + skipped.get() + " skipped";
    }

    /** Captures state and gets the handlers onto the channel, on its event loop. */
    public void inject(Player p) {
        // A skip is recorded in every case where no handlers end up on the channel, except when
        // the channel is already closed by the time the task runs.
        UUID id = p.getUniqueId();
        Channel ch;
        try {
            ch = channel(p);
        } catch (Throwable t) {
            skip(p, "could not find the network channel (" + t.getClass().getSimpleName() + ")");
            return;
        }
        if (ch == null) {
            skip(p, "no network channel (likely an NPC)");
            return;
        }
        PacketState s = new PacketState(id, p.getName(), p);

        // Runs on the channel's event loop, so the pipeline is never changed while that thread is
        // reading from it.
        Runnable add = () -> {
            try {
                if (!ch.isOpen()) return;
                ChannelPipeline pipe = ch.pipeline();
                // leftovers of an earlier attempt, safe to redo
                if (pipe.get(FRAME) != null) pipe.remove(FRAME);
                if (pipe.get(PACKET) != null) pipe.remove(PACKET);
                if (pipe.get(OUT) != null) pipe.remove(OUT);
                // Without the game's handler there is no anchor for addBefore, and the channel is
                // not a normal player connection.
                if (pipe.get("packet_handler") == null) {
                    // no game handler means this is not that channel. not touching it.
                    skip(p, "no packet_handler in " + shortNames(pipe));
                    return;
                }
                // With no splitter, frames reach this point unsplit. Only the packet and out
                // handlers go in, and the player counts as partial.
                boolean frames = pipe.get("splitter") != null;
                if (frames) pipe.addAfter("splitter", FRAME, new FrameHandler(s));
                // Both go before packet_handler in this order, giving PACKET, OUT, packet_handler.
                // Inbound objects pass PACKET, and writes from the game handler meet OUT first.
                pipe.addBefore("packet_handler", PACKET, new PacketHandler(s));
                pipe.addBefore("packet_handler", OUT, new OutHandler(s));
                // The player is registered only after all handlers are in, so state() never
                // returns a player whose pipeline is half built.
                s.channel = ch;
                s.sizeChecked = frames;
                states.put(id, s);
                // A player who was skipped before and now succeeds loses the old reason.
                skippedWhy.remove(id);
                if (frames) {
                    full.incrementAndGet();
                } else {
                    partial.incrementAndGet();
                    // logged once, not per player
                    once("no-splitter",
                        "Player " + p.getName() + " has no frame splitter (bridged or proxied player). Packet type checks are on for them, only the raw size check is skipped. Other players are not affected.");
                }
            } catch (Throwable t) {
                // half an addition is worse than none
                cleanup(ch);
                skip(p, "could not add handlers (" + t.getClass().getSimpleName() + ")");
            }
        };
        try {
            // If the event loop rejects the task (for example, while it shuts down), the player is
            // skipped rather than left without a record.
            ch.eventLoop().execute(add);
        } catch (Throwable t) {
            skip(p, "network thread refused the task (" + t.getClass().getSimpleName() + ")");
        }
    }

    private void skip(Player p, String why) {
        skipped.incrementAndGet();
        skippedWhy.put(p.getUniqueId(), why);
        states.remove(p.getUniqueId());
        lastWhy = why;
        // one message per reason covers the same problem for everyone
        String key = why.replaceAll("\\[.*", "");
        once(key, "Packet checks skipped for " + p.getName() + ": " + why + ". Every other player and every other check still works. If this is a real player, please report your server software and version.");
    }

    private void once(String key, String line) {
        // At most 64 distinct keys are ever logged, so varying reasons cannot flood the log.
        if (logged.size() < 64 && logged.add(key)) plugin.getLogger().warning(line);
    }

    private static String shortNames(ChannelPipeline pipe) {
        String s = pipe.names().toString();
        // Keeps the reason readable: past 200 characters the list is cut and "...]" closes it.
        return s.length() > 200 ? s.substring(0, 200) + "...]" : s;
    }

    /**
     * Errors are swallowed because this runs from failure and teardown paths, where a second
     * exception helps nobody.
     */
    private static void cleanup(Channel ch) {
        try {
            ChannelPipeline pipe = ch.pipeline();
            if (pipe.get(FRAME) != null) pipe.remove(FRAME);
            if (pipe.get(PACKET) != null) pipe.remove(PACKET);
            if (pipe.get(OUT) != null) pipe.remove(OUT);
        } catch (Throwable ignored) {
        }
    }

    /** Forgets the player and removes its handlers. */
    public void uninject(Player p) {
        skippedWhy.remove(p.getUniqueId());
        PacketState s = states.remove(p.getUniqueId());
        if (s == null || s.channel == null) return;
        Channel ch = s.channel;
        // A closed channel has already dropped its pipeline, so there is nothing to remove.
        if (!ch.isOpen()) return;
        try {
            ch.eventLoop().execute(() -> cleanup(ch));
        } catch (Throwable ignored) {
        }
    }

    /** Undo everything for every registered player. */
    public void shutdown() {
        for (PacketState s : states.values()) {
            Channel ch = s.channel;
            if (ch == null || !ch.isOpen()) continue;
            try {
                ch.eventLoop().execute(() -> {
                    try {
                        if (ch.pipeline().get(FRAME) != null) ch.pipeline().remove(FRAME);
                        if (ch.pipeline().get(PACKET) != null) ch.pipeline().remove(PACKET);
                        if (ch.pipeline().get(OUT) != null) ch.pipeline().remove(OUT);
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Throwable ignored) {
            }
        }
        // The counters are not reset here, so counts() and working() still reflect everything
        // since startup.
        states.clear();
        skippedWhy.clear();
    }

    /* ------------------------------------------------------------------ handlers */

    private final class FrameHandler extends ChannelInboundHandlerAdapter {
        private final PacketState s;

        FrameHandler(PacketState s) {
            this.s = s;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof ByteBuf) {
                ByteBuf buf = (ByteBuf) msg;
                int n = buf.readableBytes();
                // This is recorded before the gate runs, even when the player is closing or the
                // check is off.
                s.lastFrameBytes = n;
                boolean drop;
                try {
                    // Once the player is closing, every frame is dropped without asking the gate.
                    drop = s.closing || gate.frame(s, n);
                } catch (Throwable t) {
                    drop = false;
                }
                if (drop) {
                    // the pipeline above never sees the frame now, so its reference is ours.
                    ReferenceCountUtil.release(msg);
                    return;
                }
            }
            // Anything that is not a ByteBuf, and any frame the gate keeps, moves on unchanged.
            super.channelRead(ctx, msg);
        }
    }

    private final class PacketHandler extends ChannelInboundHandlerAdapter {
        private final PacketState s;

        PacketHandler(PacketState s) {
            this.s = s;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            boolean drop;
            try {
                // The simple class name is the type the gate sees, for example
                // "ServerboundSwingPacket". That matches the per-packet-limits keys and the legacy
                // names.
                drop = s.closing || gate.packet(s, msg, msg.getClass().getSimpleName());
            } catch (Throwable t) {
                drop = false;
            }
            if (drop) {
                // For a decoded object that is not reference counted, this release does nothing.
                // For one that is, dropping it here is the last use.
                ReferenceCountUtil.release(msg);
                return;
            }
            super.channelRead(ctx, msg);
        }
    }

    /** Fires on the event loop for every outbound write passing this point of the pipeline. */
    private final class OutHandler extends ChannelOutboundHandlerAdapter {
        private final PacketState s;

        OutHandler(PacketState s) {
            this.s = s;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            boolean taken;
            try {
                // raw ByteBufs are not packet objects; skip them.
                taken = !(msg instanceof ByteBuf) && gate.outbound(s, ctx, msg, promise);
            } catch (Throwable t) {
                taken = false;
            }
            // When the gate returns true it owns both the message and the promise. The write is
            // not forwarded, so the gate must complete or fail the promise.
            if (!taken) super.write(ctx, msg, promise);
        }
    }

    /* ------------------------------------------------------------------ reflection */

    private static final ClassValue<Object> GET_HANDLE = new ClassValue<Object>() {
        protected Object computeValue(Class<?> c) {
            try {return c.getMethod("getHandle");}catch (Throwable t){return t;}
        }
    };
    private static final ClassValue<Object> LISTENER = new ClassValue<Object>() {
        protected Object computeValue(Class<?> c) {
            try {return fieldBySimpleTypeName(c, "ServerGamePacketListenerImpl", "PlayerConnection");}catch (Throwable t){return t;}
        }
    };
    private static final ClassValue<Object> CONNECTION = new ClassValue<Object>() {
        protected Object computeValue(Class<?> c) {
            try {return fieldBySimpleTypeName(c, "Connection", "NetworkManager");}catch (Throwable t){return t;}
        }
    };
    private static final ClassValue<Object> CHANNEL = new ClassValue<Object>() {
        protected Object computeValue(Class<?> c) {
            try {return fieldByType(c, Channel.class);}catch (Throwable t){return t;}
        }
    };

    @SuppressWarnings("unchecked")
    private static <T> T found(Object v) throws Exception {
        // Exceptions are rethrown as they are. Errors and other Throwables are wrapped so
        // channel() only has to declare Exception.
        if (v instanceof Exception) throw (Exception) v;
        if (v instanceof Throwable) throw new Exception((Throwable) v);
        return (T) v;
    }

    /**
     * Find the player's network channel. Walks the server's own structure by field type
     * instead of a hard coded field name.
     * Field lookups are cached per class, and a failed lookup costs a throw on every join.
     */
    static Channel channel(Player p) throws Exception {
        java.lang.reflect.Method gh = found(GET_HANDLE.get(p.getClass()));
        Object handle = gh.invoke(p);
        if (handle == null) return null;
        java.lang.reflect.Field lf = found(LISTENER.get(handle.getClass()));
        Object listener = lf.get(handle);
        if (listener == null) return null;
        java.lang.reflect.Field cf = found(CONNECTION.get(listener.getClass()));
        Object conn = cf.get(listener);
        if (conn == null) return null;
        java.lang.reflect.Field chf = found(CHANNEL.get(conn.getClass()));
        return (Channel) chf.get(conn);
    }

    /**
     * Find a field whose type has one of the given simple names, searching superclasses.
     * Restricted to net.minecraft so "Connection" cannot land on some unrelated class.
     */
    private static java.lang.reflect.Field fieldBySimpleTypeName(Class<?> c, String... simple)
        throws NoSuchFieldException {
        // The names are tried in order. The first name is searched through the whole superclass
        // chain before the second is tried.
        for (String want : simple) {
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (f.getType().getSimpleName().equals(want)
                        && f.getType().getName().startsWith("net.minecraft")) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", simple) + " in " + c.getName());
    }

    private static java.lang.reflect.Field fieldByTypeName(Class<?> c, String name)
        throws NoSuchFieldException {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (f.getType().getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name + " in " + c.getName());
    }

    private static java.lang.reflect.Field fieldByType(Class<?> c, Class<?> type) throws NoSuchFieldException {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + " in " + c.getName());
    }
}
