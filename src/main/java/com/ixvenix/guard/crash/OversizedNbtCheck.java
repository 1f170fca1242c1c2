package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.flag.Detection;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Two limits on item data.
 *
 * <p><b>Per item</b> &mdash; a single item bigger than {@code max-item-bytes}
 * is taken away as soon as it is touched: clicked, dragged, dropped, placed,
 * put in an item frame, picked up or spawned on the ground. The item goes to
 * quarantine.</p>
 *
 * <p><b>Per inventory</b> &mdash; an item of at least {@code heavy-item-bytes}
 * may not go into an inventory when that would take its total past
 * {@code max-inventory-bytes} (player inventory and ender chest) or
 * {@code max-container-bytes} (other containers). The check runs on the
 * estimated size.</p>
 *
 * <p>Saved player files are trimmed before login, and the inventory and ender
 * chest are trimmed again on join.</p>
 */
public final class OversizedNbtCheck extends CrashCheck {

    private volatile long maxItem = 1048576L;
    private volatile long maxInventory = 1048576L;
    private volatile long maxContainer = 1048576L;
    private volatile long heavy = 8192L;

    public OversizedNbtCheck(final BotchedGuard plugin, final Setting setting,
                             final CrashSystem system) {
        super(plugin, setting, system);
    }

    @Override
    protected void load() {
        // Floors on the configured values: a single item may be at least 8192 bytes, and the
        // inventory and container limits are never below the single-item limit. The heavy
        // threshold is never below 1024.
        this.maxItem = Math.max(8192L, bytes("max-item-bytes", 1048576L));
        this.maxInventory = Math.max(this.maxItem, bytes("max-inventory-bytes", 1048576L));
        this.maxContainer = Math.max(this.maxItem, bytes("max-container-bytes", 1048576L));
        this.heavy = Math.max(1024L, bytes("heavy-item-bytes", 8192L));
    }

    long maxItemBytes() { return this.maxItem; }

    private boolean oversized(final ItemStack it) {
        // An item without meta is never oversized. The per-item limit uses the exact size.
        return it != null && it.hasItemMeta() && ItemSize.exact(it) > this.maxItem;
    }

    /** Large enough to count against an inventory limit; anything under this is ignored. */
    private boolean heavy(final ItemStack it) {
        // The inventory checks use the cheaper estimate, not the exact size.
        return it != null && it.hasItemMeta() && ItemSize.estimate(it) >= this.heavy;
    }

    /** Estimated item data an inventory holds right now. */
    static long total(final Inventory inv) {
        long n = 0;
        for (ItemStack i : inv.getContents()) {
            // Only items with meta count toward the total; others add nothing.
            if (i != null && i.hasItemMeta()) n += ItemSize.estimate(i);
        }
        return n;
    }

    /** Player inventory and ender chest use the inventory limit, other containers the container limit. */
    private long limitFor(final Inventory inv) {
        // Every inventory that is neither a player inventory nor an ender chest falls under the
        // container limit.
        return inv instanceof PlayerInventory || inv.getType().name().equals("ENDER_CHEST")
                ? this.maxInventory : this.maxContainer;
    }

    /** Quarantines {@code it} and returns the quarantine id. */
    private String quarantine(final Player p, final Location at, final String why, final ItemStack it) {
        // A null player gives a null name and id. Ground spawns and hoppers quarantine items this
        // way.
        return this.system.quarantine().add(at, p == null ? null : p.getName(),
                p == null ? null : p.getUniqueId(), why, J.list(it));
    }

    // ------------------------------------------------------------------
    // Per item
    // ------------------------------------------------------------------

