/*
 * Decides whether a clicked block should keep vanilla interaction, and also holds fixed potion
 * effect, particle and scute references plus a helper for prommo-namespaced attribute modifiers.
 * prefersVanillaBlockInteraction checks, in order, the block state, the block data type, tags,
 * materials looked up by name and finally a fixed list. It returns true at the first hit.
 */
package org.example.prommo.util;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Comparator;
import org.bukkit.block.data.type.DaylightDetector;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.data.type.Repeater;
import org.bukkit.block.data.type.Switch;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.potion.PotionEffectType;

public final class PrommoCompat {
    private PrommoCompat() {
    }

    /** Looked up by name; null when the server does not know the block. */
    private static final Material MAT_VAULT = Material.matchMaterial("VAULT");
    /**
     * Both looked-up materials are checked for null before comparing, so a server lacking these
     * blocks skips those checks.
     */
    private static final Material MAT_TRIAL_SPAWNER = Material.matchMaterial("TRIAL_SPAWNER");

    /**
     * Whether interacting with this block should be left to vanilla (containers, workstations, doors,
     * redstone controls and similar).
     */
    public static boolean prefersVanillaBlockInteraction(Block block) {
        Material type = block.getType();
        // Types that are not blocks never prefer vanilla handling.
        if (!type.isBlock()) {
            return false;
        }
        // getState(false) avoids taking a snapshot, which is enough for the instanceof test. Any
        // container state returns true here.
        BlockState state = block.getState(false);
        if (state instanceof InventoryHolder) {
            return true;
        }
        BlockData data = block.getBlockData();
        // These block data interfaces cover blocks whose right-click changes their own state, such
        // as a repeater's delay or a switch's powered state.
        if (data instanceof Repeater || data instanceof Comparator || data instanceof NoteBlock
                || data instanceof DaylightDetector || data instanceof Switch) {
            return true;
        }
        // Tags cover whole families, so wood or color variants are included without listing each
        // material.
        if (Tag.ANVIL.isTagged(type) || Tag.BEDS.isTagged(type) || Tag.DOORS.isTagged(type)
                || Tag.TRAPDOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type)
                || Tag.BUTTONS.isTagged(type) || Tag.ALL_SIGNS.isTagged(type)
                || Tag.CAULDRONS.isTagged(type) || Tag.FLOWER_POTS.isTagged(type)
                || Tag.BEEHIVES.isTagged(type) || Tag.CAMPFIRES.isTagged(type)
                || Tag.CANDLE_CAKES.isTagged(type)) {
            return true;
        }
        if (MAT_VAULT != null && type == MAT_VAULT) {
            return true;
        }
        if (MAT_TRIAL_SPAWNER != null && type == MAT_TRIAL_SPAWNER) {
            return true;
        }
        // Single materials not caught above. Any type not listed falls through to false.
        boolean z;
        switch (type) {
            case CRAFTING_TABLE:
            case ENCHANTING_TABLE:
            case BEACON:
            case SPAWNER:
            case LODESTONE:
            case CALIBRATED_SCULK_SENSOR:
            case SMITHING_TABLE:
            case CARTOGRAPHY_TABLE:
            case LOOM:
            case GRINDSTONE:
            case STONECUTTER:
            case BELL:
            case COMMAND_BLOCK:
            case CHAIN_COMMAND_BLOCK:
            case REPEATING_COMMAND_BLOCK:
            case STRUCTURE_BLOCK:
            case JIGSAW:
            case DRAGON_EGG:
            case END_PORTAL_FRAME:
            case RESPAWN_ANCHOR:
            case CAKE:
            case COMPOSTER:
                z = true;
                break;
            default:
                z = false;
                break;
        }
        if (z) {
            return true;
        }
        return false;
    }

    public static Material turtleScuteMaterial() {
        return Material.TURTLE_SCUTE;
    }

    /**
     * Fixed potion effect references under their current field names.
     */
    public static final PotionEffectType STRENGTH = PotionEffectType.STRENGTH;
    public static final PotionEffectType SLOWNESS = PotionEffectType.SLOWNESS;
    public static final PotionEffectType HASTE = PotionEffectType.HASTE;
    public static final PotionEffectType RESISTANCE = PotionEffectType.RESISTANCE;
    public static final PotionEffectType JUMP_BOOST = PotionEffectType.JUMP_BOOST;

    public static final Particle PARTICLE_HAPPY_VILLAGER = Particle.HAPPY_VILLAGER;
    public static final Particle PARTICLE_ENCHANT = Particle.ENCHANT;

    /** Builds an {@link AttributeModifier} keyed under the {@code prommo} namespace. */
    public static AttributeModifier attributeModifier(String keySuffix, double amount, AttributeModifier.Operation op) {
        // The key is prommo:keySuffix. NamespacedKey's constructor throws if keySuffix is not a
        // valid key path, for example one containing uppercase letters or spaces.
        return new AttributeModifier(new NamespacedKey("prommo", keySuffix), amount, op);
    }
}
