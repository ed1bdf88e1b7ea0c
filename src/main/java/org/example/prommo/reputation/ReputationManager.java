/*
 * Tracks each player's reputation points per faction. A player's totals are loaded lazily from
 * storage, cached, and each change is saved straight back. Points map to a localized rank name
 * and, for one configured faction, to a capped percentage discount on server shop prices.
 */
package org.example.prommo.reputation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class ReputationManager extends AbstractPrommoManager {

    /**
     * Maps each player UUID to a faction-to-points map. Only successful loads are stored here.
     */
    private final Map<UUID, Map<String,Integer>> reputation = new HashMap<>();

    public ReputationManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void addRep(UUID uuid, String faction, int amount) {
        Map<String,Integer> reps = getRepMap(uuid);
        // Without a loaded map the change is not applied, so stored totals are not overwritten.
        if (reputation.get(uuid) != reps) return;
        // merge adds to the existing total, or starts it at amount if the faction is new. A
        // negative amount subtracts; for example, 480 plus 30 gives 510.
        reps.merge(faction, amount, Integer::sum);
        try {
            // Only the changed faction's new total is written. If saving fails, the cached value
            // still keeps the change.
            plugin.getStorage().saveReputation(uuid, faction, reps.get(faction));
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save reputation for " + uuid);
        }
    }

    public Map<String,Integer> getRepMap(UUID uuid) {
        // Loaded once per player and cached; a storage error is logged and gives an uncached
        // empty map, so a later call retries the load.
        Map<String,Integer> reps = reputation.computeIfAbsent(uuid, id -> {
            try {
                // When storage has no data, a fresh empty map is returned and cached just like a
                // loaded one.
                return plugin.getStorage().loadReputation(id).orElse(new HashMap<>());
            } catch (Exception e) {
                plugin.getLogger().severe("Could not load reputation for " + id + ": " + e.getMessage());
                return null;
            }
        });
        return reps != null ? reps : new HashMap<>();
    }

    public int getRep(UUID uuid, String faction) {
        return getRepMap(uuid).getOrDefault(faction, 0);
    }

    /**
     * The rank comes from the points passed in, not from a stored total: 1000 and up is exalted,
     * 500 to 999 friendly, 0 to 499 neutral, and below 0 hostile. The config locale is used unless
     * the player is online.
     */
    public String getRank(UUID uuid, int points) {
        String locale = plugin.getConfig().getString("locale.default", "en_US");
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) locale = plugin.getLocaleManager().getPlayerLocale(p);

        if (points >= 1000) return plugin.getLocaleManager().get(locale, "rep_rank_exalted");
        if (points >= 500)  return plugin.getLocaleManager().get(locale, "rep_rank_friendly");
        if (points >= 0)    return plugin.getLocaleManager().get(locale, "rep_rank_neutral");
        return plugin.getLocaleManager().get(locale, "rep_rank_hostile");
    }

    public double getServerShopDiscountPercent(UUID uuid) {
        if (!plugin.getConfig().getBoolean("server-shop.reputation-discounts.enabled", true)) {
            return 0.0;
        }
        String faction = plugin.getConfig().getString("server-shop.reputation-discounts.faction", "Stadtwache");
        int points = getRep(uuid, faction);
        // The discount tiers use the same 500 and 1000 thresholds as the ranks; for example, 750
        // points gives the friendly percent, which is 5 by default.
        if (points >= 1000) {
            return boundedPercent(plugin.getConfig().getDouble("server-shop.reputation-discounts.exalted_percent", 10.0));
        }
        if (points >= 500) {
            return boundedPercent(plugin.getConfig().getDouble("server-shop.reputation-discounts.friendly_percent", 5.0));
        }
        return 0.0;
    }

    public double applyServerShopDiscount(UUID uuid, double price) {
        double discount = getServerShopDiscountPercent(uuid);
        // Zero or negative prices are returned unchanged. Otherwise, a price of 200 with a 10
        // percent discount gives 200 * 0.9 = 180.
        if (discount <= 0.0 || price <= 0.0) {
            return price;
        }
        return price * (1.0 - (discount / 100.0));
    }

    /**
     * NaN and infinite config values become 0, and other values are clamped to the range 0 to 95,
     * so 120 becomes 95 and -5 becomes 0. A discount therefore never takes more than 95 percent
     * off.
     */
    private static double boundedPercent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(95.0, value));
    }
}
