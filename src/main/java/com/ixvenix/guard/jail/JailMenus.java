/*
 * Builds the two chest menus that staff use on a jailed player and turns their clicks into jail
 * actions. openReview draws a 27-slot case screen for one record. openEvidence draws a 54-slot
 * page of a stored evidence case, whose bottom row switches pages or goes back to review. Each
 * menu carries its own holder, which the listeners use to recognise it: every click and drag on
 * the window is cancelled, and so is every item move into or out of an evidence page. A click in
 * the top inventory is handed to review or evidence in a scheduled task. These re-read the record
 * or evidence by the id kept in the holder.
 */
package com.ixvenix.guard.jail;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Items;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.util.Durations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The jail UI.
 *
 * The review screen shows the case at the top and the decisions below it.
 * The evidence pages are strictly read only: cancelled clicks, cancelled drags,
 * cancelled moves and a fresh clone of the stored items each time. Nothing can
 * be taken out, moved in, or duplicated.
 */
public final class JailMenus implements Listener {

    /* review grid (3 rows): case file at the top, decisions below it */
    private static final int HEAD = 4;
    /**
     * Slots 10-16 are the middle row of decision buttons, 19-25 the bottom row, and 4 is the
     * centre of the top row; they are raw slots, matched against event.getRawSlot in review.
     */
    private static final int EVIDENCE = 10;
    private static final int RELEASE = 11;
    private static final int WIPE = 12;
    private static final int RESET = 13;
    private static final int WARN1 = 14, WARN2 = 15, WARN3 = 16;
    private static final int TP = 19;
    private static final int CUSTOM = 21;
    private static final int CLOSE = 22;
    private static final int BAN = 25;

    /* evidence grid (6 rows): page buttons, case info and back on the bottom row */
    private static final int V_INV = 45, V_END = 47, V_DUPED = 49, V_INFO = 51, V_BACK = 53;

    private final BotchedGuard plugin;
    private final JailManager jail;

    public JailMenus(BotchedGuard plugin, JailManager jail) {
        this.plugin = plugin;
        this.jail = jail;
    }

    /**
     * Falls back to the three defaults unless at least three entries are configured, and only the
     * first three are ever read. For example, ["5m", "15m"] has size 2, so the buttons become 10m,
     * 30m and 1h.
     */
    private List<String> warnTimes() {
        List<String> w = plugin.getConfig().getStringList("jail.warning-times");
        return w.size() >= 3 ? w : J.list("10m", "30m", "1h");
    }

    /* ================================== review ================================= */

    public void openReview(Player staff, JailRecord r) {
        // The holder must exist before createInventory takes it, and the inventory is stored back
        // so that getInventory returns this window.
        ReviewHolder holder = new ReviewHolder(r.uuid);
        Inventory inv = Bukkit.createInventory(holder, 27, Items.title("<dark_gray>Dupe Review: " + r.name));
        holder.inv = inv;
        // Every slot starts as a filler pane; the buttons below overwrite their slots, and an
        // unset slot such as CUSTOM without a command keeps the pane.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, pane());
        }

