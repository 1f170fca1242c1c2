// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

/** Meta of a bundle: the stacks it holds. */
public class StandInBundleMeta extends StandInMeta implements BundleMeta {
    private List<ItemStack> items = new ArrayList<>();

    @Override public boolean hasItems() { return !items.isEmpty(); }
    @Override public List<ItemStack> getItems() { return copy(items); }
    @Override public void setItems(List<ItemStack> l) { items = l == null ? new ArrayList<>() : copy(l); }
    /**
     * A null item fails here with a NullPointerException, and air is stored as given. The server
     * rejects a null or air item with an IllegalArgumentException.
     */
    @Override public void addItem(ItemStack item) { items.add(item.clone()); }
    @Override protected String kind() { return "BUNDLE"; }

    private static List<ItemStack> copy(List<ItemStack> l) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack i : l) if (i != null && !i.getType().isAir()) out.add(i.clone());
        return out;
    }

    @Override
    protected Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (!items.isEmpty()) m.put("items", copy(items));
        return m;
    }

    @Override
    protected void load(Map<String, ?> m) {
        super.load(m);
        if (m.get("items") instanceof List<?> l) items = stacks(l);
    }

    @Override
    public StandInBundleMeta clone() {
        StandInBundleMeta c = (StandInBundleMeta) super.clone();
        c.items = copy(items);
        return c;
    }
}
