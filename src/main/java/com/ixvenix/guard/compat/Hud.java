package com.ixvenix.guard.compat;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Floating labels above players, player bossbars and action bars.
 *
 * Our tag entities carry the `botchedguard_jail_tag` scoreboard tag; armour stands are also
 * recognised by the `§b§g§r` name prefix.
 *
 * On 1.19.4+ the label is a text display riding the player as a passenger; otherwise it is a
 * small invisible marker armour stand.
 */
public final class Hud {
    private Hud() {
    }

    /** Invisible colour-code prefix marking our armour-stand tags by name. */
    public static final String SIG = "§b§g§r";

    /** Scoreboard tag that marks our tag entities. */
    public static final String TAG = "botchedguard_jail_tag";

    // ---- floating tag -------------------------------------------------------------------------

    private static final Class<?> TEXT_DISPLAY = V.at(19, 4)
            ? X.cls("org.bukkit.entity.TextDisplay") : null;

    /** True when `e` is one of OUR tag entities. */
    public static boolean isOurTag(Entity e) {
        if (e == null) return false;
        Object tags = X.call(e, "getScoreboardTags");
        // The scoreboard tag is checked first. Armour stands without it are still recognised by
        // the SIG name prefix.
        if (tags instanceof Set && ((Set<?>) tags).contains(TAG)) return true;
        if (e instanceof ArmorStand) {
            String n = X.customName(e);
            return n != null && n.startsWith(SIG);
        }
        return false;
    }

    /**
     * Spawn a tag above `p`, pin it to them as a passenger and hide it from their own client.
     * Null if the tag entity couldn't be spawned.
     */
    public static Entity spawnTag(Plugin pl, Player p, Msg text) {
        // The spawn point is 2.2 blocks above the feet. Once the entity is mounted as a passenger,
        // the vehicle determines where it sits.
        Location at = p.getLocation().add(0, 2.2, 0);
        Entity e;
        if (TEXT_DISPLAY != null) {
            e = spawnDisplay(p.getWorld(), at, text);
        } else {
            ArmorStand a = p.getWorld().spawn(at, ArmorStand.class);
            a.setVisible(false);
            a.setSmall(true);
            a.setGravity(false);
            X.call(a, "setMarker", new Class[]{boolean.class}, true);
            X.call(a, "setInvulnerable", new Class[]{boolean.class}, true);
            X.call(a, "setSilent", new Class[]{boolean.class}, true);
            X.call(a, "setPersistent", new Class[]{boolean.class}, false);
            X.call(a, "setCollidable", new Class[]{boolean.class}, false);
            // The SIG prefix here is what isOurTag matches on for armour stands.
            a.setCustomName(SIG + clip(text.legacy()));
            a.setCustomNameVisible(true);
            e = a;
        }
        // Only the text-display path can produce null. Exceptions from the armour-stand spawn
        // propagate to the caller.
        if (e == null) {
            return null;
        }
        // Tagging happens straight after the spawn, so cleanup can identify the entity.
        X.call(e, "addScoreboardTag", new Class[]{String.class}, TAG);
        X.call(p, "hideEntity", new Class[]{Plugin.class, Entity.class}, pl, e);
        // the tag rides the player as a passenger, so it follows them without teleports
        X.addPassenger(p, e);
        return e;
    }

    /** Update a live tag's text in place. */
    public static void setText(Entity e, Msg text) {
        if (e == null) {
            return;
        }
        // A text display gets its text set on every call. The armour-stand path compares the name
        // first and skips unchanged renames.
        if (TEXT_DISPLAY != null && TEXT_DISPLAY.isInstance(e)) {
            X.call(e, "setText", new Class[]{String.class}, text.legacy());
        } else {
            String n = SIG + clip(text.legacy());
            if (!n.equals(e.getCustomName())) {   // only rename when the text changed
                e.setCustomName(n);
            }
        }
    }

    /** True if `e` is a still-valid tag of the current spawn mode. */
    public static boolean usable(Entity e) {
        // A tag from the other spawn mode counts as unusable, e.g. an armour stand while text
        // displays are available.
        return e != null && e.isValid() && (TEXT_DISPLAY == null
                ? e instanceof ArmorStand : TEXT_DISPLAY.isInstance(e));
    }

    /** First line only, capped at 56 characters. */
    private static String clip(String s) {
        int nl = s.indexOf('\n');
        if (nl >= 0) {
            s = s.substring(0, nl);
        }
        // For example, "Jailed\n5 min" becomes "Jailed", and a 60-character first line keeps only
        // its first 56 characters.
        return s.length() > 56 ? s.substring(0, 56) : s;
    }

