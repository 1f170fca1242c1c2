// Stand-in of the server API for running and testing the plugin: vibrations that sculk sensors hear.
package org.bukkit;

public abstract class GameEvent implements Keyed {
    public static final GameEvent BLOCK_ACTIVATE = of("block_activate"), BLOCK_DEACTIVATE = of("block_deactivate"),
            BLOCK_OPEN = of("block_open"), BLOCK_CLOSE = of("block_close"), STEP = of("step");

    private static GameEvent of(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new GameEvent() { public NamespacedKey getKey() { return k; } };
    }

    @Override public String toString() { return getKey().toString(); }
}
