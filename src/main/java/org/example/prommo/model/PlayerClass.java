/*
 * Describes a selectable class: fixed bonuses to health, damage and mana, an icon spec, and the
 * gameplay eras in which it may be offered. The player-facing name and description are looked up
 * in the locale manager under keys built from the lowercased id, so the id must match the
 * translation keys.
 */
package org.example.prommo.model;

import java.util.EnumSet;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.RpgIconSpec;

public class PlayerClass {
    private final String id;
    private final RpgIconSpec iconSpec;
    private final double healthBonus;
    private final double damageBonus;
    private final double manaBonus;
    private final EnumSet<GameplayEra> eras;

    public PlayerClass(String id, RpgIconSpec iconSpec, double healthBonus, double damageBonus, double manaBonus,
                       EnumSet<GameplayEra> eras) {
        this.id = id;
        this.iconSpec = iconSpec;
        this.healthBonus = healthBonus;
        this.damageBonus = damageBonus;
        this.manaBonus = manaBonus;
        // A null or empty era set falls back to MEDIEVAL only; otherwise the set is copied, so
        // later edits to the caller's set don't change availability.
        this.eras = eras == null || eras.isEmpty()
                ? EnumSet.of(GameplayEra.MEDIEVAL)
                : EnumSet.copyOf(eras);
    }

    public String getId() { return id; }
    public RpgIconSpec getIconSpec() { return iconSpec; }
    public ItemStack createIconStack() { return iconSpec.createItemStack(); }
    public double getHealthBonus() { return healthBonus; }
    public double getDamageBonus() { return damageBonus; }
    public double getManaBonus() { return manaBonus; }
    public boolean isAvailableIn(GameplayEra era) { return eras.contains(era); }

    public String getDisplayName(Player player, ProMMOPlugin plugin) {
        // Key example: id "Warrior" gives "class_warrior_name"; a null id throws
        // NullPointerException here.
        return plugin.getLocaleManager().get(player, "class_" + id.toLowerCase() + "_name");
    }

    public String getDescription(Player player, ProMMOPlugin plugin) {
        return plugin.getLocaleManager().get(player, "class_" + id.toLowerCase() + "_desc");
    }
}
