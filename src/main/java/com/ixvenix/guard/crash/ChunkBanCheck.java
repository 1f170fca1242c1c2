package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Lectern;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Stuffing one chunk with so many or such heavy items that the client can no
 * longer be sent the chunk data locks players out of it. This check does not
 * look for a count. It estimates how many bytes the items in a chunk would add
 * to the chunk data and keeps that under budget, refusing the insert that would
 * push it over.
 */
public final class ChunkBanCheck extends CrashCheck {

    /** {@code sent}/{@code stored} in bytes, {@code time} when measured (ms). */
    public record Budget(long sent, long stored, long time) { }

    private volatile long maxSent = 1024 * 1024;
    private volatile long maxStored = 16 * 1024 * 1024;
    private volatile long heavy = 4096;

    private volatile boolean cleanOnLoad = true;
    private volatile boolean scanOnLoad = true;

    /** How long a measurement is reused before the chunk is re-measured. */
    private volatile int ttlMs = 30000;

    /** Minimum time between two load scans of the same chunk. */
    private volatile int rescanMs = 60000;

    /** Per chunk measurement cache, written from any thread. */
    private final Map<String, long[]> cache = new ConcurrentHashMap<>();

    /** Chunks scanned recently, so a chunk is not scanned on every load. */
    private final Map<String, Long> scanned = new ConcurrentHashMap<>();

    public ChunkBanCheck(BotchedGuard plugin, Setting setting, CrashSystem system) {
        super(plugin, setting, system);
    }

    @Override
    protected void load() {
        // Floors apply to configured values: max-sent is at least 64 KiB (a configured 32768
        // becomes 65536), max-stored is never below max-sent, and heavy is at least 512 bytes.
        maxSent = Math.max(64 * 1024, bytes("max-sent-bytes", 1024 * 1024));
        maxStored = Math.max(maxSent, bytes("max-stored-bytes", 16 * 1024 * 1024));
        heavy = Math.max(512, bytes("heavy-item-bytes", 4096));
        cleanOnLoad = bool("clean-on-load", true);
        scanOnLoad = bool("scan-on-load", true);
        // Seconds become milliseconds with a floor of 1 s: 30 becomes 30000 ms. Rescan has a floor
        // of 5 s.
        ttlMs = Math.max(1, num("cache-seconds", 30)) * 1000;
        rescanMs = Math.max(5, num("rescan-seconds", 60)) * 1000;
        // Emptying the cache means every chunk is measured again under the new settings.
        cache.clear();
    }

    public long maxSent() {
        return maxSent;
    }

    public long maxStored() {
        return maxStored;
    }

    @Override
    public void purge(long now) {
        // cached() measures again anything older than the ttl anyway. Purging only entries older
        // than twice the ttl just limits memory and never changes a decision.
        cache.values().removeIf(v -> now - v[2] > ttlMs * 2L);
        scanned.values().removeIf(t -> now - t > rescanMs * 2L);
    }

    private static String key(World w, int cx, int cz) {
        return w.getName() + ":" + cx + ":" + cz;
    }

    // measuring a chunk

    /**
     * Measures a chunk: {@code sent} is what the client has to download for it
     * (sign text, item entities and visible items); {@code stored} is what sits
     * in its containers as nbt.
     */
    public Budget measure(Chunk c) {
        long sent = 0;
        long stored = 0;
        for (BlockState st : c.getTileEntities(false)) {
            Inventory inv = invOf(st);
            if (inv != null) {
                stored += OversizedNbtCheck.total(inv);
            }
            if (st instanceof Sign s) {
                sent += signBytes(s);
            }
        }
        for (Entity e : c.getEntities()) {
            sent += entityBytes(e);
        }
        long now = System.currentTimeMillis();
        // Storing a fresh measurement drops every reservation fits() added to the previous array
        // for this chunk.
        cache.put(key(c.getWorld(), c.getX(), c.getZ()), new long[] {sent, stored, now});
        return new Budget(sent, stored, now);
    }

    private static long signBytes(Sign s) {
        long n = 0;
        for (Side side : Side.values()) {
            for (net.kyori.adventure.text.Component line : s.getSide(side).lines()) {
                // Each line counts as its UTF-8 length plus 2. Both sides are counted, so a blank
                // sign with 8 lines comes to 16 bytes.
                n += ItemSize.utf8(line) + 2;
            }
        }
        return n;
    }

