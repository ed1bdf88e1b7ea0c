/*
 * Runs a survival layer for online players: hunger, thirst and body temperature live on each
 * PlayerProfile, fall on a repeating scheduler cycle, drop further through sprint exhaustion, and
 * rise again when items are consumed or bottles are filled from water mobs. Each cycle decays the
 * stats, moves temperature toward a target built from biome, season, dimension, water, storms,
 * heat blocks, armor, skill and shelter, deals damage at zero or unsafe levels, then syncs the
 * vanilla food bar, warns, regenerates health, applies potion effects and redraws a per-player
 * boss bar. A second timer holds the vanilla food bar in a configured band, and vanilla satiated
 * regeneration is cancelled so healing comes only from the cycle. A per-world blood moon, rolled
 * once per night, strengthens monsters as they spawn. reloadConfig rebuilds the material caches
 * and restarts both timers, and the UUID-keyed throttle and HUD maps are emptied for a player on
 * quit.
 */
package org.example.prommo.survival;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.BiomeUtil;
import org.example.prommo.util.PrommoCompat;
import org.example.prommo.util.TextUtil;

/**
 * Listener events and the two scheduler tasks all run on the server main thread, so the plain
 * HashMap and HashSet caches are only rebuilt by reloadConfig and read during ticks and events.
 */
public class SurvivalManager extends AbstractPrommoManager implements Listener {

    /** Reused for HUD text colors. */
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Hunger gain per vanilla Material, parsed from survival.food_values by reloadConfig; keys
     * that are not valid Material names are skipped.
     */
    private final Map<Material, Double> foodValues;
    /**
     * Thirst gain per vanilla Material, parsed from survival.drink_values; a consumed item may be
     * in both this map and foodValues and then restores both stats.
     */
    private final Map<Material, Double> drinkValues;
    /** {@code uuid + ":" + key} -> last warning time (ms). */
    private final Map<String, Long> warningLastSentMs = new ConcurrentHashMap<>();
    /**
     * Last time a profile was saved because of exhaustion, per player, so sprinting saves at most
     * once per configured gap.
     */
    private final Map<java.util.UUID, Long> exhaustionSaveLastMs = new ConcurrentHashMap<>();
    /**
     * Last successful bottle fill per player, checked against
     * survival.water_bottle_fill_cooldown_ms.
     */
    private final Map<java.util.UUID, Long> waterBottleFillLastMs = new ConcurrentHashMap<>();
    /**
     * Last time a sprint move charged exhaustion, per player, limiting onMove to one charge per
     * configured interval.
     */
    private final Map<java.util.UUID, Long> sprintMoveExhaustionLastMs = new ConcurrentHashMap<>();
    /**
     * One Adventure boss bar per online player, created on the first HUD update, then edited in
     * place and hidden on quit or when the HUD is disabled.
     */
    private final Map<java.util.UUID, BossBar> playerBossBars;
    /**
     * Fingerprint of the values last drawn on each player's boss bar; removing an entry forces the
     * next updateBossBar to redraw.
     */
    private final Map<java.util.UUID, Long> survivalBossBarLastPacked = new ConcurrentHashMap<>();
    /**
     * Whether a blood moon is active in each world, keyed by world UUID; a missing entry counts as
     * inactive.
     */
    private final Map<java.util.UUID, Boolean> bloodMoonByWorld = new ConcurrentHashMap<>();
    /**
     * Night number (full time divided by 24000) last rolled for a blood moon in each world, so a
     * night gets a single roll however many cycles fall inside it.
     */
    private final Map<java.util.UUID, Long> bloodMoonRolledNightByWorld = new ConcurrentHashMap<>();
    /**
     * Materials that count as heat sources, parsed from survival.temperature.heat_sources.blocks;
     * when empty, isNearHeatSource returns false without scanning.
     */
    private final Set<Material> heatBlockCache = new HashSet<>();

    /**
     * Repeating survival cycle; kept so startTickTask can cancel the previous timer before
     * scheduling a new one on reload.
     */
    private BukkitTask survivalTickTask;
    /**
     * Repeating vanilla food bar sync; cancelled and replaced by startVanillaFoodSyncTask.
     */
    private BukkitTask vanillaFoodSyncTask;
    /**
     * Counts survival cycles since construction; a batch save happens when it is a multiple of
     * save_every_n_cycles.
     */
    private int survivalCycleIndex;

    public SurvivalManager(ProMMOPlugin plugin) {
        super(plugin);
        this.foodValues = new HashMap<>();
        this.drinkValues = new HashMap<>();
        this.playerBossBars = new ConcurrentHashMap<>();
        // The maps are created first because reloadConfig clears and fills them; this call also
        // schedules both timers, so a new manager starts ticking immediately.
        reloadConfig();
    }

