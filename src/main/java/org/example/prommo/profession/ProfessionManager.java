/*
 * Turns block breaks, block placements, mob kills, fishing and crafting into skill, profession and
 * player XP according to the player's profession id, and applies gathering skills and world-event
 * bonus drops along the way. Each Bukkit handler loads the profile and checks the profession id.
 * Most handlers also check that the profession is available in the player's gameplay era. They
 * then award fixed amounts through addSkillXP and addProfessionXP. addSkillXP passes its amount on
 * as profession XP as well, so one action usually raises profession XP several times.
 * addProfessionXP scales by the configured rate, resolves level-ups against the limits read in
 * reloadFromConfig, and saves the profile on every call.
 */
package org.example.prommo.profession;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Profession;
import org.example.prommo.util.BlockKeyUtil;
import org.example.prommo.util.PrommoCompat;
import org.example.prommo.util.TextUtil;

/**
 * Verwaltet Professions-XP und Level-Ups.
 *
 * <p>Der Manager lauscht auf Block-, Mob-, Angel- und Crafting-Events. Alle in
 * dieser Klasse vergebenen Skill-XP fließen zusätzlich in die Berufs-XP des Spielers.</p>
 */
public class ProfessionManager extends AbstractPrommoManager implements Listener {

    /** Basiswert für die Profession-XP-Formel. */
    private int professionXpBase;
    /** Maximales Profession-Level. */
    private int professionMaxLevel;
    /** Skillpunkte pro Profession-Level-Aufstieg. */
    private int professionSkillPointsPerLevel;
    /** Multiplikator für alle Profession-XP-Gewinne. */
    private double professionExpRate;

    /**
     * Reads the config right away, so the getters and the XP math have limits before any event
     * arrives.
     */
    public ProfessionManager(ProMMOPlugin plugin) {
        super(plugin);
        reloadFromConfig();
    }

    /** Lädt Berufsformeln, Level-Grenze und XP-Rate neu. */
    public void reloadFromConfig() {
        // Missing keys fall back to base 500, max level 50 and one skill point per level. The
        // level cap is then clamped to 1..10000 and a negative rate is raised to 0, while the base
        // is used as read.
        professionXpBase = plugin.getConfig().getInt("xp_formula.profession.base", 500);
        professionMaxLevel = plugin.getConfig().getInt("xp_formula.profession.max_level", 50);
        professionSkillPointsPerLevel = Math.max(0, plugin.getConfig().getInt("xp_formula.profession.skill_points_per_level", 1));
        if (professionMaxLevel < 1) {
            professionMaxLevel = 1;
        }
        if (professionMaxLevel > 10000) {
            professionMaxLevel = 10000;
        }
        professionExpRate = plugin.getConfig().getDouble("events.profession_exp_rate", 1.0);
        if (professionExpRate < 0) {
            professionExpRate = 0;
        }
    }

    public int getProfessionMaxLevel() {
        return professionMaxLevel;
    }

    public double getProfessionExpRate() {
        return professionExpRate;
    }

    /**
     * Uses the same threshold as the loop in addProfessionXP: level times base, with the base
     * itself used when the product is not positive. With base 500, level 0 needs 500 and level 3
     * needs 1500; at or above the cap it returns 0.
     */
    public int getProfessionXpToNextLevel(int professionLevel) {
        if (professionLevel >= professionMaxLevel) {
            return 0;
        }
        int next = professionLevel * professionXpBase;
        if (next <= 0) {
            next = professionXpBase;
        }
        return next;
    }

    /**
     * Clamps to 0..1000, applies the rate to later gains at once, and writes it back to the config
     * file so a reload keeps it.
     */
    public void setProfessionExpRate(double rate) {
        if (rate < 0) {
            rate = 0;
        }
        if (rate > 1000) {
            rate = 1000;
        }
        professionExpRate = rate;
        plugin.getConfig().set("events.profession_exp_rate", professionExpRate);
        plugin.saveConfig();
    }

