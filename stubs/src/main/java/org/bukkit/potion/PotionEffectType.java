// Part of the stand-in for the Paper server.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.NamespacedKey;

/** A kind of status effect, such as speed or poison; the constants are the ones the stand-in knows. */
public abstract class PotionEffectType implements org.bukkit.Keyed {

    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType BLINDNESS = register("BLINDNESS");
    public static final PotionEffectType CONDUIT_POWER = register("CONDUIT_POWER");
    public static final PotionEffectType DARKNESS = register("DARKNESS");
    public static final PotionEffectType DOLPHINS_GRACE = register("DOLPHINS_GRACE");
    public static final PotionEffectType HASTE = register("HASTE");
    public static final PotionEffectType HUNGER = register("HUNGER");
    public static final PotionEffectType INVISIBILITY = register("INVISIBILITY");
    public static final PotionEffectType JUMP_BOOST = register("JUMP_BOOST");
    public static final PotionEffectType NAUSEA = register("NAUSEA");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");
    public static final PotionEffectType POISON = register("POISON");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType RESISTANCE = register("RESISTANCE");
    public static final PotionEffectType SLOWNESS = register("SLOWNESS");
    public static final PotionEffectType SLOW_FALLING = register("SLOW_FALLING");
    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType STRENGTH = register("STRENGTH");
    public static final PotionEffectType WEAKNESS = register("WEAKNESS");
    public static final PotionEffectType WITHER = register("WITHER");

    private static PotionEffectType register(String name) {
        PotionEffectType type = new NamedType(name);
        ALL.add(type);
        return type;
    }

    private final String name;
    private final NamespacedKey key;

    private PotionEffectType(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }

    /** {@code minecraft:} and the name in lower case, e.g. {@code minecraft:night_vision}. */
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The name in upper case, e.g. {@code NIGHT_VISION}. */
    public String getName() {
        return name;
    }

    /** Every effect type, in the order declared here (behind {@link org.bukkit.Registry#POTION_EFFECT_TYPE}). */
    public static PotionEffectType[] values() {
        // Only the nineteen types declared here; Bukkit gives every effect type the server
        // registers.
        return ALL.toArray(new PotionEffectType[0]);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }

    private static final class NamedType extends PotionEffectType {
        private NamedType(String name) {
            super(name);
        }
    }
}
