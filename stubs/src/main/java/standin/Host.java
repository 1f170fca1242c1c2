// Stand-in of the server API for running and testing the plugin: the host that boots it and acts as players and console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.world.StandInPlayer;
import standin.world.StandInWorld;

/**
 * Boots a server folder with three worlds and the plugin named by plugin.yml on the class path, then
 * acts as the server would: ticks, players joining, chatting, running commands and quitting. The thread
 * that boots (or calls an action) is the main thread while no tick loop runs (tests).
 */
public final class Host {
    private static volatile Host current;
    private final StandInServer server;
    private final JavaPlugin plugin;
    /**
     * Player state is kept only in memory for this host's lifetime, so a new boot starts every
     * player afresh, while a real server writes it to the world's player data.
     */
    private final Map<UUID, Saved> saved = new ConcurrentHashMap<>();
    private volatile boolean looping, stopped;

    /** What the server keeps of a player between sessions. */
    private record Saved(Location location, boolean op, ItemStack[] inventory, ItemStack[] enderChest) { }

    private Host(StandInServer server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    public static Host current() { return current; }

    /** Creates the folder and worlds, loads the plugin, registers its permissions and commands, enables it. */
    public static Host boot(Path serverDir) throws Exception {
        if (current != null && !current.stopped) current.stop();
        Files.createDirectories(serverDir);
        StandInServer server = new StandInServer(serverDir.toFile());
        server.addWorld(new StandInWorld("world", World.Environment.NORMAL));
        server.addWorld(new StandInWorld("world_nether", World.Environment.NETHER));
        server.addWorld(new StandInWorld("world_the_end", World.Environment.THE_END));
        ClassLoader loader = Host.class.getClassLoader();
        PluginDescriptionFile desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            desc = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class);
        init.setAccessible(true);
        init.invoke(plugin, server, desc, serverDir.resolve("plugins").resolve(desc.getName()).toFile());
        server.getPluginManager().add(plugin);
        for (Permission p : desc.getPermissions()) {
            try {
                server.getPluginManager().addPermission(p);
            } catch (IllegalArgumentException ex) {
                server.getLogger().warning("Plugin " + desc.getFullName() + " tried to register permission '" + p.getName() + "' but it's already registered");
            }
        }
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> m = e.getValue();
            if (m.get("usage") != null) c.setUsage(m.get("usage").toString());
            Object aliases = m.get("aliases");
            if (aliases instanceof List) c.setAliases(((List<?>) aliases).stream().map(Object::toString).toList());
            else if (aliases != null) c.setAliases(List.of(aliases.toString()));
            if (m.get("permission") != null) c.setPermission(m.get("permission").toString());
            if (m.get("permission-message") != null) c.setPermissionMessage(m.get("permission-message").toString());
            server.register(desc.getName(), c);
        }
        Host host = new Host(server, plugin);
        current = host;
        plugin.getLogger().info("Loading " + desc.getFullName());
        plugin.onLoad();
        server.getPluginManager().enablePlugin(plugin);
        return host;
    }

    public StandInServer server() { return server; }

    public JavaPlugin plugin() { return plugin; }

    /** Lines the console was sent (colour codes removed). */
    public List<String> console() { return server.getConsoleSender().lines; }

    /** Exceptions thrown by handlers, tasks and commands (the server logged and survived them). */
    public List<Throwable> errors() { return server.errors; }

    private void main() { if (!looping) server.mainThread = Thread.currentThread(); }

    /** Advances n ticks: due sync tasks run here, due async ones start, worlds tick. */
    public void tick(int n) {
        main();
        for (int i = 0; i < n; i++) {
            server.getScheduler().heartbeat();
            for (World w : server.getWorlds()) if (w instanceof StandInWorld) ((StandInWorld) w).tick();
        }
    }

    public long currentTick() { return server.getScheduler().currentTick(); }

    /** Waits until the async tasks started so far (and those they start) have finished. */
    public void awaitAsync() { server.getScheduler().awaitAsync(); }

    /** Runs off the main thread (as the network threads do) and waits for it. */
    private static void offMain(Runnable r) {
        try {
            CompletableFuture.runAsync(r).join();
        } catch (CompletionException ex) {
            if (ex.getCause() instanceof RuntimeException) throw (RuntimeException) ex.getCause();
            throw ex;
        }
    }

    /** Pre-login (off the main thread), then the player joins where it left (else at the world spawn). Null when refused. */
    public StandInPlayer join(String name) {
        main();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Each player connects from its own loopback address, as players on their own machines would.
        int h = name.hashCode();
        InetAddress from;
        try {
            from = InetAddress.getByAddress(new byte[] {127, (byte) (h >> 16), (byte) (h >> 8), (byte) h});
        } catch (java.net.UnknownHostException ex) {
            throw new IllegalStateException(ex);
        }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, from, id);
        offMain(() -> server.getPluginManager().callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.getLogger().info("Disconnecting " + name + ": " + pre.getKickMessage());
            return null;
        }
        Saved s = saved.get(id);
        StandInPlayer p = new StandInPlayer(name, id, s != null ? s.location() : server.getWorld("world").getSpawnLocation());
        if (s != null) {
            p.setOp(s.op());
            p.getInventory().setContents(s.inventory());
            p.getEnderChest().setContents(s.enderChest());
        }
        server.addPlayer(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
        server.getPluginManager().callEvent(e);
        if (e.getJoinMessage() != null) server.broadcastMessage(e.getJoinMessage());
        return p;
    }

    /** A chat line: a leading slash runs it as a command, else the async chat event off the main thread, then delivery. */
    public void chat(Player p, String message) {
        main();
        if (message.startsWith("/")) {
            command(p, message);
            return;
        }
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, message, new LinkedHashSet<>(server.getOnlinePlayers()));
        offMain(() -> {
            server.getPluginManager().callEvent(e);
            if (e.isCancelled()) return;
            String line = String.format(e.getFormat(), p.getDisplayName(), e.getMessage());
            for (Player r : e.getRecipients()) r.sendMessage(line);
            server.getConsoleSender().sendMessage(line);
        });
    }

    /** Runs a command line (slash optional) as the sender; players go through the preprocess event first. */
    public boolean command(CommandSender sender, String line) {
        main();
        String l = line.startsWith("/") ? line.substring(1) : line;
        // Only players get a preprocess event here; a real server also fires ServerCommandEvent
        // for console lines, which this host never does.
        if (sender instanceof Player) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent((Player) sender, "/" + l);
            server.getPluginManager().callEvent(e);
            if (e.isCancelled()) return false;
            l = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
            sender = e.getPlayer();
        }
        return server.dispatchCommand(sender, l);
    }

    /** The player leaves (kicked when a reason is given): open window closed (DISCONNECT), quit event, state kept for a rejoin. */
    public void quit(Player p, String reason) {
        main();
        if (!server.getOnlinePlayers().contains(p)) return;
        if (reason != null) server.getLogger().info(p.getName() + " lost connection: " + org.bukkit.ChatColor.stripColor(reason));
        ((StandInPlayer) p).closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00a7e" + p.getName() + " left the game",
                reason == null ? PlayerQuitEvent.QuitReason.DISCONNECTED : PlayerQuitEvent.QuitReason.KICKED);
        server.getPluginManager().callEvent(e);
        server.removePlayer(p);
        saved.put(p.getUniqueId(), new Saved(p.getLocation(), p.isOp(), p.getInventory().getContents(), p.getEnderChest().getContents()));
        if (e.getQuitMessage() != null) server.broadcastMessage(e.getQuitMessage());
    }

    /** Disables the plugin (onDisable, its tasks and listeners dropped), lets async work finish, ends the pool. */
    public void stop() {
        if (stopped) return;
        main();
        stopped = true;
        server.getPluginManager().disablePlugin(plugin);
        awaitAsync();
        server.getScheduler().shutdown();
        for (Player p : server.getOnlinePlayers()) server.removePlayer(p);
    }

    /** Boots ./run (or args[0]), ticks 20 times a second and runs console lines from standard input until "stop". */
    public static void main(String[] args) throws Exception {
        Host h = boot(Path.of(args.length > 0 ? args[0] : "run"));
        h.looping = true;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        CountDownLatch done = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            lines.add("stop");
            try { done.await(15, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }));
        long next = System.nanoTime();
        while (true) {
            for (String l; (l = lines.poll()) != null; ) {
                l = l.trim();
                // Here stop is caught before dispatch, so no plugin sees it as a command, while on
                // a real server stop is a registered command.
                if (l.equals("stop")) {
                    h.stop();
                    done.countDown();
                    return;
                }
                if (!l.isEmpty()) h.command(h.server.getConsoleSender(), l);
            }
            h.tick(1);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }
}