    /** Prüft Berufsregeln für Abbau, Extra-Drops und Bonusressourcen. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The handler runs at HIGHEST and skips cancelled breaks, so it only rewards breaks that
        // lower-priority listeners let through.
        Player player = event.getPlayer();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Gathering skills run before the profession and era checks, so double drop and haste
        // still apply to players with no profession or one unavailable in their era.
        handleBreakSkills(event, player, profile);

        String profId = profile.getProfession();
        if (profId == null) {
            return;
        }
        Profession profession = plugin.getDataManager().getProfession(profId);
        GameplayEra era = profile.getGameplayEra();
        if (profession == null || !profession.isAvailableIn(era)) {
            return;
        }

        Block block = event.getBlock();
        Material type = block.getType();
        // Event bonus drops need a valid, era-available profession but do not depend on which
        // profession it is.
        applyWorldEventGatheringDrops(event, player, type);

        // During mining_mania, every ore, stone or deepslate break adds Haste with amplifier 1 for
        // 100 ticks, in addition to the skill-based haste from handleBreakSkills.
        if (plugin.getWorldEventManager().isEventActive("mining_mania")
                && (type.name().contains("ORE") || type == Material.STONE || type == Material.DEEPSLATE)) {
            player.addPotionEffect(new PotionEffect(PrommoCompat.HASTE, 100, 1));
        }

        // The switch compares the raw profession id, and ids without a case award nothing here.
        // Every case also accepts the profession's configured extra break blocks.
        switch (profId) {
            case "MINER":
                // A miner breaking stone gets only HASTE skill XP, while an ore or extra block
                // also earns DOUBLE_DROP and direct profession XP. At rate 1.0 with no event, an
                // ore yields 1 + 2 + 5 = 8 profession XP, because addSkillXP passes its amount on
                // as profession XP.
                boolean minerHit = type.name().contains("ORE") || type == Material.STONE || type == Material.DEEPSLATE
                        || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block);
                if (minerHit) {
                    int skXp = 1;
                    int profXp = 0;
                    // mining_mania doubles every amount in this branch, so the ore example becomes
                    // 2 + 4 + 10 = 16 profession XP.
                    if (plugin.getWorldEventManager().isEventActive("mining_mania")) {
                        skXp *= 2;
                    }
                    addSkillXP(player, profile, "HASTE", skXp);
                    if (type.name().contains("ORE") || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                        int oreSkXp = 2;
                        profXp = 5;
                        if (plugin.getWorldEventManager().isEventActive("mining_mania")) {
                            oreSkXp *= 2;
                            profXp *= 2;
                        }
                        addSkillXP(player, profile, "DOUBLE_DROP", oreSkXp);
                        addProfessionXP(player, profile, profXp);
                    }
                }
                break;
            case "LUMBERJACK":
                // Matches any material whose name contains LOG. The same skill amount feeds both
                // SPEED and DOUBLE_DROP, giving 1 + 1 + 2 = 4 profession XP at rate 1.0, or 8
                // during lumberjack_luck.
                if (type.name().contains("LOG") || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    int skXp = 1;
                    int profXp = 2;
                    if (plugin.getWorldEventManager().isEventActive("lumberjack_luck")) {
                        skXp *= 2;
                        profXp *= 2;
                    }
                    addSkillXP(player, profile, "SPEED", skXp);
                    addSkillXP(player, profile, "DOUBLE_DROP", skXp);
                    addProfessionXP(player, profile, profXp);
                }
                break;
            case "FARMER":
                // Crops count here at any growth stage, unlike the fully-grown test used for
                // AGROTECH and for the harvest event drops.
                boolean farmVanilla = type == Material.WHEAT || type == Material.CARROTS || type == Material.POTATOES
                        || type == Material.BEETROOTS || type == Material.PUMPKIN || type == Material.MELON || type == Material.SUGAR_CANE;
                if (farmVanilla || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    int skXp = 2;
                    int profXp = 3;
                    if (plugin.getWorldEventManager().isEventActive("farmer_harvest")) {
                        skXp *= 2;
                        profXp *= 2;
                    }
                    addSkillXP(player, profile, "CROP_MASTER", skXp);
                    addProfessionXP(player, profile, profXp);
                }
                break;
            case "BUILDER":
                boolean buildVanilla = type == Material.COBBLESTONE || type == Material.DIRT || type == Material.SAND || type == Material.GRAVEL;
                if (buildVanilla || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "BUILD_SPEED", 1);
                    addProfessionXP(player, profile, 1);
                }
                break;
            case "TECHNICIAN":
                // These ores overlap with the MINER ore match, but a profile holds one profession
                // id, so only one branch runs per break.
                boolean techVanilla = type == Material.REDSTONE_ORE || type == Material.DEEPSLATE_REDSTONE_ORE
                        || type == Material.IRON_ORE || type == Material.DEEPSLATE_IRON_ORE
                        || type == Material.COPPER_ORE || type == Material.DEEPSLATE_COPPER_ORE;
                if (techVanilla || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "HACKING", 2);
                    addProfessionXP(player, profile, 4);
                }
                break;
            case "SCAVENGER":
                boolean scavVanilla = type == Material.IRON_BLOCK || type == Material.COPPER_BLOCK
                        || type == Material.REDSTONE_BLOCK;
                if (scavVanilla || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "FIREARMS", 1);
                    addProfessionXP(player, profile, 3);
                }
                break;
            case "ENGINEER":
                // Engineering blocks are shared with placement, and through isEngineeringCraft
                // with crafting.
                if (isEngineeringBlock(type) || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "HACKING", 2);
                    addSkillXP(player, profile, "ENDURANCE", 1);
                    addProfessionXP(player, profile, 4);
                }
                break;
            case "MEDTECH":
                if (isMedicalResource(type) || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "RECOVERY", 2);
                    addProfessionXP(player, profile, 3);
                }
                break;
            case "DATA_RUNNER":
                if (isDataRunnerBlock(type) || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "HACKING", 3);
                    addProfessionXP(player, profile, 4);
                }
                break;
            case "AGROTECH":
                // Crops only count when fully grown, or when they are pumpkin, melon or sugar
                // cane, as decided by isHarvestEventBlock.
                if (isHarvestEventBlock(block, type) || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "LUCK", 1);
                    addSkillXP(player, profile, "SPEED", 1);
                    addProfessionXP(player, profile, 3);
                }
                break;
            case "LOGISTICIAN":
                if (isLogisticsBlock(type) || BlockKeyUtil.matchesAnyExtra(profession.getExtraBreakBlocks(), block)) {
                    addSkillXP(player, profile, "BARTER", 1);
                    addProfessionXP(player, profile, 2);
                }
                break;
            default:
                break;
        }
    }

    /** Belohnt Bau- und Technikberufe beim Platzieren von Blöcken. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // The profession is looked up from the profile's id, and a missing profession or one
        // unavailable in the current era ends the handler before any reward.
        String prof = profile.getProfession();
        Profession profession = plugin.getDataManager().getProfession(prof);
        if (profession == null || !profession.isAvailableIn(profile.getGameplayEra())) {
            return;
        }

        Material type = event.getBlockPlaced().getType();
        // BUILDER earns on every placed block whatever its type, while LOGISTICIAN and ENGINEER
        // earn only for their block sets. The chain stops at the first profession that matches.
        if ("BUILDER".equals(prof)) {
            addSkillXP(player, profile, "BUILD_SPEED", 2);
            addProfessionXP(player, profile, 2);
        } else if ("LOGISTICIAN".equals(prof) && isLogisticsBlock(type)) {
            addSkillXP(player, profile, "BARTER", 2);
            addProfessionXP(player, profile, 3);
        } else if ("ENGINEER".equals(prof) && isEngineeringBlock(type)) {
            addSkillXP(player, profile, "HACKING", 2);
            addProfessionXP(player, profile, 3);
        }
    }

    /** Gibt Mob-, Boss- und Gildenfortschritt durch Kills. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // Only kills credited to a player count, so deaths with no killer return early.
        Player killer = event.getEntity().getKiller();
        if (killer == null) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(killer.getUniqueId());
        // Guild XP goes to the killer's guild for each non-player kill, whatever the profession; a
        // configured value of 0 or less disables it.
        if (!(event.getEntity() instanceof Player) && profile.getGuildId() != null) {
            int gx = plugin.getConfig().getInt("guild.xp_per_mob_kill", 2);
            if (gx > 0) {
                plugin.getGuildManager().addExperience(profile.getGuildId(), gx);
            }
        }
        // Unlike the block and craft handlers, this branch checks only the profession id, with no
        // profession lookup or era check. A normal hunter kill gives 5 to MOB_KILLER, 1 to
        // STRENGTH and 5 direct, so 11 profession XP at rate 1.0; a boss raises both 5s to 100.
        if ("HUNTER".equals(profile.getProfession())) {
            int xp = 5;
            // Bosses are recognised by an entity type name containing BOSS, or by the wither and
            // the ender dragon.
            if (event.getEntityType().name().contains("BOSS") || event.getEntityType() == EntityType.WITHER
                    || event.getEntityType() == EntityType.ENDER_DRAGON) {
                xp = 100;
            }
            addSkillXP(killer, profile, "MOB_KILLER", xp);
            addSkillXP(killer, profile, "STRENGTH", 1);
            addProfessionXP(killer, profile, xp);
        } else if ("SCAVENGER".equals(profile.getProfession())) {
            addSkillXP(killer, profile, "FIREARMS", 2);
            addSkillXP(killer, profile, "HACKING", 1);
            addProfessionXP(killer, profile, 4);
        } else if ("SECURITY_CONTRACTOR".equals(profile.getProfession())) {
            // Player kills give 3 instead of 5, and the boss value of 80 overrides both.
            int xp = event.getEntity() instanceof Player ? 3 : 5;
            if (event.getEntityType().name().contains("BOSS") || event.getEntityType() == EntityType.WITHER
                    || event.getEntityType() == EntityType.ENDER_DRAGON) {
                xp = 80;
            }
            addSkillXP(killer, profile, "FIREARMS", xp);
            addSkillXP(killer, profile, "ENDURANCE", 1);
            addProfessionXP(killer, profile, xp);
        }
    }

    /** Skaliert Angelerträge mit Fischer-Beruf und Events. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Only the caught-fish state pays out; every other fishing state is ignored.
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
            Player player = event.getPlayer();
            // Season points are granted for every catch, before and apart from the profession
            // check.
            plugin.getSeasonManager().addConfiguredPoints(player, "fish-catch");
            PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
            if ("FISHERMAN".equals(profile.getProfession())) {
                int skXp = 10;
                int profXp = 15;
                if (plugin.getWorldEventManager().isEventActive("fishing_frenzy")) {
                    skXp *= 2;
                    profXp *= 2;
                    // The bonus item roll only happens for fishermen while fishing_frenzy is
                    // active, and it runs before the XP is awarded.
                    applyFishingFrenzyBonus(event, player);
                }
                addSkillXP(player, profile, "FISH_LUCK", skXp);
                addProfessionXP(player, profile, profXp);
            }
        }
    }

    private void applyWorldEventGatheringDrops(BlockBreakEvent event, Player player, Material type) {
        // The else-if chain gives at most one bonus roll per break, trying mining_mania, then
        // lumberjack_luck, then farmer_harvest, so a block matching several active events only
        // uses the first.
        if (plugin.getWorldEventManager().isEventActive("mining_mania") && isMiningEventBlock(type)) {
            dropBonusFromBlock(event, player, "events.world_event_bonus_drops.mining_mania_chance", 0.35D);
        } else if (plugin.getWorldEventManager().isEventActive("lumberjack_luck") && type.name().contains("LOG")) {
            dropBonusFromBlock(event, player, "events.world_event_bonus_drops.lumberjack_luck_chance", 0.35D);
        } else if (plugin.getWorldEventManager().isEventActive("farmer_harvest") && isHarvestEventBlock(event.getBlock(), type)) {
            dropBonusFromBlock(event, player, "events.world_event_bonus_drops.farmer_harvest_chance", 0.45D);
        }
    }

    private void dropBonusFromBlock(BlockBreakEvent event, Player player, String chancePath, double defaultChance) {
        // The configured chance is clamped to 0..1. With 0.35, about 35 of 100 qualifying breaks
        // drop one extra copy of the normal drops.
        double chance = Math.max(0D, Math.min(1D, plugin.getConfig().getDouble(chancePath, defaultChance)));
        if (chance <= 0D || Math.random() >= chance) {
            return;
        }
        // Drops are computed for the tool in the main hand and spawned as clones beside the block.
        // The event's own drops are left as they are.
        for (ItemStack drop : event.getBlock().getDrops(player.getInventory().getItemInMainHand(), player)) {
            if (drop != null && !drop.getType().isAir()) {
                event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), drop.clone());
            }
        }
    }

    private boolean isMiningEventBlock(Material type) {
        return type.name().contains("ORE") || type == Material.STONE || type == Material.DEEPSLATE;
    }

    private boolean isHarvestEventBlock(org.bukkit.block.Block block, Material type) {
        // Pumpkin, melon and sugar cane always count. Any other block counts only if its block
        // data is Ageable and at maximum age, so half-grown wheat and non-crop blocks return
        // false.
        if (type == Material.PUMPKIN || type == Material.MELON || type == Material.SUGAR_CANE) {
            return true;
        }
        if (block.getBlockData() instanceof Ageable ageable) {
            return ageable.getAge() >= ageable.getMaximumAge();
        }
        return false;
    }

    private void applyFishingFrenzyBonus(PlayerFishEvent event, Player player) {
        // Only caught item entities get a bonus; any other caught entity is skipped.
        if (!(event.getCaught() instanceof Item caught)) {
            return;
        }
        // Clamped to 0..1, with a default of 0.50, so about half of the frenzy catches receive the
        // bonus.
        double chance = Math.max(0D, Math.min(1D, plugin.getConfig().getDouble("events.world_event_bonus_drops.fishing_frenzy_chance", 0.50D)));
        if (chance <= 0D || Math.random() >= chance) {
            return;
        }
        ItemStack stack = caught.getItemStack();
        // While the caught stack has room, one item is added to it. A full stack instead causes a
        // copy of the whole stack to be dropped at the player's location.
        if (stack.getAmount() < stack.getMaxStackSize()) {
            stack.setAmount(stack.getAmount() + 1);
            caught.setItemStack(stack);
        } else {
            player.getWorld().dropItemNaturally(player.getLocation(), stack.clone());
        }
    }

    /** Gibt Craft-XP für die Crafting-Berufe. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // Only players earn craft rewards; other clickers return at once.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // The crafting_mastery roll runs for every crafting player, before the profession checks,
        // and only sends a message.
        if (plugin.getWorldEventManager().isEventActive("crafting_mastery") && Math.random() < 0.15) {
            TextUtil.sendMessage(player, "§a[Handwerks-Meister] Du hast Materialien gespart!");
        }
        String prof = profile.getProfession();
        Profession profession = plugin.getDataManager().getProfession(prof);
        if (profession == null || !profession.isAvailableIn(profile.getGameplayEra())) {
            return;
        }

        // The recipe's result type decides the specialist branches. BLACKSMITH, ALCHEMIST and
        // TECHNICIAN earn on any craft whatever its result.
        Material resultType = event.getRecipe().getResult().getType();
        if ("BLACKSMITH".equals(prof)) {
            addSkillXP(player, profile, "REPAIR_LUCK", 5);
            addProfessionXP(player, profile, 10);
        } else if ("ALCHEMIST".equals(prof)) {
            addSkillXP(player, profile, "BREW_MASTER", 5);
            addProfessionXP(player, profile, 10);
        } else if ("TECHNICIAN".equals(prof)) {
            addSkillXP(player, profile, "HACKING", 5);
            addProfessionXP(player, profile, 10);
        } else if ("ENGINEER".equals(prof) && isEngineeringCraft(resultType)) {
            addSkillXP(player, profile, "HACKING", 4);
            addProfessionXP(player, profile, 8);
        } else if ("MEDTECH".equals(prof) && isMedicalCraft(resultType)) {
            addSkillXP(player, profile, "RECOVERY", 4);
            addProfessionXP(player, profile, 8);
        } else if ("DATA_RUNNER".equals(prof) && isDataCraft(resultType)) {
            addSkillXP(player, profile, "HACKING", 5);
            addProfessionXP(player, profile, 9);
        } else if ("LOGISTICIAN".equals(prof) && isLogisticsBlock(resultType)) {
            addSkillXP(player, profile, "BARTER", 3);
            addProfessionXP(player, profile, 6);
        }
        // Craft season points only reach players whose profession passed the era check above.
        plugin.getSeasonManager().addConfiguredPoints(player, "craft");
    }

    private boolean isEngineeringBlock(Material type) {
        // Used for ENGINEER breaks and placements, and extended by isEngineeringCraft for crafted
        // results.
        return type == Material.REDSTONE_ORE || type == Material.DEEPSLATE_REDSTONE_ORE || type == Material.COPPER_ORE
                || type == Material.DEEPSLATE_COPPER_ORE || type == Material.IRON_ORE || type == Material.DEEPSLATE_IRON_ORE
                || type == Material.COPPER_BLOCK || type == Material.REDSTONE_BLOCK || type == Material.REDSTONE_TORCH
                || type == Material.REPEATER || type == Material.COMPARATOR || type == Material.PISTON
                || type == Material.OBSERVER || type == Material.HOPPER || type == Material.REDSTONE_LAMP;
    }

    private boolean isMedicalResource(Material type) {
        // Used only for MEDTECH block breaks.
        return type == Material.GLOWSTONE || type == Material.REDSTONE_ORE || type == Material.DEEPSLATE_REDSTONE_ORE
                || type == Material.MELON || type == Material.SWEET_BERRY_BUSH || type == Material.NETHER_WART
                || type == Material.BROWN_MUSHROOM || type == Material.RED_MUSHROOM;
    }

    private boolean isDataRunnerBlock(Material type) {
        // Used only for DATA_RUNNER block breaks; crafting uses isDataCraft instead.
        return type == Material.REDSTONE_ORE || type == Material.DEEPSLATE_REDSTONE_ORE
                || type == Material.REDSTONE_BLOCK || type == Material.SCULK || type == Material.SCULK_SENSOR
                || type == Material.CALIBRATED_SCULK_SENSOR || type == Material.LECTERN
                || type == Material.BOOKSHELF;
    }

    private boolean isLogisticsBlock(Material type) {
        // Shared by the LOGISTICIAN break, place and craft checks.
        return type == Material.CHEST || type == Material.BARREL || type == Material.HOPPER
                || type == Material.DROPPER || type == Material.DISPENSER || type == Material.RAIL
                || type == Material.POWERED_RAIL || type == Material.DETECTOR_RAIL
                || type == Material.ACTIVATOR_RAIL || type == Material.MINECART
                || type == Material.CHEST_MINECART;
    }

    private boolean isEngineeringCraft(Material type) {
        return isEngineeringBlock(type) || type == Material.LIGHTNING_ROD || type == Material.BLAST_FURNACE
                || type == Material.FURNACE;
    }

    private boolean isMedicalCraft(Material type) {
        return type == Material.GOLDEN_APPLE || type == Material.GLISTERING_MELON_SLICE || type == Material.BREWING_STAND
                || type == Material.POTION || type == Material.SPLASH_POTION || type == Material.HONEY_BOTTLE
                || type == Material.BOWL;
    }

    private boolean isDataCraft(Material type) {
        return type == Material.REDSTONE || type == Material.REPEATER
                || type == Material.COMPARATOR || type == Material.OBSERVER
                || type == Material.DAYLIGHT_DETECTOR || type == Material.LECTERN
                || type == Material.MAP;
    }

    private void handleBreakSkills(BlockBreakEvent event, Player player, PlayerProfile profile) {
        // For auto-smelt, the chance is skill level times the per-level value, so level 10 with
        // 0.018 gives 0.18. On success for iron, gold or copper ore, the normal drops are switched
        // off and one ingot, or three copper ingots, is dropped instead. Other blocks keep their
        // drops even when the roll succeeds.
        if ("MINER".equals(profile.getProfession())) {
            int autoSmelt = plugin.getDataManager().getClampedSkillLevel(profile, "AUTO_SMELT");
            double autoSmeltPer = plugin.getConfig().getDouble("skills.gathering.auto_smelt_chance_per_level", 0.018D);
            if (autoSmelt > 0 && Math.random() < autoSmelt * autoSmeltPer) {
                Material type = event.getBlock().getType();
                if (type == Material.IRON_ORE || type == Material.DEEPSLATE_IRON_ORE) {
                    event.setDropItems(false);
                    event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.IRON_INGOT));
                } else if (type == Material.GOLD_ORE || type == Material.DEEPSLATE_GOLD_ORE) {
                    event.setDropItems(false);
                    event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.GOLD_INGOT));
                } else if (type == Material.COPPER_ORE || type == Material.DEEPSLATE_COPPER_ORE) {
                    event.setDropItems(false);
                    event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.COPPER_INGOT, 3));
                }
            }
        }

        if ("FARMER".equals(profile.getProfession())) {
            int wildGrowth = plugin.getDataManager().getClampedSkillLevel(profile, "WILD_GROWTH");
            double wildGrowthPer = plugin.getConfig().getDouble("skills.gathering.wild_growth_chance_per_level", 0.038D);
            // The chance is level times the per-level value, for example 5 × 0.038 = 0.19. Each
            // unripe Ageable block in the 5 by 5 square at the broken block's height, including
            // the broken position itself, then advances one stage.
            if (wildGrowth > 0 && Math.random() < (wildGrowth * wildGrowthPer)) {
                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        Block nearby = event.getBlock().getRelative(x, 0, z);
                        if (nearby.getBlockData() instanceof Ageable ageable) {
                            if (ageable.getAge() < ageable.getMaximumAge()) {
                                ageable.setAge(Math.min(ageable.getMaximumAge(), ageable.getAge() + 1));
                                nearby.setBlockData(ageable);
                            }
                        }
                    }
                }
            }
        }

        // Double drop applies to every profession. Level 20 with 0.007 gives a 14 percent chance
        // per break.
        int doubleDropLevel = plugin.getDataManager().getClampedSkillLevel(profile, "DOUBLE_DROP");
        double doubleDropPer = plugin.getConfig().getDouble("skills.gathering.double_drop_chance_per_level", 0.007D);
        if (doubleDropLevel > 0 && Math.random() < (doubleDropLevel * doubleDropPer)) {
            // The duplicate is a copy of the block's normal drops for the held tool, granted for
            // any block type.
            for (ItemStack drop : event.getBlock().getDrops(player.getInventory().getItemInMainHand(), player)) {
                if (drop != null && !drop.getType().isAir()) {
                    event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), drop.clone());
                }
            }
        }

        int hasteLevel = plugin.getDataManager().getClampedSkillLevel(profile, "HASTE");
        if (hasteLevel > 0) {
            // Forcing at least 1 keeps the division below from dividing by zero.
            int levelsPer = Math.max(1, plugin.getConfig().getInt("skills.gathering.haste_levels_per_amplifier", 8));
            int maxAmp = Math.max(0, plugin.getConfig().getInt("skills.gathering.haste_max_amplifier", 2));
            // The amplifier is level divided by levels-per-amplifier, capped at the maximum. With
            // 8 and a cap of 2, level 7 gives amplifier 0 (Haste I) and level 17 gives 2. The
            // 100-tick effect is applied again on each break.
            int amp = Math.min(maxAmp, hasteLevel / levelsPer);
            player.addPotionEffect(new PotionEffect(PrommoCompat.HASTE, 100, amp));
        }
    }

    /** Vergibt Skill-XP und überträgt sie zusätzlich in Berufs- und Spieler-XP. */
    private void addSkillXP(Player player, PlayerProfile profile, String skillId, int amount) {
        // One call fans out: a skill amount of 2 gives 2 skill XP, 2 raw profession XP before the
        // rate, and 4 player level XP.
        plugin.getSkillManager().addExperience(player, profile, skillId, amount);
        addProfessionXP(player, profile, amount);
        plugin.getLevelManager().addXP(player, amount * 2);
    }

