// Part of the stand-in for the Paper server.
// Stands in for MythicLib: a change to one stat of a player.
package io.lumine.mythic.lib.api.stat.modifier;

import io.lumine.mythic.lib.player.modifier.ModifierSource;
import io.lumine.mythic.lib.player.modifier.ModifierType;

/**
 * A value added to a stat, under a key that identifies it among the stat's modifiers. Only flat
 * modifiers are modelled, so the type and the source are not kept.
 */
public final class StatModifier {

    private final String key;
    private final double value;

    /**
     * The stat argument is dropped too, unlike MythicLib, whose modifier keeps the stat it applies
     * to.
     */
    public StatModifier(String key, String stat, double value, ModifierType type, ModifierSource source) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }
}
