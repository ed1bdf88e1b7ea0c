/*
 * Groups the plugin's enable steps into five static entry points, each passing the ProMMOPlugin
 * straight to the matching apply method in the bootstrap package. Any required order between these
 * phases is decided by the caller, not here.
 */
package org.example.prommo;

import org.example.prommo.bootstrap.CommandsBootstrap;
import org.example.prommo.bootstrap.CoreGameServicesBootstrap;
import org.example.prommo.bootstrap.EventListenersBootstrap;
import org.example.prommo.bootstrap.ExtendedRpgSystemsBootstrap;
import org.example.prommo.bootstrap.GameplayManagersBootstrap;

/**
 * Enable-Phasen im ProMMOPlugin-Lifecycle.
 * Delegiert an die Klassen in {@code org.example.prommo.bootstrap}.
 */
final class PluginEnablePhases {

    /**
     * Not instantiable; only the static delegations are used.
     */
    private PluginEnablePhases() { }

    static void initCoreGameServices(ProMMOPlugin p) {
        CoreGameServicesBootstrap.apply(p);
    }

    static void initExtendedRpgSystems(ProMMOPlugin p) {
        ExtendedRpgSystemsBootstrap.apply(p);
    }

    static void initGameplayManagers(ProMMOPlugin p) {
        GameplayManagersBootstrap.apply(p);
    }

    static void registerEventListeners(ProMMOPlugin p) {
        EventListenersBootstrap.apply(p);
    }

    static void registerCommands(ProMMOPlugin p) {
        CommandsBootstrap.apply(p);
    }
}
