/*
 * Measures an item stack's size in bytes. The exact size comes from inflating Paper's
 * gzip-compressed item serialization. The cheaper estimate is summed from its meta, with nested
 * containers and bundles counted recursively. Both results are kept in bounded, access-ordered
 * caches keyed on copies of the stacks. Helpers report container nesting depth, count UTF-8 bytes
 * of strings and text components, and format or parse sizes written with B, KB or MB suffixes.
 */
package com.ixvenix.guard.crash;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.WritableBookMeta;

public final class ItemSize {

    private ItemSize() { }

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * Ceiling on inflating one item; reading stops once the count passes it.
     */
    private static final long CAP = 64L * 1024 * 1024;

    /**
     * An access-ordered LinkedHashMap wrapped for locking. Each get moves an entry to the recent
     * end, and adding a 1025th entry evicts the least recently used one.
     */
    private static final Map<ItemStack, Long> CACHE = Collections.synchronizedMap(
        new LinkedHashMap<ItemStack, Long>(1024, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<ItemStack, Long> e) { return size() > 1024; }
        });

    public static long exact(ItemStack it) {
        if (it == null || it.getType().isAir()) return 0;
        // Items without meta skip the cache and get a flat 48 bytes.
        if (!it.hasItemMeta()) return 48;
        // Keyed on a copy of the item, so a cached size is only reused for an equal item, not for
        // another item that shares its hash.
        Long c = CACHE.get(it);
        if (c != null) return c;
        long n = exactUncached(it);
        CACHE.put(it.clone(), n);
        return n;
    }

    private static long exactUncached(ItemStack it) {
        try {
            byte[] gz = it.serializeAsBytes();
            long n = 0;
            // Counts the inflated bytes without keeping them, reading 16 KiB at a time.
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz), 8192)) {
                byte[] buf = new byte[16384];
                int r;
                while ((r = in.read(buf)) > 0) {
                    n += r;
                    // Returns early with a count just above 64 MiB, so an oversized item is
                    // reported without inflating the rest.
                    if (n > CAP) return n;
                }
            }
            return n;
        } catch (Throwable t) {
            // Any failure while serializing or inflating falls back to the meta estimate.
            return estimate(it);
        }
    }

    private static final Map<ItemStack, long[]> EST = Collections.synchronizedMap(
        new LinkedHashMap<ItemStack, long[]>(4096, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<ItemStack, long[]> e) { return size() > 4096; }
        });

    public static long estimate(ItemStack it) {
        if (it == null || it.getType().isAir()) return 0;
        if (!it.hasItemMeta()) return 16;
        ItemMeta m = it.getItemMeta();
        if (m == null) return 16;
        // The fingerprint is taken on every call, even a cache hit, so a cached estimate is
        // recomputed when these cheap meta traits differ.
        long fp = fingerprint(m);
        long[] c = EST.get(it);
        // Keyed on a copy of the item, so only an equal item, never one that merely shares its
        // hash, finds a cached estimate, and that only while the meta fingerprint still matches.
        if (c != null && c[1] == fp) return c[0];
        long n = estimate(it, 0);
        EST.put(it.clone(), new long[] { n, fp });
        return n;
    }

    /**
     * Mixes display-name length, lore presence, enchantment count, book page count and meta class
     * name with a multiplier of 31. On an exception, the value built so far is returned.
     */
    private static long fingerprint(ItemMeta m) {
        long fp = 17;
        try {
            fp = fp * 31 + (m.hasDisplayName() ? m.getDisplayName().length() : -1);
            fp = fp * 31 + (m.hasLore() ? 1 : 0);
            fp = fp * 31 + (m.hasEnchants() ? m.getEnchants().size() : 0);
            if (m instanceof BookMeta bm) fp = fp * 31 + bm.getPageCount();
            fp = fp * 31 + m.getClass().getName().hashCode();
        } catch (Throwable ignored) { }
        return fp;
    }

    private static long estimate(ItemStack it, int depth) {
        if (it == null || it.getType().isAir()) return 0;
        if (!it.hasItemMeta()) return 16;
        // Caps recursion into nested items at 32 levels and charges 1024 bytes for anything
        // deeper.
        if (depth > 32) return 1024;
        ItemMeta m = it.getItemMeta();
        if (m == null) return 16;

        // Starts at 64 bytes of overhead. It adds the UTF-8 size of names, 4 more per lore line,
        // 32 per enchantment and 64 per attribute modifier. It also adds book pages plus 8 each,
        // raw persistent data bytes, and the estimates of container and bundle contents.
        long n = 64;
        try {
            if (m.hasDisplayName()) n += utf8(m.displayName());
            if (m.hasItemName()) n += utf8(m.itemName());
            if (m.hasLore()) {
                List<Component> lore = m.lore();
                if (lore != null) for (Component c : lore) n += utf8(c) + 4;
            }
            if (m.hasEnchants()) n += 32L * m.getEnchants().size();
            if (m.hasAttributeModifiers() && m.getAttributeModifiers() != null)
                n += 64L * m.getAttributeModifiers().size();

            if (m instanceof WritableBookMeta wb) {
                for (String page : wb.getPages()) n += utf8(page) + 8;
                if (m instanceof BookMeta bm) {
                    if (bm.hasTitle()) n += utf8(bm.getTitle());
                    if (bm.hasAuthor()) n += utf8(bm.getAuthor());
                }
            }

            if (m instanceof BlockStateMeta bsm && bsm.hasBlockState()) {
                BlockState st = bsm.getBlockState();
                if (st instanceof Container c)
                    for (ItemStack x : c.getInventory().getContents()) n += estimate(x, depth + 1);
            }

            if (!m.getPersistentDataContainer().isEmpty()) {
                n += m.getPersistentDataContainer().serializeToBytes().length;
            }

            if (m instanceof BundleMeta bm && bm.hasItems()) {
                for (ItemStack x : bm.getItems()) n += estimate(x, depth + 1);
            }
        } catch (Throwable ignored) { }
        return n;
    }

    public static int depth(ItemStack it) { return depth(it, 0); }
    /**
     * Returns the deepest nesting level. A shulker box holding a bundle of plain items gives 2,
     * and an empty container or bundle still counts as one level.
     */
    private static int depth(ItemStack it, int d) {
        if (it == null || !it.hasItemMeta()) return d;
        // Stops descending past 64 levels.
        if (d > 64) return d;
        ItemMeta m = it.getItemMeta();
        int best = d;
        try {
            if (m instanceof BlockStateMeta bsm && bsm.hasBlockState()) {
                BlockState st = bsm.getBlockState();
                if (st instanceof Container c) {
                    for (ItemStack x : c.getInventory().getContents())
                        if (x != null && x.hasItemMeta()) best = Math.max(best, depth(x, d + 1));
                    best = Math.max(best, d + 1);
                }
            }
            if (m instanceof BundleMeta bm) {
                best = Math.max(best, d + 1);
                if (bm.hasItems()) for (ItemStack x : bm.getItems()) best = Math.max(best, depth(x, d + 1));
            }
        } catch (Throwable ignored) { }
        return best;
    }

    public static long utf8(Component c) { return c == null ? 0 : utf8(PLAIN.serialize(c)); }

    public static long utf8(String s) {
        if (s == null) return 0;
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Sizes each UTF-16 char: under 0x80 is one byte, under 0x800 is two, else three, so
            // "é" gives 2.
            n += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        return n;
    }

    public static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // 1536 bytes give "1.5 KB"; from 1 MiB up, the size is shown in MB with two decimals.
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    public static long parse(String s, long def) {
        if (s == null) return def;
        // Case and spaces are ignored: "2 mb" gives 2097152, "1.5kb" gives 1536 and "512B" gives
        // 512. Anything unparseable, including a decimal with only a B suffix, returns def.
        s = s.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        try {
            if (s.endsWith("MB")) return (long) (Double.parseDouble(s.substring(0, s.length() - 2)) * 1024 * 1024);
            if (s.endsWith("KB")) return (long) (Double.parseDouble(s.substring(0, s.length() - 2)) * 1024);
            if (s.endsWith("B")) s = s.substring(0, s.length() - 1);
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
