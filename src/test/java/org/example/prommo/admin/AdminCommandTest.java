/*
 * Exercises the admin commands against one test server that the whole class shares; it is started
 * once and closed after the last test. Each test sends console lines or "as <player>" lines
 * through server.run and checks the chat lines it returns, each prefixed with the sender in
 * brackets. It also checks the saved config and the stored profiles. Each test uses its own player
 * names, so profiles don't clash. Tests that change global XP rates or economy settings set them
 * back afterwards so that other tests see the defaults.
 */
package org.example.prommo.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin command jobs AD3 (inspect), AD4 (set level), AD7 (give), AD12/AD13 (XP rates) and AD15
 * (economy settings), with the checks they rest on. The operator "root" runs them.
 */
class AdminCommandTest {

    @TempDir
    static Path folder;
    static TestServer server;

    /**
     * root only closes the character menu and never creates a character, then is made operator so
     * that the "as root" admin commands pass the admin check.
     */
    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        Players.joinAndCloseCharacterMenu(server, "root");
        server.run("op root");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void inspectShowsACharacterAndAPlayerWithoutOne() {
        Players.createCharacter(server, "knight", "Knight", "Medieval era", "Elf", "Mage");
        // "pma" and "pm admin" are both used in this test, so both prefixes must reach the same
        // inspect command.
        String shown = server.run("as root pma inspect knight");
        assertTrue(shown.contains("[root] Profile of knight\n[root] Level: 1 (XP 0)\n[root] Race: ELF\n[root] Class: MAGE\n"
                + "[root] Profession: "), shown);
        assertTrue(shown.contains("[root] Skill points: "), shown);

        Players.joinAndCloseCharacterMenu(server, "stray");
        String fresh = server.run("as root pm admin inspect stray");
        // A player who has no character is still shown, with level 1, 0 XP and 0 skill points
        // rather than an error.
        assertTrue(fresh.contains("[root] Profile of stray\n[root] Level: 1 (XP 0)\n"), fresh);
        assertTrue(fresh.contains("(level 1)\n[root] Skill points: 0"), fresh);
    }

    @Test
    void setLevelChangesTheMainProfessionAndSkillLevels() {
        Players.createCharacter(server, "squire");
        String set = server.run("as root pma setlevel squire MAIN 7", "as root pm admin setlevel squire profession 4",
                "as root pma setlevel squire strength 3");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; three "Level updated." lines give four pieces.
        assertEquals(3, set.split("\\[root] Level updated\\.", -1).length - 1, set);
        assertTrue(server.run("as squire pm level").contains("[squire] Level: 7"));
        assertTrue(server.run("as root pma inspect squire").contains("(level 4)"));
        // The skill was given in lower case as "strength" but is read back as "STRENGTH".
        assertEquals(3, Players.profileOf(server, "squire").getSkillLevel("STRENGTH"));
    }

    @Test
    void inspectAndSetLevelNeedAnOnlinePlayerAndANumber() {
        // The missing name gives the inspect usage line. "ghost" is not found twice. A missing
        // level and the non-number "seven" each give the setlevel usage line, and root's level
        // stays 1.
        String out = server.run("as root pma inspect", "as root pma inspect ghost", "as root pma setlevel ghost MAIN 3",
                "as root pma setlevel root MAIN", "as root pma setlevel root MAIN seven");
        assertTrue(out.contains("[root] Usage: /pm admin inspect <player>"), out);
        assertEquals(2, out.split("\\[root] Player not found\\.", -1).length - 1, out);
        assertEquals(2, out.split("\\[root] Usage: /pm admin setlevel <player> <MAIN\\|PROFESSION\\|skill> <level>", -1).length - 1, out);
        assertEquals(1, Players.profileOf(server, "root").getLevel());
    }

    @Test
    void giveHandsOutCustomItemsByIdToAdminsOnly() {
        Players.joinAndCloseCharacterMenu(server, "giver");
        server.run("op giver");
        // giver was made operator just above; taker below is not and must be refused.
        String given = server.run("as giver pm give magic_wand", "as giver pm give dwarf_axe");
        assertTrue(given.contains("[giver] You received Magic Wand."), given);
        assertTrue(given.contains("[giver] You received Dwarf Axe."), given);
        String inv = server.run("inv giver");
        assertTrue(inv.contains("BLAZE_ROD x1 \"Magic Wand\""), inv);
        assertTrue(inv.contains("NETHERITE_AXE x1 \"Dwarf Axe\""), inv);

        String wrong = server.run("as giver pm give no_such_item", "as giver pm give");
        assertTrue(wrong.contains("[giver] No item with that id exists."), wrong);
        assertTrue(wrong.contains("[giver] Usage: /pm give <item id>"), wrong);
        Players.joinAndCloseCharacterMenu(server, "taker");
        assertTrue(server.run("as taker pm give magic_wand").contains("[taker] You need admin rights for this."));
        assertFalse(server.run("inv taker").contains("Magic Wand"));
    }

