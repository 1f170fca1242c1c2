/*
 * Enforces jail state for players whose UUID the JailManager reports as jailed, and shields cell
 * blocks from everyone. Most handlers run at LOWEST to cancel early, and several have a HIGHEST
 * twin that cancels again if a later listener un-cancelled the event. Join and respawn hand the
 * player back to JailManager two ticks later through Sched. Two per-player timestamp maps throttle
 * chat feedback and flag submissions, and both are cleared on quit. registerExtras is not an event
 * handler and must be called on its own to hook events that are looked up by class name through
 * X.listen.
 */
package com.ixvenix.guard.jail;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.Msg;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.flag.Detection;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

/**
 * Keeps jailed players in the cell: commands outside the whitelist are cancelled, chat is routed
 * by the configured mode, movement and teleports out of the cell are stopped, and most world
 * interaction is denied. Cell blocks are also protected from breaking, explosions, fire and pistons.
 */
public final class JailListener implements Listener {

    /**
     * Supplies config, messages, the flag pipeline and the scheduler owner for every handler
     * below.
     */
    private final BotchedGuard plugin;
    private final JailManager jail;

    /**
     * Last time in milliseconds a jail message reached each player. It is concurrent because tell
     * is also reached from the asynchronous chat handler.
     */
    private final Map<UUID, Long> msgCooldown = new ConcurrentHashMap<>();
    /**
     * Last time a blocked-command flag was submitted per player, read only by blockCommand.
     */
    private final Map<UUID, Long> logCooldown = new ConcurrentHashMap<>();

    public JailListener(BotchedGuard plugin, JailManager jail) {
        this.plugin = plugin;
        this.jail = jail;
    }

    /**
     * False for any non-player entity, including null, because instanceof rejects null. This lets
     * handlers pass shooters, vehicle riders or damagers straight in.
     */
    private boolean jailed(Entity e) {
        return e instanceof Player p && jail.isJailed(p.getUniqueId());
    }

    /**
     * A single cooldown covers all message keys. For example, a blocked command at t=0 followed by
     * a menu attempt at t=1000 ms shows only the first message, and a third attempt at t=1600 is
     * shown again.
     */
    private void tell(Player p, String key) {
        long now = System.currentTimeMillis();
        Long last = msgCooldown.get(p.getUniqueId());
        if (last != null && now - last < 1500L) {
            return;
        }
        msgCooldown.put(p.getUniqueId(), now);
        plugin.messages().send(p, key);
    }

