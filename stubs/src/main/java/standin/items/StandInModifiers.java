// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;

/** A copy of an item's attribute modifiers as attribute/modifier entries (the server API's multimap). */
public class StandInModifiers extends ArrayList<Map.Entry<Attribute, AttributeModifier>> {
    /**
     * Only entries() is offered here. Guava's Multimap also has get(key) and asMap().
     */
    public Collection<Map.Entry<Attribute, AttributeModifier>> entries() { return this; }
}
