package org.example.prommo.bounty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;

/**
 * Keeps the open bounties (target player to total amount) in memory, mirrored to plugin storage.
 * Placing a bounty only records it: the command handler has already taken the money from the
 * player who set it. When a target is killed by another player, the killer is paid the whole
 * bounty from the internal economy and the bounty is removed.
 */
public class BountyManager extends AbstractPrommoManager implements Listener {

    /**
     * Target UUID to the summed bounty. setBounty always stores an entry, and removeBounty drops
     * it.
     */
    private final Map<UUID, Double> bounties = new HashMap<>();

    public BountyManager(ProMMOPlugin plugin) {
        super(plugin);
        reloadFromStorage();
    }

    /**
     * The map is cleared before loading, so a storage exception leaves it empty rather than
     * holding stale data.
     */
    public void reloadFromStorage() {
        bounties.clear();
        try {
            bounties.putAll(plugin.getStorage().loadAllBounties());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load bounties: " + e.getMessage());
        }
    }

    /** Adds {@code amount} to the bounty on {@code target}; bounties from several players add up. */
    public void setBounty(UUID target, double amount) {
        // The total is summed before the put, so two bounties of 50 on one target store 100.
        // Storage receives that new total, not the added amount.
        double total = getBounty(target) + amount;
        // Memory is updated before the write. If the save fails, the new total stays in memory
        // until the next reload replaces it.
        bounties.put(target, total);
        try {
            plugin.getStorage().upsertBounty(target, total);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save bounty: " + e.getMessage());
        }
    }

    /** The total bounty on {@code target}, 0 when there is none. */
    public double getBounty(UUID target) {
        return bounties.getOrDefault(target, 0.0);
    }

    /**
     * A failed delete is only logged. The bounty is gone from memory but can return on the next
     * reload.
     */
    public void removeBounty(UUID target) {
        bounties.remove(target);
        try {
            plugin.getStorage().deleteBounty(target);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not delete bounty: " + e.getMessage());
        }
    }

    /** The highest bounties first, at most {@code limit} entries, as a snapshot. */
    public List<Map.Entry<UUID, Double>> getTopBounties(int limit) {
        return bounties.entrySet().stream()
                .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                .limit(limit)
                .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
                .toList();
    }

    @EventHandler
    public void onTargetKilled(EntityDeathEvent event) {
        // Only player deaths can pay out a bounty.
        if (!(event.getEntity() instanceof Player target)) {
            return;
        }
        Player killer = target.getKiller();
        // A player cannot collect the bounty on themselves.
        if (killer == null || killer.getUniqueId().equals(target.getUniqueId())) {
            return;
        }
        double amount = getBounty(target.getUniqueId());
        // A target without a bounty has no entry, and getBounty gives 0 for it.
        if (amount <= 0.0) {
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        // Without the economy, or if the deposit fails, the bounty stays open for a later kill.
        if (econ == null || !econ.depositPlayer(killer, amount).transactionSuccess()) {
            return;
        }
        // The bounty is removed only after a successful deposit, so a failed payment never closes
        // it.
        removeBounty(target.getUniqueId());
        killer.sendMessage(plugin.getLocaleManager().get(killer, "msg_bounty_claimed")
                .replace("%player%", target.getName())
                .replace("%amount%", String.valueOf(amount)));
        // The killer already got a personal message, so the broadcast skips them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getUniqueId().equals(killer.getUniqueId())) {
                continue;
            }
            p.sendMessage(plugin.getLocaleManager().get(p, "msg_bounty_claimed_broadcast")
                    .replace("%killer%", killer.getName())
                    .replace("%player%", target.getName())
                    .replace("%amount%", String.valueOf(amount)));
        }
    }
}
