/*
 * Turns ItemStack arrays or lists into a Base64 string via Bukkit object streams and back, writing
 * the slot count and then each slot. Any failure is swallowed: encode gives an empty string, and
 * decode gives an empty array, as it also does for empty input. one and fromOne carry a single
 * item as the UTF-8 bytes of that string.
 */
package com.ixvenix.guard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Serializes ItemStack arrays to Base64 strings and restores them.
 */
public final class ItemBytes {
    private ItemBytes() {}

    public static String encode(ItemStack[] items) {
        if (items == null) return "";
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(bo)) {
            out.writeInt(items.length);
            // Null and air slots are both written as null, so positions and the slot count survive
            // the round trip.
            for (ItemStack it : items) out.writeObject(it == null || it.getType() == Material.AIR ? null : it.clone());
            out.flush();
            return Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (Exception e) { return ""; }
    }

    public static String encode(List<ItemStack> items) {
        return encode(items == null ? null : items.toArray(new ItemStack[0]));
    }

    public static ItemStack[] decode(String s) {
        if (s == null || s.isEmpty()) return new ItemStack[0];
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            int n = in.readInt();
            ItemStack[] r = new ItemStack[n];
            // Anything that is not an ItemStack, including the null written for an empty slot,
            // comes back as an AIR stack.
            for (int i = 0; i < n; i++) { Object o = in.readObject(); r[i] = (o instanceof ItemStack it) ? it : new ItemStack(Material.AIR); }
            return r;
        } catch (Exception e) { return new ItemStack[0]; }
    }

    /** A single item as the UTF-8 bytes of its encoded string. */
    public static byte[] one(ItemStack it) {
        return encode(new ItemStack[] { it }).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack fromOne(byte[] b) {
        ItemStack[] r = decode(new String(b, StandardCharsets.UTF_8));
        // Corrupt bytes and a failed encode both end here, since each yields an empty array.
        if (r.length == 0) throw new IllegalArgumentException("bad item data");
        return r[0];
    }
}
