/*
 * Checks resource pack zips held in memory for archive bombs, odd entry paths and font problems,
 * and can rebuild a pack with those paths dropped and font hinting stripped. Both scan and clean
 * write the bytes to a temp file, open it as a ZipFile, walk the entries in order under the same
 * Limits, and delete the file afterwards. scan records its findings as Issues on a Report, and a
 * bound that ends the walk returns the report early. clean writes a new zip and throws or returns
 * null instead. FontScan does the font detection and stripping.
 */
package com.ixvenix.guard.crash.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Inspects a resource pack zip. Problems are collected onto the {@link Report} as issues, each marked
 *  risky or not; an archive that cannot be read is recorded as an error. */
public final class PackScanner {

    /** Tunables for the inspection. */
    public static final class Limits {
        /**
         * The count includes directory entries, so a pack of folders alone can still hit it.
         */
        public int maxEntries = 60_000;              // zip entry-bomb guard
        /**
         * 1024L << 20 is 1 GiB, summed over every entry read; messages show it in MB by shifting
         * right 20.
         */
        public long maxUnpackedBytes = 1024L << 20;  // total decompressed size cap
        /**
         * 256 MiB; scan applies it to non-font entries, and clean applies it to every file entry
         * it copies.
         */
        public long maxEntryBytes = 256L << 20;      // one entry decompressed may not exceed this

        /**
         * Only applied to entries that unpack past 8 MiB, so small files that compress well are
         * not flagged.
         */
        public int maxRatio = 200;                   // decompressed:compressed ratio = zip bomb
        /**
         * 64 MiB, measured on the bytes that follow the 12 sniffed ones.
         */
        public long maxFontBytes = 64L << 20;        // font too large to be real
    }

    /**
     * One finding: risky issues make the Report risky, and the others are notes. entry is the zip
     * entry name, or "(pack)" for a finding about the whole archive.
     */
    public static final class Issue {
        public final boolean risky;
        public final String entry;
        public final String what;

        Issue(boolean risky, String entry, String what) {
            this.risky = risky;
            this.entry = entry;
            this.what = what;
        }

        @Override
        public String toString() {
            return (risky ? "RISKY " : "note ") + entry + ": " + what;
        }
    }

    /**
     * Result of one scan. The counters and issues fill in as entries are walked, and error is set
     * when reading failed or when the report was built by error().
     */
    public static final class Report {
        public final List<Issue> issues = new ArrayList<>();
        public int entries;
        public int fonts;
        public int hintedFonts;
        public final String sha1;
        public final long bytes;
        public String error;

        Report(String sha1, long bytes) {
            this.sha1 = sha1;
            this.bytes = bytes;
        }

        /**
         * Example: a pack whose only issue is a strange-path note is not risky, because those
         * issues are added with risky false.
         */
        public boolean risky() {
            return error != null || issues.stream().anyMatch(i -> i.risky);
        }

        /** True when the only risky items are hinted fonts, which are removable. */
        public boolean fixable() {
            // Matches on the issue text: "hinted TrueType font: ..." passes, while "broken font
            // tables" or any zip bomb issue makes it false. With no risky issues at all it is also
            // true.
            return error == null && issues.stream().noneMatch(i -> i.risky && !i.what.startsWith("hinted"));
        }

