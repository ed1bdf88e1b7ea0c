// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Locale;

/** Sounds; playing them does nothing in the stand-in (the client plays them). */
public enum Sound implements Keyed {
    ENTITY_PLAYER_ATTACK_CRIT, ENTITY_PLAYER_LEVELUP, ENTITY_WITHER_SPAWN, ITEM_SHIELD_BLOCK;

    /** The sound event key: the name in lower case with dots between its words, e.g. {@code entity.player.levelup}. */
    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }
}
