package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.X;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Polices plugin-message traffic two ways: payload packets in the play flow, and the channels a
 * player has registered. A flood of payloads, a blocked channel or an oversized payload is dropped;
 * registering too many channels gets the player kicked. Old book-edit messages are checked against
 * what the player is holding, old command-block messages against being a creative op.
 */
public final class CustomPayloadCheck extends CrashCheck {

    private volatile int maxPerSecond = 40, maxChannels = 128, kickAfterDropped = 100;
    private volatile long maxBytes = 32767L;
    private volatile Set<String> blocked = J.set();

    public CustomPayloadCheck(BotchedGuard plugin, Setting setting, CrashSystem system) { super(plugin, setting, system); }

    @Override
    protected void load() {
        // Floors keep limits workable: max-payloads-per-second 1 becomes 5, and max-channels 3
        // becomes 16.
        maxPerSecond = Math.max(5, num("max-payloads-per-second", 40));
        maxBytes = Math.max(1024L, bytes("max-payload-bytes", 32767));
        maxChannels = Math.max(16, num("max-channels", 128));
        kickAfterDropped = Math.max(10, num("kick-after-dropped", 100));
        Set<String> b = new HashSet<>();
        // Names are lowercased and trimmed because channelOf lowercases ids before the lookup.
        for (String s : list("blocked-channels")) b.add(s.toLowerCase(Locale.ROOT).trim());
        blocked = b;
    }

    // ---- play-flow payload ----

    boolean payload(PacketState s, Object packet) {
        Player p = s.player;
        // Returning false lets the packet through; every drop path returns true.
        if (!p.isOnline() || !plugin.guardConfig().enabled(setting, p.getWorld())) return false;
        // Counts are per wall-clock second and reset when the second changes, not over a sliding
        // window.
        long sec = System.currentTimeMillis() / 1000L;
        s.totalPayloads++;
        if (s.payloadSecond != sec) { s.payloadSecond = sec; s.payloadCount = 0; }
        s.payloadCount++;

        // The channel is resolved before the rate test because the drop message names it.
        Object payload = payloadOf(packet);
        String channel = channelOf(payload);

        if (s.payloadCount > maxPerSecond) return drop(s, sec, channel, "spamming plugin messages (over " + maxPerSecond + "/s)");
        if (!blocked.isEmpty() && blocked.contains(channel)) return drop(s, sec, channel, "used blocked channel " + channel);

        String legacy = legacyCrash(p, channel);
        if (legacy != null) return drop(s, sec, channel, legacy);

        // "minecraft:register" payload is a null-separated list of channels to register. Count
        // the channels without assuming a trailing separator, and count what the player is
        // already listening to, so a small follow-up registration cannot slip under the cap.
        if (channel.equals("minecraft:register")) {
            int adding = registerCount(payload);
            int have;
            // If the current channels cannot be read, they count as none and only the new ones are
            // weighed.
            try { have = p.getListeningPluginChannels().size(); } catch (Throwable t) { have = 0; }
            if (have + adding > maxChannels) {
                s.totalDropped++;
                // Too many registrations kick at once instead of going through drop's
                // dropped-message count.
                flagPlayer(p, null, "tried to register " + adding + " plugin channels (has " + have + ", limit " + maxChannels + ")", "message dropped; kicked");
                system.kick(p, "Too many plugin channels");
                return true;
            }
        }

        // lastFrameBytes stands in when the payload's data cannot be read.
        long size = sizeOf(payload, s.lastFrameBytes);
        if (size > maxBytes) return drop(s, sec, channel,
                "sent a " + ItemSize.human(size) + " plugin message on " + channel + " (limit " + ItemSize.human(maxBytes) + ")");
        return false;
    }

    /** Old-version book and command block payloads the sender is not entitled to send. */
    private static String legacyCrash(Player p, String channel) {
        // Only legacy "mc|" channels are checked here; namespaced ids return null at once.
        if (!channel.startsWith("mc|")) return null;
        switch (channel) {
            case "mc|bedit": case "mc|bsign": {
                ItemStack hand = X.mainHand(p.getInventory());
                ItemStack off = X.offHand(p.getInventory());
                // A book and quill in either hand is enough. Both material names are tried because
                // they differ between server versions.
                if (!isQuill(hand) && !isQuill(off))
                    return "sent a book edit (" + channel + ") without holding a book and quill";
                break;
            }
            case "mc|advcdm": case "mc|advcmd": case "mc|autocmd": case "mc|struct":
                if (!(p.isOp() && p.getGameMode() == GameMode.CREATIVE))
                    return "sent a command block edit (" + channel + ") without being a creative op";
                break;
            default: break;
        }
        return null;
    }

    private static boolean isQuill(ItemStack i) {
        if (i == null) return false;
        String n = i.getType().name();
        return n.equals("BOOK_AND_QUILL") || n.equals("WRITABLE_BOOK");
    }

    private boolean drop(PacketState s, long sec, String channel, String why) {
        s.payloadDropped.add(sec, 1);
        s.totalDropped++;
        long d = s.payloadDropped.sum(sec);
        // Below kickAfterDropped for this second the drop is only flagged; above it the player is
        // kicked.
        if (d > kickAfterDropped) {
            flagPlayer(s.player, null, why + "; " + d + " dropped", "kicked");
            system.kick(s.player, "Plugin message spam");
        } else {
            flagLimited(s.player, "payload", null, why, "message dropped");
        }
        return true;
    }

