/*
 * Keeps a store of items removed by a crash check, one case per sequential hex id. Each case is a
 * YAML case file plus a gzipped side file of length-prefixed item blobs, with an optional player
 * file backup. add serialises items on the caller's thread and hands the disk work to the async
 * scheduler, while addRaw writes on the caller's thread. Both pass through save, which ends in the
 * synchronized write. Reads from info, items, markGiven and recent all go through load, which
 * substitutes placeholder headers when a case file will not parse.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.util.ItemBytes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class Quarantine {
    /**
     * Used for the data folder, the logger and as the owner of async tasks.
     */
    private final BotchedGuard plugin;
    private final File dir;

    /**
     * Immutable snapshot of one case's headers as built by info. Equality and hash cover all eight
     * fields, and equals only matches objects of exactly the same class.
     */
    public static final class Entry {
        public Entry(String id, long time, String where, String player, String reason, int count, long bytes, boolean given) {
            this.id = id;
            this.time = time;
            this.where = where;
            this.player = player;
            this.reason = reason;
            this.count = count;
            this.bytes = bytes;
            this.given = given;
        }

        private final String id;
        private final long time;
        private final String where;
        private final String player;
        private final String reason;
        private final int count;
        /**
         * Sum of ItemSize estimates from add, or the caller's own figure in addRaw, not the size
         * of the items file.
         */
        private final long bytes;
        private final boolean given;

        @Override
        public String toString() {
            return "Entry[id=" + id + ",time=" + time + ",where=" + where + ",player=" + player
                    + ",reason=" + reason + ",count=" + count + ",bytes=" + bytes + ",given=" + given + "]";
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(id);
            result = 31 * result + Long.hashCode(time);
            result = 31 * result + Objects.hashCode(where);
            result = 31 * result + Objects.hashCode(player);
            result = 31 * result + Objects.hashCode(reason);
            result = 31 * result + count;
            result = 31 * result + Long.hashCode(bytes);
            result = 31 * result + (given ? 1 : 0);
            return result;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || o.getClass() != getClass()) return false;
            Entry other = (Entry) o;
            return Objects.equals(id, other.id) && time == other.time && Objects.equals(where, other.where)
                    && Objects.equals(player, other.player) && Objects.equals(reason, other.reason)
                    && count == other.count && bytes == other.bytes && given == other.given;
        }

        public String id() { return id; }
        public long time() { return time; }
        public String where() { return where; }
        public String player() { return player; }
        public String reason() { return reason; }
        public int count() { return count; }
        public long bytes() { return bytes; }
        public boolean given() { return given; }
    }

    /** Sequential ids. The counter starts at the highest id already on disk. */
    private final AtomicInteger counter = new AtomicInteger();

    public Quarantine(BotchedGuard plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "quarantine");
        dir.mkdirs();
        // Only names of the form Q, upper-case hex, .yml are counted. For Q01A.yml the substring
        // from index 1 to length minus 4 is 01A, which parses as 26, so the next id will be Q01B.
        File[] cases = dir.listFiles((d, n) -> n.matches("Q[0-9A-F]+\\.yml"));
        // If the folder could not be made or read, listFiles gives null and the counter stays at
        // zero.
        if (cases != null) {
            for (File l : cases) {
                // A hex run too large for an int throws NumberFormatException, and that file is
                // left out of the maximum.
                try { counter.set(Math.max(counter.get(),
                        Integer.parseInt(l.getName().substring(1, l.getName().length() - 4), 16))); }
                catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * Stores a set of removed items against a case and returns the case id.
     * The items themselves are serialised on this thread, the files are written
     * on the async thread.
     */
    public String add(Location at, String playerName, UUID uuid, String reason, List<ItemStack> items) {
        // Incrementing before formatting makes the first id in an empty folder Q001. %03X pads to
        // at least three digits, so 4096 becomes Q1000 and ids only grow in length, which the
        // sorts in ids and recent rely on.
        String id = String.format(Locale.ROOT, "Q%03X", counter.incrementAndGet());
        // Block coordinates as world x y z, or unknown when the location or its world is null.
        String where = at != null && at.getWorld() != null
                ? at.getWorld().getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                : "unknown";
        // Serialise each item alone, on this thread, while the stacks are still
        // safe to read. Empty slots and air are skipped.
        long bytes = 0;
        // One blob per kept item, so the stored count is raw.size(), which can be smaller than
        // items.size().
        List<byte[]> raw = new ArrayList<>();
        for (ItemStack i : items) {
            if (i == null || M.isAir(i.getType())) continue;
            raw.add(ItemBytes.one(i));
            bytes += ItemSize.estimate(i);
        }
        // Final copies for the lambda; the time is taken here so the case records when the items
        // were removed, not when the async write ran.
        final long total = bytes;
        final long now = System.currentTimeMillis();
        // The id is returned before the files exist, so info or items called with it at once can
        // return null.
        Sched.ASYNC.runNow(plugin, t -> save(id, now, where, playerName, uuid, reason, raw, total, null));
        return id;
    }

    /**
     * Stores already serialised items as a case, on the calling thread, with an
     * optional player file backup kept beside it. Uses the same sequential id
     * scheme as {@link #add}.
     */
    public String addRaw(String where, String playerName, UUID uuid, String reason,
                         List<byte[]> raw, long bytes, byte[] backup) {
        // incrementAndGet is atomic, so add and addRaw on different threads never hand out the
        // same id.
        String id = String.format(Locale.ROOT, "Q%03X", counter.incrementAndGet());
        save(id, System.currentTimeMillis(), where, playerName, uuid, reason, raw, bytes, backup);
        return id;
    }

    private void save(String id, long time, String where, String playerName, UUID uuid, String reason, List<byte[]> raw, long bytes, byte[] backup) {
        YamlConfiguration y = new YamlConfiguration();
        // The items go into a side file instead of the config: every item carries
        // its own length and is rebuilt on its own.
        y.options().header(String.join("\n", J.list(
                "BotchedGuard Quarantine. Items removed by a crash check. Give back with /bg quarantine give " + id,
                "The items are stored in " + id + ".items next to this file.")));
        y.set("id", id);
        y.set("time", time);
        y.set("where", where);
        // Null player name or uuid is stored as the text none.
        y.set("player", playerName == null ? "none" : playerName);
        y.set("uuid", uuid == null ? "none" : uuid.toString());
        y.set("reason", reason);
        y.set("count", raw.size());
        y.set("bytes", bytes);
        y.set("given", false);
        // The items, gzipped to a temp file that is then moved into place atomically.
        File itemsFile = new File(dir, id + ".items");
        File tmp = new File(dir, id + ".items.tmp");
        // Layout is a gzip stream holding an int item count and then, per item, an int length
        // followed by that many bytes; items reads it back in the same order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(tmp))))) {
            out.writeInt(raw.size());
            for (byte[] b : raw) { out.writeInt(b.length); out.write(b); }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save quarantine items for " + id + ": " + e.getMessage());
        }
        try {
            // ATOMIC_MOVE means readers see the whole new items file or none. Where the file
            // system cannot move atomically, Files.move throws and the failure is only logged.
            Files.move(tmp.toPath(), itemsFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save quarantine items for " + id + ": " + e.getMessage());
        }
        // Stored as a name only; items rebuilds the path from the id and does not read this key.
        y.set("items-file", itemsFile.getName());
        // The player file backup, if any, sits beside the case under the same id.
        if (backup != null) {
            try {
                // Written straight to its final name, and the key is set only when the write
                // succeeds.
                Files.write(new File(dir, id + "-playerdata.dat").toPath(), backup);
                y.set("playerdata-backup", id + "-playerdata.dat");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not back up player file for " + id + ": " + e.getMessage());
            }
        }
        // The case file is written last, so by the time a listing can see the .yml, the items file
        // has already been moved into place.
        write(id, y);
    }

    /** Replaces the case file whole, via a temp file moved into place. */
    private synchronized void write(String id, YamlConfiguration y) {
        try {
            File tmp = new File(dir, id + ".yml.tmp");
            y.save(tmp);
            Files.move(tmp.toPath(), new File(dir, id + ".yml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save quarantine " + id + ": " + e.getMessage());
        }
    }

    private YamlConfiguration load(String id) {
        // Upper-casing lets a lookup such as q01b find Q01B.yml.
        String key = id.toUpperCase(Locale.ROOT);
        File f = new File(dir, key + ".yml");
        // Null means no such case; every caller treats it as not found.
        if (!f.isFile()) return null;
        YamlConfiguration y = new YamlConfiguration();
        // Where the case file will not parse, fall back to placeholder headers so
        // the case can still be found in lists and its items file is still read.
        try {
            y.load(f);
        } catch (Exception ex) {
            // damagedWarned.add is true only the first time for a key. String.valueOf turns a null
            // message into null before only its first line is kept.
            if (damagedWarned.add(key)) plugin.getLogger().warning("Quarantine " + key + ".yml is damaged ("
                    + String.valueOf(ex.getMessage()).split("\n")[0]
                    + "). The items file is still used.");
            YamlConfiguration d = new YamlConfiguration();
            d.set("id", key);
            // The placeholder sets no count, bytes or given, so info reports 0, 0 and false for
            // such a case.
            d.set("time", f.lastModified());
            d.set("where", "unknown (case file damaged)");
            d.set("player", "unknown");
            d.set("reason", "case file damaged, items kept in " + key + ".items");
            return d;
        }
        return y;
    }

    /** Warn once per damaged case, without repeating itself on every load. */
    private final Set<String> damagedWarned = ConcurrentHashMap.newKeySet();

    public Entry info(String id) {
        YamlConfiguration y = load(id);
        if (y == null) return null;
        // Keys missing from the file read as null, 0 or false.
        return new Entry(y.getString("id"), y.getLong("time"), y.getString("where"), y.getString("player"),
                y.getString("reason"), y.getInt("count"), y.getLong("bytes"), y.getBoolean("given"));
    }

    public ItemStack[] items(String id) {
        YamlConfiguration y = load(id);
        if (y == null) return null;
        // Falls back to the upper-cased argument when the file has no id key.
        String key = y.getString("id", id.toUpperCase(Locale.ROOT));
        List<ItemStack> out = new ArrayList<>();
        // Each item on its own, so one damaged item is skipped and the rest
        // still come out. Items kept as a string in the config are read below.
        File f = new File(dir, key + ".items");
        if (f.isFile()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new GZIPInputStream(new FileInputStream(f))))) {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    int len = in.readInt();
                    // 256 << 20 is 268,435,456 bytes. A bad length throws out of the loop, so the
                    // rest of the file is dropped while items already rebuilt are kept.
                    if (len < 0 || len > 256 << 20) throw new IOException("bad item length " + len);
                    byte[] b = new byte[len];
                    in.readFully(b);
                    // Catching Throwable means one item that fails to rebuild is logged and
                    // skipped, and reading goes on.
                    try { out.add(ItemBytes.fromOne(b)); } catch (Throwable t) {
                        plugin.getLogger().warning("Quarantine " + key
                                + ": could not rebuild one item (" + t + ")");
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Quarantine " + key + ": could not read " + f.getName()
                        + " (" + e.getMessage() + ")");
            }
        }
        // A case may also hold its items inline as a string under items. Those are decoded and
        // appended after the side-file items, and a null result adds nothing.
        if (y.isString("items")) {
            ItemStack[] a = ItemBytes.decode(y.getString("items"));
            if (a != null) out.addAll(Arrays.asList(a));
        }
        // Empty when nothing could be read; null comes only from a missing case.
        return out.toArray(new ItemStack[0]);
    }

    public void markGiven(String id, String staff) {
        // An unknown id returns without change. A damaged case yields the placeholder, so the
        // rewrite stores those placeholder headers along with the given keys.
        YamlConfiguration y = load(id);
        if (y == null) return;
        y.set("given", true);
        y.set("given-to", staff);
        y.set("given-time", System.currentTimeMillis());
        String key = y.getString("id", id.toUpperCase(Locale.ROOT));
        // The write runs async, so info right after this call can still report given as false.
        Sched.ASYNC.runNow(plugin, t -> write(key, y));
    }

    /**
     * Case ids, newest first, read from the file names alone.
     */
    public List<String> ids(int max) {
        // Null when the folder is missing or unreadable, giving an empty list.
        File[] fs = dir.listFiles((d, n) -> n.matches("Q[0-9A-F]+\\.yml"));
        if (fs == null) return J.list();
        // Longer names sort first, so Q10000.yml is ahead of QFFFF.yml. Equal lengths compare as
        // strings descending, and since A to F sort after the digits, Q00A comes ahead of Q009.
        Arrays.sort(fs, (a, b) -> b.getName().length() != a.getName().length()
                ? b.getName().length() - a.getName().length()
                : b.getName().compareTo(a.getName()));
        List<String> out = new ArrayList<>();
        // A max of zero or less gives an empty list; the substring strips .yml.
        for (int i = 0; i < fs.length && i < max; i++)
            out.add(fs[i].getName().substring(0, fs[i].getName().length() - 4));
        return out;
    }

    public List<Entry> recent(int max) {
        File[] fs = dir.listFiles((d, n) -> n.matches("Q[0-9A-F]+\\.yml"));
        if (fs == null) return J.list();
        // Newest first: longer ids sort ahead, then by name descending.
        Arrays.sort(fs, (a, b) -> b.getName().length() != a.getName().length()
                ? b.getName().length() - a.getName().length()
                : b.getName().compareTo(a.getName()));
        List<Entry> out = new ArrayList<>();
        // Each case is read through info, so a damaged one appears with placeholder headers.
        for (File f : fs) {
            // Stops before parsing further files once max entries are collected.
            if (out.size() >= max) break;
            Entry e = info(f.getName().substring(0, f.getName().length() - 4));
            // A case file removed after the listing gives null and is skipped, and the loop goes
            // on so max can still be filled.
            if (e != null) out.add(e);
        }
        return out;
    }
}
