/*
 * Picks the respawn location in two stages. If era worlds are enabled and the player's profile is
 * initialized, the era manager's spawn for the player's gameplay era is used. Otherwise, unless
 * the override is turned off, the ProMMO world spawn for the player's current world is used.
 */
package org.example.prommo.world;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.commands.MiscCommandHandler;
import org.example.prommo.model.PlayerProfile;

/**
 * Redirects respawns to the player's era spawn, or else to the ProMMO world spawn from
 * {@link org.example.prommo.commands.MiscCommandHandler#resolvePrommoWorldSpawn}.
 */
public final class PrommoWorldSpawnListener extends AbstractPluginBound implements Listener {

    public PrommoWorldSpawnListener(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so this location replaces theirs.
     * ignoreCancelled skips cancelled events.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        if (plugin.getConfig().getBoolean("era_worlds.enabled", true)
                && plugin.getConfig().getBoolean("era_worlds.teleport_on_respawn", true)
                && plugin.getEraWorldManager() != null) {
            // loadOrCreate returns a profile even for new players. Only initialized profiles get
            // an era spawn.
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(event.getPlayer().getUniqueId());
            if (profile.isInitialized()) {
                Location eraTarget = plugin.getEraWorldManager()
                        .resolveSpawn(profile.getGameplayEra(), event.getRespawnLocation());
                // A null era target falls through to the world-spawn override instead of
                // returning.
                if (eraTarget != null) {
                    event.setRespawnLocation(eraTarget);
                    return;
                }
            }
        }
        if (!plugin.getConfig().getBoolean("world-spawn.override-respawn", true)) {
            return;
        }
        // A null target leaves whatever respawn location earlier handlers set.
        Location target = MiscCommandHandler.resolvePrommoWorldSpawn(plugin, event.getPlayer().getWorld(), null);
        if (target != null) {
            event.setRespawnLocation(target);
        }
    }
}