    // ---- channel registration ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegister(PlayerRegisterChannelEvent e) {
        if (!enabled(e.getPlayer().getWorld())) return;
        // MONITOR runs last and the channel is already registered, so n includes the new one.
        int n = e.getPlayer().getListeningPluginChannels().size();
        if (n > maxChannels) {
            // The cooldown limits repeated flags per player, but the kick happens every time.
            if (cooldownOk("reg|" + e.getPlayer().getUniqueId()))
                flagPlayer(e.getPlayer(), null, "registered " + n + " plugin channels (limit " + maxChannels + ")", "kicked");
            system.kick(e.getPlayer(), "Too many plugin channels");
        }
    }

    // ---- reflective CustomPayload access ----

    private static final Map<Class<?>, Method> PAYLOAD = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field> DATA = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent stores nothing for null, so a class with no matching field is cached as NONE
     * and not searched again.
     */
    private static final Field NONE;
    private static final Map<Class<?>, Field> CHANNEL = new ConcurrentHashMap<>();
    static {
        // A non-null marker for "no matching field" in the caches.
        Field f = null; try { f = CustomPayloadCheck.class.getDeclaredField("maxBytes"); } catch (Exception ignored) {}
        NONE = f;
    }

    private static Object payloadOf(Object packet) {
        try {
            Method m = PAYLOAD.computeIfAbsent(packet.getClass(), c -> {
                try { Method x = c.getMethod("payload"); x.setAccessible(true); return x; }
                catch (Exception e) { return null; }
            });
            // A packet without payload() is treated as the payload itself. Any failure gives null,
            // which later reads as channel "unknown" and the frame size.
            return m == null ? packet : m.invoke(packet);
        } catch (Throwable t) { return null; }
    }

    /** The channel id of a payload in lowercase, or "unknown". */
    private static String channelOf(Object payload) {
        if (payload == null) return "unknown";
        String id;
        try {
            // Payloads exposing type().id() use that. Otherwise the first non-static String or key
            // field, walking up the superclasses, supplies the id.
            Object type = payload.getClass().getMethod("type").invoke(payload);
            id = String.valueOf(type.getClass().getMethod("id").invoke(type));
        } catch (Throwable t) {
            try {
                Field f = CHANNEL.computeIfAbsent(payload.getClass(), c -> {
                    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
                        for (Field x : k.getDeclaredFields()) {
                            if (Modifier.isStatic(x.getModifiers())) continue;
                            String n = x.getType().getSimpleName();
                            if (x.getType() == String.class || n.equals("MinecraftKey") || n.equals("ResourceLocation")) {
                                x.setAccessible(true); return x;
                            }
                        }
                    return NONE;
                });
                if (f == NONE) return "unknown";
                id = String.valueOf(f.get(payload));
            } catch (Throwable t2) { return "unknown"; }
        }
        id = id.toLowerCase(Locale.ROOT);
        // Bare "register" and "unregister" map to the namespaced form, so the register check and
        // blocked list see one name.
        if (id.equals("register")) return "minecraft:register";
        if (id.equals("unregister")) return "minecraft:unregister";
        return id;
    }

    // ---- payload buffer handling ----

    /**
     * The size of a payload in bytes: the length of its byte array or the readable bytes of its
     * Netty buffer. Falls back to the frame size when no such data field is found.
     */
    private static long sizeOf(Object payload, int frameBytes) {
        if (payload == null) return frameBytes;
        try {
            Field f = DATA.computeIfAbsent(payload.getClass(), c -> {
                for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
                    for (Field x : k.getDeclaredFields()) {
                        if (Modifier.isStatic(x.getModifiers())) continue;
                        if (x.getType() == byte[].class || ByteBuf.class.isAssignableFrom(x.getType())) {
                            x.setAccessible(true); return x;
                        }
                    }
                return NONE;
            });
            if (f == NONE) return frameBytes;
            Object v = f.get(payload);
            if (v instanceof byte[]) return ((byte[]) v).length;
            // readableBytes counts only the bytes between the reader and writer index.
            if (v instanceof ByteBuf) return ((ByteBuf) v).readableBytes();
            return frameBytes;
        } catch (Throwable t) { return frameBytes; }
    }

    /**
     * Counts the channels named in a "minecraft:register" payload: one per zero separator, plus one
     * for an unterminated last name. A buffer is read in place without moving its indices.
     */
    private static int registerCount(Object payload) {
        Object v = dataOf(payload);
        int n = 0, len = 0;
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            // Example: "a\0b\0" counts 2; "a\0b" counts 1 separator plus 1 unterminated name = 2;
            // an empty array counts 0.
            for (byte x : b) if (x == 0) n++;
            len = b.length;
            if (len > 0 && b[len - 1] != 0) n++;                 // no required trailing separator
        } else if (v instanceof ByteBuf) {
            ByteBuf b = (ByteBuf) v;                             // peek in place - never release
            int r = b.readerIndex(), w = b.writerIndex();
            for (int i = r; i < w; i++) if (b.getByte(i) == 0) n++;
            if (w > r && b.getByte(w - 1) != 0) n++;
        }
        return n;
    }

    /** The value of the payload's byte array or buffer field, or null. */
    private static Object dataOf(Object payload) {
        if (payload == null) return null;
        // This shares the DATA cache with sizeOf, and findData runs the same field search.
        try { Field f = DATA.computeIfAbsent(payload.getClass(), CustomPayloadCheck::findData);
              return f == NONE ? null : f.get(payload); } catch (Throwable t) { return null; }
    }

    private static Field findData(Class<?> c) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
            for (Field x : k.getDeclaredFields()) {
                if (Modifier.isStatic(x.getModifiers())) continue;
                if (x.getType() == byte[].class || ByteBuf.class.isAssignableFrom(x.getType())) {
                    x.setAccessible(true); return x;
                }
            }
        return NONE;
    }
}
