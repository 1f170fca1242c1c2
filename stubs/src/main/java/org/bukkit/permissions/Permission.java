// Stand-in of the server API for running and testing the plugin.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A registered permission node: its default for op / non-op, and children granted (or negated) with it. */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private final PermissionDefault defaultValue;
    private final String description;

    public Permission(String name) { this(name, null, null, null); }

    public Permission(String name, String description, PermissionDefault defaultValue) { this(name, description, defaultValue, null); }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        // A null name is accepted here, while Bukkit's constructor rejects it; Bukkit's
        // constructor also ends by calling recalculatePermissibles, which this one never does.
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }

    public Map<String, Boolean> getChildren() { return children; }

    public PermissionDefault getDefault() { return defaultValue; }

    public String getDescription() { return description; }

    /** Holders work their permissions out again on their next check. */
    public void recalculatePermissibles() { PermissibleBase.invalidateAll(); }
}
