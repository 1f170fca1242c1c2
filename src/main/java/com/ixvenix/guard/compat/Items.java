package com.ixvenix.guard.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Item-meta helpers that work across server versions. */
public final class Items {
    private Items() {
    }

    /** Builds a display item: MiniMessage name + lore, all item-flags hidden. */
    public static ItemStack make(ItemStack base, String name, List<String> lore) {
        // The method works on a clone, so base is never modified.
        ItemStack it = base.clone();
        ItemMeta meta = it.getItemMeta();
        // When there is no meta, the clone is returned unchanged.
        if (meta == null) {
            return it;
        }
        meta.setDisplayName(Msg.mm(name).itemText());
        List<String> l = new ArrayList<>();
        for (String s : lore) {
            l.add(Msg.mm(s).itemText());
        }
        meta.setLore(l);
        // This adds every ItemFlag that exists on the running version.
        meta.addItemFlags(ItemFlag.values());
        it.setItemMeta(meta);
        return it;
    }

    /** A blank black glass pane (grid padding). */
    public static ItemStack pane() {
        ItemStack it = M.icon("BLACK_STAINED_GLASS_PANE");
        // A one-space name replaces the pane's default item name.
        edit(it, m -> m.setDisplayName(" "));
        return it;
    }

    public static void edit(ItemStack it, Consumer<ItemMeta> c) {
        ItemMeta m = it.getItemMeta();
        if (m == null) {
            return;
        }
        c.accept(m);
        // Bukkit's getItemMeta returns a copy, so edits only take effect once the meta is written
        // back.
        it.setItemMeta(m);
    }

    /** Makes the item glint (glint override where supported, a hidden stand-in enchantment otherwise). */
    public static void glint(ItemStack it) {
        ItemMeta m = it.getItemMeta();
        if (m == null) {
            return;
        }
        if (X.has(m, "setEnchantmentGlintOverride", Boolean.class)) {
            X.call(m, "setEnchantmentGlintOverride", new Class[]{Boolean.class}, Boolean.TRUE);
        } else {
            // The enchantment is looked up by name, trying both names, so neither constant has to
            // exist. If neither is found, only HIDE_ENCHANTS is added and the item gets no glint.
            Enchantment e = Enchantment.getByName("DURABILITY");
            if (e == null) {
                e = Enchantment.getByName("UNBREAKING");
            }
            if (e != null) {
                // Passing true lifts the normal level restriction.
                m.addEnchant(e, 1, true);
            }
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        it.setItemMeta(m);
    }

    /** Sets the skull owner, by OfflinePlayer where supported, else by name. */
    public static void skullOwner(ItemStack head, OfflinePlayer p) {
        edit(head, m -> {
            if (!(m instanceof SkullMeta)) {
                return;
            }
            if (X.has(m, "setOwningPlayer", OfflinePlayer.class)) {
                X.call(m, "setOwningPlayer", new Class[]{OfflinePlayer.class}, p);
            } else if (p.getName() != null) {
                ((SkullMeta) m).setOwner(p.getName());
            }
        });
    }

    /** MiniMessage → legacy window title, capped at 32 characters before 1.13. */
    public static String title(String mm) {
        String s = Msg.mm(mm).legacy();
        // Before 1.13 a 40-character title keeps only its first 32 characters. Legacy colour codes
        // count toward that length.
        if (!V.at(13) && s.length() > 32) {
            s = s.substring(0, 32);
        }
        return s;
    }

    /** The stored stacks if this meta is a bundle, else null. Detected reflectively by class name. */
    @SuppressWarnings("unchecked")
    public static List<ItemStack> bundleItems(ItemMeta m) {
        // This matches any meta whose simple class name contains "Bundle".
        if (m == null || !m.getClass().getSimpleName().contains("Bundle")) {
            return null;
        }
        Object r = X.call(m, "getItems");
        // The cast is unchecked, so the element types are not verified.
        return r instanceof List ? (List<ItemStack>) r : null;
    }

    public static boolean isBundle(ItemMeta m) {
        return bundleItems(m) != null;
    }

    /** Writes the stored stacks back into a bundle meta. */
    public static void setBundleItems(ItemMeta m, List<ItemStack> items) {
        // This does not check the meta type. isBundle is the guard to use beforehand.
        X.call(m, "setItems", new Class[]{List.class}, items);
    }
}
