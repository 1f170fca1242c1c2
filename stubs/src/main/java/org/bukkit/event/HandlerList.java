// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept sorted by priority; every list is known for unregisterAll. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] handlers = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    /**
     * A listener that is already registered is added a second time here, while Bukkit throws
     * IllegalStateException.
     */
    public synchronized void register(RegisteredListener l) {
        List<RegisteredListener> list = new ArrayList<>(List.of(handlers));
        list.add(l);
        list.sort(Comparator.comparing(RegisteredListener::getPriority)); // stable: same priority keeps order
        handlers = list.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(RegisteredListener l) {
        handlers = List.of(handlers).stream().filter(h -> h != l).toArray(RegisteredListener[]::new);
    }

    public synchronized void unregister(Listener l) {
        handlers = List.of(handlers).stream().filter(h -> h.getListener() != l).toArray(RegisteredListener[]::new);
    }

    public synchronized void unregister(Plugin p) {
        handlers = List.of(handlers).stream().filter(h -> h.getPlugin() != p).toArray(RegisteredListener[]::new);
    }

    public RegisteredListener[] getRegisteredListeners() { return handlers; }

    public static void unregisterAll(Listener l) { for (HandlerList h : ALL) h.unregister(l); }

    public static void unregisterAll(Plugin p) { for (HandlerList h : ALL) h.unregister(p); }
}
