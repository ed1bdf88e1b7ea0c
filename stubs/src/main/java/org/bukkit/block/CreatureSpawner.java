// Part of the stand-in for the Paper server.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {

    void setDelay(int delay);

    void setSpawnedType(EntityType spawnedType);
}
