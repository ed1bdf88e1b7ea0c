/*
 * Describes a profession: id, icon spec, the gameplay eras that offer it, and extra block names it
 * may break, with name and description taken from locale keys built from the lowercased id.
 */
package org.example.prommo.model;

import java.util.EnumSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.RpgIconSpec;

public class Profession {
    private final String id;
    private final RpgIconSpec iconSpec;
    private final EnumSet<GameplayEra> eras;
    private final List<String> extraBreakBlocks;

    public Profession(String id, RpgIconSpec iconSpec, EnumSet<GameplayEra> eras, List<String> extraBreakBlocks) {
        this.id = id;
        this.iconSpec = iconSpec;
        // Null or empty eras fall back to MEDIEVAL only; a non-empty set is copied.
        this.eras = eras == null || eras.isEmpty()
                ? EnumSet.of(GameplayEra.MEDIEVAL)
                : EnumSet.copyOf(eras);
        // Null becomes an empty list; otherwise List.copyOf makes an unmodifiable copy, so the
        // list from getExtraBreakBlocks can't be edited, and a null element throws
        // NullPointerException.
        this.extraBreakBlocks = extraBreakBlocks == null ? List.of() : List.copyOf(extraBreakBlocks);
    }

    public String getId() { return id; }
    public RpgIconSpec getIconSpec() { return iconSpec; }
    public ItemStack createIconStack() { return iconSpec.createItemStack(); }
    public List<String> getExtraBreakBlocks() { return extraBreakBlocks; }
    public boolean isAvailableIn(GameplayEra era) { return eras.contains(era); }

    public String getDisplayName(Player player, ProMMOPlugin plugin) {
        // Example: id "Miner" gives key "profession_miner_name".
        return plugin.getLocaleManager().get(player, "profession_" + id.toLowerCase() + "_name");
    }

    public String getDescription(Player player, ProMMOPlugin plugin) {
        return plugin.getLocaleManager().get(player, "profession_" + id.toLowerCase() + "_desc");
    }
}
