/*
 * Drives the lag limits by firing Bukkit events through the host and reading the result back:
 * whether the event came back cancelled, which redstone current it kept, which frozen zones are
 * active and which flags were raised. Each test first lowers limits under limits.lag so that a few
 * events cross them, and it spreads its cases over different chunks so their counters stay apart.
 * Periodic chunk scans are run by ticking past their interval and then waiting for async work.
 * Every test fails if the host recorded errors.
 */
package com.ixvenix.guard.lag;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.flag.Flag;
import org.bukkit.GameEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

class LagTest extends ServerTest {
    /**
     * The world named "world", looked up before each test. Every block and entity in these tests
     * is placed in it.
     */
    private World w;

    @BeforeEach
    void world() { w = host.server().getWorld("world"); }

    @AfterEach
    void noErrors() { assertTrue(host.errors().isEmpty(), () -> host.errors().toString()); }

    /** Sets limits.lag.&lt;path&gt; = value pairs and reloads. */
    private void limit(Object... kv) {
        // Rewrites only the even indexes, which are the keys, in place and leaves the values at
        // the odd indexes, so ("x", 2) becomes ("limits.lag.x", 2). The arguments must come as
        // key/value pairs.
        for (int i = 0; i < kv.length; i += 2) kv[i] = "limits.lag." + kv[i];
        config(kv);
    }

    /**
     * Events that are not Cancellable always count as not cancelled.
     */
    private static boolean cancelled(Event e) { return fire(e) instanceof Cancellable c && c.isCancelled(); }

    private Block block(int x, int y, int z, Material m) {
        Block b = w.getBlockAt(x, y, z);
        // The material is set in the world before any event refers to the block, so listeners see
        // it already there.
        b.setType(m);
        return b;
    }

    private long zones(String tag) {
        // Counts only zones whose check tag matches exactly, for example "LAVA-CASTS".
        return plugin.lag().zones().active().stream().filter(z -> z.check().equals(tag)).count();
    }

    /** Lets one chunk scan cycle run (every 10 s = 200 ticks), then the region tasks it queued. */
    private void scan() {
        host.tick(201);
        host.awaitAsync();
        host.tick(3);
    }

    /** The player places the block that is already set there, as the server fires it. */
    private boolean place(Player p, Block b) {
        // The event is built from the block itself, the state it already has, the block below it
        // as the block placed against, an item of the same material, buildable true and the main
        // hand.
        return cancelled(new BlockPlaceEvent(b, b.getState(), b.getRelative(BlockFace.DOWN), new ItemStack(b.getType()), p, true, EquipmentSlot.HAND));
    }

    /** Redstone change old -> new on the block; returns the current the block keeps. */
    private static int redstone(Block b, int from, int to) {
        // Listeners may rewrite the new current. Getting back the old value means the change was
        // held.
        return fire(new BlockRedstoneEvent(b, from, to)).getNewCurrent();
    }

