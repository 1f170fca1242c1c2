/*
 * Reads TrueType and OpenType data straight from a byte array to tell whether it carries hinting
 * code, and builds a copy without it. scan checks the signature with looksLikeFont, then sends
 * each face of a collection, or the single face, through scanFace. scanFace reads the table
 * directory via tables and decodes each glyph's instruction length from loca and glyf. Any
 * structural problem marks a result as both hinted and malformed. strip accepts only a single
 * TrueType face, drops the hinting tables, rewrites each glyph through cleanGlyph into a new
 * long-format loca and glyf, and clears program limits in maxp. It then hands the tables to build,
 * which lays out a new directory and sets the checksums.
 */
package com.ixvenix.guard.crash.pack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds hinting inside a font. Hinting is tiny programs stored in the font that run when a
 * glyph is drawn. The table directory and glyph data are read here directly, without handing
 * the font to a font library.
 */
public final class FontScan {

    private FontScan() {}

    /** What we found. */
    public static final class Result {

        /** Whether the bytes look like a font at all. */
        public final boolean font;
        /** Whether the font carries hinting or is malformed. */
        public final boolean hinted;
        /** Whether the font is structurally malformed (a corrupt directory or out-of-bounds table). */
        public final boolean malformed;
        /** Short description of what we found. */
        public final String details;

        /**
         * Apart from notFont, every caller that passes malformed as true also passes hinted as
         * true, so a check of hinted alone also rejects broken fonts.
         */
        Result(boolean font, boolean hinted, boolean malformed, String details) {
            this.font = font;
            this.hinted = hinted;
            this.malformed = malformed;
            this.details = details;
        }

        static Result notFont() {
            return new Result(false, false, false, "not a font");
        }
    }

    /**
     * One directory record as stored in the file: offset counts from the start of the whole array,
     * not the face, and nothing is range-checked here; inside does that.
     */
    private static final class Table {
        final String tag;
        final int offset;
        final int length;

        Table(String tag, int offset, int length) {
            this.tag = tag;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Checks the length and the signature in the first four bytes, with no parsing.
     */
    public static boolean looksLikeFont(byte[] data) {
        // Twelve bytes covers a face's offset-table header, or a collection's tag, version and
        // face count.
        if (data == null || data.length < 12) {
            return false;
        }
        int tag = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
                | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        // "\0\1\0\0" | "true" | "OTTO" | "ttcf"
        return tag == 0x00010000 || tag == 0x74727565 || tag == 0x4F54544F || tag == 0x74746366;
    }

    /** Scans the font for hinting. A structural failure counts as a problem. */
    public static Result scan(byte[] data) {
        if (!looksLikeFont(data)) {
            return Result.notFont();
        }
        try {
            // ByteBuffer.wrap is big-endian by default, like the font format, and absolute gets
            // past the end throw IndexOutOfBoundsException, which the catch below turns into a
            // malformed result.
            ByteBuffer buf = ByteBuffer.wrap(data);
            int tag = buf.getInt(0);
            if (tag == 0x74746366) {
                // The face count sits at byte 8; the bound keeps every offset inside the array,
                // e.g. n = 3 needs 12 + 12 = 24 bytes, and 256 caps the work per file.
                int n = buf.getInt(8);
                if (n <= 0 || n > 256 || 12 + (long) n * 4 > data.length) {
                    return new Result(true, true, true, "font collection with a bad face count (" + n + ")");
                }
                boolean hinted = false;
                boolean bad = false;
                StringBuilder details = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    // A face whose directory fails to parse throws out of this loop, so the whole
                    // collection is reported as unreadable rather than face by face.
                    int off = buf.getInt(12 + i * 4);
                    Result face = scanFace(data, off);
                    hinted |= face.hinted;
                    bad |= face.malformed;
                    if (face.hinted || face.malformed) {
                        details.append("face ").append(i).append(": ").append(face.details).append("; ");
                    }
                }
                return new Result(true, hinted, bad,
                        details.length() == 0 ? "collection, no hinting" : details.toString());
            }
            return scanFace(data, 0);
        } catch (RuntimeException ex) {
            // The font could not be read.
            return new Result(true, true, true, "font could not be read (" + ex.getClass().getSimpleName() + ")");
        }
    }

