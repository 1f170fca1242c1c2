/*
 * Turns a damage event into an upper-case damage-type key and finds the entity that dealt the hit
 * and the one behind it. Each public method reads the damage-source API through reflection when
 * SOURCES found it at class load, and otherwise derives its answer from the legacy cause and
 * damager. The fallback for type refines some causes by inspecting the victim's surrounding blocks
 * or the falling or exploding entity, and causing reuses direct.
 */
package com.ixvenix.guard.compat;

import java.util.Locale;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/** Damage details: the damage-source API where present, version-proof fallbacks otherwise. */
public final class Dmg {
    private Dmg() {
    }

    /**
     * Evaluated once at class initialisation, so the branch taken by type, direct and causing
     * stays the same for the whole run.
     */
    private static final boolean SOURCES =
            X.method(EntityDamageEvent.class, "getDamageSource") != null;

    /** Normalised damage-type key, e.g. "IN_FIRE", "CAMPFIRE", "FALL". */
    public static String type(EntityDamageEvent e) {
        if (SOURCES) {
            Object src = X.call(e, "getDamageSource");
            Object t = src == null ? null : X.call(src, "getDamageType");
            Object key = t == null ? null : X.call(t, "getKey");
            if (key != null) {
                String k = key.toString();
                int i = k.indexOf(':');
                // A namespaced key such as "minecraft:in_fire" loses everything up to the colon
                // and becomes "IN_FIRE"; a key without a colon is only upper-cased.
                return (i >= 0 ? k.substring(i + 1) : k).toUpperCase(Locale.ROOT);
            }
        }
        // everything below matches causes by NAME, so a DamageCause constant missing on the
        // running version can't break the lookup
        String c = e.getCause().name();
        switch (c) {
            case "FALL":
                return stalagmite(e) ? "STALAGMITE" : "FALL";
            case "DROWNING":
                return "DROWN";
            case "FIRE_TICK":
                return "ON_FIRE";
            case "FIRE":
                return campfire(e) ? "CAMPFIRE" : "IN_FIRE";
            case "LAVA":
                return "LAVA";
            case "HOT_FLOOR":
                return "HOT_FLOOR";
            case "SUFFOCATION":
                return "IN_WALL";
            case "FREEZE":
                return "FREEZE";
            case "VOID":
                return "OUT_OF_WORLD";
            case "STARVATION":
                return "STARVE";
            case "CONTACT":
                return "CACTUS";
            case "KILL":
                return "GENERIC_KILL";
            case "BLOCK_EXPLOSION":
                return "EXPLOSION";
            case "ENTITY_EXPLOSION": {
                Entity d = direct(e);
                // Primed TNT traced back to a player counts as a player explosion; every other
                // entity explosion stays plain.
                return d instanceof TNTPrimed && causing(e) instanceof Player
                        ? "PLAYER_EXPLOSION" : "EXPLOSION";
            }
            case "FALLING_BLOCK": {
                Entity d = direct(e);
                if (d instanceof FallingBlock) {
                    String m = X.fallingType((FallingBlock) d).name();
                    // A substring test, so every material whose name contains ANVIL maps to the
                    // same key.
                    if (m.contains("ANVIL")) return "FALLING_ANVIL";
                    if (m.equals("POINTED_DRIPSTONE")) return "FALLING_STALACTITE";
                }
                return "FALLING_BLOCK";
            }
            default:
                return c;   // the raw cause name doubles as the key
        }
    }

    private static boolean campfire(EntityDamageEvent e) {
        Block b = e.getEntity().getLocation().getBlock();
        // Checks the block at the entity's feet and the block directly below it.
        return b.getType().name().contains("CAMPFIRE")
                || b.getRelative(0, -1, 0).getType().name().contains("CAMPFIRE");
    }

    private static boolean stalagmite(EntityDamageEvent e) {
        Block b = e.getEntity().getLocation().getBlock();
        // Same two-block check as campfire, but needs an exact material name match.
        return b.getType().name().equals("POINTED_DRIPSTONE")
                || b.getRelative(0, -1, 0).getType().name().equals("POINTED_DRIPSTONE");
    }

    /** Who directly dealt the hit — arrow, primed TNT, the attacker, …  */
    public static Entity direct(EntityDamageEvent e) {
        if (SOURCES) {
            Object src = X.call(e, "getDamageSource");
            Object d = src == null ? null : X.call(src, "getDirectEntity");
            // A null source, a missing method or a non-Entity result all give null.
            return d instanceof Entity ? (Entity) d : null;
        }
        // Only entity-on-entity events carry a damager, so other causes have no direct entity
        // here.
        return e instanceof EntityDamageByEntityEvent
                ? ((EntityDamageByEntityEvent) e).getDamager() : null;
    }

    /** Who's ultimately responsible — the shooter behind a projectile, the source behind primed TNT. */
    public static Entity causing(EntityDamageEvent e) {
        if (SOURCES) {
            Object src = X.call(e, "getDamageSource");
            Object d = src == null ? null : X.call(src, "getCausingEntity");
            return d instanceof Entity ? (Entity) d : null;
        }
        Entity d = direct(e);
        if (d instanceof Projectile) {
            // Read reflectively; a shooter that is not an Entity, such as a block source, yields
            // null.
            Object s = X.call(d, "getShooter");
            return s instanceof Entity ? (Entity) s : null;
        }
        if (d instanceof TNTPrimed) {
            return ((TNTPrimed) d).getSource();
        }
        // A melee attacker is both the direct and the causing entity.
        return d;
    }
}
