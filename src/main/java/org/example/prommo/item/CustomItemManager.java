/*
 * Builds the plugin's custom items as Bukkit ItemStacks and registers shaped crafting recipes
 * whose results are some of those items. Each builder reads a localized name and lore from the
 * locale manager and turns '&' colour codes into section-sign codes. It then writes a string id
 * into the item's persistent data under one namespaced key, which getCustomId and
 * isProMMOWorkbench read back later to recognize the item. getItem maps an id string to a freshly
 * built stack, and tiered tools and armour also get attribute modifiers and a stats block in their
 * lore from ItemStats. All recipes are registered once, from the constructor.
 */
package org.example.prommo.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.crafting.AlchemyBrewRecipes;
import org.example.prommo.era.EraContentRules;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.PrommoCompat;
import org.example.prommo.util.TextUtil;

public class CustomItemManager extends AbstractPrommoManager {
    /**
     * Persistent-data key, namespaced to the plugin, under which every builder here stores the
     * item's id string. getCustomId and isProMMOWorkbench read the same key, so changing the name
     * "custom_item" would stop existing items in the world from being recognized.
     */
    private final NamespacedKey itemKey;

    /**
     * The key is assigned before registerRecipes runs because the recipe results are built by the
     * same builders, and each builder tags its item with itemKey. Registration also calls the
     * locale manager through those builders, so plugin.getLocaleManager() must already return a
     * usable manager when this constructor runs.
     */
    public CustomItemManager(ProMMOPlugin plugin) {
        super(plugin);
        this.itemKey = new NamespacedKey(plugin, "custom_item");
        registerRecipes();
    }