    /**
     * All inventory movement goes through here, so every way of adding an item
     * meets a size check.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(final InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!enabled(p.getWorld())) return;

        final ItemStack cur = event.getCurrentItem();
        final ItemStack cursor = event.getCursor();
        // The hotbar slot is only read for number-key clicks that carry a valid button index,
        // which is 0 or more.
        final ItemStack hot = event.getClick().name().equals("NUMBER_KEY")
                && event.getHotbarButton() >= 0 ? p.getInventory().getItem(event.getHotbarButton()) : null;
        // An offhand swap moves the offhand item, so that is the one to check
        final ItemStack off = event.getClick().name().equals("SWAP_OFFHAND")
                ? X.offHand(p.getInventory()) : hot;

        // Cursor, then clicked slot, then hotbar: the first oversized one found is taken and the
        // handler returns, so a click takes at most one item.
        if (oversized(cursor)) {
            event.setCancelled(true);
            // The copy is taken before the slot is cleared, so quarantine gets the item.
            final ItemStack c = cursor.clone();
            event.getView().setCursor(null);
            confiscated(p, c, "oversized item on cursor");
            return;
        }

        if (oversized(cur)) {
            event.setCancelled(true);
            final ItemStack c = cur.clone();
            event.setCurrentItem(null);
            confiscated(p, c, "oversized item in " + event.getView().getType().name().toLowerCase());
            return;
        }

        if (oversized(off)) {
            event.setCancelled(true);
            final ItemStack c = off.clone();
            if (event.getClick().name().equals("SWAP_OFFHAND")) {
                X.setOffHand(p.getInventory(), null);
            } else {
                p.getInventory().setItem(event.getHotbarButton(), null);
            }
            confiscated(p, c, "oversized item in hotbar");
            return;
        }

        // The click would land an item that is too heavy for this inventory
        final Inventory clicked = event.getClickedInventory();
        if (clicked == null) return;
        final Inventory top = event.getView().getTopInventory();
        final Inventory bottom = event.getView().getBottomInventory();
        Inventory dest = null;
        ItemStack moving = null;
        switch (event.getAction()) {
            case PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR -> { dest = clicked; moving = cursor; }
            // Shift-click sends the clicked item to the other half of the view.
            case MOVE_TO_OTHER_INVENTORY -> { dest = clicked == top ? bottom : top; moving = cur; }
            // Hotbar swap is only a move INTO the clicked slot when it is an
            // upper one; in the bottom inventory it just swaps two slots you
            // already own, which leaves the total where it was.
            case HOTBAR_SWAP -> { if (clicked != bottom) { dest = clicked; moving = off; } }
            default -> { }
        }
        // Items under the heavy threshold are not checked against the total here.
        if (dest == null || moving == null || !heavy(moving)) return;

        long limit = limitFor(dest);
        // Example: a limit of 1048576 with 1040000 already held and 10000 coming in gives 1050000,
        // so the click is refused.
        long after = total(dest) + ItemSize.estimate(moving);
        if (after > limit) {
            event.setCancelled(true);
            tell(p, "crash.inventory-full-data");
            flagLimited(p, "inv-total", null,
                    "tried to put a " + ItemSize.human(ItemSize.estimate(moving))
                            + " item in a " + dest.getType().name().toLowerCase()
                            + " that would hold " + ItemSize.human(after)
                            + " of item data (limit " + ItemSize.human(limit) + ")",
                    "click refused");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!enabled(p.getWorld())) return;

        ItemStack it = event.getOldCursor();
        if (oversized(it)) {
            event.setCancelled(true);
            final ItemStack c = it.clone();
            // The cursor is cleared from a scheduled task, not inside the handler, and
            // updateInventory then resyncs the client.
            Sched.of(p).run(this.plugin, t -> {
                p.setItemOnCursor(null);
                p.updateInventory();
            }, null);
            confiscated(p, c, "oversized item dragged");
            return;
        }

        if (!heavy(it)) return; // a drag moves only the cursor item
        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        long addTop = 0, addBottom = 0;
        for (Map.Entry<Integer, ItemStack> en : event.getNewItems().entrySet()) {
            long est = ItemSize.estimate(en.getValue());
            // Raw slots below the top inventory's size belong to it, the rest to the player
            // inventory. With a 27-slot chest, raw slot 30 is in the bottom inventory.
            if (en.getKey() < topSize) addTop += est; else addBottom += est;
        }
        String where = null;
        // When both sides would overflow, only the top inventory is reported.
        if (addTop > 0 && total(top) + addTop > limitFor(top)) {
            where = top.getType().name().toLowerCase();
        } else if (addBottom > 0
                && total(event.getView().getBottomInventory()) + addBottom
                        > limitFor(event.getView().getBottomInventory())) {
            where = "inventory";
        }
        if (where != null) {
            event.setCancelled(true);
            tell(p, "crash.inventory-full-data");
            flagLimited(p, "inv-total", null,
                    "drag would push the " + where + " over its item data limit", "drag refused");
        }
    }

    /** Takes an oversized item out of the inventory and out of reach. */
    private void confiscated(final Player p, final ItemStack it, final String why) {
        long size = ItemSize.exact(it);
        // The item goes to quarantine instead of the floor.
        final String id = quarantine(p, p.getLocation(), why + " (" + ItemSize.human(size) + ")", it);
        // The slot was cleared server side; push the inventory so the client
        // stops showing an item that is no longer there.
        Sched.of(p).runDelayed(this.plugin, t -> p.updateInventory(), null, 1L);
        tell(p, "crash.item-quarantined", Messages.ph("id", id));
        flagPlayer(p, null, why + ": " + it.getType().name().toLowerCase()
                + " " + ItemSize.human(size) + " (limit " + ItemSize.human(this.maxItem)
                + "), saved as " + id, "item moved to quarantine " + id);
    }

