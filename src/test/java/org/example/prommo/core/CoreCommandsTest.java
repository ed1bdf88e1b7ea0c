/*
 * Drives one shared test server through console-style command lines and checks what it prints for
 * the core commands: startup wiring, the main menu, help, tab completion, level info and stats.
 * The server starts once for the whole class in a JUnit temporary folder and is closed after the
 * last test, so every test sees the state the others left. For that reason each test uses its own
 * player names (menu1, help1, tab1 and so on). Checks are substring matches on output lines
 * prefixed with the player's name in brackets, and the whole output is passed as the failure
 * message.
 */
package org.example.prommo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1 startup, C2 main menu, C3 help, C4 tab completion, C10 level info, C11 stats. */
class CoreCommandsTest {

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
    void startupWiresEveryCommandAndOpensStorage() {
        String log = server.log();
        // The startup summary line names the storage backend and whether economy and survival are
        // on, as the bundled config sets them.
        assertTrue(log.contains("Storage: sqlite | Economy: enabled | Survival: enabled"), log);
        // Any exception text in the startup log fails the test, even one that was caught and only
        // logged.
        assertFalse(log.contains("Exception"), log);
        for (String name : List.of("pm", "pma", "d2i", "money", "mmmenu", "mmlevel", "mmstats")) {
            PluginCommand command = server.server().getPluginCommand(name);
            assertNotNull(command, name);
            // A command that is declared but has no executor gives a non-null command with a null
            // executor, so both checks are needed.
            assertNotNull(command.getExecutor(), name);
        }
    }

    @Test
    void mainMenuOpensFromPmUnknownSubAndMmmenuWithAdminButtonOnlyForAdmins() {
        Players.joinAndCloseCharacterMenu(server, "menu1");
        // A bare /pm, an unknown subcommand and /mmmenu must all fall back to the same main menu.
        for (String line : List.of("as menu1 pm", "as menu1 pm nosuchthing", "as menu1 mmmenu")) {
            String menu = server.run(line);
            // The number in brackets is the inventory size, here six rows of nine.
            assertTrue(menu.contains("[menu1] opened \"ProMMO\" (54)"), menu);
            assertTrue(menu.contains("10 TOTEM_OF_UNDYING x1 \"Characters\""), menu);
            // BARRIER marks the admin button, which a non-op must not see.
            assertFalse(menu.contains("BARRIER"), menu);
        }
        // The menu is closed before op, so the next /pm builds a fresh menu with the new
        // permissions.
        server.run("close menu1", "op menu1");
        String admin = server.run("as menu1 pm");
        assertTrue(admin.contains("BARRIER"), admin);
    }

    @Test
    void aClickInTheOwnInventoryBelowTheMainMenuDoesNothing() {
        Players.createCharacter(server, "menu2");
        // Raw slot 81 is the own hotbar slot 0; the starter kit's workbench there is the material of
        // the Workbench button.
        server.run("as menu2 pm");
        String clicked = server.run("click menu2 81");
        // No line tagged with the player means the click ran no menu action, even though the
        // clicked item matches a button's material.
        assertFalse(clicked.contains("[menu2]"), clicked);
    }

    @Test
    void helpListsAdminLinesOnlyForAdmins() {
        Players.joinAndCloseCharacterMenu(server, "help1");
        String help = server.run("as help1 pm help");
        assertTrue(help.contains("[help1] /pm level - your level and XP"), help);
        assertFalse(help.contains("/pm reload"), help);
        server.run("op help1");
        String admin = server.run("as help1 pm help");
        assertTrue(admin.contains("[help1] /pm reload - reload the configuration"), admin);
    }

    @Test
    void tabCompletionOffersSubcommandsPlayersAndHidesAdminOptions() {
        // The 25 ticks let join handling finish before completion is asked.
        server.run("join tab1", "join tab2", "tick 25");
        Player player = server.server().getPlayerExact("tab1");
        assertTrue(tab("pm", player, "gu").contains("guild"));
        assertTrue(tab("pm", player, "guild", "in").contains("invite"));
        assertEquals(List.of("pay"), tab("money", player, "p"));
        // Online player names are filtered by the typed prefix "tab", giving tab1 then tab2.
        assertEquals(List.of("tab1", "tab2"), tab("money", player, "pay", "tab"));
        // An empty last argument means nothing has been typed yet, so all amount suggestions are
        // offered.
        assertEquals(List.of("10", "100", "1000"), tab("pay", player, "tab2", ""));
        assertEquals(List.of("sell", "list"), tab("pm", player, "auction", ""));
        assertEquals(List.of("sell"), tab("pm", player, "auction", "s"));
        // d2i and pma offer nothing to a player without op.
        assertTrue(tab("d2i", player, "").isEmpty());
        assertTrue(tab("pma", player, "").isEmpty());
        server.run("op tab1");
        assertTrue(tab("money", player, "").containsAll(List.of("pay", "set", "add", "take")));
        assertEquals(List.of("set", "setlevel", "shop", "spawn"), tab("pma", player, "s"));
        // /pm pma forwards completion to /pma, so both give the same list.
        assertEquals(tab("pma", player, "s"), tab("pm", player, "pma", "s"));
    }

    /**
     * Calls the command's completer as if the player had typed the label and these arguments; the
     * last argument is the partly typed word.
     */
    private static List<String> tab(String label, Player player, String... args) {
        PluginCommand command = server.server().getPluginCommand(label);
        return command.tabComplete(player, label, args);
    }

    @Test
    void levelInfoShowsLevelAndXpTowardsTheNext() {
        Players.createCharacter(server, "level1");
        String pm = server.run("as level1 pm level");
        assertTrue(pm.contains("[level1] Level: 1"), pm);
        // A fresh level 1 character needs 1000 XP to reach level 2.
        assertTrue(pm.contains("[level1] XP: 0/1000"), pm);
        String shortcut = server.run("as level1 mmlevel");
        assertTrue(shortcut.contains("[level1] XP: 0/1000"), shortcut);
    }

    @Test
    void statsShowHealthStaminaManaHungerAndThirst() {
        Players.createCharacter(server, "stats1", "Stats1", "Medieval era", "Elf", "Mage");
        String stats = server.run("as stats1 mmstats");
        // An elf mage shows 18 maximum health and 150 maximum mana, with mana starting at 100.
        assertTrue(stats.contains("[stats1] Health: 18.0/18.0"), stats);
        assertTrue(stats.contains("[stats1] Stamina: 100.0/100.0"), stats);
        assertTrue(stats.contains("[stats1] Mana: 100.0/150.0"), stats);
        assertTrue(stats.contains("[stats1] Hunger: 100"), stats);
        assertTrue(stats.contains("[stats1] Thirst: 100"), stats);
    }
}
