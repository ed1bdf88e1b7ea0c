/*
 * Runs an opt-in startup check over every workbench craft id known to the custom item manager.
 * Each id must have non-empty crafting requirements and must build an item in the default locale.
 * Each failed check is logged as its own warning and counted, then one summary line reports either
 * success with the id count or the problem total.
 */
package org.example.prommo.item;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.crafting.WorkbenchCraftMaterials;
import org.example.prommo.util.ConsoleLog;

/** Optional startup self-check for workbench catalog (config {@code items.validate_workbench_catalog}). */
public final class CustomItemCatalogValidator {

    private CustomItemCatalogValidator() {
    }

    public static void validateIfEnabled(ProMMOPlugin plugin) {
        // Off unless items.validate_workbench_catalog is true; a null item manager also skips the
        // check silently.
        if (!plugin.getConfig().getBoolean("items.validate_workbench_catalog", false)) {
            return;
        }
        CustomItemManager mgr = plugin.getCustomItemManager();
        if (mgr == null) {
            return;
        }
        String locale = plugin.getLocaleManager().getDefaultLocaleCode();
        // One id can add two problems, so the total counts failed checks, not bad ids.
        int problems = 0;
        for (String id : mgr.getAllWorkbenchCraftIds()) {
            List<ItemStack> req = WorkbenchCraftMaterials.requirements(id);
            if (req.isEmpty()) {
                ConsoleLog.warn(plugin, "[workbench-catalog] Missing ingredients for id: " + id);
                problems++;
            }
            ItemStack item = mgr.getItem(id, locale);
            if (item == null) {
                ConsoleLog.warn(plugin, "[workbench-catalog] getItem returned null for id: " + id);
                problems++;
            }
        }
        if (problems == 0) {
            ConsoleLog.success(plugin, "[workbench-catalog] Self-check passed (" + mgr.getAllWorkbenchCraftIds().size() + " ids).");
        } else {
            ConsoleLog.log(plugin, Level.WARNING, "[workbench-catalog] Self-check found " + problems + " problem(s). See warning lines above.", null);
        }
    }
}
