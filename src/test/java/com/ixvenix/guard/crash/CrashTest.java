/*
 * Covers the crash-protection checks end to end. Each section fires the Bukkit event or the raw
 * network frame a check listens for, then asserts the outcome. The checks are oversized item data,
 * per-chunk item budgets, packet rate and size limits, custom payload channels, creative item
 * cleaning, resource pack scanning, end gateway teleports and dispensers at the world's height
 * limits, along with the staff commands tied to them. Player connections are netty
 * EmbeddedChannels: frames written inbound pass through the plugin's handlers, and what can be
 * read back inbound is what reached the game. Taken items go to a quarantine store with ids such
 * as Q001, and tests wait for async work before reading it.
 */
package com.ixvenix.guard.crash;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.destroystokyo.paper.event.entity.EntityTeleportEndGatewayEvent;
import com.destroystokyo.paper.event.player.PlayerTeleportEndGatewayEvent;
import com.ixvenix.guard.ServerTest;
import com.ixvenix.guard.crash.pack.PackScanner;
import com.sun.net.httpserver.HttpServer;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.block.sign.Side;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.world.StandInPlayer;

class CrashTest extends ServerTest {
    /**
     * The fixed seed keeps generated books the same on every run. Because the generator is shared,
     * the letters depend on the order in which books are made, but the page lengths do not.
     */
    private static final Random RND = new Random(7);
    /**
     * Set only by serve() and stopped after each test, which releases its port.
     */
    private HttpServer http;

    @AfterEach
    void stopHttp() { if (http != null) http.stop(0); }