        public String summary() {
            if (error != null) return "could not be read: " + error;
            if (!risky()) return "safe (" + entries + " files, " + fonts + " font(s), none hinted)";
            // With five risky issues this gives "5 risky item(s): " followed by the first three as
            // entry (what), joined by "; ".
            long r = issues.stream().filter(i -> i.risky).count();
            return r + " risky item(s): " + issues.stream().filter(i -> i.risky).limit(3)
                    .map(i -> i.entry + " (" + i.what + ")").reduce((a, b) -> a + "; " + b).orElse("");
        }
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the bytes. Java platforms must provide
     * SHA-1, so the catch only wraps the checked lookup exception.
     */
    public static String sha1(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            // x & 0xff turns the signed byte into 0..255 so %02x always gives two digits; for
            // example, -1 becomes ff.
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a report for a pack that was never scanned: empty sha1, zero bytes, and risky() true
     * because error is set.
     */
    public static Report error(String why) {
        Report r = new Report("", 0);
        r.error = why;
        return r;
    }

    private static boolean badPath(String n) {
        // Flags names that start with /, contain a backslash or ../, equal or end in .., or have a
        // drive-style colon as their second character. For example, "assets/../x.png" and "C:x"
        // match, but "a..b/c" does not.
        return n.startsWith("/") || n.contains("\\") || n.contains("../")
                || n.equals("..") || n.endsWith("/..") || (n.length() > 1 && n.charAt(1) == ':');
    }

    private static boolean fontName(String n) {
        // The root locale keeps lower-casing independent of the server locale, so "FONT.TTF"
        // matches everywhere.
        String l = n.toLowerCase(Locale.ROOT);
        return l.endsWith(".ttf") || l.endsWith(".otf") || l.endsWith(".ttc") || l.endsWith(".otc");
    }

    /** Reads up to maxBytes of the stream; null if it is larger. */
    private static byte[] read(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            // Returns before writing the chunk that passes the limit, so the buffer never grows
            // past maxBytes; a stream of exactly maxBytes is still accepted.
            if (total > maxBytes) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Reads up to n bytes and returns exactly what was read (used for sniffing magic). */
    static byte[] readUpTo(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        int r;
        while (got < n && (r = in.read(b, got, n - got)) > 0) got += r;
        // Example: a 5-byte entry asked for 12 bytes yields a 5-byte copy; a full read returns the
        // buffer itself.
        return got == n ? b : Arrays.copyOf(b, got);
    }

    /**
     * Discards the data and returns how many bytes were read, stopping once the count passes
     * maxBytes. A result above maxBytes therefore means the entry is over the limit, by up to one
     * 64 KiB buffer.
     */
    private static long drain(InputStream in, long maxBytes) throws IOException {
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > maxBytes) return total;
        }
        return total;
    }

    /** Stages the zip to a temp file so it can be opened as a ZipFile. */
    public static Report scan(byte[] zip, Limits lim) {
        // The hash and length are taken before the try, so they are set even when the archive
        // cannot be opened.
        Report r = new Report(sha1(zip), zip.length);
        Path tmp = null;
        try {
            try {
                // ZipFile needs a file to open, hence the staging; the outer finally deletes it
                // whatever happens.
                tmp = Files.createTempFile("botchedguard-pack", ".zip");
                Files.write(tmp, zip);
                try (ZipFile zf = new ZipFile(tmp.toFile())) {
                    long unpacked = 0;
                    Enumeration<? extends ZipEntry> en = zf.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        // The counter is raised before the check, so with the default 60,000 the
                        // 60,001st entry ends the scan, leaving entries at 60,001.
                        r.entries++;
                        if (r.entries > lim.maxEntries) {
                            r.issues.add(new Issue(true, "(pack)", "zip bomb: more than " + lim.maxEntries + " files"));
                            return r;
                        }
                        String n = e.getName();
                        // Only a note here, whereas clean drops such entries.
                        if (badPath(n)) {
                            r.issues.add(new Issue(false, n, "strange path (../, backslash or absolute)"));
                        }
                        // Directories are counted and path-checked but not read.
                        if (e.isDirectory()) continue;
                        try (InputStream in = zf.getInputStream(e)) {
                            // Never trust size() alone: a malformed descriptor can lie. Sniff the magic by
                            // actually reading from the stream instead.
                            byte[] head = readUpTo(in, 12);
                            // Either the first bytes or a font extension is enough, so a font
                            // under another name, or a file named like a font, both take this
                            // branch.
                            boolean font = FontScan.looksLikeFont(head) || fontName(n);
                            if (font) {
                                // The cap applies to the bytes after the head; null means the
                                // entry is larger.
                                byte[] rest = read(in, lim.maxFontBytes);
                                if (rest == null) {
                                    r.issues.add(new Issue(true, n, "font bigger than " + (lim.maxFontBytes >> 20) + "MB"));
                                    continue;
                                }
                                // Head and rest are joined so FontScan sees the whole file from
                                // byte 0.
                                byte[] all = new byte[head.length + rest.length];
                                System.arraycopy(head, 0, all, 0, head.length);
                                System.arraycopy(rest, 0, all, head.length, rest.length);
                                unpacked += all.length;
                                if (FontScan.looksLikeFont(all)) r.fonts++; // else lying about its type
                                // OTTO marks a CFF-outline font; hinting in those is not flagged,
                                // matching clean, which leaves them as they are.
                                boolean cff = all.length > 4 && all[0] == 'O' && all[1] == 'T'
                                        && all[2] == 'T' && all[3] == 'O';
                                FontScan.Result fr = FontScan.scan(all);
                                // Broken tables take precedence, so a font that is both broken and
                                // hinted is reported only as broken and not counted in
                                // hintedFonts. The "hinted" wording is what fixable() looks for.
                                if (fr.malformed) {
                                    r.issues.add(new Issue(true, n, "broken font tables: " + fr.details));
                                } else if (fr.hinted && !cff) {
                                    r.hintedFonts++;
                                    r.issues.add(new Issue(true, n, "hinted TrueType font: " + fr.details));
                                }
                            } else {
                                // Non-font: bound the *actual* read, counting the bytes sniffed above.
                                long size = head.length + drain(in, lim.maxEntryBytes);
                                unpacked += size;
                                if (size > lim.maxEntryBytes) {
                                    r.issues.add(new Issue(true, n, "zip bomb: one file unpacks past "
                                            + (lim.maxEntryBytes >> 20) + "MB"));
                                    return r;
                                }
                                // ZipEntry reports -1 when the compressed size is unknown, and it
                                // may be 0, so it is held to at least 1 to keep the division
                                // valid.
                                long packed = Math.max(1, e.getCompressedSize());
                                // 8 << 20 is 8 MiB. Example: 10 MiB stored in 40 KiB gives
                                // 10485760 / 40960 = 256, above the default 200, so a risky issue
                                // is added but the scan goes on.
                                if (size > (8 << 20) && size / packed > lim.maxRatio) {
                                    r.issues.add(new Issue(true, n, "zip bomb: compressed " + (size / packed) + " to 1"));
                                }
                            }
                        }
                        // Checked after each entry, so the walk ends as soon as the running total
                        // passes the cap.
                        if (unpacked > lim.maxUnpackedBytes) {
                            r.issues.add(new Issue(true, "(pack)", "zip bomb: unpacks past " + (lim.maxUnpackedBytes >> 20) + "MB"));
                            return r;
                        }
                    }
                }
            } catch (Throwable t) {
                // A pack that cannot be read is recorded as an error. Caught as Throwable so errors
                // raised while reading a hostile archive end up in the report too.
                r.error = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            }
        } finally {
            // tmp stays null if the temp file was never created, and a failed delete is ignored so
            // it cannot replace the report.
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
        return r;
    }

