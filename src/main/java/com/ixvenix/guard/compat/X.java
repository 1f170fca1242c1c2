/*
 * Lets one plugin build run across server versions by reaching optional Bukkit API through
 * reflection instead of direct calls. Every lookup goes through method(), which caches hits and
 * misses per class, method name and parameter types. call() and callStatic() build on it and turn
 * any absence or failure into null, so the helpers test the result's type and fall back to older
 * API calls. The remaining helpers cover events, passengers, hands, block data, nearby searches
 * and a tick counter. A timer started once by startTicker() advances the shared tick that tick()
 * reads.
 */
package com.ixvenix.guard.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Cross-version reflection bridge. Version-dependent API calls are resolved
 * reflectively, cached, and degrade with graceful fallbacks when absent.
 */
public final class X {
    private X() { }

    /**
     * Shared by every thread that reflects. ConcurrentHashMap's computeIfAbsent runs the lookup at
     * most once per key.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Object.hashCode exists on every class, so NONE is a real Method that can mark a miss;
     * method() never hands it to callers.
     */
    private static final Method NONE;
    static {
        Method n = null;
        try { n = Object.class.getMethod("hashCode"); } catch (Exception ignored) {}
        NONE = n;
    }

    /** Cached reflective method lookup (returns null if absent). The sentinel
     *  is a method REFERENCE - ConcurrentHashMap rejects null values. */
    public static Method method(Class<?> c, String name, Class<?>... args) {
        // The key joins the class name, method name and each parameter type name, so overloads and
        // identically named methods on different classes get separate cache entries.
        StringBuilder sb = new StringBuilder(c.getName()).append('#').append(name);
        // For String#indexOf(String, int) the key reads
        // "java.lang.String#indexOf,java.lang.String,int". With no parameters it is just
        // "java.lang.String#indexOf".
        for (Class<?> a : args) sb.append(',').append(a.getName());
        Method m = METHODS.computeIfAbsent(sb.toString(), key -> {
            // getMethod finds public methods only, inherited ones included; setAccessible lets
            // invoke succeed even when the declaring runtime class is not itself public.
            try { Method r = c.getMethod(name, args); r.setAccessible(true); return r; }
            catch (Throwable t) { return NONE; }
        });
        // Failed lookups are cached as NONE too, so a missing method is probed only once per key
        // and every later call returns null without reflecting again.
        return m == NONE ? null : m;
    }

    public static Object call(Object o, String name) {
        // A zero-length type array matches only the no-argument overload.
        return call(o, name, new Class<?>[0]);
    }

    /** Reflective call; returns null (never throws) when the receiver is null,
     *  the method is missing on this version, or the call fails. */
    public static Object call(Object o, String name, Class<?>[] types, Object... argv) {
        if (o == null) return null;
        // The lookup uses the receiver's runtime class, so each concrete class gets its own cache
        // entry.
        Method m = method(o.getClass(), name, types);
        if (m == null) return null;
        // Exceptions thrown by the target method are swallowed as well. A null result cannot tell
        // a missing method from a failed call or a void or null return.
        try { return m.invoke(o, argv); }
        catch (Throwable t) { return null; }
    }

    /** Reflective static call; returns null when the method is missing or the call fails. */
    public static Object callStatic(Class<?> c, String name, Class<?>[] types, Object... argv) {
        // Unlike call(), the class is given directly, so the cache key uses that class even when
        // the method is inherited.
        Method m = method(c, name, types);
        if (m == null) return null;
        try { return m.invoke(null, argv); }
        catch (Throwable t) { return null; }
    }

    public static boolean has(Object o, String name, Class<?>... types) {
        // Only the lookup is checked, and a null receiver gives false. addPassenger and similar
        // helpers use it to choose between the reflective and the legacy path.
        return o != null && method(o.getClass(), name, types) != null;
    }

    public static Class<?> cls(String name) {
        // Any failure, including a missing class or a linkage error while loading it, reads as
        // null. forName also initializes the class when it is found.
        try { return Class.forName(name); } catch (Throwable t) { return null; }
    }

