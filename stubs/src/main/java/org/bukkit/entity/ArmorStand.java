// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isVisible();
    void setVisible(boolean visible);
    boolean isSmall();
    void setSmall(boolean small);
    boolean isMarker();
    void setMarker(boolean marker);
}
