/*
 * Holds a fixed table of brew ids and the ingredient stacks each one needs, looked up by id.
 * ALL_IDS lists the known ids, isBrew recognizes the id family by its prefix, and requirements
 * builds a fresh list of stacks for one id. Each listed recipe has exactly three stacks, starting
 * with one glass bottle.
 */
package org.example.prommo.crafting;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class AlchemyBrewRecipes {
    /**
     * Holds 26 ids in the same order as the cases in requirements; an id listed here without a
     * matching case would get an empty list from requirements.
     */
    public static final String[] ALL_IDS = {
        "brew_vigor", "brew_clarity", "brew_glow", "brew_frost", "brew_cinder", "brew_moss",
        "brew_tide", "brew_bloom", "brew_shadow", "brew_dawn", "brew_quicksilver", "brew_amber",
        "brew_verdant", "brew_void", "brew_solar", "brew_lunar", "brew_storm", "brew_earth",
        "brew_blood", "brew_mind", "brew_spirit", "brew_iron", "brew_golden", "brew_nether",
        "brew_aether", "brew_depths"
    };

    /**
     * Private so the class is used only through its static members.
     */
    private AlchemyBrewRecipes() {
    }

    /**
     * Checks only the prefix, so an id like brew_unknown returns true even though requirements
     * gives it no stacks; null returns false.
     */
    public static boolean isBrew(String id) {
        return id != null && id.startsWith("brew_");
    }

    /**
     * Each call returns a new mutable list of new stacks, so a caller can change amounts without
     * affecting other results. The id must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    public static List<ItemStack> requirements(String id) {
        List<ItemStack> req = new ArrayList<>();
        // Ids match exactly and case-sensitively, so BREW_VIGOR lands in the default branch.
        switch (id) {
            // Amounts are per stack; brew_vigor needs 1 + 2 + 2 = 5 items in all.
            case "brew_vigor" -> {
                // Each case adds the glass bottle first, so index 0 of any non-empty result is one
                // GLASS_BOTTLE.
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.REDSTONE, 2));
                req.add(new ItemStack(Material.SUGAR, 2));
            }
            case "brew_clarity" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.GOLDEN_CARROT, 1));
                req.add(new ItemStack(Material.QUARTZ, 2));
            }
            case "brew_glow" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.GLOWSTONE_DUST, 3));
                req.add(new ItemStack(Material.FIRE_CHARGE, 1));
            }
            case "brew_frost" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.ICE, 2));
                req.add(new ItemStack(Material.SNOWBALL, 4));
            }
            case "brew_cinder" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.BLAZE_POWDER, 2));
                req.add(new ItemStack(Material.MAGMA_CREAM, 1));
            }
            case "brew_moss" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.MOSS_BLOCK, 2));
                req.add(new ItemStack(Material.WHEAT_SEEDS, 4));
            }
            case "brew_tide" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.KELP, 4));
                req.add(new ItemStack(Material.PRISMARINE_SHARD, 2));
            }
            case "brew_bloom" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.DANDELION, 2));
                req.add(new ItemStack(Material.HONEYCOMB, 1));
            }
            // brew_shadow and brew_blood both end with one fermented spider eye and differ only in
            // their middle stack.
            case "brew_shadow" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.INK_SAC, 2));
                req.add(new ItemStack(Material.FERMENTED_SPIDER_EYE, 1));
            }
            // brew_dawn and brew_lunar both end with one phantom membrane; their middle stacks,
            // feathers and lapis, tell them apart.
            case "brew_dawn" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.FEATHER, 2));
                req.add(new ItemStack(Material.PHANTOM_MEMBRANE, 1));
            }
            case "brew_quicksilver" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.SUGAR, 3));
                req.add(new ItemStack(Material.RABBIT_FOOT, 1));
            }
            // brew_amber takes 1 + 1 + 6 = 8 items, with all six gold nuggets in a single stack.
            case "brew_amber" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.HONEY_BOTTLE, 1));
                req.add(new ItemStack(Material.GOLD_NUGGET, 6));
            }
            case "brew_verdant" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.CACTUS, 2));
                req.add(new ItemStack(Material.SLIME_BALL, 2));
            }
            case "brew_void" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.ENDER_PEARL, 1));
                req.add(new ItemStack(Material.CHORUS_FRUIT, 2));
            }
            case "brew_solar" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.GLOW_BERRIES, 4));
                req.add(new ItemStack(Material.TORCHFLOWER, 1));
            }
            case "brew_lunar" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.LAPIS_LAZULI, 3));
                req.add(new ItemStack(Material.PHANTOM_MEMBRANE, 1));
            }
            case "brew_storm" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.LIGHTNING_ROD, 1));
                req.add(new ItemStack(Material.COPPER_INGOT, 4));
            }
            // brew_earth has the largest total of the table, 1 + 4 + 4 = 9 items.
            case "brew_earth" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.CLAY_BALL, 4));
                req.add(new ItemStack(Material.GRAVEL, 4));
            }
            case "brew_blood" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.BEETROOT, 3));
                req.add(new ItemStack(Material.FERMENTED_SPIDER_EYE, 1));
            }
            case "brew_mind" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.BOOK, 1));
                req.add(new ItemStack(Material.LAPIS_LAZULI, 4));
            }
            case "brew_spirit" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.GHAST_TEAR, 1));
                req.add(new ItemStack(Material.GLOWSTONE_DUST, 2));
            }
            // Nether wart appears here with 2 and in brew_nether with 3, so the two recipes change
            // independently.
            case "brew_iron" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.IRON_INGOT, 2));
                req.add(new ItemStack(Material.NETHER_WART, 2));
            }
            case "brew_golden" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.GOLDEN_APPLE, 1));
                req.add(new ItemStack(Material.GOLD_NUGGET, 4));
            }
            case "brew_nether" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.NETHER_WART, 3));
                req.add(new ItemStack(Material.CRIMSON_FUNGUS, 2));
            }
            // brew_aether has the smallest total, 1 + 1 + 1 = 3 items; chorus fruit also appears
            // in brew_void, which takes 2.
            case "brew_aether" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.SHULKER_SHELL, 1));
                req.add(new ItemStack(Material.CHORUS_FRUIT, 1));
            }
            case "brew_depths" -> {
                req.add(new ItemStack(Material.GLASS_BOTTLE, 1));
                req.add(new ItemStack(Material.SCULK_VEIN, 2));
                req.add(new ItemStack(Material.ECHO_SHARD, 1));
            }
            // Unknown ids fall here and yield an empty list rather than an exception.
            default -> {
            }
        }
        // An empty list is the only sign of an unknown id, since no case adds zero stacks.
        return req;
    }
}
