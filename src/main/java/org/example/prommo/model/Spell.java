package org.example.prommo.model;

import java.util.Map;

import org.bukkit.potion.PotionEffectType;

/**
 * Spell definition loaded from spells.yml. The id, mana cost, cooldown and type are fixed; the
 * per-type parameters are set after construction and read by MagicManager for the matching type.
 */
public class Spell {

    /** Action a spell performs besides its potion effects. GENERIC does nothing extra. */
    public enum SpellType {
        GENERIC,
        PROJECTILE,
        HEAL,
        VELOCITY,
        LIGHTNING,
        EARTHQUAKE,
        TELEPORT,
        TIME_SET,
        FROST_NOVA,
        LIGHTNING_SELF,
        MANA_RESTORE,
        BLOOD_PACT,
        AOE_POISON,
        BUFF
    }

    /** Duration in ticks and amplifier of one potion effect the spell applies to the caster. */
    public static class EffectData {
        private final int duration;
        private final int amplifier;

        public EffectData(int duration, int amplifier) {
            this.duration = duration;
            this.amplifier = amplifier;
        }

        public int getDuration() { return duration; }
        public int getAmplifier() { return amplifier; }
    }

    /**
     * These four are set once in the constructor and not validated here.
     */
    private final String id;
    private final double manaCost;
    private final long cooldown;
    private final SpellType type;
    /**
     * The per-type parameters stay 0, or null for projectileClass, unless the loader sets them for
     * that type.
     */
    private String projectileClass;
    private double healAmount;
    private double multiplier;
    private double yBoost;
    private double damage;
    private int radius;
    private int distance;
    private int time;
    private int amount;
    /**
     * Null when the spell has no effects. Otherwise it holds the unmodifiable copy made by the
     * setter.
     */
    private Map<PotionEffectType, EffectData> potionEffects;

    /** The cooldown is in milliseconds. */
    public Spell(String id, double manaCost, long cooldown, SpellType type) {
        this.id = id;
        this.manaCost = manaCost;
        this.cooldown = cooldown;
        this.type = type;
    }

    public String getId() { return id; }
    public double getManaCost() { return manaCost; }
    public long getCooldown() { return cooldown; }
    public SpellType getType() { return type; }

    /** Fully qualified class name of the projectile entity, for PROJECTILE spells. */
    public String getProjectileClass() { return projectileClass; }
    public void setProjectileClass(String projectileClass) { this.projectileClass = projectileClass; }

    public double getHealAmount() { return healAmount; }
    public void setHealAmount(double healAmount) { this.healAmount = healAmount; }

    public double getMultiplier() { return multiplier; }
    public void setMultiplier(double multiplier) { this.multiplier = multiplier; }

    public double getyBoost() { return yBoost; }
    public void setyBoost(double yBoost) { this.yBoost = yBoost; }

    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }

    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }

    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }

    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** Potion effects applied to the caster, or null when the spell has none. */
    public Map<PotionEffectType, EffectData> getPotionEffects() { return potionEffects; }

    /** Keeps an unmodifiable copy; the given map is neither kept nor changed. */
    public void setPotionEffects(Map<PotionEffectType, EffectData> potionEffects) {
        // Map.copyOf throws NullPointerException for a null key or value, so a map with a missing
        // effect type fails here.
        this.potionEffects = potionEffects == null ? null : Map.copyOf(potionEffects);
    }
}