    @Test
    void fluidFloodsDispenserPoursAndLavaCastsAreFrozen() {
        // The water at 1,1 is in chunk 0,0, the dispenser at 40,40 is in chunk 2,2 and the cobble
        // at 80,80 is in chunk 5,5, so each count starts from zero.
        limit("water-flood-machines.max-flow-per-chunk", 2, "lava-casts.max-dispenser-pours-per-chunk", 1,
                "lava-casts.max-blocks-formed-per-chunk", 1);
        Block water = block(1, 64, 1, Material.WATER);
        assertFalse(cancelled(new BlockFromToEvent(water, BlockFace.DOWN)));
        assertFalse(cancelled(new BlockFromToEvent(water, BlockFace.EAST)));
        // A third flow in the chunk passes the cap of 2. It is cancelled, the chunk is frozen, and
        // the flag reports 3 spreads.
        assertTrue(cancelled(new BlockFromToEvent(water, BlockFace.WEST)));
        assertEquals(1, zones("WATER-FLOOD-MACHINES"));
        assertTrue(flag("WATER-FLOOD-MACHINES").details().contains("water spread 3 times"));
        Block d = block(40, 64, 40, Material.DISPENSER);
        ItemStack lava = new ItemStack(Material.LAVA_BUCKET);
        assertFalse(cancelled(new BlockDispenseEvent(d, lava, new Vector())));
        // With a cap of 1, the second lava pour from the same dispenser is refused.
        assertTrue(cancelled(new BlockDispenseEvent(d, lava, new Vector())));
        assertEquals(1, zones("LAVA-CASTS"));
        BlockState cobble = block(80, 64, 80, Material.COBBLESTONE).getState();
        Block at = w.getBlockAt(81, 64, 80);
        assertFalse(cancelled(new BlockFormEvent(at, cobble)));
        // The second formation passes the cap of 1, which gives the flag's count of 2 formed
        // blocks.
        assertTrue(cancelled(new BlockFormEvent(at, cobble)));
        assertTrue(flag("LAVA-CASTS").details().contains("2 cobble/stone/obsidian blocks formed"));
    }

    @Test
    void waterlogTogglesAreCappedPerPlayerPerBlockAndForDispensers() {
        limit("waterlog-spam.max-toggles-per-player", 2, "waterlog-spam.max-toggles-per-block", 1);
        StandInPlayer p = host.join("Toggler");
        Block a = block(1, 64, 1, Material.OAK_SLAB), b = block(2, 64, 1, Material.OAK_SLAB);
        ItemStack bucket = new ItemStack(Material.WATER_BUCKET);
        assertFalse(cancelled(new PlayerBucketEmptyEvent(p, a, a, BlockFace.UP, Material.WATER_BUCKET, bucket, EquipmentSlot.HAND)));
        // The second toggle on slab a passes the per-block cap of 1. The toggle on slab b is
        // refused too, even though b is a new block, because it is Toggler's third toggle against
        // a per-player cap of 2.
        assertTrue(cancelled(new PlayerBucketEmptyEvent(p, a, a, BlockFace.UP, Material.WATER_BUCKET, bucket, EquipmentSlot.HAND)));
        assertTrue(cancelled(new PlayerBucketEmptyEvent(p, b, b, BlockFace.UP, Material.WATER_BUCKET, bucket, EquipmentSlot.HAND)));
        assertEquals("Toggler", flag("WATERLOG-SPAM").playerName());
        Block d = block(10, 64, 10, Material.DISPENSER); // faces north, onto the slab at z 9
        block(10, 64, 9, Material.OAK_SLAB);
        assertFalse(cancelled(new BlockDispenseEvent(d, bucket, new Vector())));
        // Picking water back up with an empty bucket counts as a second toggle of the same slab,
        // so dispensers fall under the per-block cap as well.
        assertTrue(cancelled(new BlockDispenseEvent(d, new ItemStack(Material.BUCKET), new Vector())));
    }

    @Test
    void redstoneClockIsBrokenAndBusyObserverChunkFrozen() {
        limit("redstone-clocks.max-changes-per-block", 2, "observer-clocks.max-changes-per-chunk", 2);
        Block rep = block(1, 64, 1, Material.REPEATER);
        assertEquals(15, redstone(rep, 0, 15));
        assertEquals(0, redstone(rep, 15, 0));
        assertEquals(0, redstone(rep, 0, 15)); // third on/off edge: current held
        // The offending repeater is removed one tick later and drops as an item, and the flag's
        // action says broken.
        host.tick(1);
        assertEquals(Material.AIR, rep.getType());
        assertTrue(w.getEntitiesByClass(Item.class).stream().anyMatch(i -> i.getItemStack().getType() == Material.REPEATER));
        assertTrue(flag("REDSTONE-CLOCKS").action().contains("broken"));
        Block o1 = block(40, 64, 40, Material.OBSERVER), o2 = block(41, 64, 40, Material.OBSERVER);
        assertEquals(15, redstone(o1, 0, 15));
        assertEquals(15, redstone(o2, 0, 15));
        // The observer at 42,40 is the third change in chunk 2,2, which has a cap of 2. Its change
        // is held and the chunk is frozen.
        assertEquals(0, redstone(block(42, 64, 40, Material.OBSERVER), 0, 15));
        assertEquals(1, zones("OBSERVER-CLOCKS"));
        assertEquals(15, redstone(o1, 15, 0)); // frozen chunk holds every change
        limit("redstone-clocks.max-changes-per-block", 120); // used as set
        Block clock = block(80, 64, 80, Material.REPEATER);
        // Even i switches 0 to 15 and expects 15, odd i switches 15 to 0 and expects 0. All 120
        // changes are kept, and the 121st is held at 0. Chunk 5,5 is not frozen.
        for (int i = 0; i < 120; i++) assertEquals(15 - 15 * (i % 2), redstone(clock, 15 * (i % 2), 15 - 15 * (i % 2)));
        assertEquals(0, redstone(clock, 0, 15));
    }

