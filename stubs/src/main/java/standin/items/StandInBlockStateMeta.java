// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * Meta of an item that places a block with a state (shulker boxes, chests, barrels...). It keeps the
 * state's inventory contents; getBlockState builds a fresh state of the item's block through
 * StandInItemFactory.blockStates and fills it with copies of them.
 */
public class StandInBlockStateMeta extends StandInMeta implements BlockStateMeta {
    private Material type;
    private ItemStack[] contents;

    @Override public boolean hasBlockState() { return contents != null; }

    @Override
    public BlockState getBlockState() {
        BlockState st = StandInItemFactory.blockStates.apply(type);
        if (contents != null && st instanceof InventoryHolder h) h.getInventory().setContents(copy(contents));
        return st;
    }

    @Override
    public void setBlockState(BlockState state) {
        // Only an inventory's contents are kept. Any other part of the state is dropped, whereas
        // the server keeps the whole block entity data.
        contents = state instanceof InventoryHolder h ? copy(h.getInventory().getContents()) : new ItemStack[0];
    }

    @Override void material(Material t) { type = t; }
    @Override protected String kind() { return "BLOCK_STATE"; }

    private static ItemStack[] copy(ItemStack[] in) {
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[i] == null || in[i].getType().isAir() ? null : in[i].clone();
        return out;
    }

    @Override
    protected Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (contents != null) {
            List<ItemStack> l = new ArrayList<>(Arrays.asList(copy(contents)));
            while (!l.isEmpty() && l.get(l.size() - 1) == null) l.remove(l.size() - 1); // trailing empty slots are not kept
            m.put("block-items", l);
        }
        return m;
    }

    @Override
    protected void load(Map<String, ?> m) {
        super.load(m);
        if (m.get("block-items") instanceof List<?> l) contents = stacks(l).toArray(new ItemStack[0]);
    }

    @Override
    public StandInBlockStateMeta clone() {
        StandInBlockStateMeta c = (StandInBlockStateMeta) super.clone();
        if (contents != null) c.contents = copy(contents);
        return c;
    }
}
