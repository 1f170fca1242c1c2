/*
 * Exercises the /bg command tree and the settings menu the way staff and ordinary players would
 * use them. The commands covered are help, permissions and tab completion; global and per-world
 * toggles saved to config.yml; reload; status; flag listing, teleport and inspection; violation
 * reset; and test flags. The run and click helpers fire a command or a click, advance one tick so
 * work left for the next tick completes, and return what the sender saw or whether the click was
 * cancelled. Menu slot numbers are fixed positions the tests rely on, so moving an item in the
 * menu breaks them.
 */
package com.ixvenix.guard.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.gui.SettingsMenu;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

/** The settings menu and the /bg commands. */
class MenuCommandsTest extends ServerTest {
    /**
     * Any error recorded on the host during the test fails it.
     */
    @AfterEach
    void noErrors() { assertTrue(host.errors().isEmpty(), () -> host.errors().toString()); }

    /** Runs the command line as the sender and returns what a player was told by it. */
    private String run(CommandSender s, String line) {
        // Player messages are cleared first and the console length noted, so only what this
        // command produced is returned. For a non-player sender, the console lines added after c
        // are returned instead.
        if (s instanceof StandInPlayer p) p.messages().clear();
        int c = host.console().size();
        host.command(s, line);
        // One tick lets replies and effects scheduled for the next tick arrive before they are
        // read.
        host.tick(1);
        return String.join("\n", s instanceof StandInPlayer p ? p.messages() : host.console().subList(c, host.console().size()));
    }

