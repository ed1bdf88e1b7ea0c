/*
 * Grants race, class and guild potion effects to players as they join and move, and scales damage
 * dealt by mages. Each handler fetches the player's profile through the profile service, resolves
 * race and class through the data manager, and exits when the profile is uninitialized or a lookup
 * fails. Long-lived passives are re-applied on every block change through addOrRefresh, which only
 * replaces an effect that is missing, weaker or past half its duration. Location-based race
 * effects are then applied or removed in onMove, and creative or spectator players get no effects.
 */
package org.example.prommo.effects;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Guild;
import org.example.prommo.model.PlayerClass;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Race;
import org.example.prommo.util.PrommoCompat;

public class EffectManager extends AbstractPrommoManager implements Listener {

    public EffectManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Every helper goes through this, so a single event may load the profile more than once.
     */
    private PlayerProfile profile(Player p) {
        return plugin.getProfileService().loadOrCreate(p.getUniqueId());
    }

    /**
     * Returns null for an uninitialized profile, an unset race or any lookup exception, so callers
     * treat every failure as having no race.
     */
    private Race getRace(Player p) {
        try {
            PlayerProfile pr = profile(p);
            if (!pr.isInitialized() || pr.getRace() == null)
                return null;
            return plugin.getDataManager().getRace(pr.getRace());
        } catch (Exception ignored) {
            return null;
        }
    }

    private PlayerClass getClazz(Player p) {
        try {
            PlayerProfile pr = profile(p);
            if (!pr.isInitialized() || pr.getClazz() == null)
                return null;
            return plugin.getDataManager().getClass(pr.getClazz());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Needs both race and class, so a player with only one gets no passives, guild ones included.
     * Durations are ticks at 20 per second, so 20 * 60 * 10 is ten minutes.
     */
    private void applyPersistentPassives(Player p) {
        Race r = getRace(p);
        PlayerClass c = getClazz(p);
        if (r == null || c == null)
            return;

        // Guild Bonus check
        PlayerProfile profile = profile(p);
        if (profile.getGuildId() != null) {
            Guild guild = plugin.getGuildManager().getGuild(profile.getGuildId());
            if (guild != null) {
                // Guild tiers stack: a level 15 guild gives speed, haste and strength, each at
                // amplifier 0.
                if (guild.getLevel() >= 5)
                    addOrRefresh(p, PotionEffectType.SPEED, 0, 20 * 60 * 10);
                if (guild.getLevel() >= 10)
                    addOrRefresh(p, PrommoCompat.HASTE, 0, 20 * 60 * 10);
                if (guild.getLevel() >= 15)
                    addOrRefresh(p, PrommoCompat.STRENGTH, 0, 20 * 60 * 10);
            }
        }

        // Race Passives
        switch (r.getId()) {
            case "ELF":
                // Amplifier 1 outranks the guild's speed 0, so addOrRefresh replaces it for elves.
                addOrRefresh(p, PotionEffectType.SPEED, 1, 20 * 60 * 10);
                break;
            // No persistent passive for dwarves here; their haste depends on depth in onMove.
            case "DWARF":
                break;
            case "ORC":
                // 20 * 120 ticks is two minutes of strength.
                addOrRefresh(p, PrommoCompat.STRENGTH, 0, 20 * 120);
                break;
            case "FAIRY":
                addOrRefresh(p, PrommoCompat.JUMP_BOOST, 1, 20 * 60 * 10);
                break;
            case "GIANT":
                addOrRefresh(p, PrommoCompat.SLOWNESS, 0, 20 * 60 * 10);
                break;
        }
        // Class passives
        switch (c.getId()) {
            case "MAGE":
                addOrRefresh(p, PotionEffectType.NIGHT_VISION, 0, 20 * 60 * 20);
                break;
            case "BERSERKER":
                addOrRefresh(p, PrommoCompat.STRENGTH, 0, 20 * 120);
                break;
            case "ROGUE":
                addOrRefresh(p, PotionEffectType.SPEED, 0, 20 * 60 * 10);
                break;
        }
    }

    /**
     * Re-adds an effect when none is active, the active one is weaker, or less than half the
     * requested duration remains; with 12000 ticks, speed is renewed once it falls below 6000. A
     * stronger active effect with enough time left is kept, so frequent calls from onMove do not
     * reset effects on every block. The flags give a non-ambient effect with particles and an
     * icon.
     */
    private void addOrRefresh(Player p, PotionEffectType type, int amplifier, int durationTicks) {
        // Null types are ignored instead of being passed to Bukkit.
        if (type == null) return;
        PotionEffect existing = p.getPotionEffect(type);
        if (existing == null || existing.getAmplifier() < amplifier || existing.getDuration() < durationTicks / 2) {
            p.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, false, true, true));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR)
            return;
        applyPersistentPassives(p);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // Only moves into a new block count, which skips moves that merely turn the head or shift
        // within a block.
        if (!e.hasChangedBlock()) return;
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR)
            return;
        applyPersistentPassives(p);

        PlayerProfile pr = profile(p);
        if (!pr.isInitialized()) return;
        Race r = getRace(p);
        if (r == null) return;
        
        switch (r.getId()) {
        case "MERFOLK": {
            // Bukkit's isLiquid is true for lava as well as water.
            boolean inWater = e.getTo().getBlock().isLiquid();
            if (inWater) {
                // Short 200-tick water effects are renewed while in liquid and removed at once on
                // leaving it; land slowness is the mirror case.
                addOrRefresh(p, PotionEffectType.CONDUIT_POWER, 0, 200);
                addOrRefresh(p, PotionEffectType.DOLPHINS_GRACE, 0, 200);
                p.removePotionEffect(PrommoCompat.SLOWNESS);
            } else {
                addOrRefresh(p, PrommoCompat.SLOWNESS, 0, 100);
                p.removePotionEffect(PotionEffectType.CONDUIT_POWER);
                p.removePotionEffect(PotionEffectType.DOLPHINS_GRACE);
            }
            break;
        }
        case "DWARF": {
            int y = e.getTo().getBlockY();
            // Below y 40 a dwarf keeps a five-second haste that is removed as soon as they reach
            // 40 or above.
            if (y < 40)
                addOrRefresh(p, PrommoCompat.HASTE, 0, 100);
            else
                p.removePotionEffect(PrommoCompat.HASTE);
            break;
        }
        case "VAMPIRE": {
            World w = p.getWorld();
            // World time repeats every 24000 ticks and the first 12000 of each cycle count as day;
            // time 30000 gives 6000, which is day.
            boolean isDay = (w.getTime() % 24000L) < 12000L;
            // Open sky means some sky light and no block above the player's column; with daylight
            // the vampire is set burning for 40 ticks, renewed on each block moved.
            boolean openSky = e.getTo().getBlock().getLightFromSky() > 0 &&
                    p.getWorld().getHighestBlockYAt(e.getTo()) <= e.getTo().getBlockY();
            if (isDay && openSky) {
                p.setFireTicks(40);
            }
            break;
        }
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only direct player hits count; a projectile's damager is the projectile entity, not a
        // player.
        if (!(e.getDamager().getType() == EntityType.PLAYER))
            return;
        Player attacker = (Player) e.getDamager();
        PlayerProfile pr = profile(attacker);
        if (!pr.isInitialized()) return;
        PlayerClass c = getClazz(attacker);
        if (c == null) return;
        if ("MAGE".equals(c.getId()) && e.getDamager().getType() == EntityType.PLAYER) {
            // Mage damage is cut to 90%, so a 10-damage hit deals 9.
            e.setDamage(e.getDamage() * 0.9);
        }
    }
}
