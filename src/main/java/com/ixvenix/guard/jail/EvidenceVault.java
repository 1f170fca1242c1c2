/*
 * Keeps frozen copies of a player's items as numbered evidence records. addDuped gathers cloned
 * dupe stacks per player in pending; seal takes that batch, snapshots inventory plus cursor and
 * ender chest, assigns the next hex id, caches the record and saves it as YAML in a background
 * task. load must run before the first seal so the id counter continues after the highest file
 * already present. get serves records from the cache or rebuilds them from their file, latestFor
 * combines cache and disk for one player, and purge trims both in-memory maps.
 */
package com.ixvenix.guard.jail;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.util.ItemBytes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Seals a player's inventory, ender chest and recently duped stacks as evidence, kept in a cache and saved as files that the /bg evidence lookup can load again. */
public final class EvidenceVault {

    /** Duped stacks recently recorded for a player, with the time of the last addition. */
    private static final class Pending {
        /**
         * The stacks gathered so far, and when the last batch was added, which decides whether the
         * next batch is appended or starts over.
         */
        private final List<ItemStack> items; private final long time;
        private Pending(List<ItemStack> items, long time) { this.items = items; this.time = time; }
        @Override public String toString() { return new StringBuilder("Pending[").append("items=").append(items).append(",").append("time=").append(time).append("]").toString(); }
        @Override public int hashCode() { int result = 0; result = 31 * result + (items != null ? items.hashCode() : 0); result = 31 * result + (int) (time ^ (time >>> 32)); return result; }
        @Override public final boolean equals(Object other) { if (this == other) return true; if (other == null) return false; if (other.getClass() == getClass()) return java.util.Objects.equals(((Pending)other).items, items) && ((Pending)other).time == time; else return false; }

        public List<ItemStack> items() { return items; }
        public long time() { return time; }
    }

    public static final class Evidence {
        private final String id;
        private final UUID uuid;
        private final String name, flagId, check;
        private final long time;
        private final String where, details;
        private final ItemStack[] inventory, ender, duped;

        public Evidence(String id, UUID uuid, String name, String flagId, String check, long time, String where, String details, ItemStack[] inventory, ItemStack[] ender, ItemStack[] duped) {
            this.id = id; this.uuid = uuid; this.name = name; this.flagId = flagId; this.check = check; this.time = time; this.where = where; this.details = details; this.inventory = inventory; this.ender = ender; this.duped = duped;
        }
        @Override public String toString() { return new StringBuilder("Evidence[").append("id=").append(id).append(",").append("uuid=").append(uuid).append(",").append("name=").append(name).append(",").append("flagId=").append(flagId).append(",").append("check=").append(check).append(",").append("time=").append(time).append(",").append("where=").append(where).append(",").append("details=").append(details).append(",").append("inventory=").append(inventory).append(",").append("ender=").append(ender).append(",").append("duped=").append(duped).append("]").toString(); }
        @Override public int hashCode() { int result = 0; result = 31 * result + (id != null ? id.hashCode() : 0); result = 31 * result + (uuid != null ? uuid.hashCode() : 0); result = 31 * result + (name != null ? name.hashCode() : 0); result = 31 * result + (flagId != null ? flagId.hashCode() : 0); result = 31 * result + (check != null ? check.hashCode() : 0); result = 31 * result + (int) (time ^ (time >>> 32)); result = 31 * result + (where != null ? where.hashCode() : 0); result = 31 * result + (details != null ? details.hashCode() : 0); result = 31 * result + java.util.Arrays.hashCode(inventory); result = 31 * result + java.util.Arrays.hashCode(ender); result = 31 * result + java.util.Arrays.hashCode(duped); return result; }
        @Override public final boolean equals(Object other) { if (this == other) return true; if (other == null) return false; if (other.getClass() == getClass()) return java.util.Objects.equals(((Evidence)other).id, id) && java.util.Objects.equals(((Evidence)other).uuid, uuid) && java.util.Objects.equals(((Evidence)other).name, name) && java.util.Objects.equals(((Evidence)other).flagId, flagId) && java.util.Objects.equals(((Evidence)other).check, check) && ((Evidence)other).time == time && java.util.Objects.equals(((Evidence)other).where, where) && java.util.Objects.equals(((Evidence)other).details, details) && java.util.Objects.equals(((Evidence)other).inventory, inventory) && java.util.Objects.equals(((Evidence)other).ender, ender) && java.util.Objects.equals(((Evidence)other).duped, duped); else return false; }