    /** Text display with a translucent background, lifted slightly above the spawn point. */
    private static Entity spawnDisplay(World w, Location at, Msg text) {
        // Any failure during spawning or setup makes this return null, and spawnTag passes that
        // null on.
        try {
            @SuppressWarnings("unchecked")
            Entity d = w.spawn(at, (Class<? extends Entity>) TEXT_DISPLAY);
            // A non-persistent entity is not saved with its chunk.
            X.call(d, "setPersistent", new Class[]{boolean.class}, false);
            Class<?> bb = X.cls("org.bukkit.entity.Display$Billboard");
            X.call(d, "setBillboard", new Class[]{bb}, X.enumConst(bb, "CENTER"));
            X.call(d, "setSeeThrough", new Class[]{boolean.class}, false);
            X.call(d, "setShadowed", new Class[]{boolean.class}, true);
            X.call(d, "setDefaultBackground", new Class[]{boolean.class}, false);
            Object col = X.callStatic(Color.class, "fromARGB",
                    new Class[]{int.class, int.class, int.class, int.class}, 0x6E, 0, 0, 0);
            if (col != null) {      // translucent black background
                X.call(d, "setBackgroundColor", new Class[]{Color.class}, col);
            }
            // A failure in this inner block keeps the display and leaves it with its default
            // transformation.
            try {
                // transformation with a small upward lift of the text
                Class<?> v3 = Class.forName("org.joml.Vector3f");
                Class<?> aa = Class.forName("org.joml.AxisAngle4f");
                Class<?> tr = Class.forName("org.bukkit.util.Transformation");
                // The arguments are a translation of 0.45 upward, identity rotations on both
                // sides, and unit scale.
                Object t = tr.getConstructor(v3, aa, v3, aa).newInstance(
                        v3.getConstructor(float.class, float.class, float.class)
                                .newInstance(0.0f, 0.45f, 0.0f),
                        aa.getConstructor().newInstance(),
                        v3.getConstructor(float.class, float.class, float.class)
                                .newInstance(1.0f, 1.0f, 1.0f),
                        aa.getConstructor().newInstance());
                X.call(d, "setTransformation", new Class[]{tr}, t);
            } catch (Throwable ignored) {
                // transformation is optional — the tag still works without it
            }
            X.call(d, "setText", new Class[]{String.class}, text.legacy());
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- bossbar ------------------------------------------------------------------------------

    private static final Class<?> BAR_COLOR = X.cls("org.bukkit.boss.BarColor");
    private static final Class<?> BAR_STYLE = X.cls("org.bukkit.boss.BarStyle");
    private static final Class<?> BAR_FLAG = X.cls("org.bukkit.boss.BarFlag");

    public static boolean hasBossBar() {
        return BAR_COLOR != null;
    }

    /**
     * Create + show a personal bossbar with a progress fill. Returns the handle, or null
     * where bossbars aren't available.
     */
    public static Object bar(Player p, String title, double progress, boolean yellow) {
        if (BAR_COLOR == null) {
            return null;
        }
        try {
            // An empty BarFlag array fills createBossBar's varargs parameter. The method is found
            // by reflection because the bar types are only resolved at runtime.
            Object flags = Array.newInstance(BAR_FLAG, 0);
            Method m = Bukkit.class.getMethod("createBossBar",
                    String.class, BAR_COLOR, BAR_STYLE, flags.getClass());
            Object b = m.invoke(null, title,
                    X.enumConst(BAR_COLOR, yellow ? "YELLOW" : "RED"),
                    X.enumConst(BAR_STYLE, "SOLID"), flags);
            X.call(b, "addPlayer", new Class[]{Player.class}, p);
            // This applies the clamped progress. It also sets the title and colour again.
            update(b, title, progress, yellow);
            return b;
        } catch (Throwable t) {
            return null;   // bossbar is best-effort
        }
    }

    public static void update(Object bar, String title, double progress, boolean yellow) {
        if (bar == null) {
            return;
        }
        X.call(bar, "setTitle", new Class[]{String.class}, title);
        // Progress is clamped to 0..1, because Bukkit rejects values outside that range. For
        // example, 1.4 becomes 1.0 and -0.2 becomes 0.
        X.call(bar, "setProgress", new Class[]{double.class}, Math.max(0, Math.min(1, progress)));
        X.call(bar, "setColor", new Class[]{BAR_COLOR}, X.enumConst(BAR_COLOR,
                yellow ? "YELLOW" : "RED"));
    }

    public static void hide(Object bar) {
        if (bar == null) {
            return;
        }
        // All viewers are detached before the bar is hidden.
        X.call(bar, "removeAll");
        X.call(bar, "setVisible", new Class[]{boolean.class}, false);
    }

    // ---- action bar ---------------------------------------------------------------------------

    /** Sends `text` to the player's action bar through the Spigot component API; false on failure. */
    public static boolean actionBar(Player p, Msg text) {
        try {
            Class<?> type = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Object sp = p.spigot();
            Method m = sp.getClass().getMethod("sendMessage", type, BaseComponent[].class);
            m.setAccessible(true);
            // The cast to Object makes the component array one argument instead of being spread as
            // invoke's varargs.
            m.invoke(sp, X.enumConst(type, "ACTION_BAR"), (Object) text.components());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Passes every one of our tag entities among `entities` to `remove`. */
    public static void cleanup(Iterable<Entity> entities, Consumer<Entity> remove) {
        // What removal means is up to the caller's callback. This only selects entities that pass
        // isOurTag.
        for (Entity e : entities) {
            if (isOurTag(e)) {
                remove.accept(e);
            }
        }
    }
}
