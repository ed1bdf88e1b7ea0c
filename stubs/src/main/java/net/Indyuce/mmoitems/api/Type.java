// Part of the stand-in for the Paper server.
// Stands in for MMOItems: an item type (SWORD, ARMOR, ...).
package net.Indyuce.mmoitems.api;

import net.Indyuce.mmoitems.MMOItems;

/** An item type of MMOItems, known by its upper-case id. */
public final class Type {

    private final String id;

    public Type(String id) {
        this.id = id;
    }

    /** The type of that id, or null when MMOItems does not know it (or is not enabled). */
    public static Type get(String id) {
        return MMOItems.plugin == null ? null : MMOItems.plugin.getType(id);
    }

    public String getId() {
        return id;
    }
}
