/*
 * Records whether the CoreTools plugin is enabled when init is called, and exposes that flag. The
 * flag starts false, and init only ever sets it to true, never back to false.
 */
package org.example.prommo.integration;

import org.bukkit.Bukkit;
import org.example.prommo.ProMMOPlugin;

public class CoreToolsIntegrationManager {

    private final ProMMOPlugin plugin;
    private boolean coreToolsEnabled = false;

    public CoreToolsIntegrationManager(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Prüft, ob CoreTools auf dem Server geladen ist.
     */
    public void init() {
        if (Bukkit.getPluginManager().isPluginEnabled("CoreTools")) {
            coreToolsEnabled = true;
            plugin.getLogger().info("CoreTools Integration aktiviert.");
        }
    }

    public boolean isCoreToolsEnabled() {
        return coreToolsEnabled;
    }
}
