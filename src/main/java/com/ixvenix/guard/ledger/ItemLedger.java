/*
 * Detects duplicated valuable items by stamping each tracked non-stacking item with a random id in
 * its meta and watching where each id turns up. The asynchronous scanner created in load hands
 * every online player to that player's scheduler for scanPlayer, which collects hits from the
 * inventory, the ender chest and one level of shulker boxes. An id twice on one player is handled
 * at once, while an id last seen on another player within two minutes is re-checked on both
 * players before crossPlayer acts. onOpen applies the same checks to block containers, and handle
 * removes the copy, logs history, flags the player and later seals evidence. The seen and
 * collisions maps are shared concurrent state trimmed by purge, and only the ignored set is
 * written to ledger.yml.
 */
package com.ixvenix.guard.ledger;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.Tags;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.dupe.DupeCheck;
import com.ixvenix.guard.jail.EvidenceVault;
import com.ixvenix.guard.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item Ledger: finds item DUPES. Every configured valuable item (totems,
 * tridents, maces, netherite, elytra, shulker boxes, enchanted gear) gets a
 * unique id. If the same id exists in two places at once, it's a copy and it
 * gets removed on the spot.
 *
 * <p>The cross-player data and the per-player history are in-memory only;
 * only the ignored ids are saved to ledger.yml.
 */
public final class ItemLedger extends DupeCheck {

    /**
     * Meta keys written through Tags: idKey holds the 12-digit hex id, bornKey the tagging time in
     * milliseconds, and offKey makes tracked reject the item for good.
     */
    private static final String idKey = "ledger_id";
    private static final String bornKey = "ledger_born";
    private static final String offKey = "ledger_off"; // guard removed (/bg ledger strip)

    /** One physical place an item id was found: an inventory slot and optionally inside a shulker. */
    private record Hit(Inventory inv, int slot, int inner, String id, ItemStack item, String place) {}

    /** Last place an item id was seen. holder null means a container. */
    private record Seen(UUID holder, String holderName, String place, long time) {}

    /** Bounded per-player history entry. */
    public record Event(long time, String text) {}

    /**
     * scanPlayer overwrites a sighting, onOpen only inserts when absent, and purge drops sightings
     * older than an hour; tasks on different players' schedulers write here, hence the concurrent
     * maps.
     */
    private final Map<String, Seen> seen = new ConcurrentHashMap<>();          // id -> last sighting
    /**
     * Holders accumulate per id across every confirmed cross; once the set reaches templateAfter
     * the id moves to ignored.
     */
    private final Map<String, Set<UUID>> collisions = new ConcurrentHashMap<>(); // id -> distinct holders
    /**
     * Filled from ledger.yml in the constructor and by ignore; both scan paths skip these ids, but
     * holding still lists them.
     */
    private final Set<String> ignored = ConcurrentHashMap.newKeySet();
    /**
     * Per-player deque, newest first, capped at 30 entries by record; each deque is locked on
     * itself.
     */
    private final Map<UUID, Deque<Event>> history = new ConcurrentHashMap<>();
    private final File file;

    /**
     * Uppercase material-name patterns: a leading star matches a suffix, a trailing star a prefix,
     * both stars a substring, otherwise an exact name.
     */
    private List<String> patterns = J.list();
    private boolean enchantedGear;
    private boolean removeCopies;
    /**
     * A value of 2 means the first confirmed cross already reaches the limit, because crossPlayer
     * always adds two distinct holders.
     */
    private int templateAfter;
    private int scanSeconds;
    private Sched.Task scanner;

    /**
     * Ignored ids are loaded before load starts any scan, so ids ignored earlier are not flagged
     * again.
     */
    public ItemLedger(BotchedGuard plugin, Setting setting) {
        super(plugin, setting);
        Tags.init(plugin);
        this.file = new File(plugin.getDataFolder(), "ledger.yml");
        YamlConfiguration y = SafeYaml.load(plugin, file);
        for (String id : y.getStringList("ignored-ids")) ignored.add(id);
    }

