// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) { this(who, quitMessage, QuitReason.DISCONNECTED); }

    /**
     * The reason is dropped, unlike Paper, whose getReason returns it.
     */
    public PlayerQuitEvent(Player who, String quitMessage, QuitReason reason) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() { return quitMessage; }

    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
