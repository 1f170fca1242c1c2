package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/**
 * Bedrock and end portal frames: a survival player breaking one, or a piston that faces or moves
 * one (the headless-piston retract that deletes the block in front), is stopped.
 */
public final class BedrockBreakingCheck extends MediumCheck {

    public BedrockBreakingCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("bedrock-breaking"), system);
    }

    @Override
    protected void load() {}

    private static boolean guarded(Material m) {
        return m == M.BEDROCK || m == M.END_PORTAL_FRAME;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player p = e.getPlayer();
        // Creative players may break them; in survival no break of these is possible without an
        // exploit.
        if (!guarded(b.getType()) || p.getGameMode() == GameMode.CREATIVE || !enabled(b.getWorld())) return;
        e.setCancelled(true);
        tell(p, "medium.bedrock");
        flagLimited(p, "break", b.getLocation(), "tried to break " + name(b.getType()) + " at "
                + b.getX() + " " + b.getY() + " " + b.getZ(), "break refused");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onExtend(BlockPistonExtendEvent e) { piston(e.getBlock(), e.getBlocks(), e); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onRetract(BlockPistonRetractEvent e) { piston(e.getBlock(), e.getBlocks(), e); }

    private void piston(Block piston, List<Block> moved, Cancellable e) {
        if (!enabled(piston.getWorld())) return;
        // The facing is read from the block itself, since a retract event reports the pull
        // direction rather than where the piston points.
        BlockFace f = X.facing(piston);
        Block hit = f != null && guarded(piston.getRelative(f).getType()) ? piston.getRelative(f) : null;
        for (Block b : moved) if (hit == null && guarded(b.getType())) hit = b;
        if (hit == null) return;
        e.setCancelled(true);
        flagMachine(piston.getLocation(), "piston", "piston at " + piston.getX() + " " + piston.getY() + " "
                + piston.getZ() + " acting on " + name(hit.getType()), "piston stopped");
    }

    private static String name(Material m) {
        return m.name().toLowerCase().replace('_', ' ');
    }
}