    @Test
    void pistonClocksChunksAndFlyingMachinesAreStopped() {
        limit("piston-flying-machines.max-moves-per-piston", 1, "piston-flying-machines.max-moves-per-chunk", 3,
                "piston-flying-machines.max-flying-machine-moves-per-area", 1);
        Block p1 = block(1, 64, 1, Material.PISTON);
        assertFalse(cancelled(new BlockPistonExtendEvent(p1, List.of(), BlockFace.EAST)));
        // With a per-piston cap of 1, the second extend is cancelled, and three ticks later the
        // piston itself is gone.
        assertTrue(cancelled(new BlockPistonExtendEvent(p1, List.of(), BlockFace.EAST)));
        host.tick(3);
        assertEquals(Material.AIR, p1.getType());
        assertFalse(cancelled(new BlockPistonExtendEvent(block(3, 64, 1, Material.PISTON), List.of(), BlockFace.EAST)));
        // The pistons at 1, 3 and 5 share chunk 0,0, so this is the fourth move there against a
        // cap of 3.
        assertTrue(cancelled(new BlockPistonExtendEvent(block(5, 64, 1, Material.PISTON), List.of(), BlockFace.EAST)));
        assertEquals(1, zones("PISTON-FLYING-MACHINES")); // 4 moves in the chunk
        // flying machines: moves carrying an observer, counted per 4x4-chunk area
        Block f = block(100, 64, 1, Material.STICKY_PISTON);
        List<Block> machine = List.of(block(101, 64, 1, Material.OBSERVER));
        assertFalse(cancelled(new BlockPistonExtendEvent(f, machine, BlockFace.EAST)));
        // The push carrying an observer counts as a flying machine. The second such push in its
        // area passes the cap of 1 and adds a second zone.
        assertTrue(cancelled(new BlockPistonExtendEvent(f, machine, BlockFace.EAST)));
        assertEquals(2, zones("PISTON-FLYING-MACHINES"));
        limit("piston-flying-machines.allow-flying-machines", false);
        Block g = block(200, 64, 1, Material.STICKY_PISTON);
        // With flying machines turned off, the first push carrying an observer is refused, and the
        // flag details say so.
        assertTrue(cancelled(new BlockPistonExtendEvent(g, List.of(block(201, 64, 1, Material.OBSERVER)), BlockFace.EAST)));
        assertTrue(flag("PISTON-FLYING-MACHINES").details().contains("turned off"));
    }

