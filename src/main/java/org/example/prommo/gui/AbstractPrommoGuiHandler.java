/*
 * Shared base for the menu builders below; it only hands the plugin to AbstractPluginBound.
 */
package org.example.prommo.gui;

import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;

public abstract class AbstractPrommoGuiHandler extends AbstractPluginBound {

    protected AbstractPrommoGuiHandler(ProMMOPlugin plugin) {
        super(plugin);
    }
}
