// Stand-in of the server API for running and testing the plugin: entities with ids, locations,
// passengers and vehicles, and the entity kinds the plugin meets (items, falling blocks, primed TNT,
// frames, armour stands, minecarts, boats, projectiles, displays, mobs).
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boat;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.HopperMinecart;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.StorageMinecart;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

import standin.items.StandInEquipment;
import standin.items.StandInInventory;
import standin.items.StandInPdc;

public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private Location loc;
    private Vector velocity = new Vector();
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private StandInEntity vehicle;
    private String customName;
    private boolean nameVisible, silent, invulnerable, gravity = true, persistent = true;
    volatile boolean dead;
    private int ticksLived, fireTicks;
    private float fallDistance;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final PersistentDataContainer pdc = new StandInPdc();

    StandInEntity(EntityType type, Location loc, UUID id) {
        this.type = type;
        this.loc = loc.clone();
        this.id = id;
    }

    StandInEntity(EntityType type, Location loc) { this(type, loc, UUID.randomUUID()); }

    /** A new entity of the kind, not yet in its world. */
    static StandInEntity create(EntityType t, Location l) {
        switch (t) {
            case ITEM: return new DroppedItem(l, new ItemStack(Material.STONE));
            case FALLING_BLOCK: return new Falling(l, StandInBlockData.of(Material.SAND));
            case TNT: return new Tnt(l);
            case ITEM_FRAME: case GLOW_ITEM_FRAME: return new Frame(t, l);
            case PAINTING: return new Painting(l);
            case ARMOR_STAND: return new Stand(l);
            case CHEST_MINECART: return new StorageCart(l);
            case HOPPER_MINECART: return new HopperCart(l);
            case OAK_CHEST_BOAT: return new ChestBoatEntity(l);
            case ARROW: return new ArrowEntity(l);
            case FIREWORK_ROCKET: return new Rocket(l);
            case SPLASH_POTION: case LINGERING_POTION: return new Potion(t, l);
            case AREA_EFFECT_CLOUD: return new Cloud(l);
            case TEXT_DISPLAY: return new TextDisplayEntity(l);
            case ITEM_DISPLAY: return new ItemDisplayEntity(l);
            case BLOCK_DISPLAY: return new DisplayEntity(t, l);
            case VILLAGER: return new VillagerMob(l);
            case DONKEY: case MULE: case LLAMA: return new Chested(t, l);
            default:
                Class<?> c = t.getEntityClass();
                if (c == Minecart.class) return new Cart(t, l);
                if (c == Boat.class) return new BoatEntity(t, l);
                if (c == AbstractArrow.class) return new Dart(t, l);
                if (c == Projectile.class) return new Shot(t, l);
                if (c == Tameable.class) return new Pet(t, l);
                if (c == LivingEntity.class) return new Living(t, l);
                if (c == Entity.class) return new StandInEntity(t, l);
                throw new IllegalArgumentException("Cannot spawn " + t);
        }
    }

    StandInWorld world() { return (StandInWorld) loc.getWorld(); }

    /** Width and height of the entity's box. */
    double[] size() {
        switch (type) {
            case ITEM: return new double[]{0.25, 0.25};
            case FALLING_BLOCK: case TNT: return new double[]{0.98, 0.98};
            case ITEM_FRAME: case GLOW_ITEM_FRAME: return new double[]{0.75, 0.75};
            case TEXT_DISPLAY: case ITEM_DISPLAY: case BLOCK_DISPLAY: return new double[]{0, 0};
            default:
                if (this instanceof Minecart) return new double[]{0.98, 0.7};
                if (this instanceof Boat) return new double[]{1.375, 0.5625};
                if (this instanceof Projectile) return new double[]{0.5, 0.5};
                // Any other kind, a chicken or a giant alike, gets a 0.6 by 1.8 box here, whereas
                // a server sizes each type on its own. The bounding box and a living entity's eye
                // height both follow from this.
                return new double[]{0.6, 1.8};
        }
    }

    void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    /** Moves without events (a client's own step once PlayerMoveEvent passed); riders come along. */
    public void moveTo(Location to) {
        StandInWorld from = world();
        loc = to.clone();
        if (from != world()) {
            from.entities.remove(id);
            world().enter(this);
        } else {
            world().getChunkAt(loc);
        }
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    /**
     * Without a custom name this gives the enum constant, such as ZOMBIE, whereas a server gives
     * the entity's display name, Zombie.
     */
    @Override public String getName() { return customName != null ? customName : type.name(); }

    @Override
    public Location getLocation() {
        return vehicle != null ? vehicle.getLocation().add(0, vehicle.size()[1], 0) : loc.clone();
    }

    @Override public World getWorld() { return loc.getWorld(); }
    @Override public Chunk getChunk() { return getLocation().getChunk(); }

    @Override
    public BoundingBox getBoundingBox() {
        Location l = getLocation();
        double[] s = size();
        return new BoundingBox(l.getX() - s[0] / 2, l.getY(), l.getZ() - s[0] / 2, l.getX() + s[0] / 2, l.getY() + s[1], l.getZ() + s[0] / 2);
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }

    @Override
    public boolean isOnGround() {
        Location l = getLocation();
        return vehicle == null && world().type(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).isSolid();
    }

    @Override public boolean teleport(Location l) { return teleport(l, TeleportCause.PLUGIN); }

    /** Refused for removed entities and for entities carrying passengers; a rider dismounts first. */
    @Override
    public boolean teleport(Location l, TeleportCause cause) {
        if (dead || !passengers.isEmpty() || l.getWorld() == null) return false;
        leaveVehicle();
        moveTo(l);
        return true;
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location l) { return teleportAsync(l, TeleportCause.PLUGIN); }
    /**
     * The future is already complete on return, whereas on Paper it may complete on a later tick,
     * after the target chunk has been loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location l, TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(l, cause));
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(world().getNearbyEntities(getLocation(), x, y, z));
        out.remove(this);
        return out;
    }

    /** Takes the entity out of its world, dropping riders and leaving its vehicle. */
    @Override
    public void remove() {
        if (dead) return;
        eject();
        leaveVehicle();
        dead = true;
        world().entities.remove(id);
        Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(this));
    }

    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead && world().entities.get(id) == this; }

    // ---- passengers --------------------------------------------------------------------------

    @Override public Entity getPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    @Override public boolean setPassenger(Entity p) { eject(); return p == null || addPassenger(p); }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    /** Fires VehicleEnterEvent when this is a vehicle; the rider leaves any vehicle it was on. */
    @Override
    public boolean addPassenger(Entity p) {
        StandInEntity r = (StandInEntity) p;
        if (r == this || r.dead || dead || passengers.contains(r)) return false;
        for (StandInEntity v = vehicle; v != null; v = v.vehicle) if (v == r) return false;
        // Only VehicleEnterEvent is fired here, whereas a server also fires EntityMountEvent for
        // every mount, whether or not the mount is a vehicle.
        if (this instanceof Vehicle v) {
            VehicleEnterEvent e = new VehicleEnterEvent(v, r);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return false;
        }
        r.leaveVehicle();
        r.vehicle = this;
        passengers.add(r);
        return true;
    }

    /** Fires VehicleExitEvent for a living rider of a vehicle; the rider is set down where it was. */
    @Override
    public boolean removePassenger(Entity p) {
        if (!passengers.contains(p)) return false;
        StandInEntity r = (StandInEntity) p;
        // Only VehicleExitEvent is fired here, and never EntityDismountEvent, which a server fires
        // for every rider that leaves.
        if (this instanceof Vehicle v && r instanceof LivingEntity le) {
            VehicleExitEvent e = new VehicleExitEvent(v, le);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return false;
        }
        r.loc = r.getLocation();
        r.vehicle = null;
        passengers.remove(r);
        return true;
    }

    @Override
    public boolean eject() {
        boolean any = !passengers.isEmpty();
        for (Entity p : passengers) removePassenger(p);
        return any;
    }

    @Override public boolean isEmpty() { return passengers.isEmpty(); }
    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    // ---- properties --------------------------------------------------------------------------

    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public void setCustomNameVisible(boolean v) { nameVisible = v; }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public void setTicksLived(int t) { ticksLived = t; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int t) { fireTicks = t; }
    @Override public void setFallDistance(float d) { fallDistance = d; }
    /**
     * These values are only kept, and nothing here acts on them, whereas on a server no gravity
     * stops falling, silent entities make no sound and invulnerable ones take no damage.
     */
    @Override public void setGravity(boolean g) { gravity = g; }
    @Override public void setSilent(boolean s) { silent = s; }
    @Override public void setInvulnerable(boolean i) { invulnerable = i; }
    @Override public void setPersistent(boolean p) { persistent = p; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    @Override public boolean hasMetadata(String key) { return !getMetadata(key).isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + type + "," + id + "}"; }

    // ---- kinds -------------------------------------------------------------------------------

    public static class Living extends StandInEntity implements LivingEntity {
        private final EntityEquipment equipment = new StandInEquipment(this);
        /**
         * Every living kind starts at 20 health here, whatever its type, whereas a server starts
         * each at its own maximum health.
         */
        private double health = 20;
        private boolean gliding, collidable = true;

        Living(EntityType t, Location l) { super(t, l); }
        Living(EntityType t, Location l, UUID id) { super(t, l, id); }

        @Override public EntityEquipment getEquipment() { return equipment; }
        @Override public double getEyeHeight() { return size()[1] * 0.85; }
        @Override public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
        /**
         * Any value is taken here, whereas a server rejects health below 0 or above the entity's
         * maximum with IllegalArgumentException.
         */
        @Override public void setHealth(double h) { health = h; }
        /** A living entity with no health left is dead. */
        @Override public boolean isDead() { return super.isDead() || health <= 0; }
        /**
         * Always false here, whereas on a server it tells whether the entity is held by a lead.
         */
        @Override public boolean isLeashed() { return false; }
        @Override public boolean isGliding() { return gliding; }
        @Override public void setGliding(boolean g) { gliding = g; }
        @Override public void setCollidable(boolean c) { collidable = c; }
    }

    static final class VillagerMob extends Living implements Villager {
        VillagerMob(Location l) { super(EntityType.VILLAGER, l); }
    }

    static class Pet extends Living implements Tameable {
        private boolean tamed;

        Pet(EntityType t, Location l) { super(t, l); }

        @Override public boolean isTamed() { return tamed; }
        @Override public void setTamed(boolean t) { tamed = t; }
    }

    static final class Chested extends Pet implements ChestedHorse {
        private final Inventory inventory = new StandInInventory(InventoryType.CHEST, 17, this, "Chest");
        private boolean chest;

        Chested(EntityType t, Location l) { super(t, l); }

        @Override public boolean isCarryingChest() { return chest; }
        @Override public void setCarryingChest(boolean c) { chest = c; }
        @Override public Inventory getInventory() { return inventory; }
    }

    static final class Stand extends Living implements ArmorStand {
        private boolean visible = true, small, marker;

        Stand(Location l) { super(EntityType.ARMOR_STAND, l); }

        @Override double[] size() { return marker ? new double[]{0, 0} : small ? new double[]{0.25, 0.9875} : new double[]{0.5, 1.975}; }
        @Override public void setVisible(boolean v) { visible = v; }
        @Override public void setSmall(boolean s) { small = s; }
        @Override public boolean isMarker() { return marker; }
        @Override public void setMarker(boolean m) { marker = m; }
    }

    static final class DroppedItem extends StandInEntity implements Item {
        private ItemStack stack;
        private UUID thrower;

        DroppedItem(Location l, ItemStack stack) {
            super(EntityType.ITEM, l);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(ItemStack s) { stack = s.clone(); }
        @Override public UUID getThrower() { return thrower; }
        @Override public void setThrower(UUID t) { thrower = t; }
    }

    static final class Falling extends StandInEntity implements FallingBlock {
        private final BlockData data;
        private boolean drop = true;

        Falling(Location l, BlockData data) {
            super(EntityType.FALLING_BLOCK, l);
            this.data = data;
        }

        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public Material getMaterial() { return data.getMaterial(); }
        @Override public boolean getDropItem() { return drop; }
    }

    static final class Tnt extends StandInEntity implements TNTPrimed {
        private Entity source;

        Tnt(Location l) { super(EntityType.TNT, l); }

        @Override public Entity getSource() { return source; }
        @Override public void setSource(Entity s) { source = s; }
    }

    static final class Frame extends StandInEntity implements ItemFrame {
        private ItemStack item;

        Frame(EntityType t, Location l) { super(t, l); }

        @Override public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }
        @Override public void setItem(ItemStack i) { item = i == null || i.getType().isAir() ? null : i.clone(); }
        /**
         * playSound is ignored here, whereas on a server true plays the sound of placing an item
         * in the frame.
         */
        @Override public void setItem(ItemStack i, boolean playSound) { setItem(i); }
    }

    static final class Painting extends StandInEntity implements Hanging {
        Painting(Location l) { super(EntityType.PAINTING, l); }
    }

    static class Cart extends StandInEntity implements Minecart {
        Cart(EntityType t, Location l) { super(t, l); }
    }

    static final class StorageCart extends Cart implements StorageMinecart {
        private final Inventory inventory = new StandInInventory(InventoryType.CHEST, 27, this, "Minecart with Chest");

        StorageCart(Location l) { super(EntityType.CHEST_MINECART, l); }

        @Override public Inventory getInventory() { return inventory; }
    }

    static final class HopperCart extends Cart implements HopperMinecart {
        private final Inventory inventory = new StandInInventory(InventoryType.HOPPER, 5, this, "Minecart with Hopper");

        HopperCart(Location l) { super(EntityType.HOPPER_MINECART, l); }

        @Override public Inventory getInventory() { return inventory; }
    }

    static class BoatEntity extends StandInEntity implements Boat {
        BoatEntity(EntityType t, Location l) { super(t, l); }
    }

    static final class ChestBoatEntity extends BoatEntity implements ChestBoat {
        private final Inventory inventory = new StandInInventory(InventoryType.CHEST, 27, this, "Oak Boat with Chest");

        ChestBoatEntity(Location l) { super(EntityType.OAK_CHEST_BOAT, l); }

        @Override public Inventory getInventory() { return inventory; }
    }

    static class Shot extends StandInEntity implements Projectile {
        private ProjectileSource shooter;

        Shot(EntityType t, Location l) { super(t, l); }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource s) { shooter = s; }
    }

    static class Dart extends Shot implements AbstractArrow {
        Dart(EntityType t, Location l) { super(t, l); }

        /** Stuck when its position is inside a solid block. */
        @Override public boolean isInBlock() { return getLocation().getBlock().getType().isSolid(); }
    }

    static final class ArrowEntity extends Dart implements Arrow {
        ArrowEntity(Location l) { super(EntityType.ARROW, l); }
    }

    static final class Rocket extends Shot implements Firework {
        Rocket(Location l) { super(EntityType.FIREWORK_ROCKET, l); }
    }

    static final class Potion extends Shot implements ThrownPotion {
        Potion(EntityType t, Location l) { super(t, l); }
    }

    static final class Cloud extends StandInEntity implements AreaEffectCloud {
        Cloud(Location l) { super(EntityType.AREA_EFFECT_CLOUD, l); }
    }

    static class DisplayEntity extends StandInEntity implements Display {
        private Transformation transformation;
        private Billboard billboard = Billboard.FIXED;

        DisplayEntity(EntityType t, Location l) { super(t, l); }

        @Override public void setTransformation(Transformation t) { transformation = t; }
        @Override public void setBillboard(Billboard b) { billboard = b; }
    }

    static final class TextDisplayEntity extends DisplayEntity implements TextDisplay {
        private String text;
        private boolean seeThrough, shadowed, defaultBackground;
        private Color background;

        TextDisplayEntity(Location l) { super(EntityType.TEXT_DISPLAY, l); }

        @Override public void setText(String t) { text = t; }
        @Override public void setSeeThrough(boolean s) { seeThrough = s; }
        @Override public void setShadowed(boolean s) { shadowed = s; }
        @Override public void setDefaultBackground(boolean d) { defaultBackground = d; }
        @Override public void setBackgroundColor(Color c) { background = c; }
    }

    static final class ItemDisplayEntity extends DisplayEntity implements ItemDisplay {
        private ItemStack item;

        ItemDisplayEntity(Location l) { super(EntityType.ITEM_DISPLAY, l); }

        @Override public ItemStack getItemStack() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }
        @Override public void setItemStack(ItemStack i) { item = i == null || i.getType().isAir() ? null : i.clone(); }
    }
}
