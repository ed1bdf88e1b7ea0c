/*
 * Tests doors, the safe zone around a dungeon world's spawn, seasons, tree replanting, animal
 * respawn, the blood moon, invasions and world events. All of them share one in-process server
 * whose config.yml is the bundled file with a zero door delay appended. Time is moved either by
 * the console's tick lines or by setting the world clock directly. Some tests fire events by hand.
 * Entity counts are read from the world's entity list through near and invaders. Settings changed
 * in the plugin's live config are removed again afterwards. Each test works at its own
 * coordinates.
 */
package org.example.prommo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.example.standin.StandInEntity;
import org.example.standin.StandInWorld;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * W17–W24: doors, dungeon safe zone, seasons, tree replanting, animal respawn, blood moon, zombie
 * invasions, world events. The server's config closes doors at the first check after opening
 * (doors.auto_close.delay_ticks 0), since the plugin measures that delay on the wall clock.
 */
class EnvironmentJobsTest {

    @TempDir
    static Path folder;
    /**
     * Shared by all tests; players joined by one test stay online for the rest.
     */
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The appended YAML overrides the bundled key; its leading newline keeps it from running
        // onto the last bundled line.
        server = TestServer.startWithExtraConfig(folder, "\ndoors:\n  auto_close:\n    delay_ticks: 0\n");
        // envadmin is the operator who opens the admin menu in the world event test; it is kept at
        // -500 -500, away from the other tests' areas.
        Players.createOperatorWithCharacter(server, "envadmin");
        server.run("tp envadmin world -500 65 -500");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void openedDoubleDoorClosesByItself() {
        // The two oak doors side by side form a double door; the spruce door at x 110 stands
        // alone.
        server.run("join envdoor", "tp envdoor world 100 65 98", "setblock world 100 65 100 OAK_DOOR",
                "setblock world 101 65 100 OAK_DOOR", "setblock world 110 65 100 SPRUCE_DOOR");
        // Opening one half of the double door opens its neighbour as well.
        rightClick("envdoor", 100, 65, 100);
        assertTrue(isOpen(100, 65, 100));
        assertTrue(isOpen(101, 65, 100));
        // With the delay at 0, the next check after these ticks closes both halves.
        server.run("tick 10");
        assertFalse(isOpen(100, 65, 100));
        assertFalse(isOpen(101, 65, 100));

        // The player opens and then closes the single door, which stays closed.
        rightClick("envdoor", 110, 65, 100);
        rightClick("envdoor", 110, 65, 100);
        assertFalse(isOpen(110, 65, 100));
        // Clicking the other half opens and closes the first door together with it.
        rightClick("envdoor", 101, 65, 100);
        assertTrue(isOpen(100, 65, 100));
        rightClick("envdoor", 101, 65, 100);
        assertFalse(isOpen(100, 65, 100));
    }

    @Test
    void noDamageAndAGreetingInTheSafeZoneAroundADungeonWorldsSpawn() {
        Players.createCharacters(server, "envsafe", "envfoe");
        Location spawn = server.server().getWorld("medieval").getSpawnLocation();
        // The player starts 30 blocks east of the medieval world's spawn, outside the zone.
        server.run("tp envsafe medieval " + (spawn.getBlockX() + 30) + " 80 " + spawn.getBlockZ());
        // Walking to 5 blocks from spawn crosses into the zone and sends the greeting.
        String greeting = walk("envsafe", spawn.getX() + 5, 80, spawn.getZ());
        assertTrue(greeting.contains("[envsafe] You entered a safe zone. You cannot be hurt here."), greeting);
        // A further step while already inside sends no greeting again.
        assertFalse(walk("envsafe", spawn.getX() + 4, 80, spawn.getZ()).contains("safe zone"));

        // The attacker also stands 5 blocks from spawn, so the attack on the protected player is
        // cancelled.
        String inside = server.run("tp envfoe medieval " + (spawn.getBlockX() + 5) + " 80 " + spawn.getBlockZ(), "attack envfoe envsafe 4");
        assertTrue(inside.contains("The attack on") && inside.contains("envsafe") && inside.contains("was cancelled"), inside);
        // At 40 and 41 blocks from spawn both players are outside the zone, and the hit lands.
        String outside = server.run("tp envsafe medieval " + (spawn.getBlockX() + 40) + " 80 " + spawn.getBlockZ(),
                "tp envfoe medieval " + (spawn.getBlockX() + 41) + " 80 " + spawn.getBlockZ(), "attack envfoe envsafe 4");
        assertTrue(outside.contains("envfoe hit") && outside.contains("envsafe"), outside);
        // The main world has no such zone, so the same attack lands there too.
        String flat = server.run("tp envsafe world 0 65 0", "tp envfoe world 1 65 0", "attack envfoe envsafe 4");
        assertTrue(flat.contains("envfoe hit"), flat);
    }

