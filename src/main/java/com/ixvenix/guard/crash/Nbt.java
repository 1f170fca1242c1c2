/*
 * Reads and writes the binary NBT format as plain Java collections, so player files can be
 * inspected and their items rebuilt. readGz wraps the input in gzip and then in Capped. Reader
 * walks the tags recursively, charging one shared budget for every byte read and for an estimate
 * of each object built, and it stops at MAX_DEPTH. writeGz is the inverse and picks each tag id
 * from the Java class of the value. size predicts payload length without writing, and itemBytes
 * re-encodes one item compound for the server's item reader.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.util.ItemBytes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.inventory.ItemStack;

/**
 * Binary NBT (big-endian, gzipped files) as plain Java values: Byte, Short, Integer, Long, Float,
 * Double, byte[], String, {@link ListTag}, Map (compound), int[], long[]. Reading is bounded
 * (nesting depth, decompressed bytes plus the objects they become, allocation as data
 * actually arrives), since player files can hold whatever a book ban put there.
 */
final class Nbt {

    /**
     * Compounds and lists check this limit; each nested level adds one to the depth.
     */
    private static final int MAX_DEPTH = 512;
    /**
     * 512 << 20 is 536,870,912 bytes. One read's decompressed bytes and object charges share this
     * budget, and raw also refuses any single array above it.
     */
    private static final long MAX_BYTES = 512L << 20;

    private Nbt() {}

    /** A file's root compound and its name. */
    static final class Root {
        final String name;
        final Map<String, Object> tag;

        Root(String name, Map<String, Object> tag) {
            this.name = name;
            this.tag = tag;
        }
    }

    /** A list remembers its element type, so an empty list is written back as it was read. */
    static final class ListTag extends ArrayList<Object> {
        /**
         * The element tag id as read. write uses it only for an empty list; a non-empty list takes
         * the id of its first element.
         */
        byte type;
    }

    static Root readGz(InputStream in) throws IOException {
        // Capped sits above the gzip stream, so it counts inflated bytes; a small file that
        // inflates past the cap fails while it is being read.
        Reader r = new Reader(new Capped(new GZIPInputStream(in)));
        // Tag id 10 is a compound. The root must be one, followed by its name in writeUTF form and
        // then the compound body at depth 0.
        if (r.d.readByte() != 10) throw new IOException("root is not a compound");
        String name = r.d.readUTF();
        return new Root(name, r.compound(0));
    }

