// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Meta of a head: the owner's name, and the owner when set as a player. */
public class StandInSkullMeta extends StandInMeta implements SkullMeta {
    private String owner;
    private OfflinePlayer player;

    @Override
    public boolean setOwner(String name) {
        // This always returns true. CraftBukkit returns false and keeps the old owner for a name
        // longer than 16 characters.
        owner = name;
        player = null;
        return true;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer p) {
        player = p;
        owner = p == null ? null : p.getName();
        return true;
    }

    @Override protected String kind() { return "SKULL"; }

    @Override
    protected Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (owner != null) m.put("skull-owner", owner);
        return m;
    }

    @Override
    protected void load(Map<String, ?> m) {
        super.load(m);
        owner = (String) m.get("skull-owner");
    }

    @Override public StandInSkullMeta clone() { return (StandInSkullMeta) super.clone(); }
}
