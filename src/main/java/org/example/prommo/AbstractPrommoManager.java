package org.example.prommo;

/**
 * Shared base for managers; it only forwards the plugin to the logging base and adds no state.
 */
public abstract class AbstractPrommoManager extends AbstractPluginBound {

    protected AbstractPrommoManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Called when the plugin disables; managers that hold tasks or unsaved data override it. Does
     * nothing by default.
     */
    public void shutdown() {
    }

    /**
     * Called on config reload so integration managers can re-check their optional plugins. Does
     * nothing by default.
     */
    public void refreshSoftDependencies() {
    }
}