    /**
     * A stack counts as the workbench only if all three hold: it is a CRAFTING_TABLE, it has item
     * meta, and its tag under itemKey equals "prommo_workbench". A plain vanilla crafting table
     * has no meta and fails the second check. A tagged table whose meta holds no such entry yields
     * a null id, and the equals call on the literal then returns false instead of throwing.
     */
    public boolean isProMMOWorkbench(ItemStack stack) {
        if (stack == null || stack.getType() != Material.CRAFTING_TABLE || !stack.hasItemMeta()) return false;
        String id = stack.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING);
        return "prommo_workbench".equals(id);
    }

    /**
     * The no-argument overloads here and below all delegate to the locale-taking version with the
     * locale manager's default locale code.
     */
    public ItemStack createProMMOWorkbench() {
        return createProMMOWorkbench(plugin.getLocaleManager().getDefaultLocaleCode());
    }

    /**
     * Name and lore come from the keys gui_workbench_title and gui_workbench_desc. The description
     * is split on "\n" into separate lore lines, and each line is colour-converted on its own. A
     * description without a newline becomes one lore line. If getItemMeta returns null, the bare
     * crafting table is returned untagged, so isProMMOWorkbench would reject it.
     */
    public ItemStack createProMMOWorkbench(String locale) {
        ItemStack item = new ItemStack(Material.CRAFTING_TABLE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(color(plugin.getLocaleManager().get(locale, "gui_workbench_title"))));
            String loreStr = plugin.getLocaleManager().get(locale, "gui_workbench_desc");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) {
                lore.add(color(line));
            }
            TextUtil.applyLore(meta, lore);
            // This tag is the only thing that sets the workbench apart from a vanilla crafting
            // table; isProMMOWorkbench checks for exactly this string.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "prommo_workbench");
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createMagicWand() {
        return createMagicWand(plugin.getLocaleManager().getDefaultLocaleCode());
    }

    /**
     * Follows the same pattern as the workbench: a localized name, lore split on newlines, and the
     * id "magic_wand" stored under itemKey, on a BLAZE_ROD base. No stats are applied to this
     * item.
     */
    public ItemStack createMagicWand(String locale) {
        ItemStack item = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(color(plugin.getLocaleManager().get(locale, "item_magic_wand"))));
            String loreStr = plugin.getLocaleManager().get(locale, "item_magic_wand_lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) {
                lore.add(color(line));
            }
            TextUtil.applyLore(meta, lore);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "magic_wand");
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createDwarfAxe() {
        return createDwarfAxe(plugin.getLocaleManager().getDefaultLocaleCode());
    }

    /**
     * Unlike the other single items, this one gets combat stats, from the ItemStats entry for
     * "dwarf_axe", on top of a NETHERITE_AXE base.
     */
    public ItemStack createDwarfAxe(String locale) {
        ItemStack item = new ItemStack(Material.NETHERITE_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(color(plugin.getLocaleManager().get(locale, "item_dwarf_axe"))));
            String loreStr = plugin.getLocaleManager().get(locale, "item_dwarf_axe_lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) {
                lore.add(color(line));
            }
            TextUtil.applyLore(meta, lore);
            // The descriptive lore is applied before applyItemStats, because addStatLore reads the
            // current lore back and appends the stats block after it. Calling the stats step first
            // would let the applyLore call overwrite the stats lines with the description alone.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "dwarf_axe");
            // Apply Dwarf Axe stats
            applyItemStats(meta, "dwarf_axe");
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createManaPotion() {
        return createManaPotion(plugin.getLocaleManager().getDefaultLocaleCode());
    }

    /**
     * Builds a plain POTION with only a name, lore and the "mana_potion" tag. No potion type or
     * effects are set here, so any effect of drinking it depends on code that reads the tag.
     */
    public ItemStack createManaPotion(String locale) {
        ItemStack item = new ItemStack(Material.POTION);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(color(plugin.getLocaleManager().get(locale, "item_mana_potion"))));
            String loreStr = plugin.getLocaleManager().get(locale, "item_mana_potion_lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) {
                lore.add(color(line));
            }
            TextUtil.applyLore(meta, lore);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "mana_potion");
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createPurifiedWater() {
        return createPurifiedWater(plugin.getLocaleManager().getDefaultLocaleCode());
    }

    /**
     * Uses TextUtil.applyDisplayName rather than meta.displayName with TextUtil.comp as the
     * builders above do. Otherwise it is the same shape: a POTION tagged "purified_water" with
     * localized name and lore.
     */
    public ItemStack createPurifiedWater(String locale) {
        ItemStack item = new ItemStack(Material.POTION);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, color(plugin.getLocaleManager().get(locale, "item_purified_water")));
            String loreStr = plugin.getLocaleManager().get(locale, "item_purified_water_lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) {
                lore.add(color(line));
            }
            TextUtil.applyLore(meta, lore);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "purified_water");
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds any alchemy brew from its id. The base potion type is chosen from the id's hash, the
     * name and lore come from the item_<id> and item_<id>_lore keys with fallbacks, and the id
     * itself becomes the tag. The cast to PotionMeta relies on a POTION stack carrying potion
     * meta.
     */
    public ItemStack createAlchemyBrew(String id, String locale) {
        ItemStack item = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        if (meta != null) {
            PotionType[] variants = new PotionType[]{PotionType.AWKWARD, PotionType.THICK, PotionType.MUNDANE, PotionType.WATER};
            // Math.floorMod keeps the index in 0..3 even when hashCode() is negative, where the %
            // operator would give a negative index. For example, a hash of -5 gives floorMod(-5,
            // 4) = 3, which selects WATER. The same id always gets the same base type, because
            // String.hashCode is deterministic.
            PotionType pt = variants[Math.floorMod(id.hashCode(), variants.length)];
            meta.setBasePotionType(pt);
            String nameKey = "item_" + id;
            String name = plugin.getLocaleManager().get(locale, nameKey);
            // The locale manager is treated as returning the key itself when no translation
            // exists. In that case the raw id is shown in white, so a missing translation for
            // "foo" makes the name "&ffoo" and then "§ffoo".
            if (name.equals(nameKey)) name = "&f" + id;
            TextUtil.applyDisplayName(meta, color(name));

            String loreStr = plugin.getLocaleManager().get(locale, nameKey + "_lore");
            // Lore is added only when a translation exists. A missing _lore key leaves the brew
            // with no lore rather than showing the key text.
            if (!loreStr.equals(nameKey + "_lore")) {
                List<String> lore = new ArrayList<>();
                for (String line : loreStr.split("\n")) lore.add(color(line));
                TextUtil.applyLore(meta, lore);
            }
            // The tag is the id exactly as passed in, so getCustomId returns the same string
            // getItem was called with.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id);
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createTravelRation() { return createTravelRation(plugin.getLocaleManager().getDefaultLocaleCode()); }
    /**
     * Food items keep their vanilla base (COOKED_BEEF here, COOKIE below) and differ only by name,
     * lore and the id tag.
     */
    public ItemStack createTravelRation(String locale) {
        ItemStack item = new ItemStack(Material.COOKED_BEEF);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, color(plugin.getLocaleManager().get(locale, "item_travel_ration")));
            String loreStr = plugin.getLocaleManager().get(locale, "item_travel_ration_lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) lore.add(color(line));
            TextUtil.applyLore(meta, lore);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "travel_ration");
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createEnergyBar() { return createEnergyBar(plugin.getLocaleManager().getDefaultLocaleCode()); }
    /**
     * Same construction as the travel ration, on a COOKIE base with the tag "energy_bar".
     */
    public ItemStack createEnergyBar(String locale) {
        ItemStack item = new ItemStack(Material.COOKIE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, color(plugin.getLocaleManager().get(locale, "item_energy_bar")));
            String loreStr = plugin.getLocaleManager().get(locale, "item_energy_bar_lore");
            List<String> lore = new ArrayList<>();
            for (String line : loreStr.split("\n")) lore.add(color(line));
            TextUtil.applyLore(meta, lore);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "energy_bar");
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack createCopperSet(Material mat, String typeKey) { return createCopperSet(mat, typeKey, plugin.getLocaleManager().getDefaultLocaleCode()); }
    /**
     * The itemIdPrefix passed here, "copper_iron_", is not used for copper: canonicalTierItemId
     * builds copper ids as "copper_" plus the type. The emerald and obsidian wrappers below behave
     * the same way, so their stored ids are emerald_<type> and obsidian_<type>.
     */
    public ItemStack createCopperSet(Material mat, String typeKey, String locale) {
        return createTierItem("copper", mat, typeKey, locale, "copper_iron_");
    }

    public ItemStack createEmeraldSet(Material mat, String typeKey) { return createEmeraldSet(mat, typeKey, plugin.getLocaleManager().getDefaultLocaleCode()); }
    public ItemStack createEmeraldSet(Material mat, String typeKey, String locale) {
        return createTierItem("emerald", mat, typeKey, locale, "emerald_iron_");
    }

    public ItemStack createObsidianSet(Material mat, String typeKey) { return createObsidianSet(mat, typeKey, plugin.getLocaleManager().getDefaultLocaleCode()); }
    public ItemStack createObsidianSet(Material mat, String typeKey, String locale) {
        return createTierItem("obsidian", mat, typeKey, locale, "obsidian_iron_");
    }

    /**
     * Maps a type key to the matching diamond material, for example "boots" to DIAMOND_BOOTS. Any
     * other key yields a null material, which is passed on to createTierItem unchanged.
     */
    public ItemStack createDiamondSet(String typeKey, String locale) {
        Material mat = switch(typeKey) {
            case "sword" -> Material.DIAMOND_SWORD;
            case "pickaxe" -> Material.DIAMOND_PICKAXE;
            case "axe" -> Material.DIAMOND_AXE;
            case "shovel" -> Material.DIAMOND_SHOVEL;
            case "hoe" -> Material.DIAMOND_HOE;
            case "helmet" -> Material.DIAMOND_HELMET;
            case "chestplate" -> Material.DIAMOND_CHESTPLATE;
            case "leggings" -> Material.DIAMOND_LEGGINGS;
            case "boots" -> Material.DIAMOND_BOOTS;
            default -> null;
        };
        // For the diamond tier the prefix "diamond_" is used as-is, so "sword" produces the stored
        // id "diamond_sword".
        return createTierItem("diamond", mat, typeKey, locale, "diamond_");
    }

    public ItemStack createNetheriteSet(String typeKey, String locale) {
        Material mat = switch(typeKey) {
            case "sword" -> Material.NETHERITE_SWORD;
            case "pickaxe" -> Material.NETHERITE_PICKAXE;
            case "axe" -> Material.NETHERITE_AXE;
            case "shovel" -> Material.NETHERITE_SHOVEL;
            case "hoe" -> Material.NETHERITE_HOE;
            case "helmet" -> Material.NETHERITE_HELMET;
            case "chestplate" -> Material.NETHERITE_CHESTPLATE;
            case "leggings" -> Material.NETHERITE_LEGGINGS;
            case "boots" -> Material.NETHERITE_BOOTS;
            default -> null;
        };
        return createTierItem("netherite", mat, typeKey, locale, "netherite_");
    }

    /**
     * The starter tier uses wooden tools and leather armour as base materials. Its ids are
     * "starter_" plus the type key, for example starter_helmet on LEATHER_HELMET.
     */
    public ItemStack createStarterSet(String typeKey, String locale) {
        Material mat = switch(typeKey) {
            case "sword" -> Material.WOODEN_SWORD;
            case "pickaxe" -> Material.WOODEN_PICKAXE;
            case "axe" -> Material.WOODEN_AXE;
            case "shovel" -> Material.WOODEN_SHOVEL;
            case "hoe" -> Material.WOODEN_HOE;
            case "helmet" -> Material.LEATHER_HELMET;
            case "chestplate" -> Material.LEATHER_CHESTPLATE;
            case "leggings" -> Material.LEATHER_LEGGINGS;
            case "boots" -> Material.LEATHER_BOOTS;
            default -> null;
        };
        return createTierItem("starter", mat, typeKey, locale, "starter_");
    }

    /**
     * Builds a tier item in three steps: a display name from two locale strings, attribute
     * modifiers and a stats block from ItemStats, and the canonical id tag. The name is the
     * concatenation of set_<tier>_prefix and item_type_<type>. For tier "diamond" and type "axe",
     * those two strings are joined and then colour-converted.
     */
    private ItemStack createTierItem(String tierKey, Material mat, String typeKey, String locale, String itemIdPrefix) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The prefix and type strings are joined directly, with no separator, so any space
            // between them has to be part of the translated prefix string.
            String prefix = plugin.getLocaleManager().get(locale, "set_" + tierKey + "_prefix");
            String type = plugin.getLocaleManager().get(locale, "item_type_" + typeKey);
            TextUtil.applyDisplayName(meta, color(prefix + type));
            // Stats are looked up by the same canonical id that is stored on the item, so the
            // ItemStats table must use ids like "copper_sword" and "diamond_boots" for these items
            // to get modifiers.
            String itemId = canonicalTierItemId(tierKey, typeKey, itemIdPrefix, mat);
            applyItemStats(meta, itemId);
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, itemId);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Derives the id stored on tier items. The three crafted metal tiers use tier plus type,
     * ignoring the given prefix. Diamond, netherite and starter use the prefix plus the type. Any
     * other tier falls back to the prefix plus the lowercased material name, so tier "x" with
     * prefix "x_" and IRON_SWORD would give "x_iron_sword".
     */
    private static String canonicalTierItemId(String tierKey, String typeKey, String itemIdPrefix, Material mat) {
        return switch (tierKey) {
            // For example, tierKey "emerald" and typeKey "leggings" give "emerald_leggings",
            // whatever the itemIdPrefix is.
            case "copper", "emerald", "obsidian" -> tierKey + "_" + typeKey;
            // Here the prefix already ends in an underscore, so "netherite_" + "hoe" gives
            // "netherite_hoe".
            case "diamond", "netherite", "starter" -> itemIdPrefix + typeKey;
            default -> itemIdPrefix + materialPart(mat);
        };
    }

    /**
     * Enum names are upper snake case, so IRON_SWORD becomes "iron_sword". toLowerCase() without
     * an argument uses the JVM default locale.
     */
    private static String materialPart(Material mat) {
        return mat.name().toLowerCase();
    }

    /**
     * Adds one ADD_NUMBER attribute modifier per positive stat, then appends a matching stats
     * block to the lore. An id with no ItemStats entry leaves the meta unchanged, with no
     * modifiers and no stats lore. Zero or negative damage, armour or toughness values are
     * skipped, so only positive bonuses are added.
     */
    private void applyItemStats(ItemMeta meta, String itemId) {
        ItemStats stats = ItemStats.get(itemId);
        // Returning here also skips addStatLore, so items without stats never get the "Stats:"
        // header.
        if (stats == null) return;

        // Apply attributes using PrommoCompat
        double damage = stats.getDamage();
        double armor = stats.getArmor();
        double speed = stats.getAttackSpeed();

        // Add attack damage modifier
        if (damage > 0) {
            meta.addAttributeModifier(
                Attribute.GENERIC_ATTACK_DAMAGE,
                PrommoCompat.attributeModifier("prommo_damage", damage, AttributeModifier.Operation.ADD_NUMBER)
            );
        }

        // Add armor modifier
        if (armor > 0) {
            meta.addAttributeModifier(
                Attribute.GENERIC_ARMOR,
                PrommoCompat.attributeModifier("prommo_armor", armor, AttributeModifier.Operation.ADD_NUMBER)
            );
        }

        // Add armor toughness modifier
        double tough = stats.getArmorToughness();
        if (tough > 0) {
            meta.addAttributeModifier(
                Attribute.GENERIC_ARMOR_TOUGHNESS,
                PrommoCompat.attributeModifier("prommo_toughness", tough, AttributeModifier.Operation.ADD_NUMBER)
            );
        }

        // Add attack speed modifier: the stat is relative to 1.0, so only the difference is added
        if (speed > 0 && speed != 1.0) {
            // Only the difference from 1.0 is added. A speed stat of 1.2 adds about +0.2 and a
            // stat of 0.8 adds about -0.2. A stat of exactly 1.0, zero or negative adds no
            // modifier. Non-positive values are skipped entirely rather than being turned into a
            // large negative difference.
            meta.addAttributeModifier(
                Attribute.GENERIC_ATTACK_SPEED,
                PrommoCompat.attributeModifier("prommo_speed", speed - 1.0, AttributeModifier.Operation.ADD_NUMBER)
            );
        }

        // Add stat lore to show visually
        addStatLore(meta, stats);
    }

    /**
     * Appends a blank separator, a grey "Stats:" header and one coloured line per positive stat to
     * whatever lore the meta already has. The existing lore is read back in legacy text form so it
     * can be merged with these section-sign strings before everything is reapplied together.
     */
    private void addStatLore(ItemMeta meta, ItemStats stats) {
        List<String> lore = new ArrayList<>();
        // Tier items have no lore when they reach this point, so their lore starts with the blank
        // separator line. The Dwarf Axe already carries its description, so the stats block
        // follows it.
        if (meta.lore() != null) {
            lore.addAll(TextUtil.legacyLore(meta));
        }

        // These lines are built with hard-coded English text and section-sign colours rather than
        // locale keys, so the stats block is the same in every locale.
        lore.add("");
        lore.add("§7Stats:");

        if (stats.getDamage() > 0) {
            lore.add(" §c" + ItemStats.formatDamage(stats.getDamage()) + " Attack Damage");
        }
        if (stats.getArmor() > 0) {
            lore.add(" §b" + ItemStats.formatArmor(stats.getArmor()) + " Armor");
        }
        if (stats.getArmorToughness() > 0) {
            lore.add(" §3+" + ItemStats.formatToughness(stats.getArmorToughness()) + " Armor Toughness");
        }
        // The speed line appears only for values above 1.0, while the modifier above is also added
        // for values between 0 and 1. Dividing by 1.0 leaves the value unchanged, so a stat of 1.5
        // prints "1.5x Attack Speed". String.format without a locale uses the JVM default locale
        // for the decimal separator.
        if (stats.getAttackSpeed() > 1.0) {
            double speedMult = stats.getAttackSpeed() / 1.0;
            lore.add(" §e" + String.format("%.1fx", speedMult) + " Attack Speed");
        }

        TextUtil.applyLore(meta, lore);
    }

    /**
     * Every '&' becomes '§', the legacy formatting prefix, so "&fSword" becomes "§fSword". Literal
     * ampersands in translated text are converted too. A null string would throw here.
     */
    private String color(String s) {
        return s.replace('&', '§');
    }

    /**
     * Returns the id tag written by any builder in this class, or null when the stack is null, has
     * no meta, or has meta without the tag. Callers must treat null as "not a custom item".
     */
    public String getCustomId(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        return stack.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING);
    }

    public ItemStack createMiscItem(String id, Material mat) { return createMiscItem(id, mat, plugin.getLocaleManager().getDefaultLocaleCode()); }
    /**
     * Generic builder used for most ids. It picks a localized name, with fallbacks for numbered
     * misc items and magic books, adds lore only when a translation exists, and always tags the
     * item with the id exactly as given.
     */
    public ItemStack createMiscItem(String id, Material mat, String locale) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = plugin.getLocaleManager().get(locale, "item_" + id);
            // A missing translation shows up as the key coming back unchanged. Only then are the
            // numbered templates tried. For an id with neither prefix the raw key, for example
            // "item_foo", stays as the display name.
            if (name.equals("item_" + id)) {
                // The prefix "misc_item_" is 10 characters long, so id "misc_item_7" yields "7"
                // and the item_misc_item template has %id% replaced by "7". On the next line,
                // "magic_book_" is 11 characters, so "magic_book_3" yields "3".
                if (id.startsWith("misc_item_")) name = plugin.getLocaleManager().get(locale, "item_misc_item").replace("%id%", id.substring(10));
                else if (id.startsWith("magic_book_")) name = plugin.getLocaleManager().get(locale, "item_magic_book").replace("%id%", id.substring(11));
            }
            TextUtil.applyDisplayName(meta, color(name));
            String loreStr = plugin.getLocaleManager().get(locale, "item_" + id + "_lore");
            // Lore is applied only if item_<id>_lore has a translation. Otherwise the item keeps
            // its vanilla lore, which is none for a fresh stack.
            if (!loreStr.equals("item_" + id + "_lore")) {
                List<String> lore = new ArrayList<>();
                for (String line : loreStr.split("\n")) lore.add(color(line));
                TextUtil.applyLore(meta, lore);
            }
            // The tag is written even when the name fell back to the raw key, so an item without
            // translations is still recognized by getCustomId.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Registers every shaped recipe of the plugin with the server through Bukkit.addRecipe. Recipe
     * keys are namespaced to the plugin, and each result is a fully built custom item, so crafting
     * yields a stack that already carries its id tag, name and stats.
     */
    private void registerRecipes() {
        // ProMMO Workbench (ring of oak planks around a crafting table)
        NamespacedKey benchKey = new NamespacedKey(plugin, "prommo_workbench_recipe");
        // The workbench result is built with the default locale, while the tier and starter
        // results further down are built with "en_US". The grid is eight oak planks around one
        // vanilla crafting table.
        ShapedRecipe benchRecipe = new ShapedRecipe(benchKey, createProMMOWorkbench());
        benchRecipe.shape("LLL", "LCL", "LLL");
        benchRecipe.setIngredient('L', Material.OAK_PLANKS);
        benchRecipe.setIngredient('C', Material.CRAFTING_TABLE);
        // The recipe result is stored as a fixed ItemStack, so its name and lore stay in the
        // locale used here no matter who crafts it.
        Bukkit.addRecipe(benchRecipe);

        // Tiered gear: tier material plus a tier-specific binding
        registerTierRecipes("copper", Material.COPPER_INGOT);
        registerTierRecipes("emerald", Material.EMERALD);
        registerTierRecipes("obsidian", Material.OBSIDIAN);

        // Diamond & Netherite
        registerDiamondRecipes();
        registerNetheriteRecipes();

        // Starter tools — binding string
        registerStarterRecipes();
    }

    /**
     * Each metal tier pairs its primary material with a binding ingredient: iron ingots for
     * copper, gold ingots for emerald and diamonds for obsidian. An unknown tier falls back to an
     * iron ingot.
     */
    private void registerTierRecipes(String tier, Material ingredient) {
        Material binding = switch (tier) {
            case "copper" -> Material.IRON_INGOT;
            case "emerald" -> Material.GOLD_INGOT;
            case "obsidian" -> Material.DIAMOND;
            default -> Material.IRON_INGOT;
        };
        // Tool recipe keys become prommo_<tier>_<type>, for example prommo_copper_pickaxe. The
        // armour call passes full item ids such as copper_helmet, while using the same key prefix.
        registerBoundToolRecipes(tier, ingredient, binding, "prommo_" + tier);
        registerBoundArmorRecipes(tier + "_helmet", tier + "_chestplate", tier + "_leggings", tier + "_boots",
                ingredient, binding, "prommo_" + tier);
    }

    /**
     * Diamond gear uses diamonds as the primary material and netherite scrap as the binding.
     */
    private void registerDiamondRecipes() {
        registerBoundToolRecipes("diamond", Material.DIAMOND, Material.NETHERITE_SCRAP, "prommo_diamond");
        registerBoundArmorRecipes("diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots",
                Material.DIAMOND, Material.NETHERITE_SCRAP, "prommo_diamond");
    }

    /**
     * Netherite tools use netherite scrap as the primary material and ancient debris as the
     * binding. Armour is registered through the separate helper below with the same pair.
     */
    private void registerNetheriteRecipes() {
        registerBoundToolRecipes("netherite", Material.NETHERITE_SCRAP, Material.ANCIENT_DEBRIS, "prommo_netherite");
        registerNetheriteArmorRecipes();
    }

    /**
     * Starter gear is registered with explicit recipes instead of registerBoundToolRecipes,
     * because its results come from createStarterSet directly. The tool grids are the same as the
     * bound tools', with oak planks as M, string as the R binding and sticks as T.
     */
    private void registerStarterRecipes() {
        Material wood = Material.OAK_PLANKS;
        Material bind = Material.STRING;
        Material handle = Material.STICK;

        NamespacedKey key = new NamespacedKey(plugin, "prommo_starter_sword");
        ShapedRecipe r = new ShapedRecipe(key, createStarterSet("sword", "en_US"));
        // In these patterns a space is an empty slot. The sword grid is two planks stacked in the
        // middle column, string to the left of the lower plank, and a stick beneath.
        r.shape(" M ", "RM ", " T ");
        r.setIngredient('M', wood); r.setIngredient('R', bind); r.setIngredient('T', handle);
        Bukkit.addRecipe(r);

        key = new NamespacedKey(plugin, "prommo_starter_pickaxe");
        r = new ShapedRecipe(key, createStarterSet("pickaxe", "en_US"));
        r.shape("MMM", "RM ", " T ");
        r.setIngredient('M', wood); r.setIngredient('R', bind); r.setIngredient('T', handle);
        Bukkit.addRecipe(r);

        key = new NamespacedKey(plugin, "prommo_starter_axe");
        r = new ShapedRecipe(key, createStarterSet("axe", "en_US"));
        r.shape("MM ", "RT ", " T ");
        r.setIngredient('M', wood); r.setIngredient('R', bind); r.setIngredient('T', handle);
        Bukkit.addRecipe(r);

        key = new NamespacedKey(plugin, "prommo_starter_shovel");
        r = new ShapedRecipe(key, createStarterSet("shovel", "en_US"));
        r.shape("RM ", " T ", " T ");
        r.setIngredient('M', wood); r.setIngredient('R', bind); r.setIngredient('T', handle);
        Bukkit.addRecipe(r);

        key = new NamespacedKey(plugin, "prommo_starter_hoe");
        r = new ShapedRecipe(key, createStarterSet("hoe", "en_US"));
        r.shape("MRM", " T ", " T ");
        r.setIngredient('M', wood); r.setIngredient('R', bind); r.setIngredient('T', handle);
        Bukkit.addRecipe(r);

        // Leather armor with string bindings
        key = new NamespacedKey(plugin, "prommo_starter_helmet");
        // Armour recipes use leather as L and one string as S. The helmet and boots grids are only
        // two rows tall, so they can be placed in either the top or the bottom two rows of the
        // crafting grid.
        ShapedRecipe rh = new ShapedRecipe(key, createStarterSet("helmet", "en_US"));
        // Helmet and boots use different patterns, each registered under its own key.
        rh.shape("LSL", "L L");
        rh.setIngredient('L', Material.LEATHER); rh.setIngredient('S', Material.STRING);
        Bukkit.addRecipe(rh);

        key = new NamespacedKey(plugin, "prommo_starter_chestplate");
        rh = new ShapedRecipe(key, createStarterSet("chestplate", "en_US"));
        rh.shape("L L", "LSL", "LLL");
        rh.setIngredient('L', Material.LEATHER); rh.setIngredient('S', Material.STRING);
        Bukkit.addRecipe(rh);

        key = new NamespacedKey(plugin, "prommo_starter_leggings");
        rh = new ShapedRecipe(key, createStarterSet("leggings", "en_US"));
        rh.shape("LLL", "LSL", "L L");
        rh.setIngredient('L', Material.LEATHER); rh.setIngredient('S', Material.STRING);
        Bukkit.addRecipe(rh);

        key = new NamespacedKey(plugin, "prommo_starter_boots");
        rh = new ShapedRecipe(key, createStarterSet("boots", "en_US"));
        rh.shape("L L", "LSL");
        rh.setIngredient('L', Material.LEATHER); rh.setIngredient('S', Material.STRING);
        Bukkit.addRecipe(rh);
    }

    /**
     * Uses the same bound-armour layout as the other tiers, with netherite scrap as the primary
     * material and ancient debris as the binding, under the key prefix prommo_netherite.
     */
    private void registerNetheriteArmorRecipes() {
        registerBoundArmorRecipes("netherite_helmet", "netherite_chestplate", "netherite_leggings", "netherite_boots",
                Material.NETHERITE_SCRAP, Material.ANCIENT_DEBRIS, "prommo_netherite");
    }

    /**
     * Registers five tool recipes that share one layout family: M is the primary material, R is
     * the binding and T is a stick. The result ids are tierPrefix plus the tool name, resolved
     * through createItemFromTier and therefore through getItem with "en_US".
     */
    private void registerBoundToolRecipes(String tierPrefix, Material primary, Material binding, String recipeKeyPrefix) {
        NamespacedKey ks = new NamespacedKey(plugin, recipeKeyPrefix + "_sword");
        ShapedRecipe sw = new ShapedRecipe(ks, createItemFromTier(tierPrefix + "_sword"));
        // The sword grid has two M stacked in the middle column, R to the left of the lower M, and
        // a stick below.
        sw.shape(" M ", "RM ", " T ");
        sw.setIngredient('M', primary);
        sw.setIngredient('R', binding);
        sw.setIngredient('T', Material.STICK);
        Bukkit.addRecipe(sw);

        NamespacedKey kp = new NamespacedKey(plugin, recipeKeyPrefix + "_pickaxe");
        ShapedRecipe pk = new ShapedRecipe(kp, createItemFromTier(tierPrefix + "_pickaxe"));
        pk.shape("MMM", "RM ", " T ");
        pk.setIngredient('M', primary);
        pk.setIngredient('R', binding);
        pk.setIngredient('T', Material.STICK);
        Bukkit.addRecipe(pk);

        NamespacedKey ka = new NamespacedKey(plugin, recipeKeyPrefix + "_axe");
        ShapedRecipe ax = new ShapedRecipe(ka, createItemFromTier(tierPrefix + "_axe"));
        ax.shape("MM ", "RT ", " T ");
        ax.setIngredient('M', primary);
        ax.setIngredient('R', binding);
        ax.setIngredient('T', Material.STICK);
        Bukkit.addRecipe(ax);

        NamespacedKey ksh = new NamespacedKey(plugin, recipeKeyPrefix + "_shovel");
        ShapedRecipe sh = new ShapedRecipe(ksh, createItemFromTier(tierPrefix + "_shovel"));
        sh.shape("RM ", " T ", " T ");
        sh.setIngredient('M', primary);
        sh.setIngredient('R', binding);
        sh.setIngredient('T', Material.STICK);
        Bukkit.addRecipe(sh);

        NamespacedKey kh = new NamespacedKey(plugin, recipeKeyPrefix + "_hoe");
        ShapedRecipe ho = new ShapedRecipe(kh, createItemFromTier(tierPrefix + "_hoe"));
        ho.shape("MRM", " T ", " T ");
        ho.setIngredient('M', primary);
        ho.setIngredient('R', binding);
        ho.setIngredient('T', Material.STICK);
        Bukkit.addRecipe(ho);
    }

    /**
     * Registers four armour recipes with M as the primary material and R as the binding set in the
     * slot that a vanilla armour recipe leaves empty. For example, the helmet is "MMM" over "MRM".
     * The item ids are passed in separately from the key prefix so the armour ids do not have to
     * be derived from it.
     */
    private void registerBoundArmorRecipes(String helmetId, String chestId, String leggingsId, String bootsId,
                                           Material primary, Material binding, String recipeKeyPrefix) {
        NamespacedKey kh = new NamespacedKey(plugin, recipeKeyPrefix + "_helmet");
        ShapedRecipe h = new ShapedRecipe(kh, createItemFromTier(helmetId));
        // Like the boots recipe, this grid is two rows tall, so it matches in either the top or
        // the bottom two rows of a crafting table.
        h.shape("MMM", "MRM");
        h.setIngredient('M', primary);
        h.setIngredient('R', binding);
        Bukkit.addRecipe(h);

        NamespacedKey kc = new NamespacedKey(plugin, recipeKeyPrefix + "_chestplate");
        ShapedRecipe c = new ShapedRecipe(kc, createItemFromTier(chestId));
        c.shape("M M", "MMM", "MRM");
        c.setIngredient('M', primary);
        c.setIngredient('R', binding);
        Bukkit.addRecipe(c);

        NamespacedKey kl = new NamespacedKey(plugin, recipeKeyPrefix + "_leggings");
        ShapedRecipe l = new ShapedRecipe(kl, createItemFromTier(leggingsId));
        l.shape("MMM", "MRM", "M M");
        l.setIngredient('M', primary);
        l.setIngredient('R', binding);
        Bukkit.addRecipe(l);

        NamespacedKey kb = new NamespacedKey(plugin, recipeKeyPrefix + "_boots");
        ShapedRecipe b = new ShapedRecipe(kb, createItemFromTier(bootsId));
        b.shape("MRM", "M M");
        b.setIngredient('M', primary);
        b.setIngredient('R', binding);
        Bukkit.addRecipe(b);
    }

    /**
     * Builds a recipe result only for ids with one of the six tier prefixes, by delegating to
     * getItem with the "en_US" locale. Any other id returns null.
     */
    private ItemStack createItemFromTier(String itemId) {
        // Helper to create items for recipes
        if (itemId.startsWith("copper_") || itemId.startsWith("emerald_") || itemId.startsWith("obsidian_") ||
            itemId.startsWith("diamond_") || itemId.startsWith("netherite_") || itemId.startsWith("starter_")) {
            return getItem(itemId, "en_US");
        }
        return null;
    }

    /** Item ids craftable from the ProMMO Workbench. */
    public List<String> getAllWorkbenchCraftIds() {
        // Builds a new list on every call, in a fixed display order: special items, alchemy brews,
        // food and city items, modern gear, starter gear, the three metal tiers, diamond and
        // netherite, the four named magic books, numbered books 1 to 25, numbered misc items 1 to
        // 50, and 28 named misc items.
        List<String> out = new ArrayList<>();
        Collections.addAll(out, "magic_wand", "dwarf_axe", "mana_potion", "purified_water");
        Collections.addAll(out, AlchemyBrewRecipes.ALL_IDS);
        Collections.addAll(out, "travel_ration", "energy_bar", "mega_burger", "dragon_essence",
                "medieval_tutorial_book", "city_industry_manual", "city_tariff_contract", "city_factory_token", "city_water_coupon");
        Collections.addAll(out, "modern_multitool", "modern_helmet", "modern_chestplate", "modern_leggings",
                "modern_boots",
                "tech_medkit", "tech_scanner", "tech_emp", "tech_overclock", "drone_controller", "modern_tutorial_book");
        Collections.addAll(out, "modern_adrenaline_injector", "modern_nanite_patch", "modern_stim_pack", "modern_shield_battery",
                "modern_tactical_scanner", "modern_camo_cloak", "modern_ration_pack", "modern_hydration_cartridge",
                "modern_energy_cell", "modern_overdrive_chip", "modern_medic_drone", "modern_repair_foam",
                "modern_breach_charge", "modern_riot_plate", "modern_focus_lens", "modern_grav_boots",
                "modern_thermal_filter", "modern_cryo_pack", "modern_signal_jammer", "modern_power_core");
        // The starter ids are listed explicitly, while the tier ids below are generated from the
        // same nine part names. The resulting strings match the canonical ids that
        // canonicalTierItemId produces.
        String[] starters = { "starter_sword", "starter_pickaxe", "starter_axe", "starter_shovel", "starter_hoe",
                "starter_helmet", "starter_chestplate", "starter_leggings", "starter_boots" };
        Collections.addAll(out, starters);
        String[] tierParts = { "sword", "pickaxe", "axe", "shovel", "hoe", "helmet", "chestplate", "leggings", "boots" };
        for (String pre : new String[] { "copper", "emerald", "obsidian" }) {
            for (String p : tierParts) {
                out.add(pre + "_" + p);
            }
        }
        // Diamond and netherite ids are interleaved per part, so the list reads diamond_sword,
        // netherite_sword, diamond_pickaxe and so on.
        for (String p : tierParts) {
            out.add("diamond_" + p);
            out.add("netherite_" + p);
        }
        Collections.addAll(out, "magic_book_fire", "magic_book_life", "magic_book_wind", "magic_book_earth");
        // The numbered books and misc items all resolve in getItem through its prefix branches.
        // Misc items 1 to 50 each have an explicit base material there.
        for (int i = 1; i <= 25; i++) {
            out.add("magic_book_" + i);
        }
        for (int i = 1; i <= 50; i++) {
            out.add("misc_item_" + i);
        }
        String[] namedMisc = { "life_elixir", "holy_water", "shadow_gem", "sun_stone", "void_crystal", "forest_spirit",
                "ocean_pearl", "inferno_core", "sky_feather", "ancient_relic", "mystic_dust", "frozen_heart",
                "poison_vial", "dark_orb", "titan_ingot", "star_fragment", "mana_crystal", "cursed_bone",
                "phoenix_ash", "golden_feather", "emerald_shard", "ruby", "sapphire", "topaz", "amethyst_gem",
                "onyx", "quartz_heart", "thunder_bolt" };
        Collections.addAll(out, namedMisc);
        return out;
    }

    /**
     * Obtains the player's profile through loadOrCreate and filters by that profile's gameplay
     * era.
     */
    public List<String> getWorkbenchCraftIdsFor(Player player) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        return getWorkbenchCraftIdsFor(profile.getGameplayEra());
    }

    /**
     * Keeps the order of getAllWorkbenchCraftIds and drops each id that EraContentRules rejects
     * for the given era. If no id is allowed, the result is an empty list, never null.
     */
    public List<String> getWorkbenchCraftIdsFor(GameplayEra era) {
        List<String> out = new ArrayList<>();
        for (String id : getAllWorkbenchCraftIds()) {
            if (EraContentRules.isItemAllowed(id, era)) {
                out.add(id);
            }
        }
        return out;
    }

    public ItemStack createTutorialBook() { return createTutorialBook(plugin.getLocaleManager().getDefaultLocaleCode()); }
    public ItemStack createTutorialBook(String locale) {
        return createTutorialBook(locale, "book_tutorial", "tutorial_book");
    }

    public ItemStack createMedievalTutorialBook(String locale) {
        return createTutorialBook(locale, "book_tutorial_medieval", "medieval_tutorial_book");
    }

    public ItemStack createModernTutorialBook(String locale) {
        return createTutorialBook(locale, "book_tutorial_modern", "modern_tutorial_book");
    }

    /**
     * Builds a written book from the locale keys <prefix>_title, book_tutorial_author and
     * <prefix>_page1 onward. Pages are read in order and stop at the first missing key. If page 1
     * is missing, the book gets no pages.
     */
    private ItemStack createTutorialBook(String locale, String keyPrefix, String itemId) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        if (meta != null) {
            meta.setTitle(color(plugin.getLocaleManager().get(locale, keyPrefix + "_title")));
            meta.setAuthor(color(plugin.getLocaleManager().get(locale, "book_tutorial_author")));

            List<String> pages = new ArrayList<>();
            // Load pages until a page key is missing (at most 30)
            for (int i = 1; i <= 30; i++) {
                String key = keyPrefix + "_page" + i;
                String page = plugin.getLocaleManager().get(locale, key);

                // If key returns the key itself, no more pages exist
                if (page.equals(key)) break;

                pages.add(color(page));
            }

            // Each page string is converted to a text component through TextUtil.comp before being
            // set, after the same '&' colour conversion as names and lore.
            meta.pages(pages.stream().map(TextUtil::comp).toList());
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, itemId);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Written-book variant with fallbacks: a missing title uses the item_city_industry_manual
     * name, and a missing author uses the shared tutorial author. Pages come from
     * book_city_industry_page1 and onward.
     */
    public ItemStack createCityIndustryManual(String locale) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        if (meta != null) {
            String title = plugin.getLocaleManager().get(locale, "book_city_industry_title");
            // A returned key equal to the requested key means no translation, so the fallback name
            // is used. If the fallback is also missing, its own key text becomes the title.
            if (title.equals("book_city_industry_title")) {
                title = plugin.getLocaleManager().get(locale, "item_city_industry_manual");
            }
            meta.setTitle(color(title));
            String author = plugin.getLocaleManager().get(locale, "book_city_industry_author");
            if (author.equals("book_city_industry_author")) {
                author = plugin.getLocaleManager().get(locale, "book_tutorial_author");
            }
            meta.setAuthor(color(author));

            List<String> pages = new ArrayList<>();
            // At most 20 pages are read, and reading stops at the first missing page. With pages 1
            // to 4 defined and page 5 missing, the book has 4 pages and any page 6 is ignored.
            for (int i = 1; i <= 20; i++) {
                String key = "book_city_industry_page" + i;
                String page = plugin.getLocaleManager().get(locale, key);
                if (page.equals(key)) break;
                pages.add(color(page));
            }
            meta.pages(pages.stream().map(TextUtil::comp).toList());
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "city_industry_manual");
            item.setItemMeta(meta);
        }
        return item;
    }

    // Overloads using the default or the player's locale
    public ItemStack getItem(String id) { return getItem(id, plugin.getLocaleManager().getDefaultLocaleCode()); }
    /**
     * The config option items.custom_items_use_default_locale, true when absent, makes every
     * player receive items built in the default locale. Only when it is set to false is the
     * player's own locale used for the name and lore.
     */
    public ItemStack getItem(String id, Player player) {
        // With the option on, stacks of the same id given to different players carry identical
        // names and lore.
        if (plugin.getConfig().getBoolean("items.custom_items_use_default_locale", true)) {
            return getItem(id, plugin.getLocaleManager().getDefaultLocaleCode());
        }
        return getItem(id, plugin.getLocaleManager().getPlayerLocale(player));
    }

    /**
     * Resolves an id to a new stack by testing cases in a fixed order, and the first match wins.
     * The order is numbered magic books, numbered misc items, tutorial books, city items, alchemy
     * brews, then the explicit switch. An id that matches none of these returns null, so callers
     * must check the result.
     */
    public ItemStack getItem(String id, String locale) {
        // Handle generic magic book IDs (everything but the four named books)
        if (id.startsWith("magic_book_") && !id.equals("magic_book_fire") && !id.equals("magic_book_life") && !id.equals("magic_book_wind") && !id.equals("magic_book_earth")) {
            // The four named books are excluded here and built by the switch below with the same
            // BOOK material. Any other magic_book_ id, including non-numeric suffixes, becomes a
            // generic BOOK item.
            return createMiscItem(id, Material.BOOK, locale);
        }
        // Handle generic misc item IDs
        if (id.startsWith("misc_item_")) {
            // Each numbered misc item from 1 to 50 is listed under some case. CLAY_BALL is
            // therefore used only for ids outside that range, such as misc_item_51 or misc_item_x.
            // PrommoCompat supplies the turtle scute material rather than a direct enum constant.
            Material mat = switch (id) {
                case "misc_item_1", "misc_item_7", "misc_item_35" -> Material.ECHO_SHARD;
                case "misc_item_2", "misc_item_18", "misc_item_34", "misc_item_36" -> Material.QUARTZ;
                case "misc_item_3", "misc_item_26", "misc_item_37" -> Material.MAGMA_CREAM;
                case "misc_item_4", "misc_item_32", "misc_item_47" -> Material.PRISMARINE_CRYSTALS;
                case "misc_item_5", "misc_item_16", "misc_item_42" -> Material.NETHERITE_SCRAP;
                case "misc_item_6", "misc_item_23", "misc_item_31" -> Material.GLOWSTONE_DUST;
                case "misc_item_8", "misc_item_48" -> PrommoCompat.turtleScuteMaterial();
                case "misc_item_9", "misc_item_25" -> Material.GHAST_TEAR;
                case "misc_item_10", "misc_item_28" -> Material.MOSS_BLOCK;
                case "misc_item_11", "misc_item_22", "misc_item_50" -> Material.ENDER_EYE;
                case "misc_item_12", "misc_item_27", "misc_item_43" -> Material.HEART_OF_THE_SEA;
                case "misc_item_13", "misc_item_19", "misc_item_33" -> Material.REDSTONE;
                case "misc_item_14", "misc_item_17", "misc_item_29" -> Material.GOLD_INGOT;
                case "misc_item_15", "misc_item_49" -> Material.IRON_INGOT;
                case "misc_item_20", "misc_item_44" -> Material.SPIDER_EYE;
                case "misc_item_21", "misc_item_39", "misc_item_46" -> Material.LAPIS_LAZULI;
                case "misc_item_24", "misc_item_30" -> Material.FLINT;
                case "misc_item_38", "misc_item_45" -> Material.EMERALD;
                case "misc_item_40", "misc_item_41" -> Material.AMETHYST_SHARD;
                default -> Material.CLAY_BALL;
            };
            return createMiscItem(id, mat, locale);
        }
        // The tutorial_book id is handled here even though the workbench id list does not contain
        // it.
        if (id.equals("tutorial_book")) return createTutorialBook(locale);
        if (id.equals("medieval_tutorial_book")) return createMedievalTutorialBook(locale);
        if (id.equals("modern_tutorial_book")) return createModernTutorialBook(locale);

        // City activity token items (misc)
        if (id.startsWith("city_")) {
            // The manual is the only city item built as a written book. The other city_ ids get a
            // base material from the table below, and an unknown city_ id defaults to PAPER.
            if ("city_industry_manual".equalsIgnoreCase(id)) {
                return createCityIndustryManual(locale);
            }
            // Locale.ROOT makes the lowercasing independent of the server's default locale.
            // createMiscItem is still passed the id in its original case, so the stored tag keeps
            // the caller's spelling.
            Material mat = switch (id.toLowerCase(Locale.ROOT)) {
                case "city_tariff_contract" -> Material.PAPER;
                case "city_factory_token" -> Material.COPPER_INGOT;
                case "city_water_coupon" -> Material.GLASS_BOTTLE;
                default -> Material.PAPER;
            };
            return createMiscItem(id, mat, locale);
        }

        // Brew ids are checked only after the prefix branches above, so a brew whose id began with
        // misc_item_, magic_book_ or city_ would be caught earlier.
        if (AlchemyBrewRecipes.isBrew(id)) {
            return createAlchemyBrew(id, locale);
        }

        // The switch matches on the lowercased id, so "Magic_Wand" also builds the wand. The
        // explicit cases pass fixed id literals to the builders, which means the stored tag is
        // always the lowercase canonical id.
        return switch(id.toLowerCase()) {
            case "magic_wand" -> createMagicWand(locale);
            case "dwarf_axe" -> createDwarfAxe(locale);
            case "mana_potion" -> createManaPotion(locale);
            case "purified_water" -> createPurifiedWater(locale);
            case "travel_ration" -> createTravelRation(locale);
            case "energy_bar" -> createEnergyBar(locale);
            case "prommo_workbench" -> createProMMOWorkbench(locale);

            // Modern Age gear (misc ids are resolved with locale strings)
            case "modern_multitool" -> createMiscItem("modern_multitool", Material.IRON_PICKAXE, locale);
            case "modern_helmet" -> createMiscItem("modern_helmet", Material.CHAINMAIL_HELMET, locale);
            case "modern_chestplate" -> createMiscItem("modern_chestplate", Material.CHAINMAIL_CHESTPLATE, locale);
            case "modern_leggings" -> createMiscItem("modern_leggings", Material.CHAINMAIL_LEGGINGS, locale);
            case "modern_boots" -> createMiscItem("modern_boots", Material.CHAINMAIL_BOOTS, locale);

            case "tech_medkit" -> createMiscItem("tech_medkit", Material.RED_DYE, locale);
            case "tech_scanner" -> createMiscItem("tech_scanner", Material.COMPASS, locale);
            case "tech_emp" -> createMiscItem("tech_emp", Material.LIGHTNING_ROD, locale);
            case "tech_overclock" -> createMiscItem("tech_overclock", Material.REDSTONE_TORCH, locale);
            case "drone_controller" -> createMiscItem("drone_controller", Material.AMETHYST_CLUSTER, locale);

            case "modern_adrenaline_injector" -> createMiscItem("modern_adrenaline_injector", Material.RED_DYE, locale);
            case "modern_nanite_patch" -> createMiscItem("modern_nanite_patch", Material.PAPER, locale);
            case "modern_stim_pack" -> createMiscItem("modern_stim_pack", Material.SUGAR, locale);
            case "modern_shield_battery" -> createMiscItem("modern_shield_battery", Material.COPPER_INGOT, locale);
            case "modern_tactical_scanner" -> createMiscItem("modern_tactical_scanner", Material.SPYGLASS, locale);
            case "modern_camo_cloak" -> createMiscItem("modern_camo_cloak", Material.GRAY_DYE, locale);
            case "modern_ration_pack" -> createMiscItem("modern_ration_pack", Material.BUNDLE, locale);
            case "modern_hydration_cartridge" -> createMiscItem("modern_hydration_cartridge", Material.PRISMARINE_CRYSTALS, locale);
            case "modern_energy_cell" -> createMiscItem("modern_energy_cell", Material.REDSTONE, locale);
            case "modern_overdrive_chip" -> createMiscItem("modern_overdrive_chip", Material.REPEATER, locale);
            case "modern_medic_drone" -> createMiscItem("modern_medic_drone", Material.PHANTOM_MEMBRANE, locale);
            case "modern_repair_foam" -> createMiscItem("modern_repair_foam", Material.SLIME_BALL, locale);
            case "modern_breach_charge" -> createMiscItem("modern_breach_charge", Material.FIRE_CHARGE, locale);
            case "modern_riot_plate" -> createMiscItem("modern_riot_plate", Material.IRON_INGOT, locale);
            case "modern_focus_lens" -> createMiscItem("modern_focus_lens", Material.AMETHYST_SHARD, locale);
            case "modern_grav_boots" -> createMiscItem("modern_grav_boots", Material.RABBIT_FOOT, locale);
            case "modern_thermal_filter" -> createMiscItem("modern_thermal_filter", Material.BLAZE_POWDER, locale);
            case "modern_cryo_pack" -> createMiscItem("modern_cryo_pack", Material.SNOWBALL, locale);
            case "modern_signal_jammer" -> createMiscItem("modern_signal_jammer", Material.SCULK_SENSOR, locale);
            case "modern_power_core" -> createMiscItem("modern_power_core", Material.REDSTONE_BLOCK, locale);

            // Magic books (Fire, Life, Wind, Earth)
            case "magic_book_fire" -> createMiscItem("magic_book_fire", Material.BOOK, locale);
            case "magic_book_life" -> createMiscItem("magic_book_life", Material.BOOK, locale);
            case "magic_book_wind" -> createMiscItem("magic_book_wind", Material.BOOK, locale);
            case "magic_book_earth" -> createMiscItem("magic_book_earth", Material.BOOK, locale);

            // Copper Tier
            case "copper_sword" -> createCopperSet(Material.IRON_SWORD, "sword", locale);
            case "copper_pickaxe" -> createCopperSet(Material.IRON_PICKAXE, "pickaxe", locale);
            case "copper_axe" -> createCopperSet(Material.IRON_AXE, "axe", locale);
            case "copper_shovel" -> createCopperSet(Material.IRON_SHOVEL, "shovel", locale);
            case "copper_hoe" -> createCopperSet(Material.IRON_HOE, "hoe", locale);
            case "copper_helmet" -> createCopperSet(Material.IRON_HELMET, "helmet", locale);
            case "copper_chestplate" -> createCopperSet(Material.IRON_CHESTPLATE, "chestplate", locale);
            case "copper_leggings" -> createCopperSet(Material.IRON_LEGGINGS, "leggings", locale);
            case "copper_boots" -> createCopperSet(Material.IRON_BOOTS, "boots", locale);

            // Emerald Tier
            case "emerald_sword" -> createEmeraldSet(Material.IRON_SWORD, "sword", locale);
            case "emerald_pickaxe" -> createEmeraldSet(Material.IRON_PICKAXE, "pickaxe", locale);
            case "emerald_axe" -> createEmeraldSet(Material.IRON_AXE, "axe", locale);
            case "emerald_shovel" -> createEmeraldSet(Material.IRON_SHOVEL, "shovel", locale);
            case "emerald_hoe" -> createEmeraldSet(Material.IRON_HOE, "hoe", locale);
            case "emerald_helmet" -> createEmeraldSet(Material.IRON_HELMET, "helmet", locale);
            case "emerald_chestplate" -> createEmeraldSet(Material.IRON_CHESTPLATE, "chestplate", locale);
            case "emerald_leggings" -> createEmeraldSet(Material.IRON_LEGGINGS, "leggings", locale);
            case "emerald_boots" -> createEmeraldSet(Material.IRON_BOOTS, "boots", locale);

            // Obsidian Tier
            case "obsidian_sword" -> createObsidianSet(Material.IRON_SWORD, "sword", locale);
            case "obsidian_pickaxe" -> createObsidianSet(Material.IRON_PICKAXE, "pickaxe", locale);
            case "obsidian_axe" -> createObsidianSet(Material.IRON_AXE, "axe", locale);
            case "obsidian_shovel" -> createObsidianSet(Material.IRON_SHOVEL, "shovel", locale);
            case "obsidian_hoe" -> createObsidianSet(Material.IRON_HOE, "hoe", locale);
            case "obsidian_helmet" -> createObsidianSet(Material.IRON_HELMET, "helmet", locale);
            case "obsidian_chestplate" -> createObsidianSet(Material.IRON_CHESTPLATE, "chestplate", locale);
            case "obsidian_leggings" -> createObsidianSet(Material.IRON_LEGGINGS, "leggings", locale);
            case "obsidian_boots" -> createObsidianSet(Material.IRON_BOOTS, "boots", locale);

            // Diamond Tier
            case "diamond_sword" -> createDiamondSet("sword", locale);
            case "diamond_pickaxe" -> createDiamondSet("pickaxe", locale);
            case "diamond_axe" -> createDiamondSet("axe", locale);
            case "diamond_shovel" -> createDiamondSet("shovel", locale);
            case "diamond_hoe" -> createDiamondSet("hoe", locale);
            case "diamond_helmet" -> createDiamondSet("helmet", locale);
            case "diamond_chestplate" -> createDiamondSet("chestplate", locale);
            case "diamond_leggings" -> createDiamondSet("leggings", locale);
            case "diamond_boots" -> createDiamondSet("boots", locale);

            // Netherite Tier
            case "netherite_sword" -> createNetheriteSet("sword", locale);
            case "netherite_pickaxe" -> createNetheriteSet("pickaxe", locale);
            case "netherite_axe" -> createNetheriteSet("axe", locale);
            case "netherite_shovel" -> createNetheriteSet("shovel", locale);
            case "netherite_hoe" -> createNetheriteSet("hoe", locale);
            case "netherite_helmet" -> createNetheriteSet("helmet", locale);
            case "netherite_chestplate" -> createNetheriteSet("chestplate", locale);
            case "netherite_leggings" -> createNetheriteSet("leggings", locale);
            case "netherite_boots" -> createNetheriteSet("boots", locale);

            // Starter Tier
            case "starter_sword" -> createStarterSet("sword", locale);
            case "starter_pickaxe" -> createStarterSet("pickaxe", locale);
            case "starter_axe" -> createStarterSet("axe", locale);
            case "starter_shovel" -> createStarterSet("shovel", locale);
            case "starter_hoe" -> createStarterSet("hoe", locale);
            case "starter_helmet" -> createStarterSet("helmet", locale);
            case "starter_chestplate" -> createStarterSet("chestplate", locale);
            case "starter_leggings" -> createStarterSet("leggings", locale);
            case "starter_boots" -> createStarterSet("boots", locale);

            case "dragon_essence" -> createMiscItem("dragon_essence", Material.DRAGON_BREATH, locale);
            case "mega_burger" -> createMiscItem("mega_burger", Material.BREAD, locale);

            // Named misc items
            case "shadow_gem" -> createMiscItem("shadow_gem", Material.ECHO_SHARD, locale);
            case "sun_stone" -> createMiscItem("sun_stone", Material.GLOWSTONE_DUST, locale);
            case "void_crystal" -> createMiscItem("void_crystal", Material.AMETHYST_SHARD, locale);
            case "forest_spirit" -> createMiscItem("forest_spirit", Material.FERN, locale);
            case "ocean_pearl" -> createMiscItem("ocean_pearl", Material.HEART_OF_THE_SEA, locale);
            case "inferno_core" -> createMiscItem("inferno_core", Material.MAGMA_BLOCK, locale);
            case "sky_feather" -> createMiscItem("sky_feather", Material.FEATHER, locale);
            case "ancient_relic" -> createMiscItem("ancient_relic", Material.RECOVERY_COMPASS, locale);
            case "mystic_dust" -> createMiscItem("mystic_dust", Material.SUGAR, locale);
            case "frozen_heart" -> createMiscItem("frozen_heart", Material.ICE, locale);
            case "poison_vial" -> createMiscItem("poison_vial", Material.SPIDER_EYE, locale);
            case "holy_water" -> createMiscItem("holy_water", Material.POTION, locale);
            case "dark_orb" -> createMiscItem("dark_orb", Material.ENDER_EYE, locale);
            case "titan_ingot" -> createMiscItem("titan_ingot", Material.NETHERITE_SCRAP, locale);
            case "star_fragment" -> createMiscItem("star_fragment", Material.NETHER_STAR, locale);
            case "life_elixir" -> createMiscItem("life_elixir", Material.HONEY_BOTTLE, locale);
            case "mana_crystal" -> createMiscItem("mana_crystal", Material.LAPIS_LAZULI, locale);
            case "cursed_bone" -> createMiscItem("cursed_bone", Material.BONE, locale);
            case "phoenix_ash" -> createMiscItem("phoenix_ash", Material.GUNPOWDER, locale);
            case "golden_feather" -> createMiscItem("golden_feather", Material.FEATHER, locale);
            case "emerald_shard" -> createMiscItem("emerald_shard", Material.PRISMARINE_SHARD, locale);
            case "ruby" -> createMiscItem("ruby", Material.REDSTONE, locale);
            case "sapphire" -> createMiscItem("sapphire", Material.LAPIS_LAZULI, locale);
            case "topaz" -> createMiscItem("topaz", Material.RAW_GOLD, locale);
            case "amethyst_gem" -> createMiscItem("amethyst_gem", Material.AMETHYST_CLUSTER, locale);
            case "onyx" -> createMiscItem("onyx", Material.COAL, locale);
            case "quartz_heart" -> createMiscItem("quartz_heart", Material.QUARTZ, locale);
            case "thunder_bolt" -> createMiscItem("thunder_bolt", Material.LIGHTNING_ROD, locale);

            // Unknown ids fall through to null rather than a placeholder item; createItemFromTier
            // and other callers receive this null unchanged.
            default -> null;
        };
    }
}