    private static long entityBytes(Entity e) {
        if (e instanceof Player) {
            // Player equipment is never counted toward a chunk, and clean() never takes from
            // players either.
            return 0; // players are not counted
        }
        if (e instanceof Item i) {
            return ItemSize.estimate(i.getItemStack());
        }
        if (e instanceof ItemFrame f) {
            return ItemSize.estimate(f.getItem());
        }
        if (e instanceof org.bukkit.entity.ItemDisplay d) {
            return ItemSize.estimate(d.getItemStack());
        }
        if (e instanceof LivingEntity le && le.getEquipment() != null) {
            long n = 0;
            EntityEquipment eq = le.getEquipment();
            for (EquipmentSlot s : EquipmentSlot.values()) {
                // A slot this entity cannot hold may throw. That slot counts as zero and the other
                // slots are still counted.
                try {
                    n += ItemSize.estimate(eq.getItem(s));
                } catch (Throwable ignored) { }
            }
            return n;
        }
        return 0;
    }

    /** Cached measurement, refreshed when it is older than the ttl. */
    private long[] cached(Chunk c) {
        long[] v = cache.get(key(c.getWorld(), c.getX(), c.getZ()));
        if (v == null || System.currentTimeMillis() - v[2] > ttlMs) {
            Budget b = measure(c);
            // measure() replaces the map entry with a new array, so the entry is read again.
            // fits() then adds its bytes to the array the map holds, and later calls see them. The
            // fallback array is in no map, so bytes added to it are lost.
            v = cache.get(key(c.getWorld(), c.getX(), c.getZ()));
            if (v == null) {
                v = new long[] {b.sent(), b.stored(), b.time()};
            }
        }
        return v;
    }

    /**
     * Adds {@code add} bytes to the running total of a chunk if it still fits.
     *
     * @return true if the caller may put the item in, false to refuse.
     */
    private boolean fits(Chunk c, long add, boolean sent) {
        long[] v = cached(c);
        long limit = sent ? maxSent : maxStored;
        long have = sent ? v[0] : v[1];
        if (have + add <= limit) {
            if (sent) {
                // This updates the shared cached array in place. Later inserts within the ttl then
                // count this one without measuring the chunk again.
                v[0] += add;
            } else {
                v[1] += add;
            }
            return true;
        }
        // the cached total may be stale because items were taken away since.
        // Trust it only when it is under a second old, otherwise measure again.
        if (System.currentTimeMillis() - v[2] < 1000L) {
            return false;
        }
        Budget b = measure(c);
        long now = sent ? b.sent() : b.stored();
        if (now + add <= limit) {
            // measure() has just stored a new array that does not include this insert, so the
            // bytes are added to it here.
            long[] nv = cache.get(key(c.getWorld(), c.getX(), c.getZ()));
            if (nv != null) {
                if (sent) {
                    nv[0] += add;
                } else {
                    nv[1] += add;
                }
            }
            return true;
        }
        return false;
    }

    private void refused(Player p, Location at, boolean sent, long add, String what) {
        tell(p, "crash.chunk-full");
        // Measuring here gives the report current totals, and it also resets the cached
        // reservations for this chunk.
        Budget b = measure(at.getChunk());
        String which = sent ? "sent" : "stored";
        flagLimited(p, "chunk", at,
                what + " (" + ItemSize.human(add) + ") would put chunk " + at.getChunk().getX() + ","
                        + at.getChunk().getZ() + " over its " + which + " item data budget"
                        + " (chunk already holds " + ItemSize.human(sent ? b.sent() : b.stored())
                        + ", limit " + ItemSize.human(sent ? maxSent : maxStored) + ")",
                "refused");
    }

    private boolean heavy(ItemStack it) {
        return it != null && it.hasItemMeta() && ItemSize.estimate(it) >= heavy;
    }

    // gates

    /** The block an inventory belongs to, or null for a player or entity inventory. */
    private static Location blockOf(Inventory inv) {
        if (inv == null) {
            return null;
        }
        org.bukkit.inventory.InventoryHolder h;
        try {
            // If the no-snapshot overload is unavailable, the plain getHolder() call is used
            // instead.
            h = inv.getHolder(false); // never make a snapshot copy just to ask
        } catch (Throwable t) {
            h = inv.getHolder();
        }
        if (h instanceof BlockState bs) {
            return bs.getLocation();
        }
        if (h instanceof DoubleChest dc) {
            return dc.getLocation();
        }
        return null; // player inventory, entity, crafting, custom holder
    }