    @Test
    void seasonChangesWithTheWorldClockAndIsAnnounced() {
        server.run("join envseason");
        // Cast so the test can set the world clock directly.
        StandInWorld world = (StandInWorld) server.server().getWorld("world");
        long before = world.getFullTime();
        try {
            // 50 ticks hold a run of the once-a-second season check after the change, whatever its phase.
            world.setFullTime(168_000L - 30);
            String summer = server.run("tick 50");
            assertTrue(summer.contains("[envseason] The season has changed: it is now summer."), summer);
            assertEquals(2.0, server.plugin().getWeatherManager().getSeasonTemperatureModifier());
            // Jumps to 3 × 168_000 + 100 = 504_100, 100 ticks past that season boundary, and 20
            // ticks are enough to see winter announced.
            world.setFullTime(3 * 168_000L + 100);
            String winter = server.run("tick 20");
            assertTrue(winter.contains("[envseason] The season has changed: it is now winter."), winter);
        } finally {
            // Restores the clock and runs one more check, so the season is back for later tests.
            world.setFullTime(before);
            server.run("tick 20");
        }
    }

    @Test
    void choppedTreeIsReplantedButAPlacedLogIsNot() {
        // An oak tree of two logs under leaves, a spruce of one log under leaves, and a lone oak
        // log with no leaves.
        server.run("join envlumber", "tp envlumber world 300 65 298",
                "setblock world 300 65 300 OAK_LOG", "setblock world 300 66 300 OAK_LOG", "setblock world 300 67 300 OAK_LEAVES",
                "setblock world 310 65 300 SPRUCE_LOG", "setblock world 310 66 300 SPRUCE_LEAVES",
                "setblock world 320 65 300 OAK_LOG");
        // With a log still standing above, the felled spot is not replanted within 45 ticks.
        server.run("break envlumber 300 65 300", "tick 45");
        assertEquals(Material.AIR, server.blockType("world", 300, 65, 300), "a log is still standing above");
        // After the last log of each tree falls, the trees get saplings of their own wood, while
        // the lone log without leaves gets nothing.
        server.run("break envlumber 300 66 300", "break envlumber 310 65 300", "break envlumber 320 65 300", "tick 45");
        assertEquals(Material.OAK_SAPLING, server.blockType("world", 300, 65, 300));
        assertEquals(Material.SPRUCE_SAPLING, server.blockType("world", 310, 65, 300));
        assertEquals(Material.AIR, server.blockType("world", 320, 65, 300));
    }

    @Test
    void killedAnimalsComeBackNearbyButMonstersDoNot() {
        World world = server.server().getWorld("world");
        server.run("join envhunter", "tp envhunter world 600 65 600", "spawn world RABBIT 605 65 605",
                "spawn world FOX 610 65 605", "spawn world CREEPER 612 65 605");
        // Each entity takes damage equal to its full health, credited to the player, so every
        // death counts as a kill by envhunter.
        for (EntityType type : List.of(EntityType.RABBIT, EntityType.FOX, EntityType.CREEPER)) {
            LivingEntity victim = (LivingEntity) near(world, type, 600, 600).get(0);
            victim.damage(victim.getHealth(), server.server().getPlayerExact("envhunter"));
        }
        server.run("tick 65");
        // After 65 ticks the rabbit and fox are back, and the creeper is not.
        assertEquals(1, near(world, EntityType.RABBIT, 600, 600).size());
        assertEquals(1, near(world, EntityType.FOX, 600, 600).size());
        assertEquals(0, near(world, EntityType.CREEPER, 600, 600).size());
        Location back = near(world, EntityType.RABBIT, 600, 600).get(0).getLocation();
        // The horizontal distance from the death spot at 605 605 must fall between 7 and 41
        // blocks.
        double distance = Math.hypot(back.getX() - 605, back.getZ() - 605);
        assertTrue(distance >= 7 && distance <= 41, "respawned " + distance + " blocks away");
    }

