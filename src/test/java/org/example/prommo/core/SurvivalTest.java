/*
 * Runs a server with faster survival and stamina cycles and drives players through moves, ticks,
 * clicks and eat commands. Stamina, mana, hunger, thirst and health are read back by parsing
 * /mmstats output in stat, so each reading costs one command. The server is shared by all tests,
 * each of which creates its own character.
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C16 stamina and mana, C17 survival needs, C18 consumables. The server runs the bundled
 * config.yml with faster survival cycles: every 40 ticks hunger drops by 10 and thirst by 15.
 */
class SurvivalTest {

    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Stamina updates every 20 ticks, twice as often as the survival cycle.
        server = TestServer.startWithExtraConfig(folder, """

                survival:
                  update_interval_ticks: 40
                  hunger:
                    decrease_per_tick: 10.0
                  thirst:
                    decrease_per_tick: 15.0
                stamina:
                  update_interval_ticks: 20
                """);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void sprintingDrainsStaminaUntilExhaustedAndRestRegeneratesStaminaAndMana() {
        Players.createCharacter(server, "run1", "Run1", "Medieval era", "Human", "Mage");
        Player player = server.server().getPlayerExact("run1");
        // At full stamina, starting to sprint is allowed.
        assertFalse(server.run("sprint run1").contains("too low"));
        walk("run1", 20);
        // A 20-block sprint costs 7 stamina here: 100 − 7 = 93.
        assertEquals(93.0, stat("run1", "Stamina"), 1e-9);

        // 150 blocks out and 150 back empty the stamina.
        String exhausted = walk("run1", 150) + walk("run1", -150);
        assertTrue(exhausted.contains("[run1] You are exhausted."), exhausted);
        assertFalse(player.isSprinting());
        String refused = server.run("sprint run1");
        assertTrue(refused.contains("[run1] Your stamina is too low to sprint."), refused);
        assertFalse(player.isSprinting());

        double mana = stat("run1", "Mana");
        server.run("tick 20");
        // Idle regeneration 2 x 1.5; a mage regenerates 1.5 mana.
        assertEquals(3.0, stat("run1", "Stamina"), 1e-9);
        assertEquals(mana + 1.5, stat("run1", "Mana"), 1e-9);
    }

    @Test
    void hungerAndThirstFallEachCycleWarnAndHurtAtZero() {
        Players.createCharacter(server, "needs1");
        double hunger = stat("needs1", "Hunger");
        double thirst = stat("needs1", "Thirst");
        // One 40-tick cycle.
        server.run("tick 40");
        assertEquals(hunger - 10, stat("needs1", "Hunger"), 1e-9);
        assertEquals(thirst - 15, stat("needs1", "Thirst"), 1e-9);
        String hud = server.run("hud needs1");
        // The HUD shows the needs as whole numbers, so the expected text casts to int.
        assertTrue(hud.contains("Food " + (int) (hunger - 10) + "  Water " + (int) (thirst - 15)), hud);

        // 440 more ticks are eleven cycles, enough to take hunger from 90 to 0 at 10 per cycle; it
        // stays at zero.
        String starving = server.run("tick 440");
        assertTrue(starving.contains("[needs1] You are getting hungry."), starving);
        assertTrue(starving.contains("[needs1] You are getting thirsty."), starving);
        assertEquals(0.0, stat("needs1", "Hunger"), 1e-9);
        double health = stat("needs1", "Health");
        server.run("tick 40");
        // At zero, each cycle costs 1 health for every empty need.
        assertEquals(health - 2.0, stat("needs1", "Health"), 1e-9, "1 for hunger and 1 for thirst");
    }

    @Test
    void vanillaFoodDrainAndFoodRegenerationStayOffForSetUpCharacters() {
        Players.createCharacter(server, "vanilla1");
        Player player = server.server().getPlayerExact("vanilla1");
        // The event asks for food level 5, but the listener keeps it at 18, so the vanilla drain
        // has no effect.
        FoodLevelChangeEvent drain = new FoodLevelChangeEvent(player, 5);
        server.server().getPluginManager().callEvent(drain);
        assertEquals(18, drain.getFoodLevel());
        EntityRegainHealthEvent satiated = new EntityRegainHealthEvent(player, 1.0, EntityRegainHealthEvent.RegainReason.SATIATED);
        server.server().getPluginManager().callEvent(satiated);
        // Regeneration from a full food bar is cancelled, while magic healing such as potions
        // still works.
        assertTrue(satiated.isCancelled());
        EntityRegainHealthEvent potion = new EntityRegainHealthEvent(player, 1.0, EntityRegainHealthEvent.RegainReason.MAGIC);
        server.server().getPluginManager().callEvent(potion);
        assertFalse(potion.isCancelled());
    }

    @Test
    void foodDrinksAndManaPotionsRestoreTheirNeed() {
        Players.createCharacter(server, "eat1", "Eat1", "Medieval era", "Human", "Mage");
        // Three cycles first lower hunger to 70 and thirst to 55, so the gains below are not cut
        // off by the maximum.
        server.run("tick 120");
        double hunger = stat("eat1", "Hunger");
        // Inventory index 10 holds the Travel Ration and index 11 the Purified Water.
        consume("eat1", 10);
        assertEquals(hunger + 14.0, stat("eat1", "Hunger"), 1e-9, "Travel Ration: vanilla fallback 14");
        double thirst = stat("eat1", "Thirst");
        consume("eat1", 11);
        assertEquals(thirst + 30.0, stat("eat1", "Thirst"), 1e-9, "Purified Water: a potion gives 30");

        String given = server.run("op eat1", "as eat1 pm give mana_potion", "inv eat1");
        // The water was drunk from the hand, hotbar slot 0, so the potion lands there.
        assertTrue(given.contains("(holding slot 0): 0 POTION x1 \"Mana Potion\""), given);
        double mana = stat("eat1", "Mana");
        server.run("eat eat1");
        // min applies the 150 mana maximum of a human mage.
        assertEquals(Math.min(150.0, mana + 50.0), stat("eat1", "Mana"), 1e-9, "a mana potion gives 50, up to the maximum");
    }

    /** The player takes the stack at the inventory index into hotbar slot 0, holds it and consumes one. */
    private static void consume(String name, int index) {
        server.run("click " + name + " " + index + " number 1", "hold " + name + " 0", "eat " + name);
    }

    /** Walks dx blocks along x with the console's move; returns what it printed. */
    private static String walk(String name, double dx) {
        Location at = server.player(name).getLocation();
        // Only x changes; y and z stay as they were.
        return server.run("move " + name + " " + (at.getX() + dx) + " " + at.getY() + " " + at.getZ());
    }

    /** The value /mmstats shows for the stat (the current value of "a/b"). */
    private static double stat(String name, String stat) {
        String out = server.run("as " + name + " mmstats");
        // The group takes the number before the slash, which is the current value.
        Matcher m = Pattern.compile("\\[" + name + "\\] " + stat + ": ([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        return Double.parseDouble(m.group(1));
    }
}
