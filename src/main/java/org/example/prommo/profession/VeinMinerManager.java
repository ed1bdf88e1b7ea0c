/*
 * Breaks the rest of an ore vein when a player breaks a block whose material name ends in _ORE or
 * is ANCIENT_DEBRIS, provided config allows it. onOreBreak raises IN_VEIN_CHAIN around
 * runVeinMiner. runVeinMiner collects blocks of exactly the same material by breadth-first search,
 * using face or diagonal neighbours within a cubic radius, then breaks each block except the
 * start. Each break is vetted by a synthetic BlockBreakEvent, then routed to auto-pickup or
 * breakNaturally.
 */
package org.example.prommo.profession;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.autopickup.AutoPickupManager;

/**
 * Connected ore veins: when a player breaks an ore block, we flood the same {@link Material}
 * through adjacent (optionally diagonal) blocks (capped), then break the rest, optionally through
 * the auto-pickup path (D2I).
 */
public final class VeinMinerManager implements Listener {

    /**
     * Stops the synthetic BlockBreakEvent from isBreakAllowed re-entering onOreBreak and starting
     * nested veins; auto-pickup leaves it alone too.
     */
    public static final ThreadLocal<Boolean> IN_VEIN_CHAIN = ThreadLocal.withInitial(() -> false);

    private final ProMMOPlugin plugin;
    private final AutoPickupManager autoPickupManager;

    public VeinMinerManager(ProMMOPlugin plugin, AutoPickupManager autoPickupManager) {
        this.plugin = plugin;
        this.autoPickupManager = autoPickupManager;
    }

    /**
     * HIGHEST runs after HIGH listeners, and ignoreCancelled skips breaks they cancelled. Creative
     * mode is off by default here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOreBreak(BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("veinminer.enabled", true)) {
            return;
        }
        if (Boolean.TRUE.equals(IN_VEIN_CHAIN.get())) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        if (plugin.getConfig().getBoolean("veinminer.require-sneak", true) && !player.isSneaking()) {
            return;
        }
        if (!plugin.getConfig().getBoolean("veinminer.allow-in-creative", false)
                && player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        Block startBlock = event.getBlock();
        Material oreType = startBlock.getType();
        if (!isVeinMinerOre(oreType)) {
            return;
        }

        // Cleared in finally so an exception cannot leave later breaks on this thread ignored.
        IN_VEIN_CHAIN.set(true);
        try {
            runVeinMiner(player, startBlock, oreType);
        } finally {
            IN_VEIN_CHAIN.remove();
        }
    }

    private void runVeinMiner(Player player, Block startBlock, Material oreType) {
        // A maxRadius of 0, including negative values clamped to 0, makes withinRadius accept any
        // distance.
        int maxBlocks = Math.max(1, plugin.getConfig().getInt("veinminer.max-blocks", 48));
        int maxRadius = Math.max(0, plugin.getConfig().getInt("veinminer.max-radius", 8));
        boolean includeDiagonals = plugin.getConfig().getBoolean("veinminer.include-diagonals", true);

        ItemStack tool = player.getInventory().getItemInMainHand();
        Set<Block> vein = collectConnectedOre(startBlock, oreType, maxBlocks, maxRadius, includeDiagonals);
        for (Block block : vein) {
            if (block.equals(startBlock)) {
                continue;
            }
            // Re-checked at break time, since blocks collected earlier may have changed.
            if (block.getType() != oreType) {
                continue;
            }
            breakVeinBlock(player, tool, block);
        }
    }

    /**
     * The cap is enforced on insertion, and the start counts toward it, so the result never
     * exceeds maxBlocks. With maxBlocks 1 the loop never runs. Without diagonals, only offsets
     * with Manhattan length 1, the six face neighbours, are visited.
     */
    private Set<Block> collectConnectedOre(Block start, Material oreType, int maxBlocks, int maxRadius, boolean includeDiagonals) {
        Set<Block> out = new HashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        out.add(start);
        queue.add(start);
        while (!queue.isEmpty() && out.size() < maxBlocks) {
            Block current = queue.poll();
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        if (!includeDiagonals) {
                            int manhattan = Math.abs(x) + Math.abs(y) + Math.abs(z);
                            if (manhattan != 1) {
                                continue;
                            }
                        }
                        Block relative = current.getRelative(x, y, z);
                        if (out.contains(relative)) {
                            continue;
                        }
                        if (!withinRadius(relative, start, maxRadius)) {
                            continue;
                        }
                        if (relative.getType() != oreType) {
                            continue;
                        }
                        out.add(relative);
                        if (out.size() >= maxBlocks) {
                            return out;
                        }
                        queue.add(relative);
                    }
                }
            }
        }
        return out;
    }

    /**
     * The bound is a cube, the largest of the three axis distances. Example: origin (0,12,0),
     * radius 8. Block (3,20,-8) gives max(3,8,8) = 8, which is inside; (3,21,0) gives 9, which is
     * outside.
     */
    private boolean withinRadius(Block block, Block origin, int maxRadius) {
        if (maxRadius <= 0) {
            return true;
        }
        int dx = Math.abs(block.getX() - origin.getX());
        int dy = Math.abs(block.getY() - origin.getY());
        int dz = Math.abs(block.getZ() - origin.getZ());
        return Math.max(Math.max(dx, dy), dz) <= maxRadius;
    }

    private boolean isBreakAllowed(Player player, Block block) {
        BlockBreakEvent check = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(check);
        return !check.isCancelled();
    }

    private void breakVeinBlock(Player player, ItemStack tool, Block block) {
        if (!isBreakAllowed(player, block)) {
            return;
        }
        boolean useD2i = plugin.getConfig().getBoolean("veinminer.apply-d2i-to-connected-blocks", true)
                && player.getGameMode() != GameMode.CREATIVE
                && autoPickupManager != null
                && autoPickupManager.isEnabled(player);
        if (useD2i) {
            autoPickupManager.harvestBlockToInventory(player, block, tool);
        } else {
            block.breakNaturally(tool);
        }
    }

    public static boolean isVeinMinerOre(Material type) {
        // Null and non-block materials fail before the name test.
        if (type == null || !type.isBlock()) {
            return false;
        }
        return isVeinMinerOreName(type.name());
    }

    /** @return true for {@code *_ORE} block ids and the {@code ANCIENT_DEBRIS} special case. */
    public static boolean isVeinMinerOreName(String name) {
        // endsWith and equals are case-sensitive, so only upper-case enum-style names match.
        return name != null && !name.isBlank() && (name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS"));
    }
}
