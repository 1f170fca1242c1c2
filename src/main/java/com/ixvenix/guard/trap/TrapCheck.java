/*
 * Base for the trap checks: it reads the shared break-trap, own-traps-too and tell-owner settings,
 * then lets each subclass read its own in loadTrap. foreign decides which players a marked trap
 * may not hit. stopped tells both players and files a detection against the owner, held back by a
 * per owner and victim cooldown.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.medium.MediumCheck;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;

public abstract class TrapCheck extends MediumCheck {

    protected final TrapMarks marks;
    protected boolean breakTrap;
    protected boolean ownTrapsToo;
    protected boolean tellOwner;

    protected TrapCheck(BotchedGuard plugin, String key, MediumSystem system, TrapMarks marks) {
        super(plugin, Setting.get(key), system);
        this.marks = marks;
    }

    /**
     * Common settings are read before loadTrap, so subclasses can rely on them there.
     */
    @Override protected void load() {
        breakTrap = bool("break-trap", true);
        ownTrapsToo = bool("own-traps-too", false);
        tellOwner = bool("tell-owner", true);
        loadTrap();
    }

    protected void loadTrap() {}

    /**
     * An unmarked trap is never foreign; otherwise anyone but the owner is, and with own-traps-too
     * the owner as well.
     */
    protected boolean foreign(TrapMarks.Owner o, Player victim) {
        if (o == null) return false;
        return ownTrapsToo || !o.uuid().equals(victim.getUniqueId());
    }

    /** True when a player caused the damage, directly or with a projectile. */
    protected static boolean pvp(EntityDamageEvent e) {
        Entity causing = Dmg.causing(e);
        if (causing instanceof Player) return true;
        Entity direct = Dmg.direct(e);
        // For a projectile the shooter decides, so an arrow from a dispenser, whose shooter is not
        // a player, gives false.
        if (direct instanceof Projectile) return X.call(direct, "getShooter") instanceof Player;
        return false;
    }

    protected void stopped(Player victim, TrapMarks.Owner owner, Location at, String what) {
        // The victim is always told, even when the cooldown below holds the flag back.
        tell(victim, "trap.stopped", Messages.ph("trap", setting.displayName()));

        if (tellOwner) {
            Player o = plugin.getServer().getPlayer(owner.uuid());
            // The owner is told only when online and not the victim, which can only happen with
            // own-traps-too.
            if (o != null && !o.equals(victim)) {
                tell(o, "trap.owner", Messages.ph("trap", setting.displayName()),
                        Messages.ph("player", victim.getName()));
            }
        }

        // The key pairs owner and victim, so each pair is rate-limited on its own.
        if (!cooldownOk("trap|" + owner.uuid() + "|" + victim.getUniqueId())) return;
        // The detection names the owner as the offending player; the location falls back to the
        // victim's when at is null.
        flag(detection().player(owner.name(), owner.uuid())
                .at(at == null ? victim.getLocation() : at)
                .details(what + " aimed at " + victim.getName() + " (" + victim.getUniqueId() + ")")
                .action("trap stopped")
                .points(points));
    }

    protected static Block feet(Player p) { return p.getLocation().getBlock(); }
    /**
     * Uses the eye position, which can lie in a different block from feet.
     */
    protected static Block head(Player p) { return p.getEyeLocation().getBlock(); }
}
