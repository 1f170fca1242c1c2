// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
