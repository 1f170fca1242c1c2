package com.ixvenix.guard.lag;

import com.ixvenix.guard.compat.X;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/** Shared safety rails for machine cleanup. */
public final class Protect {
   private Protect() {}

   /**
    * True when cleanup must leave {@code e} alone: players, NPCs (tagged with
    * "NPC" metadata), named entities, entities of the given protected types,
    * tamed or leashed entities, and entities that carry passengers or ride a
    * vehicle.
    */
	public static boolean isProtected(Entity e, java.util.Set<EntityType> protectedTypes) {
      if (e instanceof Player) return true;
      // Entities tagged with "NPC" metadata count as NPCs.
      if (e.hasMetadata("NPC")) return true;
      // Any custom name protects the entity, whatever the name is.
      if (X.customName(e) != null) return true;
      if (protectedTypes.contains(e.getType())) return true;
      if (e instanceof Tameable t && t.isTamed()) return true;
      if (e instanceof org.bukkit.entity.LivingEntity le && le.isLeashed()) return true;
      // Riders and mounts are both protected, so cleanup never removes one side of a pair.
      return !X.passengers(e).isEmpty() || e.getVehicle() != null;
   }
}
