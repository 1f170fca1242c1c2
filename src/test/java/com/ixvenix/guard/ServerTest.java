package com.ixvenix.guard;

import java.lang.reflect.Field;
import java.nio.file.Path;

import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.flag.Flag;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.world.StandInPlayer;

/** Boots the stand-in server with the real plugin in a fresh folder for each test. */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected Host host;
    protected BotchedGuard plugin;

    @BeforeEach
    void bootServer() throws Exception {
        // A server loads the plugin's classes anew each start; here they stay, so the tick counter's
        // started mark is cleared as a new class load would.
        Field ticking = X.class.getDeclaredField("ticking");
        ticking.setAccessible(true);
        ticking.set(null, false);
        host = Host.boot(dir);
        plugin = (BotchedGuard) host.plugin();
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    /** A joined player made op (staff). */
    protected StandInPlayer staff(String name) {
        StandInPlayer p = host.join(name);
        p.setOp(true);
        return p;
    }

    /** The newest stored flag with this check tag, or null. */
    protected Flag flag(String tag) {
        for (Flag f : plugin.flags().store().latest(1000))
            if (f.checkTag().equals(tag)) return f;
        return null;
    }

    /** True when a message the player received contains the text. */
    protected static boolean told(StandInPlayer p, String text) {
        return p.messages().stream().anyMatch(m -> m.contains(text));
    }

    /** Sets config key/value pairs in the file and reloads the plugin as /bg reload does. */
    protected void config(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) plugin.getConfig().set((String) kv[i], kv[i + 1]);
        plugin.saveConfig();
        plugin.reloadAll();
    }

    /** Fires the event through the server's plugin manager and returns it. */
    protected static <T extends Event> T fire(T e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }
}
