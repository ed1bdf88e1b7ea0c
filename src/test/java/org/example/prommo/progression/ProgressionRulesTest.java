/*
 * Checks the rules the progression features rest on, all against one TestServer started once in a
 * temporary folder: where profession XP comes from, levelling and the skill points it pays,
 * spending points in menus, profession-level and era gates on items, chain breaking, spells,
 * talents, workbench crafting, gem sockets, quest counting and water-bottle stacking. Each test
 * drives the server through console verbs with server.run, matches the printed output, and checks
 * stored state through Players.profileOf or the Bukkit world. ProgressionMoves wraps the repeated
 * inventory clicks and admin-menu walks. Because the server is shared, each test creates its own
 * uniquely named characters and mostly works at its own coordinates.
 */
package org.example.prommo.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the progression jobs rest on, related cases grouped. */
class ProgressionRulesTest {

    @TempDir
    static Path folder;
    /**
     * Shared by every test in the class: started once in start and closed once in stop.
     */
    static TestServer server;
    static ProgressionMoves moves;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        // Built after the server exists, because the helper keeps this server for all of its
        // console calls.
        moves = new ProgressionMoves(server);
    }

    @AfterAll
    static void stop() {
        // Tests must not close the server themselves, or every later test in the class would lose
        // it.
        server.close();
    }

    @Test
    void eachProfessionEarnsOnlyFromItsOwnActivity() {
        Players.createCharacter(server, "build2");
        Players.chooseProfession(server, "build2", "Builder");
        // Two placements, so the per-placement amount described below is counted twice, giving 8.
        server.run("place build2 70 73 70 STONE", "place build2 70 74 70 DIRT");
        // Each placement: BUILD_SPEED 2 (also profession XP) + 2.
        assertEquals(8, Players.profileOf(server, "build2").getProfessionXP());

        Players.createCharacter(server, "hunt2");
        Players.chooseProfession(server, "hunt2", "Hunter");
        // Entities.spawn returns the id that kill takes; the "by" part credits the kill to the
        // player, and a later test shows that without it nobody is credited.
        server.run("kill " + Entities.spawn(server, "medieval SPIDER 72 73 70") + " by hunt2");
        // MOB_KILLER 5 + STRENGTH 1 (each also profession XP) + 5.
        assertEquals(11, Players.profileOf(server, "hunt2").getProfessionXP());

        Players.createCharacter(server, "smith2");
        Players.chooseProfession(server, "smith2", "Blacksmith");
        // A single crafted iron sword is enough to give the blacksmith 15 profession XP.
        server.run("craft smith2 IRON_SWORD");
        assertEquals(15, Players.profileOf(server, "smith2").getProfessionXP());

        // The blocks are set from the console rather than placed by a player, so only the breaks
        // below can earn anything.
        server.run("setblock medieval 74 72 70 DIRT", "setblock medieval 75 72 70 IRON_ORE");
        // Each player breaks the block outside their own trade: the blacksmith digs dirt and the
        // hunter mines ore, and the unchanged totals show that neither earned anything.
        server.run("break smith2 74 72 70", "break hunt2 75 72 70");
        assertEquals(15, Players.profileOf(server, "smith2").getProfessionXP(), "a blacksmith earns nothing from digging");
        assertEquals(11, Players.profileOf(server, "hunt2").getProfessionXP(), "a hunter earns nothing from ore");

        Players.createCharacter(server, "none2");
        // A character who has chosen no profession mines ore and crafts, which yields neither
        // profession XP nor DOUBLE_DROP skill XP.
        server.run("setblock medieval 76 72 70 IRON_ORE", "break none2 76 72 70", "craft none2 IRON_SWORD");
        assertEquals(0, Players.profileOf(server, "none2").getProfessionXP(), "no profession, no profession XP");
        assertEquals(0, Players.profileOf(server, "none2").getSkillXP("DOUBLE_DROP"));
    }

    @Test
    void fishingLevelsTheProfessionAndTheSkillAndEachLevelPaysASkillPoint() {
        Players.createCharacter(server, "fish2");
        Players.chooseProfession(server, "fish2", "Fisherman");
        // out keeps only the last catch's output, where the profession level-up must appear; all
        // gathers every output for messages that can come earlier.
        String out = "";
        StringBuilder all = new StringBuilder();
        // Each catch brings 25 profession XP, so after 19 catches there are 475 and the 20th
        // reaches exactly 500, which is why the level-up is looked for in the last output only.
        for (int i = 0; i < 20; i++) {
            out = server.run("fish fish2");
            all.append(out);
        }
        assertTrue(out.contains("[fish2] Your profession reached level 2!"), out);
        assertTrue(all.toString().contains("[fish2] Fishing Luck reached level 1!"), all.toString());
        assertTrue(all.toString().contains("[fish2] Quest completed: Master Angler"), all.toString());
        PlayerProfile profile = Players.profileOf(server, "fish2");
        // 20 catches of FISH_LUCK 10 (also profession XP) + 15 = 500, the XP level 1 needs.
        assertEquals(2, profile.getProfessionLevel());
        // XP reads 0 after the level-up, so the 500 was used up with nothing carried over.
        assertEquals(0, profile.getProfessionXP());
        assertEquals(1, profile.getSkillLevel("FISH_LUCK"));
        assertEquals(2, profile.getSkillPoints(), "one point per profession level, one per skill level");
        // All 20 catches end up in the inventory as one stack.
        assertTrue(server.run("inv fish2").contains("COD x20"), "the catches were picked up");
    }

    @Test
    void aProfessionAtTheMaxLevelCollectsNoXpAndLevelsNoFurther() {
        // Operator rights are needed for the admin setlevel command and for the pma rate setting.
        Players.createOperatorWithCharacter(server, "fish3");
        Players.chooseProfession(server, "fish3", "Fisherman");
        // 50 is the default max level; level 50 would need 50 * 500 XP, which one catch at rate 1000 brings.
        server.run("as fish3 pm admin setlevel fish3 PROFESSION 50", "pma set professionexp 1000");
        // Fishing once at level 50 with the raised rate brings more than enough XP for another
        // level.
        String out = server.run("fish fish3");
        // The rate is reset before the assertions, so even a failing assertion leaves the shared
        // server at rate 1 for later tests.
        server.run("pma set professionexp 1");
        assertFalse(out.contains("Your profession reached level"), out);
        assertEquals(50, Players.profileOf(server, "fish3").getProfessionLevel());
        // At the max level the catch's XP is not stored at all, not merely held below the
        // threshold.
        assertEquals(0, Players.profileOf(server, "fish3").getProfessionXP());
    }

    @Test
    void skillPointsAreSpentOnlyWhenThereAreEnough() {
        Players.createCharacter(server, "skill2");
        String main = server.run("as skill2 pm");
        // Menu slots are looked up by button name in the printed listing, not hard-coded.
        String skills = server.run("click skill2 " + Players.slotOf(main, "Skills"));
        // A new character cannot pay for a Strength upgrade.
        String refused = server.run("click skill2 " + Players.slotOf(skills, "Strength"));
        assertTrue(refused.contains("[skill2] You do not have enough skill points."), refused);
        // The refusal leaves the menu as it is, so the output contains no "opened" line.
        assertFalse(refused.contains("opened"), "the menu is not redrawn");
        // grantSkillPoints closes the admin editor at the end, so the main menu and the skills
        // menu have to be opened again.
        moves.grantSkillPoints("skill2", 3);
        main = server.run("as skill2 pm");
        skills = server.run("click skill2 " + Players.slotOf(main, "Skills"));
        String first = server.run("click skill2 " + Players.slotOf(skills, "Strength"));
        assertTrue(first.contains("[skill2] Strength upgraded to level 1."), first);
        // The second click reuses the slot from the listing read before the upgrade, so Strength
        // is expected to keep its slot when the menu is redrawn.
        String second = server.run("click skill2 " + Players.slotOf(skills, "Strength"));
        assertTrue(second.contains("[skill2] You do not have enough skill points."), second);
        assertEquals(1, Players.profileOf(server, "skill2").getSkillLevel("STRENGTH"));
        // From 3 points, 1 is left after the first upgrade, so level 1 cost 2, while the refused
        // second click shows that level 2 costs more than the 1 left.
        assertEquals(1, Players.profileOf(server, "skill2").getSkillPoints());
    }

    @Test
    void equipmentRequirementsFollowTheProfessionLevelAndCustomSets() {
        Players.createCharacter(server, "req2");
        // Operator rights are needed for pm give.
        server.run("op req2", "as req2 pm give copper_sword");
        // The sword's inventory index comes from the listing by display name; toHotbar swaps it
        // into hotbar slot 0 and holds it there.
        moves.toHotbar("req2", Players.slotOf(server.run("inv req2"), "Copper Sword"));
        // Using the held sword on a block is where the level requirement is checked; a new
        // character is below level 10.
        String low = server.run("use req2 0 72 0");
        assertTrue(low.contains("[req2] You need profession level 10 to use Copper Sword."), low);

        // Nine +1 clicks reach level 10, so a new character starts at profession level 1.
        moves.clickInOwnStatsEditor("req2", "Profession level +1", 9);
        assertEquals(10, Players.profileOf(server, "req2").getProfessionLevel());
        String copper = server.run("use req2 0 72 0");
        assertFalse(copper.contains("You need profession level"),
                "a copper_ item needs level 10 although its material, IRON_SWORD, needs 15: " + copper);
    }

    @Test
    void timberAndVeinMinerNeedSneakingAndFeedD2i() {
        Players.createCharacter(server, "chain2");
        // Two logs stacked on top of each other and two ores side by side, so each first break can
        // show whether its neighbour goes with it.
        server.run("setblock medieval 80 73 80 SPRUCE_LOG", "setblock medieval 80 74 80 SPRUCE_LOG",
                "setblock medieval 82 60 80 IRON_ORE", "setblock medieval 82 60 81 IRON_ORE");
        // Without sneaking, only the block that was hit should break, which the two neighbour
        // checks confirm.
        server.run("break chain2 80 73 80", "break chain2 82 60 80");
        assertEquals(Material.SPRUCE_LOG, moves.block("80 74 80"), "no timber without sneaking");
        assertEquals(Material.IRON_ORE, moves.block("82 60 81"), "no vein without sneaking");

        // d2i and sneaking are both switched on before the breaks, so both apply to them.
        server.run("as chain2 d2i", "sneak chain2");
        // The lower log is set again and a third is added at 75; the log at 74 still stands, so
        // the trunk covers 73 to 75.
        server.run("setblock medieval 80 73 80 SPRUCE_LOG", "setblock medieval 80 75 80 SPRUCE_LOG");
        // The ore at 80 was broken in the first round, so the remaining ore at 81 is the one
        // broken now.
        server.run("break chain2 80 73 80", "break chain2 82 60 81");
        // The topmost log being gone shows the whole trunk was felled from the bottom block.
        assertEquals(Material.AIR, moves.block("80 75 80"));
        String items = server.run("entities medieval");
        // Dropped items are listed at the block centre (block coordinates plus 0.5), so no item
        // entity at the top log's centre means it was not dropped into the world.
        assertFalse(items.contains("at medieval 80.5 75.5 80.5"), "felled logs went into the inventory: " + items);
        assertTrue(server.run("inv chain2").contains("SPRUCE_LOG"), "felled logs went into the inventory");
    }

    @Test
    void d2iNeedsItsPermissionAndIsPerPlayer() {
        Players.createCharacters(server, "d2i2", "d2i3");
        // Only the second player loses the permission; the first keeps it.
        server.run("perm d2i3 prommo.autopickup false");
        String denied = server.run("as d2i3 d2i");
        assertTrue(denied.contains("[d2i3] You do not have permission to do that."), denied);
        server.run("as d2i2 d2i");
        // The second player, whose d2i was refused, breaks the ore, so the first player's setting
        // must not apply to this break.
        server.run("setblock medieval 90 72 90 COAL_ORE", "break d2i3 90 72 90");
        // The ore's drop lies as an item entity at the block centre.
        assertTrue(server.run("entities medieval").contains("ITEM at medieval 90.5 72.5 90.5"),
                "the other player's drop falls to the ground");
    }

    @Test
    void spellsNeedTheWandEnoughManaAndTheMedievalEra() {
        Players.createCharacter(server, "mana2");
        // The magic_book_2 item is listed in the inventory as "Mending Light".
        server.run("op mana2", "as mana2 pm give magic_book_2");
        moves.toHotbar("mana2", Players.slotOf(server.run("inv mana2"), "Mending Light"));
        // Casting with the book held but no wand in the off hand is refused.
        String noWand = server.run("use mana2");
        assertTrue(noWand.contains("[mana2] Hold a magic wand to cast spells."), noWand);
        server.run("as mana2 pm give magic_wand");
        // The wand's index comes from a fresh listing, taken after the give that added it.
        moves.toOffHand("mana2", Players.slotOf(server.run("inv mana2"), "Magic Wand"));
        // Mana is set directly on the profile; 10 is below what this spell costs, as the refusal
        // shows.
        Players.profileOf(server, "mana2").setMana(10.0);
        String noMana = server.run("use mana2");
        assertTrue(noMana.contains("[mana2] Not enough mana."), noMana);
        // The check only requires at least 10, so it fails only if mana was deducted.
        assertTrue(Players.profileOf(server, "mana2").getMana() >= 10.0, "a failed cast costs nothing");

        // A modern-era character, made with the full form of createCharacter.
        Players.createCharacter(server, "tech2", "Techie", "Modern era", "Human", "Soldier");
        String menu = server.run("as tech2 pm magic");
        // The modern magic menu offers only the Medkit and the Scanner.
        assertTrue(menu.contains("opened \"Magic\" (54): 10 RED_DYE x1 \"Medkit\"; 12 COMPASS x1 \"Scanner\""), menu);
        assertFalse(menu.contains("BOOK"), "no spell books in the modern era");
        // The menu is closed first so the later clicks reach the player's own inventory window,
        // whose raw slots ProgressionMoves computes.
        server.run("close tech2", "op tech2", "as tech2 pm give magic_wand", "as tech2 pm give magic_book_2");
        // One listing serves both moves, because moving the wand into the off hand leaves the
        // book's index unchanged.
        String inv = server.run("inv tech2");
        moves.toOffHand("tech2", Players.slotOf(inv, "Magic Wand"));
        moves.toHotbar("tech2", Players.slotOf(inv, "Mending Light"));
        String blocked = server.run("use tech2");
        assertTrue(blocked.contains("[tech2] This item does not belong to your era."), blocked);
    }

    @Test
    void aTalentCostsFivePointsOnce() {
        Players.createCharacter(server, "talent2");
        String menu = server.run("as talent2 pm talent");
        // A new character is refused the talent.
        String poor = server.run("click talent2 " + Players.slotOf(menu, "Wind Runner"));
        assertTrue(poor.contains("[talent2] You do not have enough skill points."), poor);
        // 7 points are granted, enough for one talent with 2 to spare.
        moves.grantSkillPoints("talent2", 7);
        menu = server.run("as talent2 pm talent");
        server.run("click talent2 " + Players.slotOf(menu, "Wind Runner"));
        // The second click reuses the earlier menu slot; the talent is already owned, so it is not
        // unlocked again.
        String again = server.run("click talent2 " + Players.slotOf(menu, "Wind Runner"));
        assertFalse(again.contains("Talent unlocked"), again);
        // 7 minus 5 leaves 2, so the talent was charged exactly once.
        assertEquals(2, Players.profileOf(server, "talent2").getSkillPoints());
    }

    @Test
    void workbenchCraftingChecksMaterialsSpaceAndEra() {
        Players.createCharacter(server, "craft2");
        // Only a diamond, with no sticks, so the Magic Wand recipe fails on its stick requirement.
        server.run("give craft2 DIAMOND 1");
        String main = server.run("as craft2 pm");
        String bench = server.run("click craft2 " + Players.slotOf(main, "ProMMO Workbench"));
        String missing = server.run("click craft2 " + Players.slotOf(bench, "Magic Wand"));
        assertTrue(missing.contains("[craft2] You need 2 x STICK."), missing);
        // The diamond is still there, so a failed craft takes no ingredients.
        assertTrue(server.run("inv craft2").contains("DIAMOND x1"), "nothing was taken");

        // 19 full stacks of 64, 1216 stone in all, together with the items already held leave no
        // free slot, as the refusal below shows.
        server.run("close craft2", "give craft2 STICK 2", "give craft2 STONE " + (64 * 19));
        main = server.run("as craft2 pm");
        bench = server.run("click craft2 " + Players.slotOf(main, "ProMMO Workbench"));
        String full = server.run("click craft2 " + Players.slotOf(bench, "Magic Wand"));
        assertTrue(full.contains("[craft2] Your inventory is full."), full);
        // The space check comes before anything is taken, so the diamond is kept here as well.
        assertTrue(server.run("inv craft2").contains("DIAMOND x1"), "nothing was taken");

        // A modern-era character opens the same workbench.
        Players.createCharacter(server, "craft3", "Crafter", "Modern era", "Human", "Soldier");
        main = server.run("as craft3 pm");
        bench = server.run("click craft3 " + Players.slotOf(main, "ProMMO Workbench"));
        assertTrue(bench.contains("opened \"ProMMO Workbench\""), bench);
        // The bench opens, but the medieval recipe is filtered out of it.
        assertFalse(bench.contains("Magic Wand"), "medieval recipes are not offered in the modern era");
    }

    @Test
    void wrongEraItemsCannotHitOrBeEquipped() {
        Players.createCharacter(server, "era2", "Eraman", "Modern era", "Human", "Soldier");
        // The character is teleported into the modern world next to where the zombie will spawn.
        server.run("op era2", "as era2 pm give dwarf_axe", "tp era2 modern 600 73 600");
        moves.toHotbar("era2", Players.slotOf(server.run("inv era2"), "Dwarf Axe"));
        String zombie = Entities.spawn(server, "modern ZOMBIE 601 73 600");
        // The attack is carried out with the medieval axe held.
        String hit = server.run("attack era2 " + zombie + " 5");
        assertTrue(hit.contains("[era2] This item does not belong to your era."), hit);
        // The refusal and the attack report for that zombie id both appear in the same output.
        assertTrue(hit.contains("The attack on #" + zombie + " ZOMBIE"), hit);

        Players.createCharacter(server, "era3");
        server.run("op era3", "as era3 pm give modern_boots");
        // A character created with the defaults shift-clicks the modern boots from its inventory
        // slot and is refused.
        String shift = server.run("click era3 " + Players.slotOf(server.run("inv era3"), "Tactical Boots") + " shift");
        assertTrue(shift.contains("[era3] This item does not belong to your era."), shift);
    }

    @Test
    void socketsNeedOffHandGearAndTakeEachGemOnceUpToTwo() {
        Players.createCharacter(server, "sock2");
        // Two rubies are given so one is left over to try a second time after the first is
        // socketed.
        server.run("op sock2", "sneak sock2", "as sock2 pm give ruby", "as sock2 pm give ruby",
                "as sock2 pm give topaz", "as sock2 pm give amethyst_gem");
        moves.toOffHand("sock2", 37); // the kit's wooden sword, hotbar slot 1
        // This one listing also supplies the slots for topaz and amethyst, whose indices are
        // untouched by the earlier swaps.
        String inv = server.run("inv sock2");
        moves.toHotbar("sock2", Players.slotOf(inv, "Ruby"));
        assertTrue(server.run("use sock2 0 72 0").contains("[sock2] Socketed Rubin."));
        // A second ruby into the same item is refused.
        String twice = server.run("use sock2 0 72 0");
        assertTrue(twice.contains("[sock2] The gem could not be socketed."), twice);
        // The Ruby item has REDSTONE as its base material, and the refused one stays in the
        // inventory.
        assertTrue(server.run("inv sock2").contains("REDSTONE x1 \"Ruby\""), "a refused gem is kept");
        moves.toHotbar("sock2", Players.slotOf(inv, "Topaz"));
        // The topaz fills the second socket.
        assertTrue(server.run("use sock2 0 72 0").contains("[sock2] Socketed Topas."));
        moves.toHotbar("sock2", Players.slotOf(inv, "Amethyst Gem"));
        String full = server.run("use sock2 0 72 0");
        assertTrue(full.contains("[sock2] The gem could not be socketed."), "two sockets at most: " + full);
        // Clicking 45 picks the socketed sword out of the off hand and clicking 20 puts it down in
        // the main inventory, leaving the off hand empty.
        server.run("click sock2 45", "click sock2 20");
        String bare = server.run("use sock2 0 72 0");
        // With an empty off hand there is nothing to socket into.
        assertTrue(bare.contains("[sock2] Hold a weapon or armor piece with a free socket in your off hand."), bare);
    }

    @Test
    void questsCountPlayerKillsMonstersLogsPickupsAndCatchesUpToTheirTarget() {
        Players.createCharacter(server, "quest3");
        server.run("tp quest3 medieval 700 73 700");
        // The kill is given without "by", so no player is credited with it.
        server.run("kill " + Entities.spawn(server, "medieval ZOMBIE 701 73 700"));
        assertEquals(0, Players.profileOf(server, "quest3").getQuestProgress("zombie_hunter"),
                "a kill without the player does not count");
        server.run("kill " + Entities.spawn(server, "medieval CREEPER 701 73 700") + " by quest3");
        // One creeper counts toward two quests at once.
        assertEquals(1, Players.profileOf(server, "quest3").getQuestProgress("monster_purge"), "MONSTER counts any monster");
        assertEquals(1, Players.profileOf(server, "quest3").getQuestProgress("daily_creepers"));
        server.run("setblock medieval 702 73 700 JUNGLE_LOG", "break quest3 702 73 700");
        // A jungle log counts toward a quest that asks for any log.
        assertEquals(1, Players.profileOf(server, "quest3").getQuestProgress("lumber_supply"), "LOG counts any log");
        // The wheat is broken so that it drops as an item entity, which the player then picks up.
        server.run("setblock medieval 703 72 700 WHEAT", "break quest3 703 72 700");
        String items = server.run("entities medieval");
        // The pattern finds the wheat item at the block centre; group 1 is its entity id, which
        // pickup takes.
        Matcher m = Pattern.compile("#(\\d+) ITEM at medieval 703.5 72.5 700.5 WHEAT")
                .matcher(items);
        assertTrue(m.find(), items);
        server.run("pickup quest3 " + m.group(1));
        assertEquals(1, Players.profileOf(server, "quest3").getQuestProgress("wheat_harvest"));
        // Four catches count toward master_angler, while the daily fishing quest is finished
        // within them.
        for (int i = 0; i < 4; i++) {
            server.run("fish quest3");
        }
        assertEquals(4, Players.profileOf(server, "quest3").getQuestProgress("master_angler"));
        assertTrue(Players.profileOf(server, "quest3").isDailyQuestCompletedToday("daily_fishing"));
        // Once the daily quest is finished for today, its progress reads 0 and later catches do
        // not count toward it.
        assertEquals(0, Players.profileOf(server, "quest3").getQuestProgress("daily_fishing"),
                "a daily finished today is not counted again");
    }

    @Test
    void aWaterBottleDroppedInTheWorldStacksTo64AtOnceAndWhenPickedUp() {
        Players.createCharacter(server, "water2");
        // A water bottle is a POTION whose PotionMeta has the WATER base type.
        ItemStack water = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) water.getItemMeta();
        meta.setBasePotionType(PotionType.WATER);
        water.setItemMeta(meta);
        World world = server.server().getWorld("medieval");
        // The max stack size is read from the dropped item entity's stack, right after the drop.
        Item dropped = world.dropItemNaturally(new Location(world, 800, 73, 800), water);
        assertEquals(64, dropped.getItemStack().getMaxStackSize(), "patched when it spawns");
        // The clone keeps the POTION material; only the base type changes, to AWKWARD.
        ItemStack awkward = water.clone();
        PotionMeta other = (PotionMeta) awkward.getItemMeta();
        other.setBasePotionType(PotionType.AWKWARD);
        awkward.setItemMeta(other);
        assertEquals(1, world.dropItemNaturally(new Location(world, 800, 73, 800), awkward).getItemStack().getMaxStackSize(),
                "only plain water");
        // Group 1 of the first POTION item listed at that spot is the entity id passed to pickup.
        Matcher m = Pattern.compile("#(\\d+) ITEM at medieval 800.0 73.0 800.0 POTION").matcher(server.run("entities medieval"));
        assertTrue(m.find());
        server.run("pickup water2 " + m.group(1));
        // slotIn skips stacks followed by a quoted name, so only an unnamed potion stack of one
        // matches.
        int slot = moves.slotIn(server.run("inv water2"), "POTION x1");
        // The raised max stack size of 64 is still there after the bottle is picked up into the
        // inventory.
        assertEquals(64, server.player("water2").getInventory().getItem(slot).getMaxStackSize());
    }
}