    @Test
    void theGlobalXpRateMultipliesKillXp() {
        Players.createCharacter(server, "hunter");
        // "2,5" uses a decimal comma and is read as 2.5. The zombie kill then gives 50 XP, which
        // is 20 before the rate is applied.
        String set = server.run("as root pma set expevent 2,5");
        double stored = server.savedConfig().getDouble("events.global_exp_rate");
        server.run("kill " + Entities.spawn(server, "medieval ZOMBIE 3 73 3") + " by hunter");
        String level = server.run("as hunter pm level");
        // The rate is set back before any assertion runs, so a failed check can't leave 2.5 in
        // place for other tests.
        server.run("pma set expevent 1");
        assertTrue(set.contains("[root] Global XP rate set to 2.5."), set);
        assertEquals(2.5, stored);
        assertTrue(level.contains("[hunter] XP: 50/1000"), level);
    }

    @Test
    void theProfessionXpRateIsSetAndStored() {
        // The second line has no "as" prefix and runs from the console, so the stored and live
        // rate end at 1.5.
        String set = server.run("as root pma set professionexp 3", "pma set professionexp 1,5");
        double rate = server.plugin().getProfessionManager().getProfessionExpRate();
        double stored = server.savedConfig().getDouble("events.profession_exp_rate");
        server.run("pma set professionexp 1");
        assertTrue(set.contains("[root] Profession XP rate set to 3.0."), set);
        assertTrue(set.contains("[Console] Profession XP rate set to 1.5."), set);
        assertEquals(1.5, rate);
        assertEquals(1.5, stored);
    }

    @Test
    void ratesMustBeNumbersFromZeroToAThousand() {
        // 1001 is above the limit, "lots" is not a number and -1 is below zero, which gives three
        // "Invalid rate" lines. The two missing values give usage lines, and the unknown key
        // "nothing" gives the general /pma usage.
        String out = server.run("pma set expevent 1001", "pma set expevent lots", "pma set expevent",
                "pma set professionexp -1", "pma set professionexp", "pma set nothing 1");
        assertEquals(3, out.split("\\[Console] Invalid rate\\.", -1).length - 1, out);
        assertTrue(out.contains("[Console] Usage: /pma set expevent <rate>"), out);
        assertTrue(out.contains("[Console] Usage: /pma set prof"), out);
        assertTrue(out.contains("[Console] Usage: /pma ["), out);
        assertEquals(1.0, server.plugin().getLevelManager().getGlobalExpRate());
        assertEquals(1.0, server.plugin().getProfessionManager().getProfessionExpRate());
    }

    @Test
    void economySymbolAndDecimalsChangeHowBalancesShow() {
        Players.joinAndCloseCharacterMenu(server, "banker");
        server.run("money add banker 12.5");
        assertTrue(server.run("as banker money").contains("[banker] Your balance: $12.50"));
        String set = server.run("as root pma set economy symbol EUR", "pma set economy decimals 0");
        assertTrue(set.contains("[root] Economy symbol set to EUR."), set);
        assertTrue(set.contains("[Console] Economy decimals set to 0."), set);
        String balance = server.run("as banker money");
        String stored = server.savedConfig().getString("economy.currency_symbol");
        // The settings are set back before the assertions. With 0 decimals the balance of 12.5 is
        // shown rounded to 13.
        server.run("pma set economy symbol $", "pma set economy decimals 2");
        assertTrue(balance.contains("[banker] Your balance: EUR13"), balance);
        assertEquals("EUR", stored);
    }

    @Test
    void economySettingsAreCheckedClampedAndEnabledWaitsForARestart() {
        // "Credits", "maybe" and "two" are rejected as values. The unknown key "colour" and the
        // symbol with no value give the usage line, and the symbol stays "$".
        String out = server.run("pma set economy symbol Credits", "pma set economy enabled maybe",
                "pma set economy decimals two", "pma set economy colour red", "pma set economy symbol");
        assertEquals(3, out.split("\\[Console] Invalid value\\.", -1).length - 1, out);
        assertEquals(2, out.split("\\[Console] Usage: /pma set economy <enabled\\|decimals\\|symbol> <value>", -1).length - 1, out);
        assertEquals("$", server.savedConfig().getString("economy.currency_symbol", "$"));

        // Decimals outside the range are clamped rather than rejected: 9 becomes 6 and -1 becomes
        // 0.
        String clamped = server.run("pma set economy decimals 9", "pma set economy decimals -1");
        assertTrue(clamped.contains("[Console] Economy decimals set to 6."), clamped);
        assertTrue(clamped.contains("[Console] Economy decimals set to 0."), clamped);

        // The enabled flag is stored at once as a boolean, but the reply asks for a restart. The
        // last line of the test restores it and the decimals.
        String off = server.run("pma set economy enabled false");
        assertTrue(off.contains("[Console] Economy enabled set to false.\n[Console] Restart the server for this to take effect."), off);
        assertEquals(false, server.savedConfig().get("economy.enabled"));
        server.run("pma set economy enabled true", "pma set economy decimals 2");
    }
}
