// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.items.StandInItemFactory;
import standin.items.StandInMeta;
import standin.items.StandInNbt;

/** A stack of one material: its amount and its meta (name, lore, enchantments, data, ...). */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** The damage value is from before flattening; the stand-in ignores it. */
    @Deprecated
    public ItemStack(Material type, int amount, short damage) { this(type, amount); }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        if (meta != null) meta = StandInItemFactory.INSTANCE.asMetaFor(meta, type);
    }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type == null ? -1 : type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of this stack's meta (null for air); edits take effect once set back with setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInItemFactory.INSTANCE.getItemMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        meta = StandInItemFactory.INSTANCE.asMetaFor(itemMeta, type);
        return meta != null;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new LinkedHashMap<>() : meta.getEnchants();
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && (hasItemMeta() ? o.hasItemMeta() && meta.equals(o.meta) : !o.hasItemMeta());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        int h = 31 + (type == null ? 0 : type.hashCode());
        h = h * 31 + amount;
        return h * 31 + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        // Writes no data version ("v" key), which Bukkit adds before the type.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        if (hasItemMeta()) m.put("meta", meta.clone());
        return m;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material " + args.get("type"));
        // A "damage" key is ignored here; Bukkit reads it as durability.
        ItemStack it = new ItemStack(type, args.get("amount") instanceof Number n ? n.intValue() : 1);
        Object meta = args.get("meta");
        if (meta instanceof Map<?, ?> map) meta = ConfigurationSerialization.deserializeObject((Map<String, ?>) map);
        if (meta instanceof ItemMeta im) it.setItemMeta(im);
        return it;
    }

    /** This stack as a saved item: gzipped NBT (see StandInNbt). */
    public byte[] serializeAsBytes() {
        if (type.isAir()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        try {
            return StandInNbt.write(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a saved item written by serializeAsBytes (or found in a player file). */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            return StandInNbt.read(bytes);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read item", e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
