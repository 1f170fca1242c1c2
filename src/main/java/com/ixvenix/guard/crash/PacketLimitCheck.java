package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Global packet limiter. It counts frames and packets arriving from the client and measures
 * raw frame sizes, so spam is dropped and the sender kicked.
 *
 * Two stages:
 *  - every frame is byte-sized and counted; a frame over max-packet-bytes is dropped and
 *    the player kicked, and bytes-per-second over the limit (kick on) removes the player;
 *  - every packet is counted for packets-per-second, and packets of a watched type are
 *    counted per type per second and capped, with extra ones dropped.
 *
 *  Byte and packet totals are rolling window-second sums so a burst that spans a second
 *  boundary still totals.
 */
public final class PacketLimitCheck extends CrashCheck {

    private volatile int window = 5;
    private volatile long maxPps = 500L, maxBps = 1048576L, maxPacket = 1048576L;
    private volatile int kickAfterDropped = 300;
    private volatile boolean kick = true;
    private volatile Map<String, Integer> perType = J.map();

    public PacketLimitCheck(BotchedGuard plugin, Setting setting, CrashSystem system) {
        super(plugin, setting, system);
    }

    @Override
    protected void load() {
        // The window is clamped to 1-60 seconds. The rates cannot go below 50 packets/s or 32 KiB
        // (32768 bytes), and kick-after-dropped cannot go below 10.
        this.window = Math.max(1, Math.min(60, num("window-seconds", 5)));
        this.maxPps = Math.max(50, num("max-packets-per-second", 500));
        this.maxBps = Math.max(32_768L, bytes("max-bytes-per-second", 1_048_576L));
        this.maxPacket = Math.max(32_768L, bytes("max-packet-bytes", 1_048_576L));
        this.kickAfterDropped = Math.max(10, num("kick-after-dropped", 300));
        this.kick = bool("kick", true);
        Map<String, Integer> m = new HashMap<>();
        ConfigurationSection s = section() == null ? null : section().getConfigurationSection("per-packet-limits");
        if (s != null) {
            for (String k : s.getKeys(false)) {
                int v = s.getInt(k, 0);
                // Only positive limits are kept, so 0 or a non-number disables a type.
                if (v > 0) {m.put(k, v);
                    // the legacy packet name gets the same limit
                    String old = LEGACY.get(k);
                    if (old != null) {
                        // An explicit entry for the legacy name wins either way: putIfAbsent keeps
                        // an earlier one, and a later one overwrites this.
                        m.putIfAbsent(old, v);
                    }
                }
            }
        }
        // The map is built fully before it is published through the volatile field, so readers see
        // either the old map or the new one.
        this.perType = m;
    }

    private static final Map<String, String> LEGACY = new HashMap<>();

    static {
        LEGACY.put("ServerboundSwingPacket", "PacketPlayInArmAnimation");
        LEGACY.put("ServerboundCommandSuggestionPacket", "PacketPlayInTabComplete");
        LEGACY.put("ServerboundEditBookPacket", "PacketPlayInBEdit");
        LEGACY.put("ServerboundRenameItemPacket", "PacketPlayInItemName");
        LEGACY.put("ServerboundSignUpdatePacket", "PacketPlayInUpdateSign");
        LEGACY.put("ServerboundSetCreativeModeSlotPacket", "PacketPlayInSetCreativeSlot");
        LEGACY.put("ServerboundPlaceRecipePacket", "PacketPlayInAutoRecipe");
        LEGACY.put("ServerboundContainerClickPacket", "PacketPlayInWindowClick");
        LEGACY.put("ServerboundInteractPacket", "PacketPlayInUseEntity");
        LEGACY.put("ServerboundUseItemPacket", "PacketPlayInBlockPlace");
        LEGACY.put("ServerboundUseItemOnPacket", "PacketPlayInUseItem");
        LEGACY.put("ServerboundPlayerActionPacket", "PacketPlayInBlockDig");
    }

    private boolean on(PacketState s) {
        return s.player.isOnline() && plugin.guardConfig().enabled(setting, s.player.getWorld());
    }

    /**
     * Returns true to drop the frame (and go on to remove the player).
     * Always records sizes; only checks if the player is online and the check is enabled in their world.
     */
    boolean frame(PacketState s, int n) {
        long sec = System.currentTimeMillis() / 1000;
        s.resize(window);
        s.bytes.add(sec, n);
        s.totalBytes += n;
        if (n > s.maxFrameSeen) {s.maxFrameSeen = n;
        }
        if (!on(s)) {return false;
        }
        // An oversized frame is dropped and the player kicked even when kick is false.
        if (n > maxPacket) {
            s.totalDropped++;
            flagPlayer(s.player, null, "sent a " + ItemSize.human(n) + " packet (limit " + ItemSize.human(maxPacket) + ")", "packet dropped; kicked");
            system.kick(s.player, "Oversized packet");
            return true;
        }
        // This is an average over the whole window. With window 5, 6,000,000 bytes gives
        // 1,200,000/s, which is over the default 1,048,576.
        long bps = s.bytes.sum(sec) / window;
        // With kick off, an excess byte rate is not acted on at all and the frame passes.
        if (bps > maxBps && kick) {
            flagPlayer(s.player, null, "sent " + ItemSize.human(bps) + "/s over " + window + "s (limit " + ItemSize.human(maxBps) + "/s)", "kicked");
            system.kick(s.player, "Sending too much data");
            return true;
        }
        return false;
    }

    /**
     * Returns true to drop the packet. Always counts; only checks if the player is online and the check is enabled in their world.
     */
    boolean packet(PacketState s, String type) {
        long sec = System.currentTimeMillis() / 1000;
        s.packets.add(sec, 1);
        s.totalPackets++;
        if (!on(s)) {return false;
        }
        // Same windowed average: with window 5, 2,600 packets gives 520/s, over the default 500.
        long pps = s.packets.sum(sec) / window;
        if (pps > maxPps && kick) {
            flagPlayer(s.player, null, "sent " + pps + " packets/s over " + window + "s (limit " + maxPps + ")", "kicked");
            system.kick(s.player, "Packet spam");
            return true;
        }
        Integer lim = perType.get(type);
        if (lim == null) {return false;
        }// non watched type - done
        // c[0] is the second the count belongs to and c[1] is the count. -1 forces a reset on
        // first use.
        long[] c = s.perType.computeIfAbsent(type, k -> new long[]{-1, 0});
        if (c[0] != sec) {c[0] = sec;
            c[1] = 0;
        }
        c[1]++;        // per type count for the current second
        // With a limit of 20, packets 1-20 of a type in one second pass and the 21st is dropped.
        if (c[1] <= lim) {return false;
        }
        s.dropped.add(sec, 1);
        s.totalDropped++;
        // The dropped count is a rolling window sum. A kick needs more than kick-after-dropped
        // drops within the window and kick on. Otherwise only the extra packets are dropped.
        long d = s.dropped.sum(sec);
        if (d > kickAfterDropped && kick) {
            flagPlayer(s.player, null, "kept spamming " + type + " (" + d + " dropped in " + window + "s, limit " + lim + "/s)", "kicked");
            system.kick(s.player, "Packet spam");
        } else {
            flagLimited(s.player, type, null, "spamming " + type + " (over " + lim + "/s)", "extra packets dropped");
        }
        return true;
    }
}
