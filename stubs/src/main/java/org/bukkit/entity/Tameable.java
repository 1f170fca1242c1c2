// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();
    void setTamed(boolean tamed);
}
