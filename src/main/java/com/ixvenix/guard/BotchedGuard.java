/*
 * Starts the plugin. On enable it checks the server version, then builds each subsystem in a fixed
 * order, keeps it in a field and exposes it through an accessor. On disable it shuts them down in
 * roughly reverse order. Components receive this instance and reach their dependencies through the
 * accessors, as AlertManager does with data() and guardConfig(). For that reason config, messages,
 * the data store, the logger and the flag manager are built before the jail and detection systems.
 * reloadAll re-reads config and pushes it into each component that supports reloading.
 */
package com.ixvenix.guard;

import com.ixvenix.guard.alert.AlertManager;
import com.ixvenix.guard.alert.DiscordWebhook;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.CheckRegistry;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.command.GuardCommand;
import com.ixvenix.guard.command.ReportCommand;
import com.ixvenix.guard.compat.Hud;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.V;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.GuardConfig;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.crash.CrashSystem;
import com.ixvenix.guard.dupe.DupeSystem;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.FlagManager;
import com.ixvenix.guard.gui.SettingsMenu;
import com.ixvenix.guard.jail.JailListener;
import com.ixvenix.guard.jail.JailManager;
import com.ixvenix.guard.jail.JailMenus;
import com.ixvenix.guard.lag.LagSystem;
import com.ixvenix.guard.ledger.ItemLedger;
import com.ixvenix.guard.log.DetectionLogger;
import com.ixvenix.guard.medium.MediumSystem;
import com.ixvenix.guard.report.ReportManager;
import com.ixvenix.guard.util.DataStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BotchedGuard Legacy plugin entry point. Runs on Spigot 1.8.8 and newer, and
 * on Paper 1.8.8 to 1.21.10. Wires up config, logging, alerts, flags and the
 * detection systems.
 */
public final class BotchedGuard extends JavaPlugin {

    /**
     * Assigned as the very first step of onEnable and cleared as the last step of onDisable.
     */
    private static BotchedGuard instance;

    /**
     * Each subsystem field stays null until onEnable reaches its construction step, so an enable
     * that stops early leaves the later fields null.
     */
    private GuardConfig config;
    private Messages messages;
    private DataStore data;
    private DetectionLogger detectionLogger;
    private AlertManager alerts;
    private FlagManager flags;
    private CheckRegistry checks;
    private SettingsMenu settingsMenu;
    private LagSystem lag;
    private DupeSystem dupes;
    private CrashSystem crash;
    private MediumSystem medium;
    private JailManager jail;
    private JailMenus jailMenus;
    private DiscordWebhook discord;
    private ReportManager reports;

    public static BotchedGuard get() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Fail fast, before touching config or registering anything, on
        // versions this Legacy build does not support.
        if (!versionSupported()) {
            getLogger().severe("==============================================================");
            getLogger().severe(" BotchedGuard Legacy is for Paper 1.8.8 to 1.21.10, and Spigot 1.8.8 and newer.");
            getLogger().severe(" This server is running " + V.TEXT + ".");
            getLogger().severe(" Download the main BotchedGuard edition for 1.21.11 and newer instead.");
            getLogger().severe("==============================================================");
            // Returning here happens before any subsystem field is assigned, so every null check
            // in onDisable skips its step.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        X.startTicker(this);

        // Remove HUD entities left behind in the loaded worlds.
        for (World w : Bukkit.getWorlds()) {
            Hud.cleanup(w.getEntities(), Entity::remove);
        }

        // Runs before config is loaded because the nodes depend only on Setting.all(), not on any
        // config value.
        registerBypassPermissions();

        // saveDefaultConfig writes the bundled config only when none exists yet; GuardConfig then
        // reads it, and messages, data and the logger follow because later components use them.
        saveDefaultConfig();
        config = new GuardConfig(this);
        config.load();
        messages = new Messages(this);
        messages.load();
        data = new DataStore(this);
        data.load();
        detectionLogger = new DetectionLogger(this);
        detectionLogger.start();
        alerts = new AlertManager(this);
        discord = new DiscordWebhook(this);
        discord.load();
        flags = new FlagManager(this);
        // The registry is created here but is handed to the dupe, crash and medium systems further
        // down, each through its start method.
        checks = new CheckRegistry(this);

        settingsMenu = new SettingsMenu(this);
        Bukkit.getPluginManager().registerEvents(settingsMenu, this);

        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // command is then skipped instead of failing the whole enable.
        PluginCommand cmd = getCommand("botchedguard");
        if (cmd != null) {
            GuardCommand gc = new GuardCommand(this);
            cmd.setExecutor(gc);
            cmd.setTabCompleter(gc);
        }
        PluginCommand rc = getCommand("report");
        if (rc != null) {
            ReportCommand r = new ReportCommand(this);
            rc.setExecutor(r);
            rc.setTabCompleter(r);
        }

        // Periodic maintenance: decay flag points and flush the data store.
        Sched.ASYNC.runAtFixedRate(this,
                t -> {
                    flags.decay();
                    data.saveLater();
                }, config.decayIntervalSeconds(), config.decayIntervalSeconds(), TimeUnit.SECONDS);

        lag = new LagSystem(this);
        lag.start();

        jail = new JailManager(this);
        jail.start();
        // The jail is started before it is attached to the flag manager, and the menus and
        // listener below share this same JailManager instance.
        flags.setJailHook(jail);
        jailMenus = new JailMenus(this, jail);
        {
            // registerExtras runs after registerEvents, the same order CheckRegistry.register uses
            // for checks.
            JailListener jl = new JailListener(this, jail);
            Bukkit.getPluginManager().registerEvents(jl, this);
            jl.registerExtras();
        }
        Bukkit.getPluginManager().registerEvents(jailMenus, this);

        // ledger() depends on this field, so it returns null until this line has run.
        dupes = new DupeSystem(this);
        dupes.start(checks);

        crash = new CrashSystem(this);
        crash.start(checks);

        medium = new MediumSystem(this);
        medium.start(checks);

        reports = new ReportManager(this);
        reports.start();

        // Submitted last so that checks.all().size() counts whatever the three systems registered;
        // the startup event goes through the normal flag path under the name CONSOLE.
        flags.submit(Detection.of(Category.SYSTEM, "STARTUP").player("CONSOLE", null)
                .details("BotchedGuard " + getDescription().getVersion() + " enabled on "
                        + Bukkit.getName() + " " + V.TEXT + " | "
                        + checks.all().size() + " active checks")
                .action("none"));

        getLogger().info("BotchedGuard " + getDescription().getVersion() + " enabled. Logs: "
                + detectionLogger.directory());
    }

