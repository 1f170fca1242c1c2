// Stand-in of the server API for running and testing the plugin: one side's four lines.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {
    String[] getLines();
    String getLine(int i);
    void setLine(int i, String line);
    List<Component> lines();
    Component line(int i);
    void line(int i, Component line);
}
