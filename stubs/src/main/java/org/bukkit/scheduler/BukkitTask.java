// Stand-in of the server API for running and testing the plugin.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}
