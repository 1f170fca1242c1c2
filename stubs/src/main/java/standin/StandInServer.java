// Stand-in of the server API for running and testing the plugin: the server the plugin sees through Bukkit.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import standin.items.StandInInventory;
import standin.items.StandInItemFactory;
import standin.world.StandInOfflinePlayer;
import standin.world.StandInWorld;

public final class StandInServer implements Server {
    private static volatile StandInServer current;
    private final File container;
    private final Logger logger = PluginLog.create(null);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInConsole console = new StandInConsole(this);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    final List<Throwable> errors = new CopyOnWriteArrayList<>();
    volatile Thread mainThread = Thread.currentThread();

    StandInServer(File container) {
        this.container = container;
        current = this;
        Bukkit.setServer(this);
    }

    public static StandInServer get() { return current; }

    public void addWorld(World w) { worlds.add(w); }

    public void addPlayer(Player p) {
        players.add(p);
        known.put(p.getUniqueId(), new StandInOfflinePlayer(p.getName(), p.getUniqueId()));
    }

    public void removePlayer(Player p) { players.remove(p); }

    /** Logs an error of a handler, task or command and keeps it for Host.errors(). */
    void error(String message, Throwable t) {
        errors.add(t);
        logger.log(Level.SEVERE, message, t);
    }

    /** Registers a plugin.yml command under its name, its aliases and "plugin:label" (first come keeps a plain label). */
    void register(String fallbackPrefix, PluginCommand command) {
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String l = label.toLowerCase(Locale.ROOT);
            commands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + l, command);
            commands.putIfAbsent(l, command);
        }
    }

    /**
     * Both names are fixed strings here, whereas a running server reports its own name and build.
     */
    @Override public String getName() { return "Paper"; }

    @Override public String getBukkitVersion() { return "1.21.10-R0.1-SNAPSHOT"; }

    @Override public Logger getLogger() { return logger; }

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }

    @Override public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The exact name, else the online name it starts with that is closest in length. */
    @Override public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player p : players) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override public Player getPlayer(UUID id) {
        for (Player p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer p = getOfflinePlayerIfCached(name);
        // The name is never looked up with a profile service. An unknown name always gets the
        // offline-mode id made from "OfflinePlayer:" plus the name, whereas a server in online
        // mode can fetch the account's real id.
        return p != null ? p : new StandInOfflinePlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        OfflinePlayer p = known.get(id);
        return p != null ? p : new StandInOfflinePlayer(null, id);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        for (OfflinePlayer p : known.values()) if (name.equalsIgnoreCase(p.getName())) return p;
        return null;
    }

    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    @Override public Entity getEntity(UUID uuid) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        return null;
    }

    @Override public List<World> getWorlds() { return Collections.unmodifiableList(worlds); }

    @Override public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    @Override public World getWorld(UUID uid) {
        for (World w : worlds) if (w.getUID().equals(uid)) return w;
        return null;
    }

    /**
     * Only the creator's name and environment are used. Seed, generator and world type are
     * ignored, and nothing is written under the world container, unlike a real server that
     * generates or loads the world from disk.
     */
    @Override public World createWorld(WorldCreator creator) {
        World w = getWorld(creator.name());
        if (w != null) return w;
        w = new StandInWorld(creator.name(), creator.environment());
        addWorld(w);
        return w;
    }

    @Override public File getWorldContainer() { return container; }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override public StandInScheduler getScheduler() { return scheduler; }

    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }

    @Override public RegionScheduler getRegionScheduler() { return scheduler; }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public StandInConsole getConsoleSender() { return console; }

    @Override public PluginCommand getPluginCommand(String name) {
        Command c = commands.get(name.toLowerCase(Locale.ROOT));
        return c instanceof PluginCommand ? (PluginCommand) c : null;
    }

    /** Runs "label args..." (no slash) as the sender; an unknown label tells the sender so and gives false. */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0];
        Command c = commands.get(label.toLowerCase(Locale.ROOT));
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            error("Command exception executing '" + commandLine + "'", ex.getCause() != null ? ex.getCause() : ex);
        }
        return true;
    }

    /**
     * Every online player gets the message with no permission check, whereas the server sends it
     * only to holders of the users' broadcast permission. The count always includes the console.
     */
    @Override public int broadcastMessage(String message) {
        for (Player p : players) p.sendMessage(message);
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(InventoryType.CHEST, size, owner, title);
    }

    @Override public ItemFactory getItemFactory() { return StandInItemFactory.INSTANCE; }
}
