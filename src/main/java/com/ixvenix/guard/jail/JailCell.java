package com.ixvenix.guard.jail;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;

/**
 * ---------------------------------------------------------------------------
 *  JailCell — the one-room jail. Unless jail.location points at a loaded
 *  world, it uses (and creates if needed) a void world and builds a cell at
 *  0,101,0: floor, walls and ceiling with a light in the ceiling center, all
 *  taken from config. The cell is 3x3, or 3x4 when jail.cell-size is "3x4".
 * ---------------------------------------------------------------------------
 */
public final class JailCell {

    private final BotchedGuard plugin;

    /** world and feet-level block coordinates of the cell */
    private String worldName;
    private int    cx, cy, cz;
    private int    depth = 3;        // 3 = 3x3 cell, 4 = 3x4 cell
    private boolean ready;

    public JailCell(BotchedGuard plugin) { this.plugin = plugin; }

    /** Resolve / create the jail world and cell. Loads from config or builds the default. */
    public void setup() {
        // Cleared first so that every early return below leaves the jail not ready.
        ready = false;
        FileConfiguration c = plugin.getConfig();
        // Any value other than "3x4" (trimmed, any case) gives a 3x3 cell.
        depth = c.getString("jail.cell-size", "3x3").trim().equalsIgnoreCase("3x4") ? 4 : 3;

        /* an explicit operator location wins */
        String loc = c.getString("jail.location", "");
        if (loc != null && !J.blank(loc)) {
            // Fewer than four parts or a non-numeric coordinate throws here. The catch then falls
            // through to the void world. Parts after the fourth are ignored.
            String[] p = loc.split(",");
            try {
                worldName = p[0].trim();
                cx = Integer.parseInt(p[1].trim());
                cy = Integer.parseInt(p[2].trim());
                cz = Integer.parseInt(p[3].trim());
                if (Bukkit.getWorld(worldName) != null) {
                    ready = true;
                    // With build-cell false the operator's existing structure is used as is.
                    if (c.getBoolean("jail.build-cell", true)) build();
                    return;
                }
                // jail.location stays in config, so a later setup() retries it once the world is
                // loaded.
                plugin.getLogger().warning("Jail world '" + worldName + "' isn't loaded. Using the BotchedGuard void world until it is.");
            } catch (RuntimeException e) {
                plugin.getLogger().warning("jail.location '" + loc + "' should look like world,x,y,z. Using the void world.");
            }
        }

        /* build / load our own void jail world */
        String vw = c.getString("jail.void-world-name", "botchedguard_jail");
        World w = Bukkit.getWorld(vw);
        if (w == null) {
            try {
                w = new WorldCreator(vw).generator(new VoidGenerator())
                        .generateStructures(false).environment(World.Environment.NORMAL).createWorld();
            } catch (UnsupportedOperationException ex) {
                /* Folia can't create worlds at runtime — operator must set a jail location instead */
                plugin.getLogger().severe("This server can't create worlds (Folia). Stand where the jail should be and run /bg jail set.");
                return;
            }
            if (w == null) { plugin.getLogger().severe("Could not create the jail world."); return; }
        }
        rules(w);
        // Time 6000 is noon. It stays there because rules() turns off doDaylightCycle.
        w.setTime(6000L);
        w.setSpawnLocation(0, 101, 0);
        worldName = w.getName();
        // Feet at y=101 match the generator's fixed spawn of 0.5,101,0.5.
        cx = 0; cy = 101; cz = 0;          // floor at y=100
        ready = true;
        // The void world always gets its cell built, whatever jail.build-cell says.
        build();
    }

    /** Point the jail at a new spot (used by /bg jail set). */
    public void set(Location feet, boolean buildIt) {
        // Written in the world,x,y,z form that setup() parses.
        String s = feet.getWorld().getName() + "," + feet.getBlockX() + "," + feet.getBlockY() + "," + feet.getBlockZ();
        plugin.getConfig().set("jail.location", s);
        plugin.getConfig().set("jail.build-cell", buildIt);
        plugin.saveConfig();
        worldName = feet.getWorld().getName();
        cx = feet.getBlockX(); cy = feet.getBlockY(); cz = feet.getBlockZ();
        ready = true;
        if (buildIt) build();
    }

    /**
     * The world can be unloaded after setup, so it is looked up again on every call.
     */
    public boolean ready()  { return ready && world() != null; }
    public World  world()   { return worldName == null ? null : Bukkit.getWorld(worldName); }

    /* geometry: a 3-wide room; depth 3 = z in [cz-1..cz+1] (center z=cz), depth 4 = z in [cz-1..cz+2] (center z=cz+1) */
    private int minX()   { return cx - 1; }
    private int maxX()   { return cx + 1; }
    private int minZ()   { return cz - 1; }
    /**
     * Worked example with cz=0: depth 3 gives walls at z=-2 and z=2, depth 4 gives walls at z=-2
     * and z=3.
     */
    private int maxZ()   { return cz - 2 + depth; }     // depth 3 -> cz+1 ; depth 4 -> cz+2
    private int minY()   { return cy; }                  // lowest air block (floor is below)
    private int maxY()   { return cy + 2; }              // highest air block (ceiling is above)

