// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: its mob manager, holding the mob definitions read from its data folder.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.mobs.MythicMob;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The mob definitions: every top-level key of every {@code *.yml} in the folder is a mob's internal
 * name, e.g.
 * <pre>
 * SkeletalKnight:
 *   Type: WITHER_SKELETON
 *   Display: '&amp;fSkeletal Knight'
 *   Health: 40
 *   Damage: 6
 * </pre>
 * A definition without a valid Type is skipped with a warning.
 */
public final class MobExecutor {

    private final Map<String, MythicMob> mobs = new LinkedHashMap<>();

    public MobExecutor(File folder, Logger logger) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            for (String name : yaml.getKeys(false)) {
                ConfigurationSection section = yaml.getConfigurationSection(name);
                try {
                    mobs.put(name, new MythicMob(section));
                } catch (IllegalArgumentException invalid) {
                    logger.warning("Mob " + name + " in " + file.getName() + ": " + invalid.getMessage());
                }
            }
        }
    }

    /** The mob of that internal name (case matters), or empty. */
    public Optional<MythicMob> getMythicMob(String internalName) {
        return Optional.ofNullable(mobs.get(internalName));
    }

    public Set<String> getMobNames() {
        return mobs.keySet();
    }
}
