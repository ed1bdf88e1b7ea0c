// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/**
 * One attribute of a living entity: a base value and modifiers. The value is the base plus the
 * added numbers, times one plus the added scalars, times each (one plus multiplied scalar).
 */
public class StandInAttributeInstance implements AttributeInstance {

    private final Attribute attribute;
    private double baseValue;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public StandInAttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        baseValue = value;
    }

    public void addModifier(AttributeModifier modifier) {
        for (AttributeModifier present : modifiers) {
            if (present.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Modifier " + modifier.getKey() + " is already applied");
            }
        }
        modifiers.add(modifier);
    }

    public void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(present -> present.getKey().equals(modifier.getKey()));
    }

    public List<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers);
    }

    @Override
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.getOperation().name().equals("ADD_NUMBER")) {
                value += modifier.getAmount();
            }
        }
        double scalar = 1;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.getOperation().name().equals("ADD_SCALAR")) {
                scalar += modifier.getAmount();
            }
        }
        value *= scalar;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.getOperation().name().equals("MULTIPLY_SCALAR_1")) {
                value *= 1 + modifier.getAmount();
            }
        }
        return value;
    }
}
