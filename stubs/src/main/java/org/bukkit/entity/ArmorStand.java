// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);
    void setSmall(boolean small);
    boolean isMarker();
    void setMarker(boolean marker);
}
