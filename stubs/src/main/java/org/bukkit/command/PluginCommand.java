// Stand-in of the server API for running and testing the plugin.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command from plugin.yml; runs its executor (the plugin when none is set). */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner;
        this.usageMessage = "";
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        // An exception thrown by a completer leaves this method unwrapped. Bukkit catches it and
        // throws a CommandException that names the command.
        if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
        if (out == null && executor instanceof TabCompleter) out = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        return out == null ? super.tabComplete(sender, alias, args) : new ArrayList<>(out);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owningPlugin : executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public Plugin getPlugin() { return owningPlugin; }
}
