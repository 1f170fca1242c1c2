// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    void setText(String text);
    void setSeeThrough(boolean seeThrough);
    void setShadowed(boolean shadowed);
    void setDefaultBackground(boolean defaultBackground);
    void setBackgroundColor(Color color);
}
