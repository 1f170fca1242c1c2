// Stand-in of the server API for running and testing the plugin: an entity in a world (standin.world.StandInEntity).
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Location getLocation();
    World getWorld();
    Chunk getChunk();
    BoundingBox getBoundingBox();
    Vector getVelocity();
    void setVelocity(Vector v);
    boolean isOnGround();
    boolean teleport(Location l);
    boolean teleport(Location l, TeleportCause cause);
    CompletableFuture<Boolean> teleportAsync(Location l);
    CompletableFuture<Boolean> teleportAsync(Location l, TeleportCause cause);
    List<Entity> getNearbyEntities(double x, double y, double z);

    void remove();
    boolean isDead();
    boolean isValid();

    Entity getPassenger();
    boolean setPassenger(Entity passenger);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean eject();
    boolean isEmpty();
    Entity getVehicle();
    boolean isInsideVehicle();
    boolean leaveVehicle();

    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    int getTicksLived();
    void setTicksLived(int ticks);
    int getFireTicks();
    void setFireTicks(int ticks);
    void setFallDistance(float distance);
    void setGravity(boolean gravity);
    void setSilent(boolean silent);
    void setInvulnerable(boolean invulnerable);
    void setPersistent(boolean persistent);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
}
