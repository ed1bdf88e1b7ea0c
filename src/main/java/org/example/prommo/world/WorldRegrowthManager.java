/*
 * Listens for player block breaks and animal deaths, and after configurable delays puts a sapling
 * or fungus back where a tree was cut or spawns a new animal of the same type nearby. A log break
 * must pass several filters: the config switches, the creative-mode rule, nearby leaves and the
 * dimension. A key per x/z column in treeReplantPending then allows only one pending replant task
 * per column. The delayed task plants only if no log remains nearby and it finds suitable soil
 * with air above. A death respawn tries random points in a ring around the death spot until one
 * has solid ground with two air blocks above.
 */
package org.example.prommo.world;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

/**
 * Re-plants saplings after a log/stem break and respawns animals after death (delayed).
 */
public class WorldRegrowthManager extends AbstractPrommoManager implements Listener {

    /**
     * These sets are filled once at class load by matching Material names, so they follow whatever
     * constants the running server defines.
     */
    private static final Set<Material> LOGS_AND_STEMS = new HashSet<>();
    private static final Set<Material> LEAVES = new HashSet<>();
    private static final Set<Material> SAPLING_SOIL = new HashSet<>();

    static {
        for (Material m : Material.values()) {
            String n = m.name();
            // Stripped variants are left out of both sets, so breaking them never triggers a
            // replant.
            if (n.contains("STRIPPED")) continue;
            if (n.contains("LOG") || n.contains("WOOD") || n.endsWith("_HYPHAE") || n.equals("MANGROVE_ROOTS")) {
                LOGS_AND_STEMS.add(m);
            }
            if (n.contains("LEAVES") || n.equals("AZALEA") || n.equals("FLOWERING_AZALEA")
                    || n.equals("NETHER_WART_BLOCK") || n.equals("WARPED_WART_BLOCK")) {
                LEAVES.add(m);
            }
        }
        // BAMBOO and the crimson and warped stems contain neither LOG nor WOOD, so they are added
        // by hand.
        LOGS_AND_STEMS.add(Material.BAMBOO);
        LOGS_AND_STEMS.add(Material.CRIMSON_STEM);
        LOGS_AND_STEMS.add(Material.WARPED_STEM);

        SAPLING_SOIL.add(Material.GRASS_BLOCK);
        SAPLING_SOIL.add(Material.DIRT);
        SAPLING_SOIL.add(Material.COARSE_DIRT);
        SAPLING_SOIL.add(Material.PODZOL);
        SAPLING_SOIL.add(Material.MYCELIUM);
        SAPLING_SOIL.add(Material.FARMLAND);
        SAPLING_SOIL.add(Material.ROOTED_DIRT);
        SAPLING_SOIL.add(Material.MOSS_BLOCK);
        SAPLING_SOIL.add(Material.MUD);
        SAPLING_SOIL.add(Material.MUDDY_MANGROVE_ROOTS);
        SAPLING_SOIL.add(Material.CLAY);
        SAPLING_SOIL.add(Material.SAND);
        SAPLING_SOIL.add(Material.RED_SAND);
        SAPLING_SOIL.add(Material.CRIMSON_NYLIUM);
        SAPLING_SOIL.add(Material.WARPED_NYLIUM);
    }

    /**
     * Holds "worldUUID|x|z" keys for columns with a pending replant task. A key is added on the
     * break and removed in the task's finally block.
     */
    private final Set<String> treeReplantPending = ConcurrentHashMap.newKeySet();

    public WorldRegrowthManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    private boolean regrowthEnabled() {
        return plugin.getConfig().getBoolean("world-regrowth.enabled", true);
    }

