// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import java.util.Locale;
import java.util.Set;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Kinds of entities: those the plugin names, its pets and mounts, and those the server itself spawns. */
public enum EntityType implements Keyed {
    ARROW, AXOLOTL, BEE, CAT, CAVE_SPIDER, CREEPER, DONKEY, ENDER_DRAGON, FIREBALL, FOX, HORSE, HUSK, ITEM,
    LIGHTNING_BOLT, LLAMA, OCELOT, PANDA, PARROT, PLAYER, RABBIT, RAVAGER, SKELETON, SPIDER, SQUID, VILLAGER,
    WANDERING_TRADER, WITHER, WITHER_SKELETON, WOLF, ZOMBIE;

    /** Entities that have no health: dropped items, projectiles, lightning. */
    private static final Set<String> NOT_ALIVE = Set.of("ARROW", "FIREBALL", "ITEM", "LIGHTNING_BOLT");

    /** {@code minecraft:} and the name in lower case, e.g. {@code minecraft:wither_skeleton}. */
    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Whether entities of this type are living (have health, can die). */
    public boolean isAlive() {
        return !NOT_ALIVE.contains(name());
    }

    /** Whether a world can spawn this type; players only join. */
    public boolean isSpawnable() {
        return this != PLAYER;
    }
}
