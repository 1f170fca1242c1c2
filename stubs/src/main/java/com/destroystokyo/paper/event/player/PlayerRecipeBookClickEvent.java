// Stand-in of the server API for running and testing the plugin.
package com.destroystokyo.paper.event.player;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerRecipeBookClickEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private NamespacedKey recipe;
    private boolean makeAll;

    public PlayerRecipeBookClickEvent(Player player, NamespacedKey recipe, boolean makeAll) {
        super(player);
        this.recipe = recipe;
        this.makeAll = makeAll;
    }

    public NamespacedKey getRecipe() { return recipe; }

    public void setRecipe(NamespacedKey recipe) { this.recipe = recipe; }

    public boolean isMakeAll() { return makeAll; }

    public void setMakeAll(boolean makeAll) { this.makeAll = makeAll; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