    /**
     * With ignoreCancelled set, breaks cancelled by earlier handlers are skipped. The handler runs
     * before the block is removed, so getType still returns the log.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLogBreak(BlockBreakEvent event) {
        if (!regrowthEnabled() || !plugin.getConfig().getBoolean("world-regrowth.tree-replant.enabled", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) return;
        if (player.getGameMode() == GameMode.CREATIVE
                && !plugin.getConfig().getBoolean("world-regrowth.tree-replant.allow-creative", false)) {
            return;
        }

        Block block = event.getBlock();
        Material type = block.getType();
        if (!LOGS_AND_STEMS.contains(type)) return;
        if (type.name().contains("STRIPPED")) return;

        // The search radius is at least 2 (default 6). Bamboo skips the leaves check because it
        // has no leaves.
        int leavesRadius = Math.max(2, plugin.getConfig().getInt("world-regrowth.tree-replant.leaves-search-radius", 6));
        if (type != Material.BAMBOO && !hasLeavesNear(block.getLocation(), leavesRadius)) {
            return;
        }

        World world = block.getWorld();
        // Outside the overworld, unless nether-end is enabled, only crimson and warped stems go
        // on. Hyphae stop here.
        if (world.getEnvironment() != World.Environment.NORMAL
                && !plugin.getConfig().getBoolean("world-regrowth.tree-replant.nether-end", false)) {
            if (type != Material.CRIMSON_STEM && type != Material.WARPED_STEM) {
                return;
            }
        }

        // The coordinates and settings are captured now, so the delayed task uses the break
        // position. The delay is clamped to at least 1 tick (default 40), the log scan to at least
        // 3 and the vertical range to at least 10.
        final int cx = block.getX();
        final int cz = block.getZ();
        final int cy = block.getY();
        final Material brokenLog = type;
        final long delay = Math.max(1L, plugin.getConfig().getLong("world-regrowth.tree-replant.delay-ticks", 40L));
        final int logScan = Math.max(3, plugin.getConfig().getInt("world-regrowth.tree-replant.log-clear-search-radius", 5));
        final int vert = Math.max(10, plugin.getConfig().getInt("world-regrowth.tree-replant.vertical-scan-height", 48));

        String columnKey = world.getUID().toString() + "|" + cx + "|" + cz;
        // Set.add returns false when a task for this column is already pending. So chopping logs
        // at y=64, 65 and 66 of one trunk schedules only the first.
        if (!treeReplantPending.add(columnKey)) {
            return;
        }

        // The task runs on the main server thread. The finally block frees the column key on every
        // early return or exception, so later breaks there can schedule again.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                if (!regrowthEnabled() || !plugin.getConfig().getBoolean("world-regrowth.tree-replant.enabled", true)) {
                    return;
                }
                // Any remaining log counts as a standing tree, whether it is the rest of this one
                // or a neighbour. With defaults this scans 11×11 columns across up to 97 Y levels.
                if (hasLogInColumnArea(world, cx, cy, cz, logScan, vert)) {
                    return;
                }
                Block place = findSaplingBlock(world, cx, cz, cy, vert);
                if (place == null) return;

                Material toPlace = saplingOrFungusFor(brokenLog);
                if (toPlace == null || !toPlace.isBlock()) return;
                if (!place.isReplaceable()) return;
                Block below = place.getRelative(0, -1, 0);
                if (!canSupportSapling(toPlace, below.getType())) return;

                // Passing false for physics places the plant without triggering neighbour block
                // updates.
                place.setType(toPlace, false);
            } finally {
                treeReplantPending.remove(columnKey);
            }
        }, delay);
    }

    /**
     * Checks a sphere, not a cube: offsets with x²+y²+z² > r² are skipped. With radius 6 that
     * means 2197 cube positions minus the corners. It returns on the first leaf found.
     */
    private static boolean hasLeavesNear(Location center, int radius) {
        World w = center.getWorld();
        if (w == null) return false;
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        int r2 = radius * radius;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + y * y + z * z > r2) continue;
                    Material m = w.getBlockAt(cx + x, cy + y, cz + z).getType();
                    if (LEAVES.contains(m)) return true;
                }
            }
        }
        return false;
    }

    private static boolean hasLogInColumnArea(World world, int cx, int cy, int cz, int xzRadius, int vertHalf) {
        // The range is clamped to the world limits. Max height is exclusive, hence the -1.
        int minY = Math.max(world.getMinHeight(), cy - vertHalf);
        int maxY = Math.min(world.getMaxHeight() - 1, cy + vertHalf);
        for (int dx = -xzRadius; dx <= xzRadius; dx++) {
            for (int dz = -xzRadius; dz <= xzRadius; dz++) {
                for (int y = minY; y <= maxY; y++) {
                    Material t = world.getBlockAt(cx + dx, y, cz + dz).getType();
                    if (LOGS_AND_STEMS.contains(t) && !t.name().contains("STRIPPED")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans the break column from the top down and returns the air block above the highest soil
     * block. maxY stops at maxHeight-2 so the block above stays inside the world. For example, a
     * start of 70 with vertHalf 48 scans Y 118 down to 22 before any clamping.
     */
    private static Block findSaplingBlock(World world, int cx, int cz, int startY, int vertHalf) {
        int minY = Math.max(world.getMinHeight(), startY - vertHalf);
        int maxY = Math.min(world.getMaxHeight() - 2, startY + vertHalf);
        for (int y = maxY; y >= minY; y--) {
            Block soil = world.getBlockAt(cx, y, cz);
            Block above = soil.getRelative(0, 1, 0);
            if (SAPLING_SOIL.contains(soil.getType()) && above.getType().isAir()) {
                return above;
            }
        }
        return null;
    }

    /**
     * Fungi need nylium or netherrack, bamboo needs a soil that is both in SAPLING_SOIL and in its
     * own list, and propagules also accept moss or any block whose name contains MUD. All other
     * saplings accept anything in SAPLING_SOIL.
     */
    private static boolean canSupportSapling(Material plant, Material soil) {
        if (plant == Material.CRIMSON_FUNGUS) {
            return soil == Material.CRIMSON_NYLIUM || soil == Material.NETHERRACK;
        }
        if (plant == Material.WARPED_FUNGUS) {
            return soil == Material.WARPED_NYLIUM || soil == Material.NETHERRACK;
        }
        if (plant == Material.BAMBOO_SAPLING) {
            return SAPLING_SOIL.contains(soil)
                    && (soil == Material.GRASS_BLOCK || soil == Material.DIRT || soil == Material.SAND
                    || soil == Material.GRAVEL || soil == Material.MOSS_BLOCK
                    || soil.name().contains("BAMBOO"));
        }
        if (plant == Material.MANGROVE_PROPAGULE) {
            return SAPLING_SOIL.contains(soil)
                    || soil == Material.MOSS_BLOCK
                    || soil.name().contains("MUD");
        }
        return SAPLING_SOIL.contains(soil);
    }

    /**
     * Mangrove is handled before the suffix rule because its plant is a propagule. Other logs map
     * by name, so OAK_LOG becomes OAK_SAPLING and BIRCH_WOOD becomes BIRCH_SAPLING. When
     * matchMaterial finds no such sapling the result is null, and nothing is planted.
     */
    private static Material saplingOrFungusFor(Material log) {
        String n = log.name();
        if (log == Material.CRIMSON_STEM || n.equals("CRIMSON_HYPHAE")) return Material.CRIMSON_FUNGUS;
        if (log == Material.WARPED_STEM || n.equals("WARPED_HYPHAE")) return Material.WARPED_FUNGUS;
        if (log == Material.BAMBOO) return Material.BAMBOO_SAPLING;
        if (log == Material.MANGROVE_LOG || log == Material.MANGROVE_ROOTS) return Material.MANGROVE_PROPAGULE;
        if (n.endsWith("_LOG")) {
            String pre = n.substring(0, n.length() - "_LOG".length());
            Material sap = Material.matchMaterial(pre + "_SAPLING");
            return sap != null && sap.isBlock() ? sap : null;
        }
        if (n.endsWith("_WOOD")) {
            String pre = n.substring(0, n.length() - "_WOOD".length());
            Material sap = Material.matchMaterial(pre + "_SAPLING");
            return sap != null && sap.isBlock() ? sap : null;
        }
        return null;
    }

    /**
     * MONITOR priority with ignoreCancelled means only deaths that actually happen are handled.
     * Only Animals subtypes are respawned.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnimalDeath(EntityDeathEvent event) {
        if (!regrowthEnabled() || !plugin.getConfig().getBoolean("world-regrowth.animal-respawn.enabled", true)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Animals animal)) return;

        // By default, tamed pets are not replaced.
        if (plugin.getConfig().getBoolean("world-regrowth.animal-respawn.exclude-tamed", true)
                && animal instanceof Tameable tame && tame.isTamed()) {
            return;
        }

        EntityType type = entity.getType();
        if (!type.isSpawnable() || !type.isAlive()) return;
        // Villagers and wandering traders are refused explicitly, in addition to the spawnability
        // checks above.
        if (type == EntityType.VILLAGER || type == EntityType.WANDERING_TRADER) return;

        Location death = entity.getLocation();
        World world = death.getWorld();
        if (world == null) return;

        // The delay is at least 1 tick (default 60). The minimum radius is at least 4 (default 8),
        // the maximum radius is never below the minimum (default 40), and attempts are at least 5
        // (default 28).
        long delay = Math.max(1L, plugin.getConfig().getLong("world-regrowth.animal-respawn.delay-ticks", 60L));
        final int minR = Math.max(4, plugin.getConfig().getInt("world-regrowth.animal-respawn.min-radius", 8));
        final int maxR = Math.max(minR, plugin.getConfig().getInt("world-regrowth.animal-respawn.max-radius", 40));
        final int attempts = Math.max(5, plugin.getConfig().getInt("world-regrowth.animal-respawn.max-spawn-attempts", 28));

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!regrowthEnabled() || !plugin.getConfig().getBoolean("world-regrowth.animal-respawn.enabled", true)) {
                return;
            }
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            for (int i = 0; i < attempts; i++) {
                double angle = rnd.nextDouble() * Math.PI * 2.0;
                // nextInt's upper bound is exclusive, hence maxR + 1. For example, an angle of 0
                // with a distance of 10 gives dx = 10 and dz = 0.
                int dist = rnd.nextInt(minR, maxR + 1);
                int dx = (int) Math.round(Math.cos(angle) * dist);
                int dz = (int) Math.round(Math.sin(angle) * dist);
                int x = death.getBlockX() + dx;
                int z = death.getBlockZ() + dz;
                // The chunk is loaded synchronously if needed, so the height lookup sees real
                // terrain.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    world.loadChunk(x >> 4, z >> 4);
                }
                int y = world.getHighestBlockYAt(x, z);
                Block ground = world.getBlockAt(x, y, z);
                Block feet = ground.getRelative(0, 1, 0);
                Block head = feet.getRelative(0, 1, 0);
                // A spot needs solid ground with air at both the feet and head blocks. Otherwise
                // the next attempt is tried, and if every attempt fails nothing spawns.
                if (!feet.getType().isAir() || !head.getType().isAir() || !ground.getType().isSolid()) {
                    continue;
                }
                Location spawnLoc = feet.getLocation().add(0.5, 0, 0.5);
                try {
                    // Returning after the first successful spawn caps each death at one
                    // replacement. A thrown spawn failure is logged at FINE and the loop moves on
                    // to the next attempt.
                    world.spawnEntity(spawnLoc, type);
                    return;
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.FINE, "Animal respawn failed (" + type + ")", t);
                }
            }
        }, delay);
    }
}
