// Stand-in of the server API for running and testing the plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, main class, version, commands and permissions. */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException { this((Object) new Yaml().load(stream)); }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException { this((Object) new Yaml().load(reader)); }

    @SuppressWarnings("unchecked")
    private PluginDescriptionFile(Object yaml) throws InvalidDescriptionException {
        if (!(yaml instanceof Map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        map = (Map<?, ?>) yaml;
        if (map.get("name") == null) throw new InvalidDescriptionException("name is not defined");
        if (map.get("main") == null) throw new InvalidDescriptionException("main is not defined");
        if (map.get("version") == null) throw new InvalidDescriptionException("version is not defined");
        // The name is taken as written, while Bukkit rejects names with characters other than
        // letters, digits, spaces, underscores, dots and hyphens and turns spaces into
        // underscores.
        name = map.get("name").toString();
        // Any main class is accepted here, while Bukkit rejects one inside the org.bukkit package.
        main = map.get("main").toString();
        version = map.get("version").toString();
        Object cmds = map.get("commands");
        if (cmds instanceof Map) {
            ((Map<?, ?>) cmds).forEach((k, v) -> commands.put(k.toString(),
                    v instanceof Map ? new LinkedHashMap<>((Map<String, Object>) v) : new LinkedHashMap<>()));
        }
        Object dp = map.get("default-permission");
        PermissionDefault d = dp == null ? null : PermissionDefault.getByName(dp.toString());
        PermissionDefault defaultPerm = d == null ? Permission.DEFAULT_PERMISSION : d;
        Object perms = map.get("permissions");
        if (perms instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) perms).entrySet()) {
                permissions.add(permission(e.getKey().toString(), e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Map.of(), defaultPerm));
            }
        }
    }

    private static Permission permission(String name, Map<?, ?> data, PermissionDefault def) throws InvalidDescriptionException {
        PermissionDefault value = def;
        if (data.get("default") != null) {
            value = PermissionDefault.getByName(data.get("default").toString());
            if (value == null) throw new InvalidDescriptionException("'default' key contained unknown value for " + name);
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object c = data.get("children");
        if (c instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) c).entrySet()) children.put(e.getKey().toString(), !Boolean.FALSE.equals(e.getValue()));
        } else if (c instanceof List) {
            for (Object o : (List<?>) c) children.put(o.toString(), true);
        }
        Object desc = data.get("description");
        return new Permission(name, desc == null ? null : desc.toString(), value, children);
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }
}
