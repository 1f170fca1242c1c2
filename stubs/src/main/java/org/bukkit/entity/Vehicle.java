// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

public interface Vehicle extends Entity { }
