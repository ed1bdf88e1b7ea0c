// Part of the stand-in for the Paper server.
// Stands in for MMOItems: the plugin's main class (name "MMOItems" in its plugin.yml).
package net.Indyuce.mmoitems;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.Indyuce.mmoitems.api.Type;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MMOItems: on enable it reads the item definitions from {@code item/<type>.yml} in its data folder
 * (the file name is the item type, e.g. {@code sword.yml} for SWORD), each top-level key an item id:
 * <pre>
 * STARTER_SWORD:
 *   base:
 *     material: IRON_SWORD
 *     name: '&amp;fStarter Sword'
 *     lore:
 *     - '&amp;7For new adventurers'
 * </pre>
 */
public final class MMOItems extends JavaPlugin {

    /** The enabled plugin, or null. */
    public static MMOItems plugin;

    /** The types by id, and their item sections by type id, then by item id. */
    private final Map<String, Type> types = new LinkedHashMap<>();
    private final Map<String, Map<String, ConfigurationSection>> items = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        File[] files = new File(getDataFolder(), "item").listFiles((dir, name) -> name.endsWith(".yml"));
        int count = 0;
        for (File file : files == null ? new File[0] : files) {
            String typeId = file.getName().substring(0, file.getName().length() - 4).toUpperCase(Locale.ROOT);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            Map<String, ConfigurationSection> byId = new LinkedHashMap<>();
            for (String id : yaml.getKeys(false)) {
                byId.put(id, yaml.getConfigurationSection(id));
            }
            types.put(typeId, new Type(typeId));
            items.put(typeId, byId);
            count += byId.size();
        }
        getLogger().info("Loaded " + count + " items of " + types.size() + " types");
        plugin = this;
    }

    @Override
    public void onDisable() {
        if (plugin == this) {
            plugin = null;
        }
    }

    /** The type of that id (upper case), or null when no item file defines it. */
    public Type getType(String id) {
        return types.get(id);
    }

    /**
     * A new stack of the item: one of its base material, named and with lore as defined (&amp; colour
     * codes). Null when the type has no item of that id, or its material is unknown.
     */
    public ItemStack getItem(Type type, String id) {
        ConfigurationSection section = items.getOrDefault(type.getId(), Map.of()).get(id);
        ConfigurationSection base = section == null ? null : section.getConfigurationSection("base");
        Material material = base == null ? null : Material.matchMaterial(base.getString("material", ""));
        if (material == null) {
            return null;
        }
        // This is a plain stack with only a name and lore. MMOItems' own items also carry its type
        // and id tags, which it later uses to recognise them.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        LegacyComponentSerializer codes = LegacyComponentSerializer.legacyAmpersand();
        if (base.getString("name") != null) {
            meta.displayName(codes.deserialize(base.getString("name")));
        }
        List<Component> lore = new ArrayList<>();
        for (String line : base.getStringList("lore")) {
            lore.add(codes.deserialize(line));
        }
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }
}