    /* -------- arrival -------- */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Any of three conditions schedules the JailManager join logic: an active jail, an outbox
        // entry in the store, or logging in while standing inside the cell.
        if (jail.isJailed(p.getUniqueId())
                || jail.store().outbox(p.getUniqueId()) != null
                || jail.cell().inside(p.getLocation())) {
            // Runs on the player's own scheduler two ticks after the join event instead of inside
            // it.
            Sched.of(p).runDelayed(plugin, task -> jail.onJoin(p), null, 2L);
        }
    }

    /**
     * MONITOR runs after all other listeners. JailManager.onQuit comes first, then both cooldown
     * entries are dropped so the maps do not grow with departed players.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        jail.onQuit(e.getPlayer());
        msgCooldown.remove(e.getPlayer().getUniqueId());
        logCooldown.remove(e.getPlayer().getUniqueId());
        // The store is marked changed only for players who are still jailed after
        // JailManager.onQuit has run.
        if (jail.isJailed(e.getPlayer().getUniqueId())) {
            jail.store().changed();
        }
    }

    /* -------- respawn into the cell -------- */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        if (!jailed(e.getPlayer())) {
            return;
        }
        // A null center leaves the server's chosen respawn point unchanged, and the delayed
        // enterCell below still places the player.
        Location cell = jail.cell().center();
        if (cell != null) {
            e.setRespawnLocation(cell);
        }
        Player p = e.getPlayer();
        Sched.of(p).runDelayed(plugin, task -> {
            // The record is fetched again after the delay. If the player was released within those
            // two ticks it is null and nothing happens.
            JailRecord r = jail.record(p.getUniqueId());
            if (r != null) {
                jail.enterCell(p, r, false);
            }
        }, null, 2L);
    }

    /* -------- command whitelist -------- */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        blockCommand(e);
    }

    /**
     * The HIGHEST pass only cancels again without messaging or flagging, so the player gets
     * feedback once, from the LOWEST pass.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandLate(PlayerCommandPreprocessEvent e) {
        // Cancels again what a later plugin let through, but leaves the allowed commands alone.
        if (jailed(e.getPlayer()) && !allowed(e.getMessage())) {
            e.setCancelled(true);
        }
    }

    private void blockCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!jail.isJailed(p.getUniqueId()) || allowed(e.getMessage())) {
            return;
        }
        e.setCancelled(true);
        tell(p, "jail.no-commands");
        // Flags are throttled separately from messages. The check uses a strict greater-than, so a
        // retry exactly 10000 ms later is not flagged, but one at 10001 ms is.
        long now = System.currentTimeMillis();
        Long last = logCooldown.get(p.getUniqueId());
        if (last == null || now - last > 10_000L) {
            logCooldown.put(p.getUniqueId(), now);
            // Long command lines are cut to their first 100 characters plus "..." before going
            // into the detection details.
            String cmd = e.getMessage().length() > 100
                    ? e.getMessage().substring(0, 100) + "..." : e.getMessage();
            plugin.flags().submit(Detection.of(Category.JAIL, "JAIL-COMMAND-BLOCKED")
                    .player(p).at(p.getLocation())
                    .details("tried " + cmd).action("blocked"));
        }
    }

    /** Whether {@code jail.allowed-commands} lets this command line through. */
    private boolean allowed(String message) {
        // Takes the first word after the leading character, in lower case. For example,
        // "/Minecraft:TP Steve" gives "minecraft:tp" and then "tp" once the namespace is cut. A
        // message of length 0 or 1 gives an empty label.
        String label = message.length() > 1
                ? message.substring(1).split(" ")[0].toLowerCase(Locale.ROOT) : "";
        int ns = label.indexOf(':');
        if (ns >= 0) {
            label = label.substring(ns + 1);
        }
        // The list is read from config on every call, so reloaded entries apply at once. Matching
        // is case-insensitive against the label with its namespace stripped.
        List<String> allowed = plugin.getConfig().getStringList("jail.allowed-commands");
        for (String a : allowed) {
            if (a.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    /* ---- events registered by name, since they may be missing on the running server ---- */

    /** Filters the command list sent to jailed players down to the whitelist and blocks gliding. */
    @SuppressWarnings("unchecked")
    public void registerExtras() {
        // The command collection is obtained reflectively, and every name not equal, ignoring
        // case, to a whitelist entry is removed. Here names are not stripped of a namespace, so a
        // form like "minecraft:tp" stays only if listed verbatim.
        X.listen(plugin, this, "org.bukkit.event.player.PlayerCommandSendEvent", EventPriority.HIGHEST,
                false, ev -> {
                    Player p = ((PlayerEvent) ev).getPlayer();
                    if (!jailed(p)) {
                        return;
                    }
                    List<String> allowed = plugin.getConfig().getStringList("jail.allowed-commands");
                    Object cmds = X.call(ev, "getCommands");
                    if (cmds instanceof Collection<?> c) {
                        ((Collection<String>) c).removeIf(cmd ->
                                allowed.stream().noneMatch(a -> a.equalsIgnoreCase(cmd)));
                    }
                });

        // jailed players may not start gliding
        X.listen(plugin, this, "org.bukkit.event.entity.EntityToggleGlideEvent", EventPriority.LOWEST,
                false, ev -> {
                    // Only the start of gliding, where isGliding returns TRUE, is cancelled.
                    // Stopping a glide always goes through.
                    if (Boolean.TRUE.equals(X.call(ev, "isGliding"))
                            && jailed(((EntityEvent) ev).getEntity())) {
                        X.cancel(ev);
                    }
                });
    }

    /* -------- chat -------- */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (!jail.isJailed(p.getUniqueId())) {
            return;
        }
        // The mode defaults to "staff-only". "normal" leaves chat untouched and "muted" swallows
        // it with a message. Any other value, including unknown ones, takes the routed path below.
        String mode = plugin.getConfig().getString("jail.chat", "staff-only").toLowerCase(Locale.ROOT);
        if (mode.equals("normal")) {
            return;
        }
        e.setCancelled(true);
        if (mode.equals("muted")) {
            tell(p, "jail.muted");
            return;
        }
        Msg line = plugin.messages().prefixed("jail.chat-format",
                Messages.ph("player", p.getName()),
                Messages.ph("message", e.getMessage()));
        // The formatted line goes to the sender, to online players with the review permission or
        // who are jailed themselves, and to the console. Jailed players therefore see each other's
        // messages.
        line.send(p);
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.equals(p)) {
                continue;
            }
            if (staff.hasPermission("botchedguard.jail.review") || jail.isJailed(staff.getUniqueId())) {
                line.send(staff);
            }
        }
        line.send(Bukkit.getConsoleSender());
    }

    /* -------- the leash -------- */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        if (!jail.isJailed(p.getUniqueId())) {
            return;
        }
        // Teleports that end inside the cell always pass. Teleports are also allowed while the
        // cell is not ready, so a player is not stuck with no valid destination.
        if (jail.cell().inside(e.getTo())) {
            return;
        }
        if (!jail.cell().ready()) {
            return;
        }
        e.setCancelled(true);
        // Teleports with cause UNKNOWN are still cancelled, but without the escape message.
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.UNKNOWN) {
            tell(p, "jail.no-escape");
        }
    }

    /** Cancels again after other plugins have handled the teleport. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTeleportLate(PlayerTeleportEvent e) {
        if (jailed(e.getPlayer()) && jail.cell().ready() && !jail.cell().inside(e.getTo())) {
            e.setCancelled(true);
        }
    }

    /** Only reacts when the player changes block or world. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent e) {
        Location to = e.getTo();
        Location from = e.getFrom();
        // Movement within one block returns early. For example, moving from x=10.2 to 10.8 keeps
        // block 10 and is ignored, while 10.8 to 11.1 is checked.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ() && from.getWorld() == to.getWorld()) {
            return;
        }
        Player p = e.getPlayer();
        if (!jail.isJailed(p.getUniqueId()) || !jail.cell().ready() || jail.cell().inside(to)) {
            return;
        }
        // moved out of the cell: cancel when coming from inside, put them at the cell center when
        // in the same world, otherwise cancel and send them into the cell again
        Location center = jail.cell().center();
        // When the player leaves the cell from inside, the move is cancelled. When they are
        // already outside in the cell's world, they are redirected to the center. When they are in
        // another world, the move is cancelled and enterCell is scheduled.
        if (jail.cell().inside(from)) {
            e.setCancelled(true);
        } else if (center != null && to.getWorld() == center.getWorld()) {
            // Yaw and pitch are copied from the target so the redirect does not snap the player's
            // view.
            center.setYaw(to.getYaw());
            center.setPitch(to.getPitch());
            e.setTo(center);
        } else {
            e.setCancelled(true);
            // While the UUID is in jail.moving, no further enterCell is scheduled, so repeated
            // moves during a transfer do not queue duplicates.
            if (jail.moving.contains(p.getUniqueId())) {
                return;
            }
            JailRecord r = jail.record(p.getUniqueId());
            if (r != null) {
                Sched.of(p).run(plugin, task -> jail.enterCell(p, r, false), null);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPortal(PlayerPortalEvent e) {
        if (jailed(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onFly(PlayerToggleFlightEvent e) {
        // Only switching flight on is blocked. Removing allowFlight also stops the client from
        // trying again.
        if (e.isFlying() && jailed(e.getPlayer())) {
            e.setCancelled(true);
            e.getPlayer().setAllowFlight(false);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onVehicle(VehicleEnterEvent e) {
        if (jailed(e.getEntered())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGameMode(PlayerGameModeChangeEvent e) {
        Player p = e.getPlayer();
        // Mode changes made while the player is in jail.moving pass through. If the configured
        // mode does not parse and parseMode yields null, every mode is allowed.
        if (!jail.isJailed(p.getUniqueId()) || jail.moving.contains(p.getUniqueId())) {
            return;
        }
        GameMode want = JailManager.parseMode(
                plugin.getConfig().getString("jail.game-mode", "ADVENTURE"));
        if (want != null && e.getNewGameMode() != want) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onOpen(InventoryOpenEvent e) {
        if (!jailed(e.getPlayer())) {
            return;
        }
        InventoryType t = e.getInventory().getType();
        // The player's own inventory views pass, and every other container type is cancelled with
        // a throttled message.
        if (t == InventoryType.PLAYER || t == InventoryType.CRAFTING) {
            return;
        }
        e.setCancelled(true);
        if (e.getPlayer() instanceof Player p) {
            tell(p, "jail.no-menus");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onOpenLate(InventoryOpenEvent e) {
        if (!jailed(e.getPlayer())) {
            return;
        }
        InventoryType t = e.getInventory().getType();
        if (t != InventoryType.PLAYER && t != InventoryType.CRAFTING) {
            e.setCancelled(true);
        }
    }

    /** Denies use of the clicked block and the held item. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent e) {
        if (!jailed(e.getPlayer())) {
            return;
        }
        // Both the block use and the item use are denied and the event is cancelled, so neither
        // half of the interaction goes through.
        e.setUseInteractedBlock(Event.Result.DENY);
        e.setUseItemInHand(Event.Result.DENY);
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (jailed(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (jailed(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLaunch(ProjectileLaunchEvent e) {
        if (e.getEntity().getShooter() instanceof Player p && jail.isJailed(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBucket(PlayerBucketEmptyEvent e) {
        if (jailed(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBucketFill(PlayerBucketFillEvent e) {
        if (jailed(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPickup(PlayerPickupItemEvent e) {
        // Items lying inside the cell may still be picked up, and only pickups from outside it are
        // blocked.
        if (jailed(e.getPlayer()) && !jail.cell().inside(e.getItem().getLocation())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent e) {
        // Jailed players take no damage from any source.
        if (jailed(e.getEntity())) {
            e.setCancelled(true);
            return;
        }
        if (e instanceof EntityDamageByEntityEvent byEntity) {
            Entity src = byEntity.getDamager();
            // A projectile is traced back to its shooter, so arrows fired by a jailed player are
            // treated like melee from them.
            if (src instanceof Projectile proj && proj.getShooter() instanceof Entity shooter) {
                src = shooter;
            }
            if (jailed(src)) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onFood(FoodLevelChangeEvent e) {
        // only a drop in food level is cancelled
        if (jailed(e.getEntity()) && e.getEntity() instanceof Player p
                && e.getFoodLevel() < p.getFoodLevel()) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBreak(BlockBreakEvent e) {
        // Jailed players may break no block at all. Others may not break cell blocks unless they
        // hold the set permission and are sneaking.
        if (jailed(e.getPlayer()) || jail.cell().isCellBlock(e.getBlock())) {
            // players with the set permission may edit cell blocks while sneaking
            if (!jailed(e.getPlayer()) && e.getPlayer().hasPermission("botchedguard.jail.set")
                    && e.getPlayer().isSneaking()) {
                return;
            }
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlace(BlockPlaceEvent e) {
        if (jailed(e.getPlayer()) || jail.cell().isCellBlock(e.getBlock())) {
            // Mirrors onBreak: the sneaking exception holds only for non-jailed holders of the set
            // permission.
            if (!jailed(e.getPlayer()) && e.getPlayer().hasPermission("botchedguard.jail.set")
                    && e.getPlayer().isSneaking()) {
                return;
            }
            e.setCancelled(true);
        }
    }

    /* -------- cell protection from the outside -------- */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExplode(EntityExplodeEvent e) {
        // Only cell blocks are removed from the blast list. The explosion still destroys
        // everything else.
        e.blockList().removeIf(b -> jail.cell().isCellBlock(b));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockExplode(BlockExplodeEvent e) {
        e.blockList().removeIf(b -> jail.cell().isCellBlock(b));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBurn(BlockBurnEvent e) {
        if (jail.cell().isCellBlock(e.getBlock())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPiston(BlockPistonExtendEvent e) {
        // One cell block among the pushed blocks cancels the whole piston move, because a partial
        // move is not possible.
        if (e.getBlocks().stream().anyMatch(b -> jail.cell().isCellBlock(b))) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPistonRetract(BlockPistonRetractEvent e) {
        // The same rule applies to blocks a sticky piston pulls back.
        if (e.getBlocks().stream().anyMatch(b -> jail.cell().isCellBlock(b))) {
            e.setCancelled(true);
        }
    }
}
