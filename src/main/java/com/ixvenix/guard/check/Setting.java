/*
 * Holds the fixed catalogue of protection checks, each with a category, a lower-case key, display
 * text, a menu icon, a default on/off state and a phase number. The static initializer registers
 * every entry once, when the class loads. It does this through the two reg overloads into one
 * insertion-ordered map keyed by the dotted path. Lookups, the full list and the per-category
 * lists all read that map, so they return entries in registration order. Settings never change
 * after construction, and the icon stack is only handed out as a copy.
 */
package com.ixvenix.guard.check;

import com.ixvenix.guard.compat.M;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One registered check; the constructor is private, so the set of checks is fixed once the class
 * is initialised.
 */
public final class Setting {

    /**
     * Keyed by path(), the category section plus "." plus the key; the linked map keeps
     * registration order, which all() and of() expose. Registering the same path twice would
     * replace the value but keep the first position.
     */
    private static final Map<String, Setting> BY_KEY = new LinkedHashMap<>();

    private final Category category;
    private final String key;
    private final String name;
    private final String description;
    private final ItemStack icon;
    /**
     * False only for TRAP entries, as decided in the second reg overload.
     */
    private final boolean defaultOn;
    /**
     * Stored as given (2 to 6 in the registrations below) and only returned by phase(); nothing in
     * this class interprets it.
     */
    private final int phase;

