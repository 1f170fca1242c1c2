/*
 * Exercises the dupe jail. A confirmed DUPE detection seals the player's inventory and ender chest
 * into a numbered evidence file and holds them in a cell in a separate jail world until a timer or
 * a staff decision releases them. Tests drive it with events, staff and console commands, and the
 * review menus, then check records, messages, flags, inventories and files on disk. Jailing,
 * timers and file writes finish partly off the main thread, so most steps are followed by settle.
 * After every test the host must have logged no errors.
 */
package com.ixvenix.guard.jail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Hud;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.util.ItemBytes;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Minecart;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.*;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.world.StandInPlayer;

class JailTest extends ServerTest {

    /**
     * Runs after each test and fails it if the host recorded any error.
     */
    @AfterEach
    void noErrors() { assertTrue(host.errors().isEmpty(), () -> host.errors().toString()); }

    /** Joins a player holding diamonds, marks 64 diamonds as duped and submits a confirmed DUPE detection. */
    private StandInPlayer jailed(String name) {
        // The 5 diamonds and 2 emeralds are what the evidence later shows as held; the 64 diamonds
        // are only recorded as duped and never given to the player.
        StandInPlayer p = host.join(name);
        p.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        p.getEnderChest().addItem(new ItemStack(Material.EMERALD, 2));
        plugin.jail().vault().addDuped(p.getUniqueId(), List.of(new ItemStack(Material.DIAMOND, 64)));
        // The detection uses the first DUPE setting and is marked confirmed, which in these tests
        // is what sends the player to jail.
        plugin.flags().submit(Detection.of(Setting.of(Category.DUPE).get(0)).player(p).at(p.getLocation()).confirmed(true));
        settle(5);
        return p;
    }

    /** Ticks, lets async work (the jail ticker, file writes) finish, then runs what it handed back. */
    private void settle(int ticks) {
        // Ticks, waits for async work, then ticks again to run what it handed back; the second
        // wait covers async work those tasks start in turn.
        host.tick(ticks);
        host.awaitAsync();
        host.tick(3);
        host.awaitAsync();
    }

    @Test
    void confirmedDupeJailsWithSealedEvidence() {
        StandInPlayer p = jailed("Duper");
        JailRecord r = plugin.jail().record(p.getUniqueId());
        assertNotNull(flag("DUPE-JAIL"));
        YamlConfiguration ev = YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/BotchedGuard/evidence/" + r.evidenceId + ".yml").toFile());
        // The first case gets id E001, and its file sits at evidence/E001.yml; summaries read
        // amount, "x", then the lowercase material.
        assertEquals("E001", r.evidenceId);
        assertEquals("64x diamond", ev.getString("summary.duped"));
        assertEquals("5x diamond", EvidenceVault.summary(ItemBytes.decode(ev.getString("items.inventory"))));
        assertEquals("2x emerald", EvidenceVault.summary(ItemBytes.decode(ev.getString("items.ender-chest"))));
        // A jailed player is expected inside the cell in the jail world, standing on bedrock, in
        // adventure mode, with the plugin's HUD tag riding as a passenger.
        assertTrue(plugin.jail().cell().inside(p.getLocation()), p.getLocation()::toString);
        assertEquals("botchedguard_jail", p.getWorld().getName());
        assertEquals(Material.BEDROCK, p.getLocation().add(0, -1, 0).getBlock().getType());
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        assertTrue(X.passengers(p).stream().anyMatch(Hud::isOurTag));
        assertTrue(told(p, "until staff review"), p.messages()::toString);
    }

    /**
     * Fires e and returns whether it ended up cancelled; e must implement Cancellable or the cast
     * fails.
     */
    private static boolean cancelled(Event e) { return ((Cancellable) fire(e)).isCancelled(); }

