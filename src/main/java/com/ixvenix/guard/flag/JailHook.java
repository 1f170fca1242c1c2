package com.ixvenix.guard.flag;

import org.bukkit.entity.Player;

/**
 * Called on the player's scheduler when a flag escalates to Dupe Jail. Until a hook is set, the
 * default only logs a warning.
 *
 * @return a short note about what was done, stored on the follow-up flag.
 */
public interface JailHook {
    /**
     * Runs on the player's scheduler; the returned note becomes the follow-up flag's action.
     */
    String jail(Player player, Flag flag);
}
