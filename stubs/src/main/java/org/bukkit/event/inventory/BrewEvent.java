// Part of the stand-in for the Paper server.
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;

/** A brewing stand finishes; the server puts {@link #getResults()} into its bottle slots afterwards. */
public class BrewEvent extends Event {

    /**
     * Unlike Paper's BrewEvent, this one is not Cancellable.
     */
    private final BrewerInventory contents;
    private final List<ItemStack> results;

    /** @param results the brewed bottles; handlers may change this list */
    public BrewEvent(BrewerInventory contents, List<ItemStack> results) {
        this.contents = contents;
        this.results = results;
    }

    public BrewerInventory getContents() {
        return contents;
    }

    public List<ItemStack> getResults() {
        return results;
    }
}
