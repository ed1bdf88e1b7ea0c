// Part of the stand-in for the Paper server.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The base potion of a potion item (its contents before any custom effects). */
public enum PotionType implements Keyed {
    /**
     * Bukkit has many more.
     */
    AWKWARD, MUNDANE, THICK, WATER;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
