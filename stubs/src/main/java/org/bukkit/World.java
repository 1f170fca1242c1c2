// Stand-in of the server API for running and testing the plugin: a world (implemented by standin.world.StandInWorld).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    File getWorldFolder();
    int getMinHeight();
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location l);
    int getHighestBlockYAt(int x, int z);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location l);
    boolean isChunkLoaded(int x, int z);

    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> c);
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location l, double x, double y, double z);
    <T extends Entity> T spawn(Location l, Class<T> c);
    Entity spawnEntity(Location l, EntityType type);
    FallingBlock spawnFallingBlock(Location l, BlockData data);
    Item dropItem(Location l, ItemStack item);
    Item dropItemNaturally(Location l, ItemStack item);

    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    boolean setSpawnLocation(Location l);
    void setTime(long time);
    boolean isGameRule(String rule);
    boolean setGameRuleValue(String rule, String value);

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
