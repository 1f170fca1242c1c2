// Stand-in of the server API for running and testing the plugin: the console, which prints and records what it is sent.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final PermissibleBase perm = new PermissibleBase(this);
    /**
     * Kept in sending order for tests to read; the server's console keeps nothing and only logs
     * what it is sent.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    StandInConsole(StandInServer server) { this.server = server; }

    /** Prints the line without colour codes and keeps it. */
    @Override public void sendMessage(String message) {
        String plain = message.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
        lines.add(plain);
        System.out.println(plain);
    }

    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override public Spigot spigot() {
        return new Spigot() {
            @Override public void sendMessage(BaseComponent component) { StandInConsole.this.sendMessage(TextComponent.toLegacyText(component)); }

            @Override public void sendMessage(BaseComponent... components) { StandInConsole.this.sendMessage(TextComponent.toLegacyText(components)); }
        };
    }

    @Override public Server getServer() { return server; }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean isOp() { return true; }

    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }

    @Override public boolean isPermissionSet(String name) { return perm.isPermissionSet(name); }

    @Override public boolean isPermissionSet(Permission p) { return perm.isPermissionSet(p); }

    @Override public boolean hasPermission(String name) { return perm.hasPermission(name); }

    @Override public boolean hasPermission(Permission p) { return perm.hasPermission(p); }

    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm.addAttachment(plugin, name, value); }

    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perm.addAttachment(plugin); }

    @Override public void removeAttachment(PermissionAttachment attachment) { perm.removeAttachment(attachment); }

    @Override public void recalculatePermissions() { perm.recalculatePermissions(); }
}