    /** A writable book of n pages of c random letters (so it stays large when gzipped). */
    private static ItemStack book(int n, int c) {
        ItemStack b = new ItemStack(Material.WRITABLE_BOOK);
        BookMeta m = (BookMeta) b.getItemMeta();
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            char[] a = new char[c];
            // 'a' plus a value from 0 to 25 gives only lowercase letters.
            for (int j = 0; j < c; j++) a[j] = (char) ('a' + RND.nextInt(26));
            pages.add(new String(a));
        }
        m.setPages(pages);
        b.setItemMeta(m);
        return b;
    }

    /** 1.2 MB of item data: over max-item-bytes. */
    private static ItemStack big() { return book(20, 60_000); }

    /** 100 KB of item data: heavy, not oversized. */
    private static ItemStack heavy() { return book(2, 50_000); }

    /**
     * Reaches through the player's handle to the netty channel that tests write frames into.
     */
    private static EmbeddedChannel ch(StandInPlayer p) { return p.getHandle().connection.connection.channel; }

    /** Counts (and takes) the packets that reached the game's handler. */
    private static int passed(EmbeddedChannel ch) {
        int n = 0;
        while (ch.readInbound() != null) n++;
        return n;
    }

    private static int quarantined(StandInPlayer p) {
        // Counts the quarantine notices the player has received; the oversized test expects one
        // more each time an item is taken.
        return (int) p.messages().stream().filter(m -> m.contains("was taken away and saved as Q")).count();
    }

    // ---- 1. oversized-nbt ----

    @Test
    void oversizedItemsAreTakenAndHeavyOnesRefused() {
        StandInPlayer p = host.join("Bob");
        ItemStack big = big();
        p.getInventory().setItem(0, big);
        // Raw slot 36 in the player's own view is hotbar slot 0, where the oversized book sits.
        // The click is cancelled and the item is taken.
        InventoryClickEvent click = fire(new InventoryClickEvent(p.getOpenInventory(), SlotType.QUICKBAR, 36, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertTrue(click.isCancelled());
        assertNull(p.getInventory().getItem(0));
        assertEquals(1, quarantined(p));
        // an item frame takes the held item
        p.getInventory().setItem(0, big);
        // The frame is spawned at the player's feet, with the book back in the main hand after the
        // click took it.
        Entity frame = p.getWorld().spawnEntity(p.getLocation(), EntityType.ITEM_FRAME);
        assertTrue(fire(new PlayerInteractEntityEvent(p, frame)).isCancelled());
        assertNull(p.getInventory().getItem(0));
        assertEquals(2, quarantined(p));
        // a hopper may not move it
        assertTrue(fire(new InventoryMoveItemEvent(Bukkit.createInventory(null, 27, "a"), big, Bukkit.createInventory(null, 27, "b"), true)).isCancelled());
        // ten 100 KB books fill the inventory's 1 MB: one more is refused
        for (int i = 0; i < 10; i++) p.getInventory().setItem(i + 1, heavy());
        // Slots 1 to 10 hold ten 100 KB books, which is the 1 MB; slot 0 is empty after being
        // taken. Placing an eleventh from the cursor into raw slot 20 is refused and the player
        // told, but nothing is quarantined: the store still holds only the two taken items.
        p.setItemOnCursor(heavy());
        assertTrue(fire(new InventoryClickEvent(p.getOpenInventory(), SlotType.CONTAINER, 20, ClickType.LEFT, InventoryAction.PLACE_ALL)).isCancelled());
        assertTrue(told(p, "holds too much item data"));
        host.awaitAsync();
        assertEquals(2, plugin.crash().quarantine().ids(10).size());
        assertNotNull(flag("OVERSIZED-NBT"));
    }

    @Test
    void overFullInventoryIsTrimmedOnJoin() {
        StandInPlayer p = host.join("Hal");
        // Twelve 100 KB books, about 1.2 MB, stay in Hal's inventory across the rejoin. On join
        // the total is cut to at most 1 << 20 bytes, and the notice naming Q001 is expected only
        // after 41 ticks.
        for (int i = 0; i < 12; i++) p.getInventory().setItem(i, heavy());
        host.quit(p, null);
        p = host.join("Hal");
        assertTrue(OversizedNbtCheck.total(p.getInventory()) <= 1 << 20);
        host.tick(41);
        assertTrue(told(p, "oversized item(s) were taken from you and saved as Q001"), p.messages()::toString);
    }

    // ---- 1 and 9: saved player file rescue, /bg quarantine ----

    @Test
    void savedPlayerFileIsTrimmedBeforeLoginAndGivenBack() throws Exception {
        // nameUUIDFromBytes of "OfflinePlayer:" plus the name is the id an offline-mode server
        // gives that player. The file therefore belongs to the Eve who joins below.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Eve".getBytes(StandardCharsets.UTF_8));
        ItemStack big = big();
        // The big item's own NBT, read from its serialized bytes. Its DataVersion is removed
        // because the file carries one at the root, and Slot places the entry.
        Map<String, Object> item = Nbt.readGz(new ByteArrayInputStream(big.serializeAsBytes())).tag;
        item.remove("DataVersion");
        item.put("Slot", (byte) 0);
        Nbt.ListTag inv = new Nbt.ListTag();
        inv.add(item);
        // A single stone in slot 1, which must survive the trim.
        inv.add(new LinkedHashMap<>(Map.of("Slot", (byte) 1, "id", "minecraft:stone", "count", 1)));
        Path f = dir.resolve("world/playerdata/" + id + ".dat");
        Files.createDirectories(f.getParent());
        try (OutputStream out = Files.newOutputStream(f)) {
            // Writes a gzipped player file with an empty root name, holding only DataVersion and
            // Inventory.
            Nbt.writeGz(out, "", new LinkedHashMap<>(Map.of("DataVersion", 4556, "Inventory", inv)));
        }
        // Joining is expected to rewrite the file before login, leaving only the stone in
        // Inventory, while the big item goes to quarantine under the first id q.
        StandInPlayer eve = staff("Eve");
        assertEquals(1, ((List<?>) Nbt.readGz(Files.newInputStream(f)).tag.get("Inventory")).size());
        String q = plugin.crash().quarantine().ids(1).get(0);

        // Runs list, info and a give without confirm. The give only prints the confirm command, so
        // the item is not yet in the inventory.
        host.command(eve, "bg quarantine list");
        host.command(eve, "bg quarantine info " + q);
        host.command(eve, "bg quarantine give " + q);
        host.awaitAsync();
        assertTrue(told(eve, q + " ") && told(eve, "Where: saved player file") && told(eve, "give " + q + " confirm"), eve.messages()::toString);
        assertFalse(Arrays.stream(eve.getInventory().getContents()).anyMatch(big::isSimilar));
        // With confirm, the item comes back after the async work and one tick. isSimilar compares
        // type and meta but ignores the amount.
        host.command(eve, "bg quarantine give " + q + " confirm");
        host.awaitAsync();
        host.tick(1);
        assertTrue(told(eve, "Gave you 1 item stack(s) from " + q));
        assertTrue(Arrays.stream(eve.getInventory().getContents()).anyMatch(big::isSimilar));
    }

    // ---- 2 and 11. chunk-ban, /bg chunk ----

    /** Eleven frames holding 100 KB books, filled behind the gates: 1.1 MB sent, over the 1 MB budget. */
    private Entity fillChunk(StandInPlayer p) {
        // All frames are in the player's chunk, 11 × 100 KB = 1.1 MB. The empty twelfth frame is
        // returned as the target for the refused placement.
        for (int i = 0; i < 11; i++) ((ItemFrame) p.getWorld().spawnEntity(p.getLocation(), EntityType.ITEM_FRAME)).setItem(heavy());
        return p.getWorld().spawnEntity(p.getLocation(), EntityType.ITEM_FRAME);
    }

    @Test
    void fullChunkRefusesItemsAndIsCleanedOnLoad() {
        StandInPlayer p = host.join("Cid");
        Entity empty = fillChunk(p);
        p.getInventory().setItemInMainHand(heavy());
        // Putting another heavy book into the empty frame would add to a chunk already over
        // budget, so it is refused.
        assertTrue(fire(new PlayerInteractEntityEvent(p, empty)).isCancelled());
        // Sign text counts against the same chunk budget, so a 90-character line is refused too.
        String[] lines = {"x".repeat(90), "", "", ""};
        Block sign = p.getLocation().getBlock();
        assertTrue(fire(new SignChangeEvent(sign, p, lines, Side.FRONT)).isCancelled());
        assertTrue(told(p, "This chunk holds too much item data"));

        // A chunk load triggers cleanup. Three ticks later, what the chunk sends must be at most
        // 0.8 × 1,048,576 = 838,860.8 bytes, and one quarantine entry holds what was taken.
        fire(new ChunkLoadEvent(p.getLocation().getChunk(), false));
        host.tick(3);
        ChunkBanCheck.Budget b = plugin.crash().chunkBan().measure(p.getLocation().getChunk());
        assertTrue(b.sent() <= 0.8 * (1 << 20), b::toString);
        host.awaitAsync();
        assertEquals(1, plugin.crash().quarantine().ids(10).size());
    }

    @Test
    void chunkCommandReportsAndCleans() {
        StandInPlayer p = staff("Cy");
        fillChunk(p);
        host.command(p, "bg chunk");
        host.tick(1);
        // The report's sent figure is expected to begin with 1.0 for the 1.1 MB of books.
        assertTrue(told(p, "sent 1.0"), p.messages()::toString);
        host.command(p, "bg chunk clean");
        host.tick(1);
        // Cleaning takes three items into a single entry, Q001, and the store then holds exactly
        // those three.
        assertTrue(told(p, "cleaned 3 items into Q001"), p.messages()::toString);
        host.awaitAsync();
        assertEquals(3, plugin.crash().quarantine().items("Q001").length);
    }

    // ---- 3. packet-limits ----

    @Test
    void packetLimitsDropFlagAndKick() {
        StandInPlayer a = host.join("Amy");
        // Twenty edit-book frames in one burst: some are dropped before the game's handler, and
        // the flag names the packet type. Dropping alone does not kick.
        for (int i = 0; i < 20; i++) ch(a).writeInbound(Connection.frame(ServerboundEditBookPacket.ID, 0, 1, "page", false));
        assertTrue(passed(ch(a)) < 20);
        assertTrue(flag("PACKET-LIMITS").details().contains("spamming ServerboundEditBookPacket"));
        host.tick(1);
        assertTrue(a.isOnline());
        // with no per-type limit on swings, the packet rate is what kicks
        config("limits.crash.packet-limits.per-packet-limits.ServerboundSwingPacket", 0);
        // 2600 swings in one tick go past the packets-per-second limit, and the flag names that
        // limit.
        for (int i = 0; i < 2600; i++) ch(a).writeInbound(Connection.frame(ServerboundSwingPacket.ID, 0));
        host.tick(1);
        assertFalse(a.isOnline());
        assertTrue(flag("PACKET-LIMITS").details().contains("packets/s"));

        StandInPlayer b = host.join("Ben");
        // A single 1.2 MB payload frame never reaches the game, and its sender is kicked.
        ch(b).writeInbound(Connection.frame(1, "x:y", new byte[1_200_000]));
        assertEquals(0, passed(ch(b)));
        host.tick(1);
        assertFalse(b.isOnline());

        StandInPlayer c = host.join("Cal");
        // Six 1 MB frames, each smaller than Ben's 1.2 MB one, still total 6 MB at once. They
        // break the bytes-per-second limit taken over five seconds.
        for (int i = 0; i < 6; i++) ch(c).writeInbound(Connection.frame(1, "x:y", new byte[1_000_000]));
        host.tick(1);
        assertFalse(c.isOnline());
        assertTrue(flag("PACKET-LIMITS").details().contains("B/s over 5s"));
    }

    // ---- 4. custom-payload ----

    @Test
    void customPayloadsAreDroppedAndChannelFloodsKicked() {
        // The channel is listed in mixed case, but the bad:chan frame below is still dropped, so
        // names match without regard to case.
        config("limits.crash.custom-payload.blocked-channels", List.of("Bad:Chan"));
        StandInPlayer p = host.join("Gil");
        EmbeddedChannel ch = ch(p);
        // A small payload on an ordinary channel passes.
        ch.writeInbound(Connection.frame(1, "x:y", new byte[10]));
        assertEquals(1, passed(ch));
        // All three are dropped: a 40,000-byte payload, a blocked channel, and MC|BEdit while no
        // writable book is held.
        ch.writeInbound(Connection.frame(1, "x:y", new byte[40_000]));
        ch.writeInbound(Connection.frame(1, "bad:chan", new byte[1]));
        ch.writeInbound(Connection.frame(1, "MC|BEdit", new byte[1]));
        assertEquals(0, passed(ch));
        p.getInventory().setItemInMainHand(new ItemStack(Material.WRITABLE_BOOK));
        // With a writable book in the main hand, the same MC|BEdit frame passes.
        ch.writeInbound(Connection.frame(1, "MC|BEdit", new byte[1]));
        assertEquals(1, passed(ch));
        // 100 one-byte payloads in a burst are rate-limited: some are dropped and flagged, but the
        // player stays online.
        for (int i = 0; i < 100; i++) ch.writeInbound(Connection.frame(1, "x:y", new byte[1]));
        assertTrue(passed(ch) < 100);
        assertNotNull(flag("CUSTOM-PAYLOAD"));
        host.tick(1);
        assertTrue(p.isOnline());

        StandInPlayer r = host.join("Gwen");
        // minecraft:register with 200 NUL-terminated names in one frame kicks the player.
        ch(r).writeInbound(Connection.frame(1, "minecraft:register", "a\0".repeat(200).getBytes(StandardCharsets.UTF_8)));
        host.tick(1);
        assertFalse(r.isOnline());
        StandInPlayer q = host.join("Guy");
        // Registering 129 channels one at a time also kicks, so the limit is at most 128.
        for (int i = 0; i < 129; i++) q.registerChannel("c:" + i);
        host.tick(1);
        assertFalse(q.isOnline());
    }

    // ---- 5. creative-items ----

    private static InventoryCreativeEvent creative(StandInPlayer p, ItemStack it) {
        // Raw slot 36, the first hotbar slot, as in the oversized test. The event is returned so
        // its cancel state and cursor can be read.
        return fire(new InventoryCreativeEvent(p.getOpenInventory(), SlotType.QUICKBAR, 36, it));
    }

    @Test
    void creativeItemsAreRefusedOrCleaned() {
        StandInPlayer p = host.join("Fay");
        p.setGameMode(GameMode.CREATIVE);
        // A command block from the creative menu is refused.
        assertTrue(creative(p, new ItemStack(Material.COMMAND_BLOCK)).isCancelled());
        ItemStack nest = new ItemStack(Material.BUNDLE);
        // Each bundle wraps the previous one, so after 18 wraps the outer bundle is 19 bundles
        // deep, counting the innermost empty one.
        for (int i = 0; i < 18; i++) {
            ItemStack out = new ItemStack(Material.BUNDLE);
            BundleMeta m = (BundleMeta) out.getItemMeta();
            m.addItem(nest);
            out.setItemMeta(m);
            nest = out;
        }
        assertTrue(creative(p, nest).isCancelled());
        assertTrue(told(p, "That creative item was refused"));

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta m = sword.getItemMeta();
        // Sharpness 100 with the level cap ignored, plus a 300-character name and lore line. The
        // event is let through, but its cursor item is cut to level 10 and 256 characters.
        m.addEnchant(Enchantment.SHARPNESS, 100, true);
        m.setDisplayName("n".repeat(300));
        m.setLore(List.of("l".repeat(300)));
        sword.setItemMeta(m);
        InventoryCreativeEvent e = creative(p, sword);
        assertFalse(e.isCancelled());
        ItemMeta got = e.getCursor().getItemMeta();
        assertEquals((Integer) 10, got.getEnchants().get(Enchantment.SHARPNESS));
        assertEquals(256, got.getDisplayName().length());
        assertEquals(256, got.getLore().get(0).length());
        // The sword passed in still has level 100: the fixed item is the event's cursor, not the
        // caller's stack.
        assertEquals((Integer) 100, sword.getItemMeta().getEnchants().get(Enchantment.SHARPNESS));
        assertTrue(told(p, "had bad data and was fixed"));
    }

    // ---- 6 and 12. resource-pack-scanner, /bg rpscan ----

    /** A TrueType font whose only program is a 4-byte fpgm table: hinted, fixable by dropping it. */
    private static byte[] font() {
        ByteBuffer b = ByteBuffer.allocate(128);
        // The sfnt header holds the version, 3 tables, then searchRange, entrySelector and
        // rangeShift.
        b.putInt(0x00010000).putShort((short) 3).putShort((short) 32).putShort((short) 1).putShort((short) 16);
        String[] tags = {"fpgm", "head", "maxp"};
        int[] off = {60, 64, 120}, len = {4, 54, 6};
        // Three 16-byte table records follow: tag, checksum 0, offset and length. They end at 12 +
        // 3 × 16 = 60, so fpgm starts there for 4 bytes, head at 64 for 54 bytes, and maxp at 120
        // for 6.
        for (int i = 0; i < 3; i++) b.put(tags[i].getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(off[i]).putInt(len[i]);
        // Writes the first four bytes of the maxp table at offset 120; the rest of the buffer
        // stays zero.
        b.putInt(120, 0x00005000);
        return b.array();
    }

    /**
     * A minimal pack: pack.mcmeta holding {}, then one further entry.
     */
    private static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("pack.mcmeta"));
            z.write("{}".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        return bo.toByteArray();
    }

    /** Serves risky.zip (a hinted font) and ok.zip on loopback; returns the base link. */
    private String serve() throws Exception {
        Map<String, byte[]> files = Map.of("/risky.zip", zip("assets/minecraft/font/a.ttf", font()),
                "/ok.zip", zip("assets/minecraft/lang/x.json", "{}".getBytes(StandardCharsets.UTF_8)));
        // Port 0 lets the system pick a free port, which is read back to build the link.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves the bytes for an exact path, or a 404 with no body (length -1) for anything else.
        http.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Test
    void riskyResourcePackIsNotSent() throws Exception {
        String base = serve();
        StandInPlayer p = host.join("Ivy");
        EmbeddedChannel ch = ch(p);
        // The push packet is written outbound, so it passes through the plugin before leaving.
        // Once the async scan finds the hinted font, the risky push is held back entirely; the ok
        // pack's push goes out.
        ch.writeOutbound(new ClientboundResourcePackPushPacket(UUID.randomUUID(), base + "risky.zip", "", true));
        host.awaitAsync();
        assertNull(ch.readOutbound());
        assertTrue(flag("RESOURCE-PACK-SCANNER").details().contains("hinted TrueType font"));
        ch.writeOutbound(new ClientboundResourcePackPushPacket(UUID.randomUUID(), base + "ok.zip", "", true));
        host.awaitAsync();
        assertInstanceOf(ClientboundResourcePackPushPacket.class, ch.readOutbound());
    }

    @Test
    void rpscanScansFileLinkAndServerPackAndFixes() throws Exception {
        String base = serve();
        // Files named to rpscan are looked up in plugins/BotchedGuard/resource-packs. The server
        // argument reads resource-pack from server.properties.
        Path packs = dir.resolve("plugins/BotchedGuard/resource-packs");
        Files.createDirectories(packs);
        Files.write(packs.resolve("mine.zip"), zip("assets/minecraft/font/a.ttf", font()));
        Files.writeString(dir.resolve("server.properties"), "resource-pack=" + base + "risky.zip\n");
        var console = host.server().getConsoleSender();
        host.command(console, "bg rpscan mine.zip");
        host.awaitAsync();
        // The local file gives a Risky line naming the font. The link to ok.zip reports OK with 2
        // files: pack.mcmeta and the json.
        assertTrue(host.console().stream().anyMatch(l -> l.startsWith("Risky: 1 risky item(s): assets/minecraft/font/a.ttf")), host.console()::toString);
        host.command(console, "bg rpscan " + base + "ok.zip");
        host.awaitAsync();
        assertTrue(host.console().stream().anyMatch(l -> l.startsWith("OK: safe (2 files")), host.console()::toString);
        // fix writes cleaned/server-pack-clean.zip. Its SHA-1 is computed here and must match the
        // one printed.
        host.command(console, "bg rpscan server fix");
        host.awaitAsync();
        byte[] clean = Files.readAllBytes(packs.resolve("cleaned/server-pack-clean.zip"));
        String sha = PackScanner.sha1(clean);
        assertTrue(host.console().contains("Cleaned copy is safe.") && host.console().contains("New SHA-1: " + sha), host.console()::toString);
    }

    /** Two 700 KB fonts and nothing after them: past a 1 MB max-unpacked-bytes. */
    @Test
    void fontsCountTowardThePackTotal() throws Exception {
        // The limit is given as a string with a unit.
        config("limits.crash.resource-pack-scanner.max-unpacked-bytes", "1 MB");
        // Each font is a 700,000-byte buffer with a two-table header (head and maxp) and zeros
        // after it. Two copies unpack to 1.4 MB, past the 1 MB limit.
        ByteBuffer b = ByteBuffer.allocate(700_000);
        b.putInt(0x00010000).putShort((short) 2).putShort((short) 32).putShort((short) 1).putShort((short) 0);
        b.put("head".getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(60).putInt(54);
        b.put("maxp".getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(120).putInt(6);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (String n : List.of("a.ttf", "b.ttf")) { z.putNextEntry(new ZipEntry(n)); z.write(b.array()); }
        }
        // Scans the bytes directly rather than over HTTP; both fonts must be counted alongside the
        // size failure.
        PackScanner.Report r = PackScanner.scan(bo.toByteArray(), plugin.crash().packs().limits());
        assertEquals(2, r.fonts);
        assertTrue(r.summary().contains("zip bomb: unpacks past 1MB"), r::summary);
    }

    // ---- 7. end-gateway-crash ----

    @Test
    void gatewayTeleportsWithTooManyRidersOrTooOftenAreRefused() {
        StandInPlayer p = host.join("Gus");
        World w = p.getWorld();
        Location at = p.getLocation();
        // Four pigs ride the player, and the gateway teleport is refused.
        for (int i = 0; i < 4; i++) p.addPassenger(w.spawnEntity(at, EntityType.PIG));
        assertTrue(fire(new PlayerTeleportEndGatewayEvent(p, at, at.clone().add(0, 0, 50), null)).isCancelled());
        Entity pig = w.spawnEntity(at.clone().add(5, 0, 0), EntityType.PIG);
        // A lone pig goes through the gateway 25 times. Some teleports pass and some are refused,
        // so refusals fall strictly between 0 and 25: a rate limit rather than a ban.
        int refused = 0;
        for (int i = 0; i < 25; i++)
            if (fire(new EntityTeleportEndGatewayEvent(pig, pig.getLocation(), at, null)).isCancelled()) refused++;
        assertTrue(refused > 0 && refused < 25);
        assertNotNull(flag("END-GATEWAY-CRASH"));
    }

    // ---- 8. dispenser-height-crash ----

    private boolean dispenses(World w, int y, BlockFace face) {
        // Places the dispenser at x 0, z 0 and height y, turned to face the given side. It returns
        // whether the dispense event was left uncancelled.
        Block b = w.getBlockAt(0, y, 0);
        b.setType(Material.DISPENSER);
        Directional d = (Directional) b.getBlockData();
        d.setFacing(face);
        b.setBlockData(d);
        return !fire(new BlockDispenseEvent(b, new ItemStack(Material.TNT), new Vector())).isCancelled();
    }

    @Test
    void dispensersFacingOutOfTheWorldAreRefused() {
        World w = Bukkit.getWorld("world");
        // At the top block, maxHeight − 1, facing up would dispense above the world and is
        // refused, while facing down is allowed. At minHeight, facing down is refused.
        assertFalse(dispenses(w, w.getMaxHeight() - 1, BlockFace.UP));
        assertTrue(dispenses(w, w.getMaxHeight() - 1, BlockFace.DOWN));
        assertFalse(dispenses(w, w.getMinHeight(), BlockFace.DOWN));
        assertNotNull(flag("DISPENSER-HEIGHT-CRASH"));
    }

    // ---- 10. /bg packets ----

    @Test
    void packetsCommandShowsCountersOrWhyNotWatched() {
        StandInPlayer s = staff("Ann");
        StandInPlayer b = host.join("Bea");
        // One swing frame: the report shows 1 packet in total and a biggest packet of 2 B, while
        // the per-second figures still read 0.
        ch(b).writeInbound(Connection.frame(ServerboundSwingPacket.ID, 0));
        host.command(s, "bg packets Bea");
        assertTrue(told(s, "Bea: packets/s 0, bytes/s 0 B, biggest packet 2 B"), s.messages()::toString);
        assertTrue(told(s, "total packets 1"));
        // a channel without the game's handler (not a player connection) is not watched
        ch(b).pipeline().remove("packet_handler");
        fire(new PlayerJoinEvent(b, (String) null));
        host.command(s, "bg packets Bea");
        assertTrue(told(s, "Bea is not watched: no packet_handler in"), s.messages()::toString);
    }
}
