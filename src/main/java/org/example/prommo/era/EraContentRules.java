/*
 * Classifies item ids into the gameplay eras that may use them, using exact names and id prefixes
 * checked in a fixed order: shared items first, then modern names and prefixes, then medieval
 * names and prefixes, with everything else allowed in every era. Ids are compared in lower case,
 * and each result is a fresh EnumSet, so callers may change it without touching the shared
 * constants.
 */
package org.example.prommo.era;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.example.prommo.model.GameplayEra;

/**
 * Decides which gameplay eras an item id belongs to.
 */
public final class EraContentRules {
    /**
     * These templates are cloned on return and never handed out directly.
     */
    private static final EnumSet<GameplayEra> MEDIEVAL_ONLY = EnumSet.of(GameplayEra.MEDIEVAL);
    private static final EnumSet<GameplayEra> MODERN_ONLY = EnumSet.of(GameplayEra.MODERN);
    private static final EnumSet<GameplayEra> BOTH = EnumSet.allOf(GameplayEra.class);

    /**
     * Ids here are matched after lower-casing the input.
     */
    private static final Set<String> MODERN_ITEMS = Set.of(
            "city_industry_manual", "city_tariff_contract", "city_factory_token", "city_water_coupon",
            "modern_multitool", "modern_helmet", "modern_chestplate", "modern_leggings", "modern_boots",
            "tech_medkit", "tech_scanner", "tech_emp", "tech_overclock", "drone_controller");

    private static final Set<String> SHARED_ITEMS = Set.of(
            "prommo_workbench", "tutorial_book", "travel_ration", "energy_bar", "purified_water");

    private EraContentRules() {
    }

    /**
     * Null or blank ids and a null era are treated as allowed, so missing data never blocks an
     * item.
     */
    public static boolean isItemAllowed(String itemId, GameplayEra era) {
        if (itemId == null || itemId.isBlank() || era == null) {
            return true;
        }
        return erasForItem(itemId).contains(era);
    }

    /**
     * Order settles overlaps: a shared entry wins over any prefix, and modern prefixes are tested
     * before medieval ones. "Tech_EMP" lowers to tech_emp and yields modern only, while an
     * unlisted id such as wooden_stick yields both eras.
     */
    public static EnumSet<GameplayEra> erasForItem(String rawItemId) {
        if (rawItemId == null || rawItemId.isBlank()) {
            return BOTH.clone();
        }
        String itemId = rawItemId.toLowerCase(Locale.ROOT);
        if (SHARED_ITEMS.contains(itemId)) {
            return BOTH.clone();
        }
        if (MODERN_ITEMS.contains(itemId) || itemId.startsWith("city_") || itemId.startsWith("modern_")
                || itemId.startsWith("tech_") || itemId.startsWith("drone_")) {
            return MODERN_ONLY.clone();
        }
        // Listed unique items and material or starter prefixes are medieval only, so ids like
        // diamond_sword or magic_book_fire are kept out of the modern era.
        if (itemId.equals("medieval_tutorial_book") || itemId.equals("magic_wand") || itemId.equals("dwarf_axe")
                || itemId.startsWith("magic_book_") || itemId.startsWith("starter_") || itemId.startsWith("copper_")
                || itemId.startsWith("emerald_") || itemId.startsWith("obsidian_") || itemId.startsWith("diamond_")
                || itemId.startsWith("netherite_") || itemId.startsWith("misc_item_") || itemId.equals("dragon_essence")
                || itemId.equals("mega_burger") || itemId.equals("life_elixir") || itemId.equals("holy_water")
                || itemId.equals("shadow_gem") || itemId.equals("sun_stone") || itemId.equals("void_crystal")
                || itemId.equals("forest_spirit") || itemId.equals("ocean_pearl") || itemId.equals("inferno_core")
                || itemId.equals("sky_feather") || itemId.equals("ancient_relic") || itemId.equals("mystic_dust")
                || itemId.equals("frozen_heart") || itemId.equals("poison_vial") || itemId.equals("dark_orb")
                || itemId.equals("titan_ingot") || itemId.equals("star_fragment") || itemId.equals("mana_crystal")
                || itemId.equals("cursed_bone") || itemId.equals("phoenix_ash") || itemId.equals("golden_feather")
                || itemId.equals("emerald_shard") || itemId.equals("ruby") || itemId.equals("sapphire")
                || itemId.equals("topaz") || itemId.equals("amethyst_gem") || itemId.equals("onyx")
                || itemId.equals("quartz_heart") || itemId.equals("thunder_bolt")) {
            return MEDIEVAL_ONLY.clone();
        }
        // Ids starting with brew_ are medieval only as well.
        if (itemId.startsWith("brew_")) {
            return MEDIEVAL_ONLY.clone();
        }
        return BOTH.clone();
    }
}