    /** Rebuilds the pack with bad paths dropped and font hinting stripped. Returns null when a font's
     *  hinting cannot be stripped. */
    public static byte[] clean(byte[] zip, Limits lim, List<String> log) throws IOException {
        // Unlike scan, the bounds here are enforced by throwing IOException. An unstrippable font
        // makes the result null, and log gets one line per dropped or changed entry.
        Path tmp = Files.createTempFile("botchedguard-pack", ".zip");
        try {
            Files.write(tmp, zip);
            // Sized from the input to limit regrowth while the new zip is written.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(zip.length);
            try (ZipFile zf = new ZipFile(tmp.toFile());
                 ZipOutputStream zo = new ZipOutputStream(bo)) {
                Enumeration<? extends ZipEntry> en = zf.entries();
                int count = 0;
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    // Enforce the same entry-count bound as scan().
                    if (++count > lim.maxEntries) throw new IOException("too many files");
                    String n = e.getName();
                    if (badPath(n)) {
                        log.add("dropped " + n);
                        continue;
                    }
                    // A fresh entry carries only the name and modified time, so ZipOutputStream
                    // computes size and CRC for data that stripping may have changed.
                    ZipEntry ne = new ZipEntry(n);
                    if (e.getLastModifiedTime() != null) ne.setLastModifiedTime(e.getLastModifiedTime());
                    zo.putNextEntry(ne);
                    if (!e.isDirectory()) {
                        try (InputStream in = zf.getInputStream(e)) {
                            // Every file entry, fonts included, is held whole in memory up to
                            // maxEntryBytes.
                            byte[] data = read(in, lim.maxEntryBytes);
                            if (data == null) throw new IOException(n + " is too big");
                            // Only the content decides whether an entry is a font here; names are
                            // not consulted.
                            if (FontScan.looksLikeFont(data)) {
                                FontScan.Result fr = FontScan.scan(data);
                                // Only TrueType-outline fonts are stripped; CFF (OTTO) fonts are left as they are.
                                boolean cff = data[0] == 'O' && data[1] == 'T';
                                if (fr.hinted && !cff) {
                                    // The stripped bytes are scanned again, and a pack whose
                                    // hinting survives stripping is not returned.
                                    byte[] s = FontScan.strip(data);
                                    if (s == null) return null;
                                    FontScan.Result after = FontScan.scan(s);
                                    if (after.hinted) return null;
                                    log.add("removed hinting from " + n + " (" + fr.details + ")");
                                    data = s;
                                }
                            }
                            zo.write(data);
                        }
                    }
                    // Directory entries are opened and closed with no data written.
                    zo.closeEntry();
                }
            }
            // Read after the try block, once closing the ZipOutputStream has written the zip's
            // central directory; bytes taken inside it would be an incomplete archive.
            return bo.toByteArray();
        } finally {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
            }
        }
    }
}
