/*
 * Builds the core services into the shared PluginRuntime in a fixed order. Later constructors
 * receive earlier results: r.shopManager goes to ShopGUI and ServerShopAdminGUI, and r.storage,
 * which must already be set before apply runs, goes to ProfileService. DataManager and the two
 * integration managers get a second setup call right after they are built.
 */
package org.example.prommo.bootstrap;

import org.example.prommo.PluginRuntime;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.guild.GuildManager;
import org.example.prommo.integration.MMOItemsIntegrationManager;
import org.example.prommo.integration.MythicIntegrationManager;
import org.example.prommo.item.CustomItemManager;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.model.DataManager;
import org.example.prommo.quest.QuestManager;
import org.example.prommo.quest.VillageNPCManager;
import org.example.prommo.service.LevelManager;
import org.example.prommo.service.ProfileService;
import org.example.prommo.shop.ChestShopGUI;
import org.example.prommo.shop.ChestShopManager;
import org.example.prommo.shop.ServerShopAdminGUI;
import org.example.prommo.shop.ShopGUI;
import org.example.prommo.shop.ShopHubGUI;
import org.example.prommo.shop.ShopManager;
import org.example.prommo.skill.SkillManager;
import org.example.prommo.stamina.StaminaManager;
import org.example.prommo.survival.InvasionManager;
import org.example.prommo.survival.SurvivalManager;
import org.example.prommo.world.EraWorldManager;

/**
 * Locale, persistence, shops, stamina, Mythic-Brücken.
 */
public final class CoreGameServicesBootstrap {

    private CoreGameServicesBootstrap() {
    }

    public static void apply(ProMMOPlugin p) {
        PluginRuntime r = p.getPluginRuntime();
        // ExtendedRpgSystemsBootstrap later passes r.localeManager to SelectionGUI, so this apply
        // must run before that one.
        r.localeManager = new LocaleManager(p);
        r.dataManager = new DataManager(p);
        // loadAll runs before the managers below are built, so any of them that reads DataManager
        // while being built sees loaded data.
        r.dataManager.loadAll();
        r.skillManager = new SkillManager(p);
        // r.profileService is also handed to SelectionGUI in ExtendedRpgSystemsBootstrap.
        r.profileService = new ProfileService(p, r.storage);
        r.levelManager = new LevelManager(p);
        r.questManager = new QuestManager(p);
        r.guildManager = new GuildManager(p);
        r.villageNPCManager = new VillageNPCManager(p);
        r.eraWorldManager = new EraWorldManager(p);
        r.survivalManager = new SurvivalManager(p);
        r.invasionManager = new InvasionManager(p);
        r.mythicIntegrationManager = new MythicIntegrationManager(p);
        // init is called only after the field is assigned, so anything reached from init that
        // reads r.mythicIntegrationManager sees the new instance.
        r.mythicIntegrationManager.init();
        r.mmoItemsIntegrationManager = new MMOItemsIntegrationManager(p);
        r.mmoItemsIntegrationManager.init();
        r.customItemManager = new CustomItemManager(p);
        r.shopManager = new ShopManager(p);
        r.shopGUI = new ShopGUI(p, r.shopManager);
        r.shopHubGUI = new ShopHubGUI(p);
        r.serverShopAdminGUI = new ServerShopAdminGUI(p, r.shopManager);
        r.chestShopManager = new ChestShopManager(p);
        r.chestShopGUI = new ChestShopGUI(p);
        r.staminaManager = new StaminaManager(p);
    }
}