    @Override
    public void onDisable() {
        // The systems and the registry stop first, so checks are no longer running when data and
        // reports are force-saved; the logger and the webhook close last. Each step is
        // null-checked because onEnable may have stopped partway.
        if (medium != null) {
            medium.shutdown();
        }
        if (crash != null) {
            crash.shutdown();
        }
        if (dupes != null) {
            dupes.shutdown();
        }
        if (jail != null) {
            jail.shutdown();
        }
        if (lag != null) {
            lag.shutdown();
        }
        if (checks != null) {
            checks.shutdown();
        }
        if (data != null) {
            data.forceSave();
        }
        if (reports != null) {
            reports.forceSave();
        }
        if (detectionLogger != null) {
            detectionLogger.stop();
        }
        if (discord != null) {
            discord.shutdown();
        }
        instance = null;
    }

    /**
     * Declare {@code botchedguard.bypass.<check>} permissions for every
     * setting, and attach them to the {@code botchedguard.bypass.*} wildcard.
     * A player with a bypass node skips punishments for that check.
     */
    private void registerBypassPermissions() {
        // A LinkedHashMap keeps the wildcard's children in Setting order. Each node is added only
        // when it is not already registered, because Bukkit's addPermission throws on a duplicate
        // name.
        PluginManager pm = Bukkit.getPluginManager();
        Map<String, Boolean> children = new LinkedHashMap<>();
        for (Setting st : Setting.all()) {
            String node = "botchedguard.bypass." + st.key();
            children.put(node, true);
            if (pm.getPermission(node) == null) {
                pm.addPermission(new Permission(node,
                        "Skip punishments for " + st.displayName(), PermissionDefault.FALSE));
            }
        }
        // The wildcard is not created here. It is extended only when it is already defined, and
        // recalculatePermissibles makes the players who hold it pick up the new children.
        Permission all = pm.getPermission("botchedguard.bypass.*");
        if (all != null) {
            all.getChildren().putAll(children);
            all.recalculatePermissibles();
        }
    }

    /** Reload config, messages and all checks. */
    public void reloadAll() {
        // Config is reloaded first because the steps after it, such as the flag store limit, read
        // their new values from it.
        config.load();
        messages.load();
        detectionLogger.applyConfig();
        flags.store().setLimit(config.recentFlagLimit());
        checks.reloadAll();
        if (lag != null) {
            lag.reload();
        }
        if (jail != null) {
            jail.reload();
        }
        if (discord != null) {
            discord.load();
        }
        if (reports != null) {
            reports.reload();
        }
    }

    public JailManager jail() {
        return jail;
    }

    public CrashSystem crash() {
        return crash;
    }

    public MediumSystem medium() {
        return medium;
    }

    public ReportManager reports() {
        return reports;
    }

    public JailMenus jailMenus() {
        return jailMenus;
    }

    /** The live item ledger, or null when the dupe system was not started. */
    public ItemLedger ledger() {
        return dupes == null ? null : dupes.ledger();
    }

    /**
     * Whether this build should run on the running server. The Legacy build
     * stops below 1.8.8, and on Paper from 1.21.11 on.
     */
    static boolean versionSupported() {
        // Example: 1.8.7 compares below {1,8,8} and is rejected on any server. On Paper, 1.21.10
        // passes, while 1.21.11 or 1.22 fail the second comparison.
        if (compareVersion(V.TEXT, new int[] {1, 8, 8}) < 0) {
            return false;
        }
        if (!V.PAPER) {
            // Spigot is not split into branches, so everything after 1.8.8
            // belongs to this edition.
            return true;
        }
        return compareVersion(V.TEXT, new int[] {1, 21, 11}) < 0 && V.MINOR < 99;
    }

    /**
     * Compare {@code major.minor.patch[...]} against a minimum version, ignoring
     * any prerelease or build suffix. Returns negative, zero or positive like
     * {@code Integer.compare}.
     */
    static int compareVersion(String v, int[] min) {
        String core = v.split("[-+ ]")[0];
        String[] parts = core.split("\\.");
        for (int i = 0; i < min.length; i++) {
            int n = 0;
            if (i < parts.length) {
                try {
                    n = Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
                } catch (NumberFormatException ignored) {}
            }
            // The first differing part decides the result, and the parts after it are never
            // examined.
            if (n != min[i]) {
                return Integer.compare(n, min[i]);
            }
        }
        return 0;
    }

    public GuardConfig guardConfig() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public DataStore data() {
        return data;
    }

    public DetectionLogger logger() {
        return detectionLogger;
    }

    public AlertManager alerts() {
        return alerts;
    }

    public DiscordWebhook discord() {
        return discord;
    }

    public FlagManager flags() {
        return flags;
    }

    public CheckRegistry checks() {
        return checks;
    }

    public SettingsMenu settingsMenu() {
        return settingsMenu;
    }

    public LagSystem lag() {
        return lag;
    }
}
