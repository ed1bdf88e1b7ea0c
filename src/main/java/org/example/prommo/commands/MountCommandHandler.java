/*
 * Routes the mount subcommand in args[1] to summoning or despawning the player's mount; with no
 * second argument it shows usage, and any other word gets no reply.
 */
package org.example.prommo.commands;

import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

public final class MountCommandHandler {
    private MountCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_mount_usage"));
            return;
        }
        if (args[1].equalsIgnoreCase("summon")) {
            plugin.getMountManager().summonMount(player);
        } else if (args[1].equalsIgnoreCase("despawn")) {
            plugin.getMountManager().despawnMount(player);
        }
    }
}
