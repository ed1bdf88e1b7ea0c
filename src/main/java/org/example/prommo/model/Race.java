/*
 * Describes a playable race: base health, damage multiplier and speed stored as given without
 * range checks, an icon spec, and the eras that offer it. The name and description come from
 * locale keys built from the lowercased id.
 */
package org.example.prommo.model;

import java.util.EnumSet;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.RpgIconSpec;

public class Race {
    private final String id;
    private final RpgIconSpec iconSpec;
    private final double baseHealth;
    private final double damageMultiplier;
    private final double speed;
    private final EnumSet<GameplayEra> eras;

    public Race(String id, RpgIconSpec iconSpec, double baseHealth, double damageMultiplier, double speed, EnumSet<GameplayEra> eras) {
        this.id = id;
        this.iconSpec = iconSpec;
        this.baseHealth = baseHealth;
        this.damageMultiplier = damageMultiplier;
        this.speed = speed;
        // Null or empty eras fall back to MEDIEVAL only; otherwise the set is copied, so the
        // caller can't change availability later.
        this.eras = eras == null || eras.isEmpty()
                ? EnumSet.of(GameplayEra.MEDIEVAL)
                : EnumSet.copyOf(eras);
    }

    public String getId() { return id; }
    public RpgIconSpec getIconSpec() { return iconSpec; }
    public ItemStack createIconStack() { return iconSpec.createItemStack(); }
    public double getBaseHealth() { return baseHealth; }
    public double getDamageMultiplier() { return damageMultiplier; }
    public double getSpeed() { return speed; }
    public boolean isAvailableIn(GameplayEra era) { return eras.contains(era); }

    public String getDisplayName(Player player, ProMMOPlugin plugin) {
        // Example: id "Elf" gives key "race_elf_name"; a null id throws NullPointerException.
        return plugin.getLocaleManager().get(player, "race_" + id.toLowerCase() + "_name");
    }

    public String getDescription(Player player, ProMMOPlugin plugin) {
        return plugin.getLocaleManager().get(player, "race_" + id.toLowerCase() + "_desc");
    }
}
