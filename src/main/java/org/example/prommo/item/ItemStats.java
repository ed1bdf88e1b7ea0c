/*
 * Holds fixed combat and armor numbers for the custom gear, read by id from a static table that is
 * filled once when the class loads and not changed afterwards. A weapon entry has damage and
 * attack speed and an armor of zero. An armor entry has armor, with toughness from the obsidian
 * tier up, and zero damage. The two enums give the tier and item-type words with display names,
 * and the format helpers turn the numbers into display text.
 */
package org.example.prommo.item;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed stat values for every custom ProMMO item.
 */
public class ItemStats {

    /**
     * The id matches the key prefix for starter, diamond and netherite, as in "diamond_sword".
     * Copper, emerald and obsidian keys put "iron" between the tier and the type, as in
     * "copper_iron_sword".
     */
    public enum Tier {
        STARTER("starter", "Starter"),
        COPPER("copper", "Copper"),
        EMERALD("emerald", "Emerald"),
        OBSIDIAN("obsidian", "Obsidian"),
        DIAMOND("diamond", "Diamond"),
        NETHERITE("netherite", "Netherite");

        private final String id;
        private final String displayName;

        Tier(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * The id is the final word of each table key, for example "boots" in "netherite_boots".
     */
    public enum ItemType {
        SWORD("sword"),
        PICKAXE("pickaxe"),
        AXE("axe"),
        SHOVEL("shovel"),
        HOE("hoe"),
        HELMET("helmet"),
        CHESTPLATE("chestplate"),
        LEGGINGS("leggings"),
        BOOTS("boots");

        private final String id;

        ItemType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Every value is immutable once the object is built. A field that does not apply to the item
     * is 0.
     */
    private final double damage;
    private final double armor;
    private final double attackSpeed;
    private final double armorToughness;

    /**
     * Leaves toughness at 0, which is how every weapon and the starter-to-emerald armor are
     * defined.
     */
    public ItemStats(double damage, double armor, double attackSpeed) {
        this(damage, armor, attackSpeed, 0);
    }

    public ItemStats(double damage, double armor, double attackSpeed, double armorToughness) {
        this.damage = damage;
        this.armor = armor;
        this.attackSpeed = attackSpeed;
        this.armorToughness = armorToughness;
    }

    public double getDamage() {
        return damage;
    }

    public double getArmor() {
        return armor;
    }

    public double getAttackSpeed() {
        return attackSpeed;
    }

    public double getArmorToughness() {
        return armorToughness;
    }

    /**
     * Keys are all lowercase, which get and hasStats depend on because they lowercase the id they
     * are given. The map is private and is only written in the static block below.
     */
    private static final Map<String, ItemStats> STATS = new HashMap<>();

    static {
        // ==================== STARTER TIER ====================
        STATS.put("starter_sword", new ItemStats(4.5, 0, 1.45));
        // Within a tier, weapon damage rises from hoe to shovel to pickaxe to sword to axe, while
        // the axe has the lowest attack speed. Example: starter axe 6.5 at 1.02 against starter
        // sword 4.5 at 1.45.
        STATS.put("starter_pickaxe", new ItemStats(3.5, 0, 1.22));
        STATS.put("starter_axe", new ItemStats(6.5, 0, 1.02));
        STATS.put("starter_shovel", new ItemStats(2.8, 0, 1.02));
        STATS.put("starter_hoe", new ItemStats(2.2, 0, 1.02));
        STATS.put("starter_helmet", new ItemStats(0, 2, 0));
        STATS.put("starter_chestplate", new ItemStats(0, 5, 0));
        STATS.put("starter_leggings", new ItemStats(0, 4, 0));
        STATS.put("starter_boots", new ItemStats(0, 2, 0));

        // ==================== COPPER TIER ====================
        STATS.put("copper_iron_sword", new ItemStats(6.0, 0, 1.55));
        STATS.put("copper_iron_pickaxe", new ItemStats(5.0, 0, 1.25));
        STATS.put("copper_iron_axe", new ItemStats(8.0, 0, 1.02));
        STATS.put("copper_iron_shovel", new ItemStats(3.2, 0, 1.02));
        STATS.put("copper_iron_hoe", new ItemStats(2.5, 0, 1.02));
        STATS.put("copper_iron_helmet", new ItemStats(0, 3, 0));
        STATS.put("copper_iron_chestplate", new ItemStats(0, 8, 0));
        STATS.put("copper_iron_leggings", new ItemStats(0, 6, 0));
        STATS.put("copper_iron_boots", new ItemStats(0, 3, 0));

        // ==================== EMERALD TIER ====================
        STATS.put("emerald_iron_sword", new ItemStats(7.0, 0, 1.65));
        STATS.put("emerald_iron_pickaxe", new ItemStats(6.0, 0, 1.28));
        STATS.put("emerald_iron_axe", new ItemStats(9.5, 0, 1.03));
        STATS.put("emerald_iron_shovel", new ItemStats(3.5, 0, 1.03));
        STATS.put("emerald_iron_hoe", new ItemStats(2.8, 0, 1.03));
        STATS.put("emerald_iron_helmet", new ItemStats(0, 4, 0));
        STATS.put("emerald_iron_chestplate", new ItemStats(0, 10, 0));
        STATS.put("emerald_iron_leggings", new ItemStats(0, 7, 0));
        STATS.put("emerald_iron_boots", new ItemStats(0, 4, 0));

        // ==================== OBSIDIAN TIER ====================
        STATS.put("obsidian_iron_sword", new ItemStats(8.5, 0, 1.68));
        STATS.put("obsidian_iron_pickaxe", new ItemStats(7.5, 0, 1.30));
        STATS.put("obsidian_iron_axe", new ItemStats(11.0, 0, 1.04));
        STATS.put("obsidian_iron_shovel", new ItemStats(3.8, 0, 1.04));
        STATS.put("obsidian_iron_hoe", new ItemStats(3.0, 0, 1.04));
        // Toughness first appears in this tier at 0.5 and goes up by 0.5 per tier: diamond is 1.0
        // and netherite is 1.5.
        STATS.put("obsidian_iron_helmet", new ItemStats(0, 5, 0, 0.5));
        STATS.put("obsidian_iron_chestplate", new ItemStats(0, 12, 0, 0.5));
        STATS.put("obsidian_iron_leggings", new ItemStats(0, 9, 0, 0.5));
        STATS.put("obsidian_iron_boots", new ItemStats(0, 5, 0, 0.5));

        // ==================== DIAMOND TIER ====================
        STATS.put("diamond_sword", new ItemStats(9.5, 0, 1.78));
        STATS.put("diamond_pickaxe", new ItemStats(8.5, 0, 1.32));
        STATS.put("diamond_axe", new ItemStats(12.0, 0, 1.05));
        STATS.put("diamond_shovel", new ItemStats(4.2, 0, 1.05));
        STATS.put("diamond_hoe", new ItemStats(3.2, 0, 1.05));
        STATS.put("diamond_helmet", new ItemStats(0, 6, 0, 1.0));
        STATS.put("diamond_chestplate", new ItemStats(0, 14, 0, 1.0));
        STATS.put("diamond_leggings", new ItemStats(0, 10, 0, 1.0));
        STATS.put("diamond_boots", new ItemStats(0, 6, 0, 1.0));

        // ==================== NETHERITE TIER ====================
        STATS.put("netherite_sword", new ItemStats(10.5, 0, 1.88));
        STATS.put("netherite_pickaxe", new ItemStats(9.5, 0, 1.35));
        STATS.put("netherite_axe", new ItemStats(13.0, 0, 1.06));
        STATS.put("netherite_shovel", new ItemStats(4.5, 0, 1.06));
        STATS.put("netherite_hoe", new ItemStats(3.5, 0, 1.06));
        STATS.put("netherite_helmet", new ItemStats(0, 7, 0, 1.5));
        STATS.put("netherite_chestplate", new ItemStats(0, 16, 0, 1.5));
        STATS.put("netherite_leggings", new ItemStats(0, 11, 0, 1.5));
        STATS.put("netherite_boots", new ItemStats(0, 7, 0, 1.5));

        // Dwarf axe
        STATS.put("dwarf_axe", new ItemStats(13.5, 0, 1.07));
    }

    public static ItemStats get(String id) {
        // Lookup ignores case, so "Diamond_Sword" finds "diamond_sword". An unknown id returns
        // null, and a null id throws NullPointerException from toLowerCase.
        return STATS.get(id.toLowerCase());
    }

    public static boolean hasStats(String id) {
        return STATS.containsKey(id.toLowerCase());
    }

    public static String formatDamage(double dmg) {
        // Rounds to one decimal, so 13.0 becomes "13.0" and 4.25 becomes "4.3". The decimal
        // separator follows the JVM default locale.
        return String.format("%.1f", dmg);
    }

    public static String formatArmor(double armor) {
        // Rounds to a whole number, so 14.0 becomes "14".
        return String.format("%.0f", armor);
    }

    public static String formatToughness(double t) {
        return String.format("%.1f", t);
    }
}
