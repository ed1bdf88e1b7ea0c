/*
 * Bridges to MythicMobs and MythicLib only through reflection. The constructor and
 * refreshSoftDependencies read whether each plugin is enabled, init then clears a flag when its
 * API class cannot be loaded, and the two flags gate spawnMythicMob and syncStats. spawnMythicMob
 * walks the MythicMobs API from the provider down to a Bukkit entity. syncStats derives four
 * bonuses from the profile and config and hands each to applyStat, which builds a flat modifier
 * and attaches it to the matching MythicLib stat. Both public operations log failures and return
 * instead of throwing.
 */
package org.example.prommo.integration;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.ConsoleLog;

public class MythicIntegrationManager extends AbstractPrommoManager implements Listener {

    private boolean mythicMobsEnabled;
    private boolean mythicLibEnabled;

    public MythicIntegrationManager(ProMMOPlugin plugin) {
        super(plugin);
        this.mythicMobsEnabled = Bukkit.getPluginManager().isPluginEnabled("MythicMobs");
        this.mythicLibEnabled = Bukkit.getPluginManager().isPluginEnabled("MythicLib");
    }

    @Override
    public void refreshSoftDependencies() {
        this.mythicMobsEnabled = Bukkit.getPluginManager().isPluginEnabled("MythicMobs");
        this.mythicLibEnabled = Bukkit.getPluginManager().isPluginEnabled("MythicLib");
        init();
    }

    /**
     * Only downgrades flags: a plugin that is enabled but lacks the expected API class is treated
     * as absent. Calling init alone never turns a flag back on; refreshSoftDependencies re-reads
     * both flags before calling it.
     */
    public void init() {
        if (mythicMobsEnabled) {
            try {
                Class.forName("io.lumine.mythic.api.MythicProvider");
                ConsoleLog.success(plugin, "MythicMobs integration enabled via reflection.");
            } catch (ClassNotFoundException e) {
                mythicMobsEnabled = false;
                ConsoleLog.warn(plugin, "MythicMobs was found, but required API classes are missing. Integration disabled.");
            }
        }
        if (mythicLibEnabled) {
            try {
                Class.forName("io.lumine.mythic.lib.api.player.MMOPlayerData");
                ConsoleLog.success(plugin, "MythicLib integration enabled via reflection.");
            } catch (ClassNotFoundException e) {
                mythicLibEnabled = false;
                ConsoleLog.warn(plugin, "MythicLib was found, but required API classes are missing. Integration disabled.");
            }
        }
    }

    /**
     * Spawnt einen MythicMob an der angegebenen Position mit Reflection.
     */
    public Entity spawnMythicMob(String internalName, Location loc) {
        if (!mythicMobsEnabled) return null;

        try {
            // 1. MythicProvider.get()
            Class<?> mythicProviderClass = Class.forName("io.lumine.mythic.api.MythicProvider");
            Method getMethod = mythicProviderClass.getMethod("get");
            Object api = getMethod.invoke(null);

            // 2. api.getMobManager().getMythicMob(internalName)
            Method getMobManagerMethod = api.getClass().getMethod("getMobManager");
            Object mobManager = getMobManagerMethod.invoke(api);

            Method getMythicMobMethod = mobManager.getClass().getMethod("getMythicMob", String.class);
            Optional<?> mythicMobOpt = (Optional<?>) getMythicMobMethod.invoke(mobManager, internalName);
            
            // An unknown internal name gives an empty Optional and returns null without logging;
            // past this check mythicOptToMob always yields a non-null mob.
            if (mythicMobOpt.isEmpty()) return null;
            Object mythicMob = mythicOptToMob(mythicMobOpt);

            // 3. api.getAPIHelper().adapt(loc)
            Method getAPIHelperMethod = api.getClass().getMethod("getAPIHelper");
            Object apiHelper = getAPIHelperMethod.invoke(api);
            
            Method adaptMethod = apiHelper.getClass().getMethod("adapt", Location.class);
            Object adaptedLoc = adaptMethod.invoke(apiHelper, loc);

            // 4. mythicMob.spawn(adaptedLoc, 1)
            // Wir suchen die spawn Methode, die die adaptierte Location und ein double erwartet (Level)
            Method spawnMethod = mythicMob.getClass().getMethod("spawn", adaptedLoc.getClass(), double.class);
            // The double argument is the level, fixed at 1.0 for every spawn.
            Object activeMob = spawnMethod.invoke(mythicMob, adaptedLoc, 1.0);

            // 5. activeMob.getEntity().getBukkitEntity()
            Method getEntityMethod = activeMob.getClass().getMethod("getEntity");
            Object mythicEntity = getEntityMethod.invoke(activeMob);
            
            Method getBukkitEntityMethod = mythicEntity.getClass().getMethod("getBukkitEntity");
            return (Entity) getBukkitEntityMethod.invoke(mythicEntity);

        } catch (Exception e) {
            // Any failure in the chain, including a NullPointerException from a null intermediate
            // result, is logged with the mob name and becomes a null result.
            ConsoleLog.warn(plugin, "Reflection error while spawning MythicMob " + internalName + ": " + e.getMessage());
            return null;
        }
    }

