// Stand-in of the server API for running and testing the plugin: plugins, listeners by priority, permissions.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.add(plugin); }

    @Override public Plugin getPlugin(String name) {
        // Only an exact equals match is found; Bukkit looks names up in a table after replacing
        // spaces with underscores.
        for (Plugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /** Runs the handlers of the event's list in priority order; a handler's exception is logged and the rest still run. */
    @Override public void callEvent(Event event) {
        // Bukkit also refuses an asynchronous event fired while the caller holds the manager's
        // lock, and runs synchronous events inside a lock on the manager; this stub does neither,
        // and its messages differ.
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.error("Could not pass event " + event.getEventName() + " to " + r.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?> param = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : null;
            if (param == null || !Event.class.isAssignableFrom(param)) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = param.asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, e) -> {
                if (!eventClass.isAssignableFrom(e.getClass())) return;
                try {
                    method.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlers(eventClass).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The list of the nearest class (this one or a parent event) declaring getHandlerList. */
    private static HandlerList handlers(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException ex) {
                throw new IllegalPluginAccessException(ex.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // Unlike Bukkit's plugin loader, no PluginEnableEvent is fired once the plugin is enabled.
        if (!setEnabled(plugin, true)) disablePlugin(plugin);
    }

    /** onDisable, then its tasks are cancelled and its listeners dropped. */
    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // Bukkit fires PluginDisableEvent before onDisable and also drops the plugin's services
        // and messaging channels; this stub does none of that.
        setEnabled(plugin, false);
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** False when onEnable / onDisable threw (logged); a plugin that fails to enable is disabled again. */
    private boolean setEnabled(Plugin plugin, boolean enabled) {
        try {
            Method m = org.bukkit.plugin.java.JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            m.setAccessible(true);
            m.invoke(plugin, enabled);
            return true;
        } catch (InvocationTargetException ex) {
            server.error("Error occurred while " + (enabled ? "enabling " : "disabling ") + plugin.getDescription().getFullName(), ex.getCause());
            return false;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(name, perm) != null) throw new IllegalArgumentException("The permission " + name + " is already defined!");
        perm.recalculatePermissibles();
    }

    @Override public Set<Permission> getDefaultPermissions(boolean op) {
        // A new mutable set is built from all permissions on each call, whereas Bukkit keeps the
        // default sets up to date as permissions are added and returns an immutable copy.
        Set<Permission> out = new HashSet<>();
        for (Permission p : permissions.values()) if (p.getDefault().getValue(op)) out.add(p);
        return out;
    }
}
