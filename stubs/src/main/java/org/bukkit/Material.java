// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

/**
 * Block and item types. The constants are those the plugin and its data name; what each one is
 * (air, block, solid, edible, item, stack size) follows from its name by the rules below.
 */
public enum Material implements Keyed {
    /**
     * Only some of the game's materials are declared, so names such as TALL_GRASS or any bed give
     * null from matchMaterial and fall in no tag, though Bukkit has them.
     */
    ACACIA_DOOR, ACTIVATOR_RAIL, AIR, ALLIUM, AMETHYST_CLUSTER, AMETHYST_SHARD, ANCIENT_DEBRIS, ANDESITE,
    ANVIL, APPLE, ARROW, AZALEA, AZURE_BLUET, BAMBOO, BAMBOO_DOOR, BAMBOO_SAPLING, BARREL, BARRIER, BASALT,
    BEACON, BEDROCK, BEETROOT, BEETROOTS, BELL, BIRCH_DOOR, BLACKSTONE, BLACK_STAINED_GLASS_PANE,
    BLAST_FURNACE, BLAZE_POWDER, BLAZE_ROD, BLUE_ORCHID, BONE, BOOK, BOOKSHELF, BOW, BOWL, BREAD,
    BREWING_STAND, BRICKS, BROWN_MUSHROOM, BROWN_MUSHROOM_BLOCK, BROWN_WOOL, BUNDLE, CACTUS, CAKE,
    CALIBRATED_SCULK_SENSOR, CAMPFIRE, CARROT, CARROTS, CARTOGRAPHY_TABLE, CAULDRON, CAVE_AIR,
    CHAINMAIL_BOOTS, CHAINMAIL_CHESTPLATE, CHAINMAIL_HELMET, CHAINMAIL_LEGGINGS, CHAIN_COMMAND_BLOCK,
    CHARCOAL, CHERRY_DOOR, CHERRY_LEAVES, CHERRY_LOG, CHEST, CHEST_MINECART, CHIPPED_ANVIL,
    CHISELED_QUARTZ_BLOCK, CHISELED_STONE_BRICKS, CHISELED_TUFF, CHORUS_FRUIT, CLAY, CLAY_BALL, CLOCK, COAL,
    COAL_BLOCK, COAL_ORE, COARSE_DIRT, COBBLED_DEEPSLATE, COBBLESTONE, COBBLESTONE_SLAB, COBBLESTONE_WALL,
    COCOA_BEANS, COD, COMMAND_BLOCK, COMPARATOR, COMPASS, COMPOSTER, COOKED_BEEF, COOKED_PORKCHOP, COOKIE,
    COPPER_BLOCK, COPPER_INGOT, COPPER_ORE, CORNFLOWER, CRACKED_STONE_BRICKS, CRAFTING_TABLE, CRIMSON_DOOR,
    CRIMSON_FUNGUS, CRIMSON_HYPHAE, CRIMSON_NYLIUM, CRIMSON_STEM, CROSSBOW, CRYING_OBSIDIAN, CUT_COPPER,
    DAMAGED_ANVIL, DANDELION, DARK_OAK_DOOR, DARK_OAK_LEAVES, DARK_OAK_LOG, DARK_OAK_PLANKS,
    DARK_OAK_SLAB, DAYLIGHT_DETECTOR, DEAD_BUSH, DEEPSLATE, DEEPSLATE_BRICKS,
    DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE,
    DEEPSLATE_REDSTONE_ORE, DEEPSLATE_TILES, DETECTOR_RAIL, DIAMOND, DIAMOND_AXE, DIAMOND_BLOCK,
    DIAMOND_BOOTS, DIAMOND_CHESTPLATE, DIAMOND_HELMET, DIAMOND_HOE, DIAMOND_HORSE_ARMOR, DIAMOND_LEGGINGS,
    DIAMOND_ORE, DIAMOND_PICKAXE, DIAMOND_SHOVEL, DIAMOND_SWORD, DIORITE, DIRT, DIRT_PATH, DISPENSER,
    DRAGON_BREATH, DRAGON_EGG, DRAGON_HEAD, DROPPER, ECHO_SHARD, ELYTRA, EMERALD, EMERALD_BLOCK,
    ENCHANTED_BOOK, ENCHANTING_TABLE, ENDER_CHEST, ENDER_EYE, ENDER_PEARL, END_PORTAL_FRAME, END_STONE,
    EXPERIENCE_BOTTLE, FARMLAND, FEATHER, FERMENTED_SPIDER_EYE, FERN, FIRE, FIREWORK_ROCKET, FIREWORK_STAR,
    FIRE_CHARGE, FLINT, FLOWERING_AZALEA, FURNACE, GHAST_TEAR, GLASS, GLASS_BOTTLE, GLISTERING_MELON_SLICE,
    GLOWSTONE, GLOWSTONE_DUST, GLOW_BERRIES, GOLDEN_APPLE, GOLDEN_AXE, GOLDEN_CARROT,
    GOLDEN_HOE, GOLDEN_HORSE_ARMOR, GOLDEN_PICKAXE,
    GOLDEN_SHOVEL, GOLDEN_SWORD, GOLD_BLOCK, GOLD_INGOT, GOLD_NUGGET, GOLD_ORE, GRANITE, GRASS_BLOCK, GRAVEL,
    GRAY_DYE, GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, GRINDSTONE, GUNPOWDER, HAY_BLOCK,
    HEART_OF_THE_SEA, HONEYCOMB, HONEY_BOTTLE, HOPPER, ICE, INK_SAC, IRON_AXE, IRON_BARS, IRON_BLOCK,
    IRON_BOOTS, IRON_CHESTPLATE, IRON_DOOR, IRON_HELMET, IRON_HOE, IRON_HORSE_ARMOR, IRON_INGOT,
    IRON_LEGGINGS, IRON_NUGGET, IRON_ORE, IRON_PICKAXE, IRON_SHOVEL, IRON_SWORD, JIGSAW, JUNGLE_DOOR,
    JUNGLE_LEAVES, JUNGLE_LOG, KELP, KELP_PLANT, LANTERN, LAPIS_BLOCK, LAPIS_LAZULI, LAVA,
    LAVA_BUCKET, LEATHER, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET, LEATHER_HORSE_ARMOR,
    LEATHER_LEGGINGS, LECTERN, LIGHTNING_ROD, LIME_STAINED_GLASS_PANE, LIME_WOOL, LINGERING_POTION,
    LODESTONE, LOOM, MAGMA_BLOCK, MAGMA_CREAM, MANGROVE_DOOR, MANGROVE_LEAVES, MANGROVE_LOG,
    MANGROVE_PROPAGULE, MANGROVE_ROOTS, MAP, MELON, MINECART, MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS,
    MOSSY_STONE_BRICK_SLAB, MOSS_BLOCK, MUD, MUDDY_MANGROVE_ROOTS, MUSHROOM_STEM, MYCELIUM, NAME_TAG,
    NETHERITE_AXE, NETHERITE_BLOCK, NETHERITE_BOOTS, NETHERITE_CHESTPLATE, NETHERITE_HELMET, NETHERITE_HOE,
    NETHERITE_INGOT, NETHERITE_LEGGINGS, NETHERITE_PICKAXE, NETHERITE_SCRAP, NETHERITE_SHOVEL,
    NETHERITE_SWORD, NETHERRACK, NETHER_STAR, NETHER_WART, OAK_DOOR, OAK_FENCE, OAK_LEAVES, OAK_LOG,
    OAK_PLANKS, OAK_SAPLING, OAK_SIGN, OAK_SLAB, OBSERVER, OBSIDIAN, ORANGE_WOOL, OXEYE_DAISY, PACKED_ICE, PAPER,
    PHANTOM_MEMBRANE, PINK_PETALS, PISTON, PLAYER_HEAD, PODZOL, POLISHED_DEEPSLATE, POPPY, POTATOES, POTION,
    POWDER_SNOW, POWERED_RAIL, PRISMARINE, PRISMARINE_CRYSTALS, PRISMARINE_SHARD, PUMPKIN, QUARTZ,
    QUARTZ_BLOCK, QUARTZ_BRICKS, RABBIT_FOOT, RAIL, RAW_GOLD, RAW_IRON, RECOVERY_COMPASS, REDSTONE,
    REDSTONE_BLOCK, REDSTONE_LAMP, REDSTONE_ORE, REDSTONE_TORCH, REDSTONE_WALL_TORCH, RED_DYE, RED_MUSHROOM,
    RED_MUSHROOM_BLOCK, RED_SAND, RED_SANDSTONE, RED_STAINED_GLASS_PANE, RED_WOOL, REINFORCED_DEEPSLATE,
    REPEATER, REPEATING_COMMAND_BLOCK, RESPAWN_ANCHOR, ROOTED_DIRT, ROTTEN_FLESH, SADDLE, SAND, SANDSTONE,
    SCULK, SCULK_CATALYST, SCULK_SENSOR, SCULK_SHRIEKER, SCULK_VEIN, SEAGRASS, SHIELD, SHORT_GRASS,
    SHULKER_BOX, SHULKER_SHELL, SKELETON_SKULL, SLIME_BALL, SMITHING_TABLE, SMOKER, SMOOTH_QUARTZ, SNOWBALL,
    SNOW_BLOCK, SOUL_CAMPFIRE, SOUL_FIRE, SOUL_LANTERN, SOUL_SAND, SOUL_SOIL, SOUL_TORCH, SOUL_WALL_TORCH,
    SPAWNER, SPIDER_EYE, SPLASH_POTION, SPRUCE_DOOR, SPRUCE_LEAVES, SPRUCE_LOG, SPRUCE_PLANKS,
    SPRUCE_SAPLING, SPYGLASS, STICK, STONE, STONECUTTER, STONE_AXE, STONE_BRICKS, STONE_BRICK_SLAB,
    STONE_BRICK_WALL, STONE_HOE, STONE_PICKAXE, STONE_PRESSURE_PLATE, STONE_SHOVEL, STONE_SWORD, STRING,
    STRUCTURE_BLOCK, SUGAR, SUGAR_CANE, SUNFLOWER, SUSPICIOUS_GRAVEL, SWEET_BERRIES, SWEET_BERRY_BUSH,
    TALL_SEAGRASS, TERRACOTTA, TINTED_GLASS, TNT, TORCH, TORCHFLOWER, TOTEM_OF_UNDYING, TRAPPED_CHEST,
    TRIAL_SPAWNER, TRIDENT, TROPICAL_FISH, TUFF_BRICKS, TURTLE_SCUTE, VAULT, VOID_AIR, WALL_TORCH,
    WARPED_DOOR, WARPED_FUNGUS, WARPED_HYPHAE, WARPED_NYLIUM, WARPED_STEM, WATER, WATER_CAULDRON,
    WAXED_COPPER_BLOCK, WHEAT, WHEAT_SEEDS, WHITE_BANNER, WHITE_WOOL, WITHER_SKELETON_SKULL, WOODEN_AXE,
    WOODEN_HOE, WOODEN_PICKAXE, WOODEN_SHOVEL, WOODEN_SWORD, WRITABLE_BOOK, WRITTEN_BOOK, ZOMBIE_HEAD;

