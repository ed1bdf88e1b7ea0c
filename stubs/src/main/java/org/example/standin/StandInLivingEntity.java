// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A living entity: health bounded by its max health attribute, attributes, potion effects and
 * equipment. Damage lowers health; at 0 it dies: an EntityDeathEvent is fired with its drops,
 * the drops left in the event fall to the ground, and a mob leaves the world.
 */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    /** Height of the eyes above the feet. */
    private static final double EYE_HEIGHT = 1.62;

    private final Map<Attribute, StandInAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    private final StandInEntityEquipment equipment = new StandInEntityEquipment();
    private final double movementSpeed;
    private double health;
    private boolean dead;
    private Player killer;

    /** A living entity with full health and its {@link #defaultAttributes()}. */
    public StandInLivingEntity(EntityType type, UUID uniqueId, Location location, double movementSpeed) {
        super(type, uniqueId, location);
        this.movementSpeed = movementSpeed;
        defaultAttributes();
        health = 20;
    }

    /** Fresh attributes without modifiers: max health 20, armour 0 and the entity's movement speed. */
    protected void defaultAttributes() {
        addAttribute(Attribute.GENERIC_MAX_HEALTH, 20);
        addAttribute(Attribute.GENERIC_MOVEMENT_SPEED, movementSpeed);
        addAttribute(Attribute.GENERIC_ARMOR, 0);
        addAttribute(Attribute.GENERIC_ARMOR_TOUGHNESS, 0);
    }

    /** Gives the entity an attribute it did not have. */
    protected void addAttribute(Attribute attribute, double baseValue) {
        attributes.put(attribute, new StandInAttributeInstance(baseValue));
    }

    /** The attribute, or null when this kind of entity does not have it. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    private double maxHealth() {
        return attributes.get(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    /** The health, never above the current max health. */
    @Override
    public double getHealth() {
        return Math.min(health, maxHealth());
    }

    /**
     * Sets the health; 0 kills the entity.
     *
     * @throws IllegalArgumentException when below 0 or above the max health
     */
    @Override
    public void setHealth(double newHealth) {
        if (newHealth < 0 || newHealth > maxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + ", but was " + newHealth);
        }
        health = newHealth;
        if (newHealth == 0 && !dead) {
            die();
        }
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    /**
     * Lowers the health by the amount. A player as the source (or as the shooter of a projectile)
     * becomes the killer. Invulnerable and dead entities take no damage.
     */
    @Override
    public void damage(double amount, Entity source) {
        if (dead || isRemoved() || isInvulnerable() || !canTakeDamage()) {
            return;
        }
        if (source instanceof Player player) {
            killer = player;
        } else if (source instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            killer = shooter;
        }
        // The raw amount comes off, with no armour reduction, no damage event and no no-damage
        // ticks, unlike Paper.
        health = Math.max(0, getHealth() - amount);
        if (health == 0) {
            die();
        }
    }

    /** Whether damage reaches this entity at all (players in creative take none). */
    protected boolean canTakeDamage() {
        return true;
    }

    private void die() {
        dead = true;
        health = 0;
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(deathDrops()));
        Bukkit.getPluginManager().callEvent(event);
        Location at = getLocation();
        for (ItemStack drop : event.getDrops()) {
            if (!StandInInventory.isEmpty(drop)) {
                at.getWorld().dropItemNaturally(at, drop);
            }
        }
        afterDeath();
    }

    /** What the entity drops when it dies. */
    protected List<ItemStack> deathDrops() {
        return StandInEntities.deathDrops(getType());
    }

    /** What happens after the death event: a mob leaves the world. */
    protected void afterDeath() {
        remove();
    }

    /** Brings a dead entity back with full health (a player's respawn). */
    protected void revive() {
        dead = false;
        killer = null;
        health = maxHealth();
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    /** The player that last damaged this entity, or null. */
    @Override
    public Player getKiller() {
        return killer;
    }

    /** Adds the effect, replacing an effect of the same type. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // This always replaces; Paper can keep a stronger effect already present.
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    /** Runs each effect down by one tick and drops those that ran out; a negative duration never ends. */
    void tickPotionEffects() {
        potionEffects.replaceAll((type, effect) -> effect.getDuration() < 0 ? effect
                : new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier()));
        potionEffects.values().removeIf(effect -> effect.getDuration() == 0);
    }

    /** The effects in the order their types were first added. */
    public List<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects.values());
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return potionEffects.get(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    /** Mobs have no AI here anyway, so this changes nothing. */
    @Override
    public void setAI(boolean ai) {
    }

    @Override
    public boolean isSwimming() {
        // This is fixed at false; Paper reports whether the entity is swimming.
        return false;
    }

    public StandInEntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public Location getEyeLocation() {
        Location location = getLocation();
        // This is the same 1.62 for every entity; Paper uses each entity's own eye height.
        return location == null ? null : location.add(0, EYE_HEIGHT, 0);
    }

    @Override
    public Block getTargetBlockExact(int range) {
        return getTargetBlockExact(range, FluidCollisionMode.NEVER);
    }

    /**
     * The first block the line of sight enters that is not air, up to range blocks from the
     * eyes. With {@link FluidCollisionMode#NEVER} the line passes through water and lava.
     */
    @Override
    public Block getTargetBlockExact(int range, FluidCollisionMode fluidMode) {
        Location eye = getEyeLocation();
        World world = eye.getWorld();
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double[] direction = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] origin = {eye.getX(), eye.getY(), eye.getZ()};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] nextCrossing = new double[3];
        double[] crossingStep = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            cell[axis] = (int) Math.floor(origin[axis]);
            step[axis] = direction[axis] > 0 ? 1 : -1;
            if (direction[axis] == 0) {
                nextCrossing[axis] = Double.POSITIVE_INFINITY;
                crossingStep[axis] = Double.POSITIVE_INFINITY;
            } else {
                double toBorder = direction[axis] > 0 ? cell[axis] + 1 - origin[axis] : origin[axis] - cell[axis];
                nextCrossing[axis] = toBorder / Math.abs(direction[axis]);
                crossingStep[axis] = 1 / Math.abs(direction[axis]);
            }
        }
        double travelled = 0;
        while (travelled <= range) {
            if (cell[1] >= world.getMinHeight() && cell[1] < world.getMaxHeight()) {
                Block block = world.getBlockAt(cell[0], cell[1], cell[2]);
                // Every non-air block counts as a full cube, and any fluid mode but NEVER hits
                // every liquid; Paper traces block shapes and with SOURCE_ONLY hits only source
                // blocks.
                if (!block.getType().isAir() && (!block.isLiquid() || fluidMode != FluidCollisionMode.NEVER)) {
                    return block;
                }
            }
            int axis = nextCrossing[0] <= nextCrossing[1]
                    ? (nextCrossing[0] <= nextCrossing[2] ? 0 : 2)
                    : (nextCrossing[1] <= nextCrossing[2] ? 1 : 2);
            travelled = nextCrossing[axis];
            nextCrossing[axis] += crossingStep[axis];
            cell[axis] += step[axis];
        }
        return null;
    }
}
