/*
 * Gives subclasses a non-null plugin reference and warning, severe and fine logging helpers that
 * prefix each message with the runtime subclass's simple name in brackets, so log lines show which
 * concrete class wrote them.
 */
package org.example.prommo;

import java.util.Objects;
import java.util.logging.Level;

/**
 * Base for classes that need {@link ProMMOPlugin} reference and consistent logging.
 */
public abstract class AbstractPluginBound {

    protected final ProMMOPlugin plugin;

    protected AbstractPluginBound(ProMMOPlugin plugin) {
        // Fails at construction with a NullPointerException naming "plugin" when null is passed,
        // so the helpers below never meet a null plugin.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    protected final void logWarning(String message, Throwable throwable) {
        plugin.getLogger().log(Level.WARNING, "[" + getClass().getSimpleName() + "] " + message, throwable);
    }

    protected final void logWarning(String message) {
        plugin.getLogger().warning("[" + getClass().getSimpleName() + "] " + message);
    }

    protected final void logSevere(String message, Throwable throwable) {
        plugin.getLogger().log(Level.SEVERE, "[" + getClass().getSimpleName() + "] " + message, throwable);
    }

    protected final void logFine(String message) {
        // The isLoggable check skips building the prefixed string when FINE messages are filtered
        // out.
        if (plugin.getLogger().isLoggable(Level.FINE)) {
            plugin.getLogger().fine("[" + getClass().getSimpleName() + "] " + message);
        }
    }
}