    /** Resolve an enum constant by name; null when the enum type or
     *  constant doesn't exist here. */
    public static Object enumConst(Class<?> enumClass, String name) {
        if (enumClass == null) return null;
        // getEnumConstants lists constants in declaration order, and the first one with the exact
        // name is returned.
        for (Object c : enumClass.getEnumConstants()) {
            // The match is case-sensitive on the constant's declared name.
            if (((Enum<?>) c).name().equals(name)) return c;
        }
        return null;
    }

    /** Static field value by reflection (null when absent). */
    public static Object staticField(Class<?> c, String name) {
        // Only public fields, inherited ones included; a null class or a missing field both yield
        // null.
        try { return c.getField(name).get(null); } catch (Throwable t) { return null; }
    }

    /**
     * Registers a listener for an event class that may not exist on this
     * version. Returns false if absent or without a handler list.
     */
    @SuppressWarnings("unchecked")
    public static boolean listen(Plugin pl, Listener owner, String eventClass,
                                 EventPriority prio, boolean ignoreCancelled,
                                 Consumer<Event> handler) {
        // The event class is resolved by name, so code that uses this helper compiles against an
        // API that lacks the class.
        Class<?> c = cls(eventClass);
        // Bukkit registration needs an Event subclass; a missing or unrelated class is reported as
        // false rather than thrown.
        if (c == null || !Event.class.isAssignableFrom(c)) return false;
        try {
            // Bukkit registers events through the class's static getHandlerList. A class without
            // it cannot be registered, so this is checked before registerEvent.
            Method gh = c.getMethod("getHandlerList");
            if (gh == null) return false;
        } catch (Throwable t) { return false; }
        Class<? extends Event> ec = (Class<? extends Event>) c;
        // Registering with owner as the listener lets unregister(owner) remove this handler too.
        // The executor only forwards events that are instances of the resolved class.
        Bukkit.getPluginManager().registerEvent(ec, owner, prio,
                (l, e) -> { if (ec.isInstance(e)) handler.accept(e); },
                pl, ignoreCancelled);
        return true;
    }

    /** True when the event is cancellable and already cancelled. */
    public static boolean cancelled(Event e) {
        // Events that are not Cancellable always read as not cancelled.
        return e instanceof Cancellable && ((Cancellable) e).isCancelled();
    }

    public static void cancel(Event e) {
        // Non-cancellable events are left unchanged, so callers may pass any event.
        if (e instanceof Cancellable) ((Cancellable) e).setCancelled(true);
    }

    public static Object get(Object o, String getter) {
        // Behaves like the zero-argument call(): null on a null receiver, a missing getter or a
        // failed call.
        return call(o, getter);
    }

    /** Monotonic game-tick counter, advanced once per tick by a scheduler
     *  task started on the first call to startTicker. */
    private static volatile long tick = 0L;
    private static volatile boolean ticking = false;
    public static void startTicker(Plugin pl) {
        // Later calls are ignored even with a different plugin. The timer belongs to the first
        // plugin passed, and tick stays 0 until it has run once, one tick after starting.
        if (ticking) return;
        ticking = true;
        // The task starts after a delay of 1 tick and repeats every tick. Only this timer task
        // increments the value; other threads just read the volatile field.
        Bukkit.getScheduler().runTaskTimer(pl, () -> tick++, 1L, 1L);
    }
    /**
     * Counts ticks since the timer first ran, not the server's own tick number.
     */
    public static long tick() { return tick; }

    // ---- passenger compat (getPassengers, falling back to single passenger) ---

    @SuppressWarnings("unchecked")
    public static List<Entity> passengers(Entity e) {
        if (e == null) return Collections.emptyList();
        // getPassengers is preferred, and its list is returned as given.
        Object r = call(e, "getPassengers");
        if (r instanceof List) return (List<Entity>) r;
        // The older API has at most one passenger, wrapped here as a one-element list.
        Entity p = e.getPassenger();
        return p == null ? Collections.<Entity>emptyList() : Collections.singletonList(p);
    }

    public static void addPassenger(Entity vehicle, Entity p) {
        // has() is checked first so that setPassenger runs only where addPassenger(Entity) is
        // missing.
        if (has(vehicle, "addPassenger", Entity.class)) call(vehicle, "addPassenger", new Class<?>[]{Entity.class}, p);
        else vehicle.setPassenger(p);
    }

