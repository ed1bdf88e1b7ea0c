// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * An entity in a world: its id, type, position and velocity, and what plugins attach to it
 * (name, tags, metadata, persistent data). It does not move by itself. As a command sender it
 * hears nothing and has no permissions.
 */
public class StandInEntity implements Entity {

    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private Component customName;
    private boolean invulnerable;
    private int fireTicks;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final StandInPersistentDataContainer persistentData = new StandInPersistentDataContainer();

    /**
     * An entity at a location; {@link StandInEntities#spawn} makes them and adds them to the world.
     *
     * @param location where it stands; may be null for a player that has not joined yet
     */
    public StandInEntity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location == null ? null : location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /**
     * Moves the entity without any event or message; a change of world moves it from the old
     * world's entity list to the new one's.
     */
    public void setLocation(Location target) {
        World from = getWorld();
        location = target.clone();
        if (from != target.getWorld() && isInWorld()) {
            if (from instanceof StandInWorld world) {
                world.removeEntity(this);
            }
            if (target.getWorld() instanceof StandInWorld world) {
                world.addEntity(this);
            }
        }
    }

    /** Whether the entity is in its world's entity list. */
    protected boolean isInWorld() {
        return !removed;
    }

    @Override
    public boolean teleport(Location target) {
        // A ridden entity moves like any other here; Bukkit refuses to teleport an entity with
        // passengers.
        if (target == null || target.getWorld() == null || isDead()) {
            return false;
        }
        setLocation(target);
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector newVelocity) {
        velocity = newVelocity.clone();
    }

    /** Other valid entities of the same world within the given distance on each axis. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        World world = getWorld();
        if (world == null) {
            return nearby;
        }
        for (Entity other : world.getEntities()) {
            if (other == this || !other.isValid()) {
                continue;
            }
            Location at = other.getLocation();
            // Only positions are compared; Paper grows the bounding box, so wide entities are
            // found from further away there.
            if (Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead() && location != null;
    }

    /** Takes the entity out of its world. */
    @Override
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        if (getWorld() instanceof StandInWorld world) {
            world.removeEntity(this);
        }
    }

    protected boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        // Only this list changes; the passenger is not taken off another vehicle, unlike Bukkit.
        if (passenger == this || passengers.contains(passenger)) {
            return false;
        }
        return passengers.add(passenger);
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    /** Name tags are drawn by the client, so this changes nothing. */
    @Override
    public void setCustomNameVisible(boolean visible) {
    }

    /** Chunks never unload here, so no entity is ever saved or dropped with one. */
    @Override
    public void setPersistent(boolean persistent) {
    }

    /** Sets how long the entity burns; the fire does no damage here. */
    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    /** Runs the fire down by one tick. */
    void tickFire() {
        fireTicks = Math.max(0, fireTicks - 1);
    }

    @Override
    public void setInvulnerable(boolean isInvulnerable) {
        invulnerable = isInvulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** Attaches a value under the key; a value the same plugin set before is replaced. */
    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(present -> present.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    /** The values under the key, one per plugin; empty when there are none. */
    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /** The custom name as plain text, else the type's name ("Wither Skeleton"). */
    @Override
    public String getName() {
        if (customName != null) {
            return PlainTextComponentSerializer.plainText().serialize(customName);
        }
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Entities other than players see no messages. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String node) {
        return false;
    }
}
