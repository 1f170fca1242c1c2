/*
 * Loads messages.yml and renders its entries through Msg.mm, passing the caller's resolvers along.
 * On first run the bundled file is copied out, and the jar's copy becomes the defaults, so keys
 * missing from the user's file fall back to the bundled text. load() must run before any lookup,
 * since raw and lines read yml directly.
 */
package com.ixvenix.guard.config;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Ph;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads messages.yml (with bundled defaults) and renders its MiniMessage strings. */
public final class Messages {

    private final BotchedGuard plugin;
    private YamlConfiguration yml;
    private YamlConfiguration defaults;

    public Messages(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        // saveResource with false never overwrites an existing user file.
        if (!f.exists()) plugin.saveResource("messages.yml", false);
        yml = YamlConfiguration.loadConfiguration(f);
        InputStream in = plugin.getResource("messages.yml");
        // Without a bundled copy, no defaults are set, and any missing key shows the marker from
        // raw.
        if (in != null) {
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            yml.setDefaults(defaults);
        }
    }

    /** Raw string for a key, or a marker if missing. */
    public String raw(String key) {
        String s = yml.getString(key);
        // A missing key gives a visible red marker instead of null.
        return s == null ? "<red>Missing message: " + key : s;
    }

    public Msg get(String key, Ph... resolvers) {
        return Msg.mm(raw(key), resolvers);
    }

    /** The message with the configured prefix prepended. */
    public Msg prefixed(String key, Ph... resolvers) {
        // The prefix and message are joined before rendering, so both go through Msg.mm as one
        // string with the same resolvers.
        return Msg.mm(raw("prefix") + raw(key), resolvers);
    }

    public void send(CommandSender to, String key, Ph... resolvers) {
        prefixed(key, resolvers).send(to);
    }

    /** All lines of a list-valued message, each rendered. */
    public List<Msg> lines(String key, Ph... resolvers) {
        List<Msg> out = new ArrayList<>();
        // Unlike raw, a missing list key yields no lines rather than a marker.
        for (String s : yml.getStringList(key)) out.add(Msg.mm(s, resolvers));
        return out;
    }

    public static Ph ph(String name, Object value) {
        return Ph.unparsed(name, value);
    }

    /** Renders a raw MiniMessage string. */
    public static Msg mm(String s, Ph... r) {
        return Msg.mm(s, r);
    }
}
