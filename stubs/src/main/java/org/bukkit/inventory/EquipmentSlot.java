// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
}
