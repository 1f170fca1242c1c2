/*
 * Exercises the dupe guard on a simulated server: each test builds a world state or player action,
 * fires the matching Bukkit events through the shared fire helper, and checks both the result and
 * the flag it raises. Results include cancelled events, closed screens, removed entities and
 * restored inventories. The small helpers build a container block, count a material across an
 * inventory, send container clicks on the player's open view, and assert that a flag with a given
 * tag exists and carries 5 points. Tests tick the host before checking anything the guard applies
 * later, and the ledger test also waits for the timed scan's async work to finish.
 */
package com.ixvenix.guard.dupe;

import static org.bukkit.event.inventory.ClickType.*;
import static org.bukkit.event.inventory.InventoryAction.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.ledger.ItemLedger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.StorageMinecart;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

class DupeTest extends ServerTest {
    /**
     * Text every refused action is expected to send the player; told(p, BLOCKED) looks for it in
     * the player's messages.
     */
    private static final String BLOCKED = "looks like a dupe";

    /**
     * Always reports the slot as a CONTAINER slot of whatever view the player has open, and
     * returns the fired event so callers can read isCancelled.
     */
    private static InventoryClickEvent click(Player p, int raw, ClickType c, InventoryAction a) {
        return fire(new InventoryClickEvent(p.getOpenInventory(), SlotType.CONTAINER, raw, c, a));
    }

    private World world() { return host.server().getWorld("world"); }

    /**
     * Sets the block at (x, 64, 5) in the main world and returns its container inventory; m must
     * give a Container state (barrel, hopper, chest) or the cast fails, and each test uses its own
     * x so containers never share a block.
     */
    private Inventory container(int x, Material m) {
        Block b = world().getBlockAt(x, 64, 5);
        b.setType(m);
        return ((Container) b.getState()).getInventory();
    }

