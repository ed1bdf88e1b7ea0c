// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** A player takes the result of a recipe out of a crafting grid. */
public class CraftItemEvent extends InventoryClickEvent {

    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, InventoryType.SlotType slotType, int rawSlot,
                          ClickType click, InventoryAction action) {
        super(view, slotType, rawSlot, click, action);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }
}
