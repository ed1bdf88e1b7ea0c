/*
 * Handles joins for accounts without the character system: each join starts an async profile
 * preload and, one tick later, an arena snapshot restore, whatever the mode. With
 * characterSystem.enabled false, an initialized profile is teleported to its era world, and an
 * uninitialized one gets era selection opened after a delay and again at a retry delay. At LOWEST
 * priority it runs before normal-priority join handlers such as CharacterSystemListener.onJoin.
 */
package org.example.prommo;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.PlayerProfile;

public class JoinListener implements Listener {

    private final ProMMOPlugin plugin;
    /**
     * Entries are only added, never removed, so the welcome message goes out once per UUID for as
     * long as this listener exists.
     */
    private final Set<UUID> firstJoinWelcomeDone = ConcurrentHashMap.newKeySet();

    public JoinListener(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Any of the three selection menus counts as open, so a scheduled attempt does not reopen era
     * selection mid-setup.
     */
    private boolean isRaceOrClassGuiOpen(Player p) {
        Inventory top = p.getOpenInventory().getTopInventory();
        return PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.ERA_SELECT)
                || PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.RACE_SELECT)
                || PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.CLASS_SELECT);
    }

    /**
     * Öffnet die Epochen-Auswahl, wenn das Profil noch nicht initialisiert ist.
     */
    private void tryOpenRaceSelection(Player p) {
        // Called up to twice per join; every call re-checks online status, config, profile state
        // and open menus, so the retry does nothing once setup is finished or a selection menu is
        // showing.
        if (!p.isOnline()) {
            return;
        }
        if (!plugin.getConfig().getBoolean("firstJoin.requireRaceAndClass", true)) {
            return;
        }
        PlayerProfile pr = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        if (pr.isInitialized()) {
            return;
        }
        if (isRaceOrClassGuiOpen(p)) {
            return;
        }
        // add returns true only for the first call per UUID, so repeated attempts reopen the menu
        // without repeating the message.
        if (firstJoinWelcomeDone.add(p.getUniqueId())) {
            p.sendMessage(plugin.getLocaleManager().get(p, "first_join_select"));
        }
        plugin.getSelectionGUI().openEra(p);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        plugin.getProfileService().preloadProfileAsync(p.getUniqueId());
        Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.getArenaManager().tryRestorePendingSnapshot(p), 1L);
        // With the character system on, CharacterSystemListener takes over the rest of join
        // handling.
        if (plugin.getConfig().getBoolean("characterSystem.enabled", true)) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        if (profile.isInitialized()) {
            if (plugin.getConfig().getBoolean("era_worlds.teleport_on_join", true)
                    && plugin.getEraWorldManager() != null) {
                Bukkit.getScheduler().runTaskLater(plugin, () ->
                        plugin.getEraWorldManager().teleportToEraWorld(p, profile, "legacy-join"), 1L);
            }
            return;
        }
        if (!plugin.getConfig().getBoolean("firstJoin.requireRaceAndClass", true)) {
            return;
        }
        // At least one tick: a configured 0 or a negative value becomes 1.
        long delay = Math.max(1L, plugin.getConfig().getLong("firstJoin.openDelayTicks", 15L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> tryOpenRaceSelection(p), delay);
        // Counted from the join, not from the first attempt, and a value of 0 or below disables
        // the retry; with the defaults the attempts run at ticks 15 and 45.
        long retry = plugin.getConfig().getLong("firstJoin.retryOpenDelayTicks", 45L);
        if (retry > 0) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> tryOpenRaceSelection(p), retry);
        }
    }

}