    /**
     * Adds up stack amounts of m and skips empty (null) slots; stacks of 3 and 1 diamonds give 4,
     * and an inventory without m gives 0.
     */
    private static int count(Inventory inv, Material m) {
        int n = 0;
        for (ItemStack i : inv.getContents()) if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    /**
     * Fails if no flag with this tag was raised or if its points differ from 5; the supplier
     * prints the whole flag on a mismatch.
     */
    private void points(String tag) {
        Flag f = flag(tag);
        assertNotNull(f, tag);
        assertEquals(5, f.points(), f::toString);
    }

    @Test
    void disconnectWithContainerOpenLosesTheCopies() {
        // A crash loses the move of 6 diamonds into the container: the saved player still holds them.
        Bukkit.getPluginManager().registerEvent(PlayerQuitEvent.class, new Listener() { }, EventPriority.MONITOR,
                (l, e) -> ((PlayerQuitEvent) e).getPlayer().getInventory().addItem(new ItemStack(Material.DIAMOND, 6)), plugin);
        // The quit listener above gives the leaving player 6 diamonds, so without the guard the
        // rejoined player would hold 4 + 6 = 10; the test expects only the 4 they kept.
        StandInPlayer p = host.join("Crasher");
        p.getInventory().addItem(new ItemStack(Material.DIAMOND, 4));
        // The 6 diamonds go into the barrel at x=6 while its screen is open, so the barrel holds
        // the real ones and any that come back with the player are copies.
        p.openInventory(container(6, Material.BARREL)).getTopInventory().addItem(new ItemStack(Material.DIAMOND, 6));
        // The server closes the open screen (reason DISCONNECT) and then fires the quit.
        host.quit(p, null);
        // Rejoining under the same name gives a new player object, so p is replaced before any
        // checks.
        p = host.join("Crasher");
        assertEquals(4, count(p.getInventory(), Material.DIAMOND));
        // The removed copies must be recorded as pending for this player in the jail vault.
        assertTrue(plugin.jail().vault().hasPending(p.getUniqueId()));
        points("DISCONNECT-DUPES");
        // Details list the removed stack as amount, "x", then the lowercase material, here "6x
        // diamond".
        assertTrue(flag("DISCONNECT-DUPES").details().contains("6x diamond"), flag("DISCONNECT-DUPES")::details);
    }

    @Test
    void animalChestClicksRefusedAndScreenClosed() {
        StandInPlayer p = host.join("Rider");
        Location at = p.getLocation().add(2, 0, 0);
        ChestedHorse d = (ChestedHorse) world().spawnEntity(at, EntityType.DONKEY);
        d.setCarryingChest(true);
        p.openInventory(d.getInventory());
        // While the donkey carries its chest, a click in its inventory is allowed.
        assertFalse(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        d.setCarryingChest(false);
        // Removing the chest with the screen open makes the next click refused, and after one tick
        // the top inventory is no longer the donkey's, so the screen was closed.
        assertTrue(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        host.tick(1);
        assertNotSame(d.getInventory(), p.getOpenInventory().getTopInventory());
        d.setCarryingChest(true);
        p.openInventory(d.getInventory());
        // A chest animal 20 blocks away from where its screen was opened also makes clicks
        // refused.
        d.teleport(at.clone().add(20, 0, 0));
        assertTrue(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        d.teleport(at);
        p.openInventory(d.getInventory());
        // Clicks into a dead animal's chest are refused too, and the player is told why.
        d.setHealth(0);
        assertTrue(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        assertTrue(told(p, BLOCKED), p.messages()::toString);
        points("ANIMAL-CHEST-DUPES");

        ChestedHorse e = (ChestedHorse) world().spawnEntity(at, EntityType.LLAMA);
        e.setCarryingChest(true);
        Location near = at.clone().add(1, 0, 0);
        // Each entry is one event or action that must close an open llama chest within a tick: the
        // llama's death, either one teleporting, a world change, mounting then leaving it, the
        // llama entering a portal, or its chunk unloading.
        List<Runnable> closers = List.of(
                () -> fire(new EntityDeathEvent(e, new ArrayList<>(), 0)),
                () -> fire(new EntityTeleportEvent(e, at, near)),
                () -> fire(new PlayerTeleportEvent(p, p.getLocation(), near)),
                () -> fire(new PlayerChangedWorldEvent(p, host.server().getWorld("world_nether"))),
                () -> { e.addPassenger(p); p.leaveVehicle(); },
                () -> fire(new EntityPortalEnterEvent(e, at)),
                () -> fire(new ChunkUnloadEvent(e.getChunk())));
        // The chest is reopened before every closer so each case starts from an open llama screen;
        // the index in the message names the closer that failed.
        for (int i = 0; i < closers.size(); i++) {
            p.openInventory(e.getInventory());
            closers.get(i).run();
            host.tick(1);
            assertNotSame(e.getInventory(), p.getOpenInventory().getTopInventory(), "closer " + i);
        }
    }

    @Test
    void clickBurstsRefusedAndFlagged() {
        StandInPlayer p = host.join("Clicker");
        // The burst starts right after a tick; twelve plain pickups in that tick pass and the
        // thirteenth is refused.
        host.tick(1);
        for (int i = 0; i < 12; i++) assertFalse(click(p, 20, LEFT, PICKUP_ALL).isCancelled());
        assertTrue(click(p, 20, LEFT, PICKUP_ALL).isCancelled());
        host.tick(1);
        // Raw slot 36 of the player's own view is hotbar slot 0, where the bundle sits;
        // right-clicks there have a tighter limit, so three pass and the fourth is refused.
        p.getInventory().setItem(0, new ItemStack(Material.BUNDLE));
        for (int i = 0; i < 3; i++) assertFalse(click(p, 36, RIGHT, PICKUP_HALF).isCancelled());
        assertTrue(click(p, 36, RIGHT, PICKUP_HALF).isCancelled());
        // 17 clicks so far in this second; ten a tick up to 87 puts the last 7 over 80 a second.
        int blocked = 0;
        // A tick every ten clicks keeps each tick at ten, under the twelve-a-tick limit above, so
        // any refusal here must come from the per-second count.
        for (int i = 0; i < 70; i++) {
            if (i % 10 == 0) host.tick(1);
            if (click(p, 20, LEFT, PICKUP_ALL).isCancelled()) blocked++;
        }
        assertEquals(7, blocked);
        points("PACKET-DELAY-DUPES");
    }

    /**
     * Fires an edit of slot 0 using the same meta as old and new, with pages copies of page; a
     * non-null title makes it a signing. Returns whether the edit was cancelled.
     */
    private boolean edit(Player p, int pages, String page, String title) {
        BookMeta m = (BookMeta) new ItemStack(Material.WRITABLE_BOOK).getItemMeta();
        m.setPages(java.util.Collections.nCopies(pages, page));
        m.setTitle(title);
        return fire(new PlayerEditBookEvent(p, 0, m, m, title != null)).isCancelled();
    }

    @Test
    void oversizedOrRapidBookEditsRefused() {
        // Lowers the title limit to 10, so an 11-character title is over and a 10-character title
        // is allowed.
        config("limits.dupes.book-dupes.max-title-characters", 10);
        StandInPlayer p = host.join("Writer");
        // 101 pages, one page of 1025 characters and an 11-character title are each refused on
        // their own.
        assertTrue(edit(p, 101, "a", null));
        assertTrue(edit(p, 1, "a".repeat(1025), null));
        assertTrue(edit(p, 1, "a", "t".repeat(11)));
        assertTrue(edit(p, 100, "\u00e9".repeat(400), null));
        // Eight small, valid edits pass, and the next one, no larger, is refused, so this refusal
        // comes from edit rate, not size.
        for (int i = 0; i < 8; i++) assertFalse(edit(p, 1, "ok", "t".repeat(10)));
        assertTrue(edit(p, 1, "ok", null));
        assertTrue(told(p, BLOCKED));
        points("BOOK-DUPES");
    }

    @Test
    void itemFrameDropsItsItemOnce() {
        StandInPlayer p = host.join("Framer");
        Location at = p.getLocation().add(3, 1, 0);
        ItemFrame f = (ItemFrame) world().spawnEntity(at, EntityType.ITEM_FRAME);
        f.setItem(new ItemStack(Material.DIAMOND));
        // The frame is hit and then broken by the same player, covering both ways it can give up
        // its item.
        fire(new EntityDamageByEntityEvent(p, f, DamageCause.ENTITY_ATTACK, 1));
        fire(new HangingBreakByEntityEvent(f, p));
        // The first drop of the framed item spawns a valid entity; an identical second drop is
        // removed at once, and the flag names the player who broke the frame.
        assertTrue(world().dropItem(at, f.getItem()).isValid());
        assertFalse(world().dropItem(at, f.getItem()).isValid());
        points("ITEM-FRAME-DUPES");
        assertEquals("Framer", flag("ITEM-FRAME-DUPES").playerName());
    }

    @Test
    void pistonDupersLoseDropsAndPrimedTnt() {
        StandInPlayer p = host.join("Builder");
        World w = world();
        // TNT, carpet and tripwire stand two blocks apart on one row, and a carpet dropped further
        // along at x=46 must survive.
        Block tnt = w.getBlockAt(40, 64, 40), carpet = w.getBlockAt(42, 64, 40), wire = w.getBlockAt(44, 64, 40);
        tnt.setType(Material.TNT);
        carpet.setType(Material.WHITE_CARPET);
        wire.setType(Material.TRIPWIRE);
        // The placement ties the TNT to this player, which is why the flag later carries their
        // name.
        fire(new BlockPlaceEvent(tnt, tnt.getState(), tnt, new ItemStack(Material.TNT), p, true, EquipmentSlot.HAND));
        // A piston beside the row extends without moving any blocks, before the TNT primes and the
        // drops appear.
        fire(new BlockPistonExtendEvent(w.getBlockAt(41, 64, 41), List.of(), BlockFace.NORTH));
        Entity primed = w.spawnEntity(tnt.getLocation().add(0.5, 0, 0.5), EntityType.TNT);
        fire(new TNTPrimeEvent(tnt, TNTPrimeEvent.PrimeCause.REDSTONE, null, null));
        Item rug = w.dropItem(carpet.getLocation().add(0.5, 0.2, 0.5), new ItemStack(Material.WHITE_CARPET));
        Item string = w.dropItem(wire.getLocation().add(0.5, 0.2, 0.5), new ItemStack(Material.STRING));
        Item real = w.dropItem(new Location(w, 46.5, 64.2, 40.5), new ItemStack(Material.WHITE_CARPET));
        // Two ticks give the guard time to remove the primed TNT and the drops next to the carpet
        // and wire.
        host.tick(2);
        assertFalse(primed.isValid());
        assertFalse(rug.isValid());
        assertFalse(string.isValid());
        assertTrue(real.isValid());
        points("TNT-CARPET-RAIL-DUPERS");
        assertEquals("Builder", flag("TNT-CARPET-RAIL-DUPERS").playerName());
        // The string drop raises its own tripwire flag besides the carpet one.
        assertNotNull(flag("TRIPWIRE-STRING-DUPERS"));
    }

    @Test
    void fallingBlockIntoEndPortalStopped() {
        World w = world();
        Block portal = w.getBlockAt(60, 64, 60), nether = w.getBlockAt(70, 64, 60), sandBlock = w.getBlockAt(60, 70, 60);
        portal.setType(Material.END_PORTAL);
        nether.setType(Material.NETHER_PORTAL);
        sandBlock.setType(Material.SAND);
        FallingBlock sand = w.spawnFallingBlock(portal.getLocation().add(0.5, 0, 0.5), sandBlock.getBlockData());
        FallingBlock other = w.spawnFallingBlock(nether.getLocation().add(0.5, 0, 0.5), sandBlock.getBlockData());
        // Falling sand entering an end portal is refused and removed, and exactly one sand item
        // lies in the world afterwards, so the block comes back as one drop.
        assertTrue(fire(new EntityPortalEnterEvent(sand, portal.getLocation())).isCancelled());
        assertFalse(sand.isValid());
        assertEquals(1, w.getEntitiesByClass(Item.class).stream().filter(i -> i.getItemStack().getType() == Material.SAND).count());
        assertNotNull(flag("GRAVITY-BLOCK-PORTAL-DUPES"));
        // The same entry into a nether portal is not refused, and that falling block stays.
        assertFalse(fire(new EntityPortalEnterEvent(other, nether.getLocation())).isCancelled());
        assertTrue(other.isValid());
    }

    /**
     * Moves one diamond out of the cart's storage into to, with the source as initiator, and
     * returns whether the move was refused; the cart must be a chest minecart or the cast fails.
     */
    private static boolean move(Minecart cart, Inventory to) {
        Inventory from = ((StorageMinecart) cart).getInventory();
        return fire(new InventoryMoveItemEvent(from, new ItemStack(Material.DIAMOND), to, true)).isCancelled();
    }

    @Test
    void hopperMovesWithBrokenOrUnloadedCartsRefused() {
        World w = world();
        Inventory hopper = container(80, Material.HOPPER);
        Location at = new Location(w, 80.5, 65, 5.5);
        Minecart ok = (Minecart) w.spawnEntity(at, EntityType.CHEST_MINECART), broken = (Minecart) w.spawnEntity(at, EntityType.CHEST_MINECART),
                dead = (Minecart) w.spawnEntity(at, EntityType.CHEST_MINECART),
                far = (Minecart) w.spawnEntity(new Location(w, 300, 64, 300), EntityType.CHEST_MINECART);
        // A live cart in a loaded chunk may feed the hopper.
        assertFalse(move(ok, hopper));
        // Once a destroy event has fired for the cart, its moves are refused even though the
        // entity was never removed.
        fire(new VehicleDestroyEvent(broken, null));
        assertTrue(move(broken, hopper));
        // A removed cart and a cart in an unloaded chunk are refused as well.
        dead.remove();
        assertTrue(move(dead, hopper));
        far.getChunk().unload();
        assertTrue(move(far, hopper));
        assertNotNull(flag("HOPPER-MINECART-DUPES"));
        ((StorageMinecart) ok).getInventory().addItem(new ItemStack(Material.GOLD_INGOT, 7));
        // Each move goes between x=15 and x=16, crossing the chunk border at x=16; after forty
        // crossings the cart is removed, and its 7 gold ingots must lie on the ground exactly
        // once.
        for (int i = 0; i < 40; i++)
            fire(new VehicleMoveEvent(ok, new Location(w, 15 + i % 2, 64, 0), new Location(w, 16 - i % 2, 64, 0)));
        assertFalse(ok.isValid());
        assertEquals(7, w.getEntitiesByClass(Item.class).stream().mapToInt(i -> i.getItemStack().getAmount()).sum());
        assertTrue(flag("HOPPER-MINECART-DUPES").details().contains("crossed a chunk border"));
    }

    @Test
    void pluginMenuItemsCannotBeTakenOnceLearned() {
        StandInPlayer p = host.join("Shopper");
        // Another plugin's shop cancels plain clicks on its buttons and forgets the other click kinds.
        Bukkit.getPluginManager().registerEvent(InventoryClickEvent.class, new Listener() { }, EventPriority.NORMAL, (l, e) -> {
            InventoryClickEvent c = (InventoryClickEvent) e;
            if (c.getRawSlot() < 27 && (c.getClick() == LEFT || c.getClick() == RIGHT)) c.setCancelled(true);
        }, plugin);
        // The shop has no holder and two items: slot 0 is the button the other plugin cancels, and
        // slot 1 holds the emerald.
        Inventory shop = Bukkit.createInventory(null, 27, "Shop");
        shop.setItem(0, new ItemStack(Material.DIAMOND));
        shop.setItem(1, new ItemStack(Material.EMERALD));
        p.openInventory(shop);
        // Before the menu has cancelled anything, the guard lets a shift-click through.
        assertFalse(click(p, 1, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY).isCancelled());
        // Once the other plugin cancels a plain click, every kind of take from the menu is
        // refused: shift-click, number-key swap, control-drop, a double-click collecting matching
        // emeralds into the cursor, and a drag onto slot 1.
        assertTrue(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        assertTrue(click(p, 1, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY).isCancelled());
        assertTrue(fire(new InventoryClickEvent(p.getOpenInventory(), SlotType.CONTAINER, 1, NUMBER_KEY, HOTBAR_SWAP, 0)).isCancelled());
        assertTrue(click(p, 1, CONTROL_DROP, DROP_ALL_SLOT).isCancelled());
        p.setItemOnCursor(new ItemStack(Material.EMERALD));
        assertTrue(click(p, 40, DOUBLE_CLICK, COLLECT_TO_CURSOR).isCancelled());
        assertTrue(fire(new InventoryDragEvent(p.getOpenInventory(), null, new ItemStack(Material.EMERALD), false,
                Map.of(1, new ItemStack(Material.EMERALD)))).isCancelled());
        assertTrue(told(p, BLOCKED));
        points("PLUGIN-GUI-DUPES");

        // an item shift-clicked in as the first click in a new menu stays the player's to take back
        Inventory stall = Bukkit.createInventory(null, 27, "Shop");
        // A new menu with the same title starts unlearned: raw slot 30 is in the player's
        // inventory, so this first shift-click moves an item in and passes.
        stall.setItem(0, new ItemStack(Material.DIAMOND));
        p.openInventory(stall);
        assertFalse(click(p, 30, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY).isCancelled());
        // Slot 1 is filled by hand to match where the shift-clicked item landed.
        stall.setItem(1, new ItemStack(Material.GOLD_INGOT));
        host.tick(1);
        // The plain click on the button is refused again, but the player's own item in slot 1 can
        // still be shift-clicked back.
        assertTrue(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        assertFalse(click(p, 1, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY).isCancelled());

        // The test expects this holder-less shop to count as a menu from "Unknown Plugin"; once
        // that name is ignored, only the other plugin's own cancel on slot 0 remains and the
        // shift-click passes.
        config("limits.dupes.plugin-gui-dupes.ignore-menus-from", List.of("Unknown Plugin"));
        p.openInventory(shop);
        assertTrue(click(p, 0, LEFT, PICKUP_ALL).isCancelled());
        assertFalse(click(p, 1, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY).isCancelled());
    }

    @Test
    void deathDropsGridOnceAndRefusesLateClicks() {
        StandInPlayer p = host.join("Victim");
        // The top inventory of the player's own view is the crafting grid, and slot 1 is one of
        // its input slots; the grid diamonds and the cursor emeralds must both end up in the
        // drops, in that order.
        p.getOpenInventory().getTopInventory().setItem(1, new ItemStack(Material.DIAMOND, 3));
        p.setItemOnCursor(new ItemStack(Material.EMERALD, 2));
        p.setHealth(0);
        PlayerDeathEvent d = fire(new PlayerDeathEvent(p, new ArrayList<>(), 0, "Victim died"));
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.EMERALD, 2)), d.getDrops());
        // The server clears the inventory (keepInventory off) and closes the screen.
        p.getInventory().clear();
        p.closeInventory();
        // After death and the screen closing, clicks are refused with the usual message, and the
        // flag says they came "after death".
        assertTrue(click(p, 20, LEFT, PICKUP_ALL).isCancelled());
        assertTrue(told(p, BLOCKED), p.messages()::toString);
        assertTrue(flag("DEATH-DUPES").details().contains("after death"));
        // A grid copy that still came back is taken at respawn.
        p.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        p.setHealth(20);
        fire(new PlayerRespawnEvent(p, p.getLocation(), false));
        assertTrue(p.getInventory().isEmpty());
        points("DEATH-DUPES");
        assertTrue(plugin.jail().vault().hasPending(p.getUniqueId()));
        host.quit(p, null);
        // Clicks are still refused after the dead player has quit.
        assertTrue(click(p, 20, LEFT, PICKUP_ALL).isCancelled());
    }

    /** One run of the ledger's timed scan, and the checks it hands on. */
    private void scan() {
        // 101 ticks let the timed scan run; the wait lets its async work end, and the last 5 ticks
        // run what it handed back to the main thread.
        host.tick(101);
        host.awaitAsync();
        host.tick(5);
    }

    @Test
    void ledgerRemovesCopiesAndCommandsShowThem() throws Exception {
        ItemLedger ledger = plugin.ledger();
        StandInPlayer a = staff("Alice"), b = host.join("Bob"), c = host.join("Carol");
        a.getInventory().addItem(new ItemStack(Material.NETHERITE_SWORD));
        b.getInventory().addItem(new ItemStack(Material.ELYTRA));
        // 41 ticks are enough for the ledger to give both items ids before they are read back.
        host.tick(41);
        ItemStack sword = a.getInventory().getItem(0), wings = b.getInventory().getItem(0);
        String id = ledger.idOf(sword);
        assertNotNull(id);
        assertNotNull(ledger.idOf(wings));
        // Each player gets one clone of the sword; after the scan the staff player keeps 1 of
        // their 2 and the second player keeps none, so one copy per id stays and every other copy
        // is removed.
        b.getInventory().addItem(sword.clone());
        a.getInventory().addItem(sword.clone());
        scan();
        assertEquals(0, count(b.getInventory(), Material.NETHERITE_SWORD));
        assertEquals(1, count(a.getInventory(), Material.NETHERITE_SWORD));
        points("ITEM-LEDGER");
        // Twins in one container.
        Inventory box = container(90, Material.CHEST);
        // Two elytra with the same id in one chest are cut to one as soon as the chest is opened,
        // without waiting for a scan.
        box.setItem(0, wings);
        box.setItem(1, wings.clone());
        b.getInventory().clear();
        b.openInventory(box);
        assertEquals(1, count(box, Material.ELYTRA));
        b.closeInventory();
        host.tick(41);
        // A third holder at once marks a kit item: ignored and saved.
        c.getInventory().addItem(sword.clone());
        scan();
        // A second wait lets the ledger file write finish before the file is read.
        host.awaitAsync();
        assertEquals(1, count(c.getInventory(), Material.NETHERITE_SWORD));
        assertTrue(Files.readString(dir.resolve("plugins/BotchedGuard/ledger.yml")).contains(id));
        // Creative copies get a fresh id.
        String fresh = ledger.idOf(fire(new InventoryCreativeEvent(a.getOpenInventory(), SlotType.QUICKBAR, 36, sword.clone())).getCursor());
        assertNotNull(fresh);
        assertNotEquals(id, fresh);

        // The report on the second player lists the removed copy by id with an evidence label and
        // counts 2 copies caught.
        host.command(a, "bg ledger Bob");
        host.tick(1);
        assertTrue(told(a, "COPY " + id), a.messages()::toString);
        assertTrue(told(a, "evidence E0"), a.messages()::toString);
        assertTrue(told(a, "Copies caught: 2"), a.messages()::toString);
        host.command(a, "bg ledger Alice");
        host.tick(1);
        assertTrue(told(a, "Tracked items held now: 1"), a.messages()::toString);
        // Stripping removes the id from the held sword, and the next scan does not give it one
        // again.
        host.command(a, "bg ledger strip");
        assertTrue(told(a, "Removed the ledger ID"), a.messages()::toString);
        assertNull(ledger.idOf(a.getInventory().getItem(0)));
        scan();
        assertNull(ledger.idOf(a.getInventory().getItem(0)));
    }
}