        public String id() { return id; }
        public UUID uuid() { return uuid; }
        public String name() { return name; }
        public String flagId() { return flagId; }
        public String check() { return check; }
        public long time() { return time; }
        public String where() { return where; }
        public String details() { return details; }
        public ItemStack[] inventory() { return inventory; }
        public ItemStack[] ender() { return ender; }
        public ItemStack[] duped() { return duped; }
    }

    private final BotchedGuard plugin;
    private final File dir;
    /**
     * Holds the last id number used; seal takes the next with incrementAndGet.
     */
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Keyed by upper-case id such as "E00A", the same key get builds from user input.
     */
    private final Map<String, Evidence> cache = new ConcurrentHashMap<>();
    /**
     * At most one pending batch per player, replaced on each addDuped.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public EvidenceVault(BotchedGuard plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "evidence");
    }

    public void load() {
        // Creating the folder first means listFiles returns an array rather than null on a fresh
        // install.
        dir.mkdirs();

        int max = 0;
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files != null) for (File f : files) {
            // Drops the four-character ".yml" suffix.
            String n = f.getName().substring(0, f.getName().length() - 4);
            // The part after "E" is read as hex: "E01F.yml" gives 0x1F = 31, so the next seal gets
            // E020; names that are not hex are skipped.
            if (n.startsWith("E")) try { max = Math.max(max, Integer.parseInt(n.substring(1), 16)); } catch (NumberFormatException ignored) {}
        }
        counter.set(max);
    }

    /** Remember stacks a dupe exploit produced for this player so the next capture can include them. */
    public void addDuped(UUID player, List<ItemStack> items) {
        if (player == null || items == null || items.isEmpty()) return;
        long now = System.currentTimeMillis();
        // compute runs atomically per key in the ConcurrentHashMap, so concurrent additions for
        // one player are not lost.
        pending.compute(player, (k, old) -> {
            List<ItemStack> l = new ArrayList<>();
            // Earlier stacks survive only if the last addition was under 60 s ago: batches at 0 s,
            // 45 s and 100 s all accumulate, since each gap is under 60 s, but one at 170 s starts
            // fresh.
            if (old != null && now - old.time < 60_000) l.addAll(old.items);
            for (ItemStack i : items) {
                // Null and air stacks are dropped, and clones keep later changes to the originals
                // out of the record.
                if (i != null && !M.isAir(i.getType())) l.add(i.clone());
            }
            return new Pending(l, now);
        });
    }

    /**
     * Reports any entry, whatever its age, until takeDuped or purge removes it.
     */
    public boolean hasPending(UUID player) { return pending.containsKey(player); }

    private List<ItemStack> takeDuped(UUID player) {
        // Removing first means a batch goes into at most one seal; a batch older than 300 s is
        // removed and yields an empty list.
        Pending p = pending.remove(player);
        if (p == null || System.currentTimeMillis() - p.time > 300_000) return J.list();
        return p.items;
    }

    // capture

    /** Seal the player's full state for the flag. The file is written asynchronously. */
    public Evidence seal(Player p, String flagId, String check, String details) {
        // "%03X" pads to at least three upper-case hex digits: 10 gives "E00A" and 4096 gives
        // "E1000".
        String id = String.format(Locale.ROOT, "E%03X", counter.incrementAndGet());
        Location l = p.getLocation();
        List<ItemStack> duped = takeDuped(p.getUniqueId());
        ItemStack[] inv = p.getInventory().getContents();
        // include the item held on the cursor
        ItemStack cursor = p.getItemOnCursor();
        if (cursor != null && !M.isAir(cursor.getType())) {
            // The array grows by one and the cursor stack takes the new last slot; it is cloned
            // with the rest in the constructor call.
            inv = java.util.Arrays.copyOf(inv, inv.length + 1);
            inv[inv.length - 1] = cursor;
        }
        // The location is stored as text such as "world 10 64 -3".
        Evidence e = new Evidence(id, p.getUniqueId(), p.getName(), flagId, check,
                System.currentTimeMillis(),
                l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ(),
                details, clone(inv), clone(p.getEnderChest().getContents()), duped.toArray(new ItemStack[0]));
        // Cached before the write is scheduled, so get finds the record even before its file
        // exists.
        cache.put(id, e);
        // The stacks are encoded here, before scheduling, so the background task receives finished
        // strings.
        String invB = ItemBytes.encode(e.inventory());
        String endB = ItemBytes.encode(e.ender());
        String dupB = ItemBytes.encode(e.duped());
        // seal returns before the file is saved, and a failed save is only logged.
        Sched.ASYNC.runNow(plugin, t -> write(e, invB, endB, dupB));
        return e;
    }

