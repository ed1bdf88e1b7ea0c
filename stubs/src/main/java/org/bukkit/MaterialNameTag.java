// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/** A material tag holding every material whose name passes a test. */
final class MaterialNameTag implements Tag<Material> {

    private final NamespacedKey key;
    private final Set<Material> values;

    MaterialNameTag(String key, Predicate<String> nameTest) {
        this.key = NamespacedKey.minecraft(key);
        // Values are fixed once from enum names, not read from the game's tag data as on the
        // server.
        EnumSet<Material> matching = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (nameTest.test(material.name())) {
                matching.add(material);
            }
        }
        this.values = Collections.unmodifiableSet(matching);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public Set<Material> getValues() {
        return values;
    }

    @Override
    public boolean isTagged(Material material) {
        return values.contains(material);
    }

    @Override
    public String toString() {
        return "Tag{" + key + "}";
    }
}
