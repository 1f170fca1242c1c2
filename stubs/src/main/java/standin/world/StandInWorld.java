// Stand-in of the server API for running and testing the plugin: a world of sparse blocks (air by
// default), block states with their inventories, chunks and entities.
package standin.world;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

import standin.StandInServer;
import standin.items.StandInItemFactory;

public class StandInWorld implements World {
    static { StandInItemFactory.blockStates = StandInBlockState::detached; }

    /**
     * Only these rule names exist here, so isGameRule and setGameRuleValue reject any other rule
     * the server knows.
     */
    private static final List<String> RULES = List.of("doMobSpawning", "doDaylightCycle", "doWeatherCycle", "doFireTick",
            "announceAdvancements", "keepInventory", "mobGriefing", "doTileDrops", "doEntityDrops", "randomTickSpeed");

    private final String name;
    private final Environment env;
    private final UUID uid;
    private final int minY, maxY;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, StandInBlockState> tiles = new ConcurrentHashMap<>();
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    final Map<UUID, StandInEntity> entities = new ConcurrentHashMap<>();
    private final Map<String, String> rules = new HashMap<>();
    private Location spawn;
    private long time;

    public StandInWorld(String name, Environment env) {
        this.name = name;
        this.env = env;
        // The id is derived from the name alone, so any world with this name gets the same id,
        // unlike the server, which reads or creates a random id in the world folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.minY = env == Environment.NORMAL ? -64 : 0;
        this.maxY = env == Environment.NORMAL ? 320 : 256;
        this.spawn = new Location(this, 0.5, 64, 0.5);
        for (String r : RULES) rules.put(r, r.equals("randomTickSpeed") ? "3" : r.equals("keepInventory") ? "false" : "true");
    }

    /** Advances one tick: entities age and burn down. */
    public void tick() {
        time++;
        for (StandInEntity e : entities.values()) e.tick();
    }

    static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    // ---- blocks ------------------------------------------------------------------------------

    BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d.clone() : StandInBlockData.of(type(x, y, z));
    }

    Material type(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        if (d != null) return d.getMaterial();
        // Unset blocks are air, with bedrock only at the nether roof at y 127, rather than
        // generated terrain.
        return env == Environment.NETHER && y == 127 ? Material.BEDROCK : y < minY || y >= maxY ? Material.VOID_AIR : Material.AIR;
    }

    /** Sets a block; a block kind with a state (chest, sign...) gets a fresh one, others lose theirs. */
    void setData(int x, int y, int z, BlockData d) {
        if (y < minY || y >= maxY) return;
        long k = key(x, y, z);
        chunkAt(x >> 4, z >> 4);
        blocks.put(k, d.clone());
        StandInBlockState t = tiles.get(k);
        if (t != null && t.getType() == d.getMaterial()) return;
        t = StandInBlockState.create(this, x, y, z, d.getMaterial());
        if (t == null) tiles.remove(k);
        else tiles.put(k, t);
    }

    /** The live state of a block kind that keeps one (inventories, sign text...), else null. */
    StandInBlockState tile(int x, int y, int z) { return tiles.get(key(x, y, z)); }

    List<StandInBlockState> tiles(int cx, int cz) {
        List<StandInBlockState> out = new ArrayList<>();
        for (StandInBlockState t : tiles.values()) if (t.getX() >> 4 == cx && t.getZ() >> 4 == cz) out.add(t);
        return out;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = maxY - 1; y >= minY; y--) if (!type(x, y, z).isAir()) return y;
        return minY - 1;
    }

    // ---- chunks ------------------------------------------------------------------------------

    StandInChunk chunkAt(int cx, int cz) {
        StandInChunk c = chunks.computeIfAbsent(chunkKey(cx, cz), k -> new StandInChunk(this, cx, cz));
        c.loaded = true;
        return c;
    }

    @Override public Chunk getChunkAt(int x, int z) { return chunkAt(x, z); }
    @Override public Chunk getChunkAt(Location l) { return chunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StandInChunk c = chunks.get(chunkKey(x, z));
        return c != null && c.loaded;
    }

    // ---- entities ----------------------------------------------------------------------------

    /** Puts an entity into this world after the spawn event its kind fires; false when cancelled. */
    boolean add(StandInEntity e) {
        // A vehicle fires its create event first, then the plain spawn event as other entities do.
        if (e instanceof Vehicle v && !(e instanceof LivingEntity)) {
            VehicleCreateEvent vc = new VehicleCreateEvent(v);
            Bukkit.getPluginManager().callEvent(vc);
            if (vc.isCancelled()) return false;
        }
        EntitySpawnEvent ev = e instanceof Item i ? new ItemSpawnEvent(i)
                : e instanceof LivingEntity l ? new CreatureSpawnEvent(l, CreatureSpawnEvent.SpawnReason.CUSTOM)
                : e instanceof Projectile ? new ProjectileLaunchEvent(e) : new EntitySpawnEvent(e);
        Bukkit.getPluginManager().callEvent(ev);
        boolean cancelled = ev.isCancelled();
        if (cancelled) return false;
        enter(e);
        return true;
    }

    void enter(StandInEntity e) {
        chunkAt(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4);
        entities.put(e.getUniqueId(), e);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : entities.values()) if (e.isValid()) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (c.isInstance(e)) out.add(c.cast(e));
        return out;
    }

    @Override
    public List<Player> getPlayers() { return getEntitiesByClass(Player.class).stream().toList(); }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        BoundingBox box = new BoundingBox(l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location l, Class<T> c) {
        EntityType type = null;
        for (EntityType t : EntityType.values()) {
            if (t.getEntityClass() == c) { type = t; break; }
            if (type == null && t.isSpawnable() && c.isAssignableFrom(t.getEntityClass())) type = t;
        }
        if (type == null || !type.isSpawnable()) throw new IllegalArgumentException("Cannot spawn an entity for " + c.getName());
        return c.cast(spawnEntity(l, type));
    }

    @Override
    public Entity spawnEntity(Location l, EntityType type) {
        StandInEntity e = StandInEntity.create(type, at(l));
        add(e);
        return e;
    }

    @Override
    public FallingBlock spawnFallingBlock(Location l, BlockData data) {
        StandInEntity.Falling e = new StandInEntity.Falling(at(l), data.clone());
        add(e);
        return e;
    }

    @Override
    public Item dropItem(Location l, ItemStack item) {
        StandInEntity.DroppedItem e = new StandInEntity.DroppedItem(at(l), item);
        add(e);
        return e;
    }

    @Override
    public Item dropItemNaturally(Location l, ItemStack item) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(at(l).add(r.nextDouble(-0.25, 0.25), r.nextDouble(0, 0.25), r.nextDouble(-0.25, 0.25)), item);
    }

    private Location at(Location l) {
        Location c = l.clone();
        c.setWorld(this);
        return c;
    }

    // ---- properties --------------------------------------------------------------------------

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return env; }
    @Override public File getWorldFolder() { return new File(StandInServer.get().getWorldContainer(), name); }
    @Override public int getMinHeight() { return minY; }
    @Override public int getMaxHeight() { return maxY; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean setSpawnLocation(int x, int y, int z) { return setSpawnLocation(new Location(this, x, y, z)); }
    /**
     * A location from another world is rebound to this world, unlike the server, which rejects a
     * location that is not in this world.
     */
    @Override public boolean setSpawnLocation(Location l) { spawn = at(l); return true; }
    /**
     * The value becomes the raw tick count, unlike the server, which moves the full time forward
     * to that time of day.
     */
    @Override public void setTime(long t) { time = t; }
    @Override public boolean isGameRule(String rule) { return rules.containsKey(rule); }

    @Override
    public boolean setGameRuleValue(String rule, String value) {
        if (!rules.containsKey(rule) || value == null) return false;
        rules.put(rule, value);
        return true;
    }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}
