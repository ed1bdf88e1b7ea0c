/*
 * Applies the effect of using a custom consumable and decides whether the item counts as used.
 * tryApply checks that survival is on and the profile is initialized, reads the survival
 * multiplier, then routes ids starting with misc_item_ to a numeric bucket roll and all others to
 * a fixed table of named effects. Hunger and thirst gains are scaled by the multiplier; mana
 * restores and potion effects are not. Only when a branch reports a change does it call
 * finishConsumableUse and return true.
 */
package org.example.prommo.item;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

/**
 * Lightweight per-item use effects for custom consumables (per-id branches + bucketed pool for {@code misc_item_*}).
 */
public final class CustomItemUseEffects {

    private CustomItemUseEffects() {
    }

    /**
     * @return {@code true} if something happened (caller should consume the item).
     */
    public static boolean tryApply(ProMMOPlugin plugin, Player player, ItemStack stack, String customId) {
        // With survival off nothing applies and nothing is consumed; the key defaults to on.
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return false;
        }
        PlayerProfile p = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // An uninitialized profile gets no effect, and the false result tells the caller not to
        // consume the item.
        if (!p.isInitialized()) {
            return false;
        }
        double mult = plugin.getSurvivalManager().consumableMultiplier(p);
        boolean changed = false;
        // The prefix test is case-sensitive, whereas named ids are lower-cased first, so
        // MISC_ITEM_3 goes to the named table and falls through to false.
        if (customId.startsWith("misc_item_")) {
            changed = applyMiscItemRoll(plugin, player, p, customId, mult);
        } else {
            changed = applyNamedMisc(plugin, player, p, customId.toLowerCase(Locale.ROOT), mult);
        }
        if (!changed) {
            return false;
        }
        plugin.getSurvivalManager().finishConsumableUse(player, p);
        return true;
    }

    private static boolean applyMiscItemRoll(ProMMOPlugin plugin, Player player, PlayerProfile p, String customId, double mult) {
        int n;
        try {
            // Parses the text after the prefix; a non-numeric or empty suffix returns false, so
            // nothing is consumed. Negative numbers parse too.
            n = Integer.parseInt(customId.substring("misc_item_".length()));
        } catch (NumberFormatException e) {
            return false;
        }
        // Maps n to one of nine buckets, 0 to 8. Because 13 and 9 share no factor, ids n and n+9
        // land in the same bucket while n*13 does not overflow, and nine consecutive ids hit each
        // bucket once. Examples: n=0 gives 7 mod 9 = 7 (hunger and thirst), n=1 gives 20 mod 9 = 2
        // (thirst), n=2 gives 33 mod 9 = 6 (night vision). floorMod keeps k non-negative even for
        // a negative or wrapped n*13.
        int k = Math.floorMod(n * 13 + 7, 9);
        switch (k) {
            // The mana amount steps with n % 6: n=5 gives 8.0 + 5 * 1.5 = 15.5 and n=14 gives
            // 11.0, while a negative n such as -4 gives 2.0.
            case 0 -> restoreMana(plugin, p, 8.0 + (n % 6) * 1.5);
            case 1 -> p.setHunger(p.getHunger() + 14.0 * mult);
            case 2 -> p.setThirst(p.getThirst() + 18.0 * mult);
            // Lasts 50 to 89 ticks for non-negative n; n=8 lands here and gets 58 ticks.
            case 3 -> addPot(player, "regeneration", 50 + (n % 40), 0);
            case 4 -> addPot(player, "absorption", 100, 0);
            // Lasts 80 to 139 ticks for non-negative n; n=4 lands here and gets 84 ticks.
            case 5 -> addPot(player, "speed", 80 + (n % 60), 0);
            case 6 -> addPot(player, "night_vision", 200, 0);
            case 7 -> {
                p.setHunger(p.getHunger() + 10.0 * mult);
                p.setThirst(p.getThirst() + 12.0 * mult);
            }
            // Only k=8 reaches this branch, e.g. n=7. It heals 1.0 plus a random value below 2.5,
            // so between 1.0 and just under 3.5 health, capped at max health.
            default -> {
                double heal = 1.0 + ThreadLocalRandom.current().nextDouble(2.5);
                player.setHealth(Math.min(player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(), player.getHealth() + heal));
            }
        }
        // Every parsed id reports a change, even when the effect is invisible, such as mana
        // already at its cap, so tryApply treats the item as used.
        return true;
    }

    private static boolean applyNamedMisc(ProMMOPlugin plugin, Player player, PlayerProfile p, String id, double mult) {
        switch (id) {
            case "dragon_essence" -> {
                restoreMana(plugin, p, 18.0);
                addPot(player, "regeneration", 60, 0);
                return true;
            }
            case "shadow_gem" -> {
                restoreMana(plugin, p, 10.0);
                addPot(player, "invisibility", 60, 0);
                return true;
            }
            case "sun_stone" -> {
                p.setThirst(p.getThirst() + 12.0 * mult);
                addPot(player, "glowing", 100, 0);
                return true;
            }
            case "void_crystal" -> {
                restoreMana(plugin, p, 14.0);
                addPot(player, "slow_falling", 100, 0);
                return true;
            }
            case "forest_spirit" -> {
                addPot(player, "luck", 600, 0);
                p.setHunger(p.getHunger() + 12.0 * mult);
                return true;
            }
            case "ocean_pearl" -> {
                // Thirst scales with the multiplier: at 0.5 this adds 17.5 instead of 35.
                p.setThirst(p.getThirst() + 35.0 * mult);
                addPot(player, "water_breathing", 400, 0);
                return true;
            }
            case "inferno_core" -> {
                addPot(player, "fire_resistance", 400, 0);
                return true;
            }
            case "sky_feather" -> {
                // Amplifier 1 on both effects gives Speed II and Jump Boost II for 6 seconds.
                addPot(player, "speed", 120, 1);
                addPot(player, "jump_boost", 120, 1);
                return true;
            }
            case "ancient_relic" -> {
                addPot(player, "night_vision", 400, 0);
                addPot(player, "glowing", 40, 0);
                return true;
            }
            case "mystic_dust" -> {
                addPot(player, "speed", 100, 0);
                restoreMana(plugin, p, 8.0);
                return true;
            }
            case "frozen_heart" -> {
                addPot(player, "resistance", 120, 0);
                addPot(player, "fire_resistance", 120, 0);
                return true;
            }
            case "poison_vial" -> {
                addPot(player, "regeneration", 50, 0);
                restoreMana(plugin, p, 8.0);
                return true;
            }
            case "dark_orb" -> {
                restoreMana(plugin, p, 12.0);
                addPot(player, "night_vision", 300, 0);
                return true;
            }
            case "titan_ingot" -> {
                addPot(player, "strength", 200, 1);
                return true;
            }
            case "star_fragment" -> {
                restoreMana(plugin, p, 28.0);
                return true;
            }
            case "mana_crystal" -> {
                restoreMana(plugin, p, 22.0);
                return true;
            }
            case "cursed_bone" -> {
                addPot(player, "weakness", 80, 0);
                p.setHunger(p.getHunger() + 22.0 * mult);
                restoreMana(plugin, p, 10.0);
                return true;
            }
            case "phoenix_ash" -> {
                addPot(player, "regeneration", 100, 0);
                addPot(player, "fire_resistance", 200, 0);
                return true;
            }
            case "golden_feather" -> {
                addPot(player, "slow_falling", 200, 0);
                return true;
            }
            case "emerald_shard" -> {
                addPot(player, "luck", 400, 1);
                return true;
            }
            case "ruby" -> {
                addPot(player, "regeneration", 80, 0);
                p.setHunger(p.getHunger() + 16.0 * mult);
                return true;
            }
            case "sapphire" -> {
                addPot(player, "water_breathing", 300, 0);
                p.setThirst(p.getThirst() + 20.0 * mult);
                return true;
            }
            case "topaz" -> {
                addPot(player, "haste", 250, 0);
                return true;
            }
            case "amethyst_gem" -> {
                addPot(player, "resistance", 150, 0);
                return true;
            }
            case "onyx" -> {
                addPot(player, "invisibility", 100, 0);
                return true;
            }
            case "quartz_heart" -> {
                addPot(player, "absorption", 200, 1);
                return true;
            }
            case "thunder_bolt" -> {
                addPot(player, "speed", 100, 1);
                restoreMana(plugin, p, 10.0);
                return true;
            }
            case "tech_medkit" -> {
                // Adds 8 health, capped at the player's max health attribute, so a player at 18 of
                // 20 ends at 20.
                double maxHp = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                player.setHealth(Math.min(maxHp, player.getHealth() + 8.0));
                return true;
            }
            case "tech_scanner" -> {
                addPot(player, "night_vision", 400, 0);
                addPot(player, "glowing", 80, 0);
                return true;
            }
            case "tech_emp" -> {
                addPot(player, "resistance", 120, 1);
                // Drains 10 mana, floored at 0, instead of restoring it; it still returns true, so
                // the item counts as used even at 0 mana.
                p.setMana(Math.max(0.0, p.getMana() - 10.0));
                return true;
            }
            case "tech_overclock" -> {
                addPot(player, "speed", 160, 1);
                addPot(player, "haste", 160, 1);
                return true;
            }
            case "drone_controller" -> {
                addPot(player, "slow_falling", 200, 0);
                addPot(player, "jump_boost", 160, 1);
                return true;
            }
            case "modern_adrenaline_injector" -> {
                addPot(player, "speed", 180, 1);
                addPot(player, "jump_boost", 120, 1);
                return true;
            }
            case "modern_nanite_patch" -> {
                double maxHp = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                player.setHealth(Math.min(maxHp, player.getHealth() + 6.0));
                addPot(player, "regeneration", 80, 0);
                return true;
            }
            case "modern_stim_pack" -> {
                addPot(player, "strength", 160, 0);
                addPot(player, "speed", 120, 0);
                return true;
            }
            case "modern_shield_battery" -> {
                addPot(player, "absorption", 240, 1);
                addPot(player, "resistance", 100, 0);
                return true;
            }
            case "modern_tactical_scanner" -> {
                addPot(player, "night_vision", 500, 0);
                addPot(player, "glowing", 100, 0);
                return true;
            }
            case "modern_camo_cloak" -> {
                addPot(player, "invisibility", 220, 0);
                return true;
            }
            case "modern_ration_pack" -> {
                p.setHunger(p.getHunger() + 35.0 * mult);
                p.setThirst(p.getThirst() + 10.0 * mult);
                return true;
            }
            case "modern_hydration_cartridge" -> {
                p.setThirst(p.getThirst() + 45.0 * mult);
                addPot(player, "water_breathing", 240, 0);
                return true;
            }
            case "modern_energy_cell" -> {
                restoreMana(plugin, p, 18.0);
                addPot(player, "haste", 120, 0);
                return true;
            }
            case "modern_overdrive_chip" -> {
                addPot(player, "haste", 220, 1);
                addPot(player, "speed", 180, 1);
                return true;
            }
            case "modern_medic_drone" -> {
                addPot(player, "regeneration", 140, 0);
                addPot(player, "slow_falling", 120, 0);
                return true;
            }
            case "modern_repair_foam" -> {
                addPot(player, "resistance", 180, 1);
                addPot(player, "absorption", 160, 0);
                return true;
            }
            case "modern_breach_charge" -> {
                addPot(player, "strength", 180, 1);
                addPot(player, "haste", 140, 1);
                return true;
            }
            case "modern_riot_plate" -> {
                addPot(player, "resistance", 260, 1);
                return true;
            }
            case "modern_focus_lens" -> {
                addPot(player, "luck", 420, 1);
                addPot(player, "night_vision", 420, 0);
                return true;
            }
            case "modern_grav_boots" -> {
                addPot(player, "slow_falling", 300, 0);
                addPot(player, "jump_boost", 180, 1);
                return true;
            }
            case "modern_thermal_filter" -> {
                addPot(player, "fire_resistance", 420, 0);
                return true;
            }
            case "modern_cryo_pack" -> {
                addPot(player, "resistance", 160, 0);
                p.setThirst(p.getThirst() + 15.0 * mult);
                return true;
            }
            case "modern_signal_jammer" -> {
                addPot(player, "invisibility", 160, 0);
                addPot(player, "resistance", 80, 0);
                return true;
            }
            case "modern_power_core" -> {
                // The largest fixed mana restore in the table, 30, still capped by restoreMana.
                restoreMana(plugin, p, 30.0);
                addPot(player, "absorption", 220, 1);
                return true;
            }
            default -> {
                // Unknown ids return false, so tryApply skips finishConsumableUse.
                return false;
            }
        }
    }

    /**
     * Caps the result at the value from computeMaxMana and treats negative amounts as zero;
     * because of the min, mana above the max is lowered to it. Example: mana 30, max 40, amount 18
     * gives 40.
     */
    private static void restoreMana(ProMMOPlugin plugin, PlayerProfile p, double amount) {
        double maxMana = plugin.getCombatManager().computeMaxMana(p);
        p.setMana(Math.min(maxMana, p.getMana() + Math.max(0, amount)));
    }

    /** Minecraft effect id under {@code minecraft:}. */
    private static void addPot(Player player, String minecraftKey, int durationTicks, int amplifier) {
        // Keys are lower-cased and resolved in the minecraft namespace of the potion effect
        // registry.
        PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(minecraftKey.toLowerCase(Locale.ROOT)));
        // An unknown key silently applies nothing, while the calling branch still reports the use
        // as successful.
        if (type == null) {
            return;
        }
        player.addPotionEffect(new PotionEffect(type, durationTicks, amplifier));
    }
}
