// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: the plugin's main class (name "MythicMobs" in its plugin.yml).
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobExecutor;
import java.io.File;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MythicMobs: on enable it reads the mob definitions from the yml files in {@code Mobs/} of its data
 * folder, and spawns them for other plugins through {@link #getMobManager()}.
 */
public final class MythicBukkit extends JavaPlugin {

    private static MythicBukkit instance;

    private MobExecutor mobManager;
    private final BukkitAPIHelper apiHelper = new BukkitAPIHelper();

    /** The enabled plugin, or null. */
    public static MythicBukkit inst() {
        return instance;
    }

    @Override
    public void onEnable() {
        mobManager = new MobExecutor(new File(getDataFolder(), "Mobs"), getLogger());
        getLogger().info("Loaded " + mobManager.getMobNames().size() + " mobs");
        instance = this;
    }

    @Override
    public void onDisable() {
        if (instance == this) {
            instance = null;
        }
    }

    public MobExecutor getMobManager() {
        return mobManager;
    }

    public BukkitAPIHelper getAPIHelper() {
        return apiHelper;
    }
}
