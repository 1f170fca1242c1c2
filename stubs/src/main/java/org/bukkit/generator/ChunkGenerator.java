// Stand-in of the server API for running and testing the plugin: a world generator (stand-in worlds start empty).
package org.bukkit.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class ChunkGenerator {
    /**
     * Gives null; Bukkit's default throws UnsupportedOperationException.
     */
    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) { return null; }
    public List<BlockPopulator> getDefaultPopulators(World world) { return new ArrayList<>(); }
    public Location getFixedSpawnLocation(World world, Random random) { return null; }
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }
    public boolean shouldGenerateBedrock() { return false; }

    protected final ChunkData createChunkData(World world) {
        // Holds no blocks, only the world's height range.
        return new ChunkData() {
            public int getMinHeight() { return world.getMinHeight(); }
            public int getMaxHeight() { return world.getMaxHeight(); }
        };
    }

    public interface ChunkData {
        int getMinHeight();
        int getMaxHeight();
    }

    public interface BiomeGrid { }
}
