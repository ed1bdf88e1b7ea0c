// Part of the stand-in for the Paper server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plugin attached to an entity under a name. */
public interface MetadataValue {

    Object value();

    /** The value as text ("" for null). */
    String asString();

    Plugin getOwningPlugin();

    /** Drops any cached value. */
    void invalidate();
}
