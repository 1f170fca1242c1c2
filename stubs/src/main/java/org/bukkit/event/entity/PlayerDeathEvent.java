// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Always false here, with no setKeepInventory; deathMessage is also dropped, unlike Bukkit.
     */
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
    }

    @Override public Player getEntity() { return (Player) entity; }

    public Player getPlayer() { return getEntity(); }

    public boolean getKeepInventory() { return keepInventory; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
