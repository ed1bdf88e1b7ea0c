/*
 * Runs at most one global timed world event, tracked by an id string and an end time in epoch
 * milliseconds. A timer every 1200 ticks either starts a random gameplay event for 30 minutes with
 * a 5% chance when idle, or ends the active one once its end time has passed. startEvent
 * broadcasts a localized start message and applies one-off effects for a few ids, and endEvent
 * broadcasts the end message and resets the state to "none". Other code checks the active id
 * through the getters.
 */
package org.example.prommo.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.PrommoCompat;

public class WorldEventManager extends AbstractPrommoManager {
    /**
     * The only ids the auto task picks from, each with equal probability.
     */
    private static final List<String> GAMEPLAY_EVENT_IDS = List.of(
            "xp_boost",
            "gold_rush",
            "trade_day",
            "monster_onslaught",
            "stamina_surge",
            "mana_flood",
            "fishing_frenzy",
            "mining_mania",
            "lumberjack_luck",
            "farmer_harvest",
            "speed_run",
            "tank_mode",
            "critical_strike",
            "lifesteal_night"
    );
    /**
     * Never chosen by the auto task; exposed only through the getter below.
     */
    private static final List<String> ANNOUNCEMENT_ONLY_EVENT_IDS = List.of(
            "crafting_mastery"
    );

    /**
     * "none" is the idle sentinel, compared case-insensitively by isNone.
     */
    private String currentEventId = "none";
    private long eventEndTime = 0;

    public WorldEventManager(ProMMOPlugin plugin) {
        super(plugin);
        startAutoEventTask();
    }

    private void startAutoEventTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (isNone(currentEventId)) {
                // Chance to start a new event if none is active
                if (Math.random() < 0.05) { // 5% chance every minute
                    startEvent(GAMEPLAY_EVENT_IDS.get(new Random().nextInt(GAMEPLAY_EVENT_IDS.size())), 30);
                }
            } else {
                // Expiry is checked once a minute, so an event can run up to about 60 seconds past
                // its end time.
                if (System.currentTimeMillis() > eventEndTime) {
                    endEvent();
                }
            }
        }, 1200L, 1200L); // Check every minute
    }

    private boolean isNone(String eventId) {
        return eventId == null || eventId.equalsIgnoreCase("none");
    }

    /**
     * Replaces any active event directly, without broadcasting its end message.
     */
    public void startEvent(String eventId, int durationMinutes) {
        this.currentEventId = eventId;
        // Example: 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms.
        this.eventEndTime = System.currentTimeMillis() + durationMinutes * 60 * 1000L;

        // Uses the default locale, so every player receives the same broadcast text.
        String eventName = plugin.getLocaleManager().getDefault("world_event_" + eventId);
        String msg = plugin.getLocaleManager().getDefault("event_start")
                .replace("%event%", eventName)
                .replace("%time%", String.valueOf(durationMinutes));

        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(msg);
        }

        applyInstantEffects(eventId, durationMinutes);
    }

    private void applyInstantEffects(String eventId, int durationMinutes) {
        // With MythicMobs enabled, this path spawns at most one mob, with a 35% chance, and the
        // vanilla wave below is skipped.
        if (eventId.equals("monster_onslaught") && plugin.getMythicIntegrationManager().isMythicMobsEnabled()) {
            // Spawn a mythic mob near a random player, sparingly
            List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (!online.isEmpty() && Math.random() < 0.35) { // 35% chance for a wave
                Player p = online.get(new Random().nextInt(online.size()));
                plugin.getMythicIntegrationManager().spawnMythicMob("SkeletalKnight", p.getLocation().add(Math.random() * 10 - 5, 0, Math.random() * 10 - 5));
            }
        } else if (eventId.equals("monster_onslaught")) {
            spawnVanillaOnslaught();
        } else if (eventId.equals("speed_run")) {
            // 1200 ticks per minute makes the effect last the whole event; amplifier 0 is level I.
            for (Player p : Bukkit.getOnlinePlayers()) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 1200 * durationMinutes, 0));
        } else if (eventId.equals("tank_mode")) {
            for (Player p : Bukkit.getOnlinePlayers()) p.addPotionEffect(new PotionEffect(PrommoCompat.RESISTANCE, 1200 * durationMinutes, 0));
        }
    }

    private void spawnVanillaOnslaught() {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty()) return;

        Random random = new Random();
        EntityType[] types = {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER};
        for (Player player : online) {
            World world = player.getWorld();
            // Two to four mobs per player, each offset by −8 to 8 blocks on x and z.
            int count = 2 + random.nextInt(3);
            for (int i = 0; i < count; i++) {
                Location loc = player.getLocation().clone().add(random.nextInt(17) - 8, 0, random.nextInt(17) - 8);
                // Placed one block above the highest block so the mob does not spawn inside
                // terrain.
                loc.setY(world.getHighestBlockYAt(loc) + 1);
                world.spawnEntity(loc, types[random.nextInt(types.length)]);
            }
        }
    }

    public void endEvent() {
        if (isNone(currentEventId)) return;
        String eventName = plugin.getLocaleManager().getDefault("world_event_" + currentEventId);
        String msg = plugin.getLocaleManager().getDefault("event_end").replace("%event%", eventName);
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(msg);
        currentEventId = "none";
        eventEndTime = 0;
    }

    public String getCurrentEvent(Player player) {
        if (isNone(currentEventId)) return plugin.getLocaleManager().get(player, "world_event_none");
        return plugin.getLocaleManager().get(player, "world_event_" + currentEventId);
    }

    public String getCurrentEventId() {
        return currentEventId;
    }

    public boolean isEventActive(String eventId) {
        // Case-insensitive, so "XP_BOOST" matches an active "xp_boost".
        return currentEventId.equalsIgnoreCase(eventId);
    }

    public List<String> getGameplayEventIds() {
        return GAMEPLAY_EVENT_IDS;
    }

    public List<String> getAnnouncementOnlyEventIds() {
        return ANNOUNCEMENT_ONLY_EVENT_IDS;
    }

    public long getRemainingSeconds() {
        if (isNone(currentEventId)) return 0L;
        // Integer division floors the value, and the clamp returns 0 once the end time has passed
        // but before the timer ends the event.
        return Math.max(0L, (eventEndTime - System.currentTimeMillis()) / 1000L);
    }
}
