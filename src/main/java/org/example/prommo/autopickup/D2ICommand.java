/*
 * Handles the d2i command: for a player with the prommo.autopickup permission it flips auto pickup
 * in AutoPickupManager and replies with a localized on or off message.
 */
package org.example.prommo.autopickup;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.commands.PrommoCommandHelper;

public class D2ICommand extends AbstractPluginBound implements CommandExecutor {

    private final AutoPickupManager manager;

    public D2ICommand(ProMMOPlugin plugin, AutoPickupManager manager) {
        super(plugin);
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // When requirePlayer yields no player, the map is skipped and orElse returns true. Every
        // branch returns true, so Bukkit never prints usage text.
        return PrommoCommandHelper.requirePlayer(plugin, sender).map(p -> {
            if (!p.hasPermission("prommo.autopickup")) {
                p.sendMessage(plugin.getLocaleManager().get(p, "msg_command_no_permission"));
                return true;
            }
            boolean enabled = manager.toggle(p);
            String key = enabled ? "msg_d2i_enabled" : "msg_d2i_disabled";
            p.sendMessage(plugin.getLocaleManager().get(p, key));
            return true;
        }).orElse(true);
    }
}
