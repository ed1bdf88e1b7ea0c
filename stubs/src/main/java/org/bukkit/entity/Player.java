// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {

    Locale locale();

    String getName();

    boolean isSneaking();

    boolean isSprinting();

    boolean performCommand(String text);

    void playSound(Location location, Sound sound, float value, float value2);

    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;

    void setSprinting(boolean flag);

    void spawnParticle(Particle particle, Location location, int value, double value2, double value3, double value4, double value5);

    void updateInventory();
}
