/*
 * Detects whether MMOItems and its main class are present and, when they are, fetches items from
 * it only through reflection. Both init and refreshSoftDependencies recompute the flag that
 * getItem checks first, and getItem turns every lookup failure into null.
 */
package org.example.prommo.integration;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.ConsoleLog;

public class MMOItemsIntegrationManager extends AbstractPrommoManager {

    private boolean mmoItemsEnabled = false;

    public MMOItemsIntegrationManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    @Override
    public void refreshSoftDependencies() {
        init();
    }

    public void init() {
        // Reset before checking, so a refresh after MMOItems is disabled turns the integration off
        // instead of keeping a stale true.
        mmoItemsEnabled = false;
        if (Bukkit.getPluginManager().isPluginEnabled("MMOItems")) {
            try {
                Class.forName("net.Indyuce.mmoitems.MMOItems");
                mmoItemsEnabled = true;
                ConsoleLog.success(plugin, "MMOItems integration enabled.");
            } catch (ClassNotFoundException e) {
                mmoItemsEnabled = false;
                ConsoleLog.warn(plugin, "MMOItems was found, but required API classes are missing. Integration disabled.");
            }
        }
    }

    public boolean isMMOItemsEnabled() {
        return mmoItemsEnabled;
    }

    /**
     * Gibt ein MMOItem aus MMOItems zurück.
     * @param type Das Item-Type (z.B. "SWORD")
     * @param id Die Item-ID in MMOItems
     * @return Das ItemStack oder null
     */
    public ItemStack getItem(String type, String id) {
        if (!mmoItemsEnabled) return null;

        try {
            // MMOItems.plugin.getItem(type, id)
            Class<?> mmoItemsClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
            Object mmoPlugin = mmoItemsClass.getField("plugin").get(null);
            
            Class<?> typeClass = Class.forName("net.Indyuce.mmoitems.api.Type");
            Method getTypeMethod = typeClass.getMethod("get", String.class);
            // Both type and id are upper-cased, so getItem("sword", "long_blade") looks up type
            // SWORD and id LONG_BLADE.
            Object mmoType = getTypeMethod.invoke(null, type.toUpperCase());
            
            if (mmoType == null) return null;
            
            Method getItemMethod = mmoPlugin.getClass().getMethod("getItem", typeClass, String.class);
            return (ItemStack) getItemMethod.invoke(mmoPlugin, mmoType, id.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
