// Part of the stand-in for the Paper server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value that remembers its plugin; subclasses give {@link #value()} and {@link #invalidate()}. */
public abstract class MetadataValueAdapter implements MetadataValue {

    private final Plugin owningPlugin;

    protected MetadataValueAdapter(Plugin owningPlugin) {
        if (owningPlugin == null) {
            throw new IllegalArgumentException("owningPlugin cannot be null");
        }
        this.owningPlugin = owningPlugin;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public String asString() {
        Object value = value();
        return value == null ? "" : value.toString();
    }
}
