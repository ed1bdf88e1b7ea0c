// Part of the stand-in for the Paper server.
// Stands in for MythicLib: one stat of a player and its modifiers.
package io.lumine.mythic.lib.api.stat;

import io.lumine.mythic.lib.api.player.MMOPlayerData;
import io.lumine.mythic.lib.api.stat.modifier.StatModifier;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;

/**
 * One stat of a player: its modifiers by key, a new one replacing the one of the same key. A stat
 * named like a Bukkit attribute (MAX_HEALTH for GENERIC_MAX_HEALTH, ATTACK_DAMAGE for
 * GENERIC_ATTACK_DAMAGE) is applied to the player as one attribute modifier
 * {@code mythiclib:<stat>} adding the modifiers' total.
 */
public final class StatInstance {

    private final MMOPlayerData data;
    private final String stat;
    private final Map<String, StatModifier> modifiers = new ConcurrentHashMap<>();

    public StatInstance(MMOPlayerData data, String stat) {
        this.data = data;
        this.stat = stat;
    }

    public void addModifier(StatModifier modifier) {
        modifiers.put(modifier.getKey(), modifier);
        apply();
    }

    /** The sum of the modifiers' values. */
    private double getTotal() {
        double total = 0;
        for (StatModifier modifier : modifiers.values()) {
            total += modifier.getValue();
        }
        return total;
    }

    private void apply() {
        Player player = data.getPlayer();
        Attribute attribute;
        try {
            attribute = Attribute.valueOf("GENERIC_" + stat);
        } catch (IllegalArgumentException notAnAttribute) {
            return;
        }
        AttributeInstance instance = player == null ? null : player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier applied = new AttributeModifier(
                new NamespacedKey("mythiclib", stat.toLowerCase(Locale.ROOT)), getTotal(),
                AttributeModifier.Operation.ADD_NUMBER);
        instance.removeModifier(applied);
        instance.addModifier(applied);
    }
}
