// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.inventory;

public enum DragType { SINGLE, EVEN }
