// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.Set;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Picks the meta kind from the material's name: books, heads, potions, bundles, block-state items, else plain. */
public class StandInItemFactory implements ItemFactory {
    public static final StandInItemFactory INSTANCE = new StandInItemFactory();

    /**
     * Builds a fresh, unplaced block state of a material (a shulker box with an empty inventory...);
     * set by the world part of the stand-in. BlockStateMeta#getBlockState gives null until then.
     */
    public static volatile Function<Material, BlockState> blockStates = m -> null;

    private static final Set<String> STATE_BLOCKS = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "HOPPER",
            "DISPENSER", "DROPPER", "FURNACE", "BLAST_FURNACE", "SMOKER", "BREWING_STAND");

    /**
     * Only these few meta kinds exist here. Materials such as leather armour, banners, maps or
     * fireworks fall to a plain meta, and signs or spawners get no block-state meta, whereas the
     * server gives each its own meta type.
     */
    static String kind(Material m) {
        String n = m.name();
        if (n.equals("WRITABLE_BOOK") || n.equals("WRITTEN_BOOK")) return "BOOK";
        if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) return "SKULL";
        if (n.endsWith("POTION") || n.equals("TIPPED_ARROW")) return "POTION";
        if (n.endsWith("BUNDLE")) return "BUNDLE";
        if (n.endsWith("SHULKER_BOX") || STATE_BLOCKS.contains(n)) return "BLOCK_STATE";
        return "ITEM";
    }

    static StandInMeta kind(String kind) {
        return switch (kind) {
            case "BOOK" -> new StandInBookMeta();
            case "SKULL" -> new StandInSkullMeta();
            case "POTION" -> new StandInPotionMeta();
            case "BUNDLE" -> new StandInBundleMeta();
            case "BLOCK_STATE" -> new StandInBlockStateMeta();
            default -> new StandInMeta();
        };
    }

    @Override
    public StandInMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) return null;
        StandInMeta m = kind(kind(material));
        m.material(material);
        return m;
    }

    /** A copy of the meta fit for the material: the same kind cloned, else a new kind keeping the shared parts. */
    @Override
    public StandInMeta asMetaFor(ItemMeta meta, Material material) {
        if (material == null || material.isAir()) return null;
        StandInMeta old = (StandInMeta) meta, m;
        if (old.kind().equals(kind(material))) {
            m = old.clone();
        } else {
            m = kind(kind(material));
            m.copyBase(old);
        }
        m.material(material);
        return m;
    }
}
