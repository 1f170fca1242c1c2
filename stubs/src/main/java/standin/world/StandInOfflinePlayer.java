// Stand-in of the server API for running and testing the plugin: a player the server knows by id.
package standin.world;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private boolean op;

    public StandInOfflinePlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    static boolean known(UUID id) {
        for (OfflinePlayer p : Bukkit.getOfflinePlayers()) if (p.getUniqueId().equals(id)) return true;
        return false;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Player getPlayer() { return Bukkit.getPlayer(uuid); }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public boolean hasPlayedBefore() { return known(uuid); }
    /**
     * Offline op status lives only in this object's field, unlike the server, which keeps it in
     * its shared operator list.
     */
    @Override public boolean isOp() { return isOnline() ? getPlayer().isOp() : op; }

    @Override
    public void setOp(boolean value) {
        op = value;
        if (isOnline()) getPlayer().setOp(value);
    }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "StandInOfflinePlayer{name=" + name + "}"; }
}
