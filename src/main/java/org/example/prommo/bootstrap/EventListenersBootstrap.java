/*
 * Registers the runtime's listener objects with Bukkit and starts a repeating task for water
 * bottle stacking. Most listeners are read from PluginRuntime fields, so the core, extended and
 * gameplay bootstraps must have assigned them first. A few listeners, such as JoinListener and
 * ReactorListener, are created here and held only by Bukkit. The repeating task uses the same
 * WaterBottleStackListener instance that is registered for events.
 */
package org.example.prommo.bootstrap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.example.prommo.JoinListener;
import org.example.prommo.PluginRuntime;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.city.CityIndustryListener;
import org.example.prommo.gui.MainGUIClickListener;
import org.example.prommo.item.CustomItemUseListener;
import org.example.prommo.item.ProMMOWorkbenchBlockListener;
import org.example.prommo.item.WaterBottleStackListener;
import org.example.prommo.reactor.ReactorListener;
import org.example.prommo.world.PrommoWorldSpawnListener;
import org.example.prommo.world.RespawnRecoveryListener;

/**
 * Meldet alle Bukkit-Listener an (nach Core-, Extended- und Gameplay-Bootstrapping).
 */
public final class EventListenersBootstrap {

    private EventListenersBootstrap() {
    }

    public static void apply(ProMMOPlugin p) {
        PluginRuntime r = p.getPluginRuntime();
        PluginManager pm = p.getServer().getPluginManager();
        pm.registerEvents(r.selectionGUI, p);
        pm.registerEvents(r.characterSystemListener, p);
        // r.mainGUI is wrapped in a MainGUIClickListener instead of being registered directly, so
        // it must exist before this line.
        pm.registerEvents(new MainGUIClickListener(p, r.mainGUI), p);
        pm.registerEvents(r.adminGUI, p);
        pm.registerEvents(r.talentManager, p);
        pm.registerEvents(r.arenaManager, p);
        pm.registerEvents(r.bossManager, p);
        pm.registerEvents(r.shopGUI, p);
        pm.registerEvents(r.shopHubGUI, p);
        pm.registerEvents(r.serverShopAdminGUI, p);
        pm.registerEvents(r.chestShopManager, p);
        pm.registerEvents(r.chestShopGUI, p);
        pm.registerEvents(r.auctionGUI, p);
        pm.registerEvents(r.bankManager, p);
        pm.registerEvents(r.achievementManager, p);
        pm.registerEvents(r.titleManager, p);
        pm.registerEvents(r.bountyManager, p);
        pm.registerEvents(r.territoryManager, p);
        pm.registerEvents(r.cosmeticManager, p);
        pm.registerEvents(r.seasonManager, p);
        pm.registerEvents(r.socketManager, p);
        pm.registerEvents(r.magicManager, p);
        pm.registerEvents(r.magicGUI, p);
        pm.registerEvents(r.customMobManager, p);
        // This is the same instance that TimberManager and VeinMinerManager received. Since
        // enabledPlayers belongs to each instance, all of them see the same toggle state.
        pm.registerEvents(r.autoPickupManager, p);
        pm.registerEvents(r.tradeManager, p);
        pm.registerEvents(r.petManager, p);
        pm.registerEvents(r.mountManager, p);
        pm.registerEvents(new JoinListener(p), p);
        // Unlike the other listeners built here, this one is also stored in
        // r.proMMOWorkbenchBlockListener, where it can be reached through the runtime.
        r.proMMOWorkbenchBlockListener = new ProMMOWorkbenchBlockListener(p);
        pm.registerEvents(r.proMMOWorkbenchBlockListener, p);
        pm.registerEvents(r.combatManager, p);
        pm.registerEvents(r.effectManager, p);
        pm.registerEvents(r.professionManager, p);
        pm.registerEvents(r.requirementManager, p);
        pm.registerEvents(r.timberManager, p);
        pm.registerEvents(r.worldRegrowthManager, p);
        pm.registerEvents(r.displayManager, p);
        pm.registerEvents(r.doorManager, p);
        pm.registerEvents(r.blockProtectionManager, p);
        pm.registerEvents(r.veinMinerManager, p);
        pm.registerEvents(new ReactorListener(p), p);
        pm.registerEvents(new CityIndustryListener(p), p);
        pm.registerEvents(r.questManager, p);
        pm.registerEvents(r.guildManager, p);
        pm.registerEvents(r.villageNPCManager, p);
        pm.registerEvents(r.survivalManager, p);
        pm.registerEvents(new CustomItemUseListener(p), p);
        pm.registerEvents(r.staminaManager, p);
        pm.registerEvents(r.craftingGUI, p);
        pm.registerEvents(new PrommoWorldSpawnListener(p), p);
        pm.registerEvents(new RespawnRecoveryListener(p), p);

        WaterBottleStackListener waterBottleStackListener = new WaterBottleStackListener(p);
        pm.registerEvents(waterBottleStackListener, p);

        // Periodically rescans online players' inventories for water bottle stacking
        p.getServer().getScheduler().runTaskTimer(p, () -> {
            // The config flag is read on every run and defaults to true when the key is absent, so
            // turning it off stops the scanning without cancelling the task.
            if (!p.getConfig().getBoolean("items.stackable_water_bottles", true)) {
                return;
            }
            for (Player player : p.getServer().getOnlinePlayers()) {
                waterBottleStackListener.scanPlayer(player);
            }
        }, 1L, 40L);
    }
}
