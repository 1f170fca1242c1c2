package com.ixvenix.guard.crash;

import io.netty.channel.Channel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Everything the packet pipeline tracks for one player. Plain counters.
 */
public final class PacketState {

    /** Ring of per-second counters, sized for the sliding window. */
    public static final class Ring {
        private final long[] v;
        private final long[] sec;

        public Ring(int seconds) {
            v = new long[Math.max(1, seconds)];
            sec = new long[v.length];
            // -1 marks a slot never written, since epoch seconds are never negative.
            Arrays.fill(sec, -1);
        }

        public void add(long now, long n) {
            // The slot index is the second modulo the ring length. A slot still holding an older
            // second is reset before adding.
            int i = (int) (now % v.length);
            if (sec[i] != now) { sec[i] = now; v[i] = 0; }
            v[i] += n;
        }

        /** sum over the last N seconds (including the current one) */
        public long sum(long now) {
            long t = 0;
            for (int i = 0; i < v.length; i++) {
                // Only slots from the last length seconds count. For example, with length 5 and
                // now 103, slots stamped 99 to 103 count and one stamped 98 does not.
                if (sec[i] >= 0 && now - sec[i] < v.length) t += v[i];
            }
            return t;
        }

        /** just the current second */
        public long current(long now) {
            int i = (int) (now % v.length);
            return sec[i] == now ? v[i] : 0;
        }

        public int seconds() { return v.length; }
    }

    public final UUID uuid;
    public final String name;
    public final Player player;
    volatile Channel channel;
    volatile boolean closing;
    volatile int lastFrameBytes;
    /** false when no frame splitter could be found for this player, so the
        raw-size check is off for them. Packet checks still run. */
    volatile boolean sizeChecked = true;

    /**
     * Rings start at the 5 s default. resize() adjusts them to the configured window.
     */
    Ring packets = new Ring(5);
    Ring bytes = new Ring(5);
    Ring dropped = new Ring(5);

    /** packet type -> [second, countThisSecond] */
    final Map<String, long[]> perType = new HashMap<>();

    long totalPackets;
    long totalBytes;
    long totalDropped;
    volatile int maxFrameSeen;

    // plugin-channel payload tracking (plugin messages)
    long payloadSecond = -1;
    int payloadCount;
    Ring payloadDropped = new Ring(5);
    long totalPayloads;

    PacketState(UUID uuid, String name, Player player) {
        this.uuid = uuid;
        this.name = name;
        this.player = player;
    }

    /** (re)size the rings to the current window if config changed it */
    void resize(int window) {
        // Only packets is compared, but all four rings are always replaced together, so they keep
        // one length.
        if (packets.seconds() != window) {
            packets = new Ring(window);
            bytes = new Ring(window);
            dropped = new Ring(window);
            payloadDropped = new Ring(window);
        }
    }

    /** One-line activity summary. */
    public String summary() {
        long now = System.currentTimeMillis() / 1000;
        int w = packets.seconds();
        // Rates here use the same integer division by the window as the limit check.
        return "packets/s " + packets.sum(now) / w
                + ", bytes/s " + ItemSize.human(bytes.sum(now) / w)
                + ", biggest packet " + ItemSize.human(maxFrameSeen)
                + ", dropped (last " + w + "s) " + dropped.sum(now)
                + (sizeChecked ? "" : ", raw size check skipped (bridged player)")
                + ", total packets " + totalPackets
                + ", total dropped " + totalDropped
                + ", plugin messages " + totalPayloads;
    }
}
