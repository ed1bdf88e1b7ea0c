// Part of the stand-in for the Paper server.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe laid out as rows of symbols, each symbol standing for an ingredient. */
public class ShapedRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, Material> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** Sets the rows (one to three, each of one to three symbols; a space is an empty slot). */
    public ShapedRecipe shape(String... shapeRows) {
        this.rows = shapeRows.clone();
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** Says which material a symbol of the shape stands for. */
    public ShapedRecipe setIngredient(char symbol, Material material) {
        ingredients.put(symbol, material);
        return this;
    }

    /** Each symbol with a one-item stack of its ingredient. */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> map = new HashMap<>();
        ingredients.forEach((symbol, material) -> map.put(symbol, new ItemStack(material)));
        return map;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
