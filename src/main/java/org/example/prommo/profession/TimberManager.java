/*
 * Breaks the rest of a tree when a player breaks a log, provided the configured conditions hold:
 * the feature is enabled, the player sneaks if that is required, creative mode is allowed, and
 * bamboo is opted in. onLogBreak raises a thread-local flag around runTimber. runTimber reads its
 * limits from config and collects blocks by breadth-first search over all 26 neighbours, bounded
 * by a radius around the broken block. Collection either gathers logs first and then grows leaves
 * outward from them, or runs a single mixed flood fill. Each collected block is vetted with a
 * fresh BlockBreakEvent, then harvested into the inventory or broken in place with the held tool.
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
 * Timber: when the broken block is a log (and the player sneaks, if required), breaks connected logs and leaves.
 * Connected blocks can go through {@link org.example.prommo.autopickup.AutoPickupManager#harvestBlockToInventory(Player, Block, ItemStack)}.
 */
public class TimberManager implements Listener {

    /**
     * Set while a chain runs on this thread. The synthetic BlockBreakEvent fired for each
     * connected block comes back into onLogBreak, and this flag makes those nested calls return at
     * once instead of starting new chains; auto-pickup leaves them alone too.
     */
    public static final ThreadLocal<Boolean> IN_TIMBER_CHAIN = ThreadLocal.withInitial(() -> false);

    private final ProMMOPlugin plugin;
    private final AutoPickupManager autoPickupManager;
    /**
     * Both sets are filled once by setupMaterials in the constructor and only read afterwards.
     */
    private final Set<Material> logs = new HashSet<>();
    private final Set<Material> leaves = new HashSet<>();

    public TimberManager(ProMMOPlugin plugin, AutoPickupManager autoPickupManager) {
        this.plugin = plugin;
        this.autoPickupManager = autoPickupManager;
        setupMaterials();
    }

    /**
     * Classifies log and leaf materials from their {@link Material} names; stripped variants are skipped.
     */
    private void setupMaterials() {
        // The tests use substring matches, so any material name containing LOG or WOOD qualifies.
        // The STRIPPED check runs first, so stripped variants never start or join a chain.
        for (Material m : Material.values()) {
            String n = m.name();
            if (n.contains("STRIPPED")) {
                continue;
            }
            if (n.contains("LOG") || n.contains("WOOD") || n.endsWith("_HYPHAE") || n.equals("MANGROVE_ROOTS")) {
                logs.add(m);
            }
            // Names ending in _STEM count as logs, except names containing PUMPKIN or MELON.
            if (n.endsWith("_STEM") && !n.contains("PUMPKIN") && !n.contains("MELON")) {
                logs.add(m);
            }
            if (n.contains("LEAVES") || n.equals("AZALEA") || n.equals("FLOWERING_AZALEA")) {
                leaves.add(m);
            }
        }
    }

    private boolean isLog(Material type) {
        return logs.contains(type);
    }

    private boolean isLeaf(Material type) {
        return leaves.contains(type);
    }

