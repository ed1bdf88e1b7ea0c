// Part of the stand-in for the Paper server.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Attributes of living entities and items, such as maximum health or attack damage. */
public enum Attribute implements Keyed {
    GENERIC_ARMOR, GENERIC_ARMOR_TOUGHNESS, GENERIC_ATTACK_DAMAGE, GENERIC_ATTACK_SPEED, GENERIC_MAX_HEALTH, GENERIC_MOVEMENT_SPEED;

    /** The group and the name, e.g. {@code minecraft:generic.max_health}. */
    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replaceFirst("_", "."));
    }
}
