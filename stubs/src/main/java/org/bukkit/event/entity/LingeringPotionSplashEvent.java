// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

public class LingeringPotionSplashEvent extends ProjectileHitEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The AreaEffectCloud is dropped here; Bukkit returns it from getAreaEffectCloud.
     */
    public LingeringPotionSplashEvent(ThrownPotion potion, Entity hitEntity, Block hitBlock, BlockFace hitFace, AreaEffectCloud entity) {
        super(potion, hitEntity, hitBlock, hitFace);
    }

    @Override public ThrownPotion getEntity() { return (ThrownPotion) super.getEntity(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
