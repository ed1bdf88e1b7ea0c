package org.example.prommo;

/**
 * Shared base for managers; it only forwards the plugin to the logging base and adds no state.
 */
public abstract class AbstractPrommoManager extends AbstractPluginBound {

    protected AbstractPrommoManager(ProMMOPlugin plugin) {
        super(plugin);
    }
}
