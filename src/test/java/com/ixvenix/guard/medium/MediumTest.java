package com.ixvenix.guard.medium;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.ixvenix.guard.ServerTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.Piston;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.StorageMinecart;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

class MediumTest extends ServerTest {

    @AfterEach
    void noErrors() {
        // The supplier builds the failure text only when errors were logged, and then lists them
        // in the report.
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    /**
     * Sets up a placement the way the game reports one. The old state is captured before setType,
     * so the event carries what was replaced. The block below serves as the block placed against,
     * and canBuild is true, so the event starts out allowed. The fired event is returned so
     * callers can read its cancel state.
     */
    private static BlockPlaceEvent place(Player p, Block b, Material m) {
        BlockState was = b.getState();
        b.setType(m);
        return fire(new BlockPlaceEvent(b, was, b.getRelative(0, -1, 0), new ItemStack(m), p, true, EquipmentSlot.HAND));
    }

    /**
     * Lays n entities on a grid starting at at: i % 8 steps x and i / 8 % 8 steps z, so i = 19
     * lands at +3, +2. Every origin used in this class keeps that 8-block spread inside one
     * 16-block chunk, which is what the per-chunk caps count. Entities the server refuses still
     * come back in the array, so callers test isValid.
     */
    private Entity[] spawn(Location at, EntityType type, int n) {
        Entity[] out = new Entity[n];
        for (int i = 0; i < n; i++) out[i] = at.getWorld().spawnEntity(at.clone().add(i % 8, 0, i / 8 % 8), type);
        return out;
    }

    @Test
    void bedrockAndHeadlessPistonsAreStopped() {
        StandInPlayer p = host.join("Miner");
        World w = p.getWorld();
        Block bedrock = w.getBlockAt(5, 60, 5);
        bedrock.setType(Material.BEDROCK);
        assertTrue(fire(new BlockBreakEvent(bedrock, p)).isCancelled());
        assertTrue(told(p, "can't be broken"));
        assertEquals("Miner", flag("BEDROCK-BREAKING").playerName());
        // a piston (facing north) pushing an end portal frame
        Block piston = w.getBlockAt(10, 60, 10);
        piston.setType(Material.PISTON);
        Block frame = piston.getRelative(BlockFace.NORTH);
        frame.setType(Material.END_PORTAL_FRAME);
        // The frame is listed among the pushed blocks, so the guard can see it in the event
        // itself.
        assertTrue(fire(new BlockPistonExtendEvent(piston, List.of(frame), BlockFace.NORTH)).isCancelled());

        assertTrue(place(p, w.getBlockAt(0, 64, 3), Material.PISTON_HEAD).isCancelled());
        assertTrue(told(p, "Headless piston blocks can't be placed"));
        // an extended piston whose head is gone retracts: stopped, then broken
        Block headless = w.getBlockAt(20, 60, 20);
        headless.setType(Material.PISTON);
        // Marks the piston as extended by writing altered block data back with setBlockData, while
        // no head stands in front of it.
        Piston d = (Piston) headless.getBlockData();
        d.setExtended(true);
        headless.setBlockData(d);
        // With no head at the block north of the piston, this retract is cancelled.
        assertTrue(fire(new BlockPistonRetractEvent(headless, List.of(), BlockFace.SOUTH)).isCancelled());
        // Once a head sits north of the piston, the same retract is allowed.
        headless.getRelative(BlockFace.NORTH).setType(Material.PISTON_HEAD);
        assertFalse(fire(new BlockPistonRetractEvent(headless, List.of(), BlockFace.SOUTH)).isCancelled());
        host.tick(3);
        assertEquals(Material.AIR, headless.getType());
        assertNotNull(flag("HEADLESS-PISTONS"));
    }

    @Test
    void netherRoofIsRefusedAndPlayersBroughtDown() {
        World n = host.server().getWorld("world_nether");
        // This is the only solid block below the roof spot, so a player brought down is expected
        // to land on top of it at block y 100.
        n.getBlockAt(0, 99, 0).setType(Material.NETHERRACK);
        StandInPlayer p = host.join("Roofer");
        // The location is centred in block 0, 0 at y 128, above the nether's bedrock ceiling.
        Location roof = new Location(n, 0.5, 128, 0.5);
        p.moveTo(roof);
        // The guard does more than cancel the move: the player must also end up at y 100.
        assertTrue(fire(new PlayerMoveEvent(p, roof, roof.clone().add(1, 0, 0))).isCancelled());
        assertEquals(100, p.getLocation().getBlockY());
        assertTrue(told(p, "nether roof is off limits"));
        assertEquals("Roofer", flag("NETHER-ROOF").playerName());
        // riding a cart onto the roof
        Entity cart = n.spawnEntity(roof, EntityType.MINECART);
        // VehicleMoveEvent cannot be cancelled, so the guard has to act on the rider instead: he
        // is taken off the cart and brought down to y 100.
        cart.addPassenger(p);
        fire(new VehicleMoveEvent((Vehicle) cart, roof, roof));
        assertFalse(p.isInsideVehicle());
        assertEquals(100, p.getLocation().getBlockY());
        // teleport returning false means the ender-pearl trip onto the roof was refused.
        assertFalse(p.teleport(roof, TeleportCause.ENDER_PEARL));
        assertTrue(place(p, n.getBlockAt(3, 130, 3), Material.NETHERRACK).isCancelled());
        // the bypass permission
        StandInPlayer trusted = host.join("Trusted");
        // The bypass node must let through the same move, pearl teleport and placement that were
        // refused above.
        trusted.addAttachment(plugin, "botchedguard.netherroof", true);
        trusted.moveTo(roof);
        assertFalse(fire(new PlayerMoveEvent(trusted, roof, roof.clone().add(1, 0, 0))).isCancelled());
        assertTrue(trusted.teleport(roof.clone().add(5, 0, 0), TeleportCause.ENDER_PEARL));
        assertFalse(place(trusted, n.getBlockAt(4, 130, 4), Material.NETHERRACK).isCancelled());
    }

    @Test
    void spawnEggsAndBreedingAreCapped() {
        StandInPlayer p = host.join("Breeder");
        World w = p.getWorld();
        Block ground = w.getBlockAt(0, 63, 0);
        ItemStack egg = new ItemStack(Material.COW_SPAWN_EGG);
        // With no ticks in between, egg uses 1 to 20 pass and the 21st is cancelled.
        for (int i = 1; i <= 21; i++)
            assertEquals(i > 20, fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, egg, ground, BlockFace.UP)).isCancelled());
        assertTrue(told(p, "Too many spawn eggs"));
        // 40 cows already in the chunk: an egg spawn is refused
        Entity[] cows = spawn(new Location(w, 2, 64, 2), EntityType.COW, 40);
        // The event reuses an existing cow; only its reason, SPAWNER_EGG, marks it as an egg spawn
        // for the chunk cap.
        assertTrue(fire(new CreatureSpawnEvent((LivingEntity) cows[0], CreatureSpawnEvent.SpawnReason.SPAWNER_EGG)).isCancelled());
        LivingEntity cow = (LivingEntity) cows[1];
        // One cow serves as mother, father and child, with Breeder as the breeder. Breeds 1 to 40
        // pass and the 41st is cancelled.
        for (int i = 1; i <= 41; i++)
            assertEquals(i > 40, fire(new EntityBreedEvent(cow, cow, cow, p, new ItemStack(Material.WHEAT), 1)).isCancelled());
        assertTrue(told(p, "breeding animals too fast"));
        assertEquals("Breeder", flag("SPAWN-EGG-BREEDING-SPAM").playerName());
    }

    @Test
    void villagerBreedingStopsAtTheChunkCap() {
        World w = host.server().getWorld("world");
        // The 29 villagers fall within x 100 to 107 and z 100 to 103, all in one chunk, one below
        // the cap, so this breed passes.
        Entity[] v = spawn(new Location(w, 100, 64, 100), EntityType.VILLAGER, 29);
        LivingEntity a = (LivingEntity) v[0];
        // Villagers breed without a player, so breeder and bredWith are null and no experience is
        // given.
        assertFalse(fire(new EntityBreedEvent(a, a, a, null, null, 0)).isCancelled());
        // The 30th villager lands at 104, 104 in the same chunk, which reaches the count of 30
        // named in the flag.
        spawn(new Location(w, 104, 64, 104), EntityType.VILLAGER, 1);
        assertTrue(fire(new EntityBreedEvent(a, a, a, null, null, 0)).isCancelled());
        // At the cap, a spawn with reason BREEDING is refused too, not only the breed event.
        assertTrue(fire(new CreatureSpawnEvent(a, CreatureSpawnEvent.SpawnReason.BREEDING)).isCancelled());
        assertTrue(flag("VILLAGER-FLOODS").details().contains("30 villagers in one chunk"));
    }

    @Test
    void fireworkAndPotionSpamIsRefused() {
        StandInPlayer p = host.join("Rocketeer");
        World w = p.getWorld();
        // setShooter charges each launch to the player, which the per-player count needs.
        Projectile rocket = (Projectile) w.spawnEntity(p.getLocation(), EntityType.FIREWORK_ROCKET);
        rocket.setShooter(p);
        // The same rocket is launched 17 times: launches 1 to 16 pass and the 17th is cancelled.
        for (int i = 1; i <= 17; i++)
            assertEquals(i > 16, fire(new ProjectileLaunchEvent(rocket)).isCancelled());
        assertTrue(told(p, "Too many fireworks or potions"));
        assertEquals("Rocketeer", flag("FIREWORK-POTION-PARTICLE-SPAM").playerName());
        // 49 potions from a machine in one chunk: the last is refused
        Entity[] potions = spawn(new Location(w, 200, 64, 200), EntityType.SPLASH_POTION, 49);
        // Index 47 is the 48th potion and stays; the 49th is removed, so the chunk keeps at most
        // 48.
        assertTrue(potions[47].isValid());
        assertFalse(potions[48].isValid());
    }

    @Test
    void projectilePileupsAreRefusedAndStuckArrowsCleared() {
        StandInPlayer p = host.join("Archer");
        World w = p.getWorld();
        // six arrows stuck in stone with a cap of five: trimmed to four
        config("limits.medium.projectile-pileups.max-stuck-arrows-per-chunk", 5);
        // A stone row at x 288 to 293, one block per arrow, so each of the six arrows starts
        // inside stone.
        for (int x = 288; x < 294; x++) w.getBlockAt(x, 64, 300).setType(Material.STONE);
        Entity[] arrows = spawn(new Location(w, 288.5, 64.5, 300.5), EntityType.ARROW, 6);
        // A single hit on one block is enough to trim the whole chunk; the hit entity is null.
        fire(new ProjectileHitEvent((Projectile) arrows[0], null, w.getBlockAt(288, 64, 300), BlockFace.UP));
        // This counts every entity in chunk 18, 18, so it holds only while nothing else stands
        // there.
        assertEquals(4, w.getChunkAt(arrows[0].getLocation()).getEntities().length);
        // a chunk holding five projectiles refuses the player's next launch
        config("limits.medium.projectile-pileups.max-projectiles-per-chunk", 5);
        // A single arrow in chunk 25, 25, launched by the player.
        Projectile shot = (Projectile) spawn(new Location(w, 400, 64, 400), EntityType.ARROW, 1)[0];
        shot.setShooter(p);
        // Each launch of the same arrow counts anew: with the cap at five, launches 1 to 5 pass
        // and the sixth is cancelled.
        for (int i = 1; i <= 6; i++) assertEquals(i > 5, fire(new ProjectileLaunchEvent(shot)).isCancelled());
        assertTrue(told(p, "Too many projectiles here"));
        // machine launches per window
        config("limits.medium.projectile-pileups.max-machine-launches-per-chunk", 3);
        // Four snowballs with no shooter count as machine launches; with the cap at 3, the fourth
        // is removed.
        Entity[] fired = spawn(new Location(w, 500, 64, 500), EntityType.SNOWBALL, 4);
        assertTrue(fired[2].isValid());
        assertFalse(fired[3].isValid());
        assertTrue(flag("PROJECTILE-PILEUPS").details().contains("fired by machines"));
    }

    @Test
    void storageVehiclesAreCappedAndFarClicksRefused() {
        StandInPlayer p = host.join("Carter");
        World w = p.getWorld();
        Location at = new Location(w, 50.5, 64, 50.5);
        Entity[] carts = new Entity[5];
        // These carts are spawned straight at one spot, not through spawn, so all five share a
        // block. The fifth exceeds a cap of four here.
        for (int i = 0; i < 5; i++) carts[i] = w.spawnEntity(at, EntityType.CHEST_MINECART);
        assertTrue(carts[3].isValid());
        assertFalse(carts[4].isValid());
        // The player placing the refused cart is expected to see the place event cancelled and to
        // get a message.
        assertTrue(fire(new EntityPlaceEvent(carts[4], p, w.getBlockAt(50, 63, 50), BlockFace.UP, EquipmentSlot.HAND)).isCancelled());
        assertTrue(told(p, "Too many storage carts"));
        // a click inside a cart that has rolled 20 blocks away (the dupe check that also refuses it is off)
        host.command(host.server().getConsoleSender(), "bg toggle animal-chest-dupes off");
        p.moveTo(at);
        // The cart's inventory is opened while the player stands beside it. The cart is then moved
        // 20 blocks east, leaving the player 20 blocks from the holder of the inventory he has
        // open.
        p.openInventory(((StorageMinecart) carts[0]).getInventory());
        carts[0].teleport(at.clone().add(20, 0, 0));
        assertTrue(fire(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, 0,
                ClickType.LEFT, InventoryAction.PICKUP_ALL)).isCancelled());
        // One tick lets the close take effect. A CRAFTING top inventory means the player is back
        // in his own inventory view.
        host.tick(1);
        assertEquals(InventoryType.CRAFTING, p.getOpenInventory().getTopInventory().getType());
        assertEquals("Carter", flag("BOAT-MINECART-STORAGE").playerName());
    }

    @Test
    void chatCommandAndSignSpamIsRefused() {
        StandInPlayer fast = host.join("Fast"), parrot = host.join("Parrot"), signer = host.join("Signer");
        // Seven distinct lines are sent: the player sees his first six echoed back, and the
        // seventh is dropped with a warning.
        for (int i = 0; i < 7; i++) host.chat(fast, "line number " + i);
        assertTrue(told(fast, "line number 5"));
        assertFalse(told(fast, "line number 6"));
        assertTrue(told(fast, "Slow down"));
        for (int i = 0; i < 4; i++) host.chat(parrot, "buy my stuff");
        // Delivered copies are counted by the "> " that comes before the text in a chat line.
        // Three identical lines get through and the fourth does not.
        assertEquals(3, parrot.messages().stream().filter(m -> m.contains("> buy my stuff")).count());
        assertTrue(told(parrot, "don't repeat"));
        // Thirteen commands in a row trip the command limit; the exact count at which it triggers
        // is not asserted.
        for (int i = 0; i < 13; i++) host.command(parrot, "bg help");
        assertTrue(told(parrot, "sending commands too fast"));
        Block sign = fast.getWorld().getBlockAt(0, 64, 5);
        sign.setType(Material.OAK_SIGN);
        // Nine edits of the same sign, with new text each time: edits 1 to 8 pass and the 9th is
        // cancelled.
        for (int i = 1; i <= 9; i++)
            assertEquals(i > 8, fire(new SignChangeEvent(sign, fast, new String[]{"sign " + i, "", "", ""}, Side.FRONT)).isCancelled());
        // Signer uses identical text every time and gets only six edits through before the 7th is
        // cancelled.
        for (int i = 1; i <= 7; i++)
            assertEquals(i > 6, fire(new SignChangeEvent(sign, signer, new String[]{"free diamonds", "", "", ""}, Side.FRONT)).isCancelled());
        assertTrue(told(signer, "editing signs too fast"));
        // The flag is expected to name Signer, the latest player to trip it.
        assertEquals("Signer", flag("CHAT-COMMAND-SIGN-SPAM").playerName());
    }

    @Test
    void joinFloodIsTurnedAwayAtPreLogin() {
        // join returns null when a login is turned away. Ten joins pass and the eleventh is
        // refused.
        for (int i = 0; i < 10; i++) assertNotNull(host.join("Bot" + i));
        assertNull(host.join("Bot10"));
        assertTrue(flag("JOIN-BOT-FLOODS").details().contains("11 joins in 10s"));
    }
}