    /** Vergibt Berufsfortschritt und erlaubt mehrere Level-Ups in einem Event. */
    private void addProfessionXP(Player player, PlayerProfile profile, int amount) {
        // The rate is applied per call and rounded, so 5 at rate 1.5 becomes 8, and 1 at rate 0.4
        // becomes 0.
        amount = (int) Math.round(amount * professionExpRate);
        if (amount < 0) {
            amount = 0;
        }

        int currentXP = profile.getProfessionXP();
        int newXP = currentXP + amount;
        int currentLevel = profile.getProfessionLevel();

        // The loop allows several level-ups from one gain. At base 500, level 2 with 900 XP
        // gaining 200 reaches 1100, pays 1000 for level 3, and keeps 100, since level 3 needs
        // 1500.
        while (true) {
            // At or above the cap, the stored XP is reset to 0 and no further level is granted.
            if (currentLevel >= professionMaxLevel) {
                newXP = 0;
                break;
            }
            int nextLevelXP = currentLevel * professionXpBase;
            if (nextLevelXP <= 0) {
                nextLevelXP = professionXpBase;
            }
            if (newXP < nextLevelXP) {
                break;
            }
            newXP -= nextLevelXP;
            currentLevel++;
            // Each level-up is written to the profile at once and awards skill points, a localized
            // message with %level% filled in, and season points.
            profile.setProfessionLevel(currentLevel);
            if (professionSkillPointsPerLevel > 0) {
                profile.addSkillPoints(professionSkillPointsPerLevel);
            }
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_profession_level_up").replace("%level%", String.valueOf(currentLevel)));
            plugin.getSeasonManager().addConfiguredPoints(player, "profession-level-up");
            // Reaching the cap inside the loop stores exactly the cap and discards any leftover
            // XP.
            if (currentLevel >= professionMaxLevel) {
                profile.setProfessionLevel(professionMaxLevel);
                newXP = 0;
                break;
            }
        }
        profile.setProfessionXP(newXP);
        // The profile is saved on every call, so a single break that awards several amounts saves
        // it several times.
        plugin.getProfileService().save(profile);
    }
}
