// Part of the stand-in for the Paper server.
package org.bukkit.generator;

import java.util.List;
import org.bukkit.block.Biome;

/** Chooses the biome of each position of a world. */
public abstract class BiomeProvider {

    public BiomeProvider() {
    }

    /** Every biome this provider can return. */
    public abstract List<Biome> getBiomes(WorldInfo worldInfo);

    public abstract Biome getBiome(WorldInfo worldInfo, int x, int y, int z);

    /** The biome with the server's climate values at hand; by default the same as the 4-argument form. */
    public Biome getBiome(WorldInfo worldInfo, int x, int y, int z, BiomeParameterPoint biomeParameterPoint) {
        return getBiome(worldInfo, x, y, z);
    }
}
