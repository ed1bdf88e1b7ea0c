/*
 * Routes a shortcut command, matched by its registered name in lower case, to a plugin subsystem:
 * it opens the main menu, the shop hub or the bank, claims the daily reward, joins the arena
 * queue, or prints money, level or stats lines. A sender that is not a player gets only the
 * "only_players" text in the default locale, and nothing else runs. Each reply is fetched from the
 * locale manager for that player, and its placeholders are filled with String.replace. Every path
 * returns true, so Bukkit never prints the command's usage text.
 */
package org.example.prommo.commands;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.model.PlayerProfile;

/**
 * Handles player-facing shortcut commands:
 * /mmmenu, /mmbank, /money, /mmlevel, /mmreward, /mmstats, /mmarena, /mmshop
 */
public class PlayerShortcutCommand implements CommandExecutor {

    private final ProMMOPlugin plugin;

    public PlayerShortcutCommand(ProMMOPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binding gives the Player used by every case. Console and command-block
        // senders get the default locale, since they have no player locale.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getLocaleManager().get(plugin.getLocaleManager().getDefaultLocaleCode(), "only_players"));
            return true;
        }

        // The switch uses getName, not the typed label, so an alias reaches the same case.
        // Lower-casing makes the match case-insensitive.
        String name = command.getName().toLowerCase();

        switch (name) {
            case "money" -> {
                return handleMoney(p);
            }
            case "mmmenu" -> {
                plugin.getMainGUI().openMain(p);
                return true;
            }
            case "mmshop" -> {
                plugin.getShopHubGUI().open(p);
                return true;
            }
            case "mmbank" -> {
                plugin.getBankManager().openBank(p);
                return true;
            }
            case "mmlevel" -> {
                return handleLevel(p);
            }
            case "mmreward" -> {
                plugin.getRewardManager().claimDaily(p);
                return true;
            }
            case "mmstats" -> {
                return handleStats(p);
            }
            // Both registered names share one case, so either one joins the arena queue.
            case "mmarena", "arenajoin" -> {
                plugin.getArenaManager().joinQueue(p);
                return true;
            }
        }

        // A name that matches no case does nothing and still returns true, so no usage message
        // appears.
        return true;
    }

    private boolean handleMoney(Player p) {
        PrommoEconomy econ = plugin.getEconomy();
        // A null economy gets the no-economy message instead of failing on getBalance.
        if (econ == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "shop_no_economy"));
            return true;
        }
        double balance = econ.getBalance(p);
        // Currency symbol and decimals come from the economy's own format, not from this class.
        String formatted = econ.format(balance);
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_money_balance").replace("%balance%", formatted));
        return true;
    }

    private boolean handleLevel(Player p) {
        // loadOrCreate means a player with no saved profile still sees output, using the fresh
        // profile's values.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        int currentXP = profile.getXp();
        int nextXP    = plugin.getLevelManager().getNextLevelXP(profile.getLevel());
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_level_info_header"));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_level_info_level").replace("%level%", String.valueOf(profile.getLevel())));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_level_info_xp").replace("%current%", String.valueOf(currentXP)).replace("%next%", String.valueOf(nextXP)));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_level_info_footer"));
        return true;
    }

    private boolean handleStats(Player p) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        double maxMana = plugin.getCombatManager().computeMaxMana(profile);
        AttributeInstance maxHpAttr =
                p.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // getAttribute may return null. The fallback of 20 is the vanilla default maximum health.
        double maxHp = maxHpAttr != null ? maxHpAttr.getValue() : 20;
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_header"));
        // "%.1f" gives one decimal, so 18 becomes "18.0". String.format uses the JVM default
        // locale, so the decimal separator may be a comma.
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_hp").replace("%current%", String.format("%.1f", p.getHealth())).replace("%max%", String.format("%.1f", maxHp)));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_stamina").replace("%current%", String.format("%.1f", profile.getStamina())).replace("%max%", String.format("%.1f", profile.getMaxStamina())));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_mana").replace("%current%", String.format("%.1f", profile.getMana())).replace("%max%", String.format("%.1f", maxMana)));
        // Hunger and thirst use "%.0f" and are rounded to whole numbers, so 14.6 shows as "15".
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_hunger").replace("%value%", String.format("%.0f", profile.getHunger())));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_thirst").replace("%value%", String.format("%.0f", profile.getThirst())));
        p.sendMessage(plugin.getLocaleManager().get(p, "msg_mmstats_footer"));
        return true;
    }
}
