// Part of the stand-in for the Paper server.
package org.bukkit.entity;

public interface Tameable extends Animals {

    boolean isTamed();

    void setOwner(AnimalTamer animalTamer);

    void setTamed(boolean tamed);
}
