// Part of the stand-in for the Paper server.
package org.bukkit.entity;

public interface Creeper extends Monster {

    void setExplosionRadius(int radius);

    void setMaxFuseTicks(int ticks);
}
