// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Paper's Player also extends Conversable and PluginMessageRecipient, which this one does not.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    Locale locale();

    String getName();

    boolean isSneaking();

    boolean isSprinting();

    boolean performCommand(String commandLine);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;

    void setSprinting(boolean sprinting);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void updateInventory();
}
