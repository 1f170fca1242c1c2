// Stand-in of the server API for running and testing the plugin.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Permissible permissible;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        // The plugin argument is ignored here; Bukkit's constructor throws when the plugin is null
        // or not enabled.
        this.permissible = permissible;
    }

    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(java.util.Locale.ROOT), value);
        permissible.recalculatePermissions();
    }

    public boolean remove() {
        permissible.removeAttachment(this);
        return true;
    }
}
