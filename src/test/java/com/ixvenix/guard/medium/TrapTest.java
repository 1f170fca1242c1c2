/*
 * Checks the trap guards one trap kind at a time. Builder makes the trap through the same events
 * the game would fire, Walker is moved to where it would catch him, and the damaging or moving
 * event is fired by hand. Each kind is first switched on by console toggle. stopped then demands
 * that the event was held, that both players were told and that Builder was flagged, and most
 * kinds go on to assert that the trap block was removed. The second test covers the default-off
 * state and the own-traps-too setting.
 */
package com.ixvenix.guard.medium;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.flag.Flag;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

/** Each trap is built by Builder and sprung on Walker. */
class TrapTest extends ServerTest {
    /**
     * Fresh players and world for each test, set by players() before it runs.
     */
    private StandInPlayer owner, victim;
    private World w;

    @BeforeEach
    void players() {
        owner = host.join("Builder");
        victim = host.join("Walker");
        w = owner.getWorld();
    }

    @AfterEach
    void noErrors() {
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    /**
     * Switches one trap check on from the console; the second test shows that they all start off.
     */
    private void on(String key) {
        host.command(host.server().getConsoleSender(), "bg toggle " + key + " on");
    }

    /**
     * Places a block as owner at x, y with z fixed at 0. The old state is captured before setType
     * so the event reports what was replaced, and canBuild is true. Firing the event lets the
     * plugin see who placed the block, which the owner checks in stopped rely on.
     */
    private Block place(int x, int y, Material m) {
        Block b = w.getBlockAt(x, y, 0);
        BlockState was = b.getState();
        b.setType(m);
        fire(new BlockPlaceEvent(b, was, b.getRelative(0, -1, 0), new ItemStack(m), owner, true, EquipmentSlot.HAND));
        return b;
    }

    /** Owner empties a bucket onto the ground at x, then the fluid appears. */
    private Block pour(int x, Material bucket, Material fluid) {
        // The stone is the clicked block. The event names the bucket before any fluid exists, as
        // in the game, and only after that is the fluid block set.
        Block ground = w.getBlockAt(x, 63, 0), b = ground.getRelative(BlockFace.UP);
        ground.setType(Material.STONE);
        fire(new PlayerBucketEmptyEvent(owner, b, ground, BlockFace.UP, bucket, new ItemStack(bucket), EquipmentSlot.HAND));
        b.setType(fluid);
        return b;
    }

    /**
     * Four points of damage with no source entity, so a guard can judge only by the cause and
     * where the victim stands.
     */
    private EntityDamageEvent hurt(StandInPlayer p, DamageCause c) {
        return fire(new EntityDamageEvent(p, c, 4));
    }

    /**
     * Adds 0.5 on x and z to stand in the middle of the block. y is used as given, so 64.1875,
     * which is 3/16 above 64, puts his feet on top of a trapdoor.
     */
    private void at(double x, double y, double z) {
        victim.moveTo(new Location(w, x + 0.5, y, z + 0.5));
    }

    /** The trap held off the victim: both told, the owner flagged. */
    private void stopped(String key, boolean held) {
        // key names the check in the assertion messages and, upper-cased, the flag, so
        // "lava-traps" reads flag LAVA-TRAPS. Both message lists are cleared last, so the next
        // check cannot pass on text left over from this one.
        assertTrue(held, key);
        assertTrue(told(victim, "A trap was stopped from catching you"), key);
        assertTrue(told(owner, "Your trap was stopped from catching Walker"), key);
        Flag f = flag(key.toUpperCase());
        assertEquals(owner.getUniqueId(), f.playerUuid(), key);
        assertTrue(f.points() > 0, key);
        victim.messages().clear();
        owner.messages().clear();
    }

    /**
     * This form is for events that can be cancelled. The boolean form serves cases like the
     * trapdoor, whose redstone event cannot be.
     */
    private void stopped(String key, Cancellable e) { stopped(key, e.isCancelled()); }

    @Test
    void trapsOfAnotherPlayerAreStoppedAndBroken() {
        // Data of an untouched block, used as the new data when a placed block lifts off as a
        // falling entity.
        BlockState air = w.getBlockAt(0, 200, 0).getState();

        on("anvil-traps");
        at(0, 64, 0);
        Block anvil = place(0, 70, Material.ANVIL);
        FallingBlock fb = w.spawnFallingBlock(anvil.getLocation(), anvil.getBlockData());
        // Fired as the block turns into a falling entity and before the block itself is cleared,
        // so the guard can link the entity to the placed block.
        fire(new EntityChangeBlockEvent(fb, anvil, air.getBlockData()));
        anvil.setType(Material.AIR);
        stopped("anvil-traps", fire(new EntityDamageByEntityEvent(fb, victim, DamageCause.FALLING_BLOCK, 6)));
        assertFalse(fb.isValid());

        on("falling-block-traps");
        at(40, 64, 0);
        Block sand = place(40, 70, Material.SAND);
        FallingBlock falling = w.spawnFallingBlock(sand.getLocation(), sand.getBlockData());
        fire(new EntityChangeBlockEvent(falling, sand, air.getBlockData()));
        sand.setType(Material.AIR);
        // The landing into the victim's block is what gets stopped, and the falling entity is
        // removed as well.
        stopped("falling-block-traps", fire(new EntityChangeBlockEvent(falling, w.getBlockAt(40, 64, 0), falling.getBlockData())));
        assertFalse(falling.isValid());

        on("pointed-dripstone-traps");
        at(80, 64, 0);
        // The spike sits in the victim's own block; fall damage there is cancelled and the spike
        // is broken.
        Block spike = place(80, 64, Material.POINTED_DRIPSTONE);
        stopped("pointed-dripstone-traps", hurt(victim, DamageCause.FALL));
        assertEquals(Material.AIR, spike.getType());

        on("lava-traps");
        at(120, 64, 0);
        Block lava = pour(120, Material.LAVA_BUCKET, Material.LAVA);
        // Set so the test can see the guard also put out the fire, with the ticks ending at 0.
        victim.setFireTicks(100);
        stopped("lava-traps", hurt(victim, DamageCause.LAVA));
        assertEquals(Material.AIR, lava.getType());
        assertEquals(0, victim.getFireTicks());

        on("piston-traps");
        // The victim stands at z -1, just north of the piston and in the path of its head.
        at(160, 64, -1);
        Block piston = place(160, 64, Material.PISTON);
        stopped("piston-traps", fire(new BlockPistonExtendEvent(piston, List.of(), BlockFace.NORTH)));
        // a sticky piston is already a moving piston when its retract fires; the floor it pulls stays, and so does its mark
        at(170, 65, -2);
        w.getBlockAt(170, 64, -2).setType(Material.STONE);
        Block sticky = place(170, 64, Material.STICKY_PISTON);
        sticky.setType(Material.MOVING_PISTON);
        stopped("piston-traps", fire(new BlockPistonRetractEvent(sticky, List.of(w.getBlockAt(170, 64, -2)), BlockFace.SOUTH)));
        sticky.setType(Material.STICKY_PISTON);
        at(170, 64, -1);
        stopped("piston-traps", fire(new BlockPistonExtendEvent(sticky, List.of(), BlockFace.NORTH)));

        on("tnt-traps");
        at(200, 64, 0);
        // The TNT sits four blocks under the plate. The victim's step on the plate is fired first,
        // then the prime from redstone, which is cancelled and the TNT removed.
        Block tnt = place(200, 60, Material.TNT);
        Block plate = w.getBlockAt(200, 64, 0);
        plate.setType(Material.STONE_PRESSURE_PLATE);
        fire(new PlayerInteractEvent(victim, Action.PHYSICAL, null, plate, null));
        stopped("tnt-traps", fire(new TNTPrimeEvent(tnt, TNTPrimeEvent.PrimeCause.REDSTONE, null, plate)));
        assertEquals(Material.AIR, tnt.getType());

        on("trapdoor-pitfalls");
        at(240, 64.1875, 0);
        Block trapdoor = place(240, 64, Material.OAK_TRAPDOOR);
        // BlockRedstoneEvent cannot be cancelled, so a held trapdoor means the guard set the new
        // current back to 0.
        stopped("trapdoor-pitfalls", fire(new BlockRedstoneEvent(trapdoor, 0, 15)).getNewCurrent() == 0);

        on("powder-snow-traps");
        at(280, 64, 0);
        Block snow = pour(280, Material.POWDER_SNOW_BUCKET, Material.POWDER_SNOW);
        stopped("powder-snow-traps", hurt(victim, DamageCause.FREEZE));
        assertEquals(Material.AIR, snow.getType());

        on("cobweb-traps");
        at(320, 64, 0);
        Block web = place(320, 64, Material.COBWEB);
        // With MAGIC as the cause, the test expects the web check to respond to damage that has
        // nothing to do with the web itself.
        stopped("cobweb-traps", hurt(victim, DamageCause.MAGIC));
        assertEquals(Material.AIR, web.getType());

        on("fire-traps");
        at(360, 64, 0);
        Block flame = w.getBlockAt(360, 64, 0);
        // The owner's flint and steel is fired before the fire block appears, which lets the
        // plugin tie the fire to him.
        fire(new BlockIgniteEvent(flame, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, owner));
        flame.setType(Material.FIRE);
        stopped("fire-traps", hurt(victim, DamageCause.FIRE));
        assertEquals(Material.AIR, flame.getType());

        // a piston shoves the victim (beside its head, so piston-traps lets it move), who falls into the void
        on("void-traps");
        // The victim is at z -3, while the piston's head at z -1 does not reach him.
        at(400, 64, -3);
        fire(new BlockPistonExtendEvent(place(400, 64, Material.PISTON), List.of(), BlockFace.NORTH));
        // He is moved far below the world as if the shove had thrown him off. The VOID damage is
        // cancelled and he is returned to block y 64.
        at(400, -70, -3);
        stopped("void-traps", hurt(victim, DamageCause.VOID));
        assertEquals(64, victim.getLocation().getBlockY());
    }

    @Test
    void ownTrapsAreLeftAloneUnlessOwnTrapsToo() {
        // The owner pours the lava, and then both players stand in it.
        Block lava = pour(0, Material.LAVA_BUCKET, Material.LAVA);
        owner.moveTo(lava.getLocation().add(0.5, 0, 0.5));
        victim.moveTo(owner.getLocation());
        assertFalse(hurt(victim, DamageCause.LAVA).isCancelled(), "trap checks are off by default");
        on("lava-traps");
        // With the check on, damage to the owner in his own lava passes and nothing is flagged.
        assertFalse(hurt(owner, DamageCause.LAVA).isCancelled());
        assertNull(flag("LAVA-TRAPS"));
        // own-traps-too makes the owner's own trap count: the same damage is cancelled, and the
        // owner is both flagged and told as the one caught.
        config("limits.traps.lava-traps.own-traps-too", true);
        assertTrue(hurt(owner, DamageCause.LAVA).isCancelled());
        assertEquals("Builder", flag("LAVA-TRAPS").playerName());
        assertTrue(told(owner, "A trap was stopped from catching you"));
    }
}
