// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/** One attribute of a living entity: a base value plus the amounts its modifiers add. */
public class StandInAttributeInstance implements AttributeInstance {

    private double baseValue;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public StandInAttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        baseValue = value;
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        for (AttributeModifier present : modifiers) {
            if (present.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Modifier " + modifier.getKey() + " is already applied");
            }
        }
        modifiers.add(modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(present -> present.getKey().equals(modifier.getKey()));
    }

    @Override
    public double getValue() {
        double value = baseValue;
        // Every modifier's amount is added whatever its operation, unlike Bukkit, where the scalar
        // operations multiply the value instead of adding to it.
        for (AttributeModifier modifier : modifiers) {
            value += modifier.getAmount();
        }
        return value;
    }
}
