package org.example.prommo.world;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

/**
 * Restores a character's RPG stats after respawn: race, class and skill attributes are applied
 * again and the player starts at full health of that maximum. Where the player respawns is left to
 * {@link PrommoWorldSpawnListener}, food and thirst to the survival manager.
 */
public final class RespawnRecoveryListener extends AbstractPluginBound implements Listener {

    public RespawnRecoveryListener(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Runs one tick later, once the respawn has finished and the player is back in the world. A
     * respawned player comes back with the default health, so a larger RPG maximum would
     * otherwise stay partly empty.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // The task holds the Player, not the event, and that player can log out during the
        // one-tick wait, so it checks isOnline first.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            // Characters still in creation have no race or class to apply.
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            if (!profile.isInitialized()) {
                return;
            }
            // Attributes are applied before max health is read, so the health set below is the RPG
            // maximum and not the default one.
            plugin.getCombatManager().applyAttributes(player, profile);
            plugin.getMythicIntegrationManager().syncStats(player, profile);
            AttributeInstance maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // getAttribute can return null; the player then keeps whatever health the respawn
            // gave.
            if (maxHealth != null) {
                player.setHealth(maxHealth.getValue());
            }
        }, 1L);
    }
}
