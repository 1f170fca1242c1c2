// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item spawnee) { super(spawnee); }

    @Override public Item getEntity() { return (Item) entity; }
}
