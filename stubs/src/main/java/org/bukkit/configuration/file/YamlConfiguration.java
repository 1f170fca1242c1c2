// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through snakeyaml: maps become sections, maps with a "==" key become serializable objects. */
public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions lo = new LoaderOptions();
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        lo.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dop = new DumperOptions();
        dop.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dop.setIndent(2);
        dop.setAllowUnicode(true);
        yaml = new Yaml(new SafeConstructor(lo), new SectionRepresenter(dop), dop, lo);
    }

    @Override public String saveToString() {
        StringBuilder b = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) b.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            b.append('\n');
        }
        String dump = yaml.dump(getValues(false));
        return b.append(dump.equals("{}\n") ? "" : dump).toString();
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        String header = header(contents);
        if (header != null) options().header(header);
        if (input != null) fill((Map<?, ?>) input, this);
    }

    private static void fill(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = unwrap(e.getValue());
            if (value instanceof Map) fill((Map<?, ?>) value, section.createSection(key));
            else section.set(key, value);
        }
    }

    /** Maps carrying "==" become their object, in lists and maps too. */
    @SuppressWarnings("unchecked")
    private static Object unwrap(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, unwrap(x)));
            if (m.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                return ConfigurationSerialization.deserializeObject((Map<String, ?>) (Map<?, ?>) m);
            }
            return m;
        }
        if (v instanceof java.util.List) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            for (Object x : (java.util.List<?>) v) l.add(unwrap(x));
            return l;
        }
        return v;
    }

    /** The comment lines at the very top, up to the first blank line. */
    private static String header(String contents) {
        StringBuilder b = new StringBuilder();
        boolean found = false;
        for (String line : contents.split("\n", -1)) {
            if (line.startsWith("#")) {
                if (found) b.append('\n');
                b.append(line.startsWith("# ") ? line.substring(2) : line.substring(1));
                found = true;
            } else {
                return found && line.trim().isEmpty() ? b.toString() : null;
            }
        }
        return null;
    }

    @Override public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /** Writes sections as maps and serializable objects as maps with their "==" alias. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            Represent maps = data -> representMapping(Tag.MAP, (Map<?, ?>) data, DumperOptions.FlowStyle.BLOCK);
            this.multiRepresenters.put(ConfigurationSection.class, data -> maps.representData(((ConfigurationSection) data).getValues(false)));
            this.multiRepresenters.put(ConfigurationSerializable.class, data -> {
                ConfigurationSerializable s = (ConfigurationSerializable) data;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(s.getClass()));
                m.putAll(s.serialize());
                return maps.representData(m);
            });
        }
    }
}