    /**
     * Null slots stay null, so slot positions are kept.
     */
    private static ItemStack[] clone(ItemStack[] in) {
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[i] == null ? null : in[i].clone();
        return out;
    }

    private void write(Evidence e, String inv, String end, String dup) {
        YamlConfiguration y = new YamlConfiguration();
        y.options().header(String.join("\n", J.list(
                "BotchedGuard Evidence Vault. Read only. View in game with /bg evidence " + e.id())));
        y.set("id", e.id());
        y.set("player", e.name());
        y.set("uuid", e.uuid().toString());
        y.set("flag", e.flagId());
        y.set("check", e.check());
        y.set("time", e.time());
        y.set("where", e.where());
        y.set("details", e.details());
        // A readable summary is stored beside the encoded stacks.
        y.set("summary.duped", summary(e.duped()));
        y.set("items.inventory", inv);
        y.set("items.ender-chest", end);
        y.set("items.duped", dup);
        try {
            dir.mkdirs();
            // The file is named after the id, which load parses and get rebuilds.
            y.save(new File(dir, e.id() + ".yml"));
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save evidence " + e.id(), ex);
        }
    }

    /**
     * Amounts are summed per material in first-seen order: 16 dirt, 8 stone, 4 dirt gives "20x
     * dirt, 8x stone"; an empty or all-air array gives "none".
     */
    public static String summary(ItemStack[] items) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (ItemStack i : items) {
            if (i == null || M.isAir(i.getType())) continue;
            m.merge(i.getType().name().toLowerCase(Locale.ROOT), i.getAmount(), Integer::sum);
        }
        if (m.isEmpty()) return "none";
        StringBuilder b = new StringBuilder();
        m.forEach((k, v) -> { if (b.length() > 0) b.append(", "); b.append(v).append("x ").append(k); });
        return b.toString();
    }

    public Evidence get(String id) {
        if (id == null) return null;
        // Input is upper-cased and prefixed: "01f" becomes "E01F". No padding is added, so the
        // digits must match the stored id.
        String key = id.toUpperCase(Locale.ROOT);
        key = key.startsWith("E") ? key : "E" + key;
        Evidence e = cache.get(key);
        if (e != null) return e;
        File f = new File(dir, key + ".yml");
        if (!f.exists()) return null;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        UUID u;
        // A missing or malformed uuid makes the lookup return null instead of a partial record.
        try { u = UUID.fromString(y.getString("uuid", "")); } catch (IllegalArgumentException ex) { return null; }
        e = new Evidence(key, u, y.getString("player", "?"), y.getString("flag", "?"),
                y.getString("check", "?"), y.getLong("time"), y.getString("where", "?"),
                y.getString("details", ""),
                ItemBytes.decode(y.getString("items.inventory")),
                ItemBytes.decode(y.getString("items.ender-chest")),
                ItemBytes.decode(y.getString("items.duped")));
        // Records loaded from disk are cached, so later lookups skip the file.
        cache.put(key, e);
        return e;
    }

    /** Newest sealed case for a player, from the cache and from disk. */
    public Evidence latestFor(UUID player) {
        // The newest cached case is weighed against the newest on disk: a purge may have dropped a
        // newer case from the cache, and a case just sealed may not be written yet.
        Evidence best = null;
        for (Evidence e : cache.values()) {
            if (e.uuid().equals(player) && (best == null || e.time() > best.time())) best = e;
        }
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return best;
        // Files are scanned newest id first (a longer name is a larger id), and the first match is
        // returned.
        java.util.Arrays.sort(files, (a, b) -> b.getName().length() != a.getName().length()
                ? b.getName().length() - a.getName().length() : b.getName().compareTo(a.getName()));
        for (File f : files) {
            // Each file is parsed in full until a match, so the cost grows with the number of
            // files.
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            if (player.toString().equals(y.getString("uuid"))) {
                Evidence d = get(y.getString("id"));
                // The disk case wins only if strictly newer than the best cached one; a tie or a
                // failed load keeps the cached case.
                return d == null || best != null && best.time() >= d.time() ? best : d;
            }
        }
        return best;
    }

    public void purge() {
        long now = System.currentTimeMillis();
        // Pending batches older than 300 s are dropped, the same limit takeDuped applies.
        pending.values().removeIf(p -> now - p.time > 300_000);
        // The cache is emptied completely once it holds over 200 records; the files remain, so get
        // reloads them on demand.
        if (cache.size() > 200) cache.clear();
    }
}
