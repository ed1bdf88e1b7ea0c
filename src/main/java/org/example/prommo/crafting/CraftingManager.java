/*
 * Defines a fixed set of shaped crafting recipes keyed by string id and lets a player craft one
 * straight from inventory contents, with no crafting grid involved. The constructor fills the
 * recipe map once. craft looks up a Recipe and asks it to turn its pattern and ingredient list
 * into per-material totals. It then checks that the player holds every total and has room for the
 * result, and only then removes the materials and hands over the result item. applyQuality stands
 * apart and prefixes an item's display name with a tier label chosen from a numeric level.
 */
package org.example.prommo.crafting;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.InventoryUtil;
import org.example.prommo.util.TextUtil;

/**
 * Holds the recipe table and the craft and quality operations; the recipe map is only written
 * during construction, and after that the public methods read it.
 */
public class CraftingManager extends AbstractPrommoManager {

    /**
     * Maps each recipe id to its Recipe; as a HashMap it gives getAllRecipes no particular
     * iteration order.
     */
    private final Map<String, Recipe> recipes = new HashMap<>();

    /**
     * The recipes field initializer runs before this body, so loadRecipes can fill the map right
     * after the superclass constructor; the plugin reference handed to super is what craft later
     * uses for logging.
     */
    public CraftingManager(ProMMOPlugin plugin) {
        super(plugin);
        loadRecipes();
    }