    @Test
    void jailedPlayerIsHeldInTheCell() {
        StandInPlayer p = jailed("Duper");
        StandInPlayer mod = staff("Mod");
        StandInPlayer other = host.join("Other");
        Location in = p.getLocation(), out = host.server().getWorld("world").getSpawnLocation();
        // Ordinary commands are cancelled with a message.
        assertTrue(cancelled(new PlayerCommandPreprocessEvent(p, "/spawn")));
        assertTrue(told(p, "can't use commands"));
        // The namespaced, mixed-case command is not cancelled here, yet the player is recorded as
        // having run no commands.
        assertFalse(cancelled(new PlayerCommandPreprocessEvent(p, "/minecraft:RULES 1")));
        assertEquals(List.of(), p.commands());
        // By default jail chat reaches staff only, with a "[Jail] name:" prefix; "normal" lets
        // everyone see it, and "muted" hides it even from staff.
        host.chat(p, "let me out");
        assertTrue(told(mod, "[Jail] Duper: let me out"), mod.messages()::toString);
        assertFalse(told(other, "let me out"));
        plugin.getConfig().set("jail.chat", "normal");
        host.chat(p, "hello all");
        assertTrue(told(other, "hello all"));
        plugin.getConfig().set("jail.chat", "muted");
        host.chat(p, "quiet");
        assertFalse(told(mod, "quiet"));

        // A command teleport returns false, and portals, a 5-block move, flight, boarding a cart
        // and a switch to creative are all refused or reverted.
        assertFalse(p.teleport(out, PlayerTeleportEvent.TeleportCause.COMMAND));
        assertTrue(cancelled(new PlayerPortalEvent(p, in, out)));
        assertTrue(cancelled(new PlayerMoveEvent(p, in, in.clone().add(5, 0, 0))));
        assertTrue(cancelled(new PlayerToggleFlightEvent(p, true)));
        Minecart cart = p.getWorld().spawn(in, Minecart.class);
        assertTrue(cancelled(new VehicleEnterEvent(cart, p)));
        p.setGameMode(GameMode.CREATIVE);
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        // Opening a chest returns null, so no container screen opens.
        assertNull(p.openInventory(Bukkit.createInventory(null, 27, "Chest")));
        assertTrue(cancelled(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, new ItemStack(Material.ENDER_PEARL), null, null)));
        // b is the block at the player's feet, so the break targets the floor beneath them and the
        // place puts dirt against it.
        Block b = p.getWorld().getBlockAt(in.getBlockX(), in.getBlockY(), in.getBlockZ());
        assertTrue(cancelled(new BlockBreakEvent(b.getRelative(0, -1, 0), p)));
        assertTrue(cancelled(new BlockPlaceEvent(b, b.getState(), b.getRelative(0, -1, 0), new ItemStack(Material.DIRT), p, true, EquipmentSlot.HAND)));
        assertTrue(cancelled(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 5)));
        // A respawn aimed at the world spawn is moved into the cell.
        assertTrue(plugin.jail().cell().inside(fire(new PlayerRespawnEvent(p, out, false)).getRespawnLocation()));
    }

    @Test
    void timersCountDownAndRelease() throws Exception {
        // Draws the timer in the action bar, which is checked below.
        plugin.getConfig().set("jail.timer-display", "actionbar");
        StandInPlayer p = jailed("Duper");
        StandInPlayer mod = staff("Mod");
        // Sets a 10-minute sentence, which is 600,000 ms.
        host.command(mod, "bg jail time Duper 10m");
        host.tick(2);
        assertTrue(told(p, "Your jail time is now"));
        JailRecord r = plugin.jail().record(p.getUniqueId());
        // Sleeping first means real time has passed when the ticker runs, so the remaining time
        // must drop below 600,000 ms; the action bar then reads like "JAILED 9:59".
        Thread.sleep(20);
        settle(20);
        assertTrue(r.remainingMs < 600_000, () -> "" + r.remainingMs);
        assertTrue(p.actionBar().matches("JAILED \\d+:\\d\\d"), p.actionBar());
        // With 1 ms left and a 5 ms sleep, the next ticker run ends the sentence and moves the
        // player out of the cell.
        r.remainingMs = 1;
        Thread.sleep(5);
        settle(20);
        assertFalse(plugin.jail().isJailed(p));
        assertTrue(told(p, "Your jail time is over"));
        assertFalse(plugin.jail().cell().inside(p.getLocation()));

        // With offline time counting, the sentence ends at a fixed epoch time; moving it into the
        // past while the player is offline releases them on their next join.
        plugin.getConfig().set("jail.count-offline-time", true);
        host.command(mod, "bg jail add Duper 1h again");
        host.tick(2);
        assertTrue(plugin.jail().cell().inside(p.getLocation()));
        host.quit(p, null);
        plugin.jail().record(p.getUniqueId()).untilEpoch = System.currentTimeMillis() - 1;
        p = host.join("Duper");
        host.tick(5);
        assertFalse(plugin.jail().isJailed(p));
        assertTrue(told(p, "Your jail time is over"));
    }

    @Test
    void releaseOutcomes() {
        // The ban command is a harmless info command so its expanded text can be read back;
        // %player% and %reason% are filled in and the leading slash is dropped, as the "ran: bg
        // jail info Alpha hacked stuff" check shows.
        plugin.getConfig().set("jail.ban-command", "/bg jail info %player% %reason%");
        StandInPlayer a = jailed("Alpha"), b = jailed("Bravo"), c = jailed("Charlie");
        CommandSender con = host.server().getConsoleSender();
        // Builds a shulker box item holding 9 diamonds and a stick, to show that a wipe reaches
        // inside containers.
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().addItem(new ItemStack(Material.DIAMOND, 9), new ItemStack(Material.STICK));
        meta.setBlockState(state);
        box.setItemMeta(meta);
        b.getInventory().addItem(box);
        b.getEnderChest().addItem(new ItemStack(Material.DIAMOND, 3));
        b.setItemOnCursor(new ItemStack(Material.DIAMOND));

        // Three outcomes: a plain release, a release with wipe, and a reset for a player who has
        // already gone offline.
        host.command(con, "bg jail release Alpha");
        host.command(con, "bg jail release Bravo wipe");
        host.quit(c, null);
        host.command(con, "bg jail release Charlie reset");
        settle(3);
        assertFalse(plugin.jail().cell().inside(a.getLocation()));
        assertEquals(GameMode.SURVIVAL, a.getGameMode());
        assertTrue(told(a, "You have been released from jail."));
        // The wipe takes diamonds, the material recorded as duped, from the inventory, the ender
        // chest, the cursor and the shulker box, and leaves the emeralds and the stick.
        assertTrue(told(b, "duped items were removed"));
        assertFalse(b.getInventory().contains(Material.DIAMOND));
        assertFalse(b.getEnderChest().contains(Material.DIAMOND));
        assertTrue(b.getItemOnCursor().getType().isAir());
        assertTrue(b.getEnderChest().contains(Material.EMERALD));
        ItemStack kept = b.getInventory().getItem(b.getInventory().first(Material.SHULKER_BOX));
        ShulkerBox inside = (ShulkerBox) ((BlockStateMeta) kept.getItemMeta()).getBlockState();
        assertFalse(inside.getInventory().contains(Material.DIAMOND));
        assertTrue(inside.getInventory().contains(Material.STICK));

        // The ban expands the command after the release: the info command reports the player is no
        // longer in jail, and the flag records what was run.
        host.command(con, "bg jail add Alpha");
        settle(2);
        host.command(con, "bg jail ban Alpha hacked stuff");
        settle(3);
        assertTrue(host.console().stream().anyMatch(l -> l.contains("Alpha is not in jail")), host.console()::toString);
        assertTrue(flag("JAIL-DECISION").details().contains("ran: bg jail info Alpha hacked stuff"), flag("JAIL-DECISION")::details);
        plugin.getConfig().set("jail.custom-command", "bg jail info %player% custom");
        host.command(con, "bg jail add Alpha");
        settle(2);
        // A custom release uses jail.custom-command the same way and returns true for a jailed
        // player.
        assertTrue(plugin.jail().release(a.getUniqueId(), "Mod", JailManager.Decision.CUSTOM, null));
        settle(3);
        assertTrue(flag("JAIL-DECISION").details().contains("ran: bg jail info Alpha custom"));

        // The offline player is out of jail at once, and the reset is applied on their next join:
        // both inventories empty and the player outside the cell.
        assertFalse(plugin.jail().isJailed(c.getUniqueId()));
        c = host.join("Charlie");
        settle(5);
        assertTrue(told(c, "inventory and ender chest were reset"));
        assertTrue(c.getInventory().isEmpty() && c.getEnderChest().isEmpty());
        assertFalse(plugin.jail().cell().inside(c.getLocation()));
    }

    @Test
    void jailCommands() {
        StandInPlayer p = jailed("Duper");
        StandInPlayer mod = staff("Mod");
        // The player joins once so the server knows them, then leaves; jailing them offline waits
        // for their next join, yet the list already counts 2.
        host.quit(host.join("Away"), null);
        host.command(mod, "bg jail add Away 30m griefing");
        host.command(mod, "bg jail list");
        host.command(mod, "bg jail info Duper");
        assertTrue(told(mod, "Away will be jailed when they next join."));
        assertTrue(told(mod, "In jail: 2"));
        assertTrue(told(mod, "Duper held for review (online)"), mod.messages()::toString);
        assertTrue(told(mod, "Evidence: E001"));
        StandInPlayer away = host.join("Away");
        settle(5);
        assertTrue(plugin.jail().cell().inside(away.getLocation()));
        assertTrue(told(away, "You are in Dupe Jail for 30m."), away.messages()::toString);
        // Negative times subtract: 30m minus 5m leaves 25m.
        host.command(mod, "bg jail time Away -5m");
        assertTrue(told(mod, "Away now has 25m left."), mod.messages()::toString);

        host.command(mod, "bg jail tp");
        settle(1);
        assertTrue(plugin.jail().cell().inside(mod.getLocation()));
        World w = host.server().getWorld("world");
        // Standing at (100.5, 70, 100.5), "set nobuild" moves the cell there without building, so
        // (98, 70, 100) stays air and the jailed player is moved to the new cell.
        mod.teleport(new Location(w, 100.5, 70, 100.5));
        host.command(mod, "bg jail set nobuild");
        settle(6);
        assertEquals(Material.AIR, w.getBlockAt(98, 70, 100).getType());
        assertTrue(plugin.jail().cell().inside(p.getLocation()), p.getLocation()::toString);
        // A plain "set" builds at the same spot, leaving glass at (98, 70, 100).
        host.command(mod, "bg jail set");
        settle(2);
        assertEquals(Material.GLASS, w.getBlockAt(98, 70, 100).getType());
    }

    /** Clicks a slot of the open window; true when the click was cancelled. */
    private boolean click(StandInPlayer p, int slot, ClickType type) {
        InventoryClickEvent e = fire(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, slot, type, InventoryAction.PICKUP_ALL));
        settle(1);
        return e.isCancelled();
    }

    private static Inventory top(StandInPlayer p) {
        return p.getOpenInventory().getTopInventory();
    }

    @Test
    void reviewAndEvidenceMenus() {
        StandInPlayer p = jailed("Duper");
        StandInPlayer mod = staff("Mod");
        // With no name, review opens a list; slot 10 opens a case whose first slot holds the
        // jailed player's 5 diamonds.
        host.command(mod, "bg jail review");
        assertInstanceOf(JailMenus.ReviewHolder.class, top(mod).getHolder());
        click(mod, 10, ClickType.LEFT);
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(mod).getItem(0));
        // Shift-clicks and drags in the case view are refused, so staff can't take the evidence
        // items out.
        assertTrue(click(mod, 0, ClickType.SHIFT_LEFT));
        InventoryDragEvent drag = new InventoryDragEvent(mod.getOpenInventory(), null, new ItemStack(Material.DIRT), false, Map.of(1, new ItemStack(Material.DIRT)));
        assertTrue(cancelled(drag));
        // Slot 0 is cleared so the next two views must fill it again: slot 47 shows the ender
        // chest, 49 the duped items, and 53 goes back to the review menu.
        top(mod).setItem(0, null);
        click(mod, 47, ClickType.LEFT);
        assertEquals(new ItemStack(Material.EMERALD, 2), top(mod).getItem(0));
        click(mod, 49, ClickType.LEFT);
        assertEquals(new ItemStack(Material.DIAMOND, 64), top(mod).getItem(0));
        click(mod, 53, ClickType.LEFT);
        assertInstanceOf(JailMenus.ReviewHolder.class, top(mod).getHolder());

        // Slot 14 gives a 10-minute timed warning jail.
        click(mod, 14, ClickType.LEFT);
        assertTrue(plugin.jail().record(p.getUniqueId()).timed);
        assertTrue(told(mod, "Duper got a warning jail of 10m."));
        host.command(mod, "bg jail review Duper");
        // A plain click on the ban slot only asks for a shift-click, and slot 22 leaves the review
        // menu.
        click(mod, 25, ClickType.LEFT);
        assertTrue(told(mod, "Shift-click the ban button to confirm."));
        click(mod, 22, ClickType.LEFT);
        assertFalse(top(mod).getHolder() instanceof JailMenus.ReviewHolder);
        host.command(mod, "bg jail review Duper");
        // Slot 19 takes the staff member into the cell.
        click(mod, 19, ClickType.LEFT);
        assertTrue(plugin.jail().cell().inside(mod.getLocation()));
        // with no custom command the custom slot is a filler pane and releases no one
        host.command(mod, "bg jail review Duper");
        click(mod, 21, ClickType.LEFT);
        assertTrue(plugin.jail().isJailed(p));
        host.command(mod, "bg jail review Duper");
        // Slot 13 releases the player with an empty inventory.
        click(mod, 13, ClickType.LEFT);
        assertFalse(plugin.jail().isJailed(p));
        assertTrue(p.getInventory().isEmpty());
        host.command(mod, "bg jail add Duper");
        settle(2);
        host.command(mod, "bg jail review Duper");
        // After re-jailing, a shift-click on the ban slot confirms it, and the flag details start
        // with "banned by" and the staff name.
        click(mod, 25, ClickType.SHIFT_LEFT);
        assertTrue(flag("JAIL-DECISION").details().startsWith("banned by Mod"));

        // By player name the evidence menu opens the newest case, E002, from the second jailing;
        // by id the lookup ignores case, so "e001" finds E001.
        host.command(mod, "bg evidence Duper");
        assertEquals("E002", ((JailMenus.EvidenceHolder) top(mod).getHolder()).id);
        host.command(mod, "bg evidence e001");
        assertEquals("E001", ((JailMenus.EvidenceHolder) top(mod).getHolder()).id);
    }

    @Test
    void newestEvidenceIsFoundOnDiskPastEFFF() throws Exception {
        // Ids after E count in hexadecimal, so FFF + 1 makes E1000 the id after EFFF, though
        // "E1000" sorts before "EFFF" as text.
        UUID u = host.join("Duper").getUniqueId();
        YamlConfiguration y = new YamlConfiguration();
        y.set("id", "EFFF");
        y.set("uuid", u.toString());
        // The host is stopped before the file is written so the next boot reads it from disk.
        host.stop();
        y.save(dir.resolve("plugins/BotchedGuard/evidence/EFFF.yml").toFile());
        plugin = (BotchedGuard) (host = Host.boot(dir)).plugin();
        // Sealing a new case after booting with EFFF on disk must give E1000.
        assertEquals("E1000", plugin.jail().vault().seal(host.join("Duper"), "0001", "TEST", "").id());
        host.stop();
        // A second boot starts with nothing cached, so the lookups below begin from disk.
        plugin = (BotchedGuard) (host = Host.boot(dir)).plugin();
        // an older case looked up by id and so cached does not hide the newer one on disk
        plugin.jail().vault().get("EFFF");
        // The newest case for the player is E1000, found by number rather than by text order.
        assertEquals("E1000", plugin.jail().vault().latestFor(u).id());
    }
}
