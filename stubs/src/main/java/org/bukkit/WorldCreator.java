// Stand-in of the server API for running and testing the plugin: options for creating a world.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;
    private boolean structures = true;
    private World.Environment environment = World.Environment.NORMAL;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public WorldCreator generator(ChunkGenerator g) { generator = g; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generateStructures(boolean b) { structures = b; return this; }
    public boolean generateStructures() { return structures; }
    public WorldCreator environment(World.Environment env) { environment = env; return this; }
    public World.Environment environment() { return environment; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