    /**
     * An item picked up from the ground is checked before it reaches an
     * inventory.
     *
     * <p>The old player pickup event is registered only where the entity
     * pickup event class is missing; the entity pickup event is registered by
     * name, so the listener does not depend on the class at build time.</p>
     */
    @Override
    public void registerExtras() {
        // The old event is registered only when the newer class cannot be found. It passes
        // ignoreCancelled = true, like the annotated handlers.
        if (X.cls("org.bukkit.event.entity.EntityPickupItemEvent") == null) {
            Bukkit.getPluginManager().registerEvent(
                    PlayerPickupItemEvent.class, this, EventPriority.HIGHEST,
                    (l, ev) -> { if (ev instanceof PlayerPickupItemEvent e) onOldPickup(e); },
                    this.plugin, true);
        }
        // Registered by class name, so this class never links EntityPickupItemEvent directly.
        X.listen(this.plugin, this, "org.bukkit.event.entity.EntityPickupItemEvent",
                EventPriority.HIGHEST, true, ev -> onPickup((org.bukkit.event.entity.EntityEvent) ev));
    }

    private void onOldPickup(final PlayerPickupItemEvent e) {
        if (!enabled(e.getItem().getWorld())) return;
        final ItemStack it = e.getItem().getItemStack();
        if (oversized(it)) {
            e.setCancelled(true);
            groundItem(e.getItem(), e.getPlayer(), "oversized item on the ground");
            return;
        }
        if (heavy(it)
                && total(e.getPlayer().getInventory()) + ItemSize.estimate(it) > this.maxInventory) {
            e.setCancelled(true);
            tell(e.getPlayer(), "crash.inventory-full-data");
        }
    }

    /** Same guard for the generation where pickup became a general entity event. */
    private void onPickup(final org.bukkit.event.entity.EntityEvent e) {
        // getItem is called by reflection because the event type is only known as EntityEvent
        // here.
        if (!enabled(((org.bukkit.entity.Item) X.call(e, "getItem")).getWorld())) return;
        final ItemStack it = ((org.bukkit.entity.Item) X.call(e, "getItem")).getItemStack();
        if (oversized(it)) {
            X.cancel(e);
            final Player p = e.getEntity() instanceof Player pl ? pl : null;
            groundItem(((org.bukkit.entity.Item) X.call(e, "getItem")), p, "oversized item on the ground");
            return;
        }
        // An entity that is not a player is held only to the per-item limit, not to an inventory
        // total.
        if (e.getEntity() instanceof Player p && heavy(it)) {
            long after = total(p.getInventory()) + ItemSize.estimate(it);
            if (after > this.maxInventory) {
                X.cancel(e);
                tell(p, "crash.inventory-full-data");
            }
        }
    }

