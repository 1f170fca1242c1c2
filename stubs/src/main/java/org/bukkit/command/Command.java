// Stand-in of the server API for running and testing the plugin.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private List<String> aliases;
    private String permission;
    private String permissionMessage;
    protected String usageMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
        this.aliases = new ArrayList<>();
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        // Every online player whose name matches is offered, in the order the server lists them.
        // Bukkit instead skips players that a sending player cannot see, and sorts the matches
        // ignoring case.
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        return out;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public Command setPermissionMessage(String message) { permissionMessage = message; return this; }

    public Command setUsage(String usage) { usageMessage = usage == null ? "" : usage; return this; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        if (permissionMessage == null) {
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) target.sendMessage(line);
        }
        return false;
    }
}
