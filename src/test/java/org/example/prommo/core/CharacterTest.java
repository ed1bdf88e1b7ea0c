/*
 * Runs the character flow end to end on one shared test server. A player joins, gets the character
 * menu, types a name into chat, picks era, race and class in menus, and then loads, switches and
 * deletes characters. The tests check chat output, inventories and rows of prommo_characters.
 * Menus are driven by slot clicks, so the slot numbers follow the layouts the menus print. Each
 * test uses its own player names; tests that need a finished character call
 * Players.createCharacter, and the others click through the menus themselves.
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C6 character select / load, C7 creation, C8 deletion, C9 era / race / class wizard. */
class CharacterTest {

    @TempDir
    static Path folder;
    /**
     * Shared by every test, so stored characters from one test stay in the database.
     */
    static TestServer server;

    @BeforeAll
    static void start() {
        // Starts the server once, before any test.
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        // Closes the server after the last test.
        server.close();
    }

    @Test
    void chatNameCreatesTheCharacterRowAndOpensTheEraMenu() throws Exception {
        // tick 25 gives the character menu time to open after join; clicking slot 2 starts a
        // character there, and the next chat line becomes its name.
        server.run("join create1", "tick 25", "click create1 2");
        String out = server.run("chat create1 Rowan_2");
        assertTrue(out.contains("[create1] Character Rowan_2 created. Now choose your era."), out);
        assertTrue(out.contains("[create1] opened \"Choose your era\""), out);
        // The typed name is taken by the creation step and not broadcast.
        assertFalse(out.contains("<create1> Rowan_2"), "the typed name is not broadcast: " + out);
        // The row exists before the wizard ends: slot 2, initialized 0 and era MEDIEVAL.
        assertEquals(List.of("2|0|MEDIEVAL"), server.storedRows(
                "SELECT slot_index, initialized, era FROM prommo_characters WHERE name = ?", "Rowan_2"));
    }

    @Test
    void nameInputRejectsBadAndTakenNamesAndCancels() {
        Players.createCharacter(server, "taken1", "Taken_Name", "Medieval era", "Human", "Warrior");
        server.run("join name1", "tick 25", "click name1 0");
        // "ab" is shorter than the 3-character minimum.
        String shortName = server.run("chat name1 ab");
        assertTrue(shortName.contains("[name1] Names must be 3 to 16 letters, digits or underscores."), shortName);
        // "-" and "!" are not letters, digits or underscores.
        String badChars = server.run("chat name1 bad-name!");
        assertTrue(badChars.contains("[name1] Names must be 3 to 16"), badChars);
        // Taken_Name already exists; the lowercase "taken_name" is refused as well, so the check
        // ignores case.
        String taken = server.run("chat name1 taken_name");
        assertTrue(taken.contains("[name1] That name is already taken."), taken);
        // "cancel" ends name input and reopens the character list.
        String cancelled = server.run("chat name1 cancel");
        assertTrue(cancelled.contains("[name1] Character creation cancelled."), cancelled);
        assertTrue(cancelled.contains("[name1] opened \"Your characters\""), cancelled);
        String chatAgain = server.run("chat name1 hello there");
        assertTrue(chatAgain.contains("[name1] <name1> hello there"), "chat is normal again: " + chatAgain);
    }

    @Test
    void wizardStoresEraRaceClassAndGivesTheStarterKit() throws Exception {
        String out = Players.createCharacter(server, "wiz1", "Brava", "Modern era", "Cyborg", "Medic");
        // After Modern era the race menu holds only Human and Cyborg; the newline right after
        // Cyborg ends the item list.
        assertTrue(out.contains("opened \"Choose your race\" (54): 0 PLAYER_HEAD x1 \"Human\"; 1 COMPARATOR x1 \"Cyborg\"\n"),
                "the modern era offers only its races: " + out);
        assertTrue(out.contains("[wiz1] Race chosen: Cyborg"), out);
        assertTrue(out.contains("[wiz1] Class chosen: Medic"), out);
        assertTrue(out.contains("[wiz1] Era chosen: Modern"), out);
        assertTrue(out.contains("[wiz1] teleported to modern"), out);
        String inv = server.run("inv wiz1");
        assertTrue(inv.contains("CRAFTING_TABLE x1 \"ProMMO Workbench\""), inv);
        assertTrue(inv.contains("COOKED_BEEF x4 \"Travel Ration\""), inv);
        assertTrue(inv.contains("LEATHER_CHESTPLATE x1"), inv);
        // Stored in upper case, with initialized set to 1 once the wizard is done.
        assertEquals(List.of("CYBORG|MEDIC|MODERN|1"),
                server.storedRows("SELECT race, class, era, initialized FROM prommo_characters WHERE name = ?", "Brava"));
    }

    @Test
    void eachCharacterKeepsItsOwnInventoryAcrossSwitchesAndRejoins() {
        Players.createCharacter(server, "switch1", "First_One", "Medieval era", "Human", "Warrior");
        // First_One gets 7 diamonds; then slot 10 of the main menu and slot 1 of the list start
        // Second_One, whose wizard the clicks after the name finish.
        server.run("give switch1 DIAMOND 7", "as switch1 pm", "click switch1 10", "click switch1 1",
                "chat switch1 Second_One", "click switch1 11", "click switch1 1", "click switch1 1");
        String second = server.run("inv switch1");
        // The new character has none of the diamonds, only its own starter sword.
        assertFalse(second.contains("DIAMOND"), second);
        assertTrue(second.contains("WOODEN_SWORD"), second);

        server.run("quit switch1");
        String menu = server.run("join switch1", "tick 25");
        // After a rejoin both characters are listed, in slot order.
        assertTrue(menu.contains("0 PLAYER_HEAD x1 \"First_One\"; 1 PLAYER_HEAD x1 \"Second_One\""), menu);
        String loaded = server.run("click switch1 0");
        assertTrue(loaded.contains("[switch1] Character loaded."), loaded);
        // Loading First_One brings back its 7 diamonds.
        assertTrue(server.run("inv switch1").contains("DIAMOND x7"));
    }

