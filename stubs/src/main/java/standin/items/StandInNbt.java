// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Item stacks as gzipped binary NBT, the form of saved items: {id, count, components, DataVersion},
 * with the components the stand-in's metas hold (custom_name, item_name, lore, enchantments,
 * enchantment_glint_override, custom_data.PublicBukkitValues, writable/written_book_content,
 * profile, bundle_contents, container). Other components are skipped on reading.
 */
public final class StandInNbt {
    /**
     * This fixed DataVersion goes on every item written. Paper's serializeAsBytes writes the
     * running server's own data version instead.
     */
    public static final int DATA_VERSION = 4556;

    private StandInNbt() { }

    public static byte[] write(ItemStack it) throws IOException {
        Map<String, Object> tag = tag(it);
        tag.put("DataVersion", DATA_VERSION);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (DataOutputStream d = new DataOutputStream(new GZIPOutputStream(bo))) {
            d.writeByte(10);
            d.writeUTF("");
            write(d, tag);
        }
        return bo.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static ItemStack read(byte[] gz) throws IOException {
        try (DataInputStream d = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)))) {
            if (d.readByte() != 10) throw new IOException("root is not a compound");
            d.readUTF();
            // DataVersion is never used on reading, so older item data is taken as it stands and
            // nothing upgrades it. Paper's deserializeBytes updates older items to the server's
            // data version first.
            return item((Map<String, Object>) read(d, (byte) 10));
        }
    }

    private static Map<String, Object> tag(ItemStack it) {
        Map<String, Object> t = new LinkedHashMap<>(), c = new LinkedHashMap<>();
        t.put("id", it.getType().getKey().toString());
        t.put("count", it.getAmount());
        if (!it.hasItemMeta()) return t;
        StandInMeta meta = (StandInMeta) it.getItemMeta();
        Map<String, Object> s = meta.serialize();
        put(c, "minecraft:custom_name", s.get("display-name"));
        put(c, "minecraft:item_name", s.get("item-name"));
        put(c, "minecraft:lore", s.get("lore"));
        Map<String, Object> ench = new LinkedHashMap<>();
        meta.getEnchants().forEach((e, l) -> ench.put(e.getKey().toString(), l));
        if (!ench.isEmpty()) c.put("minecraft:enchantments", ench);
        put(c, "minecraft:enchantment_glint_override", s.get("enchantment-glint-override"));
        put(c, "minecraft:tooltip_display", s.get("flags"));
        if (s.containsKey("PublicBukkitValues")) c.put("minecraft:custom_data", Map.of("PublicBukkitValues", s.get("PublicBukkitValues")));
        if (s.containsKey("pages") || s.containsKey("title") || s.containsKey("author")) {
            Map<String, Object> book = new LinkedHashMap<>();
            put(book, "pages", s.get("pages"));
            put(book, "title", s.get("title"));
            put(book, "author", s.get("author"));
            c.put(it.getType().name().equals("WRITTEN_BOOK") ? "minecraft:written_book_content" : "minecraft:writable_book_content", book);
        }
        // Only the owner's name is written and read back. A saved profile on the server also
        // carries the id and properties, which get lost here.
        if (s.get("skull-owner") != null) c.put("minecraft:profile", Map.of("name", s.get("skull-owner")));
        if (s.get("items") instanceof List<?> l) c.put("minecraft:bundle_contents", l.stream().map(i -> tag((ItemStack) i)).toList());
        if (s.get("block-items") instanceof List<?> l) {
            List<Object> slots = new ArrayList<>();
            for (int i = 0; i < l.size(); i++) if (l.get(i) != null) slots.add(Map.of("slot", i, "item", tag((ItemStack) l.get(i))));
            c.put("minecraft:container", slots);
        }
        if (!c.isEmpty()) t.put("components", c);
        return t;
    }

    private static void put(Map<String, Object> m, String k, Object v) { if (v != null) m.put(k, v); }

    @SuppressWarnings("unchecked")
    private static ItemStack item(Map<String, Object> t) {
        String id = String.valueOf(t.get("id"));
        Material type = Material.getMaterial(id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT));
        if (type == null) throw new IllegalArgumentException("Unknown item id " + id);
        Object n = t.containsKey("count") ? t.get("count") : t.get("Count");
        ItemStack it = new ItemStack(type, n instanceof Number x ? x.intValue() : 1);
        if (!(t.get("components") instanceof Map<?, ?> comp) || type.isAir()) return it;
        Map<String, Object> c = (Map<String, Object>) comp, s = new LinkedHashMap<>();
        put(s, "display-name", text(c.get("minecraft:custom_name")));
        put(s, "item-name", text(c.get("minecraft:item_name")));
        if (c.get("minecraft:lore") instanceof List<?> l) s.put("lore", texts(l));
        if (c.get("minecraft:enchantment_glint_override") instanceof Number b) s.put("enchantment-glint-override", b.intValue() != 0);
        put(s, "flags", c.get("minecraft:tooltip_display") instanceof List<?> l ? l : null);
        if (c.get("minecraft:custom_data") instanceof Map<?, ?> cd) put(s, "PublicBukkitValues", cd.get("PublicBukkitValues"));
        Object book = c.containsKey("minecraft:written_book_content") ? c.get("minecraft:written_book_content") : c.get("minecraft:writable_book_content");
        if (book instanceof Map<?, ?> b) {
            if (b.get("pages") instanceof List<?> l) s.put("pages", texts(l));
            put(s, "title", text(b.get("title")));
            put(s, "author", text(b.get("author")));
        }
        Object p = c.get("minecraft:profile");
        put(s, "skull-owner", p instanceof Map<?, ?> pm ? pm.get("name") : p);
        if (c.get("minecraft:bundle_contents") instanceof List<?> l) s.put("items", l.stream().map(i -> item((Map<String, Object>) i)).toList());
        if (c.get("minecraft:container") instanceof List<?> l) {
            List<ItemStack> box = new ArrayList<>();
            for (Object o : l) {
                Map<String, Object> e = (Map<String, Object>) o;
                int slot = ((Number) e.get("slot")).intValue();
                while (box.size() <= slot) box.add(null);
                box.set(slot, item((Map<String, Object>) e.get("item")));
            }
            s.put("block-items", box);
        }
        StandInMeta meta = StandInItemFactory.INSTANCE.getItemMeta(type);
        meta.load(s);
        if (c.get("minecraft:enchantments") instanceof Map<?, ?> e) {
            Map<?, ?> levels = e.get("levels") instanceof Map<?, ?> lv ? lv : e;
            levels.forEach((k, v) -> {
                Enchantment en = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k)));
                if (en != null) meta.addEnchant(en, ((Number) v).intValue(), true);
            });
        }
        it.setItemMeta(meta);
        return it;
    }

    /** A text component's plain text: a string, or the "text"/"raw" of a compound. */
    private static String text(Object o) {
        if (o instanceof Map<?, ?> m) o = m.containsKey("raw") ? m.get("raw") : m.get("text");
        return o == null ? null : String.valueOf(o);
    }

    private static List<String> texts(List<?> l) { return l.stream().map(StandInNbt::text).toList(); }

    private static byte type(Object v) {
        if (v instanceof Byte || v instanceof Boolean) return 1;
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
        throw new IllegalArgumentException("No NBT type for " + v.getClass());
    }

    private static void write(DataOutputStream d, Object v) throws IOException {
        switch (type(v)) {
            case 1 -> d.writeByte(v instanceof Boolean b ? (b ? 1 : 0) : (Byte) v);
            case 2 -> d.writeShort((Short) v);
            case 3 -> d.writeInt((Integer) v);
            case 4 -> d.writeLong((Long) v);
            case 5 -> d.writeFloat((Float) v);
            case 6 -> d.writeDouble((Double) v);
            case 7 -> { d.writeInt(((byte[]) v).length); d.write((byte[]) v); }
            case 8 -> d.writeUTF((String) v);
            case 9 -> {
                List<?> l = (List<?>) v;
                d.writeByte(l.isEmpty() ? 0 : type(l.get(0)));
                d.writeInt(l.size());
                for (Object o : l) write(d, o);
            }
            case 10 -> {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    d.writeByte(type(e.getValue()));
                    d.writeUTF(String.valueOf(e.getKey()));
                    write(d, e.getValue());
                }
                d.writeByte(0);
            }
            case 11 -> { d.writeInt(((int[]) v).length); for (int i : (int[]) v) d.writeInt(i); }
            default -> { d.writeInt(((long[]) v).length); for (long x : (long[]) v) d.writeLong(x); }
        }
    }

    private static Object read(DataInputStream d, byte type) throws IOException {
        switch (type) {
            case 1: return d.readByte();
            case 2: return d.readShort();
            case 3: return d.readInt();
            case 4: return d.readLong();
            case 5: return d.readFloat();
            case 6: return d.readDouble();
            case 7: { byte[] b = new byte[d.readInt()]; d.readFully(b); return b; }
            case 8: return d.readUTF();
            case 9: {
                byte t = d.readByte();
                int n = d.readInt();
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < n; i++) l.add(read(d, t));
                return l;
            }
            case 10: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (byte t; (t = d.readByte()) != 0; ) {
                    String k = d.readUTF();
                    m.put(k, read(d, t));
                }
                return m;
            }
            case 11: { int[] a = new int[d.readInt()]; for (int i = 0; i < a.length; i++) a[i] = d.readInt(); return a; }
            case 12: { long[] a = new long[d.readInt()]; for (int i = 0; i < a.length; i++) a[i] = d.readLong(); return a; }
            default: throw new IOException("Bad NBT type " + type);
        }
    }
}
