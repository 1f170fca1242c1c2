// Stand-in of the server API for running and testing the plugin: an amount added to an attribute.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = key; this.amount = amount; this.operation = operation;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    @Override public String toString() { return "AttributeModifier{key=" + key + ", amount=" + amount + ", operation=" + operation + "}"; }

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
