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

public interface LivingEntity extends Entity, ProjectileSource {

    boolean addPotionEffect(PotionEffect potionEffect);

    boolean isSwimming();

    Location getEyeLocation();

    Block getTargetBlockExact(int value);

    Block getTargetBlockExact(int value, FluidCollisionMode fluidCollisionMode);

    Player getKiller();

    PotionEffect getPotionEffect(PotionEffectType potionEffectType);

    void removePotionEffect(PotionEffectType potionEffectType);

    void setAI(boolean flag);

    double getHealth();

    AttributeInstance getAttribute(Attribute attribute);

    void damage(double value);

    void damage(double value, Entity entity);

    void setHealth(double value);
}
