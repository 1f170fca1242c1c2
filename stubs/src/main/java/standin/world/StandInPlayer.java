// Stand-in of the server API for running and testing the plugin: an online player with inventories,
// an open window, cursor, game mode, op and permissions, and the list of messages it was sent.
package standin.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

import standin.Host;
import standin.items.StandInInventory;
import standin.items.StandInPlayerInventory;
import standin.items.StandInView;

public class StandInPlayer extends StandInEntity.Living implements Player {
    private final String name;
    private String displayName;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Inventory enderChest = new StandInInventory(InventoryType.ENDER_CHEST, 27, this, "Ender Chest");
    private final Inventory crafting = new StandInInventory(InventoryType.CRAFTING, 5, this, "Crafting");
    private final PermissibleBase perm = new PermissibleBase(this);
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final boolean playedBefore;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, sneaking, flying, allowFlight;
    private int food = 20;
    private Location respawn;
    private String actionBar;
    private List<String> commands = List.of();
    private ServerPlayer handle;

    public StandInPlayer(String name, UUID uuid, Location spawn) {
        super(EntityType.PLAYER, spawn, uuid);
        this.name = name;
        this.displayName = name;
        this.playedBefore = StandInOfflinePlayer.known(uuid);
        ((StandInWorld) spawn.getWorld()).enter(this);
    }

    /** Every message this player was sent, as plain text, oldest first. */
    public List<String> messages() { return messages; }

    /** The last action bar text shown, or null. */
    public String actionBar() { return actionBar; }

    /** The command names the client was last sent (after PlayerCommandSendEvent). */
    public List<String> commands() { return commands; }

    /** The server-side handle whose fields reach the player's network channel. */
    public synchronized ServerPlayer getHandle() {
        if (handle == null) handle = new ServerPlayer(this);
        return handle;
    }

