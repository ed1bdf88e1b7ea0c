// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Paper's Entity also extends Metadatable and PersistentDataHolder; this one extends only
 * CommandSender and declares their metadata and data-container methods itself.
 */
public interface Entity extends CommandSender {

    List<Entity> getNearbyEntities(double x, double y, double z);

    UUID getUniqueId();

    boolean addPassenger(Entity entity);

    boolean addScoreboardTag(String tag);

    boolean isDead();

    boolean isValid();

    boolean teleport(Location location);

    Location getLocation();

    World getWorld();

    EntityType getType();

    Vector getVelocity();

    void remove();

    void setCustomNameVisible(boolean visible);

    void setPersistent(boolean persistent);

    /** The custom name, null when there is none. */
    Component customName();

    void customName(Component name);

    void setFireTicks(int ticks);

    void setInvulnerable(boolean invulnerable);

    void setVelocity(Vector vector);

    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);

    PersistentDataContainer getPersistentDataContainer();

    void setMetadata(String key, MetadataValue metadataValue);
}
