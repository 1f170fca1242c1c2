// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

import standin.items.StandInModifiers;

/** The data of an item beyond its material and amount. */
public interface ItemMeta extends Cloneable, ConfigurationSerializable, PersistentDataHolder {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    Component displayName();

    boolean hasItemName();

    Component itemName();

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    List<Component> lore();

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    void addItemFlags(ItemFlag... flags);

    void setEnchantmentGlintOverride(Boolean override);

    boolean hasAttributeModifiers();

    /** The modifiers as attribute/modifier entries (a multimap in the server API). */
    StandInModifiers getAttributeModifiers();

    boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier);

    ItemMeta clone();
}