    static void writeGz(OutputStream out, String name, Map<?, ?> tag) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream d = new DataOutputStream(gz);
        d.writeByte(10);
        // A null name is written as an empty one.
        d.writeUTF(name == null ? "" : name);
        write(d, tag);
        d.flush();
        // finish writes the gzip trailer without closing out, so the caller still owns and closes
        // the stream.
        gz.finish();
    }

    /** Encoded size of a value's payload in bytes, without encoding it. */
    static long size(Object v) {
        // Counts the value without its own tag id. A list adds 5 for its element id and count, and
        // a compound adds 1 for its end tag plus 3 per entry for the tag id and key length.
        // Example: {"a": (short)7} gives 1 + 3 + 1 + 2 = 7. Unknown classes count 0.
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer || v instanceof Float) return 4;
        if (v instanceof Long || v instanceof Double) return 8;
        if (v instanceof byte[] b) return 4 + b.length;
        if (v instanceof int[] a) return 4 + 4L * a.length;
        if (v instanceof long[] a) return 4 + 8L * a.length;
        if (v instanceof String s) return 2 + utf(s);
        if (v instanceof List<?> l) {
            long n = 5;
            for (Object o : l) n += size(o);
            return n;
        }
        if (v instanceof Map<?, ?> m) {
            long n = 1;
            for (Map.Entry<?, ?> e : m.entrySet()) n += 3 + utf(String.valueOf(e.getKey())) + size(e.getValue());
            return n;
        }
        return 0;
    }

    /**
     * One item of a player file, in the form the quarantine stores (util.ItemBytes). The compound
     * goes through the server's own item reader (gzipped NBT with its DataVersion, so it is
     * upgraded like a saved item).
     */
    static byte[] itemBytes(Map<?, ?> item, int dataVersion) throws IOException {
        // The copy leaves the caller's compound unchanged: it keeps its Slot and gains no
        // DataVersion.
        Map<Object, Object> m = new LinkedHashMap<>(item);
        // Slot is dropped from the copy, so only the item itself goes to the deserializer.
        m.remove("Slot");
        m.put("DataVersion", dataVersion);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        writeGz(bo, "", m);
        return ItemBytes.one(ItemStack.deserializeBytes(bo.toByteArray()));
    }

    // ---- reading ----

    /**
     * Reads values off a capped stream. Every value also charges the cap for the objects it
     * becomes, so millions of tiny tags cannot turn a small input into a huge heap.
     */
    private static final class Reader {
        private final Capped cap;
        private final DataInputStream d;

        Reader(Capped cap) {
            this.cap = cap;
            this.d = new DataInputStream(cap);
        }

        /**
         * Reads name and value pairs until tag id 0. Each compound charges 64, and each key
         * charges 96 plus 2 per char, on top of the raw bytes the cap already counts. A repeated
         * key replaces the earlier value but keeps the first key's position in the LinkedHashMap.
         */
        Map<String, Object> compound(int depth) throws IOException {
            if (depth > MAX_DEPTH) throw new IOException("nested deeper than " + MAX_DEPTH);
            cap.charge(64);
            Map<String, Object> m = new LinkedHashMap<>();
            for (byte t; (t = d.readByte()) != 0; ) {
                String k = d.readUTF();
                cap.charge(96 + 2L * k.length());
                m.put(k, value(t, depth + 1));
            }
            return m;
        }

        Object value(byte t, int depth) throws IOException {
            // Every value pays 16 before it is read. A byte tag therefore costs at least 17
            // against the cap, besides its key.
            cap.charge(16);
            switch (t) {
                case 1: return d.readByte();
                case 2: return d.readShort();
                case 3: return d.readInt();
                case 4: return d.readLong();
                case 5: return d.readFloat();
                case 6: return d.readDouble();
                case 7: return raw(len(), 1);
                case 8: {
                    String str = d.readUTF();
                    cap.charge(40 + 2L * str.length());
                    return str;
                }
                case 9: {
                    // Lists nest without going through compound, so they check depth here; a list
                    // of lists adds one per level.
                    if (depth > MAX_DEPTH) throw new IOException("nested deeper than " + MAX_DEPTH);
                    ListTag l = new ListTag();
                    l.type = d.readByte();
                    int n = len();
                    // An empty list may carry element id 0; a non-empty one may not, since id 0
                    // has no value to read.
                    if (n > 0 && l.type == 0) throw new IOException("list of end tags");
                    // Elements are added one at a time with no up-front allocation, so a huge
                    // declared count fails at end of stream or at the cap.
                    for (int i = 0; i < n; i++) l.add(value(l.type, depth + 1));
                    return l;
                }
                // depth is passed on unchanged because the caller already added one for this
                // value.
                case 10: return compound(depth);
                case 11: {
                    byte[] b = raw(len(), 4);
                    // raw returned exactly n * 4 bytes. ByteBuffer is big-endian by default, which
                    // matches the format.
                    int[] a = new int[b.length / 4];
                    ByteBuffer.wrap(b).asIntBuffer().get(a);
                    return a;
                }
                case 12: {
                    byte[] b = raw(len(), 8);
                    long[] a = new long[b.length / 8];
                    ByteBuffer.wrap(b).asLongBuffer().get(a);
                    return a;
                }
                default: throw new IOException("unknown tag type " + t);
            }
        }

        private int len() throws IOException {
            int n = d.readInt();
            // readInt is signed, so a length with the high bit set shows up here as negative.
            if (n < 0) throw new IOException("negative length " + n);
            return n;
        }

        /** n elements of w bytes, read in chunks so a lying length costs no more than the data sent. */
        private byte[] raw(int n, int w) throws IOException {
            // The product is computed in long, so even Integer.MAX_VALUE * 8 cannot overflow.
            // Example: a long array that claims 100,000,000 elements is 800,000,000 bytes, above
            // 536,870,912, and is refused before anything is read.
            long total = (long) n * w;
            if (total > MAX_BYTES) throw new IOException("array of " + total + " bytes");
            // The initial capacity and the buffer are at most 64 KiB, and out grows only as bytes
            // arrive. A claimed length longer than the stream ends in EOFException from readFully.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(total, 65536));
            byte[] buf = new byte[(int) Math.min(total, 65536)];
            for (long left = total; left > 0; ) {
                int c = (int) Math.min(left, buf.length);
                d.readFully(buf, 0, c);
                out.write(buf, 0, c);
                left -= c;
            }
            return out.toByteArray();
        }
    }

    /** Counts decompressed bytes and object charges against one cap (also stops a gzip bomb). */
    private static final class Capped extends FilterInputStream {
        /**
         * One budget for the whole read, counting down from MAX_BYTES.
         */
        private long left = MAX_BYTES;

        Capped(InputStream in) {
            super(in);
        }

        void charge(long n) throws IOException {
            // Subtracts first and then tests, so the charge that crosses the line throws. left
            // stays negative afterwards, so every later charge throws too.
            if ((left -= n) < 0) throw new IOException("more than " + (MAX_BYTES >> 20) + " MB of data");
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // -1 means end of stream and is not charged.
            if (b >= 0) charge(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Only bytes actually delivered are charged; -1 and 0 cost nothing.
            if (n > 0) charge(n);
            return n;
        }
    }

    // ---- writing ----

    private static byte type(Object v) {
        // Tag ids mirror the switch in Reader.value; any other class throws
        // IllegalArgumentException.
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof byte[]) return 7;
        if (v instanceof String) return 8;
        if (v instanceof List) return 9;
        if (v instanceof Map) return 10;
        if (v instanceof int[]) return 11;
        if (v instanceof long[]) return 12;
        throw new IllegalArgumentException("not an NBT value: " + v.getClass().getName());
    }

    private static void write(DataOutputStream d, Object v) throws IOException {
        if (v instanceof Byte b) d.writeByte(b);
        else if (v instanceof Short s) d.writeShort(s);
        else if (v instanceof Integer i) d.writeInt(i);
        else if (v instanceof Long l) d.writeLong(l);
        else if (v instanceof Float f) d.writeFloat(f);
        else if (v instanceof Double x) d.writeDouble(x);
        else if (v instanceof byte[] b) { d.writeInt(b.length); d.write(b); }
        else if (v instanceof String s) d.writeUTF(s);
        else if (v instanceof List<?> l) {
            // An empty list uses its remembered id if it is a ListTag and 0 otherwise. A non-empty
            // list is labelled with its first element's id, and each element is then written by
            // its own class.
            byte t = l.isEmpty() ? (l instanceof ListTag lt ? lt.type : 0) : type(l.get(0));
            d.writeByte(t);
            d.writeInt(l.size());
            for (Object o : l) write(d, o);
        } else if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Tag id, then key, then payload: the order that compound reads back.
                d.writeByte(type(e.getValue()));
                d.writeUTF(String.valueOf(e.getKey()));
                write(d, e.getValue());
            }
            // Tag id 0 ends the compound.
            d.writeByte(0);
        } else if (v instanceof int[] a) { d.writeInt(a.length); for (int x : a) d.writeInt(x); }
        else if (v instanceof long[] a) { d.writeInt(a.length); for (long x : a) d.writeLong(x); }
        else type(v);
    }

    /** Modified UTF-8 length, as writeUTF encodes it. */
    private static long utf(String s) {
        // Mirrors writeUTF. 0x01 to 0x7F take one byte, NUL up to 0x7FF take two, and the rest
        // take three, with each surrogate half counted alone. Example: "aé€" gives 1 + 2 + 3 = 6.
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
        }
        return n;
    }
}
