// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.block.data.type.Comparator;
import org.bukkit.block.data.type.DaylightDetector;
import org.bukkit.block.data.type.Repeater;

/**
 * What the world needs to know about a material as a block: its block data interfaces and their
 * ranges, whether it is air, liquid, replaceable or a container, and the item it drops. Materials
 * are classified by name, so constants that the API does not (yet) declare simply never match.
 */
final class StandInMaterials {

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    private static final Map<String, Integer> MAX_AGE = new HashMap<>();
    private static final Map<String, Integer> MAX_LEVEL = new HashMap<>();
    private static final Map<String, Integer> MIN_LEVEL = new HashMap<>();
    private static final Map<String, String> DROPPED_ITEM = new HashMap<>();
    private static final Set<String> AIR = Set.of("AIR", "CAVE_AIR", "VOID_AIR");
    private static final Set<String> LIQUIDS = Set.of("WATER", "LAVA");
    private static final Set<String> REPLACEABLE = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA",
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "SEAGRASS", "TALL_SEAGRASS",
            "FIRE", "SOUL_FIRE", "SNOW", "VINE", "GLOW_LICHEN", "LIGHT", "STRUCTURE_VOID", "CRIMSON_ROOTS",
            "WARPED_ROOTS", "NETHER_SPROUTS", "HANGING_ROOTS", "BUBBLE_COLUMN");
    private static final Set<String> NO_DROP = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA",
            "FIRE", "SOUL_FIRE", "BUBBLE_COLUMN", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY",
            "MOVING_PISTON", "PISTON_HEAD", "FROSTED_ICE");
    private static final Set<String> FURNACES = Set.of("FURNACE", "BLAST_FURNACE", "SMOKER");
    private static final Set<String> TALL_PLANTS = Set.of("SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY",
            "TALL_GRASS", "LARGE_FERN", "TALL_SEAGRASS", "PITCHER_PLANT");
    private static final Set<String> DIRECTIONAL = Set.of("ENDER_CHEST", "PISTON", "STICKY_PISTON",
            "LECTERN", "BELL", "GRINDSTONE", "LOOM", "STONECUTTER", "CARVED_PUMPKIN", "JACK_O_LANTERN",
            "BEEHIVE", "BEE_NEST", "END_PORTAL_FRAME", "LIGHTNING_ROD", "AMETHYST_CLUSTER", "COMMAND_BLOCK",
            "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "CHISELED_BOOKSHELF", "DECORATED_POT",
            "CALIBRATED_SCULK_SENSOR", "BIG_DRIPLEAF", "VAULT", "WALL_TORCH", "SOUL_WALL_TORCH", "COCOA",
            "CHEST", "TRAPPED_CHEST", "OBSERVER", "DISPENSER", "DROPPER", "HOPPER");
    private static final String[] DIRECTIONAL_SUFFIXES = {"_WALL_SIGN", "_WALL_HANGING_SIGN", "_WALL_BANNER",
            "_WALL_HEAD", "_WALL_SKULL", "_BED", "SHULKER_BOX", "_GLAZED_TERRACOTTA", "ANVIL", "_AMETHYST_BUD"};

    static {
        for (Material material : Material.values()) {
            BY_NAME.put(material.name(), material);
        }
        ages("WHEAT", 7, "CARROTS", 7, "POTATOES", 7, "BEETROOTS", 3, "NETHER_WART", 3, "SWEET_BERRY_BUSH", 3,
                "COCOA", 2, "MELON_STEM", 7, "PUMPKIN_STEM", 7, "SUGAR_CANE", 15, "CACTUS", 15, "BAMBOO", 1,
                "KELP", 25, "CAVE_VINES", 25, "TWISTING_VINES", 25, "WEEPING_VINES", 25, "CHORUS_FLOWER", 5,
                "FROSTED_ICE", 3, "FIRE", 15, "TORCHFLOWER_CROP", 1, "PITCHER_CROP", 4, "MANGROVE_PROPAGULE", 4);
        MAX_LEVEL.putAll(Map.of("WATER", 15, "LAVA", 15, "WATER_CAULDRON", 3, "POWDER_SNOW_CAULDRON", 3,
                "COMPOSTER", 8, "LIGHT", 15));
        MIN_LEVEL.putAll(Map.of("WATER_CAULDRON", 1, "POWDER_SNOW_CAULDRON", 1));
        drops("CARROTS", "CARROT", "POTATOES", "POTATO", "BEETROOTS", "BEETROOT_SEEDS", "COCOA", "COCOA_BEANS",
                "SWEET_BERRY_BUSH", "SWEET_BERRIES", "MELON_STEM", "MELON_SEEDS", "PUMPKIN_STEM", "PUMPKIN_SEEDS",
                "REDSTONE_WIRE", "REDSTONE", "TRIPWIRE", "STRING", "KELP_PLANT", "KELP", "CAVE_VINES", "GLOW_BERRIES",
                "CAVE_VINES_PLANT", "GLOW_BERRIES", "BAMBOO_SAPLING", "BAMBOO", "WATER_CAULDRON", "CAULDRON",
                "LAVA_CAULDRON", "CAULDRON", "POWDER_SNOW_CAULDRON", "CAULDRON", "TWISTING_VINES_PLANT",
                "TWISTING_VINES", "WEEPING_VINES_PLANT", "WEEPING_VINES", "TORCHFLOWER_CROP", "TORCHFLOWER_SEEDS",
                "PITCHER_CROP", "PITCHER_POD");
    }

    private StandInMaterials() {
    }

    private static void ages(Object... namesAndAges) {
        for (int i = 0; i < namesAndAges.length; i += 2) {
            MAX_AGE.put((String) namesAndAges[i], (Integer) namesAndAges[i + 1]);
        }
    }

    private static void drops(String... blocksAndItems) {
        for (int i = 0; i < blocksAndItems.length; i += 2) {
            DROPPED_ITEM.put(blocksAndItems[i], blocksAndItems[i + 1]);
        }
    }

    /** The material of that name, or null when the API has no such constant. */
    static Material byName(String name) {
        return BY_NAME.get(name);
    }

    static boolean isAir(Material material) {
        return AIR.contains(material.name());
    }

    static boolean isLiquid(Material material) {
        return LIQUIDS.contains(material.name());
    }

    static boolean isReplaceable(Material material) {
        return REPLACEABLE.contains(material.name());
    }

    static boolean isFurnace(Material material) {
        return FURNACES.contains(material.name());
    }

    /** Slots of the block's inventory, or 0 when the block is no container. */
    static int containerSize(Material material) {
        String name = material.name();
        switch (name) {
            case "CHEST", "TRAPPED_CHEST", "BARREL":
                return 27;
            case "HOPPER", "BREWING_STAND":
                return 5;
            case "DISPENSER", "DROPPER", "CRAFTER":
                return 9;
            case "FURNACE", "BLAST_FURNACE", "SMOKER":
                return 3;
            default:
                return name.endsWith("SHULKER_BOX") ? 27 : 0;
        }
    }

    /** The item a broken block of this material gives, or null for none. */
    static Material droppedItem(Material material) {
        String name = material.name();
        if (NO_DROP.contains(name)) {
            return null;
        }
        String item = DROPPED_ITEM.get(name);
        if (item == null && name.contains("WALL_")) {
            // Wall-mounted variants drop the standing item: OAK_WALL_SIGN gives OAK_SIGN.
            item = name.replace("WALL_", "");
        }
        // Any other block drops itself, with no loot tables, tools or enchantments in play. Stone
        // gives stone here, where the game gives cobblestone unless it is mined with Silk Touch,
        // and short grass gives itself rather than nothing or seeds.
        return item == null ? material : byName(item);
    }

    /** Highest value of a numeric block data property (getMaximumAge, getMaximumLevel...). */
    static int maximum(Material material, String property) {
        return switch (property) {
            case "age" -> MAX_AGE.getOrDefault(material.name(), 0);
            case "level" -> MAX_LEVEL.getOrDefault(material.name(), 0);
            default -> 0;
        };
    }

    /** Lowest value of a numeric block data property; also its value on a freshly placed block. */
    static int minimum(Material material, String property) {
        return switch (property) {
            case "level" -> MIN_LEVEL.getOrDefault(material.name(), 0);
            default -> 0;
        };
    }

    /** Whether a freshly placed block of this material is lit. */
    static boolean litByDefault(Material material) {
        return switch (material.name()) {
            case "CAMPFIRE", "SOUL_CAMPFIRE", "REDSTONE_TORCH", "REDSTONE_WALL_TORCH" -> true;
            default -> false;
        };
    }

    /** The block data interfaces the game gives this material, as far as the API declares them. */
    static Class<?>[] blockDataTypes(Material material) {
        // Only the interfaces added below are reported. The server's block data also implements
        // others, such as Waterlogged for chests or Powerable for doors, and type interfaces like
        // Door, Chest or Furnace.
        String name = material.name();
        List<Class<?>> types = new ArrayList<>(List.of(BlockData.class));
        if (MAX_AGE.containsKey(name)) {
            types.add(Ageable.class);
        }
        if (MAX_LEVEL.containsKey(name)) {
            types.add(Levelled.class);
        }
        if (FURNACES.contains(name) || name.equals("REDSTONE_WALL_TORCH")) {
            types.addAll(List.of(Directional.class, Lightable.class));
        } else if (name.endsWith("CAMPFIRE")) {
            types.add(Campfire.class);
        } else if (name.equals("REDSTONE_LAMP") || name.equals("REDSTONE_TORCH") || name.endsWith("REDSTONE_ORE")) {
            types.add(Lightable.class);
        } else if (name.endsWith("_DOOR")) {
            types.addAll(List.of(Bisected.class, Directional.class, Openable.class));
        } else if (name.equals("BARREL")) {
            types.addAll(List.of(Directional.class, Openable.class));
        } else if (TALL_PLANTS.contains(name)) {
            types.add(Bisected.class);
        } else if (name.equals("REPEATER")) {
            types.add(Repeater.class);
        } else if (name.equals("COMPARATOR")) {
            types.add(Comparator.class);
        } else if (name.equals("DAYLIGHT_DETECTOR")) {
            types.add(DaylightDetector.class);
        } else if (DIRECTIONAL.contains(name) || endsWithAny(name, DIRECTIONAL_SUFFIXES)) {
            types.add(Directional.class);
        }
        return types.toArray(new Class<?>[0]);
    }

    private static boolean endsWithAny(String name, String[] suffixes) {
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
