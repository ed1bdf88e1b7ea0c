/*
 * Dispatches the pet subcommand in args[1] to PetManager, with aliases such as summon/spawn,
 * remove/dismiss and info/stats. No subcommand lists pets, and anything unrecognized shows usage.
 */
package org.example.prommo.commands;

import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;

public final class PetCommandHandler {
    private PetCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 2) {
            plugin.getPetManager().listPets(player);
            return;
        }
        if (args[1].equalsIgnoreCase("summon") || args[1].equalsIgnoreCase("spawn")) {
            // Without a third argument the type defaults to "WOLF"; the type is passed as the raw
            // typed string.
            String petType = args.length > 2 ? args[2] : "WOLF";
            plugin.getPetManager().summonPet(player, petType);
        } else if (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("dismiss")) {
            plugin.getPetManager().removePet(player);
        } else if (args[1].equalsIgnoreCase("feed")) {
            plugin.getPetManager().feedPet(player);
        } else if (args[1].equalsIgnoreCase("info") || args[1].equalsIgnoreCase("stats")) {
            plugin.getPetManager().showPetInfo(player);
        } else if (args[1].equalsIgnoreCase("rename") && args.length > 2) {
            StringBuilder name = new StringBuilder();
            // Multi-word names are rejoined with single spaces, and the trim drops the trailing
            // space.
            for (int i = 2; i < args.length; i++) {
                name.append(args[i]).append(" ");
            }
            plugin.getPetManager().renamePet(player, name.toString().trim());
        } else if (args[1].equalsIgnoreCase("list") || args[1].equalsIgnoreCase("gui")) {
            plugin.getPetManager().listPets(player);
        } else {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_pet_usage"));
        }
    }
}
