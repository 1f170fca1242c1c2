// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Meta of a plain item, and the base of the other metas. Its state is one map (see state()), which
 * equals, hashCode and serialize all use, so what is compared is exactly what is stored.
 */
public class StandInMeta implements ItemMeta {
    private String displayName, itemName;
    private List<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private StandInModifiers modifiers = new StandInModifiers();
    private StandInPdc pdc = new StandInPdc();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    /**
     * The stored string becomes a plain text component, so section-sign colour codes stay literal
     * text instead of being parsed into colours as the server does.
     */
    @Override public Component displayName() { return displayName == null ? null : Component.text(displayName); }
    @Override public boolean hasItemName() { return itemName != null; }
    @Override public Component itemName() { return itemName == null ? null : Component.text(itemName); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }

    /**
     * As with displayName(), each line becomes a plain text component with no legacy colour codes
     * parsed.
     */
    @Override
    public List<Component> lore() {
        if (lore == null) return null;
        List<Component> out = new ArrayList<>();
        for (String s : lore) out.add(Component.text(s));
        return out;
    }

    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }
    @Override public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    @Override public boolean hasAttributeModifiers() { return !modifiers.isEmpty(); }

    @Override
    public StandInModifiers getAttributeModifiers() {
        if (modifiers.isEmpty()) return null;
        StandInModifiers c = new StandInModifiers();
        c.addAll(modifiers);
        return c;
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.removeIf(e -> e.getKey().equals(attribute) && e.getValue().equals(modifier));
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /** The kind written as "meta-type" and read back by deserialize. */
    protected String kind() { return "ITEM"; }

    /** Everything this meta holds, by name; unset parts are left out. */
    protected Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("meta-type", kind());
        if (displayName != null) m.put("display-name", displayName);
        if (itemName != null) m.put("item-name", itemName);
        if (hasLore()) m.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new TreeMap<>();
            enchants.forEach((k, v) -> e.put(k.getName(), v));
            m.put("enchants", e);
        }
        if (!flags.isEmpty()) m.put("flags", flags.stream().map(Enum::name).toList());
        if (glint != null) m.put("enchantment-glint-override", glint);
        if (!pdc.isEmpty()) m.put("PublicBukkitValues", pdc.asMap());
        if (!modifiers.isEmpty()) m.put("attribute-modifiers", new ArrayList<>(modifiers));
        return m;
    }

    /** Reads back what serialize wrote. */
    @SuppressWarnings("unchecked")
    protected void load(Map<String, ?> m) {
        displayName = (String) m.get("display-name");
        itemName = (String) m.get("item-name");
        if (m.get("lore") instanceof List<?> l) lore = strings(l);
        if (m.get("enchants") instanceof Map<?, ?> e)
            e.forEach((k, v) -> {
                Enchantment en = Enchantment.getByName(String.valueOf(k));
                if (en != null) enchants.put(en, ((Number) v).intValue());
            });
        if (m.get("flags") instanceof List<?> l) for (Object f : l) flags.add(ItemFlag.valueOf(String.valueOf(f)));
        if (m.get("enchantment-glint-override") instanceof Boolean b) glint = b;
        if (m.get("PublicBukkitValues") instanceof Map<?, ?> p)
            p.forEach((k, v) -> pdc.putRaw(NamespacedKey.fromString(String.valueOf(k)), v));
    }

    static List<String> strings(List<?> l) {
        List<String> out = new ArrayList<>();
        for (Object o : l) out.add(o == null ? null : String.valueOf(o));
        return out;
    }

    /** Item stacks read back from a serialized list, maps included; null entries stay null. */
    @SuppressWarnings("unchecked")
    static List<ItemStack> stacks(List<?> l) {
        List<ItemStack> out = new ArrayList<>();
        for (Object o : l) out.add(o instanceof Map<?, ?> map ? ItemStack.deserialize((Map<String, Object>) map) : (ItemStack) o);
        return out;
    }

    /** Takes over the parts every meta has (used when an item changes to a material with another meta kind). */
    void copyBase(StandInMeta o) {
        StandInMeta c = o.clone();
        displayName = c.displayName;
        itemName = c.itemName;
        lore = c.lore;
        enchants = c.enchants;
        flags = c.flags;
        glint = c.glint;
        modifiers = c.modifiers;
        pdc = c.pdc;
    }

    /** Binds this meta to the material of the stack that holds it. */
    void material(org.bukkit.Material type) { }

    public boolean isEmpty() { return state().size() == 1; }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> m = state();
        m.remove("attribute-modifiers"); // attributes are registry entries, not written by the stand-in
        return m;
    }

    public static StandInMeta deserialize(Map<String, Object> args) {
        StandInMeta m = StandInItemFactory.kind(String.valueOf(args.get("meta-type")));
        m.load(args);
        return m;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta c = (StandInMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags);
            c.modifiers = new StandInModifiers();
            c.modifiers.addAll(modifiers);
            c.pdc = new StandInPdc();
            c.pdc.putAll(pdc);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && state().equals(((StandInMeta) o).state()); }
    @Override public int hashCode() { return state().hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + state(); }

    /** Keeps only values a serializer can rebuild. */
    static List<Object> serializable(List<?> l) {
        List<Object> out = new ArrayList<>();
        for (Object o : l) if (o instanceof ConfigurationSerializable) out.add(o);
        return out;
    }
}
