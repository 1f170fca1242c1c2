/*
 * Checks resource packs against the scanner limits, both on request and whenever the server sends
 * a pack to a player. load rebuilds the limits from settings and clears the cached verdicts.
 * outbound runs on the channel's event loop. A pack packet whose url has a cached verdict is
 * passed on or refused at once. Otherwise the write is held while an async task downloads and
 * scans the pack, caches the result, and hands the packet back to the event loop to be written or
 * refused. download and readCapped enforce max-pack-bytes for every fetch.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.crash.pack.PackScanner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Scans resource packs for what crashes or hijacks clients: hinted TrueType fonts and zip bombs.
 * Staff scan packs with /bg rpscan; a pack the server sends a player is downloaded and scanned
 * first, and held back when it is risky.
 */
public final class ResourcePackCheck extends CrashCheck {

    /** Outbound pack packets, by simple class name, across server versions. */
    private static final Set<String> PACK_PACKETS = J.set(
            "ClientboundResourcePackPushPacket", "ClientboundResourcePackPacket", "PacketPlayOutResourcePackSend");

    /**
     * volatile because load replaces it while async scans and event loops read it.
     */
    private volatile long maxPack = 100L << 20;
    /**
     * load builds a new Limits and swaps it in, so a scan that already read this field keeps the
     * old values.
     */
    private volatile PackScanner.Limits limits = new PackScanner.Limits();
    /** url -> risky summary ("" when safe), so a pack is downloaded once, not on every join. */
    private final Map<String, String> verdicts = new ConcurrentHashMap<>();

    public ResourcePackCheck(BotchedGuard plugin, Setting setting, CrashSystem system) { super(plugin, setting, system); }

    @Override
    protected void load() {
        // Each limit has a floor: 1 MiB for byte sizes, 100 files and a ratio of 10. Example: a
        // max-pack-bytes of 512 KiB becomes 1 MiB.
        maxPack = Math.max(1L << 20, bytes("max-pack-bytes", 100L << 20));
        PackScanner.Limits l = new PackScanner.Limits();
        l.maxEntries = Math.max(100, num("max-files", l.maxEntries));
        l.maxUnpackedBytes = Math.max(1L << 20, bytes("max-unpacked-bytes", l.maxUnpackedBytes));
        l.maxEntryBytes = Math.max(1L << 20, bytes("max-file-bytes", l.maxEntryBytes));
        l.maxRatio = Math.max(10, num("max-ratio", l.maxRatio));
        l.maxFontBytes = Math.max(1L << 20, bytes("max-font-bytes", l.maxFontBytes));
        limits = l;
        // New limits may judge a pack differently.
        verdicts.clear();
    }

    public long maxPackBytes() { return maxPack; }

    public PackScanner.Limits limits() { return limits; }

    /** Where staff put packs to scan, absolute: plugins/BotchedGuard/resource-packs. */
    public Path folder() {
        return plugin.getDataFolder().toPath().resolve("resource-packs").toAbsolutePath().normalize();
    }