    /** Oversized items never leave the inventory by the floor. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(final PlayerDropItemEvent event) {
        Player p = event.getPlayer();
        if (!enabled(p.getWorld())) return;
        final ItemStack it = event.getItemDrop().getItemStack();
        if (!oversized(it)) return;
        final ItemStack c = it.clone();
        // The event is not cancelled and the dropped entity is removed, so the item ends up
        // neither on the ground nor back in the inventory; only the copy survives, in quarantine.
        event.getItemDrop().remove();
        confiscated(p, c, "dropped an oversized item");
    }

    /** Anything that spawns on the ground is checked too, whoever caused it. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(final ItemSpawnEvent event) {
        if (!enabled(event.getEntity().getWorld())) return;
        if (!oversized(event.getEntity().getItemStack())) return;
        // No player caused this, so the flag carries 0 points.
        event.setCancelled(true);
        final ItemStack it = event.getEntity().getItemStack().clone();
        final Location at = event.getLocation();
        long size = ItemSize.exact(it);
        final String id = quarantine(null, at,
                "oversized item spawned on the ground (" + ItemSize.human(size) + ")", it);
        flag(detection().at(at).details("oversized item spawned on the ground: "
                + it.getType().name().toLowerCase() + " " + ItemSize.human(size)
                + ", saved as " + id).action("item moved to quarantine " + id).points(0));
    }

    /** A hopper must not pick up an oversized item from the ground. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperPickup(final InventoryPickupItemEvent event) {
        if (!enabled(event.getItem().getWorld())) return;
        final ItemStack it = event.getItem().getItemStack();
        if (oversized(it)) {
            event.setCancelled(true);
            groundItem(event.getItem(), null, "oversized item picked up by a hopper");
            return;
        }
        if (heavy(it) && total(event.getInventory()) + ItemSize.estimate(it) > limitFor(event.getInventory())) {
            event.setCancelled(true);
        }
    }

    /** Removes an oversized item entity from the ground and quarantines its item. */
    private void groundItem(final org.bukkit.entity.Item ent, final Player p, final String why) {
        final ItemStack it = ent.getItemStack().clone();
        final Location at = ent.getLocation();
        // The entity is removed before quarantine, so the item is never in the world and in
        // quarantine at once.
        ent.remove();
        long size = ItemSize.exact(it);
        final String id = quarantine(p, at, why + " (" + ItemSize.human(size) + ")", it);
        if (p != null) tell(p, "crash.item-quarantined", Messages.ph("id", id));
        Detection d = detection().at(at).details(why + ": " + it.getType().name().toLowerCase()
                + " " + ItemSize.human(size) + ", saved as " + id)
                .action("item moved to quarantine " + id).points(0);
        if (p != null) d.player(p);
        flag(d);
    }