    // Hilfsmethode, die das Optional entpackt
    private Object mythicOptToMob(Optional<?> opt) {
        return opt.orElse(null);
    }

    /**
     * Synchronisiert ProMMO Stats mit MythicLib Stats via Reflection.
     */
    public void syncStats(Player player, PlayerProfile profile) {
        // All four stats are applied inside one try, so an exception on one skips every stat after
        // it.
        if (!mythicLibEnabled) return;

        try {
            // 1. MMOPlayerData.get(player)
            Class<?> mmoPlayerDataClass = Class.forName("io.lumine.mythic.lib.api.player.MMOPlayerData");
            Method getMethod = mmoPlayerDataClass.getMethod("get", Player.class);
            Object mmoData = getMethod.invoke(null, player);

            // 2. mmoData.getStatMap()
            Method getStatMapMethod = mmoData.getClass().getMethod("getStatMap");
            Object statMap = getStatMapMethod.invoke(mmoData);

            // 3. statMap.getStat(key)
            Method getStatMethod = statMap.getClass().getMethod("getStat", String.class);

            // 4. Anwenden der Modifier (Strength -> Attack Damage)
            int strength = plugin.getDataManager().getClampedSkillLevel(profile, "STRENGTH");
            // Attack damage grows linearly with the clamped Strength level: 25 levels times the
            // default 0.12 gives a flat 3.0.
            double strMythic = strength * plugin.getConfig().getDouble("combat.skills.mythic_attack_damage_per_strength_level", 0.12);
            // The next call adds max health from the profile level with no config key: level 20
            // gives (20 / 5) * 2.0 = 8.0.
            applyStat(statMap, getStatMethod, "ATTACK_DAMAGE", "ProMMO_Strength", strMythic);

            // 5. Anwenden der Modifier (Health Bonus)
            applyStat(statMap, getStatMethod, "MAX_HEALTH", "ProMMO_Health", (profile.getLevel() / 5) * 2.0);

            // 6. Stamina Bonus
            int staminaPool = plugin.getDataManager().getClampedSkillLevel(profile, "STAMINA_POOL");
            double staminaBonusPer = plugin.getConfig().getDouble("skills.stamina_pool_bonus_per_level", 5.0);
            // 10 Stamina Pool levels at the default 5.0 per level add 50 to MAX_STAMINA.
            applyStat(statMap, getStatMethod, "MAX_STAMINA", "ProMMO_Stamina", staminaPool * staminaBonusPer);

            // 7. Mana Bonus (Intelligence -> Max Mana)
            int intelligence = plugin.getDataManager().getClampedSkillLevel(profile, "INTELLIGENCE");
            double intManaPer = plugin.getConfig().getDouble("combat.skills.intelligence_max_mana_per_level", 3.2);
            // 10 Intelligence levels at the default 3.2 per level add 32.0 to MAX_MANA.
            applyStat(statMap, getStatMethod, "MAX_MANA", "ProMMO_Intelligence", intelligence * intManaPer);

        } catch (Exception e) {
            ConsoleLog.warn(plugin, "Reflection error while synchronizing with MythicLib: " + e.getMessage());
        }
    }

    /**
     * Loads the MythicLib modifier classes by name on each call, builds a FLAT modifier from
     * source OTHER carrying modId, statKey and value, and adds it to the stat returned for
     * statKey. Exceptions propagate to the catch in syncStats. Each bonus passes its own modId,
     * such as ProMMO_Strength.
     */
    private void applyStat(Object statMap, Method getStatMethod, String statKey, String modId, double value) throws Exception {
        // statMap.getStat("ATTACK_DAMAGE")
        Object stat = getStatMethod.invoke(statMap, statKey);

        // stat.addModifier(new StatModifier(modId, statKey, value, ModifierType.FLAT, ModifierSource.OTHER))
        Class<?> modifierClass = Class.forName("io.lumine.mythic.lib.api.stat.modifier.StatModifier");
        Class<?> modifierTypeClass = Class.forName("io.lumine.mythic.lib.player.modifier.ModifierType");
        Class<?> modifierSourceClass = Class.forName("io.lumine.mythic.lib.player.modifier.ModifierSource");

        // The enum constants are read as static fields, so no compile-time reference to MythicLib
        // is needed.
        Object flatType = modifierTypeClass.getField("FLAT").get(null);
        Object otherSource = modifierSourceClass.getField("OTHER").get(null);

        // The constructor is matched by its exact five-parameter signature; value is boxed by
        // newInstance and unboxed for the double parameter.
        Object modifier = modifierClass.getConstructor(String.class, String.class, double.class, modifierTypeClass, modifierSourceClass)
                .newInstance(modId, statKey, value, flatType, otherSource);

        Method addModifierMethod = stat.getClass().getMethod("addModifier", modifierClass);
        addModifierMethod.invoke(stat, modifier);
    }

    public boolean isMythicMobsEnabled() {
        return mythicMobsEnabled;
    }

    public boolean isMythicLibEnabled() {
        return mythicLibEnabled;
    }
}
