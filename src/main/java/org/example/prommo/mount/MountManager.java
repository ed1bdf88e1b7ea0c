/*
 * Tracks which mount entity types each player has unlocked and selected, stores them in the
 * plugin's storage, and spawns the chosen creature under the player on request. Unlocks and
 * selections are loaded once in the constructor. After that, each call changes memory first and
 * then writes through to storage; a storage failure is only logged, and the in-memory change
 * stays. The three maps are keyed by player UUID and shared by all methods. activeMountEntities
 * holds at most one live mount id per player: summonMount sets it, and despawnMount and the quit
 * handler clear it.
 */
package org.example.prommo.mount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class MountManager extends AbstractPrommoManager implements Listener {
    /**
     * Players with no recognized unlock names have no entry here; summonMount creates one on
     * demand.
     */
    private final Map<UUID, Set<EntityType>> unlockedMounts = new HashMap<>();
    private final Map<UUID, EntityType> selectedMount = new HashMap<>();
    private final Map<UUID, UUID> activeMountEntities = new HashMap<>();

    public MountManager(ProMMOPlugin plugin) {
        super(plugin);
        try {
            for (Map.Entry<UUID, Set<String>> e : plugin.getStorage().loadMountUnlockNames().entrySet()) {
                Set<EntityType> s = new HashSet<>();
                for (String n : e.getValue()) {
                    // Stored names that no longer match an EntityType are skipped, so a player
                    // whose names all fail gets no entry at all.
                    try { s.add(EntityType.valueOf(n)); } catch (IllegalArgumentException ignored) {}
                }
                if (!s.isEmpty()) unlockedMounts.put(e.getKey(), s);
            }
            for (Map.Entry<UUID, String> e : plugin.getStorage().loadMountSelectedTypes().entrySet()) {
                try { selectedMount.put(e.getKey(), EntityType.valueOf(e.getValue())); } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load mount data: " + e.getMessage());
        }
    }

    /**
     * Unlocking also makes the new type the selected one, both in memory and in storage.
     */
    public void unlockMount(Player p, EntityType type) {
        unlockedMounts.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>()).add(type);
        selectedMount.put(p.getUniqueId(), type);
        try {
            plugin.getStorage().addMountUnlock(p.getUniqueId(), type.name());
            plugin.getStorage().saveMountSelected(p.getUniqueId(), type.name());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save mount unlock: " + e.getMessage());
        }
    }

    public void setActiveMountType(Player p, EntityType type) {
        Set<EntityType> set = unlockedMounts.get(p.getUniqueId());
        // A request for a type the player has not unlocked is ignored without any message.
        if (set != null && set.contains(type)) {
            selectedMount.put(p.getUniqueId(), type);
            try {
                plugin.getStorage().saveMountSelected(p.getUniqueId(), type.name());
            } catch (Exception e) {
                plugin.getLogger().severe("Could not save selected mount: " + e.getMessage());
            }
        }
    }

    public void summonMount(Player p) {
        UUID pid = p.getUniqueId();

        // A player with nothing unlocked is given HORSE as a default, which is saved as both
        // unlocked and selected.
        Set<EntityType> unlocked = unlockedMounts.computeIfAbsent(pid, k -> new HashSet<>());
        if (unlocked.isEmpty()) {
            unlocked.add(EntityType.HORSE);
            try {
                plugin.getStorage().addMountUnlock(pid, EntityType.HORSE.name());
                plugin.getStorage().saveMountSelected(pid, EntityType.HORSE.name());
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save default mount: " + e.getMessage());
            }
        }

        EntityType type = selectedMount.getOrDefault(pid, EntityType.HORSE);
        // If the selection is missing or no longer unlocked, any unlocked type is taken; HashSet
        // iteration order is unspecified, so which one is not fixed.
        if (!unlocked.contains(type)) {
            type = unlocked.iterator().next();
            selectedMount.put(pid, type);
            try {
                plugin.getStorage().saveMountSelected(pid, type.name());
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save selected mount: " + e.getMessage());
            }
        }

        // Removing the previous mount first keeps at most one tracked mount per player.
        despawnMount(p);
        Entity entity = p.getWorld().spawnEntity(p.getLocation(), type);
        // Non-persistent entities are not saved with their chunk, so the mount does not outlive a
        // chunk unload.
        entity.setPersistent(false);
        if (entity instanceof AbstractHorse horse) {
            horse.setTamed(true);
            horse.setOwner(p);
            horse.getInventory().setSaddle(new ItemStack(Material.SADDLE));
            horse.addPassenger(p);
        } else if (entity instanceof LivingEntity living) {
            // Entities that are not living are still spawned and tracked, but the player does not
            // ride them.
            living.addPassenger(p);
        }
        activeMountEntities.put(pid, entity.getUniqueId());
    }

    public void despawnMount(Player p) {
        // The id is removed before the search, so the entry is gone even when no entity in the
        // player's current world matches it.
        UUID mountId = activeMountEntities.remove(p.getUniqueId());
        if (mountId != null) {
            for (Entity e : p.getWorld().getEntities()) {
                if (e.getUniqueId().equals(mountId)) {
                    e.remove();
                    break;
                }
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        despawnMount(event.getPlayer());
    }
}