    /** A hopper must not move an oversized item, nor one its destination cannot hold. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopper(final InventoryMoveItemEvent event) {
        final ItemStack it = event.getItem();
        // Items without meta can be neither oversized nor heavy, so they leave before the location
        // lookup.
        if (!it.hasItemMeta()) return;
        Location l = X.invLocation(event.getSource());
        // When the source has no location, the world check is skipped and the item is still
        // checked.
        if (l != null && !enabled(l.getWorld())) return;
        if (oversized(it)) {
            event.setCancelled(true);
            // The cooldown key is the block position, so a hopper that retries every tick is
            // flagged at most once per cooldown.
            if (l != null && cooldownOk("hopper|" + l.getWorld().getName()
                    + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ())) {
                flag(detection().at(l).details("hopper tried to move an oversized "
                        + it.getType().name().toLowerCase() + " (" + ItemSize.human(ItemSize.exact(it)) + ")")
                        .action("move refused").points(0));
            }
            return;
        }
        if (heavy(it) && total(event.getDestination()) + ItemSize.estimate(it) > limitFor(event.getDestination())) {
            event.setCancelled(true);
        }
    }

    /** Data can ride along on the block item too, so it is checked before it is placed. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        Player p = event.getPlayer();
        if (!enabled(p.getWorld())) return;
        final ItemStack it = event.getItemInHand();
        if (!oversized(it)) return;
        event.setCancelled(true);
        final ItemStack c = it.clone();
        // Clears whichever hand did the placing.
        if (X.offHandEvent(event)) X.setOffHand(p.getInventory(), null); else X.setMainHand(p.getInventory(), null);
        confiscated(p, c, "placed an oversized block item");
    }

    /**
     * Right-clicking an item frame puts the held item into the frame, so the
     * held item is checked here. The frame itself is left alone; only the
     * item is removed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrame(final PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof ItemFrame)) return;
        Player p = event.getPlayer();
        if (!enabled(p.getWorld())) return;
        // The hand that did the interacting decides which item is checked and cleared.
        boolean off = X.offHandEvent(event);
        final ItemStack it = off
                ? X.offHand(p.getInventory()) : X.mainHand(p.getInventory());
        if (!oversized(it)) return;
        event.setCancelled(true);
        final ItemStack c = it.clone();
        if (off) X.setOffHand(p.getInventory(), null); else X.setMainHand(p.getInventory(), null);
        confiscated(p, c, "put an oversized item in an item frame");
    }

    // ------------------------------------------------------------------
    // Pre-join rescue
    //
    // A saved player file can hold oversized items from before the limits
    // applied. They are quarantined from the file before the player is
    // loaded.
    // ------------------------------------------------------------------

    private final java.util.Map<java.util.UUID, String> rescued = new java.util.concurrent.ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // MONITOR priority means this runs after every other handler, and it only acts on logins
        // that are still allowed.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        if (!this.plugin.guardConfig().enabledGlobal(this.setting)
                || !bool("rescue-player-files", true)) return;
        try {
            java.io.File f = playerFile(event.getUniqueId());
            // Small player files are not worth reading
            if (f == null || f.length() < 16 * 1024) return;
            // A player who is already online is skipped, because the file on disk is not what the
            // server holds in memory for them.
            if (Bukkit.getPlayer(event.getUniqueId()) != null) return; // already in
            String id = rescueFile(f, event.getName(), event.getUniqueId());
            if (id != null) this.rescued.put(event.getUniqueId(), id);
        } catch (final Throwable t) {
            // Never block a login over a rescue
            this.plugin.getLogger().warning("Could not check the saved file of "
                    + event.getName() + ": " + t);
        }
    }

    /**
     * Where the player file lives: players/data or playerdata under the main
     * world folder. The more recently modified file wins when both exist.
     */
    static java.io.File playerFile(final java.util.UUID uuid) {
        // The first loaded world is taken as the main world. If its folder lacks level.dat, parent
        // folders are walked upward until one has it; if none does, the world folder is kept as it
        // is.
        java.io.File world = Bukkit.getWorlds().get(0).getWorldFolder().getAbsoluteFile();
        for (java.io.File up = world;
             up != null && !new java.io.File(world, "level.dat").isFile(); up = up.getParentFile()) {
            if (new java.io.File(up, "level.dat").isFile()) { world = up; break; }
        }
        java.io.File modern = new java.io.File(new java.io.File(new java.io.File(world, "players"), "data"), uuid + ".dat");
        java.io.File old = new java.io.File(new java.io.File(world, "playerdata"), uuid + ".dat");
        boolean m = modern.isFile(), o = old.isFile();
        // When both files exist, the newer one wins, and a tie goes to players/data.
        if (m && o) return modern.lastModified() >= old.lastModified() ? modern : old;
        return m ? modern : (o ? old : null);
    }

