// Stand-in of the server API for running and testing the plugin.
package org.bukkit.persistence;

import java.io.IOException;
import java.util.Set;

import org.bukkit.NamespacedKey;

/** Plugin data stored on an item, entity or block under namespaced keys. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();

    byte[] serializeToBytes() throws IOException;
}
