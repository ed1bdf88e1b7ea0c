/*
 * Loads one YAML message bundle for each code listed in locale.enabled from messages_<code>.yml in
 * the data folder, copying the bundled resource out first when that file is missing. A lookup
 * tries the requested locale, then the default set by locale.default (en_US if unset), then en_US.
 * If all fail, it returns the key itself for strings or an empty list for lists. Player lookups
 * pick the locale from the client's language tag when a bundle with that exact code is loaded.
 * Found text has every & turned into the section sign used for colour codes.
 */
package org.example.prommo.locale;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class LocaleManager extends AbstractPrommoManager {

    private String defaultLocale;
    /**
     * Bundles keyed by the code exactly as written in locale.enabled, for example en_US.
     */
    private final Map<String, FileConfiguration> bundles = new HashMap<>();

    public LocaleManager(ProMMOPlugin plugin) {
        super(plugin);
        defaultLocale = plugin.getConfig().getString("locale.default", "en_US");
        loadEnabled();
    }

    /**
     * Clears first, so codes removed from config disappear on reload; a code listed twice simply
     * reloads the same file over itself.
     */
    private void loadEnabled() {
        bundles.clear();
        List<String> enabled = plugin.getConfig().getStringList("locale.enabled");
        for (String code : enabled) {
            File f = new File(plugin.getDataFolder(), "messages_" + code + ".yml");
            if (!f.exists()) {
                plugin.saveResource("messages_" + code + ".yml", false);
            }
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
            bundles.put(code, cfg);
        }
    }

    public String get(Player player, String key) {
        return get(getPlayerLocale(player), key);
    }

    /**
     * Locale code from the player's client, or {@link #getDefaultLocaleCode()} if unknown or not loaded.
     */
    public String getPlayerLocale(Player player) {
        // Starting from the default means any failure or unmatched tag yields the default code.
        String code = defaultLocale;
        try {
            Locale client = player.locale();
            if (client != null) {
                // A language tag such as en-US becomes en_US to match bundle codes; only exact
                // matches count, so de-DE does not pick a bundle named de.
                String lang = client.toLanguageTag().replace('-', '_');
                if (bundles.containsKey(lang)) {
                    code = lang;
                }
            }
        } catch (UnsupportedOperationException | IllegalStateException e) {
            plugin.getLogger().log(Level.FINE, "Player locale is unavailable: " + e.getMessage());
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Player locale: " + e.getMessage(), e);
        }
        return code;
    }

    /**
     * A code with no loaded bundle uses the default bundle instead, and with neither loaded the
     * key comes back unchanged. Example: code fr_FR, default de_DE, key absent from both, then
     * en_US is tried last.
     */
    public String get(String code, String key) {
        FileConfiguration cfg = bundles.get(code);
        if (cfg == null) {
            cfg = bundles.get(defaultLocale);
        }
        if (cfg == null) {
            return key;
        }
        String v = cfg.getString(key);
        // When the code's bundle was missing, cfg is already the default bundle, so this step
        // repeats that lookup.
        if (v == null && !code.equals(defaultLocale)) {
            FileConfiguration def = bundles.get(defaultLocale);
            if (def != null) {
                v = def.getString(key);
            }
        }
        // en_US is tried only when neither the code nor the default is en_US, since otherwise it
        // was already searched.
        if (v == null && !"en_US".equals(code) && !"en_US".equals(defaultLocale)) {
            FileConfiguration en = bundles.get("en_US");
            if (en != null) {
                v = en.getString(key);
            }
        }
        // A key found nowhere comes back raw, so players see the key name itself.
        return v != null ? color(v) : key;
    }

    /**
     * Multi-line or list strings from messages; same fallback chain as {@link #get(Player, String)}.
     */
    public List<String> getStringList(Player player, String key) {
        List<String> raw = resolveStringList(getPlayerLocale(player), key);
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>(raw.size());
        for (String s : raw) {
            out.add(color(s));
        }
        return out;
    }

    /**
     * Same chain as get, except a missing bundle for the code counts as empty instead of being
     * swapped for the default. An empty list counts as absent too, so a deliberately empty list in
     * one locale falls through to the next.
     */
    private List<String> resolveStringList(String code, String key) {
        List<String> list = readStringList(bundles.get(code), key);
        if (!list.isEmpty()) {
            return list;
        }
        if (!code.equals(defaultLocale)) {
            list = readStringList(bundles.get(defaultLocale), key);
            if (!list.isEmpty()) {
                return list;
            }
        }
        if (!"en_US".equals(code) && !"en_US".equals(defaultLocale)) {
            list = readStringList(bundles.get("en_US"), key);
            if (!list.isEmpty()) {
                return list;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns a fresh mutable copy of a non-empty list, otherwise an immutable empty list.
     */
    private static List<String> readStringList(FileConfiguration cfg, String key) {
        if (cfg == null) {
            return Collections.emptyList();
        }
        List<String> l = cfg.getStringList(key);
        return l != null && !l.isEmpty() ? new ArrayList<>(l) : Collections.emptyList();
    }

    public String getDefaultLocaleCode() {
        return defaultLocale;
    }

    public String getDefault(String key) {
        return get(defaultLocale, key);
    }

    public void reload() {
        defaultLocale = plugin.getConfig().getString("locale.default", "en_US");
        loadEnabled();
    }

    /**
     * Replaces every &, even one not followed by a colour code; for example, "Tom & Jerry" becomes
     * "Tom § Jerry".
     */
    private String color(String s) {
        return s.replace('&', '\u00A7');
    }
}