    @Override
    protected void load() {
        List<String> p = new ArrayList<>();
        // Entries are trimmed and uppercased, so " netherite_* " becomes NETHERITE_*; an empty
        // list falls back to the defaults below.
        for (String s : list("items")) p.add(s.trim().toUpperCase(Locale.ROOT));
        if (p.isEmpty()) p = J.list("NETHERITE_*", "ELYTRA", "MACE", "TOTEM_OF_UNDYING",
                "TRIDENT", "*SHULKER_BOX");
        patterns = p;
        enchantedGear = bool("tag-enchanted-gear", true);
        removeCopies = bool("remove-copies", true);
        // Floored at 2; with the default 3, a cross between A and B gives two holders and is
        // handled, and a later cross adding C gives three and the id is ignored.
        templateAfter = Math.max(2, num("plugin-copy-threshold", 3));

        // Floored at 2 seconds; the task is only replaced on the first load or when the interval
        // changes, so a reload with the same value keeps the running scanner.
        int s = Math.max(2, num("scan-seconds", 5));
        if (scanner == null || s != scanSeconds) {
            if (scanner != null) scanner.cancel();
            scanSeconds = s;
            scanner = Sched.ASYNC.runAtFixedRate(plugin, t -> scanAll(), s, s, TimeUnit.SECONDS);
        }
    }

    @Override
    public void shutdown() {
        if (scanner != null) scanner.cancel();
        // Clearing the field makes the next load schedule a fresh scanner.
        scanner = null;
    }

    // -------- Item tagging / tracking --------

    /** Is this a tracked, taggable item right now? */
    public boolean tracked(ItemStack it) {
        if (it == null || M.isAir(it.getType())) return false;
        if (it.getMaxStackSize() != 1) return false; // only single non-stacking items (gear, tools, totems, boxes)
        if (it.hasItemMeta() && Tags.has(it.getItemMeta(), offKey)) return false; // guard was stripped
        String n = it.getType().name();
        // For example, *SHULKER_BOX matches RED_SHULKER_BOX by suffix and NETHERITE_* matches
        // NETHERITE_SWORD by prefix.
        for (String p : patterns) {
            if (p.startsWith("*") && p.endsWith("*") && p.length() > 2
                    && n.contains(p.substring(1, p.length() - 1))) return true;
            if (p.startsWith("*") && n.endsWith(p.substring(1))) return true;
            if (p.endsWith("*") && n.startsWith(p.substring(0, p.length() - 1))) return true;
            if (p.equals(n)) return true;
        }
        // Fallback for items no pattern matched: any enchanted non-stacking item except an
        // enchanted book.
        return enchantedGear && !it.getEnchantments().isEmpty() && it.getType() != M.ENCHANTED_BOOK;
    }