    static {
        // Duping
        reg(Category.DUPE, "disconnect-dupes", "Disconnect / Crash Dupes",
                "Force-crashing with a container open (barrel, chest, shulker)",
                M.BARREL, 3);
        // Keys must stay unique within a category because section plus key is the map key, and
        // should stay unique overall because get() with a bare key returns the first match.
        reg(Category.DUPE, "animal-chest-dupes", "Animal Chest Dupes",
                "Donkey, mule and llama inventory dupes", M.CHEST, 3);
        reg(Category.DUPE, "packet-delay-dupes", "Packet Delay Dupes",
                "Delayed or out-of-order inventory clicks, bundle dupes", M.BUNDLE, 3);
        reg(Category.DUPE, "book-dupes", "Book Dupes",
                "Book and quill signing dupes", M.WRITABLE_BOOK, 3);
        reg(Category.DUPE, "item-frame-dupes", "Item Frame Dupes",
                "Piston and rotation item frame dupes", M.ITEM_FRAME, 3);
        reg(Category.DUPE, "tnt-carpet-rail-dupers", "TNT / Carpet / Rail Dupers",
                "Piston dupers for TNT, carpets and rails", M.WHITE_CARPET, 3);
        reg(Category.DUPE, "gravity-block-portal-dupes", "Sand Portal Dupes",
                "Gravity blocks duped through end portals", M.SAND, 3);
        reg(Category.DUPE, "tripwire-string-dupers", "String Dupers",
                "Tripwire hook string dupers", M.STRING, 3);
        reg(Category.DUPE, "hopper-minecart-dupes", "Hopper Minecart Dupes",
                "Hopper and minecart chunk-border dupes (old versions)",
                M.HOPPER_MINECART, 3);
        reg(Category.DUPE, "plugin-gui-dupes", "Plugin Menu Dupes",
                "Taking items out of other plugins' menus", M.ENDER_CHEST, 3);
        reg(Category.DUPE, "death-dupes", "Death / Late Click Dupes",
                "Crafting grid death dupe, clicks after death or logout", M.TOTEM, 3);

        // Item ledger
        reg(Category.DUPE, "item-ledger", "Item Ledger",
                "Unique IDs on valuable items catch unknown dupes",
                M.NETHERITE_INGOT, 4);

        // Lag
        reg(Category.LAG, "water-flood-machines", "Water Flood Machines",
                "Water dupe and flood machines", M.WATER_BUCKET, 2);
        reg(Category.LAG, "lava-casts", "Lava Casts / Cascades",
                "Oversized lava and water cascades", M.LAVA_BUCKET, 2);
        reg(Category.LAG, "waterlog-spam", "Waterlog Spam",
                "Rapid waterlog toggling on slabs, stairs, trapdoors",
                M.OAK_SLAB, 2);
        reg(Category.LAG, "redstone-clocks", "Redstone Clocks",
                "Fast redstone clocks", M.REPEATER, 2);
        reg(Category.LAG, "observer-clocks", "Observer Clocks",
                "Observer clocks and chains", M.OBSERVER, 2);
        reg(Category.LAG, "piston-flying-machines", "Piston / Flying Machines",
                "Piston spam and runaway flying machines", M.PISTON, 2);
        reg(Category.LAG, "sculk-trapdoor-machines", "Sculk / Trapdoor Machines",
                "Sculk and trapdoor update loops", M.SCULK_SENSOR, 2);
        reg(Category.LAG, "entity-cramming", "Entity Cramming",
                "Mobs crammed into one spot", M.icon("ZOMBIE_HEAD"), 2);
        reg(Category.LAG, "armor-stand-minecart-lag", "Armor Stand / Minecart Lag",
                "Mass armor stands and minecarts", M.ARMOR_STAND, 2);
        reg(Category.LAG, "item-floods", "Item Floods",
                "Too many dropped items in a chunk", M.DIAMOND, 2);
        reg(Category.LAG, "hopper-overload", "Hopper Overload",
                "Too many hoppers or transfers in a chunk", M.HOPPER, 2);
        reg(Category.LAG, "tnt-spam", "TNT Spam",
                "Too much primed TNT in a chunk", M.TNT, 2);
        reg(Category.LAG, "falling-block-spam", "Falling Block Spam",
                "Mass sand and gravel entities", M.GRAVEL, 2);
        reg(Category.LAG, "recipe-book-spam", "Recipe Book Spam",
                "Autoclicking recipes to lag the server", M.KNOWLEDGE_BOOK, 2);
        reg(Category.LAG, "rapid-chunk-loading", "Rapid Chunk Loading",
                "Loading new chunks too fast", M.ELYTRA, 2);

        // Crash
        reg(Category.CRASH, "oversized-nbt", "Oversized NBT",
                "Items with huge data (book bans)", M.WRITTEN_BOOK, 5);
        reg(Category.CRASH, "chunk-ban", "Chunk Bans",
                "Chunks stuffed with books or signs", M.OAK_SIGN, 5);
        reg(Category.CRASH, "packet-limits", "Packet Limits",
                "Oversized and spammed packets", M.REDSTONE, 5);
        reg(Category.CRASH, "custom-payload", "Custom Payload Spam",
                "Plugin channel abuse", M.COMPARATOR, 5);
        reg(Category.CRASH, "tab-complete-commands", "Tab-Complete / Crash Commands",
                "Tab-complete and command crashers", M.COMMAND_BLOCK, 5);
        reg(Category.CRASH, "creative-items", "Creative Crash Items",
                "Illegal items from creative mode", M.BARRIER, 5);
        reg(Category.CRASH, "sign-crashers", "Sign Crashers",
                "Signs with oversized or extra lines", M.BIRCH_SIGN, 5);
        reg(Category.CRASH, "resource-pack-scanner", "Resource Pack Scanner",
                "Blocks risky packs (minecraft2shell fonts, zip bombs)", M.get("PAINTING"), 5);
        reg(Category.CRASH, "end-gateway-crash", "End Gateway Crash",
                "Entity streams and rider stacks through gateways",
                M.get("END_CRYSTAL", "ENDER_PEARL"), 5);
        reg(Category.CRASH, "dispenser-height-crash", "Build Limit Dispensers",
                "Dispensers firing out of the world at the build limit",
                M.get("DISPENSER"), 5);

        // Medium abuse
        reg(Category.MEDIUM, "bedrock-breaking", "Bedrock Breaking",
                "Breaking bedrock and end portal frames", M.BEDROCK, 6);
        reg(Category.MEDIUM, "headless-pistons", "Headless Pistons",
                "Headless piston exploits", M.STICKY_PISTON, 6);
        reg(Category.MEDIUM, "nether-roof", "Nether Roof Access",
                "Getting on top of the nether roof", M.NETHERRACK, 6);
        reg(Category.MEDIUM, "spawn-egg-breeding-spam", "Spawn Egg / Breeding Spam",
                "Mass mob spawning and breeding", M.icon("CHICKEN_SPAWN_EGG"), 6);
        reg(Category.MEDIUM, "villager-floods", "Villager Floods",
                "Unchecked villager breeding", M.EMERALD, 6);
        reg(Category.MEDIUM, "firework-potion-particle-spam", "Firework / Potion / Particle Spam",
                "Effect spam that lags clients and server", M.FIREWORK_ROCKET, 6);
        reg(Category.MEDIUM, "projectile-pileups", "Projectile Pileups",
                "Thousands of arrows and projectiles", M.ARROW, 6);
        reg(Category.MEDIUM, "boat-minecart-storage", "Boat / Minecart Storage Abuse",
                "Storage carts and chest boats used for exploits", M.CHEST_MINECART, 6);
        reg(Category.MEDIUM, "chat-command-sign-spam", "Chat / Command / Sign Spam",
                "Spam floods", M.PAPER, 6);
        reg(Category.MEDIUM, "join-bot-floods", "Join Bot Floods",
                "Mass bot joins (light protection)", M.icon("PLAYER_HEAD"), 6);

        // Item traps (off by default)
        reg(Category.TRAP, "anvil-traps", "Anvil Traps",
                "Dropping anvils on players", M.ANVIL, 6);
        // Every TRAP entry gets defaultOn false through the category test in reg, so these are the
        // only checks that start disabled.
        reg(Category.TRAP, "falling-block-traps", "Suffocation Traps",
                "Sand, gravel and concrete powder suffocation", M.RED_SAND, 6);
        reg(Category.TRAP, "pointed-dripstone-traps", "Dripstone Traps",
                "Falling stalactite traps", M.POINTED_DRIPSTONE, 6);
        reg(Category.TRAP, "lava-traps", "Lava Traps",
                "Hidden lava pits and pours", M.MAGMA_BLOCK, 6);
        reg(Category.TRAP, "piston-traps", "Piston Traps",
                "Crushers, pits and push-into-void traps", M.PISTON, 6);
        reg(Category.TRAP, "tnt-traps", "TNT Traps",
                "Pressure plate and tripwire TNT traps", M.TNT_MINECART, 6);
        reg(Category.TRAP, "trapdoor-pitfalls", "Trapdoor Pitfalls",
                "Hidden trapdoor drop pits", M.IRON_TRAPDOOR, 6);
        reg(Category.TRAP, "powder-snow-traps", "Powder Snow Traps",
                "Powder snow freeze traps", M.POWDER_SNOW_BUCKET, 6);
        reg(Category.TRAP, "cobweb-traps", "Cobweb Traps",
                "Cobweb plus damage combos", M.COBWEB, 6);
        reg(Category.TRAP, "fire-traps", "Fire Traps",
                "Hidden fire, campfire and magma traps", M.CAMPFIRE, 6);
        reg(Category.TRAP, "void-traps", "Void Traps",
                "Knocking players into the void", M.END_PORTAL_FRAME, 6);
    }