    /** Feet location for spawning / teleporting into the cell (center of the floor). */
    public Location center() {
        World w = world(); if (w == null) return null;
        // A 4-deep room spans block edges cz-1 to cz+3, so its midpoint cz+1.0 falls on a block
        // boundary rather than a block center.
        double z = (depth == 4) ? cz + 1.0 : cz + 0.5;   // depth-3 room centers on z=cz; depth-4 on z=cz+1
        return new Location(w, cx + 0.5, cy, z, 0f, 0f);
    }

    /** True if the given location is "inside" the cell (with a little slack for stray Y). */
    public boolean inside(Location l) {
        if (l == null || l.getWorld() == null || !l.getWorld().getName().equals(worldName)) return false;
        double x = l.getX(), y = l.getY(), z = l.getZ();
        // The max bounds add 1 because a block's far face is at coordinate+1. With cx=0 this
        // accepts x from -1.05 to 2.05. The Y slack lets a player sink slightly or jump without
        // counting as outside.
        return x >= minX() - 0.05 && x <= maxX() + 1.05
            && z >= minZ() - 0.05 && z <= maxZ() + 1.05
            && y >= minY() - 0.6 && y <= maxY() + 1.2;
    }

    public boolean isCellBlock(Block b) {
        if (b == null || !b.getWorld().getName().equals(worldName)) return false;
        // This also covers the shell one block out (floor, walls and ceiling), so it matches
        // exactly the volume build() writes.
        return b.getX() >= minX() - 1 && b.getX() <= maxX() + 1
            && b.getZ() >= minZ() - 1 && b.getZ() <= maxZ() + 1
            && b.getY() >= minY() - 1 && b.getY() <= maxY() + 1;
    }

    public String describe() {
        return worldName + " " + cx + " " + cy + " " + cz + " (3x" + depth + ")";
    }

    /** Looks up a material from config, falling back to default if the name is missing/illegal. */
    private Material mat(String key, Material def) {
        String n = plugin.getConfig().getString("jail.materials." + key, def.name());
        Material m = n == null ? null : Material.matchMaterial(n.trim().toUpperCase(Locale.ROOT));
        return (m != null && m.isBlock()) ? m : def;
    }

    /**
     * Builds a hollow room with materials from config:
     *  floor (default bedrock), walls (default glass), ceiling (default bedrock),
     *  light fixture in the ceiling center (default sea lantern).
     */
    public void build() {
        final Location c = center(); if (c == null) return;
        final Material floor = mat("floor", M.BEDROCK);
        final Material walls = mat("walls", M.GLASS);
        final Material ceiling = mat("ceiling", M.BEDROCK);
        final Material light = mat("light", M.SEA_LANTERN);
        final World w = c.getWorld();
        Sched.REGION.execute(plugin, c, () -> {
            // Materials are resolved once before scheduling, so config is not read per block
            // inside the task.
            for (int x = minX() - 1; x <= maxX() + 1; x++)
                for (int z = minZ() - 1; z <= maxZ() + 1; z++)
                    for (int y = minY() - 1; y <= maxY() + 1; y++) {
                        boolean edge = x < minX() || x > maxX() || z < minZ() || z > maxZ();
                        Material m;
                        if (y == minY() - 1) m = floor;                      // floor under the cell
                        else if (y == maxY() + 1) m = (x == cx && z == (minZ() + maxZ()) / 2) ? light : ceiling;
                        else m = edge ? walls : M.AIR;
                        Block b = w.getBlockAt(x, y, z);
                        // Placing without physics keeps walls and lights from updating neighbours.
                        // Skipping blocks that already match makes rebuilding an intact cell
                        // cheap.
                        if (b.getType() != m) b.setType(m, false);
                    }
        });
    }

    private static void rules(World w) {
        for (String r : new String[]{"doMobSpawning", "doDaylightCycle", "doWeatherCycle", "doFireTick", "announceAdvancements"}) {
            // Rule names unknown to this server version are skipped, and any error is swallowed so
            // the remaining rules still apply.
            try { if (w.isGameRule(r)) w.setGameRuleValue(r, "false"); } catch (Throwable ignored) {}
        }
    }

    /** A generator that produces nothing — pure void. */
    public static final class VoidGenerator extends ChunkGenerator {
        @Override public boolean shouldGenerateNoise()      { return false; }
        @Override public boolean shouldGenerateSurface()    { return false; }
        @Override public boolean shouldGenerateCaves()      { return false; }
        @Override public boolean shouldGenerateDecorations(){ return false; }
        @Override public boolean shouldGenerateMobs()       { return false; }
        @Override public boolean shouldGenerateStructures() { return false; }
        @Override public boolean shouldGenerateBedrock()    { return false; }
        @Override public Location getFixedSpawnLocation(World world, Random random) {
            return new Location(world, 0.5, 101, 0.5);
        }
        @Override public List<BlockPopulator> getDefaultPopulators(World world) {
            return new ArrayList<>();
        }
        @Override public ChunkGenerator.ChunkData generateChunkData(World world, Random random, int x, int z, ChunkGenerator.BiomeGrid biome) {
            // Empty chunk data leaves every chunk all air.
            return createChunkData(world);
        }
    }
}
