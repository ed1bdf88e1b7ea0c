// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Arrays;
import org.bukkit.inventory.ItemType;
import org.bukkit.potion.PotionEffectType;

/** The keyed values of one kind, looked up by key. */
public interface Registry<T> extends Iterable<T> {

    /** Every item type: one for each material that exists as an item. */
    Registry<ItemType> ITEM = new KeyedRegistry<>(() -> Arrays.stream(Material.values())
            .filter(Material::isItem)
            .<ItemType>map(MaterialItemType::new)
            .toList());

    Registry<PotionEffectType> POTION_EFFECT_TYPE = new KeyedRegistry<>(() -> Arrays.asList(PotionEffectType.values()));

    /** The value of that key, or null when there is none. */
    T get(NamespacedKey key);
}
