// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
    void setSource(Entity source);
}
