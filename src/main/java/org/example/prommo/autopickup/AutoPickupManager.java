/*
 * Moves item drops straight into a player's inventory for players who switched the feature on with
 * toggle. Block breaks and mob kills arrive as Bukkit events, and harvestBlockToInventory lets
 * other code break a block and hand over its drops directly. All three paths skip creative-mode
 * players and players not in enabledPlayers, put the stacks into the inventory, and drop whatever
 * does not fit at the block or entity location.
 */
package org.example.prommo.autopickup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.item.WaterBottleStackListener;
import org.example.prommo.profession.TimberManager;
import org.example.prommo.profession.VeinMinerManager;

public class AutoPickupManager extends AbstractPrommoManager implements Listener {

    /**
     * A player has auto pickup on exactly when their UUID is in this set, and only toggle changes
     * it.
     */
    private final Set<UUID> enabledPlayers = new HashSet<>();

    public AutoPickupManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Flips the player's membership and returns the new state, so two calls in a row return true
     * and then false.
     */
    public boolean toggle(Player p) {
        UUID id = p.getUniqueId();
        if (enabledPlayers.contains(id)) {
            enabledPlayers.remove(id);
            return false; // turned OFF
        } else {
            enabledPlayers.add(id);
            return true;  // turned ON
        }
    }

    public boolean isEnabled(Player p) {
        return enabledPlayers.contains(p.getUniqueId());
    }

    /**
     * Breaks the block and puts its drops into the player's inventory (d2i), if enabled for the player.
     */
    public void harvestBlockToInventory(Player player, Block block, ItemStack tool) {
        if (player == null || player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        if (!isEnabled(player)) {
            return;
        }
        // When the tool is null, the item in the main hand is used, so callers may pass null when
        // no special tool applies.
        ItemStack t = tool != null ? tool : player.getInventory().getItemInMainHand();
        // Drops and location are read before the block becomes air, because an air block yields no
        // drops.
        Collection<ItemStack> drops = block.getDrops(t, player);
        Location overflowLoc = block.getLocation();
        block.setType(Material.AIR, true);
        giveDropsToInventory(player, overflowLoc, drops);
    }

    /**
     * Skips null, air and non-positive stacks and drops any leftover at overflowLoc. For example,
     * 64 cobblestone added to an inventory with room for 20 comes back from addItem as a 44-item
     * overflow, and those 44 land at the block.
     */
    private void giveDropsToInventory(Player player, Location overflowLoc, Collection<ItemStack> drops) {
        if (drops == null || drops.isEmpty()) {
            return;
        }
        for (ItemStack stack : drops) {
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
                continue;
            }
            stack = WaterBottleStackListener.applyWaterBottleMaxStack(plugin, stack);
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
            for (ItemStack of : overflow.values()) {
                if (of != null && of.getType() != Material.AIR && of.getAmount() > 0) {
                    player.getWorld().dropItemNaturally(overflowLoc, of);
                }
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled runs after the protection handlers, so drops are taken only for
     * blocks that really break.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        if (p == null || p.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        if (!isEnabled(p)) {
            return;
        }
        // The check events of a timber or vein chain: the chain itself gives those drops.
        if (TimberManager.IN_TIMBER_CHAIN.get() || VeinMinerManager.IN_VEIN_CHAIN.get()) {
            return;
        }

        // Cancel default drops
        event.setDropItems(false);

        // Drops are worked out again from the main-hand item, because vanilla drops were switched
        // off just above. If nothing drops, the block breaks without items.
        Collection<ItemStack> drops = event.getBlock().getDrops(p.getInventory().getItemInMainHand(), p);
        if (drops == null || drops.isEmpty()) {
            return;
        }
        giveDropsToInventory(p, event.getBlock().getLocation(), drops);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // If there is no player killer, or the killer is in creative mode or has auto pickup off,
        // the method returns before the drop list is touched, so vanilla drops stay as they are.
        Player killer = event.getEntity().getKiller();
        if (killer == null || killer.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        if (!isEnabled(killer)) {
            return;
        }

        if (event.getDrops().isEmpty()) {
            return;
        }
        // Leftovers are gathered here and the drop list is not changed while the loop is still
        // iterating it.
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack drop : event.getDrops()) {
            if (drop == null || drop.getType() == Material.AIR || drop.getAmount() <= 0) {
                continue;
            }
            drop = WaterBottleStackListener.applyWaterBottleMaxStack(plugin, drop);
            HashMap<Integer, ItemStack> overflow = killer.getInventory().addItem(drop);
            if (!overflow.isEmpty()) {
                remaining.addAll(overflow.values());
            }
        }
        // Clearing the event's list stops vanilla from dropping stacks that are now in the
        // killer's inventory. Skipped null or air entries are cleared too, and only the leftovers
        // are dropped at the entity's location.
        event.getDrops().clear();
        for (ItemStack rest : remaining) {
            if (rest != null && rest.getType() != Material.AIR && rest.getAmount() > 0) {
                event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), rest);
            }
        }
    }
}