    /**
     * Saves the oversized items of one player file into quarantine and writes
     * the file back clean. Returns the quarantine id, or null when the file
     * was fine.
     */
    String rescueFile(final java.io.File f, final String name, final java.util.UUID uuid)
            throws java.io.IOException {
        byte[] original = java.nio.file.Files.readAllBytes(f.toPath());
        Nbt.Root root = Nbt.readGz(new java.io.ByteArrayInputStream(original));
        Object o = root.tag.get("DataVersion");
        // A missing or non-integer DataVersion becomes 0, and that value is passed on to
        // Nbt.itemBytes.
        int dv = o instanceof Integer i ? i : 0;

        java.util.List<byte[]> raw = new java.util.ArrayList<>();
        long[] bytes = {0};
        int before = 0;
        // 1. Anything carried, worn or held.
        java.util.List<Object[]> inv = new java.util.ArrayList<>();
        Object invList = root.tag.get("Inventory");
        if (invList instanceof Nbt.ListTag l) {
            // Each entry is {container, list element or map key, item map, size}; remove() uses
            // the first two to cut the entry out of the NBT tree.
            for (Object o1 : l) if (o1 instanceof java.util.Map<?, ?> m)
                inv.add(new Object[]{l, o1, m, Long.valueOf(Nbt.size(m))});
        }
        Object eq = root.tag.get("equipment");
        if (eq instanceof java.util.Map<?, ?> em) {
            for (java.util.Map.Entry<?, ?> en : em.entrySet()) {
                if (en.getValue() instanceof java.util.Map<?, ?> m)
                    inv.add(new Object[]{em, en.getKey(), m, Long.valueOf(Nbt.size(m))});
            }
        }
        // 2. Ender chest items go to quarantine as well.
        java.util.List<Object[]> ender = new java.util.ArrayList<>();
        Object endList = root.tag.get("EnderItems");
        if (endList instanceof Nbt.ListTag l) {
            for (Object o1 : l) if (o1 instanceof java.util.Map<?, ?> m)
                ender.add(new Object[]{l, o1, m, Long.valueOf(Nbt.size(m))});
        }
        before = raw.size();
        // The inventory and the ender chest are trimmed separately, each against the inventory
        // limit, and both append to the same raw list and byte counter.
        take(inv, this.maxInventory, raw, bytes, dv);
        take(ender, this.maxInventory, raw, bytes, dv);

        // raw starts empty, so this returns null exactly when no item was removed from either
        // list.
        if (raw.size() == before) return null; // nothing to do

        // Write the file back clean before the player is loaded.
        // Written beside it and moved over it, so a crash cannot leave half a
        // file.
        java.io.File tmp = new java.io.File(f.getParentFile(), f.getName() + ".bgtmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            Nbt.writeGz(out, root.name, root.tag);
        }
        // The clean file is written beside the original and then moved over it in one step. If the
        // file system cannot move atomically, the IOException reaches onPreLogin's catch and the
        // player logs in with the file untouched.
        java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);