    @Test
    void animalRespawnedByTheFallbackStandsOnTheGround() {
        // With animal respawn switched off in the live config, the panda is still expected back
        // after 101 ticks; the key is removed again straight after.
        server.plugin().getConfig().set("world-regrowth.animal-respawn.enabled", false);
        server.run("kill " + Entities.spawn(server, "world PANDA 700 65 700"), "tick 101");
        server.plugin().getConfig().set("world-regrowth.animal-respawn.enabled", null);
        World world = server.server().getWorld("world");
        Location back = world.getEntities().stream().filter(e -> e.getType() == EntityType.PANDA && !e.isDead())
                .findFirst().orElseThrow().getLocation();
        // The panda's feet must be one block above the highest block at its x and z.
        assertEquals(world.getHighestBlockYAt(back) + 1, back.getBlockY(), "feet one above the ground");
    }

    @Test
    void bloodMoonRisesAtNightAndStrengthensMonsters() {
        server.run("join envmoon", "tp envmoon world 800 65 800");
        StandInWorld world = (StandInWorld) server.server().getWorld("world");
        // A chance of 1.0 makes the blood moon certain on the coming night.
        server.plugin().getConfig().set("survival.blood_moon.chance_per_night", 1.0);
        try {
            // Time 14000 falls at night, so the 400 ticks run past the night check.
            world.setTime(14_000L);
            String rise = server.run("tick 400");
            assertTrue(rise.contains("[envmoon] A blood moon rises! Monsters are stronger tonight."), rise);
            String spawned = server.run("spawn world ZOMBIE 805 65 805");
            // During the blood moon a new zombie spawns with 25 health, against 20 after it ends.
            assertTrue(spawned.contains("ZOMBIE at world 805.0 65.0 805.0 (health 25.0)"), spawned);

            // Time 0 is morning, so the next checks end the blood moon.
            world.setTime(0L);
            String set = server.run("tick 400");
            assertTrue(set.contains("[envmoon] The blood moon has set. The night is calm again."), set);
            String calm = server.run("spawn world ZOMBIE 806 65 805");
            assertTrue(calm.contains("(health 20.0)"), calm);
        } finally {
            server.plugin().getConfig().set("survival.blood_moon.chance_per_night", null);
        }
    }

    @Test
    void adminInvasionSendsWavesUntilItsTimeIsUp() {
        server.run("join envdefender", "tp envdefender world 1000 65 1000");
        // An unknown world and a duration of 0 minutes are both rejected with their own message.
        String wrong = server.run("pma set invasion nowhere 2", "pma set invasion world 0");
        assertTrue(wrong.contains("World nowhere not found."), wrong);
        assertTrue(wrong.contains("The duration must be a whole number of minutes, at least 1."), wrong);

        String start = server.run("pma set invasion world 2");
        assertTrue(start.contains("[envdefender] A zombie invasion has begun! Defend yourselves!"), start);
        assertTrue(start.contains("[envdefender] Invasion wave 1 is coming!"), start);
        // Wave 1 has 6 named invaders; 100 damage is enough to kill each one.
        List<Entity> wave1 = invaders();
        assertEquals(6, wave1.size());
        wave1.forEach(zombie -> ((LivingEntity) zombie).damage(100));
        // With wave 1 dead, 100 ticks bring wave 2 with 8 invaders.
        String next = server.run("tick 100");
        assertTrue(next.contains("[envdefender] Invasion wave 2 is coming!"), next);
        assertEquals(8, invaders().size());

        // 2400 ticks are two minutes at 20 ticks per second, the duration given, so the invasion
        // ends and no invader is left alive.
        String end = server.run("tick 2400");
        assertTrue(end.contains("[envdefender] The zombie invasion has been beaten back!"), end);
        assertEquals(0, invaders().size());
    }

