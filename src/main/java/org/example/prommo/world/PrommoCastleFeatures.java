/*
 * Adds surface castles to chunks during generation. Sites sit on a grid of square cells, one site
 * per cell at the cell centre. A Random seeded from the world seed and the cell decides whether a
 * site is active, so every chunk that overlaps a castle makes the same choice and builds only its
 * own part. Each call first snapshots surface heights, then builds the clipped castle columns and
 * the centre loot, places any trap, digs the shaft and finally schedules the boss.
 * SCHEDULED_CASTLE_BOSSES is shared across calls so a cell's boss is scheduled once.
 */
package org.example.prommo.world;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.world.dungeon.DungeonLootPopulator;
import org.jetbrains.annotations.NotNull;

/**
 * Surface castles placed during chunk generation.
 */
public final class PrommoCastleFeatures {

    /**
     * Keys are "worldUID:cellX:cellZ". A key is added when a boss is scheduled and removed only
     * when the world cannot be found at spawn time. The concurrent set tolerates calls from
     * several threads.
     */
    private static final Set<String> SCHEDULED_CASTLE_BOSSES = ConcurrentHashMap.newKeySet();

    private PrommoCastleFeatures() {
    }

    /**
     * chunkData must already hold terrain, because scanSurface reads it to decide where the castle
     * sits.
     */
    public static void apply(
            @NotNull ProMMOPlugin plugin,
            @NotNull WorldInfo worldInfo,
            int chunkX,
            int chunkZ,
            @NotNull Random chunkRandom,
            @NotNull ChunkGenerator.ChunkData chunkData
    ) {
        if (!castlesEnabled(plugin)) {
            return;
        }
        final int minY = worldInfo.getMinHeight();
        final int maxY = worldInfo.getMaxHeight();
        // Heights are read once, before any block is placed, so later columns blend against the
        // untouched terrain and not against walls built a moment earlier.
        final int[][] surface = scanSurface(chunkData, minY, maxY);

        // Config values are clamped to working minimums. siteChance and corridorDepth are not
        // clamped: 0 or less disables sites or the shaft, and 100 or more makes every cell a site.
        final int spacing = Math.max(64, castleInt(plugin, "spacing_blocks", 224));
        final int half = Math.max(8, castleInt(plugin, "half_width", 22));
        final int wallH = Math.max(6, castleInt(plugin, "wall_height", 18));
        final int towerR = Math.max(2, castleInt(plugin, "tower_radius", 4));
        final int siteChance = castleInt(plugin, "site_chance_percent", 55);
        final int corridorDepth = castleInt(plugin, "corridor_depth_blocks", 16);
        final long seed = worldInfo.getSeed();
        final int chunkMinX = chunkX * 16;
        final int chunkMinZ = chunkZ * 16;
        final int chunkMaxX = chunkMinX + 15;
        final int chunkMaxZ = chunkMinZ + 15;
        // This is the distance from the site centre to the outer edge of the towers. With the
        // defaults it is 22 + 4 = 26.
        final int castleRadius = half + towerR;

        // A cell's site is at cell*spacing + spacing/2, so its castle reaches this chunk only if
        // the site lies within castleRadius of the chunk. Example with spacing 224, radius 26 and
        // chunk 6 (x 96..111): min = floorDiv(-42, 224) = -1 and max = floorDiv(25, 224) = 0. Cell
        // -1 is then rejected by the clip below, and cell 0 (site 112) is built.
        int minCellX = Math.floorDiv(chunkMinX - castleRadius - spacing / 2, spacing);
        int maxCellX = Math.floorDiv(chunkMaxX + castleRadius - spacing / 2, spacing);
        int minCellZ = Math.floorDiv(chunkMinZ - castleRadius - spacing / 2, spacing);
        int maxCellZ = Math.floorDiv(chunkMaxZ + castleRadius - spacing / 2, spacing);

        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                final int siteX = cellX * spacing + spacing / 2;
                final int siteZ = cellZ * spacing + spacing / 2;
                // The same seed formula and first nextInt(100) roll appear in
                // carveCorridorUnderCastle and scheduleCastleBossIfCenter. All three must stay
                // identical or the shaft and boss will disagree with the walls.
                Random siteRandom = new Random(seed + cellX * 49979687L + cellZ * 49979693L);
                if (siteRandom.nextInt(100) >= siteChance) {
                    continue;
                }
                // Clips the castle square to this chunk's block range. An empty range means this
                // site's castle misses the chunk.
                int minWx = Math.max(chunkMinX, siteX - castleRadius);
                int maxWx = Math.min(chunkMaxX, siteX + castleRadius);
                int minWz = Math.max(chunkMinZ, siteZ - castleRadius);
                int maxWz = Math.min(chunkMaxZ, siteZ + castleRadius);
                if (minWx > maxWx || minWz > maxWz) {
                    continue;
                }
                // The trap is placed after the columns, so flattening a later column cannot erase it.
                int trapFloorY = Integer.MIN_VALUE;
                for (int wx = minWx; wx <= maxWx; wx++) {
                    for (int wz = minWz; wz <= maxWz; wz++) {
                        final int lx = wx - chunkMinX;
                        final int lz = wz - chunkMinZ;
                        final int dx = wx - siteX;
                        final int dz = wz - siteZ;
                        final int ax = Math.abs(dx);
                        final int az = Math.abs(dz);
                        if (Math.max(ax, az) > castleRadius) {
                            continue;
                        }

                        // The median of the surrounding heights keeps walls level across bumpy
                        // ground. It is clamped to at most 2 above and 4 below the column's own
                        // surface.
                        final int baseY = blendedSurface(surface, lx, lz);
                        final boolean inOuter = ax <= castleRadius && az <= castleRadius;
                        final boolean inInner = ax <= half && az <= half;
                        // The square test on both offsets, plus the sign test, gives each corner a
                        // 2*towerR square of tower. With the defaults that is 8x8, covering
                        // offsets 19..26. The sign test excludes columns on the centre axes.
                        final boolean cornerTower = ax > half - towerR && az > half - towerR
                                && ((dx > 0 && dz > 0) || (dx < 0 && dz > 0) || (dx > 0 && dz < 0) || (dx < 0 && dz < 0))
                                && ax <= castleRadius && az <= castleRadius;
                        // South-facing gate
                        final boolean gate = dz >= half - 1 && dz <= castleRadius && ax <= 4;

                        int localSurfaceY = surface[lx][lz];
                        // Branch order sets precedence: gate over tower over wall ring and
                        // courtyard. The gate clearance is min(4, wallH), which is 4 because wallH
                        // is at least 6.
                        if (gate && inOuter) {
                            flattenCourtyardColumn(chunkData, lx, lz, baseY, localSurfaceY, Math.min(4, wallH));
                        } else if (cornerTower) {
                            buildTowerColumn(chunkData, lx, lz, baseY, wallH + 10, chunkRandom);
                        } else if (inInner && !gate) {
                            // Outer wall ring (perimeter of inner square) + courtyard interior
                            if (ax == half || az == half) {
                                buildWallColumn(chunkData, lx, lz, baseY, wallH, chunkRandom);
                            } else {
                                flattenCourtyardColumn(chunkData, lx, lz, baseY, localSurfaceY, wallH);
                            }
                        } else if (inOuter && !inInner && !gate) {
                            buildWallColumn(chunkData, lx, lz, baseY, wallH - 2, chunkRandom);
                        }

                        // Courtyard center loot pocket
                        if (wx == siteX && wz == siteZ && inInner && !gate) {
                            int roll = chunkRandom.nextInt(100);
                            if (roll < 38) {
                                chunkData.setBlock(lx, baseY + 1, lz, Material.CHEST);
                                DungeonLootPopulator.fillChest(plugin, worldInfo, wx, baseY + 1, wz);
                            } else if (roll < 62) {
                                chunkData.setBlock(lx, baseY + 1, lz, Material.SPAWNER);
                                double diff = 1.0;
                                // If no loaded world matches the UID yet, the spawner keeps
                                // difficulty 1.0.
                                World w = Bukkit.getWorld(worldInfo.getUID());
                                if (w != null) {
                                    diff = plugin.getDungeonManager().getDifficultyMultiplier(w);
                                }
                                DungeonLootPopulator.fillSpawner(plugin, worldInfo, wx, baseY + 1, wz, diff);
                            } else if (roll < 74) {
                                trapFloorY = baseY;
                            } else if (roll < 79) {
                                double diff = 1.0;
                                World w = Bukkit.getWorld(worldInfo.getUID());
                                if (w != null) {
                                    diff = plugin.getDungeonManager().getDifficultyMultiplier(w);
                                }
                                DungeonLootPopulator.scheduleBossSilent(plugin, worldInfo, wx, baseY + 2, wz, diff);
                            }
                        }
                    }
                }
                // A trap rolls only at the centre, so there is at most one trap per site.
                if (trapFloorY != Integer.MIN_VALUE) {
                    DungeonLootPopulator.placeTrap(chunkData, chunkRandom, trapFloorY, worldInfo, chunkX, chunkZ, plugin);
                }
            }
        }

        // Vertical shaft under the castle courtyard center.
        carveCorridorUnderCastle(worldInfo, chunkX, chunkZ, chunkRandom, chunkData, surface, spacing, corridorDepth, siteChance, seed);

        // This runs after all block placement. It only schedules work for later and touches no
        // chunk data.
        scheduleCastleBossIfCenter(plugin, worldInfo, chunkX, chunkZ, spacing, seed, siteChance);
    }

    /**
     * Precedence is worldgen.castles, then world_generator.castles, then dungeon.surface_castles,
     * and the first key present wins. If none are set, castles are on.
     */
    private static boolean castlesEnabled(ProMMOPlugin plugin) {
        if (plugin.getConfig().contains("worldgen.castles.enabled")) {
            return plugin.getConfig().getBoolean("worldgen.castles.enabled", false);
        }
        if (plugin.getConfig().contains("world_generator.castles.enabled")) {
            return plugin.getConfig().getBoolean("world_generator.castles.enabled", true);
        }
        return plugin.getConfig().getBoolean("dungeon.surface_castles.enabled", true);
    }

    /**
     * Uses the same three-prefix precedence as castlesEnabled. def is returned when no key exists
     * or when the chosen key does not hold an int.
     */
    private static int castleInt(ProMMOPlugin p, String field, int def) {
        String n = "worldgen.castles." + field;
        String o = "world_generator.castles." + field;
        String d = "dungeon.surface_castles." + field;
        if (p.getConfig().contains(n)) {
            return p.getConfig().getInt(n, def);
        }
        if (p.getConfig().contains(o)) {
            return p.getConfig().getInt(o, def);
        }
        return p.getConfig().getInt(d, def);
    }

    /**
     * Scans each column down from the top for the first block that is not air or water, so castles
     * over water stand on the floor below it. A column with nothing found reports minY, which is
     * never itself tested.
     */
    private static int[][] scanSurface(ChunkGenerator.ChunkData chunk, int minY, int maxY) {
        final int[][] h = new int[16][16];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int y = maxY - 1;
                for (; y > minY; y--) {
                    Material m = chunk.getBlockData(x, y, z).getMaterial();
                    if (m != Material.AIR && m != Material.CAVE_AIR && m != Material.VOID_AIR && m != Material.WATER) {
                        break;
                    }
                }
                h[x][z] = y;
            }
        }
        return h;
    }

    /**
     * Edge columns sample fewer neighbours, at least 9 in a chunk corner. With an even count,
     * count/2 picks the upper median. Example: local 70 with median 75 gives 72, and with median
     * 60 gives 66.
     */
    private static int blendedSurface(int[][] surface, int lx, int lz) {
        int[] values = new int[25];
        int count = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = lx + dx;
                int z = lz + dz;
                if (x < 0 || x >= 16 || z < 0 || z >= 16) {
                    continue;
                }
                values[count++] = surface[x][z];
            }
        }
        Arrays.sort(values, 0, count);
        int median = values[count / 2];
        int local = surface[lx][lz];
        if (median > local + 2) {
            return local + 2;
        }
        if (median < local - 4) {
            return local - 4;
        }
        return median;
    }

    /**
     * Builds from 3 below surfaceY as foundation, then a body that is roughly 10% cracked and 20%
     * mossy, capped by a slab at surfaceY + height.
     */
    private static void buildWallColumn(ChunkGenerator.ChunkData chunk, int x, int z, int surfaceY, int height, Random r) {
        for (int y = surfaceY - 3; y <= surfaceY + height; y++) {
            Material m;
            if (y <= surfaceY) {
                m = Material.STONE_BRICKS;
            } else if (y == surfaceY + height) {
                m = r.nextBoolean() ? Material.MOSSY_STONE_BRICK_SLAB : Material.STONE_BRICK_SLAB;
            } else {
                int roll = r.nextInt(10);
                m = roll == 0 ? Material.CRACKED_STONE_BRICKS : roll < 3 ? Material.MOSSY_STONE_BRICKS : Material.STONE_BRICKS;
            }
            chunk.setBlock(x, y, z, m);
        }
    }

    /**
     * The fill starts at the lower of the real surface and surfaceY - 2, so a floor raised above
     * the terrain has no hollow beneath it. Only clearHeight blocks above the floor are cleared,
     * and higher terrain stays.
     */
    private static void flattenCourtyardColumn(ChunkGenerator.ChunkData chunk, int x, int z, int surfaceY, int localSurfaceY, int clearHeight) {
        int foundationBottom = Math.min(localSurfaceY, surfaceY - 2);
        for (int y = foundationBottom; y <= surfaceY; y++) {
            chunk.setBlock(x, y, z, Material.STONE_BRICKS);
        }
        for (int y = surfaceY + 1; y <= surfaceY + clearHeight; y++) {
            chunk.setBlock(x, y, z, Material.AIR);
        }
    }

    /**
     * The foundation goes 5 deep, deeper than walls. Above the surface about one block in eight is
     * polished deepslate.
     */
    private static void buildTowerColumn(ChunkGenerator.ChunkData chunk, int x, int z, int surfaceY, int height, Random r) {
        for (int y = surfaceY - 5; y <= surfaceY + height; y++) {
            Material m = y <= surfaceY ? Material.DEEPSLATE_BRICKS : (r.nextInt(8) == 0 ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE_TILES);
            chunk.setBlock(x, y, z, m);
        }
    }

    /**
     * Dig a short vertical shaft under the castle center: an air core lined with a 3x3 ring of stone bricks, one block per step down.
     */
    private static void carveCorridorUnderCastle(
            WorldInfo worldInfo,
            int chunkX,
            int chunkZ,
            Random chunkRandom,
            ChunkGenerator.ChunkData chunkData,
            int[][] surface,
            int spacing,
            int corridorDepth,
            int siteChance,
            long seed
    ) {
        // Picks the cell containing this chunk's centre. spacing is at least 64, so the site lies
        // at least 32 blocks inside its cell, and the chunk holding the site always has its centre
        // in that same cell.
        int centerBlockX = chunkX * 16 + 8;
        int centerBlockZ = chunkZ * 16 + 8;
        int cellX = Math.floorDiv(centerBlockX, spacing);
        int cellZ = Math.floorDiv(centerBlockZ, spacing);
        int siteX = cellX * spacing + spacing / 2;
        int siteZ = cellZ * spacing + spacing / 2;
        int siteChunkX = siteX >> 4;
        int siteChunkZ = siteZ >> 4;
        if (siteChunkX != chunkX || siteChunkZ != chunkZ) {
            return;
        }

        // Repeats the site roll from apply so the shaft appears only under castles that were
        // built.
        Random siteRandom = new Random(seed + cellX * 49979687L + cellZ * 49979693L);
        if (siteRandom.nextInt(100) >= siteChance) {
            return;
        }

        int lx = siteX - chunkX * 16;
        int lz = siteZ - chunkZ * 16;
        int baseY = blendedSurface(surface, lx, lz);
        int minY = worldInfo.getMinHeight();
        for (int dy = 1; dy <= corridorDepth; dy++) {
            int y = baseY - dy;
            // The shaft stops two blocks above the world floor, whatever corridorDepth is.
            if (y <= minY + 1) {
                break;
            }
            for (int ox = -1; ox <= 1; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    int bx = lx + ox;
                    int bz = lz + oz;
                    // Lining blocks outside this chunk are skipped, not handed to a neighbour.
                    // With spacing 224 the site x is 112, which gives lx = 0, so the west side of
                    // the lining is never placed.
                    if (bx < 0 || bx >= 16 || bz < 0 || bz >= 16) {
                        continue;
                    }
                    if (ox == 0 && oz == 0) {
                        chunkData.setBlock(bx, y, bz, Material.AIR);
                    } else {
                        // The floor at baseY is left intact, so the shaft is sealed from the
                        // courtyard above.
                        chunkData.setBlock(bx, y, bz, chunkRandom.nextInt(5) == 0 ? Material.MOSSY_STONE_BRICKS : Material.STONE_BRICKS);
                    }
                }
            }
        }
    }

    /**
     * Uses the same chunk test and site roll as the shaft. The following siteRandom draws choose
     * whether to try a mythic mob and which mob or vanilla boss to spawn, so those choices are
     * also fixed by seed and cell.
     */
    private static void scheduleCastleBossIfCenter(ProMMOPlugin plugin, WorldInfo worldInfo, int chunkX, int chunkZ, int spacing, long seed, int siteChance) {
        int centerBlockX = chunkX * 16 + 8;
        int centerBlockZ = chunkZ * 16 + 8;
        int cellX = Math.floorDiv(centerBlockX, spacing);
        int cellZ = Math.floorDiv(centerBlockZ, spacing);
        int siteX = cellX * spacing + spacing / 2;
        int siteZ = cellZ * spacing + spacing / 2;
        int bossChunkX = siteX >> 4;
        int bossChunkZ = siteZ >> 4;
        if (chunkX != bossChunkX || chunkZ != bossChunkZ) {
            return;
        }
        Random siteRandom = new Random(seed + cellX * 49979687L + cellZ * 49979693L);
        if (siteRandom.nextInt(100) >= siteChance) {
            return;
        }
        final String key = worldInfo.getUID() + ":" + cellX + ":" + cellZ;
        // add returns false for a key already present, so repeated generation of this chunk
        // schedules one boss per world and cell.
        if (!SCHEDULED_CASTLE_BOSSES.add(key)) {
            return;
        }
        final int mythicChance = castleInt(plugin, "mythic_boss_chance_percent", 85);
        final boolean tryMythic = plugin.getMythicIntegrationManager().isMythicMobsEnabled()
                && siteRandom.nextInt(100) < mythicChance;

        // Waits 180 ticks, then loads the chunk asynchronously and spawns 2 blocks above the
        // highest block at the site.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World world = Bukkit.getWorld(worldInfo.getUID());
            if (world == null) {
                // The key is dropped so a later generation of this chunk can schedule the boss
                // again.
                SCHEDULED_CASTLE_BOSSES.remove(key);
                return;
            }
            world.getChunkAtAsync(bossChunkX, bossChunkZ).thenAccept(ch -> {
                double diff = plugin.getDungeonManager().getDifficultyMultiplier(world);
                int spawnY = world.getHighestBlockYAt(siteX, siteZ) + 2;
                Location loc = new Location(world, siteX + 0.5, spawnY, siteZ + 0.5);
                if (tryMythic) {
                    // Four config lists are tried in order. If all are empty, or the mythic spawn
                    // returns null, a vanilla boss spawns instead.
                    List<String> mythicBosses = plugin.getConfig().getStringList("worldgen.castles.mythic_boss_mobs");
                    if (mythicBosses.isEmpty()) {
                        mythicBosses = plugin.getConfig().getStringList("world_generator.castles.mythic_boss_mobs");
                    }
                    if (mythicBosses.isEmpty()) {
                        mythicBosses = plugin.getConfig().getStringList("dungeon.surface_castles.mythic_boss_mobs");
                    }
                    if (mythicBosses.isEmpty()) {
                        mythicBosses = plugin.getConfig().getStringList("boss.mythic_bosses");
                    }
                    if (!mythicBosses.isEmpty()) {
                        String mobId = mythicBosses.get(siteRandom.nextInt(mythicBosses.size()));
                        if (plugin.getMythicIntegrationManager().spawnMythicMob(mobId, loc) != null) {
                            return;
                        }
                    }
                }
                // The vanilla fallback picks one of four names and one of three entity types from
                // the continuing siteRandom sequence.
                String[] names = {"Burgherr", "Festungswächter", "Dunkler Castellan", "Belagerungsbestie"};
                String name = names[siteRandom.nextInt(names.length)];
                EntityType[] types = {EntityType.WITHER_SKELETON, EntityType.RAVAGER, EntityType.ZOMBIE};
                EntityType type = types[siteRandom.nextInt(types.length)];
                plugin.getBossManager().spawnBoss(loc, name, type, diff, false);
            });
        }, 180L);
    }
}