    /** The client registers a plugin channel: it is listened to, then PlayerRegisterChannelEvent fires. */
    public void registerChannel(String channel) {
        if (channels.add(channel)) Bukkit.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, channel));
    }

    // ---- identity, messages --------------------------------------------------------------------

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String n) { displayName = n == null ? name : n; }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    @Override public boolean isValid() { return isOnline() && !isDead(); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    /**
     * Messages are only recorded, with colour codes stripped, and are never delivered to a client
     * as the server would deliver them.
     */
    @Override public void sendMessage(String message) { messages.add(ChatColor.stripColor(message)); }
    @Override public void sendMessage(String... lines) { for (String l : lines) sendMessage(l); }
    @Override public void sendMessage(Component message) { messages.add(plain(message)); }

    private static String plain(Component c) { return ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(c)); }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[]{component}); }
            @Override public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }
            @Override public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = ChatColor.stripColor(BaseComponent.toPlainText(components));
                if (position == ChatMessageType.ACTION_BAR) actionBar = text;
                else messages.add(text);
            }
        };
    }

    /** Leaves the server through the host (quit event with the reason). */
    @Override
    public void kickPlayer(String message) {
        // Without a current host this does nothing, so the player stays online, unlike the server,
        // where a kick always disconnects.
        if (Host.current() != null) Host.current().quit(this, message == null ? "" : message);
    }

    @Override public void kick(Component message) { kickPlayer(message == null ? "" : plain(message)); }

    // ---- permissions -------------------------------------------------------------------------

    @Override public boolean isOp() { return op; }
    /**
     * Op here is only this object's field, unlike the server, which also writes the change to its
     * shared operator list.
     */
    @Override public void setOp(boolean value) { op = value; perm.recalculatePermissions(); }
    @Override public boolean isPermissionSet(String n) { return perm.isPermissionSet(n); }
    @Override public boolean isPermissionSet(Permission p) { return perm.isPermissionSet(p); }
    @Override public boolean hasPermission(String n) { return perm.hasPermission(n); }
    @Override public boolean hasPermission(Permission p) { return perm.hasPermission(p); }
    @Override public PermissionAttachment addAttachment(Plugin p, String n, boolean v) { return perm.addAttachment(p, n, v); }
    @Override public PermissionAttachment addAttachment(Plugin p) { return perm.addAttachment(p); }
    @Override public void removeAttachment(PermissionAttachment a) { perm.removeAttachment(a); }
    @Override public void recalculatePermissions() { perm.recalculatePermissions(); }

    // ---- inventories -------------------------------------------------------------------------

    @Override public StandInPlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }

    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : new StandInView(crafting, inventory, this, "Crafting");
    }

    /** Closes what is open, then fires InventoryOpenEvent; null when it is cancelled. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (view != null) closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        String title = inv instanceof StandInInventory s ? s.title() : inv.getType().getDefaultTitle();
        InventoryView v = new StandInView(inv, inventory, this, title);
        InventoryOpenEvent e = new InventoryOpenEvent(v);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = v;
        inv.getViewers().add(this);
        return v;
    }

    @Override public void closeInventory() { closeInventory(InventoryCloseEvent.Reason.PLUGIN); }

    /** Fires InventoryCloseEvent for the open window; the cursor and crafting grid go back to the inventory. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        InventoryView v = getOpenInventory();
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v, reason));
        if (view != null) view.getTopInventory().getViewers().remove(this);
        view = null;
        List<ItemStack> back = new ArrayList<>();
        if (cursor != null) back.add(cursor);
        cursor = null;
        for (int i = 1; i < 5; i++) if (crafting.getItem(i) != null) back.add(crafting.getItem(i));
        crafting.clear();
        for (ItemStack it : back)
            for (ItemStack left : inventory.addItem(it).values()) getWorld().dropItem(getLocation(), left).setThrower(getUniqueId());
    }

    /**
     * This has an empty body, unlike the server, which resends the whole inventory contents to the
     * client.
     */
    @Override public void updateInventory() { }

    /** Sends the command list: every plugin command and alias (plain and plugin:label) the player may use, through PlayerCommandSendEvent. */
    @Override
    public void updateCommands() {
        Set<String> names = new HashSet<>();
        for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
            for (Map.Entry<String, Map<String, Object>> c : pl.getDescription().getCommands().entrySet()) {
                Object p = c.getValue() == null ? null : c.getValue().get("permission");
                if (p != null && !hasPermission(p.toString())) continue;
                List<String> labels = new ArrayList<>(List.of(c.getKey()));
                Object a = c.getValue() == null ? null : c.getValue().get("aliases");
                if (a instanceof List<?> l) for (Object o : l) labels.add(String.valueOf(o));
                else if (a != null) labels.add(a.toString());
                for (String l : labels) {
                    names.add(l.toLowerCase(Locale.ROOT));
                    names.add(pl.getName().toLowerCase(Locale.ROOT) + ":" + l.toLowerCase(Locale.ROOT));
                }
            }
        }
        PlayerCommandSendEvent e = new PlayerCommandSendEvent(this, names);
        Bukkit.getPluginManager().callEvent(e);
        commands = List.copyOf(new java.util.TreeSet<>(e.getCommands()));
    }

    // ---- state -------------------------------------------------------------------------------

    @Override public GameMode getGameMode() { return gameMode; }

    /** Fires PlayerGameModeChangeEvent; creative and spectator may fly, the others may not. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent e = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (flying && allowFlight);
    }

    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean f) {
        if (f && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = f;
    }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    @Override public int getFoodLevel() { return food; }
    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    @Override public void setRespawnLocation(Location l) { respawn = l == null ? null : l.clone(); }
    @Override public boolean canSee(Entity e) { return !hidden.contains(e.getUniqueId()); }
    /**
     * The plugin argument is ignored and the hidden set is shared, unlike the server, which tracks
     * hiding per plugin and shows the entity again only after every hiding plugin has shown it.
     */
    @Override public void hideEntity(Plugin plugin, Entity e) { hidden.add(e.getUniqueId()); }
    @Override public Set<String> getListeningPluginChannels() { return Set.copyOf(channels); }

    /**
     * Refused while carrying passengers; dismounts, fires PlayerTeleportEvent (honouring a cancel or
     * a changed destination), closes an open window, moves, then PlayerChangedWorldEvent on a world change.
     */
    @Override
    public boolean teleport(Location l, TeleportCause cause) {
        if (isDead() || !getPassengers().isEmpty() || l.getWorld() == null) return false;
        leaveVehicle();
        Location from = getLocation();
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, from, l.clone(), cause);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        if (view != null) closeInventory(InventoryCloseEvent.Reason.TELEPORT);
        World old = getWorld();
        moveTo(e.getTo());
        if (old != getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, old));
        return true;
    }

    @Override public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
