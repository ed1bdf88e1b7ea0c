/*
 * Drives the admin menu of one test server that all tests in the class share, sending commands
 * through server.run and checking the returned transcript text. The tests cover who may open the
 * menu, what its toggles save, how the stats editor clamps values, what the item catalogue hands
 * out and which clicks are ignored. Buttons are mostly found by title with Players.slotOf on an
 * earlier transcript. Fixed numbers such as 15, 22 and 23 tie a test to the current layout.
 */
package org.example.prommo.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin menu jobs AD1 (opening it), AD2 (survival / invasion toggles), A14 (boss spawn), AD5 (stats editor rules),
 * AD6 (item catalogue) and AD9 (world-gen settings). Each test has its own admin.
 */
class AdminMenuTest {

    /**
     * JUnit fills this static folder once for the class, and the server keeps its data there for
     * the whole run.
     */
    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        // Because the server starts once, every test sees the players and settings that earlier
        // tests left behind.
        server = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Joins {@code name} as an operator with a character (without one the character menu keeps coming back). */
    private static void admin(String name) {
        Players.createOperatorWithCharacter(server, name);
    }

    @Test
    void adminsOpenTheAdminMenuFromEveryEntryAndOthersAreRefused() {
        admin("opa");
        // Three command spellings must all reach the same 54-slot menu, and each is closed again
        // so the next one opens fresh.
        for (String entry : List.of("as opa pm admin gui", "as opa pma gui", "as opa pm pma")) {
            String menu = server.run(entry, "close opa");
            assertTrue(menu.contains("[opa] opened \"Admin\" (54)"), entry + ":\n" + menu);
        }
        String main = server.run("as opa pm");
        // The fourth way in is the Admin button of the player's main menu, located by its title in
        // the transcript of opening that menu.
        String menu = server.run("click opa " + Players.slotOf(main, "Admin"), "close opa");
        assertTrue(menu.contains("[opa] opened \"Admin\" (54)"), menu);

        Players.joinAndCloseCharacterMenu(server, "mod");
        // A player who is not an operator but holds only the prommo.admin permission also gets in.
        server.run("perm mod prommo.admin");
        assertTrue(server.run("as mod pma", "close mod").contains("[mod] opened \"Admin\" (54)"));

        Players.joinAndCloseCharacterMenu(server, "pleb");
        String refused = server.run("as pleb pma", "as pleb pm admin gui", "as pleb pm pma set expevent 7");
        // Splitting with limit -1 and subtracting one counts occurrences. Three refusals give four
        // pieces, so 3 proves that each of the three commands was refused, the set command
        // included.
        assertEquals(3, refused.split("\\[pleb] You need admin rights for this\\.", -1).length - 1, refused);
        assertFalse(refused.contains("opened \"Admin\""), refused);
        // The refused set expevent 7 must leave the global experience rate at 1.0.
        assertEquals(1.0, server.plugin().getLevelManager().getGlobalExpRate());
    }

    @Test
    void survivalAndInvasionTogglesAreSavedAndInvasionOffStopsAdminInvasions() {
        admin("tog");
        String menu = server.run("as tog pma");
        // The first menu transcript is reused for later clicks, which works only while a toggle
        // leaves every button in its slot.
        String off = server.run("click tog " + Players.slotOf(menu, "Survival mode"));
        assertTrue(off.contains("[tog] Survival mode: disabled"), off);
        // The button is redrawn in place, so slot 10 now shows rotten flesh for the disabled
        // state.
        assertTrue(off.contains("10 ROTTEN_FLESH x1 \"Survival mode\""), off);
        off = server.run("click tog " + Players.slotOf(menu, "Zombie invasions"), "close tog");
        assertTrue(off.contains("[tog] Zombie invasions: disabled"), off);
        // savedConfig reads the stored config, so these checks prove the toggles were written out
        // and not only changed in memory.
        assertEquals(false, server.savedConfig().get("survival.enabled"));
        assertEquals(false, server.savedConfig().get("invasion.enabled"));

        // With invasions off, a console request for an admin invasion in world is refused instead
        // of started.
        String refused = server.run("pma set invasion world 2");
        assertTrue(refused.contains("[Console] Zombie invasions are disabled."), refused);

        // Clicking both buttons again flips them back to enabled, and the saved values follow.
        menu = server.run("as tog pma");
        server.run("click tog " + Players.slotOf(menu, "Survival mode"));
        String on = server.run("click tog " + Players.slotOf(menu, "Zombie invasions"), "close tog");
        assertTrue(on.contains("[tog] Zombie invasions: enabled"), on);
        assertTrue(on.contains("11 ZOMBIE_HEAD x1 \"Zombie invasions\""), on);
        assertEquals(true, server.savedConfig().get("survival.enabled"));
        assertEquals(true, server.savedConfig().get("invasion.enabled"));
    }

