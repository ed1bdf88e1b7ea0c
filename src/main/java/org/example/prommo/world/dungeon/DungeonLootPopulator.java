/*
 * Writes dungeon traps into chunk data during generation, and fills chests, dispensers and
 * spawners and spawns bosses through delayed tasks that run once the world exists and the target
 * chunk has loaded. Each block fill is keyed by world UID, coordinates and kind in a shared
 * concurrent set, so the same block is not queued twice while a task is pending. Loot, spawner
 * mobs and boss choices come from a Random seeded by world seed, position and a per-purpose salt,
 * so a given block yields the same rolls each time. Chest contents come from rollStandardLoot and
 * addBonusLoot, and each item goes into a randomly chosen empty slot.
 */
package org.example.prommo.world.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;

public final class DungeonLootPopulator {
    /**
     * One key per world and chunk. A key is removed only when the world is missing at run time, so
     * after a successful run the same chunk is not scheduled again while the class stays loaded.
     */
    private static final Set<String> SCHEDULED_CHUNK_BOSSES = ConcurrentHashMap.newKeySet();
    /**
     * Keys of block fills that are currently queued. Each key is added before scheduling and
     * removed in finally after the fill, so a repeat call for the same block is ignored only while
     * a fill is pending.
     */
    private static final Set<String> SCHEDULED_BLOCK_UPDATES = ConcurrentHashMap.newKeySet();
    /**
     * Mob types a spawner may be set to; fillSpawner picks one by index with the seeded Random.
     */
    private static final EntityType[] SPAWNER_TYPES = {
    EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER,
    EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.HUSK
    };

    private DungeonLootPopulator() {
    }

