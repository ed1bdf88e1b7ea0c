// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.audience.ForwardingAudience;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends Keyed, WorldInfo, ForwardingAudience {

    CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ);

    List<Entity> getEntities();

    List<Player> getPlayers();

    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks);

    boolean hasStorm();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    boolean setSpawnLocation(Location location);

    long getFullTime();

    long getTime();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Block getHighestBlockAt(int x, int z);

    Item dropItemNaturally(Location location, ItemStack item);

    LightningStrike strikeLightning(Location location);

    LightningStrike strikeLightningEffect(Location location);

    ChunkGenerator getGenerator();

    void loadChunk(int chunkX, int chunkZ);

    void setTime(long time);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T extends Entity> T spawn(Location location, Class<T> type) throws IllegalArgumentException;

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);

    Entity spawnEntity(Location location, EntityType type);

    /** The kind of world: overworld, nether, end, or one a plugin defines. */
    public enum Environment {
        /**
         * Bukkit's Environment also holds CUSTOM, but here only these three exist, so no value
         * marks a world of a kind a plugin defines.
         */
        NORMAL, NETHER, THE_END;
    }
}
