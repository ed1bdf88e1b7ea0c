/*
 * Generates an underground dungeon world whose chunks are solid deepslate between two bedrock
 * layers, with a random room in some chunks and three-wide corridors along every other chunk row
 * and column. The layout comes from a Random seeded by the world seed and chunk coordinates, so
 * the same seed rebuilds the same rooms and corridors. Block contents that ChunkData cannot hold,
 * such as chest loot, trap ammunition and spawner types, plus bosses, are applied by scheduled
 * tasks once the world and chunk are loaded. Those tasks use unseeded Randoms, so loot and boss
 * choices differ each time a chunk is generated.
 */
package org.example.prommo.world.dungeon;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DungeonWorldGenerator extends ChunkGenerator {

    /**
     * May be null when the no-argument constructor is used; all access goes through pl().
     */
    private final ProMMOPlugin plugin;

    public DungeonWorldGenerator() {
        this(null);
    }

    public DungeonWorldGenerator(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the injected plugin, or else looks up the running ProMMOPlugin instance through the
     * Bukkit plugin registry.
     */
    private ProMMOPlugin pl() {
        return plugin != null ? plugin : (ProMMOPlugin) ProMMOPlugin.getPlugin(ProMMOPlugin.class);
    }

    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Every vertical loop below relies on minY being the lowest buildable layer and maxY being
        // one past the highest.
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight();

        // Fill with Deepslate
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                chunkData.setBlock(x, minY, z, Material.BEDROCK);
                for (int y = minY + 1; y < maxY; y++) {
                    chunkData.setBlock(x, y, z, Material.DEEPSLATE);
                }
                // Overwrites the deepslate placed at maxY - 1 by the inner loop, so each column
                // has bedrock at both ends.
                chunkData.setBlock(x, maxY - 1, z, Material.BEDROCK);
            }
        }

        // Random Room
        Random chunkRandom = new Random(worldInfo.getSeed() + chunkX * 341873128712L + chunkZ * 132897987541L);

        // Rooms and corridors share this floor level; for a world from -64 to 320 it is 128.
        int midY = (minY + maxY) / 2;
        // Falls back to y 0 when the world is under 20 blocks tall, e.g. min 0 and max 16 gives
        // midY 8, which is below 10.
        if (midY < minY + 10)
            midY = 0;

        // Every later layout choice in this chunk draws from chunkRandom in a fixed order, so
        // adding, removing or reordering a draw changes all the results that follow it.
        if (chunkRandom.nextInt(100) < 40) { // 40% chance of a room
            int roomWidth = 3 + chunkRandom.nextInt(4);
            int roomLength = 3 + chunkRandom.nextInt(4);
            int roomHeight = 4 + chunkRandom.nextInt(3);

            // With roomWidth 3 to 6, x spans from 5..11 up to 2..14, so the room always stays
            // inside the chunk and the bounds checks never skip a column.
            int startX = 8 - roomWidth;
            int endX = 8 + roomWidth;
            int startZ = 8 - roomLength;
            int endZ = 8 + roomLength;
            int startY = midY;
            int endY = midY + roomHeight;

            for (int x = startX; x <= endX; x++) {
                if (x < 0 || x >= 16)
                    continue;
                for (int z = startZ; z <= endZ; z++) {
                    if (z < 0 || z >= 16)
                        continue;
                    // The floor is at startY and the ceiling at endY - 1, so a height of 4 leaves
                    // only two air layers, midY + 1 and midY + 2.
                    chunkData.setBlock(x, startY, z, Material.COBBLESTONE);
                    chunkData.setBlock(x, endY - 1, z, Material.MOSSY_COBBLESTONE);
                    for (int y = startY + 1; y < endY - 1; y++) {
                        chunkData.setBlock(x, y, z, Material.AIR);
                    }
                }
            }

            // --- Room Features ---
            ProMMOPlugin pm = pl();
            // One multiplier, read once per room, is passed to spawners and bosses so they scale
            // with the dungeon.
            double diff = pm.getDungeonManager()
                    .getDifficultyMultiplier(Bukkit.getWorld(worldInfo.getUID()));

            // Chance for Mythic Mob Spawn
            if (pm.getMythicIntegrationManager().isMythicMobsEnabled()
                    && chunkRandom.nextInt(100) < pm.getConfig().getInt("dungeon.mythic_mob_chance", 15)) {

                List<String> mobIds = pm.getConfig().getStringList("dungeon.mythic_mobs");
                if (mobIds.isEmpty()) {
                    // Falls back to this built-in list when the config list is empty, so the index
                    // draw below never runs on size 0.
                    mobIds = List.of("SkeletalKnight", "WitherSkeleton");
                }
                String mobId = mobIds.get(chunkRandom.nextInt(mobIds.size()));
                pm.getMythicIntegrationManager().spawnMythicMob(mobId,
                        new Location(Bukkit.getWorld(worldInfo.getUID()), chunkX * 16 + 8, startY + 1, chunkZ * 16 + 8));
            }

            // Spawner (Common)
            if (chunkRandom.nextInt(100) < 30) {
                // ChunkData only carries the block type; fillSpawner sets the mob type later on
                // the live block.
                chunkData.setBlock(8, startY + 1, 8, Material.SPAWNER);
                fillSpawner(worldInfo, (chunkX * 16) + 8, startY + 1, (chunkZ * 16) + 8, diff);
            }
            // Chest (Uncommon)
            else if (chunkRandom.nextInt(100) < 20) {
                chunkData.setBlock(8, startY + 1, 8, Material.CHEST);
                fillChest(worldInfo, (chunkX * 16) + 8, startY + 1, (chunkZ * 16) + 8);
            }
            // Dungeon Boss (Rare)
            else if (chunkRandom.nextInt(100) < 5) {
                spawnDungeonBoss(worldInfo, (chunkX * 16) + 8, startY + 1, (chunkZ * 16) + 8, diff);
            }

            // Trap Chance (Throughout Dungeon)
            if (chunkRandom.nextInt(100) < 15) { // 15% per chunk/room
                // Traps are placed before the corridors are carved, so a corridor can overwrite
                // them.
                placeTrap(chunkData, chunkRandom, startY, worldInfo, chunkX, chunkZ);
            }
        }

        // Main Corridors
        int corridorWidth = 1;
        int corridorHeight = 4;

        // East-West Corridor
        if (Math.abs(chunkZ) % 2 == 0) {
            // Corridors are carved last, so where they cross a room they replace its ceiling and
            // any chest or spawner at (8, midY + 1, 8) with air.
            for (int x = 0; x < 16; x++) {
                for (int z = 8 - corridorWidth; z <= 8 + corridorWidth; z++) {
                    for (int y = midY; y < midY + corridorHeight; y++) {
                        if (y == midY)
                            chunkData.setBlock(x, y, z, Material.COBBLESTONE);
                        else
                            chunkData.setBlock(x, y, z, Material.AIR);
                    }
                }
            }
        }

        // North-South Corridor
        if (Math.abs(chunkX) % 2 == 0) {
            for (int z = 0; z < 16; z++) {
                for (int x = 8 - corridorWidth; x <= 8 + corridorWidth; x++) {
                    for (int y = midY; y < midY + corridorHeight; y++) {
                        if (y == midY)
                            chunkData.setBlock(x, y, z, Material.COBBLESTONE);
                        else
                            chunkData.setBlock(x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    /**
     * Fills the chest 100 ticks later, after the chunk exists in a loaded world; this delay is the
     * shortest of the four scheduled tasks.
     */
    private void fillChest(WorldInfo info, int x, int y, int z) {
        Bukkit.getScheduler().runTaskLater(pl(), () -> {
            World w = Bukkit.getWorld(info.getUID());
            if (w == null)
                return;
            // Waits for the chunk to load before touching the block, because the chunk may not be
            // loaded when the task fires.
            w.getChunkAtAsync(x >> 4, z >> 4).thenAccept(c -> {
                Block block = w.getBlockAt(x, y, z);
                // Restores the chest if a corridor carved later has replaced it with air; physics
                // is disabled for this placement.
                if (block.getType() != Material.CHEST)
                    block.setType(Material.CHEST, false);
                BlockState state = block.getState();
                if (state instanceof Container container) {
                    Inventory inv = container.getInventory();
                    inv.clear();
                    Random r = new Random();
                    // The last three entries can be null when the custom item manager does not
                    // return an item, which is why the placement loop checks for null.
                    ItemStack[] loot = {
                            new ItemStack(Material.GOLD_INGOT, 1 + r.nextInt(5)),
                            new ItemStack(Material.IRON_INGOT, 1 + r.nextInt(8)),
                            new ItemStack(Material.DIAMOND, 1 + r.nextInt(2)),
                            new ItemStack(Material.EMERALD, 1 + r.nextInt(3)),
                            new ItemStack(Material.EXPERIENCE_BOTTLE, 2 + r.nextInt(5)),
                            pl().getCustomItemManager().getItem("mana_potion"),
                            pl().getCustomItemManager().getItem("travel_ration"),
                            pl().getCustomItemManager().getItem("purified_water"),
                    };

                    // Chance for Magic Book
                    if (r.nextDouble() < 0.05) {
                        // Only about 5% of chests get a book; one of these four ids is chosen with
                        // equal odds.
                        String[] books = { "magic_book_fire", "magic_book_life", "magic_book_wind",
                                "magic_book_earth" };
                        ItemStack book = pl().getCustomItemManager().getItem(books[r.nextInt(books.length)]);
                        if (book != null)
                            inv.addItem(book);
                    }

                    // MMOItems Integration
                    ProMMOPlugin pm = pl();
                    if (pm.getMMOItemsIntegrationManager().isMMOItemsEnabled()) {
                        int mmoChance = pm.getConfig().getInt("dungeon.mmoitem_loot_chance", 10);
                        if (r.nextInt(100) < mmoChance) {
                            // Each map entry is expected to hold a string "type" and a string
                            // "id", which are read with unchecked casts.
                            List<Map<?, ?>> possibleItems = pm.getConfig().getMapList("dungeon.mmoitems");
                            if (!possibleItems.isEmpty()) {
                                Map<?, ?> itemData = possibleItems.get(r.nextInt(possibleItems.size()));
                                String type = (String) itemData.get("type");
                                String id = (String) itemData.get("id");
                                ItemStack mmoItem = pm.getMMOItemsIntegrationManager().getItem(type, id);
                                if (mmoItem != null && mmoItem.getType() != Material.AIR)
                                    inv.addItem(mmoItem);
                            }
                        }
                    }

                    // Makes eight draws from loot, duplicates allowed, into random slots; slots
                    // can repeat, so a chest may end with fewer than eight stacks.
                    for (int i = 0; i < 8; i++) {
                        ItemStack item = loot[r.nextInt(loot.length)];
                        if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                            inv.setItem(r.nextInt(inv.getSize()), item);
                        }
                    }
                }
            });
        }, 100L);
    }

    /**
     * The trap spot is at x and z 3 to 12 whatever the room size, so the lava pit's 3×3 area, from
     * 2 to 13, always fits in the chunk.
     */
    private void placeTrap(ChunkData chunk, Random r, int y, WorldInfo info, int chunkX, int chunkZ) {
        int tx = 3 + r.nextInt(10);
        int tz = 3 + r.nextInt(10);
        chunk.setBlock(tx, y + 1, tz, Material.STONE_PRESSURE_PLATE);

        // Basic trap types
        int trapType = r.nextInt(3);
        if (trapType == 0) {
            // TNT
            chunk.setBlock(tx, y - 1, tz, Material.TNT);
        } else if (trapType == 1) {
            // Dispenser with arrows, filled once the world is loaded
            chunk.setBlock(tx, y + 2, tz, Material.DISPENSER);
            fillDispenser(info, (chunkX * 16) + tx, y + 2, (chunkZ * 16) + tz);
        } else {
            // Lava Pit
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    // Replaces the floor around and under the plate, so the plate at y + 1 sits
                    // directly above lava.
                    chunk.setBlock(tx + dx, y, tz + dz, Material.LAVA);
                }
        }
    }

    /**
     * Runs 120 ticks later and adds one stack of 64 arrows to the dispenser above the plate,
     * restoring the block first if needed.
     */
    private void fillDispenser(WorldInfo info, int x, int y, int z) {
        Bukkit.getScheduler().runTaskLater(pl(), () -> {
            World w = Bukkit.getWorld(info.getUID());
            if (w == null)
                return;
            w.getChunkAtAsync(x >> 4, z >> 4).thenAccept(c -> {
                Block block = w.getBlockAt(x, y, z);
                if (block.getType() != Material.DISPENSER)
                    block.setType(Material.DISPENSER);
                BlockState state = block.getState();
                if (state instanceof Dispenser dispenser) {
                    dispenser.getInventory().addItem(new ItemStack(Material.ARROW, 64));
                }
            });
        }, 120L);
    }

    /**
     * Runs 110 ticks later and sets a random mob type on the spawner block placed during
     * generation, with a 50% chance to also spawn a custom dungeon mob one block above it.
     */
    private void fillSpawner(WorldInfo info, int x, int y, int z, double diff) {
        Bukkit.getScheduler().runTaskLater(pl(), () -> {
            World w = Bukkit.getWorld(info.getUID());
            if (w == null)
                return;
            w.getChunkAtAsync(x >> 4, z >> 4).thenAccept(c -> {
                Block block = w.getBlockAt(x, y, z);
                // Restores the spawner if a corridor has since replaced it with air.
                if (block.getType() != Material.SPAWNER) {
                    block.setType(Material.SPAWNER, false);
                }

                BlockState state = block.getState();
                if (state instanceof CreatureSpawner spawner) {
                    // Chance to also spawn a custom dungeon mob above the spawner
                    if (new Random().nextBoolean()) {
                        pl().getCustomMobManager().spawnDungeonMob(new Location(w, x, y + 1, z), diff);
                    }

                    EntityType[] types = {
                            EntityType.ZOMBIE,
                            EntityType.SKELETON,
                            EntityType.SPIDER,
                            EntityType.CAVE_SPIDER,
                            EntityType.CREEPER,
                            EntityType.HUSK
                    };
                    spawner.setSpawnedType(types[new Random().nextInt(types.length)]);
                    // The first spawn happens after 100 ticks; update(true, true) forces the state
                    // change onto the block and applies physics.
                    spawner.setDelay(100);
                    spawner.update(true, true);
                }
            });
        }, 110L);
    }

    /**
     * Runs 150 ticks later, the longest delay of the four tasks, and spawns a boss at the room
     * centre with a random name and type, scaled by the room's difficulty.
     */
    private void spawnDungeonBoss(WorldInfo info, int x, int y, int z, double diff) {
        Bukkit.getScheduler().runTaskLater(pl(), () -> {
            World w = Bukkit.getWorld(info.getUID());
            if (w == null)
                return;
            w.getChunkAtAsync(x >> 4, z >> 4).thenAccept(c -> {
                String[] names = { "Dungeon Overlord", "Deepslate Guardian", "Ancient Shadow", "The Corrupted One",
                        "Undead King" };
                String name = names[new Random().nextInt(names.length)];
                EntityType[] types = { EntityType.ZOMBIE, EntityType.SKELETON, EntityType.WITHER_SKELETON };
                EntityType type = types[new Random().nextInt(types.length)];

                ProMMOPlugin pm = pl();
                pm.getBossManager().spawnBoss(
                        new Location(w, x, y, z),
                        name,
                        type,
                        diff);
            });
        }, 150L);
    }

    /**
     * Gives the whole world the dark forest biome, whatever the position.
     */
    @Nullable
    @Override
    public BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        return new BiomeProvider() {
            @NotNull
            @Override
            public Biome getBiome(@NotNull WorldInfo worldInfo, int x, int y, int z) {
                return Biome.DARK_FOREST;
            }

            @NotNull
            @Override
            public List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
                return Collections.singletonList(Biome.DARK_FOREST);
            }
        };
    }

    @Override
    public boolean shouldGenerateNoise() {
        return true;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return true;
    }

    @Override
    public boolean shouldGenerateBedrock() {
        // Returns false because generateNoise already places its own bedrock floor and ceiling.
        return false;
    }

    @Override
    public boolean shouldGenerateCaves() {
        // Returns false so no vanilla caves are cut into the deepslate fill.
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return true;
    }

    @Override
    public boolean shouldGenerateMobs() {
        return true;
    }

    @Override
    public boolean shouldGenerateStructures() {
        // Returns false so no vanilla structures are added to the dungeon layout.
        return false;
    }
}