    public String idOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return Tags.get(it.getItemMeta(), idKey);
    }

    private static String newId() {
        // Masking keeps the low 48 bits, so %012X always gives exactly 12 uppercase hex digits;
        // for example 0xABC becomes 000000000ABC.
        long v = ThreadLocalRandom.current().nextLong() & 0xFFFFFFFFFFFFL;
        return String.format(Locale.ROOT, "%012X", v);
    }

    /** Assign a fresh unique id. Returns the id. */
    private String tag(ItemStack it) {
        String id = newId();
        ItemMeta m = it.getItemMeta();
        Tags.set(m, idKey, id);
        Tags.set(m, bornKey, String.valueOf(System.currentTimeMillis()));
        // getItemMeta hands back a copy, so the edited meta must be set back on the stack; callers
        // then write the stack back into its slot.
        it.setItemMeta(m);
        return id;
    }

    /** Remove our guard from an item entirely (/bg ledger strip). */
    public boolean strip(ItemStack it) {
        if (it == null || M.isAir(it.getType()) || it.getMaxStackSize() != 1) return false;
        // Works on items that already carry an id or would be tracked; setting offKey keeps scans
        // from re-tagging it.
        if (idOf(it) == null && !tracked(it)) return false;
        ItemMeta m = it.getItemMeta();
        if (m == null) return false;
        Tags.remove(m, idKey);
        Tags.remove(m, bornKey);
        Tags.set(m, offKey, "1");
        it.setItemMeta(m);
        return true;
    }

    // -------- Scanning --------

    private void scanAll() {
        if (!plugin.isEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each player's inventory is read and rewritten on that player's scheduler rather than
            // on the async scanner thread.
            Sched.of(p).run(plugin, t -> scanPlayer(p), null);
        }
    }

    private boolean skip(Player p) {
        // Creative and spectator players, disabled worlds, exempt players and players who went
        // offline are neither scanned nor used as the other side of a cross.
        return !p.isOnline() || p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || !enabled(p.getWorld())
                || p.hasPermission("botchedguard.ledger.exempt");
    }

    /** Collect all tracked items a player holds: inventory, ender chest, shulkers inside. */
    private List<Hit> collect(Player p, boolean tagNew) {
        List<Hit> out = new ArrayList<>();
        // Don't tag new items while a container menu is open
        boolean menuOpen = p.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING;
        collect(p.getInventory(), "inventory of " + p.getName(), tagNew && !menuOpen, out);
        collect(p.getEnderChest(), "ender chest of " + p.getName(), tagNew && !menuOpen, out);
        return out;
    }

    /**
     * Every slot yields a hit for a tagged tracked item with inner -1, and a shulker box item is
     * searched one level deep with inner set to the box slot index; nested boxes are not entered.
     */
    private void collect(Inventory inv, String place, boolean tagNew, List<Hit> out) {
        ItemStack[] c = inv.getContents();
        for (int i = 0; i < c.length; i++) {
            ItemStack it = c[i];
            if (it == null || M.isAir(it.getType())) continue;
            if (tracked(it)) {
                String id = idOf(it);
                if (id == null && tagNew) {
                    id = tag(it);
                    // Writes the retagged stack back into the slot.
                    inv.setItem(i, it);
                }
                if (id != null) out.add(new Hit(inv, i, -1, id, it, place));
            }
            // one level deep into a shulker box item
            ItemMeta im = it.getItemMeta();
            if (im instanceof BlockStateMeta bsm && M.isShulker(it.getType()) && bsm.hasBlockState()
                    && bsm.getBlockState() instanceof InventoryHolder sb) {
                ItemStack[] items = sb.getInventory().getContents();
                boolean dirty = false;
                for (int j = 0; j < items.length; j++) {
                    ItemStack x = items[j];
                    // tracked returns false for null or air, so empty box slots are skipped here.
                    if (!tracked(x)) continue;
                    String id = idOf(x);
                    if (id == null && tagNew) {
                        id = tag(x);
                        dirty = true;
                    }
                    // Inner hits keep the outer slot i so remove can find and rewrite the
                    // containing box.
                    if (id != null) out.add(new Hit(inv, i, j, id, x, place + " (in a shulker box)"));
                }
                // The box is only rebuilt when an inner item got a new id: contents into the block
                // state, block state into the meta, meta into the stack, stack into the slot.
                if (dirty) {
                    sb.getInventory().setContents(items);
                    bsm.setBlockState((BlockState) sb);
                    it.setItemMeta(bsm);
                    inv.setItem(i, it);
                }
            }
        }
    }

    private void scanPlayer(Player p) {
        if (skip(p)) return;
        List<Hit> hits = collect(p, true);
        long now = System.currentTimeMillis();
        // First hit per id on this player; a second hit with the same id is the copy.
        Map<String, Hit> mine = new HashMap<>();

        for (Hit h : hits) {
            if (ignored.contains(h.id)) continue;

            // Same id twice on this one player: Minecraft can never do that
            Hit first = mine.putIfAbsent(h.id, h);
            if (first != null) {
                handle(p, h, "the same item ID " + h.id + (first.place.equals(h.place)
                        ? " is twice in the " + h.place : " is in " + first.place + " AND " + h.place), true);
                continue;
            }

            Seen s = seen.get(h.id);
            // Only a sighting on a different player younger than 120000 ms (two minutes) starts a
            // cross check; container sightings have a null holder and never do.
            if (s != null && s.holder != null && !s.holder.equals(p.getUniqueId())
                    && now - s.time < 120_000) {
                // The OTHER holder must still hold it - only a same-moment cross is CONFIRMED
                Player other = Bukkit.getPlayer(s.holder);
                // The other holder is re-collected first; if the id is gone there the sighting
                // moves to p as a normal hand-over, otherwise p is re-collected on its own
                // scheduler and crossPlayer runs only if p still has it.
                if (other != null && !skip(other)) {
                    String id = h.id;
                    Sched.of(other).run(plugin, t -> {
                        boolean still = collect(other, false).stream().anyMatch(x -> x.id.equals(id));
                        if (!still) {
                            seen.put(id, new Seen(p.getUniqueId(), p.getName(),
                                    "inventory of " + p.getName(), System.currentTimeMillis()));
                            return;
                        }
                        Sched.of(p).run(plugin, t2 -> {
                            Hit again = collect(p, false).stream()
                                    .filter(x -> x.id.equals(id)).findFirst().orElse(null);
                            if (again != null) crossPlayer(p, other, again);
                        }, null);
                    }, null);
                    // Skips the seen update so the sighting stays with the other holder until the
                    // checks finish.
                    continue;
                }
            }
            seen.put(h.id, new Seen(p.getUniqueId(), p.getName(), h.place, now));
        }
    }

    private void crossPlayer(Player p, Player other, Hit copy) {
        Set<UUID> holders = collisions.computeIfAbsent(copy.id, k -> ConcurrentHashMap.newKeySet());
        holders.add(p.getUniqueId());
        holders.add(other.getUniqueId());
        // Reaching the threshold ignores the id and returns without removing anything or flagging.
        if (holders.size() >= templateAfter) {
            ignore(copy.id, "seen with " + holders.size() + " players at once, looks like a kit or crate item saved by a plugin");
            return;
        }
        handle(p, copy, "item ID " + copy.id + " (" + name(copy.item) + ") is held by "
                + other.getName() + " AND " + p.getName() + " at the same time", true);
    }

    private void handle(Player p, Hit copy, String details, boolean dupe) {
        String action = "logged";
        // With removal off, or when remove finds nothing, the action stays "logged" and the player
        // is still recorded and flagged.
        if (removeCopies) {
            ItemStack removed = remove(copy);
            if (removed != null) {
                if (plugin.jail() != null) {
                    // The removed stack is handed to the evidence vault as a duped item for that
                    // player.
                    plugin.jail().vault().addDuped(p.getUniqueId(), J.list(removed));
                }
                action = "copy removed (" + name(removed) + "), original kept";
            }
        }
        record(p.getUniqueId(), "COPY " + copy.id + " " + name(copy.item) + " - " + action);
        if (dupe) flagDupe(p, p.getLocation(), details, action);
        else flagAttempt(p, p.getLocation(), details, action);

        // Two seconds later, seal evidence if duped items are pending and the player isn't jailed
        if (plugin.jail() != null) {
            Sched.of(p).runDelayed(plugin, t -> {
                // Sealing only happens if the player is still online, not jailed, and the vault
                // still has pending duped items for them.
                if (p.isOnline() && !plugin.jail().isJailed(p)
                        && plugin.jail().vault().hasPending(p.getUniqueId())) {
                    EvidenceVault.Evidence ev = plugin.jail().vault().seal(p, "ledger", "ITEM_LEDGER", details);
                    record(p.getUniqueId(), "evidence " + ev.id());
                }
            }, null, 40L);
        }
    }

    /** Remove the copy at this hit's slot. Never touches the original. */
    private static ItemStack remove(Hit h) {
        // Reads the slot at removal time: an outer hit clears the whole slot, an inner hit clears
        // one box slot and writes the box back, and an empty slot or a non-shulker gives null.
        ItemStack cur = h.inv.getItem(h.slot);
        if (cur == null) return null;
        if (h.inner < 0) {
            h.inv.setItem(h.slot, null);
            return cur;
        }
        ItemMeta im = cur.getItemMeta();
        if (im instanceof BlockStateMeta bsm && M.isShulker(cur.getType())
                && bsm.getBlockState() instanceof InventoryHolder sb) {
            ItemStack x = sb.getInventory().getItem(h.inner);
            sb.getInventory().setItem(h.inner, null);
            bsm.setBlockState((BlockState) sb);
            cur.setItemMeta(bsm);
            h.inv.setItem(h.slot, cur);
            return x;
        }
        return null;
    }

    // -------- Container open --------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player p) || skip(p)) return;
        Inventory top = e.getInventory();
        // Only block-backed containers are checked; player-only and entity inventories return
        // early.
        if (!(top.getHolder() instanceof BlockState) && !(top.getHolder() instanceof DoubleChest)) {
            return;
        }
        List<Hit> hits = new ArrayList<>();
        Location loc = X.invLocation(top);
        // For example "chest at 10 64 -3", or just "chest" when no location is known.
        String place = top.getType().name().toLowerCase(Locale.ROOT)
                + (loc != null ? " at " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ() : "");
        // Container items are never tagged here; only ids already present are checked.
        collect(top, place, false, hits);
        if (hits.isEmpty()) return;

        Map<String, Hit> inBox = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Hit h : hits) {
            if (ignored.contains(h.id)) continue;
            // Same id twice inside the one container
            Hit first = inBox.putIfAbsent(h.id, h);
            if (first != null) {
                handle(p, h, "the same item ID " + h.id + " is twice in the " + place, true);
                continue;
            }
            Seen s = seen.get(h.id);
            // A sighting whose last holder is a container or is offline gives no cross check.
            Player holder = (s != null && s.holder != null) ? Bukkit.getPlayer(s.holder) : null;
            if (holder != null && !skip(holder)) {
                String id = h.id;
                // Unlike crossPlayer, only the player holder is added to collisions, and the copy
                // removed is the one in that player's inventory.
                Runnable check = () -> {
                    Hit inPlayer = collect(holder, false).stream()
                            .filter(x -> x.id.equals(id)).findFirst().orElse(null);
                    if (inPlayer == null) return;
                    Set<UUID> hs = collisions.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
                    hs.add(holder.getUniqueId());
                    if (hs.size() >= templateAfter) {
                        ignore(id, "seen in " + hs.size() + " places, looks like a plugin kit/crate item");
                        return;
                    }
                    handle(holder, inPlayer, "item ID " + id + " (" + name(inPlayer.item)
                            + ") is in the " + place + " AND in " + inPlayer.place, true);
                };
                // Runs inline when the opener is the last holder, otherwise on the holder's
                // scheduler.
                if (holder.equals(p)) check.run();
                else Sched.of(holder).run(plugin, t -> check.run(), null);
            }
            // putIfAbsent keeps a container sighting from replacing a player sighting.
            seen.putIfAbsent(h.id, new Seen(null, null, place, now));
        }
    }

    // -------- Creative copies --------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreative(InventoryCreativeEvent e) {
        ItemStack it = e.getCursor();
        // idOf handles a null cursor; only stacks that already carry an id are re-tagged.
        if (idOf(it) != null) {
            tag(it); // a creative copy gets a fresh id instead of the original's
            e.setCursor(it);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // 40 ticks is two seconds at 20 ticks per second, so the first scan waits briefly after
        // the join.
        Sched.of(p).runDelayed(plugin, t -> scanPlayer(p), null, 40);
    }

    // -------- Template tolerance --------

    private void ignore(String id, String why) {
        // An id that is already ignored is neither logged nor saved again.
        if (!ignored.add(id)) return;
        plugin.getLogger().info("Item Ledger: ignoring item ID " + id + " from now on: " + why
                + ". Use /bg ledger strip on the kit item to avoid this.");
        // The save runs off the calling thread; saveIgnored is synchronized so saves don't
        // interleave, and it writes a snapshot list of the set.
        Sched.ASYNC.runNow(plugin, t -> saveIgnored());
    }

    private synchronized void saveIgnored() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("ignored-ids", new ArrayList<>(ignored));
        try {
            SafeYaml.save(y, file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save ledger.yml: " + ex.getMessage());
        }
    }

    // -------- History / commands --------

    private void record(UUID player, String text) {
        Deque<Event> d = history.computeIfAbsent(player, k -> new ArrayDeque<>());
        synchronized (d) {
            // Newest first: adding a 31st entry drops the oldest.
            d.addFirst(new Event(System.currentTimeMillis(), text));
            while (d.size() > 30) d.removeLast();
        }
    }

    public List<Event> history(UUID player) {
        Deque<Event> d = history.get(player);
        if (d == null) return J.list();
        synchronized (d) {
            // Copies under the deque's lock so callers never iterate the live deque.
            return new ArrayList<>(d);
        }
    }

    public List<String> holding(Player p) {
        List<String> out = new ArrayList<>();
        // Passing false lists ids without tagging anything.
        for (Hit h : collect(p, false)) {
            out.add(h.id + " " + name(h.item) + " - " + h.place
                    + (ignored.contains(h.id) ? " (ignored)" : ""));
        }
        return out;
    }

    public int trackedIds() {
        // Counts every remembered id, container sightings included, until purge drops them.
        return seen.size();
    }

    private static String name(ItemStack it) {
        return it == null ? "nothing" : it.getType().name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void purge(long now) {
        // 3,600,000 ms is one hour; collisions is cleared wholesale past 5000 ids, which restarts
        // every id's holder count.
        seen.values().removeIf(s -> now - s.time > 3_600_000); // forget sightings older than an hour
        if (collisions.size() > 5000) collisions.clear();
    }
}
