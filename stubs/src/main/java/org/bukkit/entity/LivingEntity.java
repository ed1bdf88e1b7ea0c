// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Paper's LivingEntity also extends Damageable and Attributable; here their health, damage and
 * attribute methods are declared directly.
 */
public interface LivingEntity extends Entity, ProjectileSource {

    boolean addPotionEffect(PotionEffect potionEffect);

    boolean isSwimming();

    Location getEyeLocation();

    Block getTargetBlockExact(int range);

    Block getTargetBlockExact(int range, FluidCollisionMode fluidCollisionMode);

    Player getKiller();

    PotionEffect getPotionEffect(PotionEffectType potionEffectType);

    void removePotionEffect(PotionEffectType potionEffectType);

    void setAI(boolean ai);

    double getHealth();

    AttributeInstance getAttribute(Attribute attribute);

    void damage(double amount);

    void damage(double amount, Entity source);

    void setHealth(double health);
}
