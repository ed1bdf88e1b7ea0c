// Part of the stand-in for the Paper server.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getBaseValue();

    double getValue();

    void setBaseValue(double value);

    /** Adds a modifier; one with the same key must not be applied already. */
    void addModifier(AttributeModifier modifier);

    /** Removes the modifier with the same key, if one is applied. */
    void removeModifier(AttributeModifier modifier);
}
