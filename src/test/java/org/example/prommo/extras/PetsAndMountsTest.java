/*
 * Checks pets and mounts through one test server: commands and menu clicks summon, feed, rename,
 * level and dismiss pets, and summon, ride and despawn a horse mount. Results are read from the
 * console output, from the living entities in the player's world and from the stored pet and mount
 * rows. Pet abilities are measured by comparing the same action with and without a summoned pet.
 * Config values a test forces are restored in finally blocks, because all tests share the server.
 */
package org.example.prommo.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.storage.StorageModels.PlayerPetState;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.example.standin.StandInEntities;
import org.example.standin.StandInEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X4 pet menu and summon/dismiss, X5 pet care, X6 pet abilities, XP and persistence, X7 mounts. */
class PetsAndMountsTest {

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

    /** The living entities of the given type standing in the player's world. */
    private static List<Entity> entities(String name, EntityType type) {
        // Reads every entity of the type in the player's world, including those of other players,
        // and leaves out dead ones, so dismissed or killed pets do not count.
        return server.player(name).getWorld().getEntities().stream()
                .filter(e -> e.getType() == type && !e.isDead()).toList();
    }

    @Test
    void petMenuSummonsATamedPetAndDismissRemovesIt() throws Exception {
        Players.createCharacter(server, "petter");
        String menu = server.run("as petter pm pet");
        assertTrue(menu.contains("[petter] opened \"Choose a pet\" (27)"), menu);
        // Clicking Cat spawns a tamed cat owned by the player and stores it as the pet at level 1
        // with 0 XP.
        String out = server.run("click petter " + Players.slotOf(menu, "Cat"));
        assertTrue(out.contains("[petter] Cat is at your side."), out);
        List<Entity> cats = entities("petter", EntityType.CAT);
        assertEquals(1, cats.size());
        Tameable cat = (Tameable) cats.get(0);
        assertTrue(cat.isTamed());
        // The owner is read through the test entity type, which exposes getOwner.
        assertEquals(server.player("petter"), ((StandInEntities.TameableEntity) cat).getOwner());
        assertEquals(Optional.of(new PlayerPetState("CAT", "Cat", 1, 0)),
                server.storage().loadPlayerPet(server.player("petter").getUniqueId()));

        // An unknown type is refused and the message repeats the name.
        out = server.run("as petter pm pet summon dragonx");
        assertTrue(out.contains("[petter] Unknown pet type: dragonx"), out);
        // After dismiss no cat and no wolf are left standing.
        server.run("as petter pm pet spawn", "as petter pm pet dismiss");
        assertEquals(List.of(), entities("petter", EntityType.CAT));
        assertEquals(List.of(), entities("petter", EntityType.WOLF));

        // The main menu's bone summons the default wolf.
        Players.createCharacter(server, "boner");
        // The main menu's Pets item gives a player who has no pet the default wolf.
        menu = server.run("as boner pm");
        out = server.run("click boner " + Players.slotOf(menu, "Pets"));
        assertTrue(out.contains("[boner] Wolf is at your side."), out);
        assertEquals(1, entities("boner", EntityType.WOLF).size());
    }

    @Test
    void petIsFedRenamedInspectedAndKnowsItsOwner() {
        Players.createCharacters(server, "carer", "other");
        // With no pet, feed reports that no pet is summoned, rename and info report that there is
        // no pet, and rename without a name prints the usage.
        String out = server.run("as carer pm pet feed", "as carer pm pet rename Rex", "as carer pm pet info",
                "as carer pm pet rename");
        assertTrue(out.contains("[carer] Your pet is not summoned."), out);
        assertTrue(out.contains("[carer] You do not have a pet."), out);
        assertTrue(out.contains("[carer] You do not have a pet. Choose one with /pm pet list."), out);
        assertTrue(out.contains("[carer] Usage: /pm pet <summon|dismiss|feed|info|rename <name>|list>"), out);

        server.run("as carer pm pet summon fox");
        // Feeding adds 25 XP at level 1, so stats then shows XP 25/100. Rename keeps the rest of
        // the line, so the name is "Sir Rex" with its space.
        out = server.run("as carer pm pet feed", "as carer pm pet rename Sir Rex", "as carer pm pet stats");
        assertTrue(out.contains("[carer] Your pet enjoyed the meal (+25 XP, level 1)."), out);
        assertTrue(out.contains("[carer] Your pet is now called Sir Rex."), out);
        assertTrue(out.contains("[carer] Name: Sir Rex"), out);
        assertTrue(out.contains("[carer] Type: FOX"), out);
        assertTrue(out.contains("[carer] Level: 1 (XP 25/100)"), out);
        assertTrue(out.contains("[carer] Status: summoned"), out);

        // The fox's console number is taken from its listing line so it can be used as a target.
        String fox = Entities.numberOf(server, "FOX at ");
        // Only the owner gets a reply when using the pet; the other player's use prints nothing.
        out = server.run("use carer entity " + fox, "use other entity " + fox);
        assertTrue(out.contains("[carer] This is Sir Rex."), out);
        assertFalse(out.contains("[other]"), out);
    }

    @Test
    void summoningAnotherTypeMakesItThePet() throws Exception {
        Players.createCharacter(server, "switcher");
        // Summoning a llama and then a cat leaves the cat as the pet, and it is stored at level 1
        // with 0 XP.
        String out = server.run("as switcher pm pet summon llama", "as switcher pm pet summon cat", "as switcher pm pet info",
                "as switcher pm pet dismiss");
        assertTrue(out.contains("[switcher] Type: CAT"), out);
        assertEquals(Optional.of(new PlayerPetState("CAT", "Cat", 1, 0)),
                server.storage().loadPlayerPet(Players.uniqueId(server, "switcher")));
    }