    /**
     * ignoreCancelled skips breaks that an earlier listener already cancelled. Config is read on
     * every event, so a config reload takes effect on the next break.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLogBreak(BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("timber.enabled", true)) {
            return;
        }
        // Synthetic events fired from isBreakAllowed arrive here with the flag true and stop at
        // this point.
        if (Boolean.TRUE.equals(IN_TIMBER_CHAIN.get())) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        if (plugin.getConfig().getBoolean("timber.require-sneak", true) && !player.isSneaking()) {
            return;
        }
        if (!plugin.getConfig().getBoolean("timber.allow-in-creative", true)
                && player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        Block startBlock = event.getBlock();
        Material broken = startBlock.getType();
        if (!isLog(broken)) {
            return;
        }
        // A BAMBOO start block only proceeds when timber.include-bamboo is true; it defaults to
        // false.
        if (broken == Material.BAMBOO && !plugin.getConfig().getBoolean("timber.include-bamboo", false)) {
            return;
        }

        // finally clears the flag even if runTimber throws; otherwise later real breaks on this
        // thread would be ignored. remove() restores the initial false.
        IN_TIMBER_CHAIN.set(true);
        try {
            runTimber(player, startBlock);
        } finally {
            IN_TIMBER_CHAIN.remove();
        }
    }

    /**
     * A non-positive bound disables that axis, and both non-positive means unbounded. Vertically
     * the rule is |dy| <= vert; horizontally it is the larger of |dx| and |dz|. Example: origin
     * (0,64,0), hor 12, vert 36. Block (5,70,-12) gives dy 6 and max(5,12) = 12, so true; at z =
     * -13 it is false.
     */
    private boolean withinRadius(Block b, Block origin, int hor, int vert) {
        if (hor <= 0 && vert <= 0) {
            return true;
        }
        if (vert > 0 && Math.abs(b.getY() - origin.getY()) > vert) {
            return false;
        }
        if (hor <= 0) {
            return true;
        }
        int dx = Math.abs(b.getX() - origin.getX());
        int dz = Math.abs(b.getZ() - origin.getZ());
        return Math.max(dx, dz) <= hor;
    }

    private void runTimber(Player player, Block startBlock) {
        // Radii are not clamped, so zero or negative lifts that bound. maxLogs stays at least 1 so
        // the start block counts. maxLeaves of 0 turns leaf collection off.
        int maxHor = plugin.getConfig().getInt("timber.max-horizontal-radius", 12);
        int maxVert = plugin.getConfig().getInt("timber.max-vertical-radius", 36);
        int maxLogs = Math.max(1, plugin.getConfig().getInt("timber.max-logs", 120));
        int maxLeaves = Math.max(0, plugin.getConfig().getInt("timber.max-leaves", 220));
        boolean logsOnly = plugin.getConfig().getBoolean("timber.logs-only-connectivity", true);
        int maxLegacy = Math.max(1, plugin.getConfig().getInt("timber.max-blocks-legacy", 400));

        // Captured once, so every connected block is broken with the same ItemStack reference.
        ItemStack tool = player.getInventory().getItemInMainHand();

        if (logsOnly) {
            Set<Block> logBlocks = collectConnectedLogs(startBlock, maxLogs, maxHor, maxVert);
            Set<Block> leafBlocks = collectLeavesAttachedToLogs(logBlocks, maxLeaves, maxHor, maxVert, startBlock);
            for (Block b : logBlocks) {
                // The start block is skipped because the original event breaks it. Types are
                // re-read because earlier breaks in this loop can change blocks collected before.
                if (b.equals(startBlock) || !isLog(b.getType())) {
                    continue;
                }
                breakTimberBlock(player, tool, b);
            }
            // Leaves are handled only after every log has been processed.
            for (Block b : leafBlocks) {
                if (!isLeaf(b.getType())) {
                    continue;
                }
                breakTimberBlock(player, tool, b);
            }
        } else {
            Set<Block> all = collectLegacyLogAndLeaves(startBlock, maxLegacy, maxHor, maxVert);
            for (Block b : all) {
                if (b.equals(startBlock)) {
                    continue;
                }
                Material t = b.getType();
                if (!isLog(t) && !isLeaf(t)) {
                    continue;
                }
                breakTimberBlock(player, tool, b);
            }
        }
    }

    /**
     * The event fires through the whole plugin manager, so any listener can veto the break. Its
     * re-entry into onLogBreak is stopped by IN_TIMBER_CHAIN.
     */
    private boolean isBreakAllowed(Player player, Block block) {
        BlockBreakEvent check = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(check);
        return !check.isCancelled();
    }

    private void breakTimberBlock(Player player, ItemStack tool, Block block) {
        if (!isBreakAllowed(player, block)) {
            return;
        }
        // Auto-pickup is used only when the config allows it, the player is not in creative, a
        // manager exists and it is enabled for this player. Otherwise breakNaturally drops items
        // at the block.
        boolean useD2i = plugin.getConfig().getBoolean("timber.apply-d2i-to-connected-blocks", true)
                && player.getGameMode() != GameMode.CREATIVE
                && autoPickupManager != null
                && autoPickupManager.isEnabled(player);
        if (useD2i) {
            autoPickupManager.harvestBlockToInventory(player, block, tool);
        } else {
            block.breakNaturally(tool);
        }
    }