        ItemStack head = M.icon("PLAYER_HEAD");
        Items.skullOwner(head, Bukkit.getOfflinePlayer(r.uuid));
        // The countOffline setting is passed to left, so the remaining time shown follows that
        // setting.
        boolean off = jail.countOffline();
        // The status is chosen in order: a pending record wins over a timed one, and a record that
        // is neither is shown as held for review.
        inv.setItem(HEAD, decorate(head, "<red><bold>" + r.name, J.list(
                "<gray>UUID: <white>" + r.uuid,
                "<gray>Why: <white>" + cut(r.reason, 60),
                "<gray>Flag: <white>#" + r.flagId + " <gray>by <white>" + r.jailedBy,
                "<gray>Jailed: <white>" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.since)),
                "<gray>Status: " + (r.pending ? "<yellow>jailed while offline, goes in on join"
                        : r.timed ? "<yellow>timed, " + Durations.words(r.left(off)) + " left"
                        : "<red>held for review"),
                "<gray>Online: " + (Bukkit.getPlayer(r.uuid) != null ? "<green>yes" : "<red>no"))));

        inv.setItem(EVIDENCE, item(M.CHEST, "<gold>Evidence Vault" + (r.evidenceId != null ? " " + r.evidenceId : ""),
                J.list("<gray>Sealed copy of their inventory,", "<gray>ender chest and the duped items.", "",
                        "<yellow>Click to look (read only)")));
        inv.setItem(RELEASE, item(M.icon("LIME_DYE"), "<green>Release (false alarm)",
                J.list("<gray>Let them out with everything", "<gray>they have now.")));
        inv.setItem(WIPE, item(M.icon("ORANGE_DYE"), "<gold>Wipe duped items + release",
                J.list("<gray>Removes every item of the duped", "<gray>types (inventory, ender chest,", "<gray>shulkers), then lets them out.")));
        inv.setItem(RESET, item(M.LAVA_BUCKET, "<red>Full reset + release",
                J.list("<gray>Clears inventory AND ender chest,", "<gray>then lets them out.")));

        List<String> w = warnTimes();
        int[] ws = {WARN1, WARN2, WARN3};
        // If an entry does not parse, its raw text becomes the label; clicking that button then
        // does nothing, because review parses the same entry again and returns on null.
        for (int i = 0; i < 3; i++) {
            Long ms = Durations.parse(w.get(i));
            String words = ms == null ? w.get(i) : Durations.words(ms);
            inv.setItem(ws[i], item(M.CLOCK, "<yellow>Warning + " + words + " jail", J.list(
                    "<gray>Keeps them in the cell with a", "<gray>countdown over their head.", "<gray>Released automatically at 0.")));
        }
        inv.setItem(TP, item(M.ENDER_PEARL, "<aqua>Teleport to the cell", J.list("<gray>Go talk to them.")));

        // The button is only placed when a non-blank command is configured; review checks the same
        // setting again before acting.
        String custom = plugin.getConfig().getString("jail.custom-command", "");
        if (custom != null && !J.blank(custom)) {
            inv.setItem(CUSTOM, item(M.COMMAND_BLOCK, "<light_purple>Custom punishment",
                    J.list("<gray>Runs: <white>" + cut(custom, 40), "<gray>then releases them.")));
        }
        inv.setItem(CLOSE, item(M.ARROW, "<gray>Close", J.list()));

        // The ban button is always shown, even with no jail.ban-command set, in which case cut
        // turns the default "" into an empty line.
        inv.setItem(BAN, item(M.BARRIER, "<dark_red><bold>Ban", J.list(
                "<gray>Runs: <white>" + cut(plugin.getConfig().getString("jail.ban-command", ""), 40),
                "<gray>Works with LiteBans, AdvancedBan,", "<gray>Essentials or vanilla /ban.", "",
                "<red>Shift-click to confirm")));
        staff.openInventory(inv);
    }

    /* ================================= evidence ================================ */

    /** Pages: 0 = their inventory, 1 = ender chest, 2 = the duped copies. */
    public void openEvidence(Player staff, EvidenceVault.Evidence e, int page) {
        // page indexes names directly, so a page outside 0-2 throws instead of opening a window.
        EvidenceHolder holder = new EvidenceHolder(e.id(), page);
        String[] names = {"Inventory", "Ender Chest", "Duped Copies"};
        Inventory inv = Bukkit.createInventory(holder, 54,
                Items.title("<dark_gray>Evidence " + e.id() + " - " + names[page]));
        holder.inv = inv;

        ItemStack[] src = page == 0 ? e.inventory() : page == 1 ? e.ender() : e.duped();
        // Only the first 45 stored slots fit above the button row; anything past index 44 is not
        // shown. Each item is cloned, so nothing done to the window reaches the stored arrays.
        for (int i = 0; i < src.length && i < 45; i++) {
            if (src[i] != null) {
                inv.setItem(i, src[i].clone());
            }
        }
        // The bottom row is filled with panes first; the five buttons then overwrite slots 45, 47,
        // 49, 51 and 53.
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, pane());
        }
        // The button for the page being shown becomes a lime pane, which marks the current page;
        // the others show their own icon.
        inv.setItem(V_INV, item(page == 0 ? M.icon("LIME_STAINED_GLASS_PANE") : new ItemStack(M.CHEST),
                "<white>Inventory", J.list("<gray>Slots 0-8 hotbar, 36-39 armor,", "<gray>40 offhand, 41 cursor")));
        inv.setItem(V_END, item(page == 1 ? M.icon("LIME_STAINED_GLASS_PANE") : new ItemStack(M.ENDER_CHEST),
                "<white>Ender Chest", J.list()));
        inv.setItem(V_DUPED, item(page == 2 ? M.icon("LIME_STAINED_GLASS_PANE") : new ItemStack(M.TNT),
                "<red>Duped Copies (removed)", J.list("<gray>" + cut(EvidenceVault.summary(e.duped()), 50))));
        inv.setItem(V_INFO, item(M.PAPER, "<gold>Case " + e.id(), J.list(
                "<gray>Player: <white>" + e.name(),
                "<gray>UUID: <white>" + e.uuid(),
                "<gray>Check: <white>" + e.check() + " <gray>flag <white>#" + e.flagId(),
                "<gray>Where: <white>" + e.where(),
                "<gray>When: <white>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(e.time())),
                "<gray>What: <white>" + cut(e.details(), 60),
                "", "<dark_gray>Read only. Nothing can be taken.")));
        // Back only appears while the player is still jailed. Otherwise slot 53 keeps its pane,
        // and evidence finds no record there.
        if (jail.isJailed(e.uuid())) {
            inv.setItem(V_BACK, item(M.ARROW, "<yellow>Back to review", J.list()));
        }
        staff.openInventory(inv);
    }

    /* =================================== input ================================= */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        // Both menus are told apart from any other inventory only by the holder type of the top
        // inventory.
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof ReviewHolder) && !(holder instanceof EvidenceHolder)) {
            return;
        }
        /* Lock the whole window in both directions, so staff can't shift-click
           their own items into the case either. */
        event.setCancelled(true);
        // The cancel above has already happened, so non-player clickers are blocked too, just not
        // acted on.
        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }
        // Clicks in the staff member's own inventory stay cancelled but trigger nothing, which
        // keeps the raw slot inside the menu's range.
        if (event.getClickedInventory() == null || event.getClickedInventory() != top) {
            return;
        }
        // The slot and holder are captured here because the action runs later, in a task scheduled
        // through Sched for the clicking player, which opens and closes inventories outside the
        // click event itself.
        int slot = event.getRawSlot();
        Sched.of(p).run(plugin, t -> {
            if (holder instanceof ReviewHolder r) {
                review(p, r, slot, event.isShiftClick());
            } else {
                evidence(p, (EvidenceHolder) holder, slot);
            }
        }, null);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        // A drag touching either menu is cancelled whole, even if some of its slots are in the
        // bottom inventory.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof ReviewHolder || holder instanceof EvidenceHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(InventoryMoveItemEvent event) {
        // Only evidence pages are checked here; the source or destination being one is enough to
        // cancel the move.
        if (event.getSource().getHolder() instanceof EvidenceHolder
                || event.getDestination().getHolder() instanceof EvidenceHolder) {
            event.setCancelled(true);
        }
    }

    private void review(Player p, ReviewHolder h, int slot, boolean shift) {
        // The record is looked up again because the player may have been released after the menu
        // opened; in that case the window closes with a not-jailed message.
        JailRecord r = jail.record(h.target);
        if (r == null) {
            p.closeInventory();
            plugin.messages().send(p, "jail.not-jailed", Messages.ph("player", "that player"));
            return;
        }
        String who = p.getName();
        switch (slot) {
            case EVIDENCE -> {
                if (!p.hasPermission("botchedguard.evidence")) {
                    plugin.messages().send(p, "no-permission");
                    return;
                }
                // A record without an evidence id and an id the vault no longer has give the same
                // no-evidence message.
                EvidenceVault.Evidence e = r.evidenceId == null ? null : jail.vault().get(r.evidenceId);
                if (e == null) {
                    plugin.messages().send(p, "jail.no-evidence");
                    return;
                }
                openEvidence(p, e, 0);
            }
            case RELEASE -> decide(p, r, JailManager.Decision.RELEASE, "botchedguard.jail.release");
            case WIPE -> decide(p, r, JailManager.Decision.WIPE_DUPED, "botchedguard.jail.release");
            case RESET -> decide(p, r, JailManager.Decision.FULL_RESET, "botchedguard.jail.release");
            case WARN1, WARN2, WARN3 -> {
                if (!p.hasPermission("botchedguard.jail.time")) {
                    plugin.messages().send(p, "no-permission");
                    return;
                }
                // Maps the clicked slot to its config index: WARN1 to 0, WARN2 to 1 and WARN3 to
                // 2.
                Long ms = Durations.parse(warnTimes().get(slot == WARN1 ? 0 : slot == WARN2 ? 1 : 2));
                // An unparseable or non-positive time leaves the menu open and does nothing.
                if (ms == null || ms <= 0) {
                    return;
                }
                jail.warn(r.uuid, ms, who);
                p.closeInventory();
                plugin.messages().send(p, "jail.staff-warned", Messages.ph("player", r.name),
                        Messages.ph("time", Durations.words(ms)));
            }
            case TP -> {
                // When the cell has no centre, nothing happens and the menu stays open.
                Location loc = jail.cell().center();
                if (loc != null) {
                    p.closeInventory();
                    Sched.teleport(p, loc.clone().add(0, 0, 0));
                }
            }
            // The custom punishment needs the ban permission, not the release one.
            // Without jail.custom-command the slot holds a filler pane and does nothing.
            case CUSTOM -> {
                if (!J.blank(plugin.getConfig().getString("jail.custom-command", "")))
                    decide(p, r, JailManager.Decision.CUSTOM, "botchedguard.jail.ban");
            }
            case CLOSE -> p.closeInventory();
            case BAN -> {
                // A plain click only sends the confirm message and leaves the menu open; only a
                // shift-click bans.
                if (!shift) {
                    plugin.messages().send(p, "jail.ban-confirm");
                    return;
                }
                decide(p, r, JailManager.Decision.BAN, "botchedguard.jail.ban");
            }
        }
    }

    /**
     * Every release, wipe, reset, custom and ban choice goes through here. The permission is
     * checked before anything closes, so a refused click leaves the menu open.
     */
    private void decide(Player p, JailRecord r, JailManager.Decision d, String perm) {
        if (!p.hasPermission(perm)) {
            plugin.messages().send(p, "no-permission");
            return;
        }
        p.closeInventory();
        /* only report the decision when the release went through */
        if (jail.release(r.uuid, p.getName(), d, null)) {
            // The decision is shown in words, e.g. WIPE_DUPED becomes "wipe duped".
            plugin.messages().send(p, "jail.staff-decided", Messages.ph("player", r.name),
                    Messages.ph("decision", d.name().toLowerCase().replace('_', ' ')));
        }
    }

    private void evidence(Player p, EvidenceHolder h, int slot) {
        // The case is fetched by the id in the holder on each click; if the vault no longer has
        // it, the window just closes.
        EvidenceVault.Evidence e = jail.vault().get(h.id);
        if (e == null) {
            p.closeInventory();
            return;
        }
        // Clicking the tab of the current page reopens that same page; any other slot does
        // nothing.
        switch (slot) {
            case V_INV -> openEvidence(p, e, 0);
            case V_END -> openEvidence(p, e, 1);
            case V_DUPED -> openEvidence(p, e, 2);
            case V_BACK -> {
                JailRecord r = jail.record(e.uuid());
                // If the player was released since the page opened, back does nothing.
                if (r != null) {
                    openReview(p, r);
                }
            }
        }
    }

    /* ================================== helpers ================================ */

    private static String cut(String s, int n) {
        // Null becomes an empty line, so callers can pass config values or record fields directly.
        if (s == null) {
            return "";
        }
        s = s.replace("<", "\u2039"); // show raw markup as text, never colour a lore line
        // The limit counts characters after the replacement, e.g. cut("abcdef", 3) gives "abc...".
        return s.length() > n ? s.substring(0, n) + "..." : s;
    }

    private static ItemStack pane() {
        return Items.pane();
    }

    private static ItemStack item(Material m, String name, List<String> lore) {
        // A null material falls back to paper, so a button always has an item.
        return decorate(new ItemStack(m == null ? Material.PAPER : m), name, lore);
    }

    private static ItemStack item(ItemStack base, String name, List<String> lore) {
        return decorate(base, name, lore);
    }

    private static ItemStack decorate(ItemStack stack, String name, List<String> lore) {
        return Items.make(stack, name, lore);
    }

    /**
     * Holds only the target UUID; review turns it back into a record on every click.
     */
    public static final class ReviewHolder implements InventoryHolder {
        final UUID target;
        Inventory inv;

        ReviewHolder(UUID target) {
            this.target = target;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /**
     * Keeps the evidence id and page; evidence looks the case up again on each click.
     */
    public static final class EvidenceHolder implements InventoryHolder {
        final String id;
        final int page;
        Inventory inv;

        EvidenceHolder(String id, int page) {
            this.id = id;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }
}
