/*
 * Forwards block breaks to the reactor manager. When a player right-clicks a sign, it shows the
 * status of one of that player's reactors whose core is near the sign. Both handlers do nothing
 * while reactor.enabled is false in the config; the setting defaults to true.
 */
package org.example.prommo.reactor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Reactor;

/**
 * Listener für Reaktor-Events
 */
public class ReactorListener implements Listener {
    private final ProMMOPlugin plugin;

    public ReactorListener(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled skips breaks that another listener already cancelled, so a block that stayed
     * in place is not reported as broken.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("reactor.enabled", true)) return;

        plugin.getReactorManager().onBlockBreak(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSignInteract(PlayerInteractEvent event) {
        if (!plugin.getConfig().getBoolean("reactor.enabled", true)) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        // Matching on the material name covers every material whose name contains SIGN, including
        // wall and hanging variants.
        if (block == null || !block.getType().name().contains("SIGN")) return;

        // Schild-Interaktion für Reaktoren
        Location click = block.getLocation();
        ReactorManager rm = plugin.getReactorManager();
        // Only reactors owned by the clicking player are checked, and the first one in range ends
        // the search.
        for (Reactor r : rm.getPlayerReactors(event.getPlayer().getUniqueId())) {
            Location core = new Location(click.getWorld(), r.getX(), r.getY(), r.getZ());
            if (!core.getWorld().equals(click.getWorld())) continue;
            // A squared distance of 16 means within 4 blocks. A sign 3 blocks east and 2 north of
            // the core gives 9 + 4 = 13, so the status is shown.
            if (core.distanceSquared(click) <= 16) { // Reaktor nahe
                rm.sendStatus(event.getPlayer(), r);
                break;
            }
        }
    }
}