    @Test
    void petGivesItsAbilityEarnsKillXpAndIsSavedOnQuit() throws Exception {
        Players.createCharacter(server, "rider");
        // The ticks give the horse's ability time to put a speed effect on its owner.
        server.run("as rider pm pet summon HORSE", "tick 100");
        assertNotNull(server.player("rider").getPotionEffect(PotionEffectType.SPEED));

        // A kill by the owner while the pet is out gives the pet 5 XP.
        String out = server.run("kill " + Entities.spawn(server, "medieval ZOMBIE 3 73 0") + " by rider");
        assertTrue(out.contains("[rider] Your pet gained 5 XP (level 1)."), out);

        String horse = Entities.numberOf(server, "HORSE at ");
        // Killing the horse sends its owner a death message.
        out = server.run("kill " + horse);
        assertTrue(out.contains("[rider] Your pet has died."), out);

        // The pet is summoned again and the player quits, and the stored row still holds the 5 XP
        // from the kill.
        server.run("as rider pm pet summon horse", "quit rider");
        assertEquals(Optional.of(new PlayerPetState("HORSE", "Horse", 1, 5)),
                server.storage().loadPlayerPet(Players.uniqueId(server, "rider")));
        // After joining again the pet is resting, so it is not summoned on join.
        out = server.run("join rider", "tick 25", "as rider pm pet info");
        assertTrue(out.contains("[rider] Level: 1 (XP 5/100)"), out);
        assertTrue(out.contains("[rider] Status: resting"), out);
    }

    /** The damage the console reports for the player's hit on the entity. */
    private static double hit(String name, String entity, double damage) {
        String out = server.run("attack " + name + " " + entity + " " + damage);
        // The (?s) flag lets .* span lines, so the regex takes the one-decimal number after the
        // last " for " at the end of the output; "... for 2.2" gives 2.2. Output ending any other
        // way makes parseDouble throw.
        return Double.parseDouble(out.replaceAll("(?s).* for (\\d+\\.\\d)\\s*$", "$1"));
    }

    @Test
    void wolfStrengthensItsOwnersHitsAndACatBringsAnExtraFish() {
        Players.createCharacter(server, "biter");
        String zombie = Entities.spawn(server, "medieval ZOMBIE 3 73 1");
        // The damage without a pet is the baseline for the comparison.
        double plain = hit("biter", zombie, 2);
        server.run("as biter pm pet summon wolf");
        // The wolf adds 10%, so a plain 2.0 should read 2.2, and the 0.06 margin covers the
        // one-decimal rounding of the printed value.
        assertEquals(plain * 1.1, hit("biter", zombie, 2), 0.06);
        server.run("as biter pm pet dismiss", "kill " + zombie);

        Players.createCharacter(server, "angler");
        // A chance of 1.0 makes the bonus certain, and setting it to null afterwards removes the
        // key so the default applies again.
        server.plugin().getConfig().set("pet.abilities.fishing_bonus_chance", 1.0);
        try {
            assertTrue(server.run("fish angler").contains("[Server] angler caught COD x1"));
            server.run("as angler pm pet summon ocelot");
            // With the ocelot out, the same catch gives two cod.
            assertTrue(server.run("fish angler").contains("[Server] angler caught COD x2"));
        } finally {
            server.plugin().getConfig().set("pet.abilities.fishing_bonus_chance", null);
        }
    }

    @Test
    void mountIsSummonedTamedSaddledAndRiddenThenDespawned() throws Exception {
        Players.createCharacter(server, "jockey");
        String out = server.run("as jockey pm mount");
        // The mount command with no subcommand prints its usage.
        assertTrue(out.contains("[jockey] Usage: /pm mount <summon|despawn>"), out);

        // Summoning twice still leaves one horse, so a second summon adds no extra horse.
        server.run("as jockey pm mount summon", "as jockey pm mount summon");
        List<Entity> horses = entities("jockey", EntityType.HORSE);
        assertEquals(1, horses.size());
        AbstractHorse horse = (AbstractHorse) horses.get(0);
        assertTrue(horse.isTamed());
        // The saddle sits in inventory slot 0 of the horse.
        assertEquals(Material.SADDLE, horse.getInventory().getItem(0).getType());
        assertEquals(List.of(server.player("jockey")), ((StandInEntity) horse).getPassengers());
        UUID id = server.player("jockey").getUniqueId();
        // The summon records HORSE as both unlocked and selected for the player.
        assertEquals(Set.of("HORSE"), server.storage().loadMountUnlockNames().get(id));
        assertEquals("HORSE", server.storage().loadMountSelectedTypes().get(id));

        server.run("as jockey pm mount despawn");
        assertEquals(List.of(), entities("jockey", EntityType.HORSE));

        // The main menu's saddle summons it again; leaving the server takes it away.
        String menu = server.run("as jockey pm");
        server.run("click jockey " + Players.slotOf(menu, "Mounts"));
        assertEquals(1, entities("jockey", EntityType.HORSE).size());
        server.run("quit jockey");
        // The world is checked directly because the player is gone after quitting, so
        // entities(name, ...) cannot find the world.
        assertTrue(server.server().getWorld("medieval").getEntities().stream()
                .noneMatch(e -> e.getType() == EntityType.HORSE && !e.isDead()));
        assertNull(server.player("jockey"));
    }
}
