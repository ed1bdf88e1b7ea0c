// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Locale;

/** Particle kinds; spawning them does nothing in the stand-in (the client draws them). */
public enum Particle implements Keyed {
    CLOUD, CRIT, ENCHANT, FLAME, HAPPY_VILLAGER, HEART, SMALL_FLAME, SNOWFLAKE;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
