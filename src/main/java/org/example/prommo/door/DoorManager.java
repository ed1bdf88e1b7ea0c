/*
 * Closes wooden doors automatically a configurable time after a player opens them, and makes an
 * adjacent door of the same material open and close along with the clicked one. The interact
 * listener records open times in openDoors. A timer that runs every 10 ticks scans that map: it
 * drops blocks that became air or were already closed, and closes the ones that have passed the
 * delay. Config is read at construction and again by reloadConfig. shutdown stops the timer.
 */
package org.example.prommo.door;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class DoorManager extends AbstractPrommoManager implements Listener {

    /**
     * Maps each door block to the wall-clock time, in ms, when it was opened through the listener.
     */
    private final ConcurrentMap<Block, Long> openDoors = new ConcurrentHashMap<>();
    private BukkitTask closeTask;
    /**
     * The delay is in ticks and is compared against milliseconds as ticks × 50. The default of 200
     * ticks is 10 000 ms.
     */
    private long autoCloseTicks;
    /**
     * When this is false, clicks are ignored and the timer skips its scan, but existing entries
     * stay in the map.
     */
    private boolean enabled;

    // Door materials handled by auto-close
    private static final Set<Material> DOOR_MATERIALS = Set.of(
        Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.BIRCH_DOOR, Material.JUNGLE_DOOR,
        Material.ACACIA_DOOR, Material.DARK_OAK_DOOR, Material.CRIMSON_DOOR, Material.WARPED_DOOR,
        Material.IRON_DOOR, Material.MANGROVE_DOOR, Material.BAMBOO_DOOR, Material.CHERRY_DOOR
    );

    public DoorManager(ProMMOPlugin plugin) {
        super(plugin);
        loadConfig();
        startAutoCloseTask();
    }

    private void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("doors.auto_close.enabled", true);
        this.autoCloseTicks = plugin.getConfig().getLong("doors.auto_close.delay_ticks", 200L);
    }

    public void reloadConfig() {
        // Only the values are re-read. The timer keeps running and uses the new delay on its next
        // scan.
        loadConfig();
    }

    private void startAutoCloseTask() {
        // Because of the 10-tick period, a door can close up to about 10 ticks after its delay has
        // passed.
        closeTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!enabled) return;
            long now = System.currentTimeMillis();
            openDoors.entrySet().removeIf(entry -> {
                Block block = entry.getKey();
                if (block.getType() == Material.AIR) return true;
                BlockData data = block.getBlockData();
                if (data instanceof Openable openable) {
                    // A door that was closed by other means is dropped from the map, so nothing
                    // happens to it later.
                    if (!openable.isOpen()) return true;
                    if (now - entry.getValue() >= autoCloseTicks * 50) {
                        closeDoorAndPartner(block, openable);
                        return true;
                    }
                }
                return false;
            });
        }, 10L, 10L);
    }

    private void closeDoorAndPartner(Block door, Openable openable) {
        openable.setOpen(false);
        // The changed data must be written back with setBlockData before the world shows the door
        // as closed.
        door.setBlockData(openable);
        // Check for counterpart (double doors)
        Block counterpart = findDoubleDoorPartner(door, door.getType());
        // The partner is closed whether or not it has its own map entry; if it does, the next scan
        // drops that entry because the door is now closed.
        if (counterpart != null) {
            BlockData counterpartData = counterpart.getBlockData();
            if (counterpartData instanceof Openable counterpartOpenable) {
                counterpartOpenable.setOpen(false);
                counterpart.setBlockData(counterpartOpenable);
            }
        }
    }

    /**
     * At MONITOR priority with ignoreCancelled, this handler only runs for interactions that no
     * other handler cancelled. The door's state is read before the click toggles it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!enabled) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Sneak-clicks while holding an item in either hand are ignored; sneak-clicks with both
        // hands empty are still handled.
        if (event.getPlayer().isSneaking()
                && (!event.getPlayer().getInventory().getItemInMainHand().getType().isAir()
                || !event.getPlayer().getInventory().getItemInOffHand().getType().isAir())) return;
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;
        Material type = clickedBlock.getType();
        if (!DOOR_MATERIALS.contains(type)) return;
        // Iron doors are in the set but are skipped here, so they are never tracked or paired.
        if (type == Material.IRON_DOOR) return;
        BlockData data = clickedBlock.getBlockData();
        if (!(data instanceof Openable openable)) return;
        boolean isOpen = openable.isOpen();
        // Find counterpart if it's a double door
        Block counterpart = findDoubleDoorPartner(clickedBlock, type);
        if (!isOpen) {
            // Open: open both sides if double door
            if (counterpart != null) {
                BlockData counterpartData = counterpart.getBlockData();
                if (counterpartData instanceof Openable counterpartOpenable) {
                    counterpartOpenable.setOpen(true);
                    counterpart.setBlockData(counterpartOpenable);
                    // The partner gets its own timestamp, so each side closes on its own timer.
                    openDoors.put(counterpart, System.currentTimeMillis());
                }
            }
            // Only the clicked door's timestamp is recorded here; this handler does not change its
            // open state.
            openDoors.put(clickedBlock, System.currentTimeMillis());
        } else {
            // Close: close both sides and remove from auto-close list
            if (counterpart != null) {
                BlockData counterpartData = counterpart.getBlockData();
                if (counterpartData instanceof Openable counterpartOpenable) {
                    counterpartOpenable.setOpen(false);
                    counterpart.setBlockData(counterpartOpenable);
                    openDoors.remove(counterpart);
                }
            }
            openDoors.remove(clickedBlock);
        }
    }

    /**
     * Example: a door facing NORTH has EAST and WEST checked, in that order, and the first
     * neighbour of the same material that is Openable is returned. Hinge side and door half are
     * not compared.
     */
    private Block findDoubleDoorPartner(Block door, Material material) {
        // Check the two sides perpendicular to the door's facing for the same door material
        BlockFace[] faces = { BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST };
        BlockFace facing = getDoorFacing(door);
        for (BlockFace face : faces) {
            if (face == facing || face == facing.getOppositeFace()) continue;
            Block adjacent = door.getRelative(face);
            if (adjacent.getType() == material) {
                BlockData adjData = adjacent.getBlockData();
                if (adjData instanceof Openable) {
                    return adjacent;
                }
            }
        }
        return null;
    }

    private BlockFace getDoorFacing(Block door) {
        BlockData data = door.getBlockData();
        if (data instanceof Directional directional) {
            return directional.getFacing();
        }
        // A door whose data is not Directional falls back to NORTH, which means EAST and WEST are
        // checked.
        return BlockFace.NORTH;
    }

    public void shutdown() {
        // Only the timer is cancelled; tracked doors stay in the map and are not closed.
        if (closeTask != null) closeTask.cancel();
    }
}
