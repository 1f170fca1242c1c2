// Stand-in of the server API for running and testing the plugin.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender { }
