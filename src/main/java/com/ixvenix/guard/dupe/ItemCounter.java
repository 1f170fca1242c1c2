/*
 * Tallies item amounts into a map keyed by a stack derived from each item, recursing into
 * block-state inventories and bundle contents. count feeds every slot of every array through add
 * at depth zero. The maps from two count calls can then go to extra to find growth, and describe
 * renders a map as text.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;

import org.bukkit.inventory.ItemStack;

/**
 * Counts item stacks by type and meta, including the contents of container items and bundles.
 */
public final class ItemCounter {

    private ItemCounter() {}

    /** Counts merged over any number of inventories or slot arrays. */
    public static java.util.Map<ItemStack, Integer> count(ItemStack[]... groups) {
        java.util.Map<ItemStack, Integer> m = new java.util.HashMap<>();
        for (ItemStack[] g : groups) {
            // Null arrays are skipped here, and add skips null, empty or non-positive slots.
            if (g != null) for (ItemStack i : g) add(m, i, 0);
        }
        return m;
    }

    public static void add(java.util.Map<ItemStack, Integer> m, ItemStack i, int depth) {
        if (i == null || M.isAir(i.getType()) || i.getAmount() <= 0) return;
        ItemStack key = X.one(i);
        // Stacks that yield equal keys share one entry, with their amounts summed.
        m.merge(key, i.getAmount(), Integer::sum);

        // Contents of container items and bundles are counted too, once per item in the stack,
        // nesting up to four levels deep.
        if (depth > 3 || !i.hasItemMeta()) return;
        org.bukkit.inventory.meta.ItemMeta meta = i.getItemMeta();
        if (meta instanceof org.bukkit.inventory.meta.BlockStateMeta) {
            org.bukkit.inventory.meta.BlockStateMeta bsm = (org.bukkit.inventory.meta.BlockStateMeta) meta;
            if (bsm.hasBlockState() && bsm.getBlockState() instanceof org.bukkit.inventory.InventoryHolder) {
                org.bukkit.inventory.InventoryHolder sb =
                    (org.bukkit.inventory.InventoryHolder) bsm.getBlockState();
                // Contents are added once per item in the stack: two shulker boxes each holding 3
                // diamonds give a count of 2 boxes and 6 diamonds.
                for (int n = 0; n < i.getAmount(); n++) {
                    for (ItemStack in : sb.getInventory().getContents()) add(m, in, depth + 1);
                }
                // Returning here means an item is expanded either as a block-state inventory or as
                // a bundle, never as both.
                return;
            }
        }
        if (com.ixvenix.guard.compat.Items.bundleItems(meta) != null) {
            for (int n = 0; n < i.getAmount(); n++) {
                for (ItemStack in : com.ixvenix.guard.compat.Items.bundleItems(meta)) add(m, in, depth + 1);
            }
        }
    }

    /** True for shulker boxes holding a block state, and for bundles. */
    public static boolean isContainerItem(ItemStack i) {
        if (i == null || !i.hasItemMeta()) return false;
        org.bukkit.inventory.meta.ItemMeta meta = i.getItemMeta();
        if (meta instanceof org.bukkit.inventory.meta.BlockStateMeta) {
            org.bukkit.inventory.meta.BlockStateMeta bsm =
                (org.bukkit.inventory.meta.BlockStateMeta) meta;
            // Only shulker types pass this branch; other items with an inventory block state
            // return false unless they are bundles.
            if (bsm.hasBlockState() && bsm.getBlockState() instanceof org.bukkit.inventory.InventoryHolder
                    && M.isShulker(i.getType())) return true;
        }
        return com.ixvenix.guard.compat.Items.isBundle(meta);
    }

    /** How much each count grew, for items that were already present before. */
    public static java.util.Map<ItemStack, Integer> extra(java.util.Map<ItemStack, Integer> before,
                              java.util.Map<ItemStack, Integer> now) {
        java.util.Map<ItemStack, Integer> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<ItemStack, Integer> e : now.entrySet()) {
            int had = before.getOrDefault(e.getKey(), 0);
            // Only growth of items already present counts. Before {diamond 5} and now {diamond 8,
            // emerald 2} gives {diamond 3}; new types and decreases are ignored.
            if (had > 0 && e.getValue() > had) out.put(e.getKey(), e.getValue() - had);
        }
        return out;
    }

    public static String describe(java.util.Map<ItemStack, Integer> m, int max) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (java.util.Map.Entry<ItemStack, Integer> e : m.entrySet()) {
            // With five entries and max 3, the result is three entries followed by ", +2 more";
            // HashMap order decides which entries are shown.
            if (n++ >= max) { sb.append(", +").append(m.size() - max).append(" more"); break; }
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append("x ").append(e.getKey().getType().name().toLowerCase());
            if (e.getKey().hasItemMeta() && e.getKey().getItemMeta().hasDisplayName()) sb.append(" (named)");
        }
        return sb.toString();
    }
}
