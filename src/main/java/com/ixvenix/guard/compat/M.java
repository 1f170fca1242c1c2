/*
 * Resolves Bukkit Material constants by name when the class loads, so the same code can run on
 * servers whose Material enum uses current names or older ones. Single constants come from get,
 * which tries candidate names in order and yields null when none exist. Groups come from set,
 * which takes explicit names, or from matching, which applies a name predicate to every non-legacy
 * constant. The null-tolerant checks such as isAir, isWater and isShulker test against those sets.
 * icon turns a current-style name into an ItemStack, falling back to older names, colour data
 * values or paper.
 */
package com.ixvenix.guard.compat;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Compatibility helpers that resolve Material constants across Bukkit API generations.
 *
 * <p>{@link Material#getMaterial(String)} returns {@code null} for names that do not exist in the
 * running server version, so every lookup here tries each candidate name and returns {@code null}
 * instead of throwing when none exists. Callers must null-check any value resolved here.
 */
public final class M {

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private M() {}

    /** Resolve the first name that exists on this server, or {@code null}. */
    public static Material get(String... names) {
        // Candidates are tried in argument order and the first one that exists wins, so the
        // current name is listed first and older names after it. With no arguments, or no match,
        // the loop ends and null is returned.
        for (String n : names) {
            Material m = Material.getMaterial(n);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /** Build a set of every existing name (missing names are skipped). */
    public static Set<Material> set(String... names) {
        // Names the server lacks are dropped silently and repeated names collapse in the EnumSet,
        // so the result is an empty set rather than null when nothing resolves.
        Set<Material> s = EnumSet.noneOf(Material.class);
        for (String n : names) {
            Material m = Material.getMaterial(n);
            if (m != null) {
                s.add(m);
            }
        }
        return s;
    }

    /** Set of all materials whose name satisfies the predicate (used for _CARPET, _SHULKER_BOX, …). */
    public static Set<Material> matching(Predicate<String> p) {
        Set<Material> s = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String n = m.name();
            // Names beginning LEGACY_ are skipped before the predicate runs, so a suffix test such
            // as endsWith("CARPET") cannot pick up a LEGACY_-prefixed constant.
            if (n.startsWith("LEGACY_")) {
                continue;
            }
            if (p.test(n)) {
                s.add(m);
            }
        }
        return s;
    }

    /** Null/identity-safe single-material comparison. */
    public static boolean is(Material m, Material x) {
        // Requiring m to be non-null makes two unresolved constants compare unequal. For example,
        // is(null, OBSERVER) is false even on a server where OBSERVER resolved to null.
        return m != null && m == x;
    }

    // Air
    public static final Material AIR = Material.AIR;
    public static final Set<Material> AIRS = set("AIR", "CAVE_AIR", "VOID_AIR");

    public static boolean isAir(Material m) {
        // A null Material counts as air. AIRS holds only the air variants this server defines, so
        // CAVE_AIR and VOID_AIR are simply absent where they don't exist.
        return m == null || AIRS.contains(m);
    }

    public static boolean isAir(ItemStack i) {
        // Null is tested first, so getType is never called on a null stack. A stack whose type is
        // air, or whose amount is zero or below, is treated as empty as well.
        return i == null || isAir(i.getType()) || i.getAmount() <= 0;
    }

    // Core single materials
    public static final Material TNT = Material.TNT;
    public static final Material PISTON = get("PISTON", "PISTON_BASE");
    public static final Material STICKY_PISTON = get("STICKY_PISTON", "PISTON_STICKY_BASE");
    public static final Material PISTON_HEAD = get("PISTON_HEAD", "PISTON_EXTENSION");
    public static final Material MOVING_PISTON = get("MOVING_PISTON", "PISTON_MOVING_PIECE");
    /**
     * Both naming generations are listed, and only the ones the server defines end up in the set,
     * which covers normal and sticky pistons under either scheme.
     */
    public static final Set<Material> PISTONS = set("PISTON", "STICKY_PISTON", "PISTON_BASE", "PISTON_STICKY_BASE");

    public static final Material LAVA_BUCKET = Material.LAVA_BUCKET;
    public static final Material WATER_BUCKET = Material.WATER_BUCKET;
    public static final Material BUCKET = Material.BUCKET;
    public static final Material BEDROCK = Material.BEDROCK;
    public static final Material OBSERVER = get("OBSERVER");
    public static final Material POWDER_SNOW_BUCKET = get("POWDER_SNOW_BUCKET");
    public static final Material ARROW = Material.ARROW;
    public static final Material TRIPWIRE = get("TRIPWIRE");
    public static final Material STRING = Material.STRING;
    public static final Material HOPPER = Material.HOPPER;
    public static final Material HOPPER_MINECART = get("HOPPER_MINECART");
    public static final Material COMMAND_BLOCK = get("COMMAND_BLOCK", "COMMAND");
    public static final Material CLOCK = get("CLOCK", "WATCH");
    public static final Material CHEST = Material.CHEST;
    public static final Material ARMOR_STAND = Material.ARMOR_STAND;
    public static final Material WATER = Material.WATER;
    public static final Material LAVA = Material.LAVA;
    /**
     * STATIONARY_WATER joins the set only where it exists, so isWater matches either water
     * constant on servers that define both.
     */
    public static final Set<Material> WATERS = set("WATER", "STATIONARY_WATER");
    public static final Set<Material> LAVAS = set("LAVA", "STATIONARY_LAVA");
    public static boolean isWater(Material m) { return m != null && WATERS.contains(m); }
    public static boolean isLava(Material m) { return m != null && LAVAS.contains(m); }

    public static final Material SCULK_SENSOR = get("SCULK_SENSOR");
    public static final Material CALIBRATED_SCULK_SENSOR = get("CALIBRATED_SCULK_SENSOR");
    public static final Material PAPER = Material.PAPER;
    public static final Material PALE_MOSS_CARPET = get("PALE_MOSS_CARPET");
    public static final Material MOSS_CARPET = get("MOSS_CARPET");
    public static final Material MAGMA_BLOCK = get("MAGMA_BLOCK", "MAGMA");
    public static final Material ENDER_CHEST = Material.ENDER_CHEST;
    public static final Material BUNDLE = get("BUNDLE");
    public static final Material BARRIER = get("BARRIER");
    public static final Material ANVIL = Material.ANVIL;
    public static final Set<Material> ANVILS = set("ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL");
    public static final Material WRITTEN_BOOK = Material.WRITTEN_BOOK;
    public static final Material WRITABLE_BOOK = get("WRITABLE_BOOK", "BOOK_AND_QUILL");
    public static final Material WHITE_CARPET = get("WHITE_CARPET", "CARPET");
    /**
     * The suffix match takes every constant ending in CARPET, including MOSS_CARPET or
     * PALE_MOSS_CARPET where the server defines them.
     */
    public static final Set<Material> CARPETS = matching(n -> n.endsWith("CARPET"));
    public static final Material TNT_MINECART = get("TNT_MINECART", "EXPLOSIVE_MINECART");
    public static final Material STONE = Material.STONE;
    public static final Material FIRE = Material.FIRE;
    public static final Material SOUL_FIRE = get("SOUL_FIRE");
    public static final Set<Material> FIRES = set("FIRE", "SOUL_FIRE");
    /**
     * Where the plain SHULKER_BOX name is missing, the purple variant stands in as the single
     * representative constant.
     */
    public static final Material SHULKER_BOX = get("SHULKER_BOX", "PURPLE_SHULKER_BOX");
    public static final Set<Material> SHULKERS = matching(n -> n.endsWith("SHULKER_BOX"));
    public static boolean isShulker(Material m) { return m != null && SHULKERS.contains(m); }

    public static final Material SEA_LANTERN = get("SEA_LANTERN");
    public static final Material SAND = Material.SAND;
    public static final Material RED_SAND = get("RED_SAND");
    public static final Material GRAVEL = Material.GRAVEL;
    public static final Material REPEATER = get("REPEATER", "DIODE");
    public static final Set<Material> REPEATERS = set("REPEATER", "DIODE_BLOCK_ON", "DIODE_BLOCK_OFF");
    /**
     * Comparator is {@code COMPARATOR} on modern servers but the powered/unpowered pair
     * {@code REDSTONE_COMPARATOR_ON} / {@code REDSTONE_COMPARATOR_OFF} on legacy ones.
     */
    public static final Set<Material> COMPARATORS = set("COMPARATOR", "REDSTONE_COMPARATOR_ON", "REDSTONE_COMPARATOR_OFF");
    /**
     * The single constant falls back to REDSTONE_COMPARATOR rather than the ON/OFF names collected
     * in the set above. icon uses this constant for its COMPARATOR case.
     */
    public static final Material COMPARATOR = get("COMPARATOR", "REDSTONE_COMPARATOR");
    public static final Material REDSTONE = Material.REDSTONE;
    public static final Material REDSTONE_WIRE = Material.REDSTONE_WIRE;
    public static final Material POINTED_DRIPSTONE = get("POINTED_DRIPSTONE");
    public static final Material OBSIDIAN = Material.OBSIDIAN;
    public static final Material OAK_SLAB = get("OAK_SLAB", "WOOD_STEP");
    public static final Material OAK_SIGN = get("OAK_SIGN", "SIGN");
    /**
     * OAK_SIGN and BIRCH_SIGN share the fallback SIGN, so on a server lacking both modern names
     * they resolve to the same constant.
     */
    public static final Material BIRCH_SIGN = get("BIRCH_SIGN", "SIGN");
    public static final Material NETHERRACK = Material.NETHERRACK;
    public static final Material NETHERITE_INGOT = get("NETHERITE_INGOT");
    public static final Material MINECART = Material.MINECART;
    public static final Material CHEST_MINECART = get("CHEST_MINECART", "STORAGE_MINECART");
    public static final Material LECTERN = get("LECTERN");
    public static final Material KNOWLEDGE_BOOK = get("KNOWLEDGE_BOOK");
    public static final Material ITEM_FRAME = Material.ITEM_FRAME;
    public static final Material IRON_TRAPDOOR = get("IRON_TRAPDOOR");
    public static final Material IRON_BARS = get("IRON_BARS", "IRON_FENCE");
    public static final Material GLASS = Material.GLASS;
    public static final Material FLINT_AND_STEEL = Material.FLINT_AND_STEEL;
    public static final Material FIREWORK_ROCKET = get("FIREWORK_ROCKET", "FIREWORK");
    public static final Material END_PORTAL_FRAME = get("END_PORTAL_FRAME", "ENDER_PORTAL_FRAME");
    public static final Material ENDER_PEARL = Material.ENDER_PEARL;
    public static final Material ENCHANTED_BOOK = Material.ENCHANTED_BOOK;
    public static final Material EMERALD = Material.EMERALD;
    public static final Material ELYTRA = get("ELYTRA");
    public static final Material DIAMOND = Material.DIAMOND;
    public static final Material COBWEB = get("COBWEB", "WEB");
    public static final Material COBBLESTONE = Material.COBBLESTONE;
    public static final Material CHISELED_BOOKSHELF = get("CHISELED_BOOKSHELF");
    public static final Material CAMPFIRE = get("CAMPFIRE");
    public static final Material BUBBLE_COLUMN = get("BUBBLE_COLUMN");
    public static final Material BASALT = get("BASALT");
    public static final Material BARREL = get("BARREL");
    public static final Material TOTEM = get("TOTEM_OF_UNDYING", "TOTEM");

    // Pattern sets (version-stable by suffix)
    public static final Set<Material> RAILS = matching(n -> n.endsWith("RAIL") || n.equals("RAILS"));
    /**
     * The TRAP exclusion applies to the whole parenthesised group. TRAP_DOOR ends with _DOOR but
     * is excluded here; TRAPDOORS picks it up by exact name.
     */
    public static final Set<Material> DOORS = matching(n -> (n.endsWith("_DOOR") || n.equals("WOODEN_DOOR") || n.equals("WOOD_DOOR") || n.equals("IRON_DOOR_BLOCK")) && !n.contains("TRAP"));
    public static final Set<Material> FENCE_GATES = matching(n -> n.endsWith("FENCE_GATE"));
    public static final Set<Material> BUNDLES = matching(n -> n.endsWith("BUNDLE"));
    public static final Set<Material> TRAPDOORS = matching(n -> n.endsWith("TRAPDOOR") || n.equals("TRAP_DOOR"));
    public static final Set<Material> SIGNS = matching(n -> n.endsWith("SIGN") || n.equals("SIGN_POST") || n.equals("WALL_SIGN"));
    public static final Set<Material> SPAWN_EGGS = matching(n -> n.endsWith("SPAWN_EGG") || n.equals("MONSTER_EGG"));
    /**
     * Because && binds tighter than ||, the PISTON_HEAD exclusion applies only to the _HEAD
     * clause. PISTON_HEAD fails that clause and every other one, so it is left out, while names
     * ending in _SKULL are taken unconditionally.
     */
    public static final Set<Material> HEADS = matching(n -> n.endsWith("_HEAD") && !n.equals("PISTON_HEAD") || n.endsWith("_SKULL") || n.equals("SKULL") || n.equals("SKULL_ITEM"));
    public static final Material SLIME_BLOCK = get("SLIME_BLOCK");
    public static final Material HONEY_BLOCK = get("HONEY_BLOCK");
    /**
     * Both the _LOG suffix names and the exact names LOG and LOG_2 are collected.
     */
    public static final Set<Material> LOGS = matching(n -> n.endsWith("_LOG") || n.equals("LOG") || n.equals("LOG_2"));

    /**
     * Build a GUI-icon ItemStack from a modern material name, degrading gracefully on legacy
     * servers (e.g. {@code PLAYER_HEAD} → the player skull, {@code <COLOR>_STAINED_GLASS_PANE} →
     * {@code STAINED_GLASS_PANE} with a durability colour, {@code _WOOL} → colour wool). Names
     * without a known fallback yield paper.
     */
    public static ItemStack icon(String modern) {
        // Matching ignores case.
        String n = modern.toUpperCase(Locale.ROOT);
        // modern must be non-null, since toUpperCase is called on it first. An exact match on the
        // running server returns immediately, so the fallbacks below run only for names the server
        // does not define.
        Material m = Material.getMaterial(n);
        if (m != null) return new ItemStack(m);
        // Colour families in legacy data-value order; legacy data value = index (dye inverts).
        String[] col = {"WHITE","ORANGE","MAGENTA","LIGHT_BLUE","YELLOW","LIME","PINK","GRAY",
            "LIGHT_GRAY","CYAN","PURPLE","BLUE","BROWN","GREEN","RED","BLACK"};
        // The loop index doubles as the legacy data value. For LIME_WOOL, i is 5, giving WOOL with
        // durability 5. For LIME_DYE, the durability is 15 - 5 = 10, because dye colours run in
        // reverse order.
        for (int i = 0; i < col.length; i++) {
            if (n.equals(col[i] + "_STAINED_GLASS_PANE"))
                return new ItemStack(Material.getMaterial("STAINED_GLASS_PANE"), 1, (short) i);
            if (n.equals(col[i] + "_WOOL"))
                return new ItemStack(Material.getMaterial("WOOL"), 1, (short) i);
            if (n.equals(col[i] + "_DYE"))
                return new ItemStack(Material.getMaterial("INK_SACK"), 1, (short) (15 - i));
        }
        // This point is reached only when the name neither exists on the server nor matches a
        // colour family. Most cases reuse the constants resolved above, so they yield whichever
        // older name the server defines. MAGMA_BLOCK and OBSERVER substitute NETHERRACK and
        // DISPENSER when their constants are null.
        switch (n) {
            // PLAYER_HEAD and ZOMBIE_HEAD both map to SKULL_ITEM and differ only in the durability
            // value passed.
            case "PLAYER_HEAD":   return new ItemStack(Material.getMaterial("SKULL_ITEM"), 1, (short) 3);
            case "ZOMBIE_HEAD":   return new ItemStack(Material.getMaterial("SKULL_ITEM"), 1, (short) 2);
            case "CLOCK":         return new ItemStack(CLOCK);
            case "COMMAND_BLOCK": return new ItemStack(COMMAND_BLOCK);
            case "OAK_SIGN":      return new ItemStack(OAK_SIGN);
            case "WRITABLE_BOOK": return new ItemStack(WRITABLE_BOOK);
            case "IRON_BARS":     return new ItemStack(IRON_BARS);
            case "COBWEB":        return new ItemStack(COBWEB);
            case "FIREWORK_ROCKET": return new ItemStack(FIREWORK_ROCKET);
            case "MAGMA_BLOCK":   return new ItemStack(MAGMA_BLOCK != null ? MAGMA_BLOCK : Material.NETHERRACK);
            case "OBSERVER":      return new ItemStack(OBSERVER != null ? OBSERVER : Material.DISPENSER);
            case "PISTON":        return new ItemStack(PISTON);
            case "STICKY_PISTON": return new ItemStack(STICKY_PISTON);
            case "REPEATER":      return new ItemStack(REPEATER);
            case "COMPARATOR":    return new ItemStack(COMPARATOR);
            case "END_PORTAL_FRAME": return new ItemStack(END_PORTAL_FRAME);
            case "TNT_MINECART":  return new ItemStack(TNT_MINECART);
            case "CHEST_MINECART": return new ItemStack(CHEST_MINECART);
            case "WHITE_CARPET":  return new ItemStack(WHITE_CARPET);
            case "OAK_SLAB":      return new ItemStack(OAK_SLAB);
            // RED_SAND is built as SAND with durability 1 rather than through the RED_SAND
            // constant.
            case "RED_SAND":      return new ItemStack(Material.SAND, 1, (short) 1);
            // Any other name, including a misspelt one, returns a single PAPER, so unmapped names
            // still produce an ItemStack.
            default:              return new ItemStack(Material.PAPER);
        }
    }
}