    /**
     * maxLogs is checked only before each block's neighbours are scanned, so one pass can add up
     * to 26 more. The set can therefore end up to 25 above maxLogs. With maxLogs 1 the loop never
     * runs and only the start is returned.
     */
    private Set<Block> collectConnectedLogs(Block start, int maxLogs, int maxHor, int maxVert) {
        Set<Block> out = new HashSet<>();
        Queue<Block> q = new ArrayDeque<>();
        out.add(start);
        q.add(start);
        while (!q.isEmpty() && out.size() < maxLogs) {
            Block cur = q.poll();
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        Block rel = cur.getRelative(x, y, z);
                        if (out.contains(rel)) {
                            continue;
                        }
                        if (!withinRadius(rel, start, maxHor, maxVert)) {
                            continue;
                        }
                        Material t = rel.getType();
                        if (isLog(t) && (t != Material.BAMBOO || plugin.getConfig().getBoolean("timber.include-bamboo", false))) {
                            out.add(rel);
                            q.add(rel);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Phase one seeds every leaf touching any collected log, with no cap. Phase two expands
     * through leaf-to-leaf contact and returns as soon as maxLeaves is reached. If the seeds
     * already meet the cap, phase two never runs. Blocks in logBlocks are excluded, and the radius
     * is measured from the broken block.
     */
    private Set<Block> collectLeavesAttachedToLogs(Set<Block> logBlocks, int maxLeaves, int maxHor, int maxVert, Block origin) {
        Set<Block> out = new HashSet<>();
        if (maxLeaves <= 0) {
            return out;
        }
        Queue<Block> q = new ArrayDeque<>();
        for (Block log : logBlocks) {
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        Block rel = log.getRelative(x, y, z);
                        if (logBlocks.contains(rel) || out.contains(rel)) {
                            continue;
                        }
                        if (!withinRadius(rel, origin, maxHor, maxVert)) {
                            continue;
                        }
                        if (isLeaf(rel.getType())) {
                            out.add(rel);
                            q.add(rel);
                        }
                    }
                }
            }
        }
        while (!q.isEmpty() && out.size() < maxLeaves) {
            Block cur = q.poll();
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        Block rel = cur.getRelative(x, y, z);
                        if (logBlocks.contains(rel) || out.contains(rel)) {
                            continue;
                        }
                        if (!withinRadius(rel, origin, maxHor, maxVert)) {
                            continue;
                        }
                        if (isLeaf(rel.getType())) {
                            out.add(rel);
                            if (out.size() >= maxLeaves) {
                                return out;
                            }
                            q.add(rel);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Legacy BFS: flood-fills logs and leaves together from the broken block. */
    private Set<Block> collectLegacyLogAndLeaves(Block start, int maxBlocks, int maxHor, int maxVert) {
        // count tracks dequeued blocks, not collected ones, so neighbours added in the final pass
        // are still returned. Example: with maxBlocks 1, the start is dequeued, count becomes 1,
        // its log and leaf neighbours join visited, and the loop ends.
        Set<Block> visited = new HashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);
        int count = 0;
        while (!queue.isEmpty() && count < maxBlocks) {
            Block current = queue.poll();
            count++;
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        Block relative = current.getRelative(x, y, z);
                        if (visited.contains(relative)) {
                            continue;
                        }
                        if (!withinRadius(relative, start, maxHor, maxVert)) {
                            continue;
                        }
                        Material type = relative.getType();
                        // Bamboo is filtered before classification, so it never joins or links the
                        // fill unless opted in.
                        if (type == Material.BAMBOO && !plugin.getConfig().getBoolean("timber.include-bamboo", false)) {
                            continue;
                        }
                        if (isLog(type) || isLeaf(type)) {
                            visited.add(relative);
                            queue.add(relative);
                        }
                    }
                }
            }
        }
        return visited;
    }
}
