// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    protected boolean canBuild;
    protected ItemStack itemInHand;
    protected Player player;
    protected EquipmentSlot hand;

    /**
     * In this stub replacedBlockState and placedAgainst are dropped, so there is no
     * getBlockReplacedState or getBlockAgainst as in Bukkit.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.itemInHand = itemInHand;
        this.player = thePlayer;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }

    public Block getBlockPlaced() { return getBlock(); }

    public ItemStack getItemInHand() { return itemInHand; }

    public EquipmentSlot getHand() { return hand; }

    public boolean canBuild() { return canBuild; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