    /** Name endings of things that exist only as items, never as placed blocks. */
    private static final String[] ITEM_ONLY_SUFFIXES = {
        "_SWORD", "_AXE", "_PICKAXE", "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS",
        "_HORSE_ARMOR", "_INGOT", "_NUGGET", "_SCRAP", "_DYE", "_SEEDS", "_SHARD", "_BUCKET", "_MINECART",
        "_BOAT", "_SPAWN_EGG", "_BOTTLE", "_BALL", "_DUST", "_STAR", "_POTION", "_BOOK", "_SLICE", "_STEW",
        "_SOUP", "_PIE", "_EYE", "_FRUIT", "_BERRIES", "_BEANS", "_CRYSTALS", "_MEMBRANE", "_CREAM", "_TEAR",
        "_SHELL", "_FOOT", "_HIDE", "_SCUTE", "_FLESH", "_ROCKET", "_CHARGE", "_LAZULI", "_SAC", "_TAG",
        "_APPLE", "_CARROT", "_ON_A_STICK", "_PATTERN", "_SMITHING_TEMPLATE"
    };

    /** Items whose names follow no family ending. */
    private static final Set<String> ITEM_ONLY_NAMES = Set.of(
        "APPLE", "ARROW", "BAKED_POTATO", "BEEF", "BEETROOT", "BONE", "BOOK", "BOW", "BOWL", "BREAD", "BRICK",
        "BUCKET", "BUNDLE", "CARROT", "CHARCOAL", "CHICKEN", "CLOCK", "COAL", "COD", "COMPASS", "COOKIE",
        "CROSSBOW", "DIAMOND", "DRAGON_BREATH", "EGG", "ELYTRA", "EMERALD", "ENDER_PEARL", "FEATHER", "FLINT",
        "FLINT_AND_STEEL", "GUNPOWDER", "HEART_OF_THE_SEA", "HONEYCOMB", "LEATHER", "MAP", "MINECART", "MUTTON",
        "NETHER_BRICK", "PAPER", "POISONOUS_POTATO", "PORKCHOP", "POTATO", "POTION", "PUFFERFISH", "QUARTZ",
        "RABBIT", "RECOVERY_COMPASS", "REDSTONE", "SADDLE", "SALMON", "SHEARS", "SHIELD", "SNOWBALL",
        "SPYGLASS", "STICK", "STRING", "SUGAR", "TOTEM_OF_UNDYING", "TRIDENT", "TROPICAL_FISH");