    /**
     * The table count is at base + 4 and 16-byte records start at base + 12, each holding tag,
     * checksum, offset and length; base 0 with 3 tables needs 60 bytes. A failed check throws
     * IllegalStateException, which scan and strip catch. A repeated tag keeps the later record's
     * values.
     */
    private static Map<String, Table> tables(byte[] data, int base) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        int num = buf.getShort(base + 4) & 0xffff;
        if (num == 0 || num > 512 || base + 12L + (long) num * 16 > data.length) {
            throw new IllegalStateException("bad table count " + num);
        }
        Map<String, Table> t = new LinkedHashMap<>();
        for (int i = 0; i < num; i++) {
            int pos = base + 12 + i * 16;
            // ISO-8859-1 maps each byte to one char, so the tag stays exactly four chars,
            // including the space in "cvt ".
            String tag = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int off = buf.getInt(pos + 8);
            int len = buf.getInt(pos + 12);
            t.put(tag, new Table(tag, off, len));
        }
        return t;
    }

    private static boolean inside(byte[] data, Table t) {
        // Widening to long stops offset + length from overflowing int and slipping past the check;
        // a missing table is never inside.
        return t != null && t.offset >= 0 && t.length >= 0 && (long) t.offset + t.length <= data.length;
    }

    private static Result scanFace(byte[] data, int base) {
        if (base < 0 || base + 12 > data.length) {
            return new Result(true, true, true, "face offset outside the file");
        }
        Map<String, Table> t = tables(data, base);
        List<String> why = new ArrayList<>();
        boolean bad = false;
        // Every directory entry is checked, not only the tables read below.
        for (Table table : t.values()) {
            if (!inside(data, table)) {
                bad = true;
                why.add("table " + table.tag.trim() + " points outside the file");
            }
        }
        // A nonempty fpgm, prep or cvt table counts as hinting; trim turns "cvt " into "cvt" for
        // the message.
        for (String prog : new String[] {"fpgm", "prep", "cvt "}) {
            Table table = t.get(prog);
            if (table != null && table.length > 0) {
                why.add(prog.trim() + " " + table.length + " bytes");
            }
        }
        Table glyf = t.get("glyf");
        Table loca = t.get("loca");
        Table head = t.get("head");
        Table maxp = t.get("maxp");
        int glyphsWithCode = 0;
        // Glyph code is examined only when all four tables exist and lie within the array;
        // otherwise only the table checks above decide.
        if (glyf != null && loca != null && head != null && maxp != null
                && inside(data, glyf) && inside(data, loca) && inside(data, head) && inside(data, maxp)) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            // Byte 50 of head is the loca format: zero means 16-bit halved offsets, anything else
            // 32-bit offsets.
            boolean longLoca = buf.getShort(head.offset + 50) != 0;
            int n = buf.getShort(maxp.offset + 4) & 0xffff;
            for (int g = 0; g < n; g++) {
                long start;
                long end;
                if (longLoca) {
                    // Glyph g needs entries g and g + 1, so loca must hold (g + 2) * 4 bytes; for
                    // g = 9 that is 44.
                    if ((g + 2) * 4L > loca.length) {
                        bad = true;
                        why.add("loca too short");
                        break;
                    }
                    start = buf.getInt(loca.offset + g * 4) & 0xffffffffL;
                    end = buf.getInt(loca.offset + g * 4 + 4) & 0xffffffffL;
                } else {
                    if ((g + 2) * 2L > loca.length) {
                        bad = true;
                        why.add("loca too short");
                        break;
                    }
                    // Short entries store half the offset, so a stored 0x0100 means byte 512 of
                    // glyf.
                    start = (buf.getShort(loca.offset + g * 2) & 0xffff) * 2L;
                    end = (buf.getShort(loca.offset + g * 2 + 2) & 0xffff) * 2L;
                }
                // Equal offsets mean an empty glyph with no code; a decreasing pair is skipped the
                // same way.
                if (end <= start) {
                    continue;
                }
                // Since start is below end, this keeps the whole glyph inside glyf, so the int
                // casts below are in range.
                if (end > glyf.length) {
                    bad = true;
                    why.add("glyph " + g + " outside glyf");
                    break;
                }
                int ins = instructionLength(buf, glyf.offset + (int) start, (int) (end - start));
                // The first broken glyph ends the loop; later glyphs are neither counted nor
                // checked.
                if (ins < 0) {
                    bad = true;
                    why.add("glyph " + g + " is broken");
                    break;
                }
                if (ins > 0) {
                    glyphsWithCode++;
                }
            }
        }
        if (glyphsWithCode > 0) {
            why.add(glyphsWithCode + " glyph(s) with instructions");
        }
        // Hinting is read back from the messages by prefix, so the fpgm, prep, cvt and instruction
        // messages must keep their wording; messages about bad tables, loca or glyphs do not
        // match.
        boolean hinted = why.stream().anyMatch(s -> s.startsWith("fpgm") || s.startsWith("prep")
                || s.startsWith("cvt") || s.contains("with instructions"));
        return new Result(true, hinted || bad, bad, why.isEmpty() ? "no hinting" : String.join(", ", why));
    }

    /** Returns the instruction count, or -1 if the glyph is broken. */
    private static int instructionLength(ByteBuffer buf, int p, int len) {
        // Every glyph starts with a 10-byte header, the contour count then the bounding box, so a
        // nonempty glyph shorter than that is broken.
        if (len < 10) {
            return len == 0 ? 0 : -1;
        }
        int end = p + len;
        short contours = buf.getShort(p);
        // A simple glyph has one end-point short per contour after the header, then the code
        // length; with 3 contours the length sits at p + 16.
        if (contours >= 0) {
            int q = p + 10 + contours * 2;
            if (q + 2 > end) {
                return -1;
            }
            int n = buf.getShort(q) & 0xffff;
            return (q + 2 + n > end) ? -1 : n;
        }
        // A composite is a chain of records: 2-byte flags, 2-byte glyph index, 4 argument bytes if
        // bit 0x1 is set or else 2, then a 2, 4 or 8 byte scale chosen by bits 0x8, 0x40 and 0x80.
        int q = p + 10;
        int flags;
        do {
            if (q + 4 > end) {
                return -1;
            }
            flags = buf.getShort(q) & 0xffff;
            q += 4 + ((flags & 0x1) != 0 ? 4 : 2);
            if ((flags & 0x8) != 0) {
                q += 2;
            } else if ((flags & 0x40) != 0) {
                q += 4;
            } else if ((flags & 0x80) != 0) {
                q += 8;
            }
        } while ((flags & 0x20) != 0);
        // The loop stops at the first record without bit 0x20; bit 0x100 on that last record says
        // code follows.
        if ((flags & 0x100) == 0) {
            return 0;
        }
        if (q + 2 > end) {
            return -1;
        }
        int n = buf.getShort(q) & 0xffff;
        // A composite flagged as having code counts as coded even with a zero length.
        return (q + 2 + n > end) ? -1 : Math.max(n, 1);
    }

    /**
     * Rebuilds the font without its hinting tables and glyph instructions. Returns null if it can
     * not be rebuilt.
     */
    public static byte[] strip(byte[] data) {
        if (!looksLikeFont(data)) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        int sfnt = in.getInt(0);
        // Only single TrueType faces are rebuilt.
        if (sfnt != 0x00010000 && sfnt != 0x74727565) {
            return null;
        }
        Map<String, Table> t;
        // A directory that fails to parse yields null instead of an exception, and so does any
        // table outside the array, since the copies below need every range valid.
        try {
            t = tables(data, 0);
        } catch (RuntimeException ex) {
            return null;
        }
        for (Table table : t.values()) {
            if (!inside(data, table)) {
                return null;
            }
        }
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Table table : t.values()) {
            // Besides the three program tables, hdmx, LTSH, VDMX and DSIG are dropped; all other
            // tables are copied in directory order.
            if (table.tag.equals("fpgm") || table.tag.equals("prep") || table.tag.equals("cvt ")
                    || table.tag.equals("hdmx") || table.tag.equals("LTSH")
                    || table.tag.equals("VDMX") || table.tag.equals("DSIG")) {
                continue;
            }
            byte[] tableData = new byte[table.length];
            System.arraycopy(data, table.offset, tableData, 0, table.length);
            out.put(table.tag, tableData);
        }
        byte[] head = out.get("head");
        byte[] maxp = out.get("maxp");
        byte[] glyf = out.get("glyf");
        byte[] loca = out.get("loca");
        // head must reach byte 50 and maxp byte 4 for the reads below.
        if (head == null || head.length < 54 || maxp == null || maxp.length < 6) {
            return null;
        }
        // If either table is missing, glyph data is kept as copied and only maxp and head are
        // edited.
        if (glyf != null && loca != null) {
            ByteBuffer headBuf = ByteBuffer.wrap(head);
            ByteBuffer locaBuf = ByteBuffer.wrap(loca);
            ByteBuffer glyfBuf = ByteBuffer.wrap(glyf);
            boolean longLoca = headBuf.getShort(50) != 0;
            int n = ByteBuffer.wrap(maxp).getShort(4) & 0xffff;
            ByteArrayOutputStream newGlyf = new ByteArrayOutputStream(glyf.length);
            // The new loca is always long format, with n + 1 entries so the last glyph's end is
            // stored.
            ByteBuffer newLoca = ByteBuffer.allocate((n + 1) * 4);
            for (int g = 0; g < n; g++) {
                long start;
                long end;
                if (longLoca) {
                    if ((g + 2) * 4L > loca.length) {
                        return null;
                    }
                    start = locaBuf.getInt(g * 4) & 0xffffffffL;
                    end = locaBuf.getInt(g * 4 + 4) & 0xffffffffL;
                } else {
                    if ((g + 2) * 2L > loca.length) {
                        return null;
                    }
                    start = (locaBuf.getShort(g * 2) & 0xffff) * 2L;
                    end = (locaBuf.getShort(g * 2 + 2) & 0xffff) * 2L;
                }
                // Each entry is the current output size, so an empty glyph gets the next glyph's
                // offset and thus zero length.
                newLoca.putInt(g * 4, newGlyf.size());
                if (end <= start) {
                    continue;
                }
                if (end > glyf.length) {
                    return null;
                }
                byte[] glyph = cleanGlyph(glyfBuf, (int) start, (int) (end - start));
                if (glyph == null) {
                    return null;
                }
                newGlyf.write(glyph, 0, glyph.length);
                // Pads each glyph to 4 bytes; a 25-byte glyph gets three zeros.
                while (newGlyf.size() % 4 != 0) {
                    newGlyf.write(0);
                }
            }
            newLoca.putInt(n * 4, newGlyf.size());
            out.put("glyf", newGlyf.toByteArray());
            out.put("loca", newLoca.array());
            ByteBuffer.wrap(head).putShort(50, (short) 1); // now a long table
        }
        // Only a version 1.0 maxp of at least 32 bytes holds the limits at bytes 14 to 26; this
        // also clears function and instruction definitions, stack depth and the largest code size.
        if (maxp.length >= 32 && ByteBuffer.wrap(maxp).getInt(0) == 0x00010000) {
            ByteBuffer maxpBuf = ByteBuffer.wrap(maxp);
            maxpBuf.putShort(14, (short) 1);   // no twilight zone
            maxpBuf.putShort(16, (short) 0);
            maxpBuf.putShort(18, (short) 0);   // no storage
            maxpBuf.putShort(20, (short) 0);
            maxpBuf.putShort(22, (short) 0);
            maxpBuf.putShort(24, (short) 0);
            maxpBuf.putShort(26, (short) 0);
        }
        ByteBuffer.wrap(head).putInt(8, 0); // checksum adjustment, recomputed in build

        // head, glyf and loca were edited through ByteBuffer.wrap, which shares the arrays stored
        // in out, so build sees every change.
        return build(sfnt, out);
    }

    /**
     * Returns a copy of one glyph with its code removed, or null if the glyph is shorter than its
     * header or its records run past len.
     */
    private static byte[] cleanGlyph(ByteBuffer glyfBuf, int p, int len) {
        if (len < 10) {
            return null;
        }
        short contours = glyfBuf.getShort(p);
        byte[] src = new byte[len];
        for (int i = 0; i < len; i++) {
            src[i] = glyfBuf.get(p + i);
        }
        // With 2 contours q is 14; a 30-byte glyph with 5 code bytes becomes 25 bytes, its count
        // zeroed and the last 9 bytes moved up to offset 16.
        if (contours >= 0) {
            int q = 10 + contours * 2;
            if (q + 2 > len) {
                return null;
            }
            int n = ((src[q] & 0xff) << 8) | (src[q + 1] & 0xff);
            if (q + 2 + n > len) {
                return null;
            }
            byte[] out = new byte[len - n];
            System.arraycopy(src, 0, out, 0, q);
            out[q] = 0;
            out[q + 1] = 0;
            System.arraycopy(src, q + 2 + n, out, q + 2, len - q - 2 - n);
            return out;
        }
        // Records are walked as in instructionLength, remembering where the last record's flags
        // sit.
        int q = 10;
        int flagsAt;
        int flags;
        do {
            if (q + 4 > len) {
                return null;
            }
            flagsAt = q;
            flags = ((src[q] & 0xff) << 8) | (src[q + 1] & 0xff);
            q += 4 + ((flags & 0x1) != 0 ? 4 : 2);
            if ((flags & 0x8) != 0) {
                q += 2;
            } else if ((flags & 0x40) != 0) {
                q += 4;
            } else if ((flags & 0x80) != 0) {
                q += 8;
            }
        } while ((flags & 0x20) != 0);
        // The copy ends after the last record, dropping any code that followed.
        if (q > len) {
            return null;
        }
        byte[] out = new byte[q];
        System.arraycopy(src, 0, out, 0, q);
        // Clearing bit 0x100 matches the truncated copy, which no longer holds code.
        int f = flags & ~0x100;
        out[flagsAt] = (byte) (f >> 8);
        out[flagsAt + 1] = (byte) f;
        return out;
    }

    /**
     * Sums big-endian 32-bit words modulo 2^32, zero-padding the tail; a 5-byte array is read as
     * two words.
     */
    private static long checksum(byte[] data) {
        long sum = 0;
        int n = (data.length + 3) / 4;
        for (int i = 0; i < n; i++) {
            long word = 0;
            for (int k = 0; k < 4; k++) {
                int j = i * 4 + k;
                word = (word << 8) | (j < data.length ? data[j] & 0xff : 0);
            }
            sum = (sum + word) & 0xffffffffL;
        }
        return sum;
    }

    /**
     * Writes the header, one 16-byte directory record per table in sorted tag order, then each
     * table padded to 4 bytes at the offset its record gives.
     */
    private static byte[] build(int sfnt, Map<String, byte[]> tables) {
        List<String> tags = new ArrayList<>(tables.keySet());
        tags.sort(null);
        int num = tags.size();
        int entrySelector = 0;
        // entrySelector is the largest exponent with 2^e not above num; for 10 tables it is 3,
        // searchRange 128 and the last header field 160 - 128 = 32.
        while ((1 << (entrySelector + 1)) <= num) {
            entrySelector++;
        }
        int searchRange = (1 << entrySelector) * 16;
        int size = 12 + num * 16;
        for (String tagName : tags) {
            size += (tables.get(tagName).length + 3) & ~3;
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        out.putInt(sfnt).putShort((short) num).putShort((short) searchRange)
                .putShort((short) entrySelector).putShort((short) (num * 16 - searchRange));
        int off = 12 + num * 16;
        int headOff = -1;
        for (String tagName : tags) {
            byte[] tableData = tables.get(tagName);
            out.put(tagName.getBytes(StandardCharsets.ISO_8859_1));
            // The checksum is taken from unpadded data; zero padding in checksum gives the same
            // sum as the padded bytes written later.
            out.putInt((int) checksum(tableData)).putInt(off).putInt(tableData.length);
            if (tagName.equals("head")) {
                headOff = off;
            }
            off += (tableData.length + 3) & ~3;
        }
        // Same sorted order as the first pass, so tables land at the offsets already written.
        for (String tagName : tags) {
            byte[] tableData = tables.get(tagName);
            out.put(tableData);
            for (int i = tableData.length; i % 4 != 0; i++) {
                out.put((byte) 0);
            }
        }
        byte[] all = out.array();
        if (headOff >= 0) {
            // With head's adjustment still zero, the file sum is subtracted from the sfnt format's
            // fixed constant and stored at byte 8 of head, so the finished file sums to that
            // constant.
            long adj = (0xB1B0AFBAL - checksum(all)) & 0xffffffffL;
            ByteBuffer.wrap(all).putInt(headOff + 8, (int) adj);
        }
        return all;
    }

}
