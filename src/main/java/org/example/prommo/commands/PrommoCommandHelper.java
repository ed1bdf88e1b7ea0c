/*
 * Provides static helpers for command handlers. requirePlayer either returns the sender as a
 * Player or sends the "only_players" text in the default locale and returns empty; playerOrNull
 * flattens that into a nullable result. sendLevelInfo loads or creates the player's profile and
 * sends four localized lines, filling in the current level, current XP and the XP for the next
 * level.
 */
package org.example.prommo.commands;

import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.model.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/** Shared sender checks and small formatted replies for command handlers. */
public final class PrommoCommandHelper {

    /**
     * The private constructor means the class is never instantiated; callers use only the static
     * methods.
     */
    private PrommoCommandHelper() {
    }

    public static void sendOnlyPlayers(ProMMOPlugin plugin, CommandSender sender) {
        // The default locale is used because the sender may be a console with no player locale.
        String code = plugin.getLocaleManager().getDefaultLocaleCode();
        sender.sendMessage(plugin.getLocaleManager().get(code, "only_players"));
    }

    /**
     * @return the player, or empty after sending an error message to {@code sender} when not a player
     */
    public static Optional<Player> requirePlayer(ProMMOPlugin plugin, CommandSender sender) {
        if (sender instanceof Player p) {
            return Optional.of(p);
        }
        // The error is already sent before the empty result, so callers only need to stop without
        // replying again.
        sendOnlyPlayers(plugin, sender);
        return Optional.empty();
    }

    /** @see #requirePlayer(ProMMOPlugin, CommandSender) */
    @Nullable
    public static Player playerOrNull(ProMMOPlugin plugin, CommandSender sender) {
        // A null result also means the error message has already been sent.
        return requirePlayer(plugin, sender).orElse(null);
    }

    public static void sendLevelInfo(ProMMOPlugin plugin, Player p) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        int currentXP = profile.getXp();
        // The threshold is looked up from the current level, and it fills %next% beside the
        // current XP.
        int nextXP    = plugin.getLevelManager().getNextLevelXP(profile.getLevel());
        LocaleManager loc = plugin.getLocaleManager();
        p.sendMessage(loc.get(p, "msg_level_info_header"));
        p.sendMessage(loc.get(p, "msg_level_info_level")
                .replace("%level%", String.valueOf(profile.getLevel())));
        p.sendMessage(loc.get(p, "msg_level_info_xp")
                .replace("%current%", String.valueOf(currentXP))
                .replace("%next%", String.valueOf(nextXP)));
        p.sendMessage(loc.get(p, "msg_level_info_footer"));
    }
}