    /**
     * Keeps the vanilla food bar in sync with the profile hunger, clamped to the configured
     * food level band (default 18/20) with a minimum saturation.
     */
    public void syncVanillaFoodFromProfile(Player player, PlayerProfile profile) {
        // Each guard returns before touching the player, so with survival or the sync disabled the
        // vanilla food bar is left entirely to the game.
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.hunger.sync_vanilla_food_bar", true)) {
            return;
        }
        if (!profile.isInitialized()) {
            return;
        }
        // A non-positive max is replaced by 100 so the ratios below never divide by zero or flip
        // sign.
        double max = plugin.getConfig().getDouble("survival.hunger.max_value", 100.0);
        if (max <= 0.0) {
            max = 100.0;
        }
        // Hunger is clamped into [0, max] and scaled onto the 0–20 vanilla scale; for example
        // hunger 45 of max 100 gives floor(45 / 100 * 20) = 9.
        double h = Math.max(0.0, Math.min(max, profile.getHunger()));
        int food = (int) Math.floor((h / max) * 20.0);
        food = Math.min(20, Math.max(0, food));
        int cap = vanillaFoodCap();
        int min = vanillaFoodMin(cap);
        // The scaled value is then forced into the [min, cap] band; with the default cap and
        // minimum both 18, the 9 above becomes 18, so by default the bar always reads 18 whatever
        // the profile hunger.
        food = Math.max(min, food);
        food = Math.min(food, cap);
        // Setting the level only when it differs avoids sending a change that would not alter
        // anything.
        if (player.getFoodLevel() != food) {
            player.setFoodLevel(food);
        }
        // Saturation is hunger scaled onto 0–5 but never below the configured minimum; hunger 45
        // of 100 gives 2.25, raised to the default floor of 5.
        float sat = (float) Math.max(vanillaSaturationMin(), Math.min(20.0, h / max * 5.0));
        player.setSaturation(sat);
    }

    private int vanillaFoodCap() {
        // Configured cap is clamped into 1–20, so a value of 0 or 40 becomes 1 or 20.
        int cap = plugin.getConfig().getInt("survival.hunger.vanilla_food_level_cap", 18);
        return Math.max(1, Math.min(20, cap));
    }

    private int vanillaFoodMin(int cap) {
        // The minimum is clamped into 0 and the cap, so it can never exceed the cap; a minimum of
        // 19 with cap 18 yields 18.
        int min = plugin.getConfig().getInt("survival.hunger.vanilla_food_level_min", 18);
        return Math.max(0, Math.min(cap, min));
    }

    private double vanillaSaturationMin() {
        // Clamped to the vanilla saturation range 0–20.
        double min = plugin.getConfig().getDouble("survival.hunger.vanilla_saturation_min", 5.0);
        return Math.max(0.0d, Math.min(20.0d, min));
    }

    private void startVanillaFoodSyncTask() {
        // Cancelling the existing timer first means a reload never leaves two sync timers running.
        if (vanillaFoodSyncTask != null) {
            vanillaFoodSyncTask.cancel();
            vanillaFoodSyncTask = null;
        }
        // A period below one tick is raised to one, because the scheduler needs a positive period.
        long every = plugin.getConfig().getLong("survival.hunger.vanilla_food_sync_ticks", 20L);
        if (every < 1) {
            every = 1;
        }
        // The enabled flags are re-read on each run, so turning them off in config takes effect at
        // the next run without restarting the task.
        vanillaFoodSyncTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
                return;
            }
            if (!plugin.getConfig().getBoolean("survival.hunger.sync_vanilla_food_bar", true)) {
                return;
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Profiles not yet initialized are skipped here and inside
                // syncVanillaFoodFromProfile, so players whose data is not ready keep their
                // vanilla food bar.
                PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                if (!profile.isInitialized()) {
                    continue;
                }
                syncVanillaFoodFromProfile(player, profile);
            }
        }, every, every);
    }

    public void reloadConfig() {
        // All caches and world state are cleared before parsing, so materials removed from config
        // stop counting and every blood moon is reset to inactive.
        foodValues.clear();
        drinkValues.clear();
        heatBlockCache.clear();
        bloodMoonByWorld.clear();
        bloodMoonRolledNightByWorld.clear();
        survivalBossBarLastPacked.clear();
        // The section may be absent; each key is parsed with Material.valueOf, which throws for
        // unknown names, and the failure is logged at FINE so one bad key does not stop the
        // others.
        if (plugin.getConfig().getConfigurationSection("survival.food_values") != null) {
            for (String key : plugin.getConfig().getConfigurationSection("survival.food_values").getKeys(false)) {
                try {
                    foodValues.put(Material.valueOf(key), plugin.getConfig().getDouble("survival.food_values." + key));
                } catch (Exception e) {
                    plugin.getLogger().log(java.util.logging.Level.FINE, "survival.food_values: unknown material " + key, e);
                }
            }
        }
        if (plugin.getConfig().getConfigurationSection("survival.drink_values") != null) {
            for (String key : plugin.getConfig().getConfigurationSection("survival.drink_values").getKeys(false)) {
                try {
                    drinkValues.put(Material.valueOf(key), plugin.getConfig().getDouble("survival.drink_values." + key));
                } catch (Exception e) {
                    plugin.getLogger().log(java.util.logging.Level.FINE, "survival.drink_values: unknown material " + key, e);
                }
            }
        }
        // Heat sources come from a string list rather than a section; names that are not Materials
        // are skipped the same way.
        List<String> heatBlocks = plugin.getConfig().getStringList("survival.temperature.heat_sources.blocks");
        for (String blockName : heatBlocks) {
            try {
                heatBlockCache.add(Material.valueOf(blockName));
            } catch (Exception e) {
                plugin.getLogger().log(java.util.logging.Level.FINE, "heat_sources.blocks: unknown material " + blockName, e);
            }
        }
        // Both timers are restarted so a changed interval takes effect immediately.
        startTickTask();
        startVanillaFoodSyncTask();
    }

    public void startTickTask() {
        // The old task is cancelled so a reload does not double the survival rate.
        if (survivalTickTask != null) {
            survivalTickTask.cancel();
        }
        // The same value is used as initial delay and period; the default 400 ticks means a cycle
        // every 20 seconds at the normal 20 ticks per second.
        long interval = plugin.getConfig().getLong("survival.update_interval_ticks", 400L);
        survivalTickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The enabled flag is checked per run, so disabling survival pauses cycles, blood moon
            // rolls and batch saves without cancelling the timer.
            if (plugin.getConfig().getBoolean("survival.enabled", true)) {
                checkWorldEvents();
                survivalCycleIndex++;
                // Batch saving happens on every n-th cycle: with the default 3, cycles 3, 6, 9 and
                // so on save each online player's profile; values below 1 become 1 so the modulo
                // never divides by zero.
                int saveEvery = plugin.getConfig().getInt("survival.persistence.save_every_n_cycles", 3);
                if (saveEvery < 1) {
                    saveEvery = 1;
                }
                boolean batchSave = (survivalCycleIndex % saveEvery == 0);
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updateStats(player, batchSave);
                }
            }
        }, interval, interval);
    }

    /**
     * Charges hunger and thirst while sprinting, once per block moved, with an optional time
     * throttle on top.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.exhaustion.enabled", true)) {
            return;
        }
        // Moves that only turn the head or stay inside one block are ignored, so cost grows with
        // blocks crossed, not with event count.
        if (!event.hasChangedBlock()) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.isSprinting()) {
            return;
        }
        // A negative gap is treated as zero, which turns the throttle off so every block change
        // while sprinting charges.
        long minGap = plugin.getConfig().getLong("survival.exhaustion.move_event_min_interval_ms", 100L);
        if (minGap < 0L) {
            minGap = 0L;
        }
        if (minGap > 0L) {
            java.util.UUID uid = player.getUniqueId();
            long now = System.currentTimeMillis();
            // A player with no entry gets 0, so the first sprint block is always charged.
            long last = sprintMoveExhaustionLastMs.getOrDefault(uid, 0L);
            if (now - last < minGap) {
                return;
            }
            sprintMoveExhaustionLastMs.put(uid, now);
        }
        // With the default 0.012 per block and thirst multiplier 1.5, each charged block removes
        // 0.012 hunger and 0.018 thirst.
        double perBlock = plugin.getConfig().getDouble("survival.exhaustion.sprint_hunger_per_block", 0.012);
        if (perBlock > 0.0) {
            addExhaustion(player, perBlock);
        }
    }

    /** One-shot hunger cost when sprint starts. */
    @EventHandler
    public void onToggleSprint(PlayerToggleSprintEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.exhaustion.enabled", true)) {
            return;
        }
        // Only the transition into sprinting charges; stopping the sprint fires the same event
        // with isSprinting false and costs nothing.
        if (event.isSprinting()) {
            double toggle = plugin.getConfig().getDouble("survival.exhaustion.sprint_toggle_hunger", 0.025);
            if (toggle > 0.0) {
                addExhaustion(event.getPlayer(), toggle);
            }
        }
    }

    /** Keeps the vanilla food level from dropping below the configured minimum. */
    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.hunger.sync_vanilla_food_bar", true)) {
            return;
        }
        // Non-player entities are left to vanilla.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        // Only drops below the band minimum are raised; increases and drops that stay at or above
        // the minimum pass through unchanged.
        int min = vanillaFoodMin(vanillaFoodCap());
        if (event.getFoodLevel() < min) {
            event.setFoodLevel(min);
            // Saturation is only raised, never lowered, so an existing higher saturation is kept.
            player.setSaturation((float) Math.max(player.getSaturation(), vanillaSaturationMin()));
        }
    }

    /** Vanilla food-based regeneration is disabled; health regen is handled by the survival tick. */
    @EventHandler(ignoreCancelled = true)
    public void onVanillaSatiatedRegeneration(EntityRegainHealthEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.hunger.sync_vanilla_food_bar", true)) {
            return;
        }
        // Only food-based regeneration is blocked; other regain reasons such as potions or the
        // cycle's own setHealth are unaffected.
        if (event.getRegainReason() != EntityRegainHealthEvent.RegainReason.SATIATED) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Players whose profile is not initialized still regenerate the vanilla way.
        if (!profile.isInitialized()) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The sync runs one tick later, after this event has been handled, and is skipped if the
        // player disconnected in the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player p = event.getPlayer();
            if (!p.isOnline()) {
                return;
            }
            PlayerProfile pr = plugin.getProfileService().loadOrCreate(p.getUniqueId());
            syncVanillaFoodFromProfile(p, pr);
        }, 1L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // As on join, the bar is set a tick after the respawn event so the value applied is the
        // profile hunger rather than whatever the respawn leaves.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player p = event.getPlayer();
            if (!p.isOnline()) {
                return;
            }
            PlayerProfile pr = plugin.getProfileService().loadOrCreate(p.getUniqueId());
            syncVanillaFoodFromProfile(p, pr);
        }, 1L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        java.util.UUID u = p.getUniqueId();
        // Warning keys have the form uuid:type, so removing all keys with this prefix drops every
        // warning throttle of this player.
        String prefix = u + ":";
        warningLastSentMs.keySet().removeIf(k -> k.startsWith(prefix));
        exhaustionSaveLastMs.remove(u);
        waterBottleFillLastMs.remove(u);
        sprintMoveExhaustionLastMs.remove(u);
        // The bar is removed from the map and hidden so a rejoining player gets a fresh one on the
        // next HUD update.
        BossBar bar = playerBossBars.remove(u);
        if (bar != null) {
            p.hideBossBar(bar);
        }
        survivalBossBarLastPacked.remove(u);
        // The profile is saved on quit so changes held back by the batch or exhaustion throttles
        // are written out.
        PlayerProfile flush = plugin.getProfileService().loadOrCreate(u);
        plugin.getProfileService().save(flush);
    }

    /**
     * Shared by the sprint handlers: lowers hunger by amount and thirst by amount times
     * thirst_multiplier, clamps both, updates the food bar and saves at most once per throttle
     * gap.
     */
    private void addExhaustion(Player player, double amount) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.exhaustion.enabled", true)) {
            return;
        }
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        double maxH = maxHunger();
        double maxT = maxThirst();
        double thirstMul = plugin.getConfig().getDouble("survival.exhaustion.thirst_multiplier", 1.5);
        profile.setHunger(profile.getHunger() - amount);
        profile.setThirst(profile.getThirst() - amount * thirstMul);
        // Clamping keeps both stats at or above 0, so repeated sprinting at zero does not push
        // them negative.
        clampHungerThirst(profile, maxH, maxT);
        syncVanillaFoodFromProfile(player, profile);
        maybeSaveAfterExhaustion(profile);
    }

    /**
     * Runs once per survival cycle and only affects worlds of the normal environment; nether and
     * end worlds never get a blood moon.
     */
    private void checkWorldEvents() {
        if (!plugin.getConfig().getBoolean("survival.blood_moon.enabled", true)) {
            return;
        }
        double triggerChance = bloodMoonChancePerNight();
        for (World world : Bukkit.getWorlds()) {
            if (world.getEnvironment() != World.Environment.NORMAL) {
                continue;
            }
            java.util.UUID wid = world.getUID();
            long time = world.getTime();
            // Times 13000 to 23000 of the 24000-tick day count as night; outside that window an
            // active blood moon ends and its players are told.
            boolean night = time > 13000L && time < 23000L;
            boolean active = Boolean.TRUE.equals(bloodMoonByWorld.get(wid));
            if (!night) {
                if (active) {
                    bloodMoonByWorld.put(wid, false);
                    for (Player p : world.getPlayers()) {
                        p.sendMessage(plugin.getLocaleManager().get(p, "blood_moon_end"));
                    }
                }
                continue;
            }
            // An active blood moon keeps running until night ends, without rerolling.
            if (active) {
                continue;
            }
            // Full time keeps counting across days, so dividing by 24000 numbers each day; full
            // time 50000 is night 2, and the roll below happens once for night 2 even though
            // several cycles fall in it.
            long nightId = world.getFullTime() / 24000L;
            if (bloodMoonRolledNightByWorld.getOrDefault(wid, Long.MIN_VALUE) == nightId) {
                continue;
            }
            bloodMoonRolledNightByWorld.put(wid, nightId);
            // The roll uses the clamped chance, so 0.12 means a blood moon on about one night in
            // eight.
            if (Math.random() < triggerChance) {
                bloodMoonByWorld.put(wid, true);
                for (Player p : world.getPlayers()) {
                    p.sendMessage(plugin.getLocaleManager().get(p, "blood_moon_start"));
                    p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0f, 1.0f);
                }
                // Optional extra spawn: when enabled and the mythic integration reports itself
                // enabled, one configured mob appears within 5 blocks on each horizontal axis of a
                // random player in that world.
                if (plugin.getConfig().getBoolean("survival.blood_moon.mythic_spawn_on_start", false)
                        && plugin.getMythicIntegrationManager().isMythicMobsEnabled()) {
                    // The player list is copied so a random index can be taken from a stable
                    // snapshot.
                    List<Player> inWorld = new ArrayList<>(world.getPlayers());
                    if (!inWorld.isEmpty()) {
                        Player p = inWorld.get((int) (Math.random() * inWorld.size()));
                        String mobId = plugin.getConfig().getString("survival.blood_moon.mythic_mob_id", "SkeletalKnight");
                        plugin.getMythicIntegrationManager()
                                .spawnMythicMob(mobId, p.getLocation().add((Math.random() * 10.0) - 5.0, 0.0, (Math.random() * 10.0) - 5.0));
                    }
                }
            }
        }
    }

    /**
     * Non-finite values such as NaN disable the event, and others are clamped into 0–1; for
     * example 1.5 becomes a certain trigger.
     */
    private double bloodMoonChancePerNight() {
        double chance = plugin.getConfig().getDouble("survival.blood_moon.chance_per_night", 0.12);
        if (!Double.isFinite(chance)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, chance));
    }

    @EventHandler
    public void onSpawn(CreatureSpawnEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        // A blood moon counts only in the spawning entity's own world, read from the map set by
        // checkWorldEvents.
        boolean bloodHere = Boolean.TRUE.equals(bloodMoonByWorld.get(event.getEntity().getWorld().getUID()));
        if (bloodHere && plugin.getConfig().getBoolean("survival.blood_moon.enabled", true)) {
            // Only entities that are Monsters are strengthened; passive mobs spawn unchanged.
            if (event.getEntity() instanceof Monster monster) {
                double mul = plugin.getConfig().getDouble("survival.blood_moon.monster_health_multiplier", 1.25);
                // Multipliers of 1 or less are ignored, so this can only raise health.
                if (mul > 1.0) {
                    AttributeInstance maxAttr = monster.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                    if (maxAttr != null) {
                        double oldMax = maxAttr.getBaseValue();
                        double cur = monster.getHealth();
                        // Base max health is scaled and current health scaled by the same factor,
                        // then capped by the new total: a 20 / 20 zombie with 1.25 becomes 25 /
                        // 25. getValue includes attribute modifiers, so the cap follows the
                        // effective maximum.
                        maxAttr.setBaseValue(oldMax * mul);
                        double newMax = maxAttr.getValue();
                        monster.setHealth(Math.min(newMax, Math.max(0.0, cur * mul)));
                    }
                }
                if (plugin.getConfig().getBoolean("survival.blood_moon.strength_effect_enabled", false)) {
                    int amp = Math.max(0, plugin.getConfig().getInt("survival.blood_moon.strength_amplifier", 0));
                    // Amplifier is kept at 0 or more and duration at 20 ticks or more, so
                    // misconfigured values still give a valid effect.
                    int dur = Math.max(20, plugin.getConfig().getInt("survival.blood_moon.strength_duration_ticks", 6000));
                    monster.addPotionEffect(new PotionEffect(PrommoCompat.STRENGTH, dur, amp));
                }
            }
        }
    }

    /**
     * One survival cycle for one player; batchSaveCycle comes from the cycle counter in
     * startTickTask, and a save also happens when this cycle dealt survival damage and the
     * always-save option is on.
     */
    private void updateStats(Player player, boolean batchSaveCycle) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        boolean survivalDamageDealt = false;
        double maxH = maxHunger();
        double maxT = maxThirst();

        double hungerBase = plugin.getConfig().getDouble("survival.hunger.decrease_per_tick", 0.1);
        double thirstBase = plugin.getConfig().getDouble("survival.thirst.decrease_per_tick", 0.1);

        // Season only scales the decay: winter multiplies hunger loss by 1.2 and summer thirst
        // loss by 1.3, so with the 0.1 defaults a summer cycle removes 0.13 thirst.
        double hungerMul = 1.0;
        double thirstMul = 1.0;
        if (plugin.getWeatherManager() != null) {
            switch (plugin.getWeatherManager().getCurrentSeason()) {
                case WINTER -> hungerMul = 1.2;
                case SUMMER -> thirstMul = 1.3;
                default -> {
                }
            }
        }

        profile.setHunger(profile.getHunger() - hungerBase * hungerMul);
        profile.setThirst(profile.getThirst() - thirstBase * thirstMul);

        // Decayed values are clamped into [0, max] before the zero checks below, so damage is
        // tested against exactly 0.
        clampHungerThirst(profile, maxH, maxT);

        double minSafe = plugin.getConfig().getDouble("survival.temperature.min_safe", 10.0);
        double maxSafe = plugin.getConfig().getDouble("survival.temperature.max_safe", 58.0);
        // Target temperature starts from the biome's configured value and is adjusted below in a
        // fixed order; the indoor blend comes last, so it also damps heat, armor and skill
        // bonuses.
        double targetTemp = getBiomeTemperature(player.getLocation().getBlock().getBiome());

        if (plugin.getWeatherManager() != null) {
            targetTemp += plugin.getWeatherManager().getSeasonTemperatureModifier();
        }

        World.Environment env = player.getWorld().getEnvironment();
        if (env == World.Environment.NETHER) {
            targetTemp += plugin.getConfig().getDouble("survival.temperature.nether_bonus", 10.0);
        } else if (env == World.Environment.THE_END) {
            targetTemp += plugin.getConfig().getDouble("survival.temperature.end_bonus", -3.0);
        }

        double waterCool = plugin.getConfig().getDouble("survival.temperature.water_cool_amount", 12.0);
        double stormCool = plugin.getConfig().getDouble("survival.temperature.storm_cool_amount", 4.0);

        // Water and storm cooling do not stack: being in water wins, and storm cooling only
        // applies outside.
        if (isPlayerSubmergedInWater(player)) {
            targetTemp -= waterCool;
        } else if (player.getWorld().hasStorm() && isOutside(player)) {
            targetTemp -= stormCool;
        }

        if (plugin.getConfig().getBoolean("survival.temperature.heat_sources.enabled", true)) {
            if (isNearHeatSource(player)) {
                double bonus = plugin.getConfig().getDouble("survival.temperature.heat_sources.bonus", 6.0);
                double warmCap = plugin.getConfig().getDouble("survival.temperature.heat_sources.max_add_when_comfortable", 4.0);
                double coldLift = plugin.getConfig().getDouble("survival.temperature.heat_sources.cold_lift_per_tick", 8.0);
                double warmCeiling = minSafe + plugin.getConfig().getDouble("survival.temperature.heat_sources.warm_ceiling_above_min", 5.0);
                // When cold, a heat source lifts the target by the smaller of bonus and coldLift
                // but never above warmCeiling: target 2, min 10, bonus 6, lift 8 gives min(15, 8)
                // = 8.
                if (targetTemp < minSafe) {
                    targetTemp = Math.min(warmCeiling, targetTemp + Math.min(bonus, coldLift));
                } else if (targetTemp <= maxSafe) {
                    targetTemp += Math.min(bonus, warmCap);
                }
            }
        }

        double armorScale = plugin.getConfig().getDouble("survival.temperature.armor_thermal_scale", 0.25);
        // A negative scale falls back to the default 0.25 rather than letting armor cool the
        // player.
        if (armorScale < 0.0d) {
            armorScale = 0.25d;
        }
        // With the default 0.25, armor worth 12 thermal points raises the target by 3.
        targetTemp += getArmorThermalValue(player) * armorScale;

        int winterCoatLevel = plugin.getDataManager().getClampedSkillLevel(profile, "WINTER_COAT");
        // The coat bonus depends on the current temperature, not the target, and adds half a
        // degree per level: level 4 adds 2 while the player is already colder than minSafe.
        if (winterCoatLevel > 0 && profile.getTemperature() < minSafe) {
            targetTemp += winterCoatLevel * 0.5;
        }

        // Indoors in a normal world the target is pulled toward a neutral value: target 30 with
        // weight 0.32 and neutral 20 gives 30 * 0.32 + 20 * 0.68 = 23.2.
        if (env == World.Environment.NORMAL && !isOutside(player)) {
            double neutral = plugin.getConfig().getDouble("survival.temperature.indoor_neutral_temp", 20.0);
            double outdoorWeight = plugin.getConfig().getDouble("survival.temperature.indoor_outdoor_weight", 0.32);
            outdoorWeight = Math.max(0.0, Math.min(1.0, outdoorWeight));
            targetTemp = (targetTemp * outdoorWeight) + (neutral * (1.0 - outdoorWeight));
        }

        // Temperature steps toward the target by at most speed per cycle without overshooting:
        // from 15 toward 23.2 at speed 0.2 it becomes 15.2.
        double currentTemp = profile.getTemperature();
        double speed = plugin.getConfig().getDouble("survival.temperature.change_speed", 0.2);
        if (currentTemp < targetTemp) {
            profile.setTemperature(Math.min(targetTemp, currentTemp + speed));
        } else if (currentTemp > targetTemp) {
            profile.setTemperature(Math.max(targetTemp, currentTemp - speed));
        }
        // Temperature is always kept within 0–80, the same range the boss bar normalises against.
        profile.setTemperature(Math.max(0.0, Math.min(80.0, profile.getTemperature())));

        double hz = plugin.getConfig().getDouble("survival.hunger.damage_at_zero", 1.0);
        // Each starved stat deals its own damage in the same cycle, so zero hunger and zero thirst
        // together deal both amounts.
        if (profile.getHunger() <= 0.0 && hz > 0.0) {
            damageWithVanillaType(player, hz, "starve");
            survivalDamageDealt = true;
        }
        double tz = plugin.getConfig().getDouble("survival.thirst.damage_at_zero", 1.0);
        if (profile.getThirst() <= 0.0 && tz > 0.0) {
            damageWithVanillaType(player, tz, "generic");
            survivalDamageDealt = true;
        }

        double tempDmg = plugin.getConfig().getDouble("survival.temperature.damage_per_tick", 1.0);
        double temp = profile.getTemperature();
        if (tempDmg > 0.0) {
            // Above maxSafe or below minSafe the same per-cycle damage applies; the bounds
            // themselves are safe.
            if (temp > maxSafe) {
                damageWithVanillaType(player, tempDmg, "hot_floor");
                survivalDamageDealt = true;
            } else if (temp < minSafe) {
                damageWithVanillaType(player, tempDmg, "freeze");
                survivalDamageDealt = true;
            }
        }

        // Syncing after the stat changes keeps the vanilla bar consistent with the decayed hunger.
        syncVanillaFoodFromProfile(player, profile);

        // Warnings, regeneration, effects and HUD all read the profile values updated above, so
        // they reflect this cycle's changes.
        checkWarnings(player, profile);
        applyHealthRegeneration(player, profile);
        applyTemperatureEffects(player, profile);
        updateBossBar(player, profile);

        boolean forceOnDamage = plugin.getConfig().getBoolean("survival.persistence.always_save_on_survival_damage", true);
        if (batchSaveCycle || (forceOnDamage && survivalDamageDealt)) {
            plugin.getProfileService().save(profile);
        }
    }

    /**
     * Heals once per survival cycle, replacing vanilla satiated regen, which
     * onVanillaSatiatedRegeneration cancels.
     */
    private void applyHealthRegeneration(Player player, PlayerProfile profile) {
        if (!plugin.getConfig().getBoolean("survival.health_regen.enabled", true)) return;
        
        double minHunger = plugin.getConfig().getDouble("survival.health_regen.min_hunger", 70.0);
        double minThirst = plugin.getConfig().getDouble("survival.health_regen.min_thirst", 70.0);
        double minTemp = plugin.getConfig().getDouble("survival.temperature.min_safe", 10.0);
        double maxTemp = plugin.getConfig().getDouble("survival.temperature.max_safe", 58.0);

        // Regen needs hunger and thirst both at their thresholds and temperature inside the safe
        // band, inclusive at both ends.
        boolean wellFed = profile.getHunger() >= minHunger && profile.getThirst() >= minThirst;
        boolean comfortableTemp = profile.getTemperature() >= minTemp && profile.getTemperature() <= maxTemp;

        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Health is raised by the configured amount but never past the effective max; at 19.8 of
        // 20 with 0.5 it becomes 20.
        if (wellFed && comfortableTemp && maxHealthAttr != null && player.getHealth() < maxHealthAttr.getValue()) {
            double regenAmount = plugin.getConfig().getDouble("survival.health_regen.amount_per_tick", 0.5);
            player.setHealth(Math.min(maxHealthAttr.getValue(), player.getHealth() + regenAmount));
        }
    }

    private void checkWarnings(Player player, PlayerProfile profile) {
        // Cooldowns under 5 seconds are raised to 5 seconds so warnings cannot repeat every cycle.
        long cd = plugin.getConfig().getLong("survival.warning_repeat_cooldown_ms", 45000L);
        if (cd < 5000L) {
            cd = 5000L;
        }
        double warnHunger = plugin.getConfig().getDouble("survival.hunger.warn_below", 10.0);
        double warnThirst = plugin.getConfig().getDouble("survival.thirst.warn_below", 10.0);

        if (profile.getHunger() < warnHunger) {
            sendWarningThrottled(player, "hunger", cd, "msg_survival_hunger_low");
        }
        if (profile.getThirst() < warnThirst) {
            sendWarningThrottled(player, "thirst", cd, "msg_survival_thirst_low");
        }

        double minSafe = plugin.getConfig().getDouble("survival.temperature.min_safe", 10.0);
        double maxSafe = plugin.getConfig().getDouble("survival.temperature.max_safe", 58.0);
        double tempMargin = plugin.getConfig().getDouble("survival.temperature.warn_margin", 2.0);
        // The temperature warnings start inside the safe band, margin degrees before damage
        // begins: with defaults, below 12 or above 56. Only one of the two can fire per cycle.
        if (profile.getTemperature() < (minSafe + tempMargin)) {
            sendWarningThrottled(player, "temp_low", cd, "msg_survival_temp_low");
        } else if (profile.getTemperature() > (maxSafe - tempMargin)) {
            sendWarningThrottled(player, "temp_high", cd, "msg_survival_temp_high");
        }
    }

    private void sendWarningThrottled(Player player, String type, long cooldownMs, String localeKey) {
        // Keys combine player UUID and warning type, so each type has its own cooldown per player;
        // onQuit removes them by prefix.
        String key = player.getUniqueId() + ":" + type;
        long now = System.currentTimeMillis();
        // A missing key counts as time 0, so the first warning of each type is sent at once.
        if (now - warningLastSentMs.getOrDefault(key, 0L) < cooldownMs) {
            return;
        }
        warningLastSentMs.put(key, now);
        player.sendMessage(plugin.getLocaleManager().get(player, localeKey));
    }

    private boolean isOutside(Player player) {
        // A player counts as outside when standing at or above the highest block in their column,
        // so any block overhead, even a leaf, counts as shelter.
        int highestY = player.getWorld().getHighestBlockYAt(player.getLocation());
        return player.getLocation().getBlockY() >= highestY;
    }

    private boolean isPlayerSubmergedInWater(Player player) {
        Material feet = player.getLocation().getBlock().getType();
        Material eyes = player.getEyeLocation().getBlock().getType();
        // Water at either the feet or the eye block is enough, so wading in shallow water already
        // cools.
        return feet == Material.WATER || eyes == Material.WATER;
    }

    private double getBiomeTemperature(Biome biome) {
        // Biomes without their own key fall back to the DEFAULT entry, and to 22 if that is
        // missing too.
        String path = "survival.temperature.biome_temps." + BiomeUtil.configKey(biome);
        if (plugin.getConfig().contains(path)) {
            return plugin.getConfig().getDouble(path);
        }
        return plugin.getConfig().getDouble("survival.temperature.biome_temps.DEFAULT", 22.0);
    }

    /** Vanilla torches never count as heat (use campfires, furnaces, lava, etc. for warmth). */
    private static boolean isNoThermalTorchLike(Material type) {
        // These types are skipped even if listed as heat sources in config.
        return switch (type) {
            case TORCH,
                    WALL_TORCH,
                    SOUL_TORCH,
                    SOUL_WALL_TORCH,
                    REDSTONE_TORCH,
                    REDSTONE_WALL_TORCH:
                yield true;
            default:
                yield false;
        };
    }

    private boolean isNearHeatSource(Player player) {
        if (heatBlockCache.isEmpty()) {
            return false;
        }
        Block block = player.getLocation().getBlock();
        // Scans a 7 by 5 by 7 box around the player's block (245 blocks) and returns on the first
        // match.
        for (int x = -3; x <= 3; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -3; z <= 3; z++) {
                    Block relative = block.getRelative(x, y, z);
                    Material type = relative.getType();
                    if (isNoThermalTorchLike(type)) {
                        continue;
                    }
                    if (heatBlockCache.contains(type)) {
                        // Blocks that can be lit, such as furnaces or campfires, only count while
                        // lit; heat-source blocks without a lit state always count.
                        if (relative.getBlockData() instanceof Lightable lit) {
                            if (lit.isLit()) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private double getArmorThermalValue(Player player) {
        double value = 0.0;
        // Without an armor_thermal section armor has no thermal effect.
        org.bukkit.configuration.ConfigurationSection armorConfig = plugin.getConfig().getConfigurationSection("survival.temperature.armor_thermal");
        if (armorConfig == null) {
            return 0.0;
        }
        for (org.bukkit.inventory.ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null && armor.getType() != Material.AIR) {
                String typeName = armor.getType().name();
                // Keys are matched as prefixes of the material name, so a key LEATHER matches
                // LEATHER_HELMET; only the first matching key in iteration order counts for each
                // piece.
                for (String key : armorConfig.getKeys(false)) {
                    if (typeName.startsWith(key)) {
                        value += armorConfig.getDouble(key);
                        break;
                    }
                }
            }
        }
        return value;
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        Player player = event.getPlayer();
        org.bukkit.inventory.ItemStack item = event.getItem();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }

        double maxH = plugin.getConfig().getDouble("survival.hunger.max_value", 100.0);
        if (maxH <= 0.0) {
            maxH = 100.0;
        }
        // The MASTER_CHEF multiplier applies to every gain below except mana.
        double multiplier = consumableMultiplier(profile);

        // Items tagged with the plugin's custom_item key are handled first by their custom id; if
        // nothing configured matches, handling falls through to the material checks below.
        if (item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(plugin, "custom_item"), PersistentDataType.STRING)) {
            String customId = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "custom_item"), PersistentDataType.STRING);
            if (customId != null) {
                // A brew_ id with a brew_consumables section is applied entirely by
                // applyConfiguredBrew and skips all further handling.
                if (customId.startsWith("brew_") && plugin.getConfig().isConfigurationSection("brew_consumables." + customId)) {
                    applyConfiguredBrew(player, profile, customId, maxH, multiplier);
                    return;
                }

                boolean foundInConfig = false;
                // Custom ids can reuse the food_values and drink_values config paths; since the
                // maps only hold Material names, these are read straight from config here.
                if (plugin.getConfig().contains("survival.food_values." + customId)) {
                    profile.setHunger(profile.getHunger() + (plugin.getConfig().getDouble("survival.food_values." + customId) * multiplier));
                    foundInConfig = true;
                }
                if (plugin.getConfig().contains("survival.drink_values." + customId)) {
                    profile.setThirst(profile.getThirst() + (plugin.getConfig().getDouble("survival.drink_values." + customId) * multiplier));
                    foundInConfig = true;
                }
                // Any configured custom value ends handling, so the item's vanilla material gives
                // nothing extra.
                if (foundInConfig) {
                    clampAndPersistFood(player, profile, maxH);
                    return;
                }

                switch (customId) {
                    case "mana_potion" -> {
                        double maxMana = plugin.getCombatManager().computeMaxMana(profile);
                        // The mana potion restores a fixed 50 mana, capped at the combat max mana,
                        // and does not change hunger or thirst.
                        profile.setMana(Math.min(maxMana, profile.getMana() + 50.0));
                        finishConsumableUse(player, profile);
                        return;
                    }
                }
            }
        }

        Material type = item.getType();
        boolean handledFood = false;
        if (foodValues.containsKey(type)) {
            // Hunger from the food map is capped at max hunger at once; thirst is capped later by
            // clampAndPersistFood.
            profile.setHunger(Math.min(maxH, profile.getHunger() + foodValues.get(type) * multiplier));
            handledFood = true;
        }
        if (drinkValues.containsKey(type)) {
            profile.setThirst(profile.getThirst() + drinkValues.get(type) * multiplier);
        } else if (type == Material.POTION) {
            profile.setThirst(profile.getThirst() + (30.0 * multiplier));
        }

        // Edible vanilla items not in the food map fall back to a configured value; with default
        // 14 and a multiplier of 1.2, a bread not listed in config adds 16.8 hunger.
        if (!handledFood && type != Material.POTION && type.isEdible()) {
            double add = plugin.getConfig().getDouble("survival.hunger.vanilla_fallback_profile_value", 14.0) * multiplier;
            profile.setHunger(Math.min(maxH, profile.getHunger() + add));
        }

        // Reached also for items that matched nothing; the clamp, sync, save and HUD refresh then
        // run on unchanged values.
        clampAndPersistFood(player, profile, maxH);
    }

    private void applyConfiguredBrew(Player player, PlayerProfile profile, String id, double maxH, double multiplier) {
        org.bukkit.configuration.ConfigurationSection sec = plugin.getConfig().getConfigurationSection("brew_consumables." + id);
        if (sec == null) {
            return;
        }
        // Mana from a brew is capped by both the combat max mana and survival.brew_mana_cap,
        // whichever is lower.
        double manaAdd = sec.getDouble("mana", 0.0);
        if (manaAdd > 0.0) {
            double maxMana = plugin.getCombatManager().computeMaxMana(profile);
            double brewCap = plugin.getConfig().getDouble("survival.brew_mana_cap", 500.0);
            double cap = Math.min(maxMana, brewCap);
            profile.setMana(Math.min(cap, profile.getMana() + manaAdd));
        }
        double hungerAdd = sec.getDouble("hunger", 0.0);
        if (hungerAdd > 0.0) {
            profile.setHunger(Math.min(maxH, profile.getHunger() + (hungerAdd * multiplier)));
        }
        // Each effect line has the form name:ticks:amplifier, such as speed:200:1 for 200 ticks at
        // amplifier 1; names are looked up as minecraft-namespaced keys, and lines with fewer than
        // three parts, unknown names or non-integer numbers are skipped.
        for (String line : sec.getStringList("effects")) {
            String[] p = line.split(":");
            if (p.length < 3) {
                continue;
            }
            String effectKey = p[0].trim().toLowerCase(java.util.Locale.ROOT);
            PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(effectKey));
            if (type == null) {
                plugin.getLogger().warning("brew_consumables." + id + " unknown effect: " + p[0]);
                continue;
            }
            try {
                int ticks = Integer.parseInt(p[1].trim());
                int amp = Integer.parseInt(p[2].trim());
                player.addPotionEffect(new PotionEffect(type, ticks, amp));
            } catch (NumberFormatException ex) {
                plugin.getLogger().warning("brew_consumables." + id + " invalid effect line: " + line);
            }
        }
        // Every brew restores thirst: the configured drink value for its id, or 22 times the
        // multiplier otherwise.
        if (plugin.getConfig().contains("survival.drink_values." + id)) {
            profile.setThirst(profile.getThirst() + (plugin.getConfig().getDouble("survival.drink_values." + id) * multiplier));
        } else {
            profile.setThirst(profile.getThirst() + (22.0 * multiplier));
        }
        clampAndPersistFood(player, profile, maxH);
    }

    private void clampAndPersistFood(Player player, PlayerProfile profile, double maxH) {
        finishConsumableUse(player, profile, maxH, maxThirst());
    }

    /**
     * Adds 5% per MASTER_CHEF level: level 4 gives 1.2.
     */
    public double consumableMultiplier(PlayerProfile profile) {
        double multiplier = 1.0;
        int masterChef = plugin.getDataManager().getClampedSkillLevel(profile, "MASTER_CHEF");
        if (masterChef > 0) {
            multiplier += masterChef * 0.05;
        }
        return multiplier;
    }

    /**
     * Public entry for consumables handled elsewhere; uses the configured maxima.
     */
    public void finishConsumableUse(Player player, PlayerProfile profile) {
        finishConsumableUse(player, profile, maxHunger(), maxThirst());
    }

    /**
     * Common end of every consumable: clamps hunger and thirst, trims mana to the combat max,
     * syncs the food bar, saves the profile at once, and forces a HUD redraw.
     */
    private void finishConsumableUse(Player player, PlayerProfile profile, double maxHunger, double maxThirst) {
        clampHungerThirst(profile, maxHunger, maxThirst);
        double manaCap = plugin.getCombatManager().computeMaxMana(profile);
        if (profile.getMana() > manaCap) {
            profile.setMana(manaCap);
        }
        syncVanillaFoodFromProfile(player, profile);
        plugin.getProfileService().save(profile);
        refreshSurvivalHud(player, profile);
    }

    /**
     * Non-positive config values fall back to 100, matching the handling in
     * syncVanillaFoodFromProfile.
     */
    private double maxHunger() {
        double v = plugin.getConfig().getDouble("survival.hunger.max_value", 100.0);
        return v <= 0.0 ? 100.0 : v;
    }

    private double maxThirst() {
        // Thirst max defaults to the hunger max when not configured or not positive.
        double v = plugin.getConfig().getDouble("survival.thirst.max_value", maxHunger());
        return v <= 0.0 ? maxHunger() : v;
    }

    /** Applies plain damage; the vanilla damage type key is currently not used. */
    private static void damageWithVanillaType(Player player, double amount, String minecraftKey) {
        player.damage(amount);
    }

    private static void clampHungerThirst(PlayerProfile profile, double maxHunger, double maxThirst) {
        // Both stats are clamped into [0, max]; this runs after every change so stored values stay
        // in range.
        profile.setHunger(Math.max(0.0, Math.min(maxHunger, profile.getHunger())));
        profile.setThirst(Math.max(0.0, Math.min(maxThirst, profile.getThirst())));
    }

    private void maybeSaveAfterExhaustion(PlayerProfile profile) {
        long minGap = plugin.getConfig().getLong("survival.exhaustion_save_min_interval_ms", 4000L);
        // Gaps under 500 ms are raised to 500 ms.
        if (minGap < 500L) {
            minGap = 500L;
        }
        long now = System.currentTimeMillis();
        // The throttle is keyed by the profile's UUID, the same key onQuit removes.
        java.util.UUID u = profile.getUuid();
        if (now - exhaustionSaveLastMs.getOrDefault(u, 0L) < minGap) {
            return;
        }
        exhaustionSaveLastMs.put(u, now);
        plugin.getProfileService().save(profile);
    }

    /** Forces a survival boss bar refresh after the profile changed. */
    public void refreshSurvivalHud(Player player, PlayerProfile profile) {
        // Dropping the fingerprint makes updateBossBar redraw even when nothing it compares has
        // changed.
        survivalBossBarLastPacked.remove(player.getUniqueId());
        updateBossBar(player, profile);
    }

    private void updateBossBar(Player player, PlayerProfile profile) {
        java.util.UUID uuid = player.getUniqueId();
        // Disabling the HUD in config removes and hides any existing bar on the next update, and
        // the fingerprint is cleared so re-enabling redraws.
        if (!plugin.getConfig().getBoolean("survival.hud.bossbar_enabled", true)) {
            survivalBossBarLastPacked.remove(uuid);
            BossBar oldBar = playerBossBars.remove(uuid);
            if (oldBar != null) {
                player.hideBossBar(oldBar);
            }
            return;
        }

        double maxH = maxHunger();
        double maxT = maxThirst();
        double hp = player.getHealth();
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Without a max-health attribute, 20 is assumed.
        double maxHp = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
        double maxMana = plugin.getCombatManager().computeMaxMana(profile);

        // Each ratio is clamped into 0–1, and a non-positive maximum counts as full so the bar
        // shows no false danger.
        double manaPct = maxMana > 0.0 ? Math.max(0.0, Math.min(1.0, profile.getMana() / maxMana)) : 1.0;
        double staminaPct = profile.getMaxStamina() > 0.0 ? Math.max(0.0, Math.min(1.0, profile.getStamina() / profile.getMaxStamina())) : 1.0;
        double hpPct = maxHp > 0.0 ? Math.max(0.0, Math.min(1.0, hp / maxHp)) : 1.0;
        double hungerPct = Math.max(0.0, Math.min(1.0, profile.getHunger() / maxH));
        double thirstPct = Math.max(0.0, Math.min(1.0, profile.getThirst() / maxT));
        // Temperature is normalised against 0–80, the range updateStats clamps to: 20 degrees
        // gives 0.25.
        double tempNorm = Math.max(0.0, Math.min(1.0, (profile.getTemperature() - 0.0d) / 80.0d));

        BossBar.Color color;
        // Any one low stat decides the color: red if any is under a quarter (stamina under 20%),
        // yellow if any is under half (stamina under 45%), otherwise green; hp at 40% with all
        // else full gives yellow.
        if (hpPct < 0.25 || hungerPct < 0.25 || thirstPct < 0.25 || staminaPct < 0.20) {
            color = BossBar.Color.RED;
        } else if (hpPct < 0.50 || hungerPct < 0.50 || thirstPct < 0.50 || staminaPct < 0.45) {
            color = BossBar.Color.YELLOW;
        } else {
            color = BossBar.Color.GREEN;
        }
        // The title is a localized template whose placeholders are replaced by values, with mana,
        // hunger, thirst and stamina truncated to integers.
        String name = plugin.getLocaleManager().get(player, "survival_bossbar_title")
                .replace("%level%", String.valueOf(profile.getLevel()))
                .replace("%hp%", formatOneDecimal(hp))
                .replace("%max_hp%", formatOneDecimal(maxHp))
                .replace("%mana%", String.valueOf((int) profile.getMana()))
                .replace("%max_mana%", String.valueOf((int) maxMana))
                .replace("%hunger%", String.valueOf((int) profile.getHunger()))
                .replace("%thirst%", String.valueOf((int) profile.getThirst()))
                .replace("%stamina%", String.valueOf((int) profile.getStamina()))
                .replace("%max_stamina%", String.valueOf((int) profile.getMaxStamina()))
                .replace("%temp%", formatOneDecimal(profile.getTemperature()));

        // Progress is the plain average of the six ratios: five full ones with temperature 0.25
        // give (5 + 0.25) / 6 = 0.875.
        float progress = (float) ((hpPct + manaPct + hungerPct + thirstPct + staminaPct + tempNorm) / 6.0d);
        int colorKey = color == BossBar.Color.RED ? 2 : (color == BossBar.Color.YELLOW ? 1 : 0);
        // The ratios, the color and the title hash are mixed into one fingerprint; when it equals
        // the stored one and a bar exists, the update is skipped.
        long packed = Double.doubleToLongBits(hungerPct) ^ (Double.doubleToLongBits(thirstPct) << 1)
                ^ (Double.doubleToLongBits(tempNorm) << 2) ^ (Double.doubleToLongBits(hpPct) << 3)
                ^ (Double.doubleToLongBits(manaPct) << 4) ^ (Double.doubleToLongBits(staminaPct) << 5)
                ^ (((long) colorKey) << 60) ^ ((long) name.hashCode() << 32);
        Long prevPacked = survivalBossBarLastPacked.get(uuid);
        if (prevPacked != null && prevPacked == packed && playerBossBars.containsKey(uuid)) {
            return;
        }
        survivalBossBarLastPacked.put(uuid, packed);

        // An existing bar is edited in place, so the client keeps one bar instead of a new one
        // each cycle.
        BossBar oldBar = playerBossBars.get(uuid);
        if (oldBar != null) {
            oldBar.name(LEGACY_AMPERSAND.deserialize(name));
            oldBar.progress(progress);
            oldBar.color(color);
        } else {
            BossBar newBar = BossBar.bossBar(
                    LEGACY_AMPERSAND.deserialize(name),
                    progress,
                    color,
                    BossBar.Overlay.PROGRESS
            );
            playerBossBars.put(uuid, newBar);
            // A new bar is stored before being shown so later updates find and edit it.
            player.showBossBar(newBar);
        }
    }

    /** One-decimal HUD number, always with a dot decimal separator. */
    private static String formatOneDecimal(double value) {
        return String.format(java.util.Locale.US, "%.1f", value);
    }

    /**
     * Effects apply only more than 5 degrees past a safe bound, and severity grows by one per 10
     * degrees past it, capped at 3.
     */
    private void applyTemperatureEffects(Player player, PlayerProfile profile) {
        double minSafe = plugin.getConfig().getDouble("survival.temperature.min_safe", 10.0);
        double maxSafe = plugin.getConfig().getDouble("survival.temperature.max_safe", 58.0);
        double temp = profile.getTemperature();

        if (temp < minSafe - 5) {
            // Example: temperature 0 with minSafe 10 gives severity 1 and slowness amplifier 0;
            // because temperature stays at 0 or above, the default minSafe of 10 keeps cold
            // severity at no more than 1.
            int severity = (int) ((minSafe - temp) / 10);
            severity = Math.min(severity, 3);
            // Slowness is reapplied when missing or weaker than the current severity, and lasts 40
            // ticks, so it fades unless later cycles renew it.
            if (player.getPotionEffect(PrommoCompat.SLOWNESS) == null || player.getPotionEffect(PrommoCompat.SLOWNESS).getAmplifier() < severity - 1) {
                player.addPotionEffect(new PotionEffect(PrommoCompat.SLOWNESS, 40, severity - 1));
            }
            if (severity >= 2 && Math.random() < 0.3) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 0));
            }
        }

        // Example: temperature 80 with maxSafe 58 gives severity 2, so a 30% chance of weakness is
        // added on top of blindness.
        if (temp > maxSafe + 5) {
            int severity = (int) ((temp - maxSafe) / 10);
            severity = Math.min(severity, 3);
            if (player.getPotionEffect(PotionEffectType.BLINDNESS) == null) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0));
            }
            if (severity >= 2 && Math.random() < 0.3) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 0));
            }
        }
    }

    @EventHandler
    public void onPlayerInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        if (!plugin.getConfig().getBoolean("survival.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("survival.water_bottle_fill_enabled", true)) {
            return;
        }
        // Filling works only by right-clicking a water mob with a glass bottle in the main hand.
        if (!(event.getRightClicked() instanceof org.bukkit.entity.WaterMob)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() != Material.GLASS_BOTTLE) {
            return;
        }
        // The interaction is cancelled before the cooldown check, so the default interaction with
        // the mob is blocked even when filling is refused.
        event.setCancelled(true);

        long cooldownMs = Math.max(0L, plugin.getConfig().getLong("survival.water_bottle_fill_cooldown_ms", 5000L));
        long now = System.currentTimeMillis();
        java.util.UUID uuid = player.getUniqueId();
        if (cooldownMs > 0L && now - waterBottleFillLastMs.getOrDefault(uuid, 0L) < cooldownMs) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_water_bottle_fill_cooldown"));
            return;
        }

        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!profile.isInitialized()) {
            return;
        }
        double maxT = maxThirst();
        double fillAmount = plugin.getConfig().getDouble("survival.water_bottle_fill_amount", 15.0);

        // The cooldown is recorded before the item change, and only once the profile is known to
        // be initialized.
        waterBottleFillLastMs.put(uuid, now);

        // A single bottle is replaced in the hand by the water bottle; from a larger stack one
        // bottle is taken and the new bottle goes into the inventory.
        if (hand.getAmount() == 1) {
            ItemStack water = new ItemStack(Material.POTION);
            org.bukkit.inventory.meta.ItemMeta meta = water.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, plugin.getLocaleManager().get(player, "water_bottle_name"));
                water.setItemMeta(meta);
            }
            player.getInventory().setItemInMainHand(water);
        } else {
            hand.setAmount(hand.getAmount() - 1);
            ItemStack water = new ItemStack(Material.POTION, 1);
            org.bukkit.inventory.meta.ItemMeta meta = water.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, plugin.getLocaleManager().get(player, "water_bottle_name"));
                water.setItemMeta(meta);
            }
            // Items that do not fit in the inventory are dropped at the player's feet instead of
            // being lost.
            Map<Integer, ItemStack> spill = player.getInventory().addItem(water);
            for (ItemStack leftover : spill.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }

        // Filling also restores thirst directly, capped at max thirst, then saves and refreshes
        // through finishConsumableUse.
        profile.setThirst(Math.min(maxT, profile.getThirst() + fillAmount));
        finishConsumableUse(player, profile, maxHunger(), maxT);

        player.sendMessage(plugin.getLocaleManager().get(player, "msg_water_bottle_filled"));
    }
}