    /** Blocks that exist only placed in a world: no item of that name. */
    private static final Set<String> BLOCK_ONLY_NAMES = Set.of(
        "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE", "SOUL_FIRE", "CARROTS", "POTATOES", "BEETROOTS",
        "SWEET_BERRY_BUSH", "KELP_PLANT", "TALL_SEAGRASS", "BAMBOO_SAPLING", "COCOA", "TRIPWIRE",
        "REDSTONE_WIRE", "CAVE_VINES", "CAVE_VINES_PLANT", "PISTON_HEAD", "MOVING_PISTON", "BUBBLE_COLUMN",
        "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "FROSTED_ICE");

    /** Blocks without a collision box: plants, flowers, fluids, torches, rails, wires and the like. */
    private static final Set<String> NON_SOLID_NAMES = Set.of(
        "WATER", "LAVA", "FIRE", "SOUL_FIRE", "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH",
        "SEAGRASS", "TALL_SEAGRASS", "KELP", "KELP_PLANT", "SUGAR_CANE", "WHEAT", "CARROTS", "POTATOES",
        "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH", "BROWN_MUSHROOM", "RED_MUSHROOM", "CRIMSON_FUNGUS",
        "WARPED_FUNGUS", "CRIMSON_ROOTS", "WARPED_ROOTS", "HANGING_ROOTS", "MANGROVE_PROPAGULE", "DANDELION",
        "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY",
        "WITHER_ROSE", "TORCHFLOWER", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "PINK_PETALS", "SCULK_VEIN",
        "GLOW_LICHEN", "VINE", "LADDER", "LEVER", "COBWEB", "TRIPWIRE", "REDSTONE_WIRE", "CAVE_VINES",
        "CAVE_VINES_PLANT", "WEEPING_VINES", "TWISTING_VINES", "SPORE_BLOSSOM", "BUBBLE_COLUMN",
        "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "STRUCTURE_VOID", "LIGHT");

    /** Food that is not cooked meat, a stew, a soup or a pie. */
    private static final Set<String> FOOD_NAMES = Set.of(
        "APPLE", "BAKED_POTATO", "BEEF", "BEETROOT", "BREAD", "CARROT", "CHICKEN", "CHORUS_FRUIT", "COD",
        "COOKIE", "DRIED_KELP", "ENCHANTED_GOLDEN_APPLE", "GLOW_BERRIES", "GOLDEN_APPLE", "GOLDEN_CARROT",
        "HONEY_BOTTLE", "MELON_SLICE", "MUTTON", "POISONOUS_POTATO", "PORKCHOP", "POTATO", "PUFFERFISH",
        "RABBIT", "ROTTEN_FLESH", "SALMON", "SPIDER_EYE", "SWEET_BERRIES", "TROPICAL_FISH");

    /** Name endings of things that do not stack: tools, weapons, armour, filled containers. */
    private static final String[] UNSTACKABLE_SUFFIXES = {
        "_SWORD", "_AXE", "_PICKAXE", "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS",
        "_HORSE_ARMOR", "_BUCKET", "_MINECART", "_BOAT", "_POTION", "_STEW", "_SOUP", "_BED", "SHULKER_BOX",
        "_ON_A_STICK", "_PATTERN"
    };

    private static final Set<String> UNSTACKABLE_NAMES = Set.of(
        "BOW", "CROSSBOW", "TRIDENT", "SHIELD", "ELYTRA", "FISHING_ROD", "SHEARS", "FLINT_AND_STEEL", "SADDLE",
        "TOTEM_OF_UNDYING", "ENCHANTED_BOOK", "WRITABLE_BOOK", "KNOWLEDGE_BOOK", "BUNDLE", "CAKE", "SPYGLASS",
        "MINECART", "POTION", "DEBUG_STICK");

    private static final Set<String> STACK_OF_16_NAMES = Set.of(
        "ENDER_PEARL", "SNOWBALL", "EGG", "BUCKET", "HONEY_BOTTLE", "WRITTEN_BOOK", "ARMOR_STAND");

    private NamespacedKey key;
    private boolean air;
    private boolean block;
    private boolean solid;
    private boolean edible;
    private boolean item;
    private int maxStackSize;

    static {
        // Every flag below comes from the constant's name by the rules in this file, not from the
        // game's block and item data as in Bukkit, so a name the rules misjudge carries a wrong
        // flag only here.
        for (Material material : values()) {
            String name = material.name();
            material.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
            material.air = name.equals("AIR") || name.endsWith("_AIR");
            // Air types count as no block here, whereas Bukkit's isBlock returns true for AIR,
            // CAVE_AIR and VOID_AIR.
            material.block = !material.air && !isItemOnly(name);
            material.item = !BLOCK_ONLY_NAMES.contains(name) && !name.startsWith("POTTED_")
                    && !name.contains("WALL_TORCH") && !name.contains("WALL_SIGN") && !name.contains("WALL_BANNER")
                    && !name.contains("WALL_HEAD") && !name.contains("WALL_SKULL") && !name.endsWith("_CAULDRON");
            material.solid = material.block && !NON_SOLID_NAMES.contains(name) && !isThinBlock(name);
            material.edible = FOOD_NAMES.contains(name) || name.startsWith("COOKED_")
                    || name.endsWith("_STEW") || name.endsWith("_SOUP") || name.endsWith("_PIE");
            material.maxStackSize = stackSizeOf(name);
        }
    }

    private static boolean isItemOnly(String name) {
        if (ITEM_ONLY_NAMES.contains(name)) {
            return true;
        }
        if (name.startsWith("COOKED_") || name.startsWith("RAW_") && !name.endsWith("_BLOCK")) {
            return true;
        }
        // Rods, powders: lightning and end rods and concrete powder are blocks.
        if (name.endsWith("_ROD")) {
            return !name.equals("LIGHTNING_ROD") && !name.equals("END_ROD");
        }
        if (name.endsWith("_POWDER")) {
            return !name.endsWith("CONCRETE_POWDER");
        }
        for (String suffix : ITEM_ONLY_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** Torches, rails, signs, buttons, pressure plates, saplings and tulips have no collision box. */
    private static boolean isThinBlock(String name) {
        return name.endsWith("TORCH") || name.endsWith("RAIL") || name.endsWith("_SIGN") || name.endsWith("_BUTTON")
                || name.endsWith("_PRESSURE_PLATE") || name.endsWith("_SAPLING") || name.endsWith("_TULIP");
    }

    private static int stackSizeOf(String name) {
        if (UNSTACKABLE_NAMES.contains(name) || name.startsWith("MUSIC_DISC_")) {
            return 1;
        }
        for (String suffix : UNSTACKABLE_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return 1;
            }
        }
        if (STACK_OF_16_NAMES.contains(name) || name.endsWith("_SIGN") || name.endsWith("_BANNER")) {
            return 16;
        }
        return 64;
    }

    /** {@code minecraft:} and the name in lower case, e.g. {@code minecraft:oak_log}. */
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** AIR, CAVE_AIR and VOID_AIR. */
    public boolean isAir() {
        return air;
    }

    /** Whether this type can be placed in a world (air is not). */
    public boolean isBlock() {
        return block;
    }

    /** Whether this is a block with a collision box that entities stand on. */
    public boolean isSolid() {
        return solid;
    }

    /** Whether a player can eat this item. */
    public boolean isEdible() {
        return edible;
    }

    /** Whether an item of this type exists (the key of {@link Registry#ITEM}); blocks like WATER or CARROTS have none. */
    boolean isItem() {
        // This is package-private here, so only org.bukkit classes such as Registry can call it,
        // whereas Bukkit's isItem is public.
        return item;
    }

    /** 1 for tools, weapons, armour and filled containers; 16 for ender pearls, snowballs, signs, empty buckets; else 64. */
    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * The material of a name, case-insensitive, with or without the {@code minecraft:} prefix; spaces
     * count as underscores.
     *
     * @return the material, or null for an unknown name
     */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit's matchMaterial rejects null with an
        // exception.
        if (name == null) {
            return null;
        }
        String normalized = name.trim();
        // The prefix is matched in any case here, while Bukkit matches it only in lower case.
        if (normalized.regionMatches(true, 0, "minecraft:", 0, "minecraft:".length())) {
            normalized = normalized.substring("minecraft:".length());
        }
        // Only single spaces become underscores, after trimming, while Bukkit turns each run of
        // whitespace into one underscore and drops other non-word characters. So for "oak  log"
        // Bukkit gives OAK_LOG, but here it becomes OAK__LOG, which is unknown and gives null.
        normalized = normalized.toUpperCase(Locale.ROOT).replace(' ', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