    @Test
    void theStatsEditorKeepsLevelsAtOneAndSkillPointsAtZero() {
        admin("edi");
        Players.createCharacter(server, "novice");
        // Slot 22 opens the player list, where the new character is then found by name.
        String list = server.run("as edi pma", "click edi 22");
        String editor = server.run("click edi " + Players.slotOf(list, "novice"));
        assertTrue(editor.contains("[edi] opened \"Edit novice\""), editor);
        // Worked case from a fresh character at level 1, with 0 skill points and profession level
        // 1. Each -1 hits its floor and changes nothing, then the two +1 clicks give level 3.
        for (String button : List.of("Level -1", "Skill points -1", "Profession level -1", "Level +1", "Level +1")) {
            server.run("click edi " + Players.slotOf(editor, button));
        }
        server.run("close edi");
        PlayerProfile profile = Players.profileOf(server, "novice");
        assertEquals(3, profile.getLevel());
        assertEquals(0, profile.getSkillPoints());
        assertEquals(1, profile.getProfessionLevel());
    }

    @Test
    void theItemCatalogueGivesCopiesOfItsItems() {
        admin("cat");
        String catalogue = server.run("as cat pma", "click cat 23");
        assertTrue(catalogue.contains("[cat] opened \"Custom items\""), catalogue);
        // Clicking the potion twice must give two separate copies, so the catalogue keeps its
        // items.
        server.run("click cat " + Players.slotOf(catalogue, "Magic Wand"),
                "click cat " + Players.slotOf(catalogue, "Mana Potion"),
                "click cat " + Players.slotOf(catalogue, "Mana Potion"));
        String inv = server.run("close cat", "inv cat");
        assertTrue(inv.contains("BLAZE_ROD x1 \"Magic Wand\""), inv);
        assertEquals(2, inv.split("POTION x1 \"Mana Potion\"", -1).length - 1, inv);
        // The wand's inventory slot is read from the inv transcript, and the custom item manager
        // must still know the copy by its id.
        ItemStack wand = server.server().getPlayerExact("cat").getInventory().getItem(Players.slotOf(inv, "Magic Wand"));
        assertEquals("magic_wand", server.plugin().getCustomItemManager().getCustomId(wand));
    }

    @Test
    void clicksInTheOwnInventoryBelowTheAdminMenuAndTheCatalogueDoNothing() {
        admin("own");
        // Own slot 10 (raw slot 55 below a 54-slot menu) holds the starter kit's travel rations.
        String clicked = server.run("as own pma", "click own 55");
        assertFalse(clicked.contains("[own] Survival mode"), clicked);
        // Slot 23 opens the catalogue, where the same raw click 55 must not take the rations
        // either. The inventory check shows all four still in slot 10.
        server.run("click own 23", "click own 55");
        assertTrue(server.run("close own", "inv own").contains("10 COOKED_BEEF x4"));
        // A skull and a head land in own slots 15 and 16: raw 33 below "Spawn a boss", raw 61 below "Players".
        server.run("give own WITHER_SKELETON_SKULL", "give own PLAYER_HEAD");
        String boss = server.run("as own pma", "click own 24", "click own 33", "close own");
        // Clicking the skull in the player's own inventory below the boss menu must cause neither
        // a logged error nor a boss spawn.
        assertFalse(boss.contains("SEVERE") || boss.contains("spawned"), boss);
        String players = server.run("as own pma", "click own 22", "click own 61", "close own");
        // Likewise, clicking the head below the player list must neither log an error nor open a
        // stats editor.
        assertFalse(players.contains("SEVERE") || players.contains("opened \"Edit"), players);
    }

    @Test
    void theWorldGenMenuShowsTerrainValues() {
        admin("gen");
        String menu = server.run("as gen pma", "click gen 15");
        assertTrue(menu.contains("[gen] opened \"World generator\""), menu);
        // The Terrain values button lists the generator settings in its lore in this order, read
        // from the menu that is still open.
        assertEquals(List.of("base_height: 72", "height_variation: 10", "height_noise_scale: 125.0", "water_level: 62"),
                Players.loreOfOpenSlot(server, "gen", Players.slotOf(menu, "Terrain values")));
        server.run("close gen");
    }
}
