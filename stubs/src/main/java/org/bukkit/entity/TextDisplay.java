// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();
    void setText(String text);
    boolean isSeeThrough();
    void setSeeThrough(boolean seeThrough);
    boolean isShadowed();
    void setShadowed(boolean shadowed);
    boolean isDefaultBackground();
    void setDefaultBackground(boolean defaultBackground);
    Color getBackgroundColor();
    void setBackgroundColor(Color color);
}