    /**
     * Covers shift clicks, hotbar swaps and cursor placement into a container block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !enabled(p.getWorld())) {
            return;
        }
        Inventory top = e.getView().getTopInventory();
        Location at = blockOf(top);
        if (at == null) {
            return; // a player or entity inventory has no chunk
        }
        Inventory clicked = e.getClickedInventory();
        ItemStack moving = null;

        InventoryAction a = e.getAction();
        if (clicked == top) {
            switch (a) { // item going into the container
                case PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR -> moving = e.getCursor();
                // The offhand swap key gives no hotbar button, so the offhand item is used. A
                // button of -1 means no hotbar slot.
                case HOTBAR_SWAP -> moving = e.getClick().name().equals("SWAP_OFFHAND")
                        ? p.getInventory().getItemInOffHand()
                        : (e.getHotbarButton() >= 0 ? p.getInventory().getItem(e.getHotbarButton()) : null);
                default -> { }
            }
        } else if (clicked != null && a == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // A shift click from the lower inventory sends the clicked stack into the top
            // container.
            moving = e.getCurrentItem(); // shift clicked out of the lower inventory
        }

        // Only items with meta at or above the heavy threshold are checked. Plain stacks always
        // pass.
        if (!heavy(moving)) {
            return;
        }
        long add = ItemSize.estimate(moving);
        if (!fits(at.getChunk(), add, false)) {
            e.setCancelled(true);
            refused(p, at, false, add, "putting a " + moving.getType().name().toLowerCase() + " in a container");
        }
    }

    /** Drag distributes one stack over many slots, all of which can be in this chest. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !enabled(p.getWorld())) {
            return;
        }
        Inventory top = e.getView().getTopInventory();
        Location at = blockOf(top);
        // The whole drag is skipped unless the cursor stack was heavy.
        if (at == null || !heavy(e.getOldCursor())) {
            return; // the cheap null first
        }
        long add = 0;
        for (Map.Entry<Integer, ItemStack> en : e.getNewItems().entrySet()) {
            // New item keys are raw view slots, and raw slots below the top size belong to the
            // container.
            if (en.getKey() < top.getSize()) { // only slots in the top inventory
                add += ItemSize.estimate(en.getValue());
            }
        }
        if (add > 0 && !fits(at.getChunk(), add, false)) {
            e.setCancelled(true);
            refused(p, at, false, add, "dragging items into a container");
        }
    }

    /**
     * Hoppers move items with no player involved; a move that would put the
     * destination chunk over its stored budget is refused.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent e) {
        if (!heavy(e.getItem())) {
            return;
        }
        Location to = blockOf(e.getDestination());
        if (to == null || !enabled(to.getWorld())) {
            return;
        }
        Location from = blockOf(e.getSource());
        // A move inside one chunk leaves that chunk's total the same, so it is not checked.
        if (from != null && from.getChunk().equals(to.getChunk())) {
            return; // moving inside one chunk changes no chunk total
        }
        long add = ItemSize.estimate(e.getItem());
        if (!fits(to.getChunk(), add, false)) {
            e.setCancelled(true);
            // Block coordinates become chunk coordinates by shifting right 4 (block -17 is chunk
            // -2). The cooldown is per destination chunk, so a hopper refused every tick does not
            // flood the log.
            if (cooldownOk("hop|" + key(to.getWorld(), to.getBlockX() >> 4, to.getBlockZ() >> 4))) {
                flag(detection().at(to)
                        .details("hopper tried to move a " + ItemSize.human(add)
                                + " item into a chunk over its stored item data budget")
                        .action("move refused").points(0));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld()) || !heavy(e.getItemInHand())) {
            return;
        }
        long add = ItemSize.estimate(e.getItemInHand());
        Location at = e.getBlockPlaced().getLocation();
        if (!fits(at.getChunk(), add, false)) {
            e.setCancelled(true);
            refused(p, at, false, add,
                    "placing a " + e.getItemInHand().getType().name().toLowerCase());
        }
    }

    /** Putting a book in a lectern or bookshelf stores an inventory there. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) {
            return;
        }
        Block b = e.getClickedBlock();
        Material t = b.getType();
        if (t != Material.LECTERN && t != Material.CHISELED_BOOKSHELF) {
            return;
        }
        Player p = e.getPlayer();
        if (!enabled(p.getWorld()) || !heavy(e.getItem())) {
            return;
        }
        long add = ItemSize.estimate(e.getItem());
        if (!fits(b.getChunk(), add, false)) {
            e.setCancelled(true);
            refused(p, b.getLocation(), false, add, "putting a book on a " + t.name().toLowerCase());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrame(PlayerInteractEntityEvent e) {
        if (!(e.getRightClicked() instanceof ItemFrame f)) {
            return;
        }
        Player p = e.getPlayer();
        if (!enabled(p.getWorld())) {
            return;
        }
        ItemStack it = p.getInventory().getItem(e.getHand());
        // Clicking a filled frame does not put the held item in, so only empty frames are checked.
        if (!heavy(it) || (f.getItem() != null && !f.getItem().getType().isAir())) {
            return;
        }
        long add = ItemSize.estimate(it);
        // Frame contents count toward the sent budget, not the stored one.
        if (!fits(f.getLocation().getChunk(), add, true)) {
            e.setCancelled(true);
            refused(p, f.getLocation(), true, add,
                    "putting a " + it.getType().name().toLowerCase() + " in an item frame");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld())) {
            return;
        }
        long add = 0;
        for (net.kyori.adventure.text.Component l : e.lines()) {
            add += ItemSize.utf8(l) + 2;
        }
        // One side has 4 lines, so even a blank side is 8 bytes. Edits under 64 bytes never touch
        // the cache.
        if (add < 64) {
            return; // a normal sign is cheap, do not measure the chunk for it
        }
        if (!fits(e.getBlock().getChunk(), add, true)) {
            e.setCancelled(true);
            refused(p, e.getBlock().getLocation(), true, add, "sign text");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        ItemStack it = e.getItemDrop().getItemStack();
        if (!enabled(p.getWorld()) || !heavy(it)) {
            return;
        }
        long add = ItemSize.estimate(it);
        Budget b = measure(e.getItemDrop().getLocation().getChunk());
        // A drop measures the chunk fresh each time and does not reserve bytes in the cache.
        if (b.sent() + add > maxSent) {
            e.setCancelled(true);
            refused(p, e.getItemDrop().getLocation(), true, add,
                    "dropping a " + it.getType().name().toLowerCase());
        }
    }

    /** Deaths and the vanilla scatter bypass drop events, so the item entity is the real gate. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent e) {
        ItemStack it = e.getEntity().getItemStack();
        if (!heavy(it) || !enabled(e.getLocation().getWorld())) {
            return;
        }
        long add = ItemSize.estimate(it);
        Chunk c = e.getLocation().getChunk();
        if (fits(c, add, true)) {
            return;
        }
        // items thrown by an online player were already checked on drop. Only
        // block items without an online thrower, such as death or explosion drops.
        if (e.getEntity().getThrower() != null && Bukkit.getPlayer(e.getEntity().getThrower()) != null) {
            return;
        }
        e.setCancelled(true);
        // The clone keeps a copy of the item for quarantine after the spawn is cancelled.
        String id = system.quarantine().add(e.getLocation(), null, null,
                "item would chunk ban " + c.getX() + "," + c.getZ(), List.of(it.clone()));
        if (cooldownOk("spawn|" + key(c.getWorld(), c.getX(), c.getZ()))) {
            flag(detection().at(e.getLocation())
                    .details("a " + ItemSize.human(add) + " "
                            + it.getType().name().toLowerCase() + " spawned in a chunk over its sent"
                            + " item data budget, saved as " + id)
                    .action("item moved to quarantine " + id).points(0));
        }
    }

    // the late catches

    /** Chunks filled behind the gates (plugins, commands, old worlds) are scanned when they load. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent e) {
        // A newly generated chunk holds no placed items yet, so it is not scanned.
        if (e.isNewChunk() || !scanOnLoad) {
            return;
        }
        schedule(e.getWorld(), e.getChunk().getX(), e.getChunk().getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(org.bukkit.event.world.EntitiesLoadEvent e) {
        if (!scanOnLoad || e.getEntities().isEmpty()) {
            return;
        }
        // only a load that brings at least one heavy item triggers a scan
        boolean any = false;
        for (Entity en : e.getEntities()) {
            if (entityBytes(en) >= heavy) {
                any = true;
                break;
            }
        }
        if (any) {
            // new entities arrived, so the last scan no longer counts
            scanned.remove(key(e.getWorld(), e.getChunk().getX(), e.getChunk().getZ()));
            schedule(e.getWorld(), e.getChunk().getX(), e.getChunk().getZ());
        }
    }

    /**
     * Runs the scan on the region that owns the chunk, two ticks later, unless
     * the chunk was scanned within the rescan interval.
     */
    private void schedule(World w, int cx, int cz) {
        if (!enabled(w)) {
            return;
        }
        String k = key(w, cx, cz);
        long now = System.currentTimeMillis();
        Long last = scanned.get(k);
        if (last != null && now - last < rescanMs) {
            return;
        }
        // The chunk is marked before the task runs, so loads during the two-tick delay do not
        // queue a second scan.
        scanned.put(k, now);
        Bukkit.getRegionScheduler().runDelayed(plugin, w, cx, cz, t -> {
            // The chunk may have unloaded during the delay.
            if (!w.isChunkLoaded(cx, cz)) {
                return;
            }
            scanLoaded(w.getChunkAt(cx, cz), null);
        }, 2L);
    }

