// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rebuilds ConfigurationSerializable objects from their maps. The "==" key names the class, by a
 * registered alias or its full name; the class's static deserialize(Map) or valueOf(Map), else a
 * constructor taking the map, builds the object.
 */
public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(standin.items.StandInMeta.class, "ItemMeta");
    }

    private ConfigurationSerialization() { }

    /**
     * Only the full class name is registered here. Bukkit also registers the alias from a
     * SerializableAs annotation and follows DelegateDeserialization.
     */
    public static void registerClass(Class<? extends ConfigurationSerializable> c) { registerClass(c, c.getName()); }

    public static void registerClass(Class<? extends ConfigurationSerializable> c, String alias) { ALIASES.put(alias, c); }

    /** The alias written under "==": that of the registered class it is (every meta kind is "ItemMeta"), else its full name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> c) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : ALIASES.entrySet())
            if (e.getValue().isAssignableFrom(c)) return e.getKey();
        return c.getName();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> c = ALIASES.get(alias);
        if (c != null) return c;
        try {
            Class<?> k = Class.forName(alias);
            return ConfigurationSerializable.class.isAssignableFrom(k) ? (Class<? extends ConfigurationSerializable>) k : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' key in " + args);
        Class<? extends ConfigurationSerializable> c = getClassByAlias(alias.toString());
        if (c == null) throw new IllegalArgumentException("Unknown serialized type " + alias);
        return deserializeObject(args, c);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> c) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method m = c.getMethod(name, Map.class);
                    if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) return (ConfigurationSerializable) m.invoke(null, args);
                } catch (NoSuchMethodException ignored) { }
            }
            return c.getConstructor(Map.class).newInstance(args);
        } catch (ReflectiveOperationException e) {
            // A failed build throws here, while Bukkit logs the error and returns null.
            throw new IllegalArgumentException("Could not deserialize " + c.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }
}