    @Test
    void menuAtJoinOpensAfterTheEraTeleportAndLoads() {
        Players.createCharacter(server, "back1");
        // The player quits from outside the medieval location, so the teleport on join is a real
        // move.
        server.run("tp back1 world 0 64 0", "quit back1");
        String joined = server.run("join back1", "tick 25");
        assertTrue(joined.contains("[back1] teleported to medieval"), joined);
        // The teleport does not close the character menu, so slot 0 loads at once.
        assertFalse(joined.contains("[back1] closed \"Your characters\""), joined);
        assertTrue(server.run("click back1 0").contains("[back1] Character loaded."));
    }

    @Test
    void closingTheMenuWithoutACharacterReopensItOnce() {
        server.run("join none1", "tick 25");
        // Closing with no character loaded reopens the menu within two ticks.
        String closed = server.run("close none1", "tick 2");
        assertTrue(closed.contains("[none1] opened \"Your characters\""), closed);
        String other = server.run("as none1 pm", "tick 10");
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the matches:
        // one opening gives two pieces and a count of 1.
        assertEquals(1, other.split("\\[none1] opened \"Your characters\"", -1).length - 1, other);
    }

    @Test
    void deleteAsksForConfirmationAndRefusesTheActiveAndTheLastCharacter() throws Exception {
        Players.createCharacter(server, "del1", "Keeper", "Medieval era", "Human", "Warrior");
        // Adds Doomed in slot 1, finishes its wizard, then reopens the character list from the
        // main menu.
        server.run("as del1 pm", "click del1 10", "click del1 1", "chat del1 Doomed",
                "click del1 11", "click del1 0", "click del1 0", "as del1 pm", "click del1 10");
        // Doomed (slot 1) is active: it cannot be deleted.
        String confirm = server.run("click del1 1 right");
        // A right click opens the confirmation, with delete in slot 11 and keep in slot 15.
        assertTrue(confirm.contains("[del1] opened \"Delete character?\" (27): 11 RED_WOOL x1 \"Delete character\"; "
                + "15 LIME_WOOL x1 \"Keep character\""), confirm);
        String active = server.run("click del1 11");
        assertTrue(active.contains("[del1] You cannot delete the character you are playing."), active);
        // Keep returns to the list; the confirmed delete of the inactive one removes it.
        server.run("click del1 0 right");
        String kept = server.run("click del1 15");
        assertTrue(kept.contains("0 PLAYER_HEAD x1 \"Keeper\""), kept);
        server.run("click del1 0 right");
        // Keeper is not active, so it is deleted; the list now has the new-character entry in slot
        // 0 and Doomed in slot 1.
        String deleted = server.run("click del1 11");
        assertTrue(deleted.contains("[del1] Character deleted."), deleted);
        assertTrue(deleted.contains("0 LIME_WOOL x1 \"New character\"; 1 PLAYER_HEAD x1 \"Doomed\""), deleted);
        assertTrue(server.storedRows("SELECT name FROM prommo_characters WHERE name = ?", "Keeper").isEmpty());
        // Doomed is now the last one.
        server.run("click del1 1 right");
        String last = server.run("click del1 11");
        // Doomed is both active and the last character; this refusal is about it being the last.
        assertTrue(last.contains("[del1] You cannot delete your last character."), last);
    }

    @Test
    void shiftRightClickTwiceDeletesAndTheBypassDeletesAtOnce() throws Exception {
        Players.createCharacter(server, "quick1", "Quick_A", "Medieval era", "Human", "Warrior");
        server.run("as quick1 pm", "click quick1 10", "click quick1 1", "chat quick1 Quick_B",
                "click quick1 11", "click quick1 0", "click quick1 0", "as quick1 pm", "click quick1 10");
        // The first shift-right-click only arms deletion, and the row stays.
        String first = server.run("click quick1 0 shiftright");
        assertTrue(first.contains("[quick1] Shift-right-click the same character again within 6 seconds"), first);
        assertEquals(1, server.storedRows("SELECT name FROM prommo_characters WHERE name = ?", "Quick_A").size());
        // A second shift-right-click on the same character within the window deletes it.
        String second = server.run("click quick1 0 shiftright");
        assertTrue(second.contains("[quick1] Character deleted."), second);
        assertTrue(server.storedRows("SELECT name FROM prommo_characters WHERE name = ?", "Quick_A").isEmpty());

        // With the bypass even the active, last character goes at once.
        server.run("perm quick1 prommo.admin.character.delete.bypass");
        // After Quick_A is gone, Quick_B sits in slot 1, behind the new-character entry in slot 0.
        String bypass = server.run("click quick1 1 shiftright");
        assertTrue(bypass.contains("[quick1] Character deleted."), bypass);
        assertTrue(server.storedRows("SELECT name FROM prommo_characters WHERE name = ?", "Quick_B").isEmpty());
    }
}
