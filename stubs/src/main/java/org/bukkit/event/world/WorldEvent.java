// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
    private final World world;

    public WorldEvent(World world) { this.world = world; }

    public WorldEvent(World world, boolean isAsync) {
        super(isAsync);
        this.world = world;
    }

    public World getWorld() { return world; }
}
