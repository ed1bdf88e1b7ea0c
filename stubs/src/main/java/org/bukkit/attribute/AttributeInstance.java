// Part of the stand-in for the Paper server.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getBaseValue();

    double getValue();

    void setBaseValue(double value);
}