        // The quarantine entry is added only after the file has been replaced. It keeps the
        // untouched original bytes along with each removed item.
        final String id = this.system.quarantine().addRaw("saved player file", name, uuid,
                "pre-join rescue (" + raw.size() + " items, " + ItemSize.human(bytes[0]) + ")", raw, bytes[0], original);
        flag(detection().player(name, uuid).details("saved player file held " + raw.size()
                        + " oversized item(s), " + ItemSize.human(bytes[0])
                        + " (book ban). Removed before join so the player can log in; saved as " + id)
                .action("items moved to quarantine " + id).points(0));
        return id;
    }

    /** Moves oversized entries to {@code raw}, then the largest rest until the total fits. */
    private void take(final java.util.List<Object[]> items, final long limit,
                      final java.util.List<byte[]> raw, final long[] bytes, final int dv)
            throws java.io.IOException {
        long total = 0;
        java.util.List<Object[]> keep = new java.util.ArrayList<>();
        for (Object[] it : items) {
            // Example with a 1048576 limit: items of 600000, 500000 and 100000 total 1200000.
            // Removing the 600000 one leaves 600000, which fits, so the other two stay.
            long n = (long) it[3];
            if (n > this.maxItem) { remove(it, raw, bytes, dv); continue; }
            keep.add(it);
            total += n;
        }
        // Largest items first, so each removal reduces the total as much as it can.
        keep.sort((a, b) -> Long.compare((long) b[3], (long) a[3]));
        for (Object[] it : keep) {
            if (total <= limit) break;
            remove(it, raw, bytes, dv);
            total -= (long) it[3];
        }
    }

    private static void remove(final Object[] it, final java.util.List<byte[]> raw,
                               final long[] bytes, final int dv) throws java.io.IOException {
        raw.add(Nbt.itemBytes((java.util.Map) it[2], dv));
        bytes[0] += (long) it[3];
        // Entry may be a slot-keyed map or a plain list element
        if (it[0] instanceof Nbt.ListTag l) l.remove(it[1]);
        else if (it[0] instanceof java.util.Map<?, ?> m) m.remove(it[1]);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // remove() makes sure the rescue notice is sent on the first join only.
        String rid = this.rescued.remove(p.getUniqueId());
        if (rid != null) {
            // The saved file was trimmed before this join.
            Sched.of(p).runDelayed(this.plugin, t -> tell(p, "crash.join-trimmed",
                    Messages.ph("id", rid), Messages.ph("count", "Some")), null, 40L);
        }
        if (!enabled(p.getWorld())) return;
        trim(p, p.getInventory(), this.maxInventory, "inventory");
        trim(p, p.getEnderChest(), this.maxInventory, "ender chest");
    }

    /**
     * Removes items from {@code inv} until their total fits {@code limit}.
     * Oversized single items are taken first, then the largest remaining
     * items. Items are always taken whole.
     */
    void trim(final Player p, final org.bukkit.inventory.Inventory inv, final long limit, final String where) {
        java.util.List<ItemStack> taken = new java.util.ArrayList<>();
        ItemStack[] cont = inv.getContents();
        long total = 0;
        long[] est = new long[cont.length];
        for (int i = 0; i < cont.length; i++) {
            ItemStack it = cont[i];
            if (it == null || !it.hasItemMeta()) continue;
            // An item is judged alone by its exact size, while the running total uses the
            // estimate.
            if (ItemSize.exact(it) > this.maxItem) {
                // Oversized on its own: taken regardless of the total.
                taken.add(it.clone());
                inv.setItem(i, null);
            } else {
                total += (est[i] = ItemSize.estimate(it));
            }
        }
        // Take the largest items until the rest fits under the limit.
        while (total > limit) {
            int big = -1;
            for (int i = 0; i < est.length; i++) {
                // est is 0 for empty, light-free, oversized and already taken slots, so none of
                // those can be picked. On a tie the lowest slot wins.
                if (est[i] > 0 && (big < 0 || est[i] > est[big])) big = i;
            }
            if (big < 0) break; // nothing left to take
            ItemStack it = inv.getItem(big);
            if (it != null) taken.add(it.clone());
            inv.setItem(big, null);
            total -= est[big];
            est[big] = 0;
        }
        if (taken.isEmpty()) return;
        long bytes = 0;
        // The reported size sums estimates, including for items that were taken because of their
        // exact size.
        for (ItemStack t : taken) bytes += ItemSize.estimate(t);
        final String id = this.system.quarantine().add(p.getLocation(), p.getName(), p.getUniqueId(),
                "join trim of " + where + " (" + taken.size() + " items, " + ItemSize.human(bytes) + ")",
                taken);
        final int count = taken.size();
        Sched.of(p).runDelayed(this.plugin, t -> tell(p, "crash.join-trimmed",
                Messages.ph("id", id), Messages.ph("count", count)), null, 40L);
        flagPlayer(p, null, "joined carrying oversized items in " + where + ": "
                + taken.size() + " items, " + ItemSize.human(bytes) + ", saved as " + id,
                "items moved to quarantine " + id, 0);
    }

}