    @Test
    void sculkVibrationsTrapdoorTogglesAndClicksAreLimited() {
        String s = "sculk-trapdoor-machines.";
        limit(s + "max-vibrations-per-chunk", 1, s + "max-redstone-toggles-per-block", 1, s + "max-clicks-per-player", 1);
        Block sensor = block(1, 64, 1, Material.SCULK_SENSOR);
        assertFalse(cancelled(new BlockReceiveGameEvent(GameEvent.STEP, sensor, null)));
        // The second vibration in the chunk passes the cap of 1 and freezes it.
        assertTrue(cancelled(new BlockReceiveGameEvent(GameEvent.STEP, sensor, null)));
        assertEquals(1, zones("SCULK-TRAPDOOR-MACHINES"));
        Block door = block(40, 64, 40, Material.OAK_TRAPDOOR);
        assertEquals(15, redstone(door, 0, 15));
        // With a toggle cap of 1, the trapdoor's second edge is held at 15.
        assertEquals(15, redstone(door, 15, 0));
        StandInPlayer p = host.join("Clicker");
        Block gate = block(80, 64, 80, Material.OAK_FENCE_GATE);
        assertFalse(cancelled(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, gate, BlockFace.UP, EquipmentSlot.HAND)));
        // The second right-click on the gate passes Clicker's cap of 1, and the flag names the
        // clicker.
        assertTrue(cancelled(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, gate, BlockFace.UP, EquipmentSlot.HAND)));
        assertEquals("Clicker", flag("SCULK-TRAPDOOR-MACHINES").playerName());
    }

    @Test
    void crammedMobsAreThinnedSparingProtectedOnesAndFullChunksRefuseSpawns() {
        limit("entity-cramming.max-mobs-per-block", 2);
        Location at = new Location(w, 8.5, 64, 8.5);
        List<Entity> plain = new ArrayList<>();
        for (int i = 0; i < 4; i++) plain.add(w.spawnEntity(at, EntityType.ZOMBIE));
        Entity named = w.spawnEntity(at, EntityType.ZOMBIE), mount = w.spawnEntity(at, EntityType.ZOMBIE);
        named.setCustomName("Bob");
        // Eight mobs share one block: four plain zombies, a named zombie, a zombie carrying a
        // passenger, that passenger, and a tamed wolf.
        mount.addPassenger(w.spawnEntity(at, EntityType.ZOMBIE));
        Tameable wolf = (Tameable) w.spawnEntity(at, EntityType.WOLF);
        wolf.setTamed(true);
        scan();
        assertTrue(plain.stream().allMatch(Entity::isDead));
        assertTrue(named.isValid() && mount.isValid() && wolf.isValid() && mount.getPassengers().get(0).isValid());
        // The scan removes only the four plain zombies. Named, mounted, ridden and tamed mobs are
        // kept even though the block stays over its cap of 2.
        assertTrue(flag("ENTITY-CRAMMING").action().contains("4 crammed mobs removed"));
        limit("entity-cramming.max-mobs-per-chunk", 4);
        // The four protected mobs that remain already fill the new chunk cap of 4, so a fifth
        // spawn is refused.
        assertFalse(w.spawnEntity(at, EntityType.ZOMBIE).isValid());
    }

    @Test
    void armorStandsAndMinecartsAreCappedPerChunk() {
        limit("armor-stand-minecart-lag.max-armor-stands-per-chunk", 2, "armor-stand-minecart-lag.max-minecarts-per-chunk", 2);
        StandInPlayer p = host.join("Stacker");
        Location at = new Location(w, 4.5, 64, 4.5);
        Entity stand = w.spawnEntity(at, EntityType.ARMOR_STAND);
        w.spawnEntity(at, EntityType.ARMOR_STAND);
        assertFalse(w.spawnEntity(at, EntityType.ARMOR_STAND).isValid());
        // Placing a stand in a chunk that already holds two is cancelled, and the placer is told
        // the limit and flagged.
        assertTrue(cancelled(new EntityPlaceEvent(stand, p, w.getBlockAt(4, 63, 4), BlockFace.UP, EquipmentSlot.HAND)));
        assertTrue(told(p, "too many armor stands (limit 2)"), p.messages()::toString);
        assertEquals("Stacker", flag("ARMOR-STAND-MINECART-LAG").playerName());
        limit("armor-stand-minecart-lag.max-minecarts-per-chunk", 5);
        List<Entity> carts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            carts.add(w.spawnEntity(at, EntityType.MINECART));
            // The carts' ages are 400, 300, 200 and 100 ticks, so carts.get(0) is the oldest.
            carts.get(i).setTicksLived(400 - i * 100);
        }
        Entity chest = w.spawnEntity(at, EntityType.CHEST_MINECART);
        assertFalse(w.spawnEntity(at, EntityType.MINECART).isValid()); // a spawn past the cap is refused
        limit("armor-stand-minecart-lag.max-minecarts-per-chunk", 2);
        // With the cap at 2, the scan keeps the oldest plain cart and the chest cart and removes
        // the three younger plain carts.
        scan();
        assertTrue(carts.get(0).isValid() && chest.isValid()); // oldest kept, carts holding items spared
        assertTrue(carts.subList(1, 4).stream().allMatch(Entity::isDead));
    }

    @Test
    void itemDropRateAndLyingItemsAreCappedOldestFirst() {
        limit("item-floods.max-items-per-chunk", 2, "item-floods.max-spawns-per-chunk", 4);
        Location at = new Location(w, 8.5, 64, 8.5);
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) items.add(w.dropItem(at, new ItemStack(Material.DIRT, i + 1)));
        // The fifth drop in the chunk passes max-spawns-per-chunk 4 and is refused at once.
        assertFalse(items.get(4).isValid());
        // The ages are 1000, 900, 800 and 700 ticks, and the stack sizes are 1, 2, 3 and 4.
        for (int i = 0; i < 4; i++) items.get(i).setTicksLived(1000 - i * 100);
        scan();
        // The scan cuts the chunk down to 2 lying stacks by removing the oldest first. Those are
        // the stacks of 1 and 2, which gives the flag's "3 items".
        assertTrue(items.get(0).isDead() && items.get(1).isDead());
        assertTrue(items.get(2).isValid() && items.get(3).isValid());
        assertTrue(flag("ITEM-FLOODS").action().contains("2 oldest stacks removed (3 items)"));
    }

    @Test
    void hopperPlacementsAndTransfersAreCappedPerChunk() {
        limit("hopper-overload.max-hoppers-per-chunk", 1, "hopper-overload.max-transfers-per-chunk", 1);
        StandInPlayer p = host.join("Hoarder");
        Block h1 = block(1, 64, 1, Material.HOPPER), h2 = block(2, 64, 1, Material.HOPPER);
        // Hopper h1 already fills the chunk's cap of 1, so reporting the placement of h2 is
        // cancelled.
        assertTrue(place(p, h2));
        assertTrue(told(p, "too many hoppers (limit 1)"), p.messages()::toString);
        assertEquals("Hoarder", flag("HOPPER-OVERLOAD").playerName());
        Inventory src = ((InventoryHolder) h1.getState()).getInventory(), dst = ((InventoryHolder) h2.getState()).getInventory();
        assertFalse(cancelled(new InventoryMoveItemEvent(src, new ItemStack(Material.DIRT), dst, true)));
        // The second transfer in the chunk passes the transfer cap of 1 and freezes the chunk.
        assertTrue(cancelled(new InventoryMoveItemEvent(src, new ItemStack(Material.DIRT), dst, true)));
        assertEquals(1, zones("HOPPER-OVERLOAD"));
    }

    @Test
    void tntIsCappedLiveAndPerWindowAndBlamedOnItsSource() {
        limit("tnt-spam.max-lit-per-chunk", 1, "tnt-spam.max-lit-per-window", 2);
        StandInPlayer p = host.join("Bomber");
        TNTPrimed tnt = w.spawn(new Location(w, 8.5, 64, 8.5), TNTPrimed.class);
        assertTrue(tnt.isValid());
        // The source is set before the spawn events are fired, so the flag can be blamed on
        // Bomber.
        tnt.setSource(p);
        // The primed TNT that was spawned is already live in the chunk. Firing its spawn again
        // counts as a second live TNT against a cap of 1.
        assertTrue(cancelled(new EntitySpawnEvent(tnt))); // a second live TNT lit by Bomber
        assertEquals("Bomber", flag("TNT-SPAM").playerName());
        assertTrue(cancelled(new EntitySpawnEvent(tnt))); // third in the window freezes the chunk
        assertEquals(1, zones("TNT-SPAM"));
    }

    @Test
    void fallingBlocksAreCappedLiveAndPerWindow() {
        limit("falling-block-spam.max-falling-per-chunk", 1, "falling-block-spam.max-falls-per-window", 2);
        Block sand = block(8, 70, 8, Material.SAND);
        FallingBlock f = w.spawnFallingBlock(sand.getLocation(), sand.getBlockData());
        var air = w.getBlockAt(0, 200, 0).getBlockData();
        // The first change is allowed. The second passes the live cap and is cancelled without
        // freezing, and the third passes the window cap of 2 and creates the zone.
        assertFalse(cancelled(new EntityChangeBlockEvent(f, sand, air)));
        assertTrue(cancelled(new EntityChangeBlockEvent(f, sand, air)));
        assertEquals(0, zones("FALLING-BLOCK-SPAM"));
        assertTrue(cancelled(new EntityChangeBlockEvent(f, sand, air)));
        assertEquals(1, zones("FALLING-BLOCK-SPAM"));
    }

    @Test
    void recipeBookClicksAreCappedPerPlayer() {
        limit("recipe-book-spam.max-clicks", 1);
        StandInPlayer p = host.join("Crafter");
        assertFalse(cancelled(new PlayerRecipeBookClickEvent(p, NamespacedKey.minecraft("stick"), false)));
        // A second recipe-book click passes the per-player cap of 1.
        assertTrue(cancelled(new PlayerRecipeBookClickEvent(p, NamespacedKey.minecraft("stick"), false)));
        assertEquals("Crafter", flag("RECIPE-BOOK-SPAM").playerName());
    }

    @Test
    void rapidChunkLoadersAreSlowedAndToldUnlessBypassed() {
        limit("rapid-chunk-loading.max-chunks-crossed", 2, "rapid-chunk-loading.max-new-chunks", 1);
        StandInPlayer p = host.join("Runner"), vip = host.join("Vip"), miner = host.join("Miner");
        vip.addAttachment(plugin, "botchedguard.bypass.rapid-chunk-loading", true);
        Location from = new Location(w, 0.5, 64, 0.5), to = new Location(w, 48.5, 64, 0.5);
        // Going from x 0.5 to 48.5 covers chunks 0 to 3, which is more than the 2 allowed. The
        // move is sent back to its start and the player is told.
        PlayerMoveEvent m = new PlayerMoveEvent(p, from, to);
        fire(m);
        assertEquals(from, m.getTo());
        assertTrue(told(p, "loading chunks too fast"), p.messages()::toString);
        assertEquals("Runner", flag("RAPID-CHUNK-LOADING").playerName());
        PlayerMoveEvent v = new PlayerMoveEvent(vip, from, to);
        fire(v);
        // The bypass permission leaves Vip's identical move unchanged.
        assertEquals(to, v.getTo());
        // Miner moves from chunk 20 into chunk 21. Then two freshly generated chunks appear just
        // ahead, at 22 and 23, which passes max-new-chunks 1.
        fire(new PlayerMoveEvent(miner, new Location(w, 320.5, 64, 0.5), new Location(w, 336.5, 64, 0.5)));
        fire(new ChunkLoadEvent(w.getChunkAt(22, 0), true));
        fire(new ChunkLoadEvent(w.getChunkAt(23, 0), true));
        host.tick(1);
        assertTrue(told(miner, "loading chunks too fast"), miner.messages()::toString);
        PlayerMoveEvent slowed = new PlayerMoveEvent(miner, new Location(w, 336.5, 64, 0.5), new Location(w, 352.5, 64, 0.5));
        fire(slowed);
        // After the warning that comes one tick later, Miner's next move is expected to be held at
        // block x 336.
        assertEquals(336, slowed.getTo().getBlockX());
    }

    @Test
    void machineFlagsBlameTheLastBuilderElseNameTheNearestPlayer() {
        limit("redstone-clocks.max-changes-per-block", 1);
        StandInPlayer builder = host.join("Builder"), near = host.join("Nearby");
        near.teleport(new Location(w, 38, 64, 38));
        Block lamp = block(1, 64, 1, Material.REDSTONE_LAMP);
        place(builder, lamp);
        redstone(lamp, 0, 15);
        redstone(lamp, 15, 0);
        Flag f = flag("REDSTONE-CLOCKS");
        // Builder placed the lamp, so the flag blames Builder with 2 points and says so in the
        // details.
        assertEquals("Builder", f.playerName());
        assertEquals(2, f.points());
        assertTrue(f.details().contains("last builder nearby: Builder"), f.details());
        Block other = block(40, 64, 40, Material.REDSTONE_LAMP);
        redstone(other, 0, 15);
        redstone(other, 15, 0);
        f = flag("REDSTONE-CLOCKS");
        // No one placed the lamp at 40,40, so the flag blames no one and names Nearby, who stands
        // at 38,38, as the nearest player.
        assertEquals("unknown", f.playerName());
        assertTrue(f.details().contains("no builder known, nearest player: Nearby"), f.details());
        Entity cart = w.spawnEntity(new Location(w, 40.5, 64, 41.5), EntityType.MINECART); // placed by Nearby
        // The placed minecart makes Nearby a known builder close to the lamp at 41,40, so the next
        // flag names Nearby.
        fire(new EntityPlaceEvent(cart, near, w.getBlockAt(40, 63, 41), BlockFace.UP, EquipmentSlot.HAND));
        Block third = block(41, 64, 40, Material.REDSTONE_LAMP);
        redstone(third, 0, 15);
        redstone(third, 15, 0);
        assertEquals("Nearby", flag("REDSTONE-CLOCKS").playerName());
        limit("blame-builders", false);
        Block second = block(2, 64, 1, Material.REDSTONE_LAMP);
        redstone(second, 0, 15);
        redstone(second, 15, 0);
        f = flag("REDSTONE-CLOCKS");
        assertEquals("Builder", f.playerName());
        // With blame-builders off, the flag still names Builder but gives 0 points.
        assertEquals(0, f.points());
    }

    @Test
    void bgLagListsClearsAndTeleportsToFrozenSpots() {
        // A cap of 0 means the first flow freezes its chunk at once.
        limit("water-flood-machines.max-flow-per-chunk", 0);
        fire(new BlockFromToEvent(block(100, 64, 200, Material.WATER), BlockFace.DOWN));
        StandInPlayer admin = staff("Admin"), mod = host.join("Mod");
        mod.addAttachment(plugin, "botchedguard.inspect", true);
        host.command(mod, "bg lag");
        assertTrue(told(mod, "Frozen lag spots (1)"), mod.messages()::toString);
        assertTrue(told(mod, "1. WATER-FLOOD-MACHINES world 100 200"), mod.messages()::toString);
        host.command(mod, "bg lag clear");
        // Mod holds only botchedguard.inspect, so the spot is listed but the clear leaves the zone
        // in place.
        assertEquals(1, zones("WATER-FLOOD-MACHINES"));
        host.command(admin, "bg lag tp 1");
        // Teleporting to spot 1 lands at y 65, one block above the frozen water at y 64.
        assertEquals(List.of(100, 65, 200), List.of(admin.getLocation().getBlockX(), admin.getLocation().getBlockY(), admin.getLocation().getBlockZ()));
        host.command(admin, "bg lag clear");
        assertTrue(told(admin, "Cleared 1 lag spot(s)"), admin.messages()::toString);
        assertEquals(0, zones("WATER-FLOOD-MACHINES"));
    }
}
