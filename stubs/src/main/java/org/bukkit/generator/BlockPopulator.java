// Stand-in of the server API for running and testing the plugin.
package org.bukkit.generator;

/**
 * Has no populate method, unlike Bukkit's class.
 */
public abstract class BlockPopulator { }
