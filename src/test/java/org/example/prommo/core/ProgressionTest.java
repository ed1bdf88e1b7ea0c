/*
 * Checks character progression on a shared server: XP from zombie kills up to a level-up, race and
 * class scaling of health and hit damage, race potion passives, vampires burning in daylight, and
 * the scoreboard sidebar. Each zombie is spawned fresh in the medieval world by the helper at the
 * end, and each test uses its own players. Results are read from command output, from Bukkit
 * attributes and potion effects on the player, and from the player's scoreboard.
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.example.standin.StandInPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C12 character XP and level-up, C13 combat attributes and damage, C14 passives, C15 HUD. */
class ProgressionTest {

    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void mobKillsGiveXpUntilALevelUp() {
        Players.createCharacter(server, "xp1");
        // One zombie kill gives 20 XP.
        String first = server.run("kill " + zombie() + " by xp1", "as xp1 pm level");
        assertTrue(first.contains("[xp1] XP: 20/1000"), first);
        // Zombie quests completed on the way add their own XP rewards; 1000 XP make level 2.
        String out = "";
        // Stops at the first output with "Level up!"; after at most 49 more kills the loop ends
        // anyway, and the assertion below fails with the last output.
        for (int i = 1; i < 50 && !out.contains("Level up!"); i++) {
            out = server.run("kill " + zombie() + " by xp1");
        }
        assertTrue(out.contains("[xp1] Level up! You are now level 2."), out);
        String level = server.run("as xp1 pm level");
        assertTrue(level.contains("[xp1] Level: 2"), level);
        // At level 2 the next level needs 1914 XP.
        assertTrue(level.contains("/1914"), level);
    }

    @Test
    void noXpWithoutAKillerOrForAPlayerWithoutACharacter() {
        Players.createCharacter(server, "xp2");
        // This zombie dies with no player as killer, so nobody may gain XP from it.
        server.run("kill " + zombie());
        // xp3 joins but never makes a character, so its kill must not count either.
        Players.joinAndCloseCharacterMenu(server, "xp3");
        server.run("kill " + zombie() + " by xp3");
        assertTrue(server.run("as xp2 pm level").contains("[xp2] XP: 0/1000"));
        assertTrue(server.run("as xp3 pm level").contains("[xp3] XP: 0/1000"));
    }

    @Test
    void raceAndClassScaleHealthAndOutgoingDamage() {
        Players.createCharacter(server, "dmg1");
        Players.createCharacter(server, "dmg2", "Dmg2", "Medieval era", "Orc", "Berserker");
        Player human = server.server().getPlayerExact("dmg1");
        Player orc = server.server().getPlayerExact("dmg2");
        assertEquals(1024.0, human.getAttribute(Attribute.GENERIC_ATTACK_SPEED).getBaseValue());
        assertEquals(24.0, human.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
        assertEquals(24.0, orc.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
        // Human warrior: 1.0 * (1 + 0.1 * 0.55); orc berserker: 1.1 * (1 + 0.2 * 0.55).
        String humanHit = server.run("attack dmg1 " + zombie() + " 10");
        // Worked numbers: 10 × 1.055 = 10.55, shown as 10.5, and a zombie's 20 health drops to
        // 9.5.
        assertTrue(humanHit.contains("(health 9.5) for 10.5"), humanHit);
        String orcHit = server.run("attack dmg2 " + zombie() + " 10");
        // 10 × 1.1 × 1.11 = 12.21, shown as 12.2, leaving 20 − 12.21 = 7.79, shown as 7.8.
        assertTrue(orcHit.contains("(health 7.8) for 12.2"), orcHit);
    }

    @Test
    void racePassivesApplyOnJoinAndDwarvesGetHasteUnderground() {
        Players.createCharacter(server, "elf1", "Elf1", "Medieval era", "Elf", "Mage");
        server.run("quit elf1", "join elf1");
        Player elf = server.server().getPlayerExact("elf1");
        PotionEffect speed = elf.getPotionEffect(PotionEffectType.SPEED);
        assertNotNull(speed);
        // Amplifiers count from 0, so 1 means Speed II.
        assertEquals(1, speed.getAmplifier());
        assertNotNull(elf.getPotionEffect(PotionEffectType.NIGHT_VISION));
        // A passive that ran below half its time is renewed on the next move.
        server.run("tick 6100", "move elf1 3 73 3");
        // More than 6000 ticks left after 6100 ticks have passed can only mean the effect was
        // renewed.
        assertTrue(elf.getPotionEffect(PotionEffectType.SPEED).getDuration() > 6000);

        Players.createCharacter(server, "dwarf1", "Dwarf1", "Medieval era", "Dwarf", "Warrior");
        Player dwarf = server.server().getPlayerExact("dwarf1");
        // At y 30 the dwarf counts as underground and gets Haste; back at y 73 the effect must be
        // gone.
        server.run("move dwarf1 20 30 20");
        assertNotNull(dwarf.getPotionEffect(PotionEffectType.HASTE));
        server.run("move dwarf1 20 73 20");
        assertNull(dwarf.getPotionEffect(PotionEffectType.HASTE));
    }

    @Test
    void vampiresCatchFireWhenTheyStepIntoDaylight() {
        Players.createCharacter(server, "vamp1", "Vamp1", "Medieval era", "Vampire", "Warrior");
        // The stone three blocks above the player shades x 10, while x 14 is open to the sky.
        server.run("tp vamp1 world 10 65 10", "setblock world 10 68 10 STONE");
        assertTrue(server.run("move vamp1 14 65 10", "effects vamp1").contains("FIRE"));
        server.run("tick 40");
        // After 40 ticks and a step back under the stone, no fire may remain.
        assertFalse(server.run("move vamp1 10 65 10", "effects vamp1").contains("FIRE"));
    }

    @Test
    void sidebarShowsTheCharacterAndFollowsItsChanges() {
        server.run("join hud1", "tick 25");
        // Even before a character exists, the sidebar is shown with "Race: none".
        assertTrue(sidebar("hud1").contains("Race: none"), sidebar("hud1").toString());
        server.run("quit hud1");
        Players.createCharacter(server, "hud1", "Hud1", "Medieval era", "Giant", "Rogue");
        server.run("tick 20");
        List<String> lines = sidebar("hud1");
        assertTrue(lines.containsAll(List.of("hud1", "Level: 1", "Race: Giant", "Class: Rogue", "Skill points: 0")),
                lines.toString());
    }

    /** The "prommo" sidebar's lines, colour codes removed. */
    private static List<String> sidebar(String name) {
        Scoreboard board = ((StandInPlayer) server.server().getPlayerExact(name)).getScoreboard();
        Objective objective = board.getObjective("prommo");
        assertNotNull(objective);
        List<String> lines = new ArrayList<>();
        for (String entry : board.getEntries()) {
            // Only entries that have a score in the prommo objective count, so other objectives on
            // the same board are ignored.
            if (objective.getScore(entry).isScoreSet()) {
                // A section sign followed by any one character is a Minecraft colour or format
                // code.
                lines.add(entry.replaceAll("\u00a7.", ""));
            }
        }
        return lines;
    }

    private static String zombie() {
        // Spawns at 3 73 3 in the medieval world and returns the reference that the kill and
        // attack commands take.
        return Entities.spawn(server, "medieval ZOMBIE 3 73 3");
    }
}
