/*
 * Carries out /prommo reactor actions for a player. It checks the prommo.reactor.use permission
 * and the argument count, then dispatches on the second argument to the reactor manager. Creation
 * places a reactor at the block the player is looking at and can name it from the remaining words.
 * Start, stop, status and fuel first resolve the intended reactor through a shared lookup that
 * prefers the aimed-at block and otherwise uses the player's own nearby reactor. All feedback text
 * comes from the locale manager by key.
 */
package org.example.prommo.commands;

import java.util.Set;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Reactor;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /prommo reactor …} — Reaktor-Befehle.
 */
public final class ReactorCommandHandler {

    /**
     * Private so the handler is used only through its static entry point.
     */
    private ReactorCommandHandler() {}

    /**
     * args[0] is the reactor word itself, so the action is args[1] and its parameters start at
     * args[2].
     */
    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        if (!player.hasPermission("prommo.reactor.use")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "reactor_no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLocaleManager().get(player, "reactor_usage"));
            return;
        }
        // Lowercasing makes the action word case-insensitive, while the blueprint and name
        // arguments are passed on unchanged.
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "info" -> {
                if (args.length < 3) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_info_usage"));
                    return;
                }
                plugin.getReactorManager().showBlueprint(player, args[2]);
            }
            case "create" -> {
                if (args.length < 3) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_create_usage"));
                    return;
                }
                // The reach is read from config with a default of 8 and clamped to between 2 and
                // 16 blocks, so a configured 40 becomes 16 and 0 becomes 2.
                int maxD = Math.max(2, Math.min(16, plugin.getConfig().getInt("reactor.max_place_distance", 8)));
                // With FluidCollisionMode.NEVER, fluid blocks are not returned as the target.
                Block target = player.getTargetBlockExact(maxD, FluidCollisionMode.NEVER);
                if (target == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_no_target_block"));
                    return;
                }
                Reactor created = plugin.getReactorManager().createReactor(player, target.getLocation(), args[2]);
                // A name is applied only when creation returned a reactor; for example {"reactor",
                // "create", "bp", "Main", "Core"} names it "Main Core".
                if (created != null && args.length >= 4) {
                    // Optionaler Anzeigename nach der Blueprint-ID
                    StringBuilder nn = new StringBuilder(args[3]);
                    for (int i = 4; i < args.length; i++) {
                        nn.append(" ").append(args[i]);
                    }
                    created.setName(nn.toString());
                    // Saving here records the name, which is set only after the manager has
                    // created the reactor.
                    plugin.getReactorManager().saveNow();
                }
            }
            case "start" -> {
                // Start, stop, status and fuel share the same lookup and the same message when no
                // reactor is found.
                Reactor r = reactorAtTargetOrCore(plugin, player);
                if (r == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_none_here"));
                    return;
                }
                plugin.getReactorManager().startReactor(player, r);
            }
            case "stop" -> {
                Reactor r = reactorAtTargetOrCore(plugin, player);
                if (r == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_none_here"));
                    return;
                }
                plugin.getReactorManager().stopReactor(player, r);
            }
            case "status" -> {
                Reactor r = reactorAtTargetOrCore(plugin, player);
                if (r == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_none_here"));
                    return;
                }
                plugin.getReactorManager().sendStatus(player, r);
            }
            case "fuel" -> {
                Reactor r = reactorAtTargetOrCore(plugin, player);
                if (r == null) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_none_here"));
                    return;
                }
                plugin.getReactorManager().addFuelFromHand(player, r);
            }
            case "list" -> {
                // Lists only reactors owned by the caller's UUID, in the iteration order of the
                // set the manager returns.
                Set<Reactor> mine = plugin.getReactorManager().getPlayerReactors(player.getUniqueId());
                if (mine.isEmpty()) {
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_list_empty"));
                    return;
                }
                player.sendMessage(plugin.getLocaleManager().get(player, "reactor_list_header"));
                for (Reactor x : mine) {
                    // Each line fills the placeholders of one locale template, and the status is
                    // shown by its enum constant name.
                    player.sendMessage(plugin.getLocaleManager().get(player, "reactor_list_line")
                            .replace("%id%", String.valueOf(x.getId()))
                            .replace("%name%", x.getName())
                            .replace("%world%", x.getWorld())
                            .replace("%x%", String.valueOf(x.getX()))
                            .replace("%y%", String.valueOf(x.getY()))
                            .replace("%z%", String.valueOf(x.getZ()))
                            .replace("%status%", x.getStatus().name()));
                }
            }
            // Unknown actions fall back to the general usage message.
            default -> player.sendMessage(plugin.getLocaleManager().get(player, "reactor_usage"));
        }
    }

    /**
     * Reaktor am anvisierten Block, sonst der erste eigene Reaktor in derselben Welt innerhalb von 6 Blöcken.
     */
    @Nullable
    private static Reactor reactorAtTargetOrCore(ProMMOPlugin plugin, Player player) {
        // Uses the same clamped reach as create.
        int maxD = Math.max(2, Math.min(16, plugin.getConfig().getInt("reactor.max_place_distance", 8)));
        Block target = player.getTargetBlockExact(maxD, FluidCollisionMode.NEVER);
        if (target != null) {
            // A reactor registered at the exact aimed-at block takes priority over any nearby one.
            Reactor atBlock = plugin.getReactorManager().getReactorAt(target.getLocation());
            if (atBlock != null) {
                return atBlock;
            }
        }
        Set<Reactor> mine = plugin.getReactorManager().getPlayerReactors(player.getUniqueId());
        for (Reactor r : mine) {
            // World names are compared first because Location.distanceSquared throws when the two
            // locations are in different worlds.
            if (!r.getWorld().equals(player.getWorld().getName())) {
                continue;
            }
            // The half-block offsets measure the distance to the centre of the reactor's block.
            Location loc = new Location(player.getWorld(), r.getX() + 0.5, r.getY() + 0.5, r.getZ() + 0.5);
            // 36 is 6 squared, so this accepts reactors whose block centre is within 6 blocks,
            // returning the first owned one in set iteration order.
            if (player.getLocation().distanceSquared(loc) <= 36) {
                return r;
            }
        }
        // Null when no reactor is at the aimed-at block and none of the player's reactors in the
        // same world is within range.
        return null;
    }
}
