// Stand-in of the server API for running and testing the plugin: block states. Kinds that keep data
// (containers, signs, lecterns, bookshelves, gateways) are live objects stored by the world, so their
// inventories persist; other blocks give a copy that update() writes back.
package standin.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Dropper;
import org.bukkit.block.EndGateway;
import org.bukkit.block.Hopper;
import org.bukkit.block.Lectern;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.material.MaterialData;

import standin.items.StandInInventory;

public class StandInBlockState implements BlockState {
    final StandInWorld world;
    final int x, y, z;
    private BlockData data;

    StandInBlockState(StandInWorld world, int x, int y, int z, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
    }

    /** The live state for a block kind that keeps one, else null. */
    static StandInBlockState create(StandInWorld w, int x, int y, int z, Material m) {
        BlockData d = StandInBlockData.of(m);
        String n = m.name();
        if (n.endsWith("SHULKER_BOX")) return new Shulker(w, x, y, z, d);
        if (n.endsWith("SIGN")) return new SignState(w, x, y, z, d);
        switch (m) {
            case CHEST: case TRAPPED_CHEST: return new ChestState(w, x, y, z, d);
            case BARREL: return new BarrelState(w, x, y, z, d);
            case HOPPER: return new HopperState(w, x, y, z, d);
            case DISPENSER: return new DispenserState(w, x, y, z, d);
            case DROPPER: return new DropperState(w, x, y, z, d);
            case LECTERN: return new LecternState(w, x, y, z, d);
            case CHISELED_BOOKSHELF: return new Bookshelf(w, x, y, z, d);
            case END_GATEWAY: return new Gateway(w, x, y, z, d);
            default: return null;
        }
    }

    /** A state of the given block kind that is in no world (what an item's block state meta holds). */
    static BlockState detached(Material m) {
        StandInBlockState s = create(null, 0, 0, 0, m);
        return s != null ? s : new StandInBlockState(null, 0, 0, 0, StandInBlockData.of(m));
    }

    @Override public Block getBlock() { return world == null ? null : world.getBlockAt(x, y, z); }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public void setType(Material type) { data = StandInBlockData.of(type); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public MaterialData getData() { return new MaterialData(getType()); }
    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return world == null ? null : world.getChunkAt(x >> 4, z >> 4); }
    @Override public Location getLocation() { return world == null ? null : new Location(world, x, y, z); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public boolean update() { return update(false, true); }
    @Override public boolean update(boolean force) { return update(force, true); }

    /** A live state is already the block's; a copy writes its type and data back (only onto the same type unless forced). */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // applyPhysics is ignored, so no neighbouring block is updated, whereas in Bukkit true
        // runs a physics update around the block.
        if (world == null) return false;
        if (world.tile(x, y, z) == this) return true;
        if (!force && world.type(x, y, z) != getType()) return false;
        world.setData(x, y, z, data);
        return true;
    }

    @Override public String toString() { return getClass().getSimpleName() + "{" + getType() + " at " + x + "," + y + "," + z + "}"; }

    // ---- kinds -------------------------------------------------------------------------------

    abstract static class Box extends StandInBlockState implements Container {
        private final Inventory inventory;

        Box(StandInWorld w, int x, int y, int z, BlockData d, InventoryType type) {
            super(w, x, y, z, d);
            inventory = new StandInInventory(type, type.getDefaultSize(), this, type.getDefaultTitle());
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    /** A single chest; double chests are not joined, so getInventory is this chest's 27 slots. */
    static final class ChestState extends Box implements Chest {
        ChestState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d, InventoryType.CHEST); }
        @Override public Inventory getBlockInventory() { return getInventory(); }
    }

    static final class Shulker extends Box implements ShulkerBox {
        Shulker(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d, InventoryType.SHULKER_BOX); }
    }

    static final class BarrelState extends Box implements Barrel {
        BarrelState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d, InventoryType.BARREL); }
    }

    static final class HopperState extends Box implements Hopper {
        HopperState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d, InventoryType.HOPPER); }
    }

    static final class DispenserState extends Box implements Dispenser {
        DispenserState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d, InventoryType.DISPENSER); }
    }

    static final class DropperState extends Box implements Dropper {
        DropperState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d, InventoryType.DROPPER); }
    }

    static final class LecternState extends StandInBlockState implements Lectern {
        private final Inventory inventory = new StandInInventory(InventoryType.LECTERN, 1, this, "Lectern");

        LecternState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d); }

        @Override public Inventory getInventory() { return inventory; }
    }

    static final class Bookshelf extends StandInBlockState implements ChiseledBookshelf {
        private final Inventory inventory = new StandInInventory(InventoryType.CHISELED_BOOKSHELF, 6, this, "Chiseled Bookshelf");

        Bookshelf(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d); }

        @Override public Inventory getInventory() { return inventory; }
    }

    static final class Gateway extends StandInBlockState implements EndGateway {
        Gateway(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d); }
    }

    static final class SignState extends StandInBlockState implements Sign {
        private final Lines front = new Lines(), back = new Lines();

        SignState(StandInWorld w, int x, int y, int z, BlockData d) { super(w, x, y, z, d); }

        @Override public String[] getLines() { return front.getLines(); }
        @Override public String getLine(int i) { return front.getLine(i); }
        @Override public void setLine(int i, String line) { front.setLine(i, line); }
        @Override public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }
    }

    /** One sign side: four lines of text; components are kept as their plain text. */
    static final class Lines implements SignSide {
        private final String[] lines = {"", "", "", ""};

        @Override public String[] getLines() { return lines.clone(); }
        @Override public String getLine(int i) { return lines[i]; }
        @Override public void setLine(int i, String line) { lines[i] = line == null ? "" : line; }

        @Override
        public List<Component> lines() {
            List<Component> out = new ArrayList<>();
            for (String l : lines) out.add(Component.text(l));
            return out;
        }

        @Override public Component line(int i) { return Component.text(lines[i]); }
        @Override public void line(int i, Component c) { lines[i] = PlainTextComponentSerializer.plainText().serialize(c); }
        @Override public String toString() { return Arrays.toString(lines); }
    }
}
