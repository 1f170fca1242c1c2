// Stand-in of the server API for running and testing the plugin.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Permissions of a player: the registered defaults for its op state, then its attachments, each node
 * carrying its registered children along (a child set to false is negated). Unset nodes fall back to the
 * registered default, and unregistered ones to op-only.
 */
public class PermissibleBase implements Permissible {
    private static final AtomicInteger VERSION = new AtomicInteger();
    private final ServerOperator opable;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile Map<String, Boolean> perms;
    private volatile int version = -1;
    private volatile boolean forOp;

    public PermissibleBase(ServerOperator opable) { this.opable = opable; }

    static void invalidateAll() { VERSION.incrementAndGet(); }

    @Override public boolean isOp() { return opable != null && opable.isOp(); }

    @Override public void setOp(boolean value) {
        if (opable == null) throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        opable.setOp(value);
    }

    private Map<String, Boolean> perms() {
        boolean op = isOp();
        Map<String, Boolean> p = perms;
        if (p != null && version == VERSION.get() && forOp == op) return p;
        int v = VERSION.get();
        p = new HashMap<>();
        for (Permission perm : Bukkit.getPluginManager().getDefaultPermissions(op)) {
            p.put(perm.getName().toLowerCase(Locale.ROOT), true);
            children(p, perm.getChildren(), false);
        }
        for (PermissionAttachment a : attachments) children(p, a.getPermissions(), false);
        perms = p;
        forOp = op;
        version = v;
        return p;
    }

    private static void children(Map<String, Boolean> into, Map<String, Boolean> children, boolean invert) {
        for (Map.Entry<String, Boolean> e : children.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            boolean value = e.getValue() ^ invert;
            into.put(name, value);
            Permission perm = Bukkit.getPluginManager().getPermission(name);
            if (perm != null) children(into, perm.getChildren(), !value);
        }
    }

    @Override public boolean isPermissionSet(String name) { return perms().containsKey(name.toLowerCase(Locale.ROOT)); }

    @Override public boolean isPermissionSet(Permission perm) { return isPermissionSet(perm.getName()); }

    /**
     * A null name fails with NullPointerException here; Bukkit throws IllegalArgumentException.
     */
    @Override public boolean hasPermission(String name) {
        Boolean v = perms().get(name.toLowerCase(Locale.ROOT));
        if (v != null) return v;
        Permission perm = Bukkit.getPluginManager().getPermission(name);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(isOp());
    }

    @Override public boolean hasPermission(Permission perm) {
        Boolean v = perms().get(perm.getName().toLowerCase(Locale.ROOT));
        return v != null ? v : perm.getDefault().getValue(isOp());
    }

    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = addAttachment(plugin);
        a.setPermission(name, value);
        return a;
    }

    @Override public PermissionAttachment addAttachment(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        PermissionAttachment a = new PermissionAttachment(plugin, opable instanceof Permissible ? (Permissible) opable : this);
        attachments.add(a);
        recalculatePermissions();
        return a;
    }

    @Override public void removeAttachment(PermissionAttachment attachment) {
        // Unlike Bukkit, the attachment's removal callback is not run here.
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + opable);
        recalculatePermissions();
    }

    @Override public void recalculatePermissions() { perms = null; }
}
