// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: its values by key, sub-sections nested by '.' in paths. Values
 * missing here fall back to the root's defaults at the same full path.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** Root constructor, for configurations. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) result.addAll(defaults.getKeys(deep));
        }
        mapChildren(result, null, this, deep);
        return result;
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) result.putAll(defaults.getValues(deep));
        }
        mapChildren(null, result, this, deep);
        return result;
    }

    private void mapChildren(Set<String> keys, Map<String, Object> values, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = createPath(section, e.getKey(), this);
            if (keys != null) keys.add(key);
            if (values != null) { values.remove(key); values.put(key, e.getValue()); }
            if (deep && e.getValue() instanceof MemorySection) mapChildren(keys, values, (MemorySection) e.getValue(), true);
        }
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override public boolean isSet(String path) {
        if (root == null) return false;
        if (root.options().copyDefaults()) return contains(path);
        return get(path, null) != null;
    }

    @Override public String getCurrentPath() { return fullPath; }

    @Override public String getName() { return path; }

    @Override public Configuration getRoot() { return root; }

    @Override public ConfigurationSection getParent() { return parent; }

    @Override public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) return defaults.getConfigurationSection(getCurrentPath());
        return null;
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        int i1 = -1, i2;
        // Here, and in set and createSection, paths always split at '.'. Bukkit splits them at the
        // root's options().pathSeparator(), which only starts as '.'.
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            if (!section.contains(node, true)) return def;
            section = section.getConfigurationSection(node);
            if (section == null) return def;
        }
        String key = path.substring(i2);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override public void set(String path, Object value) {
        ConfigurationSection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection sub = section.getConfigurationSection(node);
            if (sub == null) {
                if (value == null) return;
                section = section.createSection(node);
            } else {
                section = sub;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            if (value == null) map.remove(key);
            else map.put(key, value);
        } else {
            section.set(key, value);
        }
    }

    @Override public ConfigurationSection createSection(String path) {
        ConfigurationSection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection sub = section.getConfigurationSection(node);
            section = sub == null ? section.createSection(node) : sub;
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() instanceof Map) section.createSection(e.getKey().toString(), (Map<?, ?>) e.getValue());
            else section.set(e.getKey().toString(), e.getValue());
        }
        return section;
    }

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }

    @Override public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    @Override public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    /** Strings and primitive wrappers of the list, as text; other entries are left out. */
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Any Number is kept here, BigInteger and BigDecimal included. Bukkit keeps only the
            // primitive wrapper types.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    /** A section here; when only the defaults hold one, an empty one is created here (as Bukkit does). */
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        StringBuilder b = new StringBuilder();
        for (ConfigurationSection p = section; p != null && p != relativeTo; p = p.getParent()) {
            if (b.length() > 0) b.insert(0, '.');
            b.insert(0, p.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (b.length() > 0) b.append('.');
            b.append(key);
        }
        return b.toString();
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
