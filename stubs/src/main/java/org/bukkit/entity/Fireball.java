// Part of the stand-in for the Paper server.
package org.bukkit.entity;

public interface Fireball extends Projectile {

    void setIsIncendiary(boolean incendiary);

    void setYield(float power);
}
