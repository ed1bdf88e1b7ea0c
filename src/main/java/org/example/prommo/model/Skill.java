/*
 * Describes a skill: its category, level cap, XP-per-level value, skill-point cost, icon spec and
 * the eras that offer it, with name and description from locale keys built from the lowercased id.
 * The constructor forces the three numeric limits to at least 1 and defaults missing eras to
 * MEDIEVAL.
 */
package org.example.prommo.model;

import java.util.EnumSet;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.RpgIconSpec;

/**
 * Defines a skill that a player can level up.
 * Each skill belongs to a category and has its own max level and SP cost.
 */
public class Skill {
	private final String id;
	private final RpgIconSpec iconSpec;
	private final SkillCategory category;
	private final int maxLevel;
	private final int xpPerLevel;
	private final int spCost;
	private final EnumSet<GameplayEra> eras;

	public Skill(String id, RpgIconSpec iconSpec, SkillCategory category,
	             int maxLevel, int xpPerLevel, int spCost, EnumSet<GameplayEra> eras) {
		this.id = id;
		this.iconSpec = iconSpec;
		this.category = category;
		// Example: maxLevel 0 becomes 1 and spCost -2 becomes 1, so every skill has at least one
		// level and costs at least one point.
		this.maxLevel = Math.max(1, maxLevel);
		this.xpPerLevel = Math.max(1, xpPerLevel);
		this.spCost = Math.max(1, spCost);
		this.eras = eras == null || eras.isEmpty()
				? EnumSet.of(GameplayEra.MEDIEVAL)
				: EnumSet.copyOf(eras);
	}

	public String getId() { return id; }
	public RpgIconSpec getIconSpec() { return iconSpec; }
	public ItemStack createIconStack() { return iconSpec.createItemStack(); }
	public SkillCategory getCategory() { return category; }
	public int getMaxLevel() { return maxLevel; }
	public int getXpPerLevel() { return xpPerLevel; }
	public int getSpCost() { return spCost; }
	public boolean isAvailableIn(GameplayEra era) { return eras.contains(era); }

	public String getDisplayName(Player player, ProMMOPlugin plugin) {
		// Example: id "Mining" gives key "skill_mining_name".
		return plugin.getLocaleManager().get(player, "skill_" + id.toLowerCase() + "_name");
	}

	public String getDescription(Player player, ProMMOPlugin plugin) {
		return plugin.getLocaleManager().get(player, "skill_" + id.toLowerCase() + "_desc");
	}
}
