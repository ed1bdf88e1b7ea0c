/*
 * Looks up the raw materials that a workbench craft consumes, keyed by a craft id string, and
 * returns them as a list of ItemStacks, each giving a material and an amount. Brew ids are passed
 * to AlchemyBrewRecipes first. Every other id goes through an exact-match switch of named crafts.
 * Ids that match no case fall to a chain of prefix rules and a fixed token list. An id that
 * matches nothing yields an empty list. No state is kept between calls, so each call is
 * independent of earlier ones.
 */
package org.example.prommo.crafting;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Raw material requirements per workbench craft id. */
public final class WorkbenchCraftMaterials {
    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private WorkbenchCraftMaterials() {}

    /**
     * Tests exact, case-sensitive membership in a fixed set of token ids. It does no prefix
     * matching, so a name such as "ruby_sword" is not a member even though "ruby" is. It is used
     * only from the default branch of requirements, where a member gets the same cost as a
     * misc_item_ id.
     */
    private static boolean isTokenCraftMisc(String id) {
        return switch (id) {
            case "shadow_gem", "sun_stone", "void_crystal", "forest_spirit", "ocean_pearl", "inferno_core",
                    "sky_feather", "ancient_relic", "mystic_dust", "frozen_heart", "poison_vial", "dark_orb",
                    "titan_ingot", "star_fragment", "mana_crystal", "cursed_bone", "phoenix_ash", "golden_feather",
                    "emerald_shard", "ruby", "sapphire", "topaz", "amethyst_gem", "onyx", "quartz_heart", "thunder_bolt" -> true;
            default -> false;
        };
    }