    /**
     * Measures a chunk and, when it is over budget and cleaning is on, moves the
     * heaviest items out of it into quarantine. Called on the thread that owns the chunk.
     *
     * @return a report line.
     */
    public String scanLoaded(Chunk c, String by) {
        Budget b = measure(c);
        boolean overSent = b.sent() > maxSent;
        boolean overStored = b.stored() > maxStored;

        String head = "chunk " + c.getWorld().getName()
                + " " + c.getX() + "," + c.getZ()
                + ": sent " + ItemSize.human(b.sent()) + " / " + ItemSize.human(maxSent)
                + ", stored " + ItemSize.human(b.stored()) + " / " + ItemSize.human(maxStored);
        if (!overSent && !overStored) {
            return head + " (ok)";
        }
        // The report location is the chunk centre at y 64: chunk 2 gives block 40.
        Location at = new Location(c.getWorld(), (c.getX() << 4) + 8, 64, (c.getZ() << 4) + 8);
        // A null caller means a load scan. A scan with a named caller always cleans, even when
        // clean-on-load is off.
        if (!cleanOnLoad && by == null) {
            flag(detection().at(at).details("loaded over budget: " + head).action("logged (clean-on-load is off)").points(0));
            return head + " (over budget, not cleaned)";
        }
        // clean back to 80% of the budget so the chunk is not left right at the limit
        List<ItemStack> taken = new ArrayList<>();
        if (overSent) {
            // The chunk is cleaned back to 80% of the budget: 1 MiB gives a target of 838860
            // bytes.
            taken.addAll(clean(c, true, (long) (maxSent * 0.8)));
        }
        if (overStored) {
            taken.addAll(clean(c, false, (long) (maxStored * 0.8)));
        }
        Budget after = measure(c);
        String id = taken.isEmpty() ? "none"
                : system.quarantine().add(at, by, null,
                        "chunk ban cleanup " + c.getX() + "," + c.getZ(), taken);
        flag(detection().at(at).details("chunk over item data budget: " + head
                + "; moved " + taken.size() + " items to quarantine " + id
                + "; now sent " + ItemSize.human(after.sent()) + ", stored " + ItemSize.human(after.stored())
                + (by == null ? "" : "; cleaned by " + by)).action("chunk cleaned, quarantine " + id).points(0));
        return head + " -> cleaned " + taken.size() + " items into " + id;
    }

