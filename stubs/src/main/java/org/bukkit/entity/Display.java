// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation t);
    void setBillboard(Billboard b);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
