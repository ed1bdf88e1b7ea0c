/*
 * Generates a custom overworld through Bukkit's ChunkGenerator. A nested biome provider turns two
 * seeded Perlin fields, temperature and humidity, into vanilla biomes. generateNoise fills each
 * column with stone, bedrock, ores and water up to a height set in config. generateSurface then
 * finds the real top block, dresses it for its biome, plants trees and flowers, and calls
 * generateVillage once per chunk. Both passes read their tunables from the ProMMO plugin's
 * configuration and do nothing if that plugin is missing. Loot and NPCs are handed to scheduler
 * tasks because they act on the live world.
 */
package org.example.prommo.world;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.noise.PerlinOctaveGenerator;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.item.CustomItemManager;
import org.example.prommo.util.BiomeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OldWorldGenerator extends ChunkGenerator {

    private PerlinOctaveGenerator biomeNoise;
    private PerlinOctaveGenerator humidityNoise;

    /**
     * Builds a fresh provider from the world seed, so the biome layout depends only on the seed
     * and coordinates, and every call yields the same mapping.
     */
    @Nullable
    @Override
    public BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        return new OldBiomeProvider(worldInfo.getSeed());
    }

    /**
     * Picks a biome for every block position from two independent low-frequency noise fields plus
     * a few position-seeded random rolls. It keeps no state besides the two generators set up in
     * its constructor.
     */
    private static class OldBiomeProvider extends BiomeProvider {
        /**
         * Every biome that getBiome can return appears here. Bukkit takes this list as the
         * provider's possible biomes, so a new return value in getBiome also needs an entry.
         */
        private final List<Biome> biomes = List.of(
                Biome.PLAINS, Biome.FOREST, Biome.TAIGA, Biome.DESERT,
                Biome.SWAMP, Biome.JUNGLE, Biome.OCEAN, Biome.SAVANNA,
                Biome.SNOWY_PLAINS, Biome.DARK_FOREST, Biome.MUSHROOM_FIELDS,
                Biome.BIRCH_FOREST, Biome.BADLANDS, Biome.ERODED_BADLANDS, Biome.WOODED_BADLANDS,
                Biome.STONY_PEAKS, Biome.JAGGED_PEAKS, Biome.FROZEN_PEAKS,
                Biome.DEEP_OCEAN, Biome.LUKEWARM_OCEAN, Biome.WARM_OCEAN, Biome.COLD_OCEAN, Biome.FROZEN_OCEAN,
                Biome.MANGROVE_SWAMP, Biome.CHERRY_GROVE, Biome.FLOWER_FOREST,
                Biome.MEADOW, Biome.WINDSWEPT_HILLS, Biome.SAVANNA_PLATEAU,
                Biome.OLD_GROWTH_PINE_TAIGA, Biome.BEACH, Biome.SNOWY_BEACH,
                Biome.WINDSWEPT_GRAVELLY_HILLS, Biome.SUNFLOWER_PLAINS,
                Biome.DRIPSTONE_CAVES, Biome.LUSH_CAVES, Biome.DEEP_DARK,
                Biome.FROZEN_RIVER, Biome.RIVER, Biome.STONY_SHORE,
                Biome.OLD_GROWTH_SPRUCE_TAIGA, Biome.SPARSE_JUNGLE, Biome.WINDSWEPT_SAVANNA,
                Biome.WINDSWEPT_FOREST, Biome.SNOWY_TAIGA, Biome.SNOWY_SLOPES, Biome.GROVE,
                Biome.ICE_SPIKES, Biome.BAMBOO_JUNGLE);

        private final PerlinOctaveGenerator tempGen;
        private final PerlinOctaveGenerator humGen;

        /**
         * Temperature uses the world seed and humidity uses seed + 1, giving two different fields
         * from one seed. Both have 8 octaves and a scale of 1/2000, so coordinates are shrunk
         * 2000-fold before sampling and biome regions stretch over long distances.
         */
        public OldBiomeProvider(long seed) {
            Random r = new Random(seed);
            this.tempGen = new PerlinOctaveGenerator(r, 8);
            this.humGen = new PerlinOctaveGenerator(new Random(seed + 1), 8);
            this.tempGen.setScale(1.0 / 2000.0);
            this.humGen.setScale(1.0 / 2000.0);
        }

        @NotNull
        @Override
        public Biome getBiome(@NotNull WorldInfo worldInfo, int x, int y, int z) {
            // Below y 0, positions under -40 are always deep dark. Between -40 and -1, a
            // position-seeded roll gives lush caves 10% of the time, then dripstone caves 10% of
            // the rest (about 9% overall). The remaining 81% fall through to the surface rules,
            // which use only x and z.
            if (y < 0) {
                if (y < -40) return Biome.DEEP_DARK;
                // Cave biomes are picked per position from a deterministic random
                Random r = new Random((long) x * 12345 + (long) z * 54321 + y * 1337);
                if (r.nextDouble() < 0.1) return Biome.LUSH_CAVES;
                if (r.nextDouble() < 0.1) return Biome.DRIPSTONE_CAVES;
            }

            // Both fields are sampled at the column (x, z) only, with frequency and amplitude each
            // scaled by 0.5 per octave, so y matters only for the cave cases above.
            double temp = tempGen.noise(x, z, 0.5, 0.5);
            double hum = humGen.noise(x, z, 0.5, 0.5);

            // The branches run in a fixed order: cold, hot, very wet, wet, very dry, a per-chunk
            // mountain roll, then the mid-range rules; a position takes the first branch whose
            // test it passes. Example: temp -0.65 with hum 0.3 fails hum > 0.6, passes hum > 0.2,
            // and since -0.65 is not below -0.7 it becomes GROVE.
            if (temp < -0.6) {
                if (hum > 0.6) return temp < -0.8 ? Biome.FROZEN_PEAKS : Biome.ICE_SPIKES;
                if (hum > 0.2) return temp < -0.7 ? Biome.SNOWY_TAIGA : Biome.GROVE;
                if (hum < -0.7) return Biome.SNOWY_BEACH;
                return Biome.SNOWY_PLAINS;
            }

            // Example: temp 0.7 with hum -0.3 is not below -0.5 but is below -0.2, giving DESERT;
            // with hum 0.5 instead it would give SPARSE_JUNGLE.
            if (temp > 0.6) {
                if (hum < -0.5) return temp > 0.8 ? Biome.ERODED_BADLANDS : Biome.BADLANDS;
                if (hum < -0.2) return Biome.DESERT;
                if (hum > 0.7) return temp > 0.8 ? Biome.BAMBOO_JUNGLE : Biome.JUNGLE;
                if (hum > 0.4) return Biome.SPARSE_JUNGLE;
                if (temp > 0.8) return Biome.WINDSWEPT_SAVANNA;
                return Biome.SAVANNA;
            }

            // Reached only with temp between -0.6 and 0.6. Above 0.4 gives mangrove swamp and
            // above 0.2 gives swamp; cold wet ground below 0 becomes old-growth spruce taiga, and
            // the 0.0 to 0.2 band becomes dark forest.
            if (hum > 0.6) {
                if (temp > 0.4) return Biome.MANGROVE_SWAMP;
                if (temp > 0.2) return Biome.SWAMP;
                if (temp < 0.0) return Biome.OLD_GROWTH_SPRUCE_TAIGA;
                return Biome.DARK_FOREST;
            }

            // For humidity in (0.3, 0.6], the warmest part gives cherry grove, then flower forest,
            // with taiga when temp is below -0.2 and forest in between.
            if (hum > 0.3) {
                if (temp > 0.3) return Biome.CHERRY_GROVE;
                if (temp > 0.1) return Biome.FLOWER_FOREST;
                if (temp < -0.2) return Biome.TAIGA;
                return Biome.FOREST;
            }

            if (hum < -0.5) {
                if (temp > 0.4) return Biome.SAVANNA_PLATEAU;
                if (temp < 0.0) return Biome.SUNFLOWER_PLAINS;
                return Biome.PLAINS;
            }

            // chunkR depends only on the seed and the chunk coordinates, so all 256 columns of a
            // chunk share the same 10% roll and a mountain decision covers the whole chunk. Temp
            // and hum then choose the mountain type per column.
            int chunkX = x >> 4;
            int chunkZ = z >> 4;
            Random chunkR = new Random(worldInfo.getSeed() ^ (chunkX * 341873128712L) ^ (chunkZ * 132897987541L));
            if (chunkR.nextDouble() < 0.1) {
                if (temp > 0.4) return Biome.STONY_PEAKS;
                if (temp < -0.48) return Biome.SNOWY_SLOPES;
                if (temp < -0.1) return Biome.WINDSWEPT_GRAVELLY_HILLS;
                if (hum > 0.4) return Biome.WINDSWEPT_FOREST;
                return Biome.JAGGED_PEAKS;
            }

            // A cool, moderately wet column becomes meadow, and a cold, dry one becomes sunflower
            // plains, before the water test is reached.
            if (temp < 0.2 && hum > 0.2) return Biome.MEADOW;
            if (temp < -0.4 && hum < -0.4) return Biome.SUNFLOWER_PLAINS;

            // Water Logic
            if (temp > -0.05 && temp < 0.05 && hum > -0.05 && hum < 0.05) {
                // High shore check
                if (temp > 0.04 || temp < -0.04 || hum > 0.04 || hum < -0.04) {
                    // Within 0.05 of zero in both fields the column is water. The outer ring,
                    // where either value exceeds 0.04 in size, becomes shore, stony when temp is
                    // below -0.02. Example: temp 0.045 with hum 0.0 gives BEACH.
                    return temp < -0.02 ? Biome.STONY_SHORE : Biome.BEACH;
                }
                
                // Inside the ring, humidity picks warm or cold ocean first, then temperature picks
                // frozen ocean. Example: temp 0.0 with hum 0.03 gives WARM_OCEAN.
                if (hum > 0.02) return Biome.WARM_OCEAN;
                if (hum < -0.02) return Biome.COLD_OCEAN;
                if (temp < -0.02) return Biome.FROZEN_OCEAN;
                return Biome.OCEAN;
            }
            
            if (temp < 0.2 && hum > 0.2) return Biome.MEADOW;
            // Mushroom fields need both fields inside the narrow 0.1 to 0.12 window and then pass
            // a position-seeded 0.1% roll, so they are very rare.
            Random r = new Random((long) x * 3413 + (long) z * 1327);
            if (temp > 0.1 && temp < 0.12 && hum > 0.1 && hum < 0.12 && r.nextDouble() < 0.001) return Biome.MUSHROOM_FIELDS;
            // Warm, dry leftovers become birch forest; everything else becomes plains.
            if (temp > 0.2 && hum < 0.0) return Biome.BIRCH_FOREST;
            return Biome.PLAINS;
        }

        @NotNull
        @Override
        public List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
            // Returns the one immutable list built by List.of, shared by every call.
            return biomes;
        }
    }

    /**
     * All tree code and most structure code write through this guard. It drops any write whose y
     * is outside the world's height range or whose x or z falls outside the chunk's local 0 to 15
     * range, so shapes near a chunk edge are clipped instead of reaching into neighbours.
     */
    private void setSafe(ChunkData chunk, int x, int y, int z, Material mat, WorldInfo info) {
        if (y < info.getMinHeight() || y >= info.getMaxHeight()) return;
        if (x < 0 || x >= 16 || z < 0 || z >= 16) return;
        chunk.setBlock(x, y, z, mat);
    }

    /**
     * Chooses a tree shape from the biome at the surface; any biome not listed, including plains,
     * forest and birch forest, gets the small oak. x and z are local chunk coordinates, and y is
     * the first block above ground.
     */
    private void placeTree(ChunkData chunk, int x, int y, int z, WorldInfo info, Biome biome, Random random) {
        if (biome == Biome.JUNGLE || biome == Biome.BAMBOO_JUNGLE || biome == Biome.SPARSE_JUNGLE) {
            placeJungleTree(chunk, x, y, z, info, random);
        } else if (biome == Biome.TAIGA || biome == Biome.OLD_GROWTH_PINE_TAIGA || biome == Biome.OLD_GROWTH_SPRUCE_TAIGA || biome == Biome.SNOWY_TAIGA || biome == Biome.GROVE) {
            placeSpruceTree(chunk, x, y, z, info, random);
        } else if (biome == Biome.DARK_FOREST) {
            placeDarkOakTree(chunk, x, y, z, info, random);
        } else if (biome == Biome.MUSHROOM_FIELDS) {
            placeHugeMushroom(chunk, x, y, z, info, random);
        } else if (biome == Biome.CHERRY_GROVE) {
            placeCherryTree(chunk, x, y, z, info, random);
        } else if (biome == Biome.MANGROVE_SWAMP) {
            placeMangroveTree(chunk, x, y, z, info, random);
        } else {
            placeSimpleOak(chunk, x, y, z, info, random);
        }
    }

    /**
     * A trunk of 5 to 7 logs topped by a flat two-layer canopy. The layer at topY covers the 5x5
     * square minus its corners (Manhattan distance up to 3, 21 cells), and the layer above covers
     * distance up to 2 (13 cells). Leaves go only into air, so they never replace logs or earlier
     * blocks.
     */
    private void placeCherryTree(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        int height = 5 + random.nextInt(3);
        for (int i = 0; i < height; i++) setSafe(chunk, x, y + i, z, Material.CHERRY_LOG, info);
        
        int topY = y + height;
        // Flat spreading canopy
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) + Math.abs(dz) > 3) continue;
                if (chunk.getType(x + dx, topY, z + dz) == Material.AIR) setSafe(chunk, x + dx, topY, z + dz, Material.CHERRY_LEAVES, info);
                if (Math.abs(dx) + Math.abs(dz) > 2) continue;
                if (chunk.getType(x + dx, topY + 1, z + dz) == Material.AIR) setSafe(chunk, x + dx, topY + 1, z + dz, Material.CHERRY_LEAVES, info);
            }
        }
    }

    /**
     * A trunk of 4 to 7 logs with a root block on each of its four sides at the base. Above it
     * sits one 5x5 leaf layer at topY, where each air cell gets leaves with an 80% chance.
     */
    private void placeMangroveTree(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        int height = 4 + random.nextInt(4);
        for (int i = 0; i < height; i++) setSafe(chunk, x, y + i, z, Material.MANGROVE_LOG, info);
        
        // Roots at base
        setSafe(chunk, x + 1, y, z, Material.MANGROVE_ROOTS, info);
        setSafe(chunk, x - 1, y, z, Material.MANGROVE_ROOTS, info);
        setSafe(chunk, x, y, z + 1, Material.MANGROVE_ROOTS, info);
        setSafe(chunk, x, y, z - 1, Material.MANGROVE_ROOTS, info);
        
        int topY = y + height;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The random draw comes before the air test, so each of the 25 cells always uses
                // one number from the shared chunk random, whatever block is there.
                if (random.nextDouble() < 0.8 && chunk.getType(x + dx, topY, z + dz) == Material.AIR) setSafe(chunk, x + dx, topY, z + dz, Material.MANGROVE_LEAVES, info);
            }
        }
    }

    /**
     * A 2x2 trunk covering x to x+1 and z to z+1, 6 to 8 high. The canopy spans dx and dz from -2
     * to 3, a 6-wide square centred on the trunk, and dy from -1 to 2 around topY; each air cell
     * is filled with a 70% chance.
     */
    private void placeDarkOakTree(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        int height = 6 + random.nextInt(3);
        for (int i = 0; i < height; i++) {
             setSafe(chunk, x, y + i, z, Material.DARK_OAK_LOG, info);
             setSafe(chunk, x + 1, y + i, z, Material.DARK_OAK_LOG, info);
             setSafe(chunk, x, y + i, z + 1, Material.DARK_OAK_LOG, info);
             setSafe(chunk, x + 1, y + i, z + 1, Material.DARK_OAK_LOG, info);
        }
        
        int topY = y + height;
        for (int dx = -2; dx <= 3; dx++) {
            for (int dz = -2; dz <= 3; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                     // At dy -1 the four trunk cells are logs, not air, so the canopy wraps around
                     // the top of the trunk without replacing it.
                     if (random.nextDouble() < 0.7 && chunk.getType(x + dx, topY + dy, z + dz) == Material.AIR) {
                         setSafe(chunk, x + dx, topY + dy, z + dz, Material.DARK_OAK_LEAVES, info);
                     }
                }
            }
        }
    }

    /**
     * The cap colour is a coin flip. The stem is 4 to 6 blocks, and the cap is a flat 5x5 layer at
     * topY written without an air check, so it replaces whatever is there.
     */
    private void placeHugeMushroom(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        Material type = random.nextBoolean() ? Material.RED_MUSHROOM_BLOCK : Material.BROWN_MUSHROOM_BLOCK;
        int height = 4 + random.nextInt(3);
        for (int i = 0; i < height; i++) setSafe(chunk, x, y + i, z, Material.MUSHROOM_STEM, info);
        
        int topY = y + height;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                setSafe(chunk, x + dx, topY, z + dz, type, info);
            }
        }
    }

    /**
     * A trunk of 4 or 5 logs. Leaves fill cells within Manhattan distance 3 of (x, topY, z) over
     * dy -1 to 2, skipping the top centre. At dy -1 the centre is the top log and the air check
     * keeps it; the centre at dy 0 becomes a leaf that caps the trunk.
     */
    private void placeSimpleOak(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        int trunkHeight = 4 + random.nextInt(2);
        for (int i = 0; i < trunkHeight; i++) setSafe(chunk, x, y + i, z, Material.OAK_LOG, info);
        int topY = y + trunkHeight;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy) > 3) continue;
                    if (dx == 0 && dz == 0 && dy == 2) continue;
                    if (chunk.getType(x + dx, topY + dy, z + dz) == Material.AIR) setSafe(chunk, x + dx, topY + dy, z + dz, Material.OAK_LEAVES, info);
                }
            }
        }
    }

    /**
     * A trunk of 6 to 8 logs. Leaf layer i sits at y+i+2; its radius alternates 2 and 1, drops to
     * 1 above half the trunk, and drops to 0 at i = height-2, and the trunk column is always
     * skipped. Example, height 6: radii 2, 1, 2, 1 at y+2 to y+5, an empty ring at y+6, then the
     * single tip leaf at y+6 from the last line.
     */
    private void placeSpruceTree(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        int trunkHeight = 6 + random.nextInt(3);
        for (int i = 0; i < trunkHeight; i++) setSafe(chunk, x, y + i, z, Material.SPRUCE_LOG, info);
        for (int i = 0; i < trunkHeight - 1; i++) {
            int radius = (i % 2 == 0) ? 2 : 1;
            if (i > trunkHeight / 2) radius = 1;
            if (i == trunkHeight - 2) radius = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    if (chunk.getType(x + dx, y + i + 2, z + dz) == Material.AIR) setSafe(chunk, x + dx, y + i + 2, z + dz, Material.SPRUCE_LEAVES, info);
                }
            }
        }
        if (chunk.getType(x, y + trunkHeight, z) == Material.AIR) setSafe(chunk, x, y + trunkHeight, z, Material.SPRUCE_LEAVES, info);
    }

    /**
     * A trunk of 5 to 8 logs. The canopy test adds dy without taking its absolute value, so the
     * layer at topY-1 fills the whole 5x5 square (limit 4), topY allows distance 3, and topY+1
     * allows distance 2, giving a canopy that narrows upward.
     */
    private void placeJungleTree(ChunkData chunk, int x, int y, int z, WorldInfo info, Random random) {
        int trunkHeight = 5 + random.nextInt(4);
        for (int i = 0; i < trunkHeight; i++) setSafe(chunk, x, y + i, z, Material.JUNGLE_LOG, info);
        int topY = y + trunkHeight;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (Math.abs(dx) + Math.abs(dz) + dy > 3) continue;
                    if (chunk.getType(x + dx, topY + dy, z + dz) == Material.AIR) setSafe(chunk, x + dx, topY + dy, z + dz, Material.JUNGLE_LEAVES, info);
                }
            }
        }
    }

    /**
     * Looks up the plugin named ProMMO on every call and returns its configuration, or null when
     * no such plugin is loaded. Callers treat null as a reason to skip work or to return false.
     */
    private static FileConfiguration prommoConfig() {
        Plugin pl = Bukkit.getPluginManager().getPlugin("ProMMO");
        return pl != null ? pl.getConfig() : null;
    }

    /**
     * Height is base + noise * multiplier, taken from the biome's config section, then the DEFAULT
     * section, then 64 and 15. Example with the defaults: noise 0.4 gives 64 + 6 = 70, and noise
     * -0.3 gives 59.5, truncated to 59. The result is not clamped here.
     */
    private static int terrainHeightFromNoise(PerlinOctaveGenerator generator, int worldX, int worldZ, Biome biome, FileConfiguration cfg) {
        double noise = generator.noise(worldX, worldZ, 0.5, 0.5);
        String path = "world_generator.biome_heights." + BiomeUtil.configKey(biome);
        double base = cfg.getDouble(path + ".base", cfg.getDouble("world_generator.biome_heights.DEFAULT.base", 64.0));
        double multiplier = cfg.getDouble(path + ".multiplier", cfg.getDouble("world_generator.biome_heights.DEFAULT.multiplier", 15.0));
        return (int) (base + (noise * multiplier));
    }

    /**
     * Decides which blocks the surface scans may stop on. Null, air, water, lava, any leaves,
     * logs, crimson and warped stems and bamboo are rejected, so the scans pass over tree canopies
     * and trunks and keep going down to real ground.
     */
    private static boolean countsAsGroundForSurface(Material t) {
        if (t == null || t.isAir()) {
            return false;
        }
        if (t == Material.WATER || t == Material.LAVA) {
            return false;
        }
        String n = t.name();
        if (n.contains("LEAVES")) {
            return false;
        }
        if (n.endsWith("_LOG") || n.equals("CRIMSON_STEM") || n.equals("WARPED_STEM") || n.equals("BAMBOO")) {
            return false;
        }
        return true;
    }

    /**
     * Finds the highest ground block whose block above is air, water, cave air or void air. It
     * first scans downward through a window 48 blocks either side of the noise estimate, clamped
     * to the world; only if that fails does it scan the whole column from the top. Example: a hint
     * of 70 in a world from -64 to 320 scans y 118 down to 22 first. It returns -1 when neither
     * scan finds a match.
     */
    private static int findSurfaceY(ChunkData chunkData, int x, int z, int noiseHintY, WorldInfo worldInfo) {
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight() - 1;
        int lo = Math.max(minY + 1, noiseHintY - 48);
        int hi = Math.min(maxY, noiseHintY + 48);
        for (int y = hi; y >= lo; y--) {
            Material t = chunkData.getType(x, y, z);
            if (!countsAsGroundForSurface(t)) {
                continue;
            }
            // The top layer has nothing above it, so it is treated as having air above.
            Material above = y < maxY ? chunkData.getType(x, y + 1, z) : Material.AIR;
            if (above == Material.AIR || above == Material.WATER || above == Material.CAVE_AIR || above == Material.VOID_AIR) {
                return y;
            }
        }
        for (int y = maxY; y >= minY; y--) {
            Material t = chunkData.getType(x, y, z);
            if (!countsAsGroundForSurface(t)) {
                continue;
            }
            Material above = y < maxY ? chunkData.getType(x, y + 1, z) : Material.AIR;
            if (above == Material.AIR || above == Material.WATER || above == Material.CAVE_AIR || above == Material.VOID_AIR) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Starts at y 62, or two below the world top if that is lower, and walks down past water, air,
     * kelp and seagrass to the first ground block. When nothing qualifies it returns 40, or the
     * lowest usable y if that is higher.
     */
    private static int findOceanFloorY(ChunkData chunk, int x, int z, WorldInfo info) {
        int minY = info.getMinHeight() + 1;
        for (int y = Math.min(info.getMaxHeight() - 2, 62); y >= minY; y--) {
            Material t = chunk.getType(x, y, z);
            if (t == Material.WATER) {
                continue;
            }
            if (t.isAir()) {
                continue;
            }
            if (t == Material.KELP || t == Material.KELP_PLANT || t == Material.SEAGRASS || t == Material.TALL_SEAGRASS) {
                continue;
            }
            if (countsAsGroundForSurface(t)) {
                return y;
            }
        }
        return Math.max(minY, 40);
    }

    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Without the ProMMO configuration the chunk is left empty.
        FileConfiguration cfg = prommoConfig();
        if (cfg == null) {
            return;
        }
        int octaves = cfg.getInt("world_generator.noise.octaves", 6);
        double scale = cfg.getDouble("world_generator.noise.scale", 0.01);
        // The generator is rebuilt for each chunk from the world seed, so every chunk samples the
        // same continuous noise field and heights line up across chunk borders.
        PerlinOctaveGenerator generator = new PerlinOctaveGenerator(new Random(worldInfo.getSeed()), octaves);
        generator.setScale(scale);

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                // The biome is read at y 80, clamped into the world, so the column takes its biome
                // from the provider's surface rules and never from its cave cases below y 0.
                int biomeY = Math.max(worldInfo.getMinHeight() + 1, Math.min(worldInfo.getMaxHeight() - 2, 80));
                Biome biome = chunkData.getBiome(x, biomeY, z);
                int height = terrainHeightFromNoise(generator, worldX, worldZ, biome, cfg);
                // Height is clamped to min + 2 through max - 1, which always leaves at least one
                // stone layer above the bedrock row.
                if (height < worldInfo.getMinHeight() + 2) {
                    height = worldInfo.getMinHeight() + 2;
                }
                if (height >= worldInfo.getMaxHeight()) {
                    height = worldInfo.getMaxHeight() - 1;
                }
                // Stone fills min + 1 up to height - 1, so height itself is the first empty block;
                // bedrock goes only on the bottom layer.
                for (int y = worldInfo.getMinHeight() + 1; y < height; y++) {
                    chunkData.setBlock(x, y, z, Material.STONE);
                }
                chunkData.setBlock(x, worldInfo.getMinHeight(), z, Material.BEDROCK);

                // Ores go from min + 5 up to four blocks below the top, and each stone block gets
                // one random draw. The tiers share that draw, so their thresholds act
                // cumulatively. Example at y 10: a draw of 0.005 misses diamond (0.003) and gold
                // (0.004) but hits redstone (0.006). Per-block chances at that depth are 0.3%
                // diamond, 0.1% gold, 0.2% redstone, 0.4% iron and 1% coal.
                int maxOreY = height - 4;
                int oreMinY = worldInfo.getMinHeight() + 5;
                if (maxOreY >= oreMinY) {
                    for (int y = oreMinY; y <= maxOreY; y++) {
                        if (chunkData.getType(x, y, z) != Material.STONE) {
                            continue;
                        }
                        double r = random.nextDouble();
                        if (y <= 16 && r < 0.003) {
                            chunkData.setBlock(x, y, z, Material.DIAMOND_ORE);
                        } else if (y <= 32 && r < 0.004) {
                            chunkData.setBlock(x, y, z, Material.GOLD_ORE);
                        } else if (y <= 48 && r < 0.006) {
                            chunkData.setBlock(x, y, z, Material.REDSTONE_ORE);
                        } else if (y <= 64 && r < 0.01) {
                            chunkData.setBlock(x, y, z, Material.IRON_ORE);
                        } else if (y <= 72 && r < 0.02) {
                            chunkData.setBlock(x, y, z, Material.COAL_ORE);
                        }
                    }
                }
                // Columns whose top is below 63 are filled with water from height through y 62,
                // giving a sea surface at y 62; the second bound stops the fill at the world top.
                if (height < 63) {
                    for (int y = height; y < 63 && y < worldInfo.getMaxHeight(); y++) {
                        chunkData.setBlock(x, y, z, Material.WATER);
                    }
                }
            }
        }
    }

    /**
     * Places at most one surface structure per cell of gridSize by gridSize chunks, plus separate
     * underground and ocean features. The cell is chunkX / gridSize, and its seed depends only on
     * the world seed and the cell, so every chunk in a cell agrees on the host chunk: the cell
     * origin plus nextInt(randomOffset). Example: with size 32, chunk 70 is in the cell starting
     * at 64, and an X roll of 5 means only chunkX 69 can host. randomOffset must be positive,
     * since Random.nextInt rejects zero.
     */
    private void generateVillage(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
        FileConfiguration cfg = Bukkit.getPluginManager().getPlugin("ProMMO").getConfig();
        int gridSize = cfg.getInt("world_generator.village.grid_size", 32);
        int randomOffset = cfg.getInt("world_generator.village.random_offset", 16);

        long seed = worldInfo.getSeed();
        Random gridRandom = new Random(seed + (long) chunkX / gridSize * 3413 + (long) chunkZ / gridSize * 1327);
        int gridX = chunkX / gridSize * gridSize + gridRandom.nextInt(randomOffset);
        int gridZ = chunkZ / gridSize * gridSize + gridRandom.nextInt(randomOffset);

        if (chunkX == gridX && chunkZ == gridZ) {
            // Large Variety of POIs
            int type = gridRandom.nextInt(10);
            int centerHeight = 63;
            // centerHeight is the highest block that is neither air nor water in the chunk's
            // middle column, searched down to y 31 and defaulting to 63. Surface structures need
            // it at 60 or more; the tomb needs 40 or more and is sunk 5 below it.
            for (int y = worldInfo.getMaxHeight() - 1; y > 30; y--) {
                Material t = chunkData.getType(8, y, 8);
                if (t != Material.AIR && t != Material.WATER) {
                    centerHeight = y;
                    break;
                }
            }

            if (type < 4) { // Village/City (40%)
                if (centerHeight < 60) return;
                int vType = gridRandom.nextInt(3);
                if (vType == 0) buildSmallCity(chunkData, centerHeight, worldInfo, gridRandom, chunkX, chunkZ);
                else if (vType == 1) buildHugeVillage(chunkData, centerHeight, worldInfo, gridRandom, chunkX, chunkZ);
                else buildLargeCity(chunkData, centerHeight, worldInfo, gridRandom, chunkX, chunkZ);
            } else if (type == 4) { // Pillager Outpost
                if (centerHeight < 60) return;
                buildPillagerOutpost(chunkData, centerHeight, worldInfo, gridRandom, chunkX, chunkZ);
            } else if (type == 5) { // Ruined Shrine
                if (centerHeight < 60) return;
                buildRuinedShrine(chunkData, centerHeight, worldInfo, gridRandom, chunkX, chunkZ);
            } else if (type == 6) { // Campsite
                if (centerHeight < 60) return;
                buildCampsite(chunkData, centerHeight, worldInfo, gridRandom, chunkX, chunkZ);
            } else if (type == 7) { // Hidden Tomb
                if (centerHeight < 40) return;
                buildHiddenTomb(chunkData, centerHeight - 5, worldInfo, gridRandom, chunkX, chunkZ);
            }
        }

        // Underground Ruins
        Random undergroundRandom = new Random(seed + chunkX * 7133L + chunkZ * 9127L);
        // Underground features use a per-chunk seed and appear in 2% of chunks at a y from -30 to
        // 9, split evenly between a trial chamber and a mineshaft.
        if (undergroundRandom.nextDouble() < 0.02) {
            int y = undergroundRandom.nextInt(40) - 30;
            if (undergroundRandom.nextBoolean()) buildTrialChamber(chunkData, y, worldInfo, undergroundRandom);
            else buildSimpleMineshaft(chunkData, y, worldInfo, undergroundRandom);
        }

        // Ocean features need OCEAN in the config key of the biome at (8, 60, 8) and a 3% roll.
        // The anchor column is 4 to 11 in x and z, and the structure sits 0 to 2 blocks below the
        // found floor, never below min + 2.
        if (BiomeUtil.configKey(chunkData.getBiome(8, 60, 8)).contains("OCEAN") && undergroundRandom.nextDouble() < 0.03) {
            int sx = 4 + undergroundRandom.nextInt(8), sz = 4 + undergroundRandom.nextInt(8);
            int floorY = findOceanFloorY(chunkData, sx, sz, worldInfo);
            int placeY = Math.max(worldInfo.getMinHeight() + 2, floorY - undergroundRandom.nextInt(3));
            if (undergroundRandom.nextBoolean()) buildOceanRuin(chunkData, placeY, worldInfo, undergroundRandom, sx, sz);
            else buildShipwreck(chunkData, placeY, worldInfo, undergroundRandom, sx, sz);
        }
    }

    /**
     * A hollow 7x7 tower at local x and z 4 to 10, 15 high. Only perimeter cells are set,
     * cobblestone for the first four layers and dark oak planks above, under a 9x9 slab roof that
     * overhangs by one. The NPC is requested on the roof above the tower's centre, in world
     * coordinates.
     */
    private void buildPillagerOutpost(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        int x = 4, z = 4;
        for (int dy = 0; dy < 15; dy++) {
            for (int dx = 0; dx < 7; dx++) {
                for (int dz = 0; dz < 7; dz++) {
                    Material mat = Material.DARK_OAK_PLANKS;
                    if (dy < 4) mat = Material.COBBLESTONE;
                    if (dx == 0 || dx == 6 || dz == 0 || dz == 6) setSafe(chunk, x+dx, y+dy, z+dz, mat, info);
                }
            }
        }
        for (int dx = -1; dx < 8; dx++) for (int dz = -1; dz < 8; dz++) setSafe(chunk, x+dx, y+15, z+dz, Material.DARK_OAK_SLAB, info);
        spawnNPC(info, cx * 16 + x + 3, y + 16, cz * 16 + z + 3, "Pillager Outpost");
    }

    /**
     * A 6x6 floor with 30% mossy bricks and a wall pillar of random height 1 to 4 at each corner;
     * i % 2 picks the x side and i / 2 picks the z side. The chest in the middle gets its contents
     * later from fillLoot.
     */
    private void buildRuinedShrine(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        int x = 5, z = 5;
        for (int dx = 0; dx < 6; dx++) for (int dz = 0; dz < 6; dz++) {
            Material mat = r.nextDouble() < 0.3 ? Material.MOSSY_STONE_BRICKS : Material.STONE_BRICKS;
            setSafe(chunk, x+dx, y, z+dz, mat, info);
        }
        for (int i = 0; i < 4; i++) {
            int px = i % 2 == 0 ? 0 : 5, pz = i / 2 == 0 ? 0 : 5, height = r.nextInt(4) + 1;
            for (int dy = 1; dy <= height; dy++) setSafe(chunk, x+px, y+dy, z+pz, Material.STONE_BRICK_WALL, info);
        }
        setSafe(chunk, x+3, y+1, z+3, Material.CHEST, info);
        fillLoot(info, cx * 16 + x+3, y+1, cz * 16 + z+3, "SHRINE");
    }

    /**
     * y is the ground block, so everything starts at y + 1. It places a campfire, a five-long
     * ridge tent east of it made of two low wool rows and a raised middle row, and a barrel two
     * blocks west that gets CAMP loot.
     */
    private void buildCampsite(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        int x = 6, z = 6;
        setSafe(chunk, x, y+1, z, Material.CAMPFIRE, info);
        Material wool = r.nextBoolean() ? Material.WHITE_WOOL : Material.BROWN_WOOL;
        for (int dz = -2; dz <= 2; dz++) {
            setSafe(chunk, x+2, y+1, z+dz, wool, info);
            setSafe(chunk, x+3, y+2, z+dz, wool, info);
            setSafe(chunk, x+4, y+1, z+dz, wool, info);
        }
        setSafe(chunk, x-2, y+1, z, Material.BARREL, info);
        fillLoot(info, cx * 16 + x-2, y+1, cz * 16 + z, "CAMP");
    }

    /**
     * Builds an 8x8x5 chamber with an outer shell of chiseled stone bricks and an inside cleared
     * to air; the caller passes a y five below the surface, so it lies buried. A TNT block sits
     * under the floor centre with a pressure plate above it, and a trapped chest two blocks
     * further along z receives TOMB loot.
     */
    private void buildHiddenTomb(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        int x = 4, z = 4;
        for (int dy = 0; dy < 5; dy++) {
            for (int dx = 0; dx < 8; dx++) {
                for (int dz = 0; dz < 8; dz++) {
                    if (dy == 0 || dy == 4 || dx == 0 || dx == 7 || dz == 0 || dz == 7) {
                        setSafe(chunk, x+dx, y+dy, z+dz, Material.CHISELED_STONE_BRICKS, info);
                    } else {
                        setSafe(chunk, x+dx, y+dy, z+dz, Material.AIR, info);
                    }
                }
            }
        }
        setSafe(chunk, x+4, y-1, z+4, Material.TNT, info);
        setSafe(chunk, x+4, y+1, z+4, Material.STONE_PRESSURE_PLATE, info);
        setSafe(chunk, x+4, y+1, z+6, Material.TRAPPED_CHEST, info);
        fillLoot(info, cx * 16 + x+4, y+1, cz * 16 + z+6, "TOMB");
    }

    /**
     * ChunkData holds no block states, so loot is added by a task that reads the block from the
     * live world 40 ticks later. The task finds the world by UID and stops if the world is gone or
     * the block is not a container. An unrecognised context adds nothing. It uses a new unseeded
     * Random, so loot differs between runs with the same seed.
     */
    private void fillLoot(WorldInfo info, int x, int y, int z, String context) {
        Bukkit.getScheduler().runTaskLater(ProMMOPlugin.getPlugin(ProMMOPlugin.class), () -> {
            World world = Bukkit.getWorld(info.getUID());
            if (world == null) return;
            Block block = world.getBlockAt(x, y, z);
            BlockState state = block.getState();
            if (state instanceof Container) {
                Container chest = (Container) state;
                Random r = new Random();
                CustomItemManager itemManager = ((ProMMOPlugin) ProMMOPlugin.getPlugin(ProMMOPlugin.class)).getCustomItemManager();
                if (context.equals("SHRINE")) {
                    if (r.nextBoolean()) chest.getInventory().addItem(itemManager.getItem("magic_book_fire"));
                    chest.getInventory().addItem(new ItemStack(Material.GOLD_INGOT, r.nextInt(3) + 1));
                } else if (context.equals("CAMP")) {
                    chest.getInventory().addItem(itemManager.getItem("travel_ration"));
                    chest.getInventory().addItem(itemManager.getItem("purified_water"));
                    chest.getInventory().addItem(new ItemStack(Material.COAL, r.nextInt(5) + 2));
                } else if (context.equals("TOMB")) {
                    chest.getInventory().addItem(itemManager.getItem("shadow_gem"));
                    chest.getInventory().addItem(new ItemStack(Material.DIAMOND, r.nextInt(2) + 1));
                    if (r.nextDouble() < 0.2) chest.getInventory().addItem(itemManager.getItem("magic_book_11"));
                }
            }
        }, 40L);
    }

    /**
     * A 12x12x8 box at local 2 to 13. Shell blocks are tuff bricks or chiseled tuff at 50/50 with
     * a 10% copper override, using two draws per block, and the interior is cleared to air. A
     * trial spawner goes at the floor centre and a vault near one corner; cells outside the world
     * height are clipped by setSafe.
     */
    private void buildTrialChamber(ChunkData chunk, int y, WorldInfo info, Random r) {
        int x = 2, z = 2;
        for (int dy = 0; dy < 8; dy++) {
            for (int dx = 0; dx < 12; dx++) {
                for (int dz = 0; dz < 12; dz++) {
                    if (dy == 0 || dy == 7 || dx == 0 || dx == 11 || dz == 0 || dz == 11) {
                        Material mat = r.nextBoolean() ? Material.TUFF_BRICKS : Material.CHISELED_TUFF;
                        if (r.nextDouble() < 0.1) mat = Material.COPPER_BLOCK;
                        setSafe(chunk, x+dx, y+dy, z+dz, mat, info);
                    } else setSafe(chunk, x+dx, y+dy, z+dz, Material.AIR, info);
                }
            }
        }
        setSafe(chunk, x+6, y+1, z+6, Material.TRIAL_SPAWNER, info);
        setSafe(chunk, x+2, y+1, z+2, Material.VAULT, info);
    }

    /**
     * Scatters a 5x5x4 cluster around the anchor column, each cell 70% likely to become prismarine
     * or mossy stone bricks. Then it places a chest on the second layer at the centre and, half
     * the time, suspicious gravel diagonally beside the base.
     */
    private void buildOceanRuin(ChunkData chunk, int y, WorldInfo info, Random r, int x, int z) {
        for (int dy = 0; dy < 4; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (r.nextDouble() < 0.7) {
                        Material m = r.nextBoolean() ? Material.PRISMARINE : Material.MOSSY_STONE_BRICKS;
                        setSafe(chunk, x + dx, y + dy, z + dz, m, info);
                    }
                }
            }
        }
        setSafe(chunk, x, y + 1, z, Material.CHEST, info);
        if (r.nextBoolean()) setSafe(chunk, x + 1, y, z + 1, Material.SUSPICIOUS_GRAVEL, info);
    }

    /**
     * A flat hull three wide running ten blocks along +z from the anchor: a log keel with plank
     * sides, plus a chest on deck two blocks in. With anchors up to z 11, the far end is clipped
     * at the chunk edge.
     */
    private void buildShipwreck(ChunkData chunk, int y, WorldInfo info, Random r, int x, int z) {
        for (int i = 0; i < 10; i++) {
            setSafe(chunk, x, y, z + i, Material.OAK_LOG, info);
            setSafe(chunk, x + 1, y, z + i, Material.OAK_PLANKS, info);
            setSafe(chunk, x - 1, y, z + i, Material.OAK_PLANKS, info);
        }
        setSafe(chunk, x, y + 1, z + 2, Material.CHEST, info);
    }

    /**
     * A two-high corridor across the whole chunk along x at z 8. At x 0, 4, 8 and 12 it adds fence
     * posts on both sides and a plank beam on top at y + 2.
     */
    private void buildSimpleMineshaft(ChunkData chunk, int y, WorldInfo info, Random r) {
        for (int i = 0; i < 16; i++) {
            setSafe(chunk, i, y, 8, Material.AIR, info);
            setSafe(chunk, i, y + 1, 8, Material.AIR, info);
            if (i % 4 == 0) {
                setSafe(chunk, i, y, 7, Material.OAK_FENCE, info);
                setSafe(chunk, i, y, 9, Material.OAK_FENCE, info);
                setSafe(chunk, i, y + 2, 8, Material.OAK_PLANKS, info);
            }
        }
    }

    private int z(int z) {
        return z;
    }


    /**
     * Builds a box: a floor at y, four walls from y + 1 to y + height - 1, a roof layer at y +
     * height, and a two-high doorway cut into the wall at z, centred at x + width / 2. Example:
     * width 4 puts the door at x + 2, and width 3 puts it at x + 1.
     */
    private void buildHouse(ChunkData chunk, int x, int y, int z, int width, int depth, int height, Material wall, Material floor, Material roof, WorldInfo info) {
        for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < depth; dz++) setSafe(chunk, x + dx, y, z + dz, floor, info);
        for (int dy = 1; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) { setSafe(chunk, x + dx, y + dy, z, wall, info); setSafe(chunk, x + dx, y + dy, z + depth - 1, wall, info); }
            for (int dz = 0; dz < depth; dz++) { setSafe(chunk, x, y + dy, z + dz, wall, info); setSafe(chunk, x + width - 1, y + dy, z + dz, wall, info); }
        }
        for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < depth; dz++) setSafe(chunk, x + dx, y + height, z + dz, roof, info);
        setSafe(chunk, x + width/2, y + 1, z, org.bukkit.Material.AIR, info); setSafe(chunk, x + width/2, y + 2, z, org.bukkit.Material.AIR, info);
    }

    private void buildSmallCity(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        // Replaces the ground layer at y with grass using setBlock directly, then lays paths
        // crossing at x 8 and z 8.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) { chunk.setBlock(x, y, z, org.bukkit.Material.GRASS_BLOCK); }
        for (int i = 0; i < 16; i++) { chunk.setBlock(i, y, 8, org.bukkit.Material.DIRT_PATH); chunk.setBlock(8, y, i, org.bukkit.Material.DIRT_PATH); }
        // Four two-high wall posts stand around the crossing, with a slab above its centre at y +
        // 3.
        for (int dy = 1; dy < 3; dy++) { setSafe(chunk, 7, y+dy, 7, org.bukkit.Material.COBBLESTONE_WALL, info); setSafe(chunk, 9, y+dy, 7, org.bukkit.Material.COBBLESTONE_WALL, info); setSafe(chunk, 7, y+dy, 9, org.bukkit.Material.COBBLESTONE_WALL, info); setSafe(chunk, 9, y+dy, 9, org.bukkit.Material.COBBLESTONE_WALL, info); }
        setSafe(chunk, 8, y+3, 8, org.bukkit.Material.COBBLESTONE_SLAB, info);
        
        // Each quadrant independently gets a 4x4 oak house with a 50% chance.
        if (r.nextBoolean()) buildHouse(chunk, 2, y, 2, 4, 4, 3, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_SLAB, info);
        if (r.nextBoolean()) buildHouse(chunk, 10, y, 2, 4, 4, 3, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_SLAB, info);
        if (r.nextBoolean()) buildHouse(chunk, 2, y, 10, 4, 4, 3, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_SLAB, info);
        if (r.nextBoolean()) buildHouse(chunk, 10, y, 10, 4, 4, 3, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_SLAB, info);
        spawnNPC(info, cx * 16 + 8, y + 1, cz * 16 + 8, "Small Village");
    }

    private void buildLargeCity(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        // A stone brick floor across the chunk and a four-high perimeter wall, with positions 7 to
        // 9 left open so each side has a three-wide gate.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) { chunk.setBlock(x, y, z, org.bukkit.Material.STONE_BRICKS); }
        for (int i = 0; i < 16; i++) {
            if (i < 7 || i > 9) {
                for (int dy = 1; dy < 5; dy++) {
                    setSafe(chunk, 0, y+dy, i, org.bukkit.Material.STONE_BRICKS, info); setSafe(chunk, 15, y+dy, i, org.bukkit.Material.STONE_BRICKS, info);
                    setSafe(chunk, i, y+dy, 0, org.bukkit.Material.STONE_BRICKS, info); setSafe(chunk, i, y+dy, 15, org.bukkit.Material.STONE_BRICKS, info);
                }
            }
        }
        // A central 8x8 hall, five high, whose door at x 8 faces the z 4 side, with two lanterns
        // on the floor inside.
        buildHouse(chunk, 4, y, 4, 8, 8, 5, org.bukkit.Material.STONE_BRICKS, org.bukkit.Material.SPRUCE_PLANKS, org.bukkit.Material.COBBLESTONE_SLAB, info);
        setSafe(chunk, 7, y+1, 7, org.bukkit.Material.LANTERN, info); setSafe(chunk, 9, y+1, 9, org.bukkit.Material.LANTERN, info);
        spawnNPC(info, cx * 16 + 8, y + 1, cz * 16 + 8, "Large City");
    }

    private void buildHugeVillage(ChunkData chunk, int y, WorldInfo info, Random r, int cx, int cz) {
        // The wall and path materials are each a coin flip from the cell's random stream.
        Material wall = r.nextBoolean() ? org.bukkit.Material.OAK_PLANKS : org.bukkit.Material.STONE_BRICKS;
        Material path = r.nextBoolean() ? org.bukkit.Material.DIRT_PATH : org.bukkit.Material.GRAVEL;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.setBlock(x, y, z, org.bukkit.Material.GRASS_BLOCK);
        // A square ring of path from 4 to 11 on both axes, with small houses in two opposite
        // corners.
        for (int i = 4; i < 12; i++) { setSafe(chunk, i, y, 4, path, info); setSafe(chunk, i, y, 11, path, info); setSafe(chunk, 4, y, i, path, info); setSafe(chunk, 11, y, i, path, info); }
        buildHouse(chunk, 1, y, 1, 3, 3, 3, wall, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_SLAB, info);
        buildHouse(chunk, 12, y, 12, 3, 3, 3, wall, org.bukkit.Material.OAK_PLANKS, org.bukkit.Material.OAK_SLAB, info);
        // A 3x3 field in another corner: farmland one block above the grass with wheat on top.
        for (int dx = 12; dx < 15; dx++) for (int dz = 1; dz < 4; dz++) { setSafe(chunk, dx, y+1, dz, org.bukkit.Material.FARMLAND, info); setSafe(chunk, dx, y+2, dz, org.bukkit.Material.WHEAT, info); }
        spawnNPC(info, cx * 16 + 8, y + 1, cz * 16 + 8, "Huge Town");
    }

    /**
     * Hands NPC creation to a main-thread task through runTask. The task resolves the world by UID
     * and passes the location and settlement label to the plugin's village NPC manager.
     */
    private void spawnNPC(WorldInfo info, int x, int y, int z, String type) {
        Bukkit.getScheduler().runTask(ProMMOPlugin.getPlugin(ProMMOPlugin.class), () -> {
            World world = Bukkit.getWorld(info.getUID());
            if (world != null) ((ProMMOPlugin) ProMMOPlugin.getPlugin(ProMMOPlugin.class)).getVillageNPCManager().spawnVillageNPC(new Location(world, x, y, z), type);
        });
    }

    @Override
    public void generateSurface(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Without ProMMO's configuration, no surface, vegetation or structures are added.
        FileConfiguration cfg = prommoConfig();
        if (cfg == null) {
            return;
        }
        int octaves = cfg.getInt("world_generator.noise.octaves", 6);
        double scale = cfg.getDouble("world_generator.noise.scale", 0.01);
        // Same seed, octaves and scale as generateNoise, so noiseHint reproduces the height used
        // for the stone fill and findSurfaceY normally succeeds in its first window.
        PerlinOctaveGenerator heightGen = new PerlinOctaveGenerator(new Random(worldInfo.getSeed()), octaves);
        heightGen.setScale(scale);

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                int biomeY = Math.max(worldInfo.getMinHeight() + 1, Math.min(worldInfo.getMaxHeight() - 2, 80));
                Biome biomeCol = chunkData.getBiome(x, biomeY, z);
                int noiseHint = terrainHeightFromNoise(heightGen, worldX, worldZ, biomeCol, cfg);
                // The noise value only narrows the search; findSurfaceY reads the chunk for the
                // actual top ground block, and results below min + 1 are skipped.
                int height = findSurfaceY(chunkData, x, z, noiseHint, worldInfo);
                if (height < worldInfo.getMinHeight() + 1) {
                    continue;
                }
                // The biome is read again at the found height. It can differ from the y 80 column
                // biome when the surface lies below y 0 and the provider returns a cave biome.
                Biome biome = chunkData.getBiome(x, height, z);
                Material top = Material.GRASS_BLOCK;
                Material filler = Material.DIRT;

                // Each biome picks a top block and a filler; any biome not matched keeps grass
                // over dirt.
                if (biome == Biome.DESERT) {
                    top = Material.SAND;
                    filler = Material.SANDSTONE;
                } else if (biome == Biome.BADLANDS || biome == Biome.ERODED_BADLANDS || biome == Biome.WOODED_BADLANDS) {
                    top = Material.RED_SAND;
                    filler = Material.TERRACOTTA;
                } else if (biome == Biome.GROVE) {
                    top = Material.GRASS_BLOCK;
                    filler = Material.PODZOL;
                } else if (biome == Biome.SNOWY_PLAINS || biome == Biome.FROZEN_PEAKS || biome == Biome.JAGGED_PEAKS
                    || biome == Biome.ICE_SPIKES || biome == Biome.SNOWY_SLOPES || biome == Biome.SNOWY_TAIGA) {
                    // snow_surface_min_y defaults to 0, which turns off the lowland rule. When it
                    // is set, snowy plains, slopes and taiga below it get grass, while frozen
                    // peaks, jagged peaks and ice spikes always get snow. Example: with a limit of
                    // 90, SNOWY_PLAINS with its surface at 75 gets grass over dirt.
                    int snowMinY = cfg.getInt("world_generator.snow_surface_min_y", 0);
                    boolean snowLowlandsGrass = snowMinY > 0
                        && height < snowMinY
                        && (biome == Biome.SNOWY_PLAINS || biome == Biome.SNOWY_SLOPES || biome == Biome.SNOWY_TAIGA);
                    if (snowLowlandsGrass) {
                        top = Material.GRASS_BLOCK;
                        filler = Material.DIRT;
                    } else {
                        top = Material.SNOW_BLOCK;
                        filler = Material.DIRT;
                    }
                } else if (biome == Biome.SWAMP || biome == Biome.MANGROVE_SWAMP) {
                    top = Material.GRASS_BLOCK;
                    filler = Material.MUD;
                } else if (biome == Biome.MUSHROOM_FIELDS) {
                    top = Material.MYCELIUM;
                    filler = Material.DIRT;
                } else if (biome == Biome.DARK_FOREST) {
                    top = Material.GRASS_BLOCK;
                    filler = Material.DIRT;
                } else if (biome == Biome.CHERRY_GROVE) {
                    top = Material.GRASS_BLOCK;
                    filler = Material.DIRT;
                } else if (BiomeUtil.configKey(biome).contains("OCEAN")) {
                    top = Material.SAND;
                    filler = Material.GRAVEL;
                } else if (biome == Biome.BEACH || biome == Biome.SNOWY_BEACH) {
                    top = Material.SAND;
                    filler = Material.SANDSTONE;
                }

                // The top block replaces the found ground block. Up to three blocks below it
                // become filler only where they are still stone, so ores stay in place.
                chunkData.setBlock(x, height, z, top);
                int minFill = worldInfo.getMinHeight() + 1;
                for (int y = height - 1; y > height - 4 && y >= minFill; y--) {
                    if (chunkData.getType(x, y, z) == Material.STONE) {
                        chunkData.setBlock(x, y, z, filler);
                    }
                }

                // The tree chance starts at the base value, and each matching substring test
                // overrides the one before, so the last match wins. Example: DARK_FOREST first
                // matches FOREST (0.03) and then the jungle test (0.07); SNOWY_TAIGA takes the
                // taiga value.
                double baseProb = cfg.getDouble("world_generator.vegetation.base_probability", 0.008);
                double vegProb = baseProb;
                String bName = BiomeUtil.configKey(biome);

                if (bName.contains("FOREST")) vegProb = cfg.getDouble("world_generator.vegetation.forest", 0.03);
                if (bName.contains("JUNGLE") || bName.contains("DARK_FOREST") || bName.contains("MANGROVE") || bName.contains("BAMBOO"))
                    vegProb = cfg.getDouble("world_generator.vegetation.jungle", 0.07);
                if (bName.contains("TAIGA") || bName.contains("GROVE"))
                    vegProb = cfg.getDouble("world_generator.vegetation.taiga", 0.04);
                if (bName.contains("SWAMP"))
                    vegProb = cfg.getDouble("world_generator.vegetation.swamp", 0.02);
                if (bName.contains("MUSHROOM"))
                    vegProb = cfg.getDouble("world_generator.vegetation.mushroom", 0.015);
                if (bName.contains("CHERRY")) vegProb = cfg.getDouble("world_generator.vegetation.cherry", 0.05);

                // Plants grow only on soil tops (grass, dirt, mycelium or moss) at height 62 or
                // more, so underwater floors and sand stay bare. A tree is tried first; if that
                // roll fails, 15% of columns get a plant, usually short grass or a biome-specific
                // flower.
                if ((top == Material.GRASS_BLOCK || top == Material.DIRT || top == Material.MYCELIUM || top == Material.MOSS_BLOCK)
                    && height >= 62) {
                    if (random.nextDouble() < vegProb) {
                        placeTree(chunkData, x, height + 1, z, worldInfo, biome, random);
                    } else if (random.nextDouble() < 0.15) {
                        Material flower = Material.SHORT_GRASS;
                        // Later tests override earlier ones; meadow and flower forest pick evenly
                        // from their four-flower arrays.
                        if (biome == Biome.PLAINS && random.nextDouble() < 0.2) flower = Material.DANDELION;
                        if (biome == Biome.FOREST && random.nextDouble() < 0.2) flower = Material.POPPY;
                        if (biome == Biome.SWAMP && random.nextDouble() < 0.3) flower = Material.BLUE_ORCHID;
                        if (biome == Biome.MUSHROOM_FIELDS) flower = random.nextBoolean() ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM;
                        if (biome == Biome.CHERRY_GROVE) flower = Material.PINK_PETALS;
                        
                        if (biome == Biome.MEADOW) {
                            Material[] meadowFlowers = {Material.SUNFLOWER, Material.AZURE_BLUET, Material.OXEYE_DAISY, Material.CORNFLOWER};
                            flower = meadowFlowers[random.nextInt(meadowFlowers.length)];
                        }
                        if (biome == Biome.FLOWER_FOREST) {
                            Material[] flowers = {Material.ALLIUM, Material.AZURE_BLUET, Material.OXEYE_DAISY, Material.CORNFLOWER};
                            flower = flowers[random.nextInt(flowers.length)];
                        }
                        setSafe(chunkData, x, height + 1, z, flower, worldInfo);
                    }
                } else if (biome == Biome.DESERT && random.nextDouble() < 0.005) {
                    setSafe(chunkData, x, height + 1, z, Material.DEAD_BUSH, worldInfo);
                }
            }
        }
        // generateVillage runs once per chunk, after every column has had its surface applied.
        generateVillage(worldInfo, random, chunkX, chunkZ, chunkData);
    }

    @Override
    public boolean shouldGenerateNoise() { return true; }

    @Override
    public boolean shouldGenerateSurface() { return true; }

    /**
     * Bedrock generation is turned off because generateNoise lays its own single bedrock layer at
     * the minimum height.
     */
    @Override
    public boolean shouldGenerateBedrock() { return false; }

    /**
     * Vanilla caves, decorations and structures must be turned on in config; they default to false
     * and are also false when ProMMO is not loaded.
     */
    @Override
    public boolean shouldGenerateCaves() {
        FileConfiguration c = prommoConfig();
        return c != null && c.getBoolean("world_generator.vanilla_caves", false);
    }

    @Override
    public boolean shouldGenerateDecorations() {
        FileConfiguration c = prommoConfig();
        return c != null && c.getBoolean("world_generator.vanilla_decorations", false);
    }

    @Override
    public boolean shouldGenerateMobs() { return true; }

    @Override
    public boolean shouldGenerateStructures() {
        FileConfiguration c = prommoConfig();
        return c != null && c.getBoolean("world_generator.vanilla_structures", false);
    }
}
