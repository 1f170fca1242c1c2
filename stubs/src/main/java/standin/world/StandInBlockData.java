// Stand-in of the server API for running and testing the plugin: block data as a proxy that carries
// exactly the property interfaces (waterlogged, facing, lit, extended) the block's kind has, so probes by
// method name see what the server would offer.
package standin.world;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Piston;

final class StandInBlockData implements InvocationHandler {
    private final Material type;
    private final Map<String, Object> props;

    private StandInBlockData(Material type, Map<String, Object> props) {
        this.type = type;
        this.props = props;
    }

    static BlockData of(Material m) {
        String n = m.name();
        Map<String, Object> p = new TreeMap<>();
        if (ends(n, "SLAB", "STAIRS", "SIGN", "TRAPDOOR", "FENCE", "PANE", "RAIL", "LANTERN", "CAMPFIRE", "SENSOR")
                || is(n, "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "IRON_BARS", "LADDER", "SCAFFOLDING", "POINTED_DRIPSTONE",
                "LIGHTNING_ROD", "SCULK_SHRIEKER", "DECORATED_POT", "LIGHT", "BARRIER")) p.put("Waterlogged", false);
        // Facing always starts at north here. On the server some kinds start otherwise: a hopper
        // faces down, and an end rod or shulker box faces up.
        if (ends(n, "WALL_SIGN", "TRAPDOOR", "_DOOR", "FENCE_GATE", "SHULKER_BOX", "_BED", "WALL_HEAD", "WALL_SKULL",
                "BUTTON", "CAMPFIRE", "ANVIL", "FURNACE", "WALL_TORCH")
                || is(n, "DISPENSER", "DROPPER", "OBSERVER", "PISTON", "STICKY_PISTON", "PISTON_HEAD", "HOPPER", "CHEST",
                "TRAPPED_CHEST", "ENDER_CHEST", "BARREL", "SMOKER", "LECTERN", "CHISELED_BOOKSHELF", "LADDER", "REPEATER",
                "COMPARATOR", "END_ROD", "LEVER", "TRIPWIRE_HOOK", "BEEHIVE", "BEE_NEST", "STONECUTTER", "GRINDSTONE", "LOOM",
                "END_PORTAL_FRAME", "BELL", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "VAULT",
                "DECORATED_POT", "CALIBRATED_SCULK_SENSOR")) p.put("Facing", BlockFace.NORTH);
        // Lit always starts false here. On the server a campfire and a redstone torch default to
        // lit.
        if (ends(n, "CAMPFIRE", "FURNACE") || is(n, "SMOKER", "REDSTONE_TORCH", "REDSTONE_WALL_TORCH", "REDSTONE_LAMP"))
            p.put("Lit", false);
        if (is(n, "PISTON", "STICKY_PISTON")) p.put("Extended", false);
        return make(m, p);
    }

    private static BlockData make(Material m, Map<String, Object> p) {
        List<Class<?>> in = new ArrayList<>(List.of(BlockData.class));
        if (p.containsKey("Waterlogged")) in.add(Waterlogged.class);
        if (p.containsKey("Facing")) in.add(Directional.class);
        if (p.containsKey("Lit")) in.add(Lightable.class);
        if (p.containsKey("Extended")) in.add(Piston.class);
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), in.toArray(new Class<?>[0]),
                new StandInBlockData(m, p));
    }

    private static boolean ends(String n, String... s) {
        for (String x : s) if (n.endsWith(x)) return true;
        return false;
    }

    private static boolean is(String n, String... s) { return List.of(s).contains(n); }

    private String asString() {
        StringBuilder b = new StringBuilder(type.getKey().toString());
        if (!props.isEmpty()) {
            List<String> kv = new ArrayList<>();
            props.forEach((k, v) -> kv.add(k.toLowerCase(Locale.ROOT) + "=" + String.valueOf(v).toLowerCase(Locale.ROOT)));
            b.append('[').append(String.join(",", kv)).append(']');
        }
        return b.toString();
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) {
        String n = m.getName();
        switch (n) {
            case "getMaterial": return type;
            case "clone": return make(type, new TreeMap<>(props));
            case "getAsString": case "toString": return asString();
            case "hashCode": return asString().hashCode();
            case "equals": return a[0] instanceof BlockData d && asString().equals(d.getAsString());
            default:
                // A setter stores its argument unchecked. The server's Directional.setFacing
                // rejects a face outside getFaces(), and here getFaces() gives null because no
                // such entry exists.
                if (n.startsWith("set")) { props.put(n.substring(3), a[0]); return null; }
                return props.get(n.substring(n.startsWith("is") ? 2 : 3));
        }
    }
}
