// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A PersistentDataContainer over a map of primitive values; items, entities and blocks can each hold one. */
public class StandInPdc implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandInPdc() { }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || value == null) throw new IllegalArgumentException("null key or value");
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(v));
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    @Override public boolean isEmpty() { return values.isEmpty(); }

    @Override
    public byte[] serializeToBytes() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
            // The map goes out through Java object serialization, not as NBT. The server writes a
            // container's bytes as binary NBT, so the two byte forms can't be read by each other's
            // readFromBytes.
            out.writeObject(asMap());
        }
        return bo.toByteArray();
    }

    /** The values by "namespace:key", sorted; the form metas serialize and compare. */
    public TreeMap<String, Object> asMap() {
        TreeMap<String, Object> m = new TreeMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) m.put(e.getKey().toString(), e.getValue());
        return m;
    }

    /** Copies every value of another container into this one. */
    public void putAll(StandInPdc other) { values.putAll(other.values); }

    /** Stores a value read back from asMap(). */
    public void putRaw(NamespacedKey key, Object primitive) { values.put(key, primitive); }

    @Override public boolean equals(Object o) { return o instanceof StandInPdc p && asMap().equals(p.asMap()); }

    @Override public int hashCode() { return asMap().hashCode(); }
}