    /**
     * Each key repeats the id given to its Recipe, and a second put with the same key would
     * replace the first. Pattern letters are not fixed codes: getRequiredMaterials binds them to
     * the ingredient array by order of first appearance, reading rows top to bottom and left to
     * right, so each ingredient list must follow that order. Entries listing more ingredients than
     * distinct letters, as the block recipes do with nine, leave the surplus entries unread.
     */
    private void loadRecipes() {
        recipes.put("iron_sword", new Recipe("iron_sword", "§7Eisen-Schwert",
                Material.IRON_SWORD, 1,
                new String[]{" I ", " I ", " S "},
                new Material[]{Material.IRON_INGOT, Material.STICK}));

        recipes.put("gold_sword", new Recipe("gold_sword", "§6Gold-Schwert",
                Material.GOLDEN_SWORD, 1,
                new String[]{" G ", " G ", " S "},
                new Material[]{Material.GOLD_INGOT, Material.STICK}));

        recipes.put("diamond_sword", new Recipe("diamond_sword", "§bDiamant-Schwert",
                Material.DIAMOND_SWORD, 1,
                new String[]{" D ", " D ", " S "},
                new Material[]{Material.DIAMOND, Material.STICK}));

        recipes.put("netherite_sword", new Recipe("netherite_sword", "§4Netherit-Schwert",
                Material.NETHERITE_SWORD, 1,
                new String[]{" N ", " N ", " S "},
                new Material[]{Material.NETHERITE_INGOT, Material.STICK}));

        recipes.put("iron_helmet", new Recipe("iron_helmet", "§7Eisen-Helm",
                Material.IRON_HELMET, 1,
                new String[]{"III", "I I"},
                new Material[]{Material.IRON_INGOT}));

        recipes.put("iron_chestplate", new Recipe("iron_chestplate", "§7Eisen-Brustplatte",
                Material.IRON_CHESTPLATE, 1,
                new String[]{"I I", "III", "III"},
                new Material[]{Material.IRON_INGOT}));

        recipes.put("iron_leggings", new Recipe("iron_leggings", "§7Eisen-Beinschienen",
                Material.IRON_LEGGINGS, 1,
                new String[]{"III", "I I", "I I"},
                new Material[]{Material.IRON_INGOT}));

        recipes.put("iron_boots", new Recipe("iron_boots", "§7Eisen-Stiefel",
                Material.IRON_BOOTS, 1,
                new String[]{"I I", "I I"},
                new Material[]{Material.IRON_INGOT}));

        recipes.put("diamond_helmet", new Recipe("diamond_helmet", "§bDiamant-Helm",
                Material.DIAMOND_HELMET, 1,
                new String[]{"DDD", "D D"},
                new Material[]{Material.DIAMOND}));

        recipes.put("diamond_chestplate", new Recipe("diamond_chestplate", "§bDiamant-Brustplatte",
                Material.DIAMOND_CHESTPLATE, 1,
                new String[]{"D D", "DDD", "DDD"},
                new Material[]{Material.DIAMOND}));

        recipes.put("iron_pickaxe", new Recipe("iron_pickaxe", "§7Eisen-Spitzhacke",
                Material.IRON_PICKAXE, 1,
                new String[]{"III", " S ", " S "},
                new Material[]{Material.IRON_INGOT, Material.STICK}));

        recipes.put("diamond_pickaxe", new Recipe("diamond_pickaxe", "§bDiamant-Spitzhacke",
                Material.DIAMOND_PICKAXE, 1,
                new String[]{"DDD", " S ", " S "},
                new Material[]{Material.DIAMOND, Material.STICK}));

        recipes.put("iron_axe", new Recipe("iron_axe", "§7Eisen-Axt",
                Material.IRON_AXE, 1,
                new String[]{" II", " SI", " S "},
                new Material[]{Material.IRON_INGOT, Material.STICK}));

        // The amount argument is the stack size produced per craft, so one arrow craft yields four
        // arrows and one glass craft yields two.
        recipes.put("arrow", new Recipe("arrow", "§fPfeil",
                Material.ARROW, 4,
                new String[]{" S ", " I ", " F "},
                new Material[]{Material.STICK, Material.FEATHER, Material.IRON_INGOT}));

        recipes.put("bow", new Recipe("bow", "§6Bogen",
                Material.BOW, 1,
                new String[]{" SI", "S S", "SI "},
                new Material[]{Material.STICK, Material.STRING}));

        recipes.put("crossbow", new Recipe("crossbow", "§6Armbrust",
                Material.CROSSBOW, 1,
                new String[]{"SI ", "STS", " SI"},
                new Material[]{Material.STICK, Material.STRING, Material.IRON_INGOT}));

        recipes.put("torch", new Recipe("torch", "§eFackel",
                Material.TORCH, 4,
                new String[]{" C ", " S "},
                new Material[]{Material.COAL, Material.STICK}));

        recipes.put("soul_torch", new Recipe("soul_torch", "§3Seelen-Fackel",
                Material.SOUL_TORCH, 2,
                new String[]{"SC ", " S "},
                new Material[]{Material.SOUL_SAND, Material.STICK}));

        recipes.put("iron_block", new Recipe("iron_block", "§7Eisen-Block",
                Material.IRON_BLOCK, 1,
                new String[]{"III", "III", "III"},
                new Material[]{Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT, Material.IRON_INGOT}));

        recipes.put("gold_block", new Recipe("gold_block", "§6Gold-Block",
                Material.GOLD_BLOCK, 1,
                new String[]{"GGG", "GGG", "GGG"},
                new Material[]{Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT}));

        recipes.put("diamond_block", new Recipe("diamond_block", "§bDiamant-Block",
                Material.DIAMOND_BLOCK, 1,
                new String[]{"DDD", "DDD", "DDD"},
                new Material[]{Material.DIAMOND, Material.DIAMOND, Material.DIAMOND, Material.DIAMOND, Material.DIAMOND, Material.DIAMOND, Material.DIAMOND, Material.DIAMOND, Material.DIAMOND}));

        recipes.put("emerald_block", new Recipe("emerald_block", "§aSmaragd-Block",
                Material.EMERALD_BLOCK, 1,
                new String[]{"EEE", "EEE", "EEE"},
                new Material[]{Material.EMERALD, Material.EMERALD, Material.EMERALD, Material.EMERALD, Material.EMERALD, Material.EMERALD, Material.EMERALD, Material.EMERALD, Material.EMERALD}));

        recipes.put("glass", new Recipe("glass", "§fGlas",
                Material.GLASS, 2,
                new String[]{" S ", "S S", " S "},
                new Material[]{Material.SAND, Material.SAND, Material.SAND}));

        recipes.put("glowstone", new Recipe("glowstone", "§eGlowstone",
                Material.GLOWSTONE, 2,
                new String[]{"GG ", "GG "},
                new Material[]{Material.GLOWSTONE_DUST, Material.GLOWSTONE_DUST}));

        recipes.put("netherite_scrap", new Recipe("netherite_scrap", "§4Netherit-Schrott",
                Material.NETHERITE_SCRAP, 2,
                new String[]{"SSB", "BAB", "BBS"},
                new Material[]{Material.SOUL_SAND, Material.BASALT, Material.ANCIENT_DEBRIS}));

        recipes.put("anvil", new Recipe("anvil", "§8Amboss",
                Material.ANVIL, 1,
                new String[]{"FFF", " I ", "III"},
                new Material[]{Material.IRON_BLOCK, Material.IRON_INGOT}));

        recipes.put("furnace", new Recipe("furnace", "§8Ofen",
                Material.FURNACE, 1,
                new String[]{"CCC", "C C", "CCC"},
                new Material[]{Material.COBBLESTONE, Material.COBBLESTONE, Material.COBBLESTONE}));

        recipes.put("chest", new Recipe("chest", "§6Truhe",
                Material.CHEST, 1,
                new String[]{"WWW", "W W", "WWW"},
                new Material[]{Material.OAK_PLANKS, Material.OAK_PLANKS, Material.OAK_PLANKS}));

        recipes.put("iron_door", new Recipe("iron_door", "§7Eisen-Tür",
                Material.IRON_DOOR, 1,
                new String[]{"II ", "II ", "II "},
                new Material[]{Material.IRON_INGOT, Material.IRON_INGOT}));

        recipes.put("shulker_box", new Recipe("shulker_box", "§5Shulker-Kiste",
                Material.SHULKER_BOX, 1,
                new String[]{"S S", " S ", "S S"},
                new Material[]{Material.SHULKER_SHELL, Material.SHULKER_SHELL}));

        recipes.put("hopper", new Recipe("hopper", "§8Trichter",
                Material.HOPPER, 1,
                new String[]{" I ", "CIC", " I "},
                new Material[]{Material.IRON_INGOT, Material.CHEST}));

        recipes.put("compass", new Recipe("compass", "§eKompass",
                Material.COMPASS, 1,
                new String[]{" I ", "IR ", " I "},
                new Material[]{Material.IRON_INGOT, Material.REDSTONE}));

        recipes.put("clock", new Recipe("clock", "§eUhr",
                Material.CLOCK, 1,
                new String[]{" G ", "GR ", " G "},
                new Material[]{Material.GOLD_INGOT, Material.REDSTONE}));

        recipes.put("map", new Recipe("map", "§fKarte",
                Material.MAP, 1,
                new String[]{" P ", "PR ", " P "},
                new Material[]{Material.PAPER, Material.REDSTONE}));

        recipes.put("spyglass", new Recipe("spyglass", "§eFernrohr",
                Material.SPYGLASS, 1,
                new String[]{" G ", " G ", " E "},
                new Material[]{Material.AMETHYST_SHARD, Material.COPPER_INGOT}));

        recipes.put("lantern", new Recipe("lantern", "§eLaterne",
                Material.LANTERN, 1,
                new String[]{" I ", "IGI", " I "},
                new Material[]{Material.IRON_INGOT, Material.TORCH}));

        recipes.put("soul_lantern", new Recipe("soul_lantern", "§3Seelen-Laterne",
                Material.SOUL_LANTERN, 1,
                new String[]{" I ", "ISI", " I "},
                new Material[]{Material.IRON_INGOT, Material.SOUL_TORCH}));
    }