    /** Left-clicks a raw slot of the open window; returns whether the click was cancelled. */
    private boolean click(StandInPlayer p, int slot) {
        // Fires the click on whatever view is open. Raw slots from the top inventory's size upward
        // land in the player's own inventory, which the 27 + 9 click below relies on.
        InventoryClickEvent e = fire(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, slot,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));
        host.tick(1);
        return e.isCancelled();
    }

    private static String lore(Inventory inv, int slot) {
        // Joins the lore lines with | and strips colour codes so substrings can be matched. It
        // throws if the slot is empty or the item has no lore.
        return ChatColor.stripColor(String.join("|", inv.getItem(slot).getItemMeta().getLore()));
    }

    @Test
    void settingsMenuFlipsChecksAndKeepsItsItems() {
        StandInPlayer p = staff("Mod");
        // One dupe check is switched off globally before opening, so the main menu reports 11 of
        // 12 dupe switches on. The category at slot 15 starts with all 11 of its switches off.
        plugin.guardConfig().set(Setting.get("book-dupes"), null, false);
        run(p, "bg settings");
        Inventory main = p.getOpenInventory().getTopInventory();
        assertInstanceOf(SettingsMenu.Holder.class, main.getHolder());
        assertTrue(lore(main, 11).contains("11/12 switches on"), lore(main, 11));
        assertTrue(lore(main, 15).contains("0/11 switches on"));

        // A click in the menu is cancelled so no item can be taken. Slot 11 opens the 54-slot
        // Dupes page.
        assertTrue(click(p, 11));
        Inventory dupes = p.getOpenInventory().getTopInventory();
        assertEquals(54, dupes.getSize());
        Setting first = Setting.of(Category.DUPE).get(0);
        // Slot 0 holds the first dupe setting, which was on. Clicking it turns it off, writes
        // checks.<path> to config.yml on disk, records a SETTING-CHANGED flag and redraws the
        // item's lore.
        assertTrue(click(p, 0));
        assertFalse(plugin.guardConfig().enabledGlobal(first));
        File file = new File(plugin.getDataFolder(), "config.yml");
        assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("checks." + first.path()));
        assertTrue(flag("SETTING-CHANGED").details().startsWith(first.path() + " turned OFF"));
        assertTrue(lore(p.getOpenInventory().getTopInventory(), 0).contains("Status: OFF"));

        // Slot 47 turns all 12 dupe checks on and slot 51 turns them all off, logging one
        // category-wide SETTING-CHANGED flag. Keys of other categories in the file are left alone,
        // as tnt-spam stays true.
        click(p, 47);
        assertEquals(12, plugin.guardConfig().countEnabled(Category.DUPE));
        click(p, 51);
        assertEquals(0, plugin.guardConfig().countEnabled(Category.DUPE));
        assertTrue(flag("SETTING-CHANGED").details().startsWith("Dupes (all) turned OFF"));
        assertTrue(YamlConfiguration.loadConfiguration(file).getBoolean("checks.lag.tnt-spam"));
        // Slot 49 returns to the 27-slot main menu.
        click(p, 49);
        assertEquals(27, p.getOpenInventory().getTopInventory().getSize());
        // a click in the player's own inventory under the menu is blocked as well
        assertTrue(click(p, 27 + 9));
        // The main menu is still open, so the blocked click did not navigate anywhere.
        assertEquals(27, p.getOpenInventory().getTopInventory().getSize());
    }

    @Test
    void helpPermissionsAnswersAndTabCompletion() throws Exception {
        StandInPlayer mod = staff("Mod"), joe = host.join("Joe");
        CommandSender console = host.server().getConsoleSender();
        // Without botchedguard.inspect, Joe gets no command list from a bare /bg.
        assertFalse(run(joe, "bg").contains("/bg"));
        joe.addAttachment(plugin, "botchedguard.inspect", true);
        // With the inspect node, help lists only the subcommands it allows: status and violations,
        // but not reload or alerts.
        String help = run(joe, "bg help");
        assertTrue(help.contains("BotchedGuard v1.0.0") && help.contains("/bg status") && help.contains("/bg violations"), help);
        assertFalse(help.contains("/bg reload") || help.contains("/bg alerts"), help);
        assertTrue(run(mod, "bg help").contains("/bg reload"));
        // a gradient stop that is no hex colour is passed over, and the message still goes out
        File msgs = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(msgs);
        // #ff00zz is not a valid hex colour. The reload that follows must come before Joe's
        // attempt so the edited text is the one sent.
        y.set("no-permission", "<gradient:#ff00zz:#00ff00>You don't have permission to do that.");
        y.save(msgs);
        run(mod, "bg reload");
        assertTrue(run(joe, "bg reload").contains("You don't have permission to do that."));
        // The menu and inspect need a player, so the console gets the player-only answer instead.
        assertTrue(run(console, "bg settings").contains("Only players can do that."));
        assertTrue(run(console, "bg inspect").contains("Only players can do that."));
        assertTrue(run(mod, "bg fly").contains("Unknown subcommand."));

        var bg = host.server().getPluginCommand("bg");
        List<String> joeSubs = bg.tabComplete(joe, "bg", new String[]{""});
        assertTrue(joeSubs.containsAll(List.of("status", "flags", "help")) && !joeSubs.contains("reload"), joeSubs::toString);
        // The first argument is matched by prefix, and the expected order is toggle, tp, test.
        assertEquals(List.of("toggle", "tp", "test"), bg.tabComplete(mod, "bg", new String[]{"t"}));
        // Setting names complete against category.setting paths without regard to case, so
        // DUPES.BO gives dupes.book-dupes.
        assertEquals(List.of("dupes.book-dupes"), bg.tabComplete(mod, "bg", new String[]{"toggle", "DUPES.BO"}));
        // The third argument offers on and off whatever the setting name, and the fourth completes
        // loaded world names.
        assertEquals(List.of("on", "off"), bg.tabComplete(mod, "bg", new String[]{"toggle", "x", "o"}));
        assertEquals(List.of("world_nether"), bg.tabComplete(mod, "bg", new String[]{"toggle", "x", "on", "world_n"}));
        // Online player names complete without regard to case: j gives Joe.
        assertEquals(List.of("Joe"), bg.tabComplete(mod, "bg", new String[]{"reset", "j"}));
    }

    @Test
    void toggleAndStaffCommands() {
        StandInPlayer mod = staff("Mod"), alice = host.join("Alice");
        mod.addAttachment(plugin, "botchedguard.medium.spam-bypass", true);
        Setting book = Setting.get("book-dupes"), roof = Setting.get("nether-roof");
        // A toggle with no world changes the global switch and records the moderator as the player
        // on the SETTING-CHANGED flag.
        assertTrue(run(mod, "bg toggle book-dupes off").contains("dupes.book-dupes is now OFF (global)."));
        assertFalse(plugin.guardConfig().enabledGlobal(book));
        assertEquals(mod.getName(), flag("SETTING-CHANGED").playerName());
        // Without on or off, the toggle flips the current state, here back to ON.
        assertTrue(run(mod, "bg toggle book-dupes").contains("is now ON"));
        // A world argument sets an override for that world only; the overworld still follows the
        // global ON.
        assertTrue(run(mod, "bg toggle nether-roof off world_nether").contains("is now OFF (world world_nether)"));
        assertFalse(plugin.guardConfig().enabled(roof, Bukkit.getWorld("world_nether")));
        assertTrue(plugin.guardConfig().enabled(roof, Bukkit.getWorld("world")));
        assertTrue(run(mod, "bg toggle nosuch off").contains("No setting called nosuch"));
        assertTrue(run(mod, "bg toggle book-dupes on atlantis").contains("No loaded world called atlantis"));

        // tnt-spam is turned off directly in config.yml and saved, so the reload must read it
        // back. The nether-roof world override set above survives the reload.
        plugin.getConfig().set("checks.lag.tnt-spam", false);
        plugin.saveConfig();
        assertTrue(run(mod, "bg reload").contains("config.yml and messages.yml reloaded."));
        assertFalse(plugin.guardConfig().enabled(roof, Bukkit.getWorld("world_nether")));
        // default removes the world override, so the world follows the global switch again.
        assertTrue(run(mod, "bg toggle nether-roof default world_nether").contains("uses global"));
        assertTrue(plugin.guardConfig().enabled(roof, Bukkit.getWorld("world_nether")));
        String status = run(mod, "bg status");
        // With tnt-spam off, 14 of the 15 lag checks are on.
        assertTrue(status.contains("Lag Machines: 14/15 on") && status.contains("Checks running"), status);

        // The flag goes straight through the flag manager, at 500, 70, 500. That is outside the
        // 16-block inspect range until the moderator teleports there.
        Flag f = plugin.flags().submit(Detection.of(Setting.get("item-frame-dupes")).player(alice)
                .at(new Location(Bukkit.getWorld("world"), 500, 70, 500)).points(3).details("frame"));
        assertTrue(run(mod, "bg flags Alice").contains("Flags (1):\n#" + f.id()));
        assertTrue(run(mod, "bg flags Nobody").contains("Never seen a player called Nobody"));
        assertFalse(run(mod, "bg inspect 16").contains("ITEM-FRAME-DUPES"));
        assertTrue(run(mod, "bg tp " + f.id()).contains("Teleported to #" + f.id()));
        // The teleport lands on the block centre: x and z gain 0.5 and y is unchanged.
        assertEquals(List.of(500.5, 70.0, 500.5), List.of(mod.getLocation().getX(), mod.getLocation().getY(), mod.getLocation().getZ()));
        String near = run(mod, "bg inspect 16");
        assertTrue(near.contains("ITEM-FRAME-DUPES Alice"), near);
        assertTrue(run(mod, "bg info ZZZZ").contains("No flag #ZZZZ"));

        // 3 points in Dupes is shown with level NONE.
        assertTrue(run(mod, "bg violations Alice").contains("Alice: Dupes: 3 (NONE)"));
        assertTrue(run(mod, "bg reset Alice").contains("Violation points of Alice cleared."));
        assertTrue(run(mod, "bg violations Alice").contains("Alice has no violation points."));

        // test refuses a check that is off where the sender is; tnt-spam has been off since the
        // reload.
        assertTrue(run(mod, "bg test tnt-spam").contains("lag.tnt-spam is off here"));
        // The test flag is created for Alice and marked as a test, yet it adds no points: her
        // points, cleared by the reset, stay empty.
        String made = run(mod, "bg test item-frame-dupes Alice");
        Flag t = flag("ITEM-FRAME-DUPES");
        assertTrue(made.contains("Test flag #" + t.id() + " created") && t.test() && t.playerName().equals("Alice"), made);
        assertTrue(plugin.flags().violations().all(alice.getUniqueId()).isEmpty());
    }
}