    private interface Remover {
        void remove();
    }

    private record Candidate(long bytes, ItemStack item, Remover remover) { }

    /**
     * Takes items out of a chunk, largest first, until it is under {@code target}.
     *
     * @param sent true to free sent bytes (entities and signs), false for stored bytes.
     */
    private List<ItemStack> clean(Chunk c, boolean sent, long target) {
        List<Candidate> cands = new ArrayList<>();
        long total = 0;
        if (sent) {
            for (Entity e : c.getEntities()) {
                if (e instanceof Item i) {
                    long n = ItemSize.estimate(i.getItemStack());
                    total += n;
                    // The item is cloned before removal, so the quarantine copy does not depend on
                    // the removed entity.
                    cands.add(new Candidate(n, i.getItemStack().clone(), i::remove));
                } else if (e instanceof ItemFrame f) {
                    long n = ItemSize.estimate(f.getItem());
                    total += n;
                    // Items of 16 bytes or less still count toward the total but are never
                    // removed.
                    if (n > 16) {
                        cands.add(new Candidate(n, f.getItem().clone(), () -> f.setItem(null, false)));
                    }
                } else if (e instanceof org.bukkit.entity.ItemDisplay d) {
                    long n = ItemSize.estimate(d.getItemStack());
                    total += n;
                    if (n > 16) {
                        cands.add(new Candidate(n, d.getItemStack().clone(), () -> d.setItemStack(null)));
                    }
                } else if (e instanceof LivingEntity le && !(e instanceof Player)
                        && le.getEquipment() != null) {
                    EntityEquipment eq = le.getEquipment();
                    for (EquipmentSlot s : EquipmentSlot.values()) {
                        try {
                            ItemStack it = eq.getItem(s);
                            long n = ItemSize.estimate(it);
                            total += n;
                            if (n > 16) {
                                cands.add(new Candidate(n, it.clone(), () -> eq.setItem(s, null)));
                            }
                        } catch (Throwable ignored) { }
                    }
                }
            }
            for (BlockState st : c.getTileEntities(false)) {
                if (st instanceof Sign s) {
                    long n = signBytes(s);
                    total += n;
                    // Signs under 512 bytes count toward the total but are not cleared. A cleared
                    // sign adds no item to quarantine.
                    if (n > 512) {
                        cands.add(new Candidate(n, null, () -> {
                            for (Side side : Side.values()) {
                                for (int i = 0; i < 4; i++) {
                                    s.getSide(side).line(i, net.kyori.adventure.text.Component.empty());
                                }
                            }
                            // The update is forced, with no physics update.
                            s.update(true, false);
                        }));
                    }
                }
            }
        } else {
            for (BlockState st : c.getTileEntities(false)) {
                Inventory fi = invOf(st);
                if (fi == null) {
                    continue;
                }
                for (int i = 0; i < fi.getSize(); i++) {
                    ItemStack it = fi.getItem(i);
                    // Only items with meta are counted here. This total is its own sum, not the
                    // stored figure from measure().
                    if (it == null || !it.hasItemMeta()) {
                        continue;
                    }
                    long n = ItemSize.estimate(it);
                    total += n;
                    int slot = i;
                    cands.add(new Candidate(n, it.clone(), () -> fi.setItem(slot, null)));
                }
            }
        }

        // Candidates are sorted largest first, so the fewest items are removed to reach the
        // target.
        cands.sort((a, b) -> Long.compare(b.bytes, a.bytes));
        List<ItemStack> taken = new ArrayList<>();
        for (Candidate cd : cands) {
            // If the candidates run out before the target is reached, every eligible item has been
            // removed.
            if (total <= target) {
                break;
            }
            try {
                cd.remover.remove();
            } catch (Throwable t) {
                continue;
            }
            if (cd.item != null) {
                taken.add(cd.item);
            }
            total -= cd.bytes;
        }
        return taken;
    }

    private static Inventory invOf(BlockState st) {
        // For a chest, only its own half is read, so each half of a double chest counts once and
        // is not counted twice.
        if (st instanceof Chest c) {
            return c.getBlockInventory();
        }
        if (st instanceof Container ct) {
            return ct.getInventory();
        }
        if (st instanceof Lectern l) {
            return l.getInventory();
        }
        if (st instanceof ChiseledBookshelf b) {
            return b.getInventory();
        }
        return null;
    }

    /** Report line for the command, measured now. */
    public String report(Player p) {
        Budget b = measure(p.getLocation().getChunk());
        Chunk c = p.getLocation().getChunk();
        return "chunk " + c.getX() + "," + c.getZ()
                + ": sent " + ItemSize.human(b.sent()) + " / " + ItemSize.human(maxSent)
                + ", stored " + ItemSize.human(b.stored()) + " / " + ItemSize.human(maxStored);
    }
}