    /**
     * Only checks that the id is registered; it says nothing about whether a given player holds
     * the materials, which craft checks on its own.
     */
    public boolean canCraft(String recipeId) {
        return recipes.containsKey(recipeId);
    }

    /**
     * Returns null for an id that was never registered.
     */
    public Recipe getRecipe(String recipeId) {
        return recipes.get(recipeId);
    }

    /**
     * Returns the HashMap's live values view rather than a snapshot, so removing through it would
     * remove recipes from this manager.
     */
    public Collection<Recipe> getAllRecipes() {
        return recipes.values();
    }

    /**
     * Returns false and leaves the inventory untouched when the id is unknown, the pattern cannot
     * be resolved, any material is short, or the result does not fit. All of these checks run
     * before the first removal, so a failed craft never consumes anything.
     */
    public boolean craft(Player player, String recipeId) {
        Recipe recipe = recipes.get(recipeId);
        if (recipe == null) return false;

        Map<Material, Integer> totals;
        // getRequiredMaterials throws IllegalStateException when a pattern has more distinct
        // symbols than ingredients; the message is logged as a warning and the craft is reported
        // as failed instead of the exception reaching the caller.
        try {
            totals = recipe.getRequiredMaterials();
        } catch (IllegalStateException ex) {
            plugin.getLogger().warning(ex.getMessage());
            return false;
        }

        // containsAtLeast sums matching stacks across the whole inventory, so eight iron ingots
        // split over two slots still satisfy the chestplate total of 8.
        for (Map.Entry<Material, Integer> e : totals.entrySet()) {
            ItemStack need = new ItemStack(e.getKey(), e.getValue());
            if (!player.getInventory().containsAtLeast(need, need.getAmount())) {
                return false;
            }
        }

        ItemStack result = recipe.getResult();
        // The space check uses the named stack built by getResult and runs before any removal, so
        // a full inventory ends the craft with the materials kept.
        if (!InventoryUtil.canFitMainStorage(player, result)) {
            return false;
        }

        // Removal runs only after every total passed the check above, with one removeItem call per
        // material, e.g. IRON_INGOT x2 and STICK x1 for the iron sword.
        for (Map.Entry<Material, Integer> e : totals.entrySet()) {
            ItemStack need = new ItemStack(e.getKey(), e.getValue());
            player.getInventory().removeItem(need);
        }

        // addItem returns whatever it could not place, keyed by argument index; each leftover is
        // dropped at the player's location so the crafted result is not discarded if space ran
        // short after the check.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(result);
        for (ItemStack left : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        return true;
    }

    /**
     * Prepends a quality label to the item's current display name, e.g. level 35 gives
     * "§e[Exzellent]" plus a space and the old name. Items without meta are left unchanged.
     * Calling it again puts a second label in front of the first, because the old name already
     * carries one.
     */
    public void applyQuality(ItemStack item, int level) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String quality = getQualityName(level);
            String old = "";
            try {
                // If reading the current name throws, old stays empty and the new name is just the
                // label followed by a trailing space.
                old = TextUtil.legacyDisplayName(meta);
            } catch (Exception ignored) {
            }
            TextUtil.applyDisplayName(meta, quality + " " + old);
            item.setItemMeta(meta);
        }
    }

    /**
     * Thresholds are tested from highest down, so a level lands in the first band it reaches: 50
     * and above, 30 to 49, 10 to 29, and anything below 10 including negatives.
     */
    private String getQualityName(int level) {
        if (level >= 50) return "§6[Meisterhaft]";
        if (level >= 30) return "§e[Exzellent]";
        if (level >= 10) return "§a[Gut]";
        return "§7[Gewöhnlich]";
    }

    /**
     * Describes one shaped recipe: rows of symbol characters in which a space marks an empty cell,
     * the ingredient list those symbols resolve to, and the result type and count.
     */
    public static class Recipe {
        private final String id;
        private final String displayName;
        private final Material resultType;
        private final int amount;
        private final String[] pattern;
        private final Material[] ingredients;

        /**
         * Package-private, so recipes are built only inside this package; the pattern and
         * ingredient arrays are stored as passed, not copied.
         */
        Recipe(String id, String displayName, Material resultType, int amount, String[] pattern, Material[] ingredients) {
            this.id = id;
            this.displayName = displayName;
            this.resultType = resultType;
            this.amount = amount;
            this.pattern = pattern;
            this.ingredients = ingredients;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Material getResultType() {
            return resultType;
        }

        public int getAmount() {
            return amount;
        }

        /**
         * Both this and getIngredients return the stored arrays themselves, so a caller that
         * changes them changes this recipe and every total computed from it afterwards.
         */
        public String[] getPattern() {
            return pattern;
        }

        public Material[] getIngredients() {
            return ingredients;
        }

        /**
         * Ordnet jedem Symbol im Muster die Zutat in Reihenfolge des ersten Auftretens zu und summiert die benötigten Materialien.
         */
        public Map<Material, Integer> getRequiredMaterials() {
            // Symbols get ingredient slots by first appearance, scanning rows top to bottom and
            // left to right, not by letter. Example: "SSB","BAB","BBS" maps S to index 0, B to
            // index 1 and A to index 2.
            Map<Character, Integer> charToIngredientIndex = new LinkedHashMap<>();
            // Counts the distinct symbols seen so far and is the next ingredient index to hand
            // out.
            int nextIdx = 0;
            for (String row : pattern) {
                for (char c : row.toCharArray()) {
                    if (c == ' ') {
                        continue;
                    }
                    if (!charToIngredientIndex.containsKey(c)) {
                        // Fails as soon as a new symbol would need an index past the end of
                        // ingredients, e.g. a pattern with three distinct letters and two
                        // ingredients throws on the third letter.
                        if (nextIdx >= ingredients.length) {
                            throw new IllegalStateException("Recipe " + id + ": mehr Muster-Symbole als Zutaten-Einträge");
                        }
                        charToIngredientIndex.put(c, nextIdx++);
                    }
                }
            }
            Map<Material, Integer> totals = new EnumMap<>(Material.class);
            for (String row : pattern) {
                for (char c : row.toCharArray()) {
                    if (c == ' ') {
                        continue;
                    }
                    // This lookup cannot miss, because the first pass registered every non-space
                    // character of the same pattern.
                    int idx = charToIngredientIndex.get(c);
                    Material mat = ingredients[idx];
                    totals.merge(mat, 1, Integer::sum);
                }
            }
            return totals;
        }

        /**
         * Builds a fresh stack on each call with the recipe's count and display name; if the type
         * has no meta the stack comes back unnamed.
         */
        public ItemStack getResult() {
            ItemStack item = new ItemStack(resultType, amount);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, displayName);
                item.setItemMeta(meta);
            }
            return item;
        }

        /**
         * Counts occupied cells rather than distinct symbols and caps the result at 9 for a 3x3
         * grid; the iron chestplate gives 8 and the iron helmet 5.
         */
        public int getIngredientCount() {
            int count = 0;
            for (String row : pattern) {
                for (char c : row.toCharArray()) {
                    if (c != ' ') {
                        count++;
                    }
                }
            }
            return Math.min(count, 9);
        }
    }
}
