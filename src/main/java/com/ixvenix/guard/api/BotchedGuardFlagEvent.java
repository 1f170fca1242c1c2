package com.ixvenix.guard.api;

import com.ixvenix.guard.flag.Detection;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when BotchedGuard flags something.
 */
public final class BotchedGuardFlagEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through this shared list, so it must be static and match what
     * getHandlerList returns.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Detection detection;
    private boolean cancelled;

    /**
     * The async value has to match the thread the event is fired on, or Bukkit rejects the call.
     */
    public BotchedGuardFlagEvent(Detection detection, boolean async) {
        super(async);
        this.detection = detection;
    }

    public Detection getDetection() {
        return detection;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks for this static method by name when registering listeners for the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
