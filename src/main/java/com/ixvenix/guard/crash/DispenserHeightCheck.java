/*
 * Cancels a dispense when the dispenser sits on the top or bottom layer of its world and faces out
 * of it, up at the top or down at the bottom. It reports the event with zero points, at most once
 * per cooldown for each block position.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockDispenseEvent;

/**
 * Refuses dispensing from a block at the top or bottom of the world height when it faces out of
 * the world. Flagged without points; no kick.
 */
public final class DispenserHeightCheck extends CrashCheck {

    public DispenserHeightCheck(BotchedGuard plugin, Setting setting, CrashSystem system) { super(plugin, setting, system); }

    @Override
    protected void load() {}

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) {
        Block b = e.getBlock();
        World w = b.getWorld();
        if (!enabled(w)) return;
        // Top layer is max height minus one, e.g. y 319 when the max height is 320.
        boolean top = b.getY() >= w.getMaxHeight() - 1;
        boolean bottom = b.getY() <= X.minHeight(w);
        if (!top && !bottom) return;

        BlockFace f = X.facing(b);
        // A block with no facing cannot point out of the world, so it is left alone.
        if (f == null) return;
        boolean out = (f == BlockFace.UP && top) || (f == BlockFace.DOWN && bottom);
        if (!out) return;

        e.setCancelled(true);
        // The key holds world and coordinates, so each block has its own cooldown, and the
        // dispense is cancelled every time even when the report is held back.
        if (cooldownOk("disp|" + w.getName() + "|" + b.getX() + "," + b.getY() + "," + b.getZ()))
            flag(detection().player("unknown", null).at(b.getLocation())
                 .details(b.getType().name().toLowerCase() + " at the build limit (y " + b.getY() + ") facing " + f.name().toLowerCase()
                          + " tried to dispense " + e.getItem().getType().name().toLowerCase())
                 .action("dispense refused").points(0));
    }
}
