/*
 * Describes a quest with one objective, kept as type and value strings and as a one-entry map from
 * value to required amount, plus a reward map. Locale keys use the id as given, not lowercased.
 */
package org.example.prommo.model;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

public class Quest {
    private final String id;
    private final Material icon;
    private final Map<String, Integer> objectives;
    private final Map<String, Integer> rewards;
    private final String objectiveType;
    private final String objectiveValue;

    public Quest(String id, String name, Material icon,
                 String objectiveType, String objectiveValue, int objectiveAmount,
                 Map<String, Integer> rewards) {
        this.id             = id;
        this.icon           = icon;
        this.objectiveType  = objectiveType;
        this.objectiveValue = objectiveValue;
        // Map.of gives an immutable one-entry map and rejects a null objectiveValue with
        // NullPointerException; having exactly one entry lets getDescription take the first value
        // as the target.
        this.objectives     = Map.of(objectiveValue, objectiveAmount);
        // rewards is stored as passed, so later changes to the caller's map show through.
        this.rewards        = rewards;
    }

    public String getId() { return id; }

    public String getName(Player player, ProMMOPlugin plugin) {
        return plugin.getLocaleManager().get(player, "quest_" + id + "_name");
    }

    public String getDescription(Player player, ProMMOPlugin plugin) {
        String desc = plugin.getLocaleManager().get(player, "quest_" + id + "_desc");
        // Подставляем цель в описание
        int target = objectives.values().iterator().next();
        return desc.replace("%target%", String.valueOf(target));
    }

    public Material getIcon() { return icon; }

    public Map<String, Integer> getObjectives() { return objectives; }

    public String getObjectiveType() { return objectiveType; }

    public String getObjectiveValue() { return objectiveValue; }

    public Map<String, Integer> getRewards() { return rewards; }
}
