// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: one mob definition, which spawns its mob.
package io.lumine.mythic.api.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.core.mobs.ActiveMob;
import java.util.Locale;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/** A mob definition: entity type, display name (with &amp; colour codes), health and damage. */
public final class MythicMob {

    private final EntityType type;
    private final String display;
    private final Double health;
    private final Double damage;

    /** Reads the definition; throws IllegalArgumentException when Type is missing or unknown. */
    public MythicMob(ConfigurationSection section) {
        String typeName = section == null ? null : section.getString("Type");
        if (typeName == null) {
            throw new IllegalArgumentException("no Type");
        }
        this.type = EntityType.valueOf(typeName.trim().toUpperCase(Locale.ROOT));
        this.display = section.getString("Display");
        this.health = section.contains("Health") ? section.getDouble("Health") : null;
        this.damage = section.contains("Damage") ? section.getDouble("Damage") : null;
    }

    /**
     * Spawns the mob: its entity type at the location, named by Display, with Health as its maximum
     * and current health and Damage as its attack damage. Level scaling is not modelled.
     */
    public ActiveMob spawn(AbstractLocation location, double level) {
        Location at = location.toBukkit();
        Entity entity = at.getWorld().spawnEntity(at, type);
        if (display != null) {
            entity.customName(LegacyComponentSerializer.legacyAmpersand().deserialize(display));
        }
        if (entity instanceof LivingEntity living) {
            AttributeInstance maxHealth = living.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (health != null && maxHealth != null) {
                maxHealth.setBaseValue(health);
                living.setHealth(health);
            }
            AttributeInstance attack = living.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (damage != null && attack != null) {
                attack.setBaseValue(damage);
            }
        }
        return new ActiveMob(new AbstractEntity(entity));
    }
}
