/*
 * Builds the gameplay managers, from combat to city systems, into PluginRuntime.
 * EventListenersBootstrap later registers most of them, and CommandsBootstrap hands
 * r.autoPickupManager to the d2i command. Each constructor takes the plugin, and the two chain
 * managers also take the auto pickup manager.
 */
package org.example.prommo.bootstrap;

import org.example.prommo.PluginRuntime;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.autopickup.AutoPickupManager;
import org.example.prommo.city.CityCivicManager;
import org.example.prommo.city.CityIndustryManager;
import org.example.prommo.city.CityPowerGridManager;
import org.example.prommo.combat.CombatManager18;
import org.example.prommo.crafting.CraftingGUI;
import org.example.prommo.display.DisplayManager;
import org.example.prommo.door.DoorManager;
import org.example.prommo.effects.EffectManager;
import org.example.prommo.profession.ProfessionManager;
import org.example.prommo.profession.RequirementManager;
import org.example.prommo.profession.TimberManager;
import org.example.prommo.profession.VeinMinerManager;
import org.example.prommo.protection.BlockProtectionManager;
import org.example.prommo.reactor.ReactorManager;
import org.example.prommo.trade.TradeManager;
import org.example.prommo.world.WeatherManager;
import org.example.prommo.world.WorldRegrowthManager;

/**
 * Spielmechaniken: Kampf, Crafting, Profession, Welt, Displays, Türen, Schutz …
 */
public final class GameplayManagersBootstrap {

    private GameplayManagersBootstrap() {
    }

    public static void apply(ProMMOPlugin p) {
        PluginRuntime r = p.getPluginRuntime();
        // CombatManager18 is stored in r.combatManager, the field that EventListenersBootstrap
        // registers.
        r.combatManager = new CombatManager18(p);
        r.effectManager = new EffectManager(p);
        r.professionManager = new ProfessionManager(p);
        r.requirementManager = new RequirementManager(p);
        // Built before TimberManager and VeinMinerManager because both receive this field; if it
        // came after them, they would be given null.
        r.autoPickupManager = new AutoPickupManager(p);
        // In onBlockBreak, AutoPickupManager reads TimberManager.IN_TIMBER_CHAIN and
        // VeinMinerManager.IN_VEIN_CHAIN and leaves breaks inside a chain to these managers.
        r.timberManager = new TimberManager(p, r.autoPickupManager);
        r.veinMinerManager = new VeinMinerManager(p, r.autoPickupManager);
        r.worldRegrowthManager = new WorldRegrowthManager(p);
        r.craftingGUI = new CraftingGUI(p);
        r.displayManager = new DisplayManager(p);
        // WeatherManager, ReactorManager and the three city managers are not passed to
        // registerEvents in EventListenersBootstrap.
        r.weatherManager = new WeatherManager(p);
        r.tradeManager = new TradeManager(p);
        r.doorManager = new DoorManager(p);
        r.blockProtectionManager = new BlockProtectionManager(p);
        r.reactorManager = new ReactorManager(p);
        r.cityPowerGridManager = new CityPowerGridManager(p);
        r.cityIndustryManager = new CityIndustryManager(p);
        r.cityCivicManager = new CityCivicManager(p);
    }
}