    public static void removePassenger(Entity vehicle, Entity p) {
        // On the legacy path p can only be the vehicle's single passenger, so eject runs just when
        // p is that passenger. Any other p leaves the vehicle alone.
        if (has(vehicle, "removePassenger", Entity.class)) call(vehicle, "removePassenger", new Class<?>[]{Entity.class}, p);
        else if (p.equals(vehicle.getPassenger())) vehicle.eject();
    }

    // ---- version-safe helpers --------------------------------------------------

    /** Bukkit.getEntity(UUID) when available; otherwise loaded worlds are scanned. */
    public static Entity entity(UUID id) {
        if (id == null) return null;
        // A missing method and a null result both give null here, so the method check below tells
        // them apart.
        Object r = callStatic(Bukkit.class, "getEntity", new Class<?>[]{UUID.class}, id);
        if (r instanceof Entity) return (Entity) r;
        // The lookup exists, so a null result means the entity is genuinely absent. The world scan
        // below runs only where Bukkit.getEntity(UUID) is missing, and it visits every loaded
        // entity.
        if (method(Bukkit.class, "getEntity", UUID.class) != null) return null; // lookup exists, entity genuinely absent
        for (org.bukkit.World w : Bukkit.getWorlds())
            for (Entity e : w.getEntities())
                if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** Entity#getCustomName() by reflection; null when absent or not a String. */
    public static String customName(Entity e) {
        Object r = call(e, "getCustomName");
        // Any non-String result, like a missing method, gives null.
        return r instanceof String ? (String) r : null;
    }

    /** Elytra gliding by reflection; false when the method is absent. */
    public static boolean gliding(org.bukkit.entity.LivingEntity p) {
        // Boolean.TRUE.equals maps both a null result and false to false.
        return Boolean.TRUE.equals(call(p, "isGliding"));
    }
    /** LivingEntity.setGliding by reflection; no-op if absent. */
    public static void setGliding(org.bukkit.entity.LivingEntity p, boolean b) {
        // The primitive boolean type must be named, because the boxed argument alone would point
        // the lookup at a Boolean parameter and miss the setter.
        call(p, "setGliding", new Class<?>[]{boolean.class}, b);
    }

    /** Player#updateCommands() by reflection so the client's command tree
     *  reflects the live state; no-op if absent. */
    public static void updateCommands(Player p) { call(p, "updateCommands"); }

    /** Entity#isMarker() by reflection; false when absent. */
    public static boolean marker(Entity a) { return Boolean.TRUE.equals(call(a, "isMarker")); }

    // ---- hands (main hand falls back to getItemInHand, no offhand) ------------

    public static org.bukkit.inventory.ItemStack mainHand(org.bukkit.inventory.PlayerInventory inv) {
        Object r = call(inv, "getItemInMainHand");
        // Versions without getItemInMainHand fall back to the single held item.
        return r instanceof org.bukkit.inventory.ItemStack ? (org.bukkit.inventory.ItemStack) r : inv.getItemInHand();
    }

    public static void setMainHand(org.bukkit.inventory.PlayerInventory inv, org.bukkit.inventory.ItemStack it) {
        // has() decides, so the legacy setItemInHand is called only where setItemInMainHand is
        // missing.
        if (has(inv, "setItemInMainHand", org.bukkit.inventory.ItemStack.class))
            call(inv, "setItemInMainHand", new Class<?>[]{org.bukkit.inventory.ItemStack.class}, it);
        else inv.setItemInHand(it);
    }

    public static org.bukkit.inventory.ItemStack offHand(org.bukkit.inventory.PlayerInventory inv) {
        Object r = call(inv, "getItemInOffHand");
        // Null here means the off-hand API is absent, not that the hand is empty.
        return r instanceof org.bukkit.inventory.ItemStack ? (org.bukkit.inventory.ItemStack) r : null;
    }

    public static void setOffHand(org.bukkit.inventory.PlayerInventory inv, org.bukkit.inventory.ItemStack it) {
        // On versions without an off hand this does nothing, and the item is not placed anywhere.
        call(inv, "setItemInOffHand", new Class<?>[]{org.bukkit.inventory.ItemStack.class}, it);
    }

    public static boolean hasOffHand() { return V.at(9); }

    /** True when an event's getHand() reports OFF_HAND. */
    public static boolean offHandEvent(Event ev) {
        // An event without getHand, or a failed call, gives null and so reads as main hand.
        Object slot = call(ev, "getHand");
        // Matching the constant by name keeps this working where the hand enum lacks OFF_HAND. A
        // null hand counts as not off-hand.
        return slot != null && "OFF_HAND".equals(((Enum<?>) slot).name());
    }

    /** Players of the location's world within the given radius. */
    public static java.util.Collection<org.bukkit.entity.Player> nearbyPlayers(org.bukkit.Location l, double r) {
        java.util.List<org.bukkit.entity.Player> out = new java.util.ArrayList<>();
        if (l == null || l.getWorld() == null) return out;
        // Comparing squared distances avoids a square root: r = 5 admits players with
        // distanceSquared up to 25. Only players of the same world are compared.
        double r2 = r * r;
        // Only this world's player list is scanned, so players in other worlds are never
        // considered. Each call returns a new mutable list.
        for (org.bukkit.entity.Player p : l.getWorld().getPlayers())
            if (p.getLocation().distanceSquared(l) <= r2) out.add(p);
        return out;
    }

    /** Entities of a type within the given box radius. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> java.util.List<T> nearby(org.bukkit.Location l, Class<T> type, double r) {
        java.util.List<T> out = new java.util.ArrayList<>();
        // A null location or world yields an empty list instead of throwing.
        if (l == null || l.getWorld() == null) return out;
        // The three radii are half-extents of a box, so this covers a cube of side 2r, not a
        // sphere.
        for (Entity e : l.getWorld().getNearbyEntities(l, r, r, r))
            if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    /** World minimum build height; 0 when the method is absent. */
    public static int minHeight(org.bukkit.World w) {
        Object r = call(w, "getMinHeight");
        // The fallback of 0 is used whenever getMinHeight is absent or returns something that is
        // not an Integer.
        return r instanceof Integer ? (Integer) r : 0;
    }

    /** Block#isPassable by reflection; falls back to !material.isSolid(). */
    public static boolean passable(org.bukkit.block.Block b) {
        Object r = call(b, "isPassable");
        if (r instanceof Boolean) return (Boolean) r;
        // The fallback approximates passability by material solidity only.
        return !b.getType().isSolid();
    }

    /** Whether the chunk containing the location is loaded. */
    public static boolean chunkLoaded(org.bukkit.Location l) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives: x = 31 gives chunk 1, x = -1 gives chunk -1.
        return l.getWorld() != null && l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    // ---- inventory / item compat ----------------------------------------------
    /** Location of an inventory that lives in the world (Inventory#getLocation, else its holder). */
    public static org.bukkit.Location invLocation(org.bukkit.inventory.Inventory inv) {
        if (inv == null) return null;
        // Inventory#getLocation is preferred. Otherwise the holder decides, and a holder that is
        // not a block state, double chest or entity gives null.
        Object r = call(inv, "getLocation");
        if (r instanceof org.bukkit.Location) return (org.bukkit.Location) r;
        org.bukkit.inventory.InventoryHolder h = inv.getHolder();
        if (h instanceof org.bukkit.block.BlockState) return ((org.bukkit.block.BlockState) h).getLocation();
        if (h instanceof org.bukkit.block.DoubleChest) return ((org.bukkit.block.DoubleChest) h).getLocation();
        if (h instanceof Entity) return ((Entity) h).getLocation();
        return null;
    }
    /** Clone with amount 1. */
    public static org.bukkit.inventory.ItemStack one(org.bukkit.inventory.ItemStack i) {
        // The copy is changed, so the caller's stack keeps its amount.
        org.bukkit.inventory.ItemStack c = i.clone();
        c.setAmount(1);
        return c;
    }

    // ---- block data ------------------------------------------------------------

    /** BlockData of a block, or null where getBlockData() is absent, resolved reflectively. */
    public static Object blockData(org.bukkit.block.Block b) {
        return call(b, "getBlockData");
    }

    /** Whether the block's data reports it as waterlogged. */
    public static boolean waterlogged(org.bukkit.block.Block b) {
        Object d = blockData(b);
        // False when the block has no data, or when its data lacks isWaterlogged and the call
        // gives null.
        return d != null && Boolean.TRUE.equals(call(d, "isWaterlogged"));
    }

    /** True when the block's data supports waterlogging. */
    public static boolean canWaterlog(org.bukkit.block.Block b) {
        Object d = blockData(b);
        // Only the presence of isWaterlogged on the data's runtime class is checked, not its
        // current value.
        return d != null && has(d, "isWaterlogged");
    }

    // ---- server version --------------------------------------------------------

    /** Server version text. */
    public static String version() {
        return V.TEXT;
    }

    // ---- reflective field read (walks up the class hierarchy) -------------------

    public static Object field(Object o, String name) {
        // The walk starts at o's runtime class, so o must be non-null. It ends after Object, whose
        // superclass is null.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredField also sees private fields. A missing field moves on to the
                // superclass, so a field in a subclass shadows one with the same name higher up.
                // Any other failure ends the search with null.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    // ---- listener unregistration -------------------------------------------------

    public static void unregister(org.bukkit.event.Listener l) {
        // Removes every handler registered with this listener object, including those added by
        // listen() with it as owner.
        org.bukkit.event.HandlerList.unregisterAll(l);
    }

    // ---- PaperMeta probe (ItemMeta with displayName()) ----------------------------

    public static boolean isPaperMeta(org.bukkit.inventory.meta.ItemMeta m) {
        // Detection rests on whether the meta's runtime class has a displayName method. A null
        // meta gives false.
        return m != null && has(m, "displayName");
    }

    // ---- block facing/data flags (BlockData, else MaterialData) -------------------

    public static boolean bdBool(org.bukkit.block.Block b, String getter) {
        Object bd = blockData(b);
        // When block data exists, its answer is final. MaterialData is tried only where
        // getBlockData is missing.
        if (bd != null) return Boolean.TRUE.equals(call(bd, getter));
        try {
            // Older versions expose flags only through MaterialData. Any failure there reads as
            // false.
            Object md = b.getState().getData(); // MaterialData API
            return Boolean.TRUE.equals(call(md, getter));
        } catch (Throwable t) { return false; }
    }

    /** Facing: BlockData when present, else MaterialData (Directional). */
    public static org.bukkit.block.BlockFace facing(org.bukkit.block.Block b) {
        Object bd = blockData(b);
        if (bd != null) {
            // If block data is present but has no getFacing, null is returned without trying
            // MaterialData.
            Object f = call(bd, "getFacing");
            return f instanceof org.bukkit.block.BlockFace ? (org.bukkit.block.BlockFace) f : null;
        }
        try {
            Object md = b.getState().getData();
            if (!(md instanceof org.bukkit.material.Directional)) return null;
            return ((org.bukkit.material.Directional) md).getFacing();
        } catch (Throwable t) { return null; }
    }

    /** Sets a BlockData boolean flag and writes the data back to the block;
     *  returns false when there is no block data or no such setter. */
    public static boolean bdSet(org.bukkit.block.Block b, String setter, boolean v) {
        Object bd = blockData(b);
        // The setter must take a primitive boolean; a setter taking Boolean is not matched and the
        // call reports false.
        if (bd == null || method(bd.getClass(), setter, boolean.class) == null) return false;
        // The setter's own result is not checked. true is returned once the setter was found,
        // after the data is written back below.
        call(bd, setter, new Class<?>[]{boolean.class}, v);
        // The parameter type is resolved by name, because the BlockData interface only exists on
        // versions where blockData returned non-null.
        call(b, "setBlockData", new Class<?>[]{cls("org.bukkit.block.data.BlockData")}, bd);
        return true;
    }

    // ---- offline player resolution from the server's known players ---------------

    public static org.bukkit.OfflinePlayer cachedPlayer(String name) {
        // A case-insensitive linear scan of every known offline player: the first match wins, and
        // entries without a name are skipped. A null name matches nothing.
        for (org.bukkit.OfflinePlayer op : Bukkit.getOfflinePlayers())
            if (op.getName() != null && op.getName().equalsIgnoreCase(name)) return op;
        return null;
    }

    // ---- falling block material (BlockData when present) --------------------------

    public static org.bukkit.Material fallingType(org.bukkit.entity.FallingBlock fb) {
        Object bd = call(fb, "getBlockData");
        // getMaterial is asked of the block data only when there is block data.
        Object m = bd == null ? null : call(bd, "getMaterial");
        // Where getBlockData is absent, the material comes from the legacy getMaterial.
        return m instanceof org.bukkit.Material ? (org.bukkit.Material) m : fb.getMaterial();
    }
}
