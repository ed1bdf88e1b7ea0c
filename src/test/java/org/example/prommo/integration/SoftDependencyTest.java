/*
 * Writes mob and item definition files into the plugin data folders and then starts a server with
 * the optional plugins loaded. Each test then checks one integration through console commands:
 * bosses spawn from the mob definitions, character stats become attribute modifiers, the server
 * shop sells the defined items, dungeon worlds are created through the world plugin, and world
 * travel runs a teleport command. All tests share the one server started in start(). Each test
 * therefore picks its own player names, coordinates and world names so that its lookups don't
 * match another test's data.
 */
package org.example.prommo.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IN1 MythicMobs / MythicLib, IN2 MMOItems, A11 dungeon world and W7's command mode, with the
 * stand-ins for those plugins loaded and their definitions in their data folders.
 */
class SoftDependencyTest {

    @TempDir
    static Path folder;
    static TestServer server;

    /**
     * The definitions are written before startWithSoftDeps, so they are already in the data
     * folders when the server comes up.
     */
    @BeforeAll
    static void start() throws IOException {
        // Health and type here are what the boss test expects on the spawned entities; the &
        // colour codes should not appear in the plain-text names it compares.
        write("plugins/MythicMobs/Mobs/bosses.yml", """
                Gorrak:
                  Type: ZOMBIE
                  Display: '&cGorrak the Hungry'
                  Health: 75
                SkeletalKnight:
                  Type: WITHER_SKELETON
                  Display: '&fSkeletal Knight'
                  Health: 40
                """);
        // Only STARTER_SWORD and STEEL_HELMET are defined, so the shop's third offer has no
        // definition to resolve.
        write("plugins/MMOItems/item/sword.yml", """
                STARTER_SWORD:
                  base:
                    material: IRON_SWORD
                    name: '&fStarter Sword'
                    lore:
                    - '&7A plain blade'
                """);
        write("plugins/MMOItems/item/armor.yml", """
                STEEL_HELMET:
                  base:
                    material: IRON_HELMET
                    name: '&7Steel Helmet'
                """);
        server = TestServer.startWithSoftDeps(folder);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Resolves the path against the temp folder and creates any missing parent directories, so
     * nested plugin folders need no setup; an existing file is overwritten.
     */
    private static void write(String path, String text) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Returns the first non-player entity whose x and z exactly equal the given values; y is
     * ignored. Tests therefore spawn at distinct x or z. Returns null when nothing matches.
     */
    private static Entity entityAt(String world, double x, double z) {
        for (Entity entity : server.server().getWorld(world).getEntities()) {
            Location at = entity.getLocation();
            if (!(entity instanceof Player) && at.getX() == x && at.getZ() == z) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Serializing to plain text drops colour and formatting, so "&cGorrak the Hungry" compares as
     * "Gorrak the Hungry".
     */
    private static String name(Entity entity) {
        return PlainTextComponentSerializer.plainText().serialize(entity.customName());
    }

    /**
     * getValue() returns the attribute's value with all current modifiers applied, for the online
     * player with exactly this name.
     */
    private static double attribute(String player, Attribute attribute) {
        return server.server().getPlayerExact(player).getAttribute(attribute).getValue();
    }

    @Test
    void bossesKnownToMythicMobsSpawnAsDefinedAndOthersAsBuiltInBosses() {
        Players.createOperatorWithCharacter(server, "mmadmin");
        server.run("tp mmadmin world 40 65 40");
        // A boss spawns at the admin's position, so the admin is moved before each spawn, giving
        // each entity its own x of 40, 42 or 44 for entityAt.
        assertTrue(server.run("as mmadmin pm admin boss Gorrak").contains("[mmadmin] Boss Gorrak spawned."));
        // SkeletalKnight goes through the dungeon spawn command instead of admin boss, so both
        // spawn paths are covered.
        server.run("tp mmadmin world 42 65 40", "as mmadmin pm dungeon spawn SkeletalKnight",
                "tp mmadmin world 44 65 40", "as mmadmin pm admin boss gorrak");
        String listed = server.run("entities world");
        assertTrue(listed.contains("ZOMBIE at world 40.0 65.0 40.0 (health 75.0)"), listed);
        assertTrue(listed.contains("WITHER_SKELETON at world 42.0 65.0 40.0 (health 40.0)"), listed);
        assertEquals("Gorrak the Hungry", name(entityAt("world", 40, 40)));
        assertEquals("Skeletal Knight", name(entityAt("world", 42, 40)));
        // Mythic names are case-sensitive: "gorrak" is no Mythic mob, so the built-in boss comes.
        assertTrue(listed.contains("ZOMBIE at world 44.0 65.0 40.0 (health 200.0)"), listed);
        // Health 200 instead of 75 shows that the built-in boss was used; it takes the typed name
        // as its custom name.
        assertEquals("gorrak", name(entityAt("world", 44, 40)));
    }

    @Test
    void mythicLibStatsFollowTheCharacterAndAreReplacedNotAdded() {
        Players.createOperatorWithCharacter(server, "mlstrong");
        Players.createCharacter(server, "mlplain");
        // The attack baseline is read before any level is raised, so the later differences isolate
        // the added modifiers.
        double attack = attribute("mlstrong", Attribute.GENERIC_ATTACK_DAMAGE);
        server.run("as mlstrong pm admin setlevel mlstrong STRENGTH 25", "as mlstrong pm admin setlevel mlstrong MAIN 10");
        // Max health is read after setlevel but before the rejoin; because the stats are applied
        // on join, this is still the unmodified base.
        double health = attribute("mlstrong", Attribute.GENERIC_MAX_HEALTH);
        double plainHealth = attribute("mlplain", Attribute.GENERIC_MAX_HEALTH);

        // Synced on join: strength 25 x 0.12 attack damage, (level 10 / 5) x 2 max health.
        server.run("quit mlstrong", "join mlstrong", "tick 40");
        assertEquals(attack + 3.0, attribute("mlstrong", Attribute.GENERIC_ATTACK_DAMAGE), 1e-9);
        assertEquals(health + 4.0, attribute("mlstrong", Attribute.GENERIC_MAX_HEALTH), 1e-9);

        // A reload syncs again; the same modifiers replace the old ones.
        assertTrue(server.run("as mlstrong pm reload").contains("[mlstrong] Configuration reloaded."));
        // Still exactly +3.0 and +4.0 after the reload; a stacked sync would read +6.0 and +8.0.
        assertEquals(attack + 3.0, attribute("mlstrong", Attribute.GENERIC_ATTACK_DAMAGE), 1e-9);
        assertEquals(health + 4.0, attribute("mlstrong", Attribute.GENERIC_MAX_HEALTH), 1e-9);
        // mlplain has no raised levels, so its max health must not move across the reload.
        assertEquals(plainHealth, attribute("mlplain", Attribute.GENERIC_MAX_HEALTH), 1e-9);
    }

    @Test
    void theServerShopSellsMmoItemsAndRefusesUnknownOnesAndShortMoney() {
        Players.createCharacters(server, "mmobuyer", "mmopoor");
        server.run("money set mmobuyer 1000", "money set mmopoor 300");
        String offers = Players.openServerShopCategory(server, "mmobuyer", "Mmoitems");
        // Offers appear in definition order in slots 0 to 2; the undefined potion shows as a bare
        // POTION with no display name.
        assertTrue(offers.contains("0 IRON_SWORD x1 \"Starter Sword\"; 1 IRON_HELMET x1 \"Steel Helmet\"; 2 POTION x1;"), offers);

        // The balance goes from 1000 to 500, so the sword costs 500.
        assertTrue(server.run("click mmobuyer 0").contains("[mmobuyer] You bought starter sword for 500."));
        assertTrue(server.run("inv mmobuyer").contains("IRON_SWORD x1 \"Starter Sword\""));
        assertEquals(500, Players.balanceOf(server, "mmobuyer"), 1e-9);
        // HEALTH_POTION of type CONSUMABLE is not defined in MMOItems' data folder.
        String missing = server.run("click mmobuyer 2");
        assertTrue(missing.contains("Could not find MMOItem: CONSUMABLE HEALTH_POTION"), missing);
        assertTrue(missing.contains("[mmobuyer] This item is not available right now."), missing);
        // The failed lookup charges nothing; the balance stays at 500.
        assertEquals(500, Players.balanceOf(server, "mmobuyer"), 1e-9);

        Players.openServerShopCategory(server, "mmopoor", "Mmoitems");
        // With only 300, the helmet purchase is refused, and the inventory check confirms nothing
        // was handed out.
        assertTrue(server.run("click mmopoor 1").contains("[mmopoor] You do not have enough money."));
        assertFalse(server.run("inv mmopoor").contains("Steel Helmet"));
    }

    @Test
    void anAdminCreatesDungeonWorldsWithTheProMmoGeneratorThroughMultiverse() {
        Players.createOperatorWithCharacter(server, "dgadmin");
        Players.createCharacter(server, "dgplayer");
        String created = server.run("as dgadmin pm dungeon create dungeon_a");
        assertTrue(created.contains("[Server] Created world dungeon_a (NORMAL, generator ProMMO)"), created);
        assertTrue(created.contains("[dgadmin] Dungeon world dungeon_a is being created."), created);
        // A non-null generator shows that the world uses the plugin's generator rather than the
        // default one.
        assertNotNull(server.server().getWorld("dungeon_a").getGenerator());
        // A hyphen is allowed in world names just as the underscore is.
        assertTrue(server.run("as dgadmin pm dungeon create dungeon-b").contains("Created world dungeon-b"));

        assertTrue(server.run("as dgadmin pm dungeon create").contains("[dgadmin] Usage: /pm dungeon create <world name>"));
        assertTrue(server.run("as dgadmin pm dungeon create bad/name")
                .contains("[dgadmin] World names may only use letters, digits, - and _."));
        // dgplayer never got operator rights, so the non-admin path refuses before any world is
        // made.
        assertTrue(server.run("as dgplayer pm dungeon create dungeon_c").contains("[dgplayer] You need admin rights for this."));
        assertNull(server.server().getWorld("bad/name"));
        assertNull(server.server().getWorld("dungeon_c"));
    }

    @Test
    void worldTravelInCommandModeRunsMvtpAsThePlayer() throws IOException {
        Players.createOperatorWithCharacter(server, "w7admin");
        // Only the city world is created; the farming world named in the config is deliberately
        // left missing.
        server.run("mv create w7city normal");
        // APPEND adds a world-teleport section to the existing config; the leading blank line
        // keeps it apart from the current last line. With both teleport options false, travel goes
        // through the command.
        Files.writeString(server.dataFolder().toPath().resolve("config.yml"), """

                world-teleport:
                  use-bukkit-teleport: false
                  use-multiverse-portals: false
                  city-world: w7city
                  farming-world: w7farm
                """, StandardOpenOption.APPEND);
        // The reload makes the plugin read the appended section; without it, the old settings
        // would still apply.
        server.run("as w7admin pm reload");

        String menu = server.run("as w7admin pm");
        // Slots are looked up by their label in the menu output, not hard-coded, so menu layout
        // changes don't break the test.
        menu = server.run("click w7admin " + Players.slotOf(menu, "World travel"));
        String city = server.run("click w7admin " + Players.slotOf(menu, "Go to the city world"));
        assertTrue(city.contains("[w7admin] Ran: mvtp w7city"), city);
        assertTrue(city.contains("[w7admin] teleported to w7city"), city);
        assertEquals("w7city", server.server().getPlayerExact("w7admin").getWorld().getName());

        menu = server.run("as w7admin pm");
        menu = server.run("click w7admin " + Players.slotOf(menu, "World travel"));
        String farm = server.run("click w7admin " + Players.slotOf(menu, "Go to the farming world"));
        // w7farm was never created, so the mvtp run reports that the world does not exist.
        assertTrue(farm.contains("[w7admin] World 'w7farm' does not exist."), farm);
    }
}