    /** {resource-pack, resource-pack-sha1} from server.properties; empty strings when unset. */
    public static String[] serverPack() {
        // A missing or unreadable file leaves p empty, so both entries come back as empty strings
        // instead of throwing.
        Properties p = new Properties();
        File f = new File(Bukkit.getWorldContainer(), "server.properties");
        if (f.isFile()) {
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException ignored) {
            }
        }
        return new String[]{p.getProperty("resource-pack", "").trim(), p.getProperty("resource-pack-sha1", "").trim()};
    }

    /** The report as chat lines: size and hash, the verdict, then the issues (at most 10). */
    public static List<String> describe(PackScanner.Report r) {
        List<String> out = new ArrayList<>();
        out.add(ItemSize.human(r.bytes) + ", " + r.entries + " files, " + r.fonts + " font(s), SHA-1 " + r.sha1);
        out.add((r.risky() ? "Risky: " : "OK: ") + r.summary());
        int n = 0;
        for (PackScanner.Issue i : r.issues) {
            // The counter increases before the test, so the eleventh issue adds the summary line.
            // Example: 14 issues give 10 issue lines and "... and 4 more".
            if (++n > 10) { out.add("... and " + (r.issues.size() - 10) + " more"); break; }
            out.add(" - " + i);
        }
        return out;
    }

    /** Downloads a pack over http(s), refusing anything past max-pack-bytes. */
    public byte[] download(String url) throws IOException {
        // A plain prefix test: file:, ftp: and anything else throw before any connection is
        // opened.
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw new IOException("not an http(s) link");
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "BotchedGuard pack scanner");
        try {
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
            // A declared Content-Length above the cap fails before reading. An unknown length (-1)
            // passes, and readCapped enforces the cap while reading.
            if (c.getContentLengthLong() > maxPack) throw new IOException("pack is bigger than " + ItemSize.human(maxPack));
            try (InputStream in = c.getInputStream()) {
                return readCapped(in, maxPack);
            }
        } finally {
            // Runs on both success and failure, after the stream is closed.
            c.disconnect();
        }
    }

    /** Reads the whole stream, throwing once it passes {@code cap} bytes. */
    public byte[] readCapped(InputStream in, long cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        // Reading stops at end of stream. total is tested before the write, so out never holds
        // more than cap bytes, and the read that crosses the cap is thrown away with the
        // exception.
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > cap) throw new IOException("pack is bigger than " + ItemSize.human(cap));
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Gate for packets sent to a player. A resource pack packet is held while its pack is scanned
     * off the event loop, then sent, or dropped when risky. Returns true when it took the write.
     */
    boolean outbound(PacketState s, ChannelHandlerContext ctx, Object packet, ChannelPromise promise) {
        // Matched by simple name, so no server classes need to be imported.
        if (!PACK_PACKETS.contains(packet.getClass().getSimpleName())) return false;
        // Offline players and disabled worlds get the packet untouched.
        if (!s.player.isOnline() || !enabled(s.player.getWorld())) return false;
        String url = urlOf(packet);
        // With no http(s) String field there is nothing to scan, and the packet passes.
        if (url == null) return false;
        String known = verdicts.get(url);
        if (known != null) {
            // An empty string is the cached "nothing risky" verdict.
            if (known.isEmpty()) return false;
            refuse(s, url, known, packet, promise);
            return true;
        }
        // From here the method returns true, so the injector does not write the packet; this task
        // writes or refuses it later, and both paths complete the promise.
        Sched.ASYNC.runNow(plugin, t -> {
            String risky;
            try {
                PackScanner.Report r = PackScanner.scan(download(url), limits);
                risky = r.risky() ? r.summary() : "";
                // Past 256 entries the whole cache is dropped instead of evicting one entry, which
                // keeps the map small.
                if (verdicts.size() > 256) verdicts.clear();
                // Only finished scans are cached, so a failed download is tried again at the next
                // send.
                verdicts.put(url, risky);
            } catch (Throwable ex) {
                // A pack we cannot fetch is left to the client; nothing was found wrong with it.
                risky = "";
            }
            // An effectively final copy for the lambda below.
            String why = risky;
            // ctx.writeAndFlush starts at this handler's place in the pipeline, so the held packet
            // does not come back through this gate.
            ctx.executor().execute(() -> {
                if (why.isEmpty()) ctx.writeAndFlush(packet, promise);
                else refuse(s, url, why, packet, promise);
            });
        });
        return true;
    }

    private void refuse(PacketState s, String url, String why, Object packet, ChannelPromise promise) {
        // The packet is released because it will never be written. trySuccess completes the
        // promise without throwing if it is already done.
        ReferenceCountUtil.release(packet);
        promise.trySuccess();
        // The player did not choose the pack, so the flag carries no points.
        if (cooldownOk("pack|" + s.uuid))
            flagPlayer(s.player, null, "was sent a risky resource pack (" + url + "): " + why, "pack not sent", 0);
    }

    /** The first String field holding a link: the pack url in every version's packet. */
    private static String urlOf(Object packet) {
        // Walks the class and its superclasses, stopping before Object.
        for (Class<?> k = packet.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    // If setAccessible or get throws, the catch below skips that field and the
                    // search goes on.
                    f.setAccessible(true);
                    Object v = f.get(packet);
                    // The first http(s) value found wins, superclass fields coming after the
                    // class's own.
                    if (v instanceof String u && (u.startsWith("http://") || u.startsWith("https://"))) return u;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }
}
