// Stand-in of the server API for running and testing the plugin: the legacy block data type.
package org.bukkit.material;

import org.bukkit.Material;

/**
 * Keeps no data byte and offers no getters, unlike Bukkit's class.
 */
public class MaterialData {
    private final Material type;

    public MaterialData(Material type) { this.type = type; }
}
