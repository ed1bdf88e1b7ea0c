// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * A crafting recipe laid out as rows of symbols, each symbol standing for an ingredient. There is
 * no crafting grid here to match it against, so only its key and result are kept.
 */
public class ShapedRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public ShapedRecipe shape(String... shapeRows) {
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        // Ignored; Bukkit rejects symbols not in the shape.
        return this;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