    @Test
    void adminStartsAWorldEventThatPlayersSeeAndFeel() {
        Players.createCharacter(server, "envfest");
        String none = server.run("as envfest pm events");
        // Only the prefix is checked, because the text after it depends on whether an event is
        // running.
        assertTrue(none.contains("[envfest] Current world event: ") , none);

        String menu = server.run("as envadmin pm admin");
        menu = server.run("click envadmin " + Players.slotOf(menu, "World events"));
        // A right-click on the duration entry raises it; the start message then says 35 minutes,
        // so one click added 5 minutes to 30.
        server.run("click envadmin " + Players.slotOf(menu, "Duration: 30 minutes") + " right");
        // The slot is read from the menu printed before the duration click, so it assumes that
        // click did not move the Speed Run entry.
        String started = server.run("click envadmin " + Players.slotOf(menu, "Speed Run"));
        assertTrue(started.contains("[envfest] World event started: Speed Run for 35 minutes!"), started);
        // The event gives online players the speed effect.
        assertNotNull(((Player) server.server().getPlayerExact("envfest")).getPotionEffect(PotionEffectType.SPEED));

        assertTrue(server.run("as envfest pm events").contains("[envfest] Current world event: Speed Run"));
        String main = server.run("as envfest pm");
        // The World events entry in the player's main menu prints the same current event.
        String star = server.run("click envfest " + Players.slotOf(main, "World events"));
        assertTrue(star.contains("[envfest] Current world event: Speed Run"), star);
    }

    /**
     * The player right-clicks the block as the console's {@code use} does (PlayerInteractEvent, then
     * the door toggles unless cancelled), but without the tick the console runs after each line: with
     * the delay at 0 that tick may already close the door.
     */
    private static void rightClick(String player, int x, int y, int z) {
        Block block = server.server().getWorld("world").getBlockAt(x, y, z);
        // No item and the UP face; the HAND slot makes it a main-hand click.
        PlayerInteractEvent event = new PlayerInteractEvent(server.server().getPlayerExact(player),
                Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND);
        server.server().getPluginManager().callEvent(event);
        // The door toggles only if no listener cancelled the event and the block is openable.
        if (!event.isCancelled() && block.getBlockData() instanceof Openable door) {
            door.setOpen(!door.isOpen());
            // Writes the changed door state back to the block.
            block.setBlockData(door);
        }
    }

    private static String walk(String player, double x, double y, double z) {
        // Returns the move's output so the caller can look for the safe-zone greeting.
        return server.run("move " + player + " " + x + " " + y + " " + z);
    }

    private static boolean isOpen(int x, int y, int z) {
        // Throws ClassCastException if the block at those coordinates is not openable.
        return ((Openable) server.server().getWorld("world").getBlockAt(x, y, z).getBlockData()).isOpen();
    }

    /** Living entities of the type within 60 blocks (x/z) of the point. */
    private static List<Entity> near(World world, EntityType type, double x, double z) {
        // The 60-block range is a square in x and z, not a circle; dead or invalid entities are
        // left out.
        return world.getEntities().stream()
                .filter(e -> e.getType() == type && !e.isDead() && e.isValid())
                .filter(e -> Math.abs(e.getLocation().getX() - x) < 60 && Math.abs(e.getLocation().getZ() - z) < 60)
                .toList();
    }

    /** The living zombies named as invaders. */
    private static List<Entity> invaders() {
        // Only zombies whose custom name, as plain text, contains "Invader" count, so ordinary
        // zombies such as those from the blood moon test are ignored.
        return server.server().getWorld("world").getEntities().stream()
                .filter(e -> e.getType() == EntityType.ZOMBIE && e.isValid() && !e.isDead())
                .filter(e -> {
                    Component name = ((StandInEntity) e).customName();
                    return name != null && PlainTextComponentSerializer.plainText().serialize(name).contains("Invader");
                })
                .toList();
    }
}
