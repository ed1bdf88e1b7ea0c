// Part of the stand-in for the Paper server.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A change to an attribute's value, identified by its key. */
public class AttributeModifier implements Keyed {

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier that
                && key.equals(that.key) && Double.compare(amount, that.amount) == 0 && operation == that.operation;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, amount, operation);
    }

    @Override
    public String toString() {
        return "AttributeModifier{key=" + key + ", amount=" + amount + ", operation=" + operation + "}";
    }

    /** How the amount applies: added to the base. */
    public enum Operation {
        /**
         * Bukkit also has ADD_SCALAR and MULTIPLY_SCALAR_1; this stub has only ADD_NUMBER.
         */
        ADD_NUMBER;
    }
}