    /**
     * A null Material falls back to PAPER so every setting still has a displayable stack; the
     * stack then goes through the ItemStack overload.
     */
    private static void reg(Category c, String key, String name, String desc, Material icon, int phase) {
        reg(c, key, name, desc, new ItemStack(icon == null ? Material.PAPER : icon), phase);
    }

    /**
     * defaultOn is derived from the category here, so the static block never passes it explicitly.
     */
    private static void reg(Category c, String key, String name, String desc, ItemStack icon, int phase) {
        Setting s = new Setting(c, key, name, desc, icon, c != Category.TRAP, phase);
        // Uses the computed path as the key, which needs a non-null category for section().
        BY_KEY.put(s.path(), s);
    }

    /** Look up by "category.key" or just "key". */
    public static Setting get(String path) {
        // A null path is answered with null instead of throwing.
        if (path == null) return null;
        // The root locale keeps lower-casing independent of the server locale; "TNT-Spam" becomes
        // "tnt-spam", matching the lower-case keys.
        String p = path.toLowerCase(Locale.ROOT);
        Setting s = BY_KEY.get(p);
        if (s != null) return s;
        // Fallback for a bare key: a linear scan in registration order, so a full path costs one
        // map lookup while a bare key walks every entry, and the earlier category would win a
        // shared key.
        for (Setting x : BY_KEY.values()) {
            if (x.key.equals(p)) return x;
        }
        return null;
    }

    public static List<Setting> all() {
        // Copies the values into a fresh list and wraps it read-only, giving callers a snapshot
        // they cannot modify.
        return Collections.unmodifiableList(new ArrayList<>(BY_KEY.values()));
    }

    public static List<Setting> of(Category c) {
        List<Setting> out = new ArrayList<>();
        // Compared by identity; returns a new mutable list each call, empty for a category with no
        // entries or for null.
        for (Setting s : BY_KEY.values()) if (s.category == c) out.add(s);
        return out;
    }

    /**
     * Only reg calls this; fields are stored exactly as passed.
     */
    private Setting(Category category, String key, String name, String description,
                    ItemStack icon, boolean defaultOn, int phase) {
        this.category = category;
        this.key = key;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.defaultOn = defaultOn;
        this.phase = phase;
    }

    /**
     * Rebuilt on every call from the category's section name and the key, matching the map key
     * used in reg.
     */
    public String path() { return category.section() + "." + key; }

    public Category category() { return category; }
    public String key() { return key; }
    public String displayName() { return name; }
    public String description() { return description; }
    /**
     * A clone, so callers cannot alter the icon shared by all users of this setting.
     */
    public ItemStack icon() { return icon.clone(); }
    /** Whether the check is on by default. */
    public boolean defaultOn() { return defaultOn; }
    public int phase() { return phase; }

    /** Short upper-case tag for logs, e.g. DISCONNECT-DUPES. */
    public String logTag() {
        // The root locale keeps the result independent of the server's default locale.
        return key.toUpperCase(Locale.ROOT);
    }
}