    /**
     * Resolution runs in a fixed order: the brew lookup, then the exact-id switch, then the
     * default chain of prefix and token rules. The first stage that matches decides the result,
     * and later stages are never consulted. Quantities are stack amounts, so a requirement of 3
     * netherite ingots is one stack of size 3, not three separate stacks.
     */
    public static List<ItemStack> requirements(String id) {
        // The switch cases below fill this list and it is returned at the end. If no case or
        // prefix rule adds anything, it comes back empty rather than null.
        List<ItemStack> requirements = new ArrayList<>();
        // The brew check comes before the switch, so an id that AlchemyBrewRecipes treats as a
        // brew takes its requirements from there, even if a case of the same name exists below.
        if (AlchemyBrewRecipes.isBrew(id)) {
            return AlchemyBrewRecipes.requirements(id);
        }
        // Exact ids win over the prefix rules in the default branch. For example,
        // "magic_book_fire" matches its own case and needs 4 stacks: book, blaze powder, fire
        // charges and 4 netherite ingots. An unlisted id such as "magic_book_ice" reaches the
        // generic magic_book_ rule and needs 3 stacks. A null id that reaches this String switch
        // throws NullPointerException.
        switch (id) {
            // Each case adds its stacks in a fixed order, so the returned list order matches the
            // order written here, for example netherite before sticks for dwarf_axe.
            case "dwarf_axe" -> {
                requirements.add(new ItemStack(Material.NETHERITE_INGOT, 3));
                requirements.add(new ItemStack(Material.STICK, 2));
            }
            case "magic_wand" -> {
                requirements.add(new ItemStack(Material.DIAMOND, 1));
                requirements.add(new ItemStack(Material.STICK, 2));
            }
            case "life_elixir" -> {
                requirements.add(new ItemStack(Material.HONEY_BOTTLE, 2));
                requirements.add(new ItemStack(Material.GOLD_INGOT, 6));
            }
            case "holy_water" -> {
                // Material.POTION is given here without any potion meta, so the requirement is
                // stated only by material and count.
                requirements.add(new ItemStack(Material.POTION, 1));
                requirements.add(new ItemStack(Material.GOLD_INGOT, 4));
            }
            // The four elemental books share the same shape: one book, two stacks of an
            // element-specific pair of 2 each, and 4 netherite ingots. Only the two middle
            // materials change between fire, life, wind and earth.
            case "magic_book_fire" -> {
                requirements.add(new ItemStack(Material.BOOK, 1));
                requirements.add(new ItemStack(Material.BLAZE_POWDER, 2));
                requirements.add(new ItemStack(Material.FIRE_CHARGE, 2));
                requirements.add(new ItemStack(Material.NETHERITE_INGOT, 4));
            }
            case "magic_book_life" -> {
                requirements.add(new ItemStack(Material.BOOK, 1));
                requirements.add(new ItemStack(Material.GOLDEN_APPLE, 2));
                requirements.add(new ItemStack(Material.GHAST_TEAR, 2));
                requirements.add(new ItemStack(Material.NETHERITE_INGOT, 4));
            }
            case "magic_book_wind" -> {
                requirements.add(new ItemStack(Material.BOOK, 1));
                requirements.add(new ItemStack(Material.FEATHER, 2));
                requirements.add(new ItemStack(Material.PHANTOM_MEMBRANE, 2));
                requirements.add(new ItemStack(Material.NETHERITE_INGOT, 4));
            }
            case "magic_book_earth" -> {
                requirements.add(new ItemStack(Material.BOOK, 1));
                requirements.add(new ItemStack(Material.OBSIDIAN, 2));
                requirements.add(new ItemStack(Material.DIAMOND_BLOCK, 2));
                requirements.add(new ItemStack(Material.NETHERITE_INGOT, 4));
            }
            case "mana_potion" -> {
                requirements.add(new ItemStack(Material.LAPIS_LAZULI, 1));
                requirements.add(new ItemStack(Material.GLASS_BOTTLE, 1));
            }
            case "purified_water" -> {
                requirements.add(new ItemStack(Material.CHARCOAL, 1));
                requirements.add(new ItemStack(Material.POTION, 1));
            }
            case "travel_ration" -> {
                requirements.add(new ItemStack(Material.BREAD, 3));
                requirements.add(new ItemStack(Material.COOKED_PORKCHOP, 3));
            }
            case "energy_bar" -> {
                requirements.add(new ItemStack(Material.SUGAR, 2));
                requirements.add(new ItemStack(Material.COCOA_BEANS, 1));
            }
            case "mega_burger" -> {
                requirements.add(new ItemStack(Material.BREAD, 2));
                requirements.add(new ItemStack(Material.COOKED_BEEF, 3));
            }
            case "dragon_essence" -> {
                requirements.add(new ItemStack(Material.DIAMOND, 8));
                requirements.add(new ItemStack(Material.DRAGON_BREATH, 1));
            }
            // Three tutorial ids share one recipe through a multi-label case, so each of them
            // needs 1 book and 3 paper.
            case "tutorial_book", "medieval_tutorial_book", "modern_tutorial_book" -> {
                requirements.add(new ItemStack(Material.BOOK, 1));
                requirements.add(new ItemStack(Material.PAPER, 3));
            }
            case "modern_multitool" -> {
                requirements.add(new ItemStack(Material.IRON_INGOT, 4));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
            }
            case "city_industry_manual" -> {
                requirements.add(new ItemStack(Material.BOOK, 1));
                requirements.add(new ItemStack(Material.PAPER, 4));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
            }
            case "city_tariff_contract" -> {
                requirements.add(new ItemStack(Material.PAPER, 6));
                requirements.add(new ItemStack(Material.GOLD_NUGGET, 8));
                requirements.add(new ItemStack(Material.INK_SAC, 1));
            }
            // City crafts are matched only by their exact ids. Their "city_" prefix has no
            // fallback rule in the default branch, so an unlisted city_ id yields an empty list.
            case "city_factory_token" -> {
                requirements.add(new ItemStack(Material.COPPER_INGOT, 6));
                requirements.add(new ItemStack(Material.IRON_NUGGET, 8));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
            }
            case "city_water_coupon" -> {
                requirements.add(new ItemStack(Material.GLASS_BOTTLE, 4));
                requirements.add(new ItemStack(Material.KELP, 2));
                requirements.add(new ItemStack(Material.CLAY_BALL, 2));
            }
            // All four modern armour pieces cost the same, charged per piece. A full set of four
            // therefore totals 24 iron ingots, 16 copper ingots and 8 redstone.
            case "modern_helmet", "modern_chestplate", "modern_leggings", "modern_boots" -> {
                requirements.add(new ItemStack(Material.IRON_INGOT, 6));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 4));
                requirements.add(new ItemStack(Material.REDSTONE, 2));
            }
            case "tech_medkit" -> {
                requirements.add(new ItemStack(Material.PAPER, 2));
                requirements.add(new ItemStack(Material.HONEY_BOTTLE, 1));
                requirements.add(new ItemStack(Material.RED_DYE, 1));
            }
            case "tech_scanner" -> {
                requirements.add(new ItemStack(Material.COMPASS, 1));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
            }
            case "tech_emp" -> {
                requirements.add(new ItemStack(Material.LIGHTNING_ROD, 1));
                requirements.add(new ItemStack(Material.REDSTONE_BLOCK, 1));
                requirements.add(new ItemStack(Material.IRON_INGOT, 2));
            }
            case "tech_overclock" -> {
                requirements.add(new ItemStack(Material.REDSTONE_TORCH, 1));
                requirements.add(new ItemStack(Material.SUGAR, 2));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
            }
            case "drone_controller" -> {
                requirements.add(new ItemStack(Material.AMETHYST_SHARD, 2));
                requirements.add(new ItemStack(Material.REDSTONE, 6));
                requirements.add(new ItemStack(Material.IRON_INGOT, 2));
            }
            // The modern_ consumables and gear from here on each name their own materials. There
            // is no generic modern_ prefix rule, so only these exact ids, plus the armour and
            // multitool above, have modern_ requirements.
            case "modern_adrenaline_injector" -> {
                requirements.add(new ItemStack(Material.RED_DYE, 2));
                requirements.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                requirements.add(new ItemStack(Material.SUGAR, 2));
            }
            case "modern_nanite_patch" -> {
                requirements.add(new ItemStack(Material.PAPER, 2));
                requirements.add(new ItemStack(Material.IRON_NUGGET, 6));
                requirements.add(new ItemStack(Material.HONEY_BOTTLE, 1));
            }
            case "modern_stim_pack" -> {
                requirements.add(new ItemStack(Material.SUGAR, 3));
                requirements.add(new ItemStack(Material.REDSTONE, 2));
                requirements.add(new ItemStack(Material.GLOWSTONE_DUST, 1));
            }
            case "modern_shield_battery" -> {
                requirements.add(new ItemStack(Material.COPPER_INGOT, 4));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
                requirements.add(new ItemStack(Material.IRON_INGOT, 1));
            }
            case "modern_tactical_scanner" -> {
                requirements.add(new ItemStack(Material.SPYGLASS, 1));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
                requirements.add(new ItemStack(Material.AMETHYST_SHARD, 1));
            }
            case "modern_camo_cloak" -> {
                requirements.add(new ItemStack(Material.GRAY_DYE, 3));
                requirements.add(new ItemStack(Material.PHANTOM_MEMBRANE, 1));
                requirements.add(new ItemStack(Material.STRING, 4));
            }
            case "modern_ration_pack" -> {
                requirements.add(new ItemStack(Material.BREAD, 2));
                requirements.add(new ItemStack(Material.COOKED_BEEF, 1));
                requirements.add(new ItemStack(Material.PAPER, 1));
            }
            case "modern_hydration_cartridge" -> {
                requirements.add(new ItemStack(Material.PRISMARINE_CRYSTALS, 2));
                requirements.add(new ItemStack(Material.GLASS_BOTTLE, 2));
                requirements.add(new ItemStack(Material.KELP, 2));
            }
            case "modern_energy_cell" -> {
                requirements.add(new ItemStack(Material.REDSTONE, 6));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
                requirements.add(new ItemStack(Material.GLOWSTONE_DUST, 1));
            }
            case "modern_overdrive_chip" -> {
                requirements.add(new ItemStack(Material.REPEATER, 1));
                requirements.add(new ItemStack(Material.REDSTONE, 5));
                requirements.add(new ItemStack(Material.QUARTZ, 1));
            }
            case "modern_medic_drone" -> {
                requirements.add(new ItemStack(Material.PHANTOM_MEMBRANE, 2));
                requirements.add(new ItemStack(Material.HONEY_BOTTLE, 1));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
            }
            case "modern_repair_foam" -> {
                requirements.add(new ItemStack(Material.SLIME_BALL, 2));
                requirements.add(new ItemStack(Material.IRON_NUGGET, 8));
                requirements.add(new ItemStack(Material.CLAY_BALL, 2));
            }
            case "modern_breach_charge" -> {
                requirements.add(new ItemStack(Material.FIRE_CHARGE, 1));
                requirements.add(new ItemStack(Material.REDSTONE, 4));
                requirements.add(new ItemStack(Material.IRON_INGOT, 2));
            }
            case "modern_riot_plate" -> {
                requirements.add(new ItemStack(Material.IRON_INGOT, 5));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
                requirements.add(new ItemStack(Material.LEATHER, 2));
            }
            case "modern_focus_lens" -> {
                requirements.add(new ItemStack(Material.AMETHYST_SHARD, 2));
                requirements.add(new ItemStack(Material.GLASS, 2));
                requirements.add(new ItemStack(Material.REDSTONE, 1));
            }
            case "modern_grav_boots" -> {
                requirements.add(new ItemStack(Material.RABBIT_FOOT, 2));
                requirements.add(new ItemStack(Material.PHANTOM_MEMBRANE, 1));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
            }
            case "modern_thermal_filter" -> {
                requirements.add(new ItemStack(Material.BLAZE_POWDER, 2));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
                requirements.add(new ItemStack(Material.CHARCOAL, 2));
            }
            case "modern_cryo_pack" -> {
                requirements.add(new ItemStack(Material.SNOWBALL, 4));
                requirements.add(new ItemStack(Material.ICE, 2));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 1));
            }
            case "modern_signal_jammer" -> {
                requirements.add(new ItemStack(Material.SCULK_SENSOR, 1));
                requirements.add(new ItemStack(Material.REDSTONE, 5));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 2));
            }
            // This is the last explicit id. Any id not listed above falls through to the default
            // branch.
            case "modern_power_core" -> {
                requirements.add(new ItemStack(Material.REDSTONE_BLOCK, 1));
                requirements.add(new ItemStack(Material.COPPER_INGOT, 4));
                requirements.add(new ItemStack(Material.GLOWSTONE_DUST, 2));
            }
            // The default branch is an if/else-if chain, so only the first matching rule adds
            // anything. A name is never charged twice, even if it fits both a prefix rule and the
            // token list.
            default -> {
                if (id.startsWith("starter_")) {
                    // Weapon and tool starter ids cost planks and every other starter_ id costs
                    // leather. For example, "starter_sword" gives 3 oak planks and "starter_boots"
                    // gives 3 leather. The "axe" test is a substring check, so any starter_ id
                    // containing "axe" anywhere takes the planks branch.
                    if (id.contains("sword") || id.contains("pickaxe") || id.contains("axe")) {
                        requirements.add(new ItemStack(Material.OAK_PLANKS, 3));
                    } else {
                        requirements.add(new ItemStack(Material.LEATHER, 3));
                    }
                } else if (id.startsWith("magic_book_")) {
                    // This generic book recipe applies only to magic_book_ ids without their own
                    // case. It swaps the element pair for a single amethyst shard while keeping
                    // the book and the 4 netherite ingots.
                    requirements.add(new ItemStack(Material.BOOK, 1));
                    requirements.add(new ItemStack(Material.AMETHYST_SHARD, 1));
                    requirements.add(new ItemStack(Material.NETHERITE_INGOT, 4));
                } else if (id.startsWith("misc_item_")) {
                    // misc_item_ ids and token ids both cost 8 redstone and 1 iron ingot. The
                    // token check follows this prefix check, so a misc_item_ id never reaches the
                    // token lookup.
                    requirements.add(new ItemStack(Material.REDSTONE, 8));
                    requirements.add(new ItemStack(Material.IRON_INGOT, 1));
                } else if (isTokenCraftMisc(id)) {
                    requirements.add(new ItemStack(Material.REDSTONE, 8));
                    requirements.add(new ItemStack(Material.IRON_INGOT, 1));
                } else if (id.startsWith("copper_")) {
                    requirements.add(new ItemStack(Material.COPPER_INGOT, 10));
                } else if (id.startsWith("emerald_")) {
                    requirements.add(new ItemStack(Material.EMERALD, 10));
                } else if (id.startsWith("obsidian_")) {
                    requirements.add(new ItemStack(Material.OBSIDIAN, 10));
                } else if (id.startsWith("diamond_")) {
                    requirements.add(new ItemStack(Material.DIAMOND, 10));
                } else if (id.startsWith("netherite_")) {
                    // The netherite tier is charged in netherite scrap rather than ingots, still
                    // 10 of them.
                    requirements.add(new ItemStack(Material.NETHERITE_SCRAP, 10));
                }
            }
        }
        // For ids handled here, the list holds stacks created during this call. Unmatched ids,
        // including any unlisted prefix, return an empty list that holds no requirement.
        return requirements;
    }
}
