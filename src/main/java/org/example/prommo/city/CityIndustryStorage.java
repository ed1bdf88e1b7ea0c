/*
 * Keeps three in-memory maps (meter totals by string key, machine entries by key, and tariff tiers
 * by player UUID) and mirrors them to a YAML file in the plugin data folder. The constructor loads
 * at once, and load empties every map before reading, so a reload replaces state rather than
 * merging. Each mutator that changes something sets a volatile dirty flag, and saveIfDirty
 * rewrites the whole file only when that flag is set. Load and both save methods are synchronized,
 * while single reads and writes go straight to the concurrent maps.
 */
package org.example.prommo.city;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.ProMMOPlugin;

/**
 * Persistence for industry machines, meters and tariffs, stored in city_industry.yml.
 */
public final class CityIndustryStorage {

    private final ProMMOPlugin plugin;
    private final File file;
    /**
     * Running totals per key; a key never written reads as 0.0.
     */
    private final Map<String, Double> meterTotals = new ConcurrentHashMap<>();
    private final Map<String, CityMachineEntry> machines = new ConcurrentHashMap<>();
    private final Map<UUID, String> tariffs = new ConcurrentHashMap<>();
    /**
     * Cleared only after a successful load or save, so a failed save leaves it set and the next
     * saveIfDirty tries again.
     */
    private volatile boolean dirty;

    public CityIndustryStorage(ProMMOPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "city_industry.yml");
        load();
    }

    /**
     * Uses block coordinates, so every point inside one block maps to the same key, e.g. world
     * "world" at (10, 64, -3) gives "world_10_64_-3".
     */
    public static String blockStorageKey(Location loc) {
        return loc.getWorld().getName() + "_" + loc.getBlockX() + "_"
                + loc.getBlockY() + "_" + loc.getBlockZ();
    }

    public synchronized void load() {
        // Clearing first means entries deleted from the file do not survive a reload.
        meterTotals.clear();
        machines.clear();
        tariffs.clear();
        // A missing file yields empty maps and a clean state.
        if (!file.exists()) {
            dirty = false;
            return;
        }
        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection m = yaml.getConfigurationSection("meters");
        if (m != null) {
            for (String key : m.getKeys(false)) {
                meterTotals.put(key, m.getDouble(key));
            }
        }

        ConfigurationSection mac = yaml.getConfigurationSection("machines");
        if (mac != null) {
            for (String key : mac.getKeys(false)) {
                ConfigurationSection sec = mac.getConfigurationSection(key);
                if (sec == null) {
                    continue;
                }
                String type = sec.getString("type");
                String ownerStr = sec.getString("owner");
                // Entries lacking a type or owner are skipped without a warning.
                if (type == null || ownerStr == null) {
                    continue;
                }
                try {
                    // The type is upper-cased first, so "factory" matches FACTORY; an unknown type
                    // or malformed UUID lands in the catch and the entry is skipped.
                    machines.put(key, new CityMachineEntry(
                            CityMachineType.valueOf(type.toUpperCase()),
                            UUID.fromString(ownerStr)
                    ));
                } catch (Exception ignored) {
                    plugin.getLogger().warning("[CityIndustry] Invalid machine entry: " + key);
                }
            }
        }

        ConfigurationSection t = yaml.getConfigurationSection("tariffs");
        if (t != null) {
            for (String key : t.getKeys(false)) {
                try {
                    // The tier is kept as read, without upper-casing.
                    tariffs.put(UUID.fromString(key), t.getString(key, "STANDARD"));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("[CityIndustry] Invalid tariff UUID: " + key);
                }
            }
        }
        dirty = false;
    }

    public synchronized void save() {
        // A fresh config is built, so anything removed from the maps also disappears from the
        // file.
        FileConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Double> e : meterTotals.entrySet()) {
            yaml.set("meters." + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, CityMachineEntry> e : machines.entrySet()) {
            String base = "machines." + e.getKey();
            yaml.set(base + ".type", e.getValue().type().name());
            yaml.set(base + ".owner", e.getValue().owner().toString());
        }
        for (Map.Entry<UUID, String> e : tariffs.entrySet()) {
            yaml.set("tariffs." + e.getKey().toString(), e.getValue());
        }
        try {
            yaml.save(file);
            dirty = false;
        } catch (IOException ex) {
            plugin.getLogger().warning("[CityIndustry] Save failed: " + ex.getMessage());
        }
    }

    public synchronized void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    public double getMeterTotal(String key) {
        return meterTotals.getOrDefault(key, 0.0);
    }

    public void addMeterTotal(String key, double v) {
        // Reject Infinity/NaN and non-positive amounts; a non-finite sum keeps the old total
        if (!Double.isFinite(v) || v <= 0) return;
        // Adds to the existing total, e.g. 5.0 plus 2.5 stores 7.5.
        meterTotals.merge(key, v, (a, b) -> {
            double s = a + b;
            return Double.isFinite(s) ? Math.max(0, s) : a;
        });
        markDirty();
    }

    /**
     * Returns the live map; changes made through it do not set the dirty flag.
     */
    public Map<String, CityMachineEntry> getMachines() {
        return machines;
    }

    public void putMachine(String key, CityMachineEntry entry) {
        machines.put(key, entry);
        markDirty();
    }

    public void removeMachine(String key) {
        if (machines.remove(key) != null) {
            markDirty();
        }
    }

    public CityMachineEntry getMachine(String key) {
        return machines.get(key);
    }

    public String getTariffTier(UUID player) {
        return tariffs.getOrDefault(player, "STANDARD");
    }

    public void setTariffTier(UUID player, String tier) {
        // Upper-cased so "gold" and "GOLD" are one tier; a null tier throws NullPointerException
        // before anything is stored.
        tariffs.put(player, tier.toUpperCase());
        markDirty();
    }

    public void removeMeter(String key) {
        if (meterTotals.remove(key) != null) {
            markDirty();
        }
    }

    private void markDirty() {
        dirty = true;
    }
}
