/*
 * Grants a once-per-day reward of XP, optional currency and one random custom item, and uses the
 * player's profile to record when it was last claimed.
 */
package org.example.prommo.reward;

import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

public class RewardManager extends AbstractPrommoManager {
    public RewardManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void claimDaily(Player player) {
        long now = System.currentTimeMillis();
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        long last = profile.getLastDailyRewardClaimMs();
        // The window is 86,400,000 ms, which fits in an int. The test is strictly greater, so a
        // claim exactly 24 hours after the last one is still refused.
        if (now - last > 24 * 60 * 60 * 1000) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_reward_claimed"));
            plugin.getLevelManager().addXP(player, 500); // 500 XP
            if (plugin.getEconomy() != null) {
                plugin.getEconomy().depositPlayer(player, 100.0); // 100 Gold
            }
            String[] commonItems = {"purified_water", "travel_ration", "energy_bar"};
            // Each of the three ids is equally likely. If the item manager returns null for the
            // chosen id, no item is given, but the claim still counts.
            String randomId = commonItems[new Random().nextInt(commonItems.length)];
            ItemStack rewardItem = plugin.getCustomItemManager().getItem(randomId);
            if (rewardItem != null) player.getInventory().addItem(rewardItem);
            // The timestamp is stored only on the success path, so a refused attempt does not
            // reset the countdown.
            profile.setLastDailyRewardClaimMs(now);
            plugin.getProfileService().save(profile);
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_reward_already_claimed"));
        }
    }
}