    /**
     * Puts a pressure plate at a local spot from 3 to 12 in x and z (nextInt(10)+3), so the 3x3
     * lava pit at x±1 stays inside the chunk's 0..15 range. It then picks one of three traps. cx
     * and cz are chunk coordinates, used to turn the local spot into world coordinates.
     */
    public static void placeTrap(ChunkGenerator.ChunkData chunk, Random r, int floorY, WorldInfo info, int cx, int cz, ProMMOPlugin plugin) {
        int tx = r.nextInt(10) + 3;
        int tz = r.nextInt(10) + 3;
        chunk.setBlock(tx, floorY + 1, tz, Material.STONE_PRESSURE_PLATE);
        int trapType = r.nextInt(3);
        if (trapType == 0) {
            // Trap 0 hides TNT one block under the floor, beneath the plate.
            chunk.setBlock(tx, floorY - 1, tz, Material.TNT);
        } else if (trapType == 1) {
            // Trap 1 places a dispenser two blocks above the floor. Chunk data holds no inventory,
            // so fillDispenser adds arrows later at world coordinates; for example cx=2 and tx=5
            // give x=37.
            chunk.setBlock(tx, floorY + 2, tz, Material.DISPENSER);
            fillDispenser(plugin, info, cx * 16 + tx, floorY + 2, cz * 16 + tz);
        } else {
            // Trap 2 replaces the 3x3 floor around the plate with lava.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    chunk.setBlock(tx + dx, floorY, tz + dz, Material.LAVA);
                }
            }
        }
    }

    /**
     * Runs 100 ticks later and loads the chunk asynchronously. It makes sure the block is a chest,
     * clears it, then adds eight standard rolls plus bonus loot. The Random is seeded from
     * position and salt, so refilling the same chest gives the same contents.
     */
    public static void fillChest(@NotNull ProMMOPlugin plugin, WorldInfo info, int x, int y, int z) {
        String updateKey = blockUpdateKey(info, x, y, z, "chest");
        // add returns false when the key is already present, which means a fill for this block is
        // still pending.
        if (!SCHEDULED_BLOCK_UPDATES.add(updateKey)) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World world = Bukkit.getWorld(info.getUID());
            if (world == null) {
                // The key has to be released here because the finally below never runs on this
                // path.
                SCHEDULED_BLOCK_UPDATES.remove(updateKey);
                return;
            }
            world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
                try {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.CHEST) {
                        // The false argument skips physics updates, so neighbouring blocks do not
                        // react while the chest is placed.
                        block.setType(Material.CHEST, false);
                    }
                    BlockState blockState = block.getState();
                    if (blockState instanceof Container container) {
                        Inventory inv = container.getInventory();
                        // Clearing first keeps a refill from piling on top of earlier contents.
                        inv.clear();
                        Random r = seededRandom(info, x, y, z, 0xC0FFEE);
                        // Makes eight rolls. A roll adds nothing if the chest has no empty slot
                        // left or the item is null or air.
                        for (int i = 0; i < 8; i++) {
                            addRandomFreeSlot(inv, rollStandardLoot(plugin, r), r);
                        }
                        addBonusLoot(plugin, inv, r);
                    }
                } finally {
                    SCHEDULED_BLOCK_UPDATES.remove(updateKey);
                }
            });
        }, 100L);
    }

    /**
     * Follows the same flow as fillChest but runs 120 ticks later. It makes sure a dispenser
     * stands at the spot and replaces its contents with one stack of 64 arrows.
     */
    public static void fillDispenser(ProMMOPlugin plugin, WorldInfo info, int x, int y, int z) {
        String updateKey = blockUpdateKey(info, x, y, z, "dispenser");
        if (!SCHEDULED_BLOCK_UPDATES.add(updateKey)) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World world = Bukkit.getWorld(info.getUID());
            if (world == null) {
                SCHEDULED_BLOCK_UPDATES.remove(updateKey);
                return;
            }
            world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
                try {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.DISPENSER) {
                        block.setType(Material.DISPENSER);
                    }
                    BlockState blockState = block.getState();
                    if (blockState instanceof Dispenser dispenser) {
                        dispenser.getInventory().clear();
                        dispenser.getInventory().addItem(new ItemStack(Material.ARROW, 64));
                    }
                } finally {
                    SCHEDULED_BLOCK_UPDATES.remove(updateKey);
                }
            });
        }, 120L);
    }

    /**
     * Runs 110 ticks later. It makes sure the block is a spawner, may spawn one custom dungeon mob
     * scaled by diff just above it, then sets a random mob type and a 100-tick delay.
     */
    public static void fillSpawner(ProMMOPlugin plugin, WorldInfo info, int x, int y, int z, double diff) {
        String updateKey = blockUpdateKey(info, x, y, z, "spawner");
        if (!SCHEDULED_BLOCK_UPDATES.add(updateKey)) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World world = Bukkit.getWorld(info.getUID());
            if (world == null) {
                SCHEDULED_BLOCK_UPDATES.remove(updateKey);
                return;
            }
            world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
                try {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.SPAWNER) {
                        block.setType(Material.SPAWNER, false);
                    }
                    BlockState blockState = block.getState();
                    if (blockState instanceof CreatureSpawner spawner) {
                        Random r = seededRandom(info, x, y, z, 0x51A7E);
                        // For half of the spawners, as decided by the seeded Random, a custom mob
                        // spawns immediately at y+1.
                        if (r.nextBoolean()) {
                            plugin.getCustomMobManager().spawnDungeonMob(new Location(world, x, y + 1, z), diff);
                        }
                        // The type pick comes after the boolean draw in the same seeded sequence.
                        // Reordering the draws changes which type each spawner gets.
                        spawner.setSpawnedType(SPAWNER_TYPES[r.nextInt(SPAWNER_TYPES.length)]);
                        spawner.setDelay(100);
                        // getState gives a snapshot. update(true, true) forces it back onto the
                        // block with physics; without this call the type and delay are never
                        // written.
                        spawner.update(true, true);
                    }
                } finally {
                    SCHEDULED_BLOCK_UPDATES.remove(updateKey);
                }
            });
        }, 110L);
    }

    /**
     * Keys by chunk rather than by block, so several calls inside one chunk queue at most one
     * boss. After 150 ticks and the chunk load, a seeded Random picks a name and an entity type.
     * These are passed to the boss manager with diff and a false flag.
     */
    public static void scheduleBossSilent(ProMMOPlugin plugin, WorldInfo info, int x, int y, int z, double diff) {
        int cx = x >> 4;
        int cz = z >> 4;
        String dedupeKey = info.getUID() + ":" + cx + ":" + cz + ":boss";
        if (!SCHEDULED_CHUNK_BOSSES.add(dedupeKey)) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World world = Bukkit.getWorld(info.getUID());
            if (world == null) {
                SCHEDULED_CHUNK_BOSSES.remove(dedupeKey);
                return;
            }
            world.getChunkAtAsync(cx, cz).thenAccept(ch -> {
                // The name is drawn before the type from the same salted sequence, so each
                // position always gets the same name and type pair.
                Random r = seededRandom(info, x, y, z, 0xB055);
                String[] bossNames = {"Dungeon Overlord", "Deepslate Guardian", "Ancient Shadow", "The Corrupted One", "Undead King"};
                String name = bossNames[r.nextInt(bossNames.length)];
                EntityType[] bossTypes = {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.WITHER_SKELETON};
                EntityType type = bossTypes[r.nextInt(bossTypes.length)];
                plugin.getBossManager().spawnBoss(new Location(world, x, y, z), name, type, diff, false);
            });
        }, 150L);
    }

    /**
     * The key includes the kind, so a chest and a dispenser at the same coordinates do not block
     * each other.
     */
    private static String blockUpdateKey(@NotNull WorldInfo info, int x, int y, int z, String type) {
        return info.getUID() + ":" + x + ":" + y + ":" + z + ":" + type;
    }

    // Deterministic random per world seed, block position and salt
    private static Random seededRandom(@NotNull WorldInfo info, int x, int y, int z, int salt) {
        // Each coordinate is cast to long before multiplying, so the product is computed in 64
        // bits. XOR with the world seed and the salt gives a separate stream per block and per
        // purpose; a chest and a spawner at the same spot roll independently.
        long seed = info.getSeed()
                ^ ((long) x * 341873128712L)
                ^ ((long) z * 132897987541L)
                ^ ((long) y * 73428767L)
                ^ salt;
        return new Random(seed);
    }

    /**
     * Draws one roll from 0 to 99 and checks it against cumulative thresholds: 22% iron (1 to 8),
     * 18% gold (1 to 5), 14% experience bottles (2 to 6), 12% emeralds (1 to 3), 9% travel ration,
     * 9% purified water, 8% mana potion and 8% diamonds (1 to 2). For example, a roll of 70 is
     * past 66 but under 75, so it gives the travel ration.
     */
    private static ItemStack rollStandardLoot(@NotNull ProMMOPlugin plugin, @NotNull Random r) {
        int roll = r.nextInt(100);
        if (roll < 22) {
            return new ItemStack(Material.IRON_INGOT, r.nextInt(8) + 1);
    }
    if (roll < 40) {
        return new ItemStack(Material.GOLD_INGOT, r.nextInt(5) + 1);
    }
    if (roll < 54) {
        return new ItemStack(Material.EXPERIENCE_BOTTLE, r.nextInt(5) + 2);
    }
    if (roll < 66) {
        return new ItemStack(Material.EMERALD, r.nextInt(3) + 1);
    }
    if (roll < 75) {
        // If this lookup gives null or air, addRandomFreeSlot skips it.
        return plugin.getCustomItemManager().getItem("travel_ration");
    }
    if (roll < 84) {
        return plugin.getCustomItemManager().getItem("purified_water");
    }
    if (roll < 92) {
        return plugin.getCustomItemManager().getItem("mana_potion");
    }
    return new ItemStack(Material.DIAMOND, r.nextInt(2) + 1);
}

    /**
     * First a 5% chance of one of four magic books. Then, if the MMOItems integration is enabled,
     * a configurable percent chance (default 10) of one entry from dungeon.mmoitems, where each
     * entry is a map with a type and an id.
     */
    private static void addBonusLoot(@NotNull ProMMOPlugin plugin, @NotNull Inventory inv, @NotNull Random r) {
        if (r.nextDouble() < 0.05) {
            String[] books = {
                "magic_book_fire",
                "magic_book_life",
                "magic_book_wind",
                "magic_book_earth"
            };
        addRandomFreeSlot(inv, plugin.getCustomItemManager().getItem(books[r.nextInt(books.length)]), r);
    }
    if (plugin.getMMOItemsIntegrationManager().isMMOItemsEnabled()
    && r.nextInt(100) < plugin.getConfig().getInt("dungeon.mmoitem_loot_chance", 10)) {
        List<?> mmoitems = plugin.getConfig().getMapList("dungeon.mmoitems");
        if (!mmoitems.isEmpty()) {
            // Picks one configured entry uniformly at random.
            Map<?, ?> mmoData = (Map<?, ?>) mmoitems.get(r.nextInt(mmoitems.size()));
            String type = (String) mmoData.get("type");
            String id = (String) mmoData.get("id");
            ItemStack mmoItem = plugin.getMMOItemsIntegrationManager().getItem(type, id);
            addRandomFreeSlot(inv, mmoItem, r);
        }
    }
}

    /**
     * Collects every empty slot, shuffles the list with the caller's Random and puts a copy of the
     * item in the first slot, so placement is as reproducible as the loot. A null item, air, a
     * non-positive amount or a full inventory adds nothing.
     */
    private static void addRandomFreeSlot(@NotNull Inventory inv, ItemStack item, @NotNull Random r) {
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
        return;
    }
        List<Integer> freeSlots = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack existing = inv.getItem(i);
        if (existing == null || existing.getType() == Material.AIR) {
        freeSlots.add(i);
    }
}
if (freeSlots.isEmpty()) {
    return;
}
Collections.shuffle(freeSlots, r);
// A clone is stored, so the slot does not share the caller's ItemStack object.
inv.setItem(freeSlots.get(0), item.clone());
}
}
