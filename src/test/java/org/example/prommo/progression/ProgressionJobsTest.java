/*
 * Drives each progression feature through the shared test server's console-style commands (as,
 * click, use, break, kill, inv) and checks both the printed output and the stored PlayerProfile or
 * live Bukkit objects. One server and one ProgressionMoves helper are created for the class and
 * shared by every test. Each test therefore creates its own character name and mostly works at its
 * own coordinates in the medieval world. That way the blocks, drops and mobs from one test don't
 * turn up in another test's entity listings or block checks.
 */
package org.example.prommo.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of professions, skills, magic, talents, crafting, custom items and quests (K1-K15,
 * K17-K19; K16 is in {@link WorkbenchCatalogValidationTest}).
 */
class ProgressionJobsTest {

    @TempDir
    static Path folder;
    static TestServer server;
    /**
     * Created after the server, since its constructor takes the server.
     */
    static ProgressionMoves moves;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        moves = new ProgressionMoves(server);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void k1ChoosingAProfessionInTheMenuSavesIt() {
        Players.createCharacter(server, "prof1");
        String main = server.run("as prof1 pm");
        String menu = server.run("click prof1 " + Players.slotOf(main, "Professions"));
        // The Professions menu has 27 slots, and Miner sits in slot 10.
        assertTrue(menu.contains("opened \"Professions\" (27): 10 IRON_PICKAXE x1 \"Miner\""), menu);
        String chosen = server.run("click prof1 " + Players.slotOf(menu, "Fisherman"));
        assertTrue(chosen.contains("[prof1] You are now a Fisherman."), chosen);
        assertEquals("FISHERMAN", Players.profileOf(server, "prof1").getProfession());
        // The click output lists the menu again; the lore of the Fisherman slot now marks it as
        // the current profession.
        assertTrue(Players.loreOfOpenSlot(server, "prof1", Players.slotOf(chosen, "Fisherman"))
                .contains("Your current profession"));
    }

    @Test
    void k2MiningOreAsAMinerGivesProfessionAndSkillXp() {
        Players.createCharacter(server, "miner1");
        Players.chooseProfession(server, "miner1", "Miner");
        // One ore block and one stone block at adjacent x, both broken as a Miner.
        server.run("setblock medieval 20 72 0 IRON_ORE", "setblock medieval 21 72 0 STONE");
        server.run("break miner1 20 72 0", "break miner1 21 72 0");
        PlayerProfile profile = Players.profileOf(server, "miner1");
        // Ore: HASTE 1 + DOUBLE_DROP 2 (each also counted as profession XP) + 5; stone: HASTE 1.
        assertEquals(9, profile.getProfessionXP());
        // HASTE is 2 because the ore and the stone each add 1, while DOUBLE_DROP's 2 comes from
        // the ore alone.
        assertEquals(2, profile.getSkillXP("HASTE"));
        assertEquals(2, profile.getSkillXP("DOUBLE_DROP"));
    }

    @Test
    void k3InvestingASkillPointRaisesTheSkill() {
        Players.createCharacter(server, "skill1");
        // Three points are granted; after one Haste upgrade the counter reads 1, so the first
        // level costs 2.
        moves.grantSkillPoints("skill1", 3);
        String main = server.run("as skill1 pm");
        String skills = server.run("click skill1 " + Players.slotOf(main, "Skills"));
        assertTrue(skills.contains("NETHER_STAR x1 \"Skillpunkte: 3\""), skills);
        String out = server.run("click skill1 " + Players.slotOf(skills, "Haste"));
        assertTrue(out.contains("[skill1] Haste upgraded to level 1."), out);
        assertTrue(out.contains("NETHER_STAR x1 \"Skillpunkte: 1\""), out);
        assertEquals(1, Players.profileOf(server, "skill1").getSkillLevel("HASTE"));
        assertEquals(1, Players.profileOf(server, "skill1").getSkillPoints());
    }

    @Test
    void k4EquipmentAboveTheProfessionLevelIsRefused() {
        Players.createCharacter(server, "req1");
        server.run("give req1 IRON_SWORD", "give req1 DIAMOND_CHESTPLATE");
        // The sword is moved into the hotbar so that the following use calls are made holding it.
        moves.toHotbar("req1", moves.slotIn(server.run("inv req1"), "IRON_SWORD x1"));
        String use = server.run("use req1 0 72 0");
        assertTrue(use.contains("[req1] You need profession level 15 to use IRON SWORD."), use);
        String air = server.run("use req1"); // a click in the air arrives already cancelled
        assertTrue(air.contains("[req1] You need profession level 15 to use IRON SWORD."), air);
        int chest = moves.slotIn(server.run("inv req1"), "DIAMOND_CHESTPLATE x1");
        // Clicking the chestplate's slot picks it up. Clicking raw slot 6, the chest armor slot of
        // the player inventory view, then tries to equip it.
        server.run("click req1 " + chest);
        String equip = server.run("click req1 6");
        assertTrue(equip.contains("[req1] You need profession level 35 to use DIAMOND CHESTPLATE."), equip);
        // An empty armor slot can be null or AIR, so both count as nothing worn.
        assertTrue(Arrays.stream(server.player("req1").getInventory().getArmorContents())
                .allMatch(piece -> piece == null || piece.getType() == Material.AIR), "nothing was put on");
    }

    @Test
    void k5SneakBreakingALogFellsTheTree() {
        Players.createCharacter(server, "timber1");
        // Three logs are stacked from y 73 to 75, with leaves at 31 75 and 30 76. The log at x 33
        // is two blocks away from the tree and does not touch it.
        server.run("setblock medieval 30 73 30 OAK_LOG", "setblock medieval 30 74 30 OAK_LOG",
                "setblock medieval 30 75 30 OAK_LOG", "setblock medieval 31 75 30 OAK_LEAVES",
                "setblock medieval 30 76 30 OAK_LEAVES", "setblock medieval 33 73 30 OAK_LOG");
        // The felling only happens while sneaking.
        server.run("sneak timber1");
        String out = server.run("break timber1 30 73 30");
        assertTrue(out.contains("[Server] timber1 broke OAK_LOG at medieval 30 73 30"), out);
        for (String at : List.of("30 74 30", "30 75 30", "31 75 30", "30 76 30")) {
            assertEquals(Material.AIR, moves.block(at), at);
        }
        assertEquals(Material.OAK_LOG, moves.block("33 73 30"), "a log that does not touch the tree stays");
        String items = server.run("entities medieval");
        // Drops land at the centre of their block, offset +0.5 on each axis; this one comes from
        // the top log at y 75.
        assertTrue(items.contains("ITEM at medieval 30.5 75.5 30.5 OAK_LOG x1"), items);
    }

    @Test
    void k6SneakBreakingAnOreMinesTheVein() {
        Players.createCharacter(server, "vein1");
        // The block at 40 60 41 shares a face with the first ore, and 41 61 41 touches it only
        // along an edge. The coal at 40 60 42 touches the gold ore but is a different ore.
        server.run("setblock medieval 40 60 40 GOLD_ORE", "setblock medieval 40 60 41 GOLD_ORE",
                "setblock medieval 41 61 41 GOLD_ORE", "setblock medieval 40 60 42 COAL_ORE");
        server.run("sneak vein1", "break vein1 40 60 40");
        assertEquals(Material.AIR, moves.block("40 60 41"));
        assertEquals(Material.AIR, moves.block("41 61 41"), "diagonal neighbours belong to the vein");
        assertEquals(Material.COAL_ORE, moves.block("40 60 42"), "another ore is another vein");
        String items = server.run("entities medieval");
        // The drop of the edge-touching block at 41 61 41 proves that it was mined, not just
        // cleared.
        assertTrue(items.contains("ITEM at medieval 41.5 61.5 41.5"), items);
    }

    @Test
    void k7D2iPutsBlockAndKillDropsIntoTheInventory() {
        Players.createCharacter(server, "pick1");
        String on = server.run("as pick1 d2i");
        assertTrue(on.contains("[pick1] Drops now go straight into your inventory."), on);
        server.run("setblock medieval 50 72 50 COAL_ORE", "break pick1 50 72 50");
        // Entities.spawn returns the entity's number, which the kill command refers to.
        String zombie = Entities.spawn(server, "medieval ZOMBIE 50 73 52");
        server.run("kill " + zombie + " by pick1");
        String inv = server.run("inv pick1");
        assertTrue(inv.contains("COAL"), inv);
        assertTrue(inv.contains("ROTTEN_FLESH x1"), inv);
        String items = server.run("entities medieval");
        // No item lies at the coal block's centre, so its drop went straight into the inventory.
        assertFalse(items.contains("at medieval 50.5 72.5 50.5"), items);
        // The same command toggles the mode back.
        String off = server.run("as pick1 d2i");
        assertTrue(off.contains("[pick1] Drops now fall to the ground."), off);
    }

    @Test
    void k5k6FelledTreeAndMinedVeinGoIntoTheInventoryOnceWithD2i() {
        Players.createCharacter(server, "chain1");
        server.run("as chain1 d2i", "sneak chain1");
        server.run("setblock medieval 70 60 70 IRON_ORE", "setblock medieval 70 60 71 IRON_ORE",
                "setblock medieval 71 61 71 IRON_ORE", "break chain1 70 60 70");
        server.run("setblock medieval 75 73 70 OAK_LOG", "setblock medieval 75 74 70 OAK_LOG",
                "setblock medieval 75 75 70 OAK_LOG", "break chain1 75 73 70");
        String inv = server.run("inv chain1");
        // Exactly x3 of each shows that every chained block gave one drop, neither lost nor
        // doubled.
        assertTrue(inv.contains("IRON_ORE x3") && inv.contains("OAK_LOG x3"), inv);
    }

    @Test
    void k8MagicMenuShowsElementAndSpellBooks() {
        Players.createCharacter(server, "magic1");
        String byCommand = server.run("as magic1 pm magic");
        // The command and the main menu open the same 54-slot menu. Element books sit in row 0,
        // spell books from slot 9 on, and Back is in slot 49.
        assertTrue(byCommand.contains("opened \"Magic\" (54): 0 BOOK x1 \"Book of Fire\"; 1 BOOK x1 \"Book of Life\""), byCommand);
        assertTrue(byCommand.contains("9 BOOK x1 \"Ember Bolt\""), byCommand);
        assertTrue(byCommand.contains("33 BOOK x1 \"Meditation\"; 49 ARROW x1 \"Back\""), byCommand);
        server.run("close magic1");
        String main = server.run("as magic1 pm");
        String byMenu = server.run("click magic1 " + Players.slotOf(main, "Magic"));
        assertTrue(byMenu.contains("opened \"Magic\" (54)"), byMenu);
        // Slot 9 is the Ember Bolt book, and its lore shows the spell level.
        assertTrue(Players.loreOfOpenSlot(server, "magic1", 9).contains("Spell level: 1"), "spell level in the lore");
    }

    @Test
    void k9CastingASpellWithTheWandSpendsManaAndHitsNearbyMobs() {
        // The last argument makes the character a Mage, which the mana discount below depends on.
        Players.createCharacter(server, "cast1", "Caster", "Medieval era", "Human", "Mage");
        server.run("tp cast1 medieval 200 73 200", "op cast1", "as cast1 pm give magic_wand",
                "as cast1 pm give magic_book_5");
        String inv = server.run("inv cast1");
        // The wand goes in the off hand and the Tremor book is held, so use casts Tremor.
        moves.toOffHand("cast1", Players.slotOf(inv, "Magic Wand"));
        moves.toHotbar("cast1", Players.slotOf(inv, "Tremor"));
        String zombie = Entities.spawn(server, "medieval ZOMBIE 202 73 200");
        String cast = server.run("use cast1");
        assertTrue(cast.contains("[cast1] The ground shakes."), cast);
        // A zombie starts at 20 health, so 17.0 means Tremor dealt 3 damage.
        assertTrue(server.run("entities medieval").contains("#" + zombie + " ZOMBIE at medieval 202.0 73.0 200.0 (health 17.0)"));
        // Tremor costs 25 mana, a mage pays 80 %.
        assertEquals(80.0, Players.profileOf(server, "cast1").getMana(), 1e-9);
        assertEquals(20, Players.profileOf(server, "cast1").getSkillXP("INTELLIGENCE"));
        String again = server.run("use cast1");
        // An immediate second cast is refused while the spell recharges.
        assertTrue(again.contains("[cast1] Your magic is still recharging."), again);
    }

    @Test
    void k10TalentsAreUnlockedForFiveSkillPoints() {
        Players.createCharacter(server, "talent1");
        // Six points are granted and one remains after the unlock, so the talent costs 5.
        moves.grantSkillPoints("talent1", 6);
        String menu = server.run("as talent1 pm talent");
        assertTrue(menu.contains("opened \"Talents\" (27): 10 GRAY_DYE x1 \"Warrior's Path\""), menu);
        String out = server.run("click talent1 " + Players.slotOf(menu, "Lucky Miner"));
        assertTrue(out.contains("[talent1] Talent unlocked: lucky_miner"), out);
        // The unlocked talent's slot now shows a golden pickaxe instead of a dye.
        assertTrue(out.contains("14 GOLDEN_PICKAXE x1 \"Lucky Miner\""), out);
        assertEquals(1, Players.profileOf(server, "talent1").getSkillPoints());
        assertTrue(server.plugin().getTalentManager().hasTalent(server.player("talent1").getUniqueId(), "lucky_miner"));
    }

    @Test
    void k11PlacedWorkbenchOpensTheCraftingMenuAndDropsItselfWhenBroken() {
        Players.createCharacter(server, "bench1");
        // Hotbar slot 0 is selected, so place uses the item there; the later drop shows it is the
        // ProMMO Workbench.
        server.run("hold bench1 0");
        String placed = server.run("place bench1 60 73 60 CRAFTING_TABLE");
        assertTrue(placed.contains("[Server] bench1 placed CRAFTING_TABLE at medieval 60 73 60"), placed);
        server.run("setblock medieval 62 73 60 CRAFTING_TABLE");
        // A crafting table set directly has no workbench marker, so using it opens no plugin menu.
        assertFalse(server.run("use bench1 62 73 60").contains("opened"), "a plain crafting table stays vanilla");
        String opened = server.run("use bench1 60 73 60");
        assertTrue(opened.contains("[bench1] opened \"ProMMO Workbench\" (54)"), opened);
        server.run("close bench1");
        server.run("break bench1 60 73 60");
        String items = server.run("entities medieval");
        assertTrue(items.contains("ITEM at medieval 60.5 73.5 60.5 CRAFTING_TABLE x1 \"ProMMO Workbench\""), items);
    }

    @Test
    void k12WorkbenchCraftsAMagicWandFromItsMaterials() {
        Players.createCharacter(server, "craft1");
        // Two diamonds and three sticks go in; one of each is left afterwards, so the wand used
        // one diamond and two sticks.
        server.run("give craft1 DIAMOND 2", "give craft1 STICK 3");
        String main = server.run("as craft1 pm");
        String bench = server.run("click craft1 " + Players.slotOf(main, "ProMMO Workbench"));
        // The workbench pages its recipes; the wand is found on page 1 of 5.
        assertTrue(bench.contains("49 PAPER x1 \"Page 1 of 5\""), bench);
        String out = server.run("click craft1 " + Players.slotOf(bench, "Magic Wand"));
        assertTrue(out.contains("[craft1] Crafted."), out);
        String inv = server.run("inv craft1");
        assertTrue(inv.contains("BLAZE_ROD x1 \"Magic Wand\""), inv);
        assertTrue(inv.contains("DIAMOND x1"), inv);
        assertTrue(inv.contains("STICK x1"), inv);
    }

    @Test
    void k13CustomItemsWorkInTheirEraAndAreBlockedOutsideIt() {
        Players.createCharacter(server, "item1");
        server.run("op item1", "as item1 pm give shadow_gem", "as item1 pm give tech_scanner");
        String inv = server.run("inv item1");
        moves.toHotbar("item1", Players.slotOf(inv, "Shadow Gem"));
        server.run("use item1 0 72 0");
        // Using the gem consumes it and grants invisibility.
        assertFalse(server.run("inv item1").contains("Shadow Gem"), "the gem is used up");
        assertNotNull(server.player("item1").getPotionEffect(PotionEffectType.INVISIBILITY));
        moves.toHotbar("item1", Players.slotOf(server.run("inv item1"), "Scanner"));
        // The scanner belongs to another era than the character's, so its use is blocked.
        String blocked = server.run("use item1 0 72 0");
        assertTrue(blocked.contains("[item1] This item does not belong to your era."), blocked);
        assertTrue(server.run("inv item1").contains("COMPASS x1 \"Scanner\""), "a blocked item is kept");
    }

    @Test
    void k13ACustomItemAlsoWorksWhenUsedInTheAir() {
        Players.createCharacter(server, "item2");
        server.run("op item2", "as item2 pm give sky_feather");
        moves.toHotbar("item2", Players.slotOf(server.run("inv item2"), "Sky Feather"));
        server.run("use item2"); // no block: the click arrives already cancelled
        assertFalse(server.run("inv item2").contains("Sky Feather"), "the feather is used up");
        assertNotNull(server.player("item2").getPotionEffect(PotionEffectType.JUMP_BOOST));
    }

    @Test
    void k14GemsSocketIntoTheOffHandGearAndAddDamage() {
        Players.createCharacter(server, "gem1", "Gemma", "Medieval era", "Human", "Warrior");
        server.run("tp gem1 medieval 300 73 300", "op gem1", "as gem1 pm give ruby", "sneak gem1");
        moves.toOffHand("gem1", 37); // the kit's wooden sword, hotbar slot 1
        moves.toHotbar("gem1", Players.slotOf(server.run("inv gem1"), "Ruby"));
        // Sneaking while holding the ruby and using a block sockets the gem into the off-hand
        // sword. The sword stores its sockets as a string in its persistent data.
        String socketed = server.run("use gem1 300 72 300");
        assertTrue(socketed.contains("[gem1] Socketed Rubin."), socketed);
        ItemStack sword = server.player("gem1").getInventory().getItemInOffHand();
        assertEquals("ruby", sword.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(server.plugin(), "sockets"), PersistentDataType.STRING));
        String zombie = Entities.spawn(server, "medieval ZOMBIE 301 73 300");
        // The baseline hit is made holding hotbar slot 2 before the socketed sword is moved there,
        // so both hits come from the same slot.
        double plain = moves.damageOf(server.run("hold gem1 2", "attack gem1 " + zombie + " 10"));
        server.run("click gem1 45", "click gem1 38"); // the socketed sword into the held slot 2
        String hit = server.run("attack gem1 " + zombie + " 10");
        // The ruby adds 8 %; a tolerance of 0.1 allows for rounding in the printed damage.
        assertEquals(plain * 1.08, moves.damageOf(hit), 0.1, hit);
    }

    @Test
    void k15PlainWaterBottlesStackTo64() {
        Players.createCharacter(server, "water1");
        // The water bottle is built through the Bukkit API rather than a command, so it carries no
        // plugin marker.
        ItemStack water = new ItemStack(Material.POTION, 1);
        PotionMeta meta = (PotionMeta) water.getItemMeta();
        meta.setBasePotionType(PotionType.WATER);
        water.setItemMeta(meta);
        server.player("water1").getInventory().setItem(20, water);
        // The 40 ticks let the server process the inventory before the stack size is read.
        server.run("tick 40");
        assertEquals(64, server.player("water1").getInventory().getItem(20).getMaxStackSize());
        // Slot 11 holds the kit's Purified Water.
        assertEquals(1, server.player("water1").getInventory().getItem(11).getMaxStackSize(),
                "the kit's Purified Water is a custom item and keeps its size");
    }

    @Test
    void k17QuestsMenuShowsQuestsWithProgress() {
        Players.createCharacter(server, "quest1");
        server.run("tp quest1 medieval 400 73 400");
        // One skeleton kill should show up as 1 of 10 in the quest lore.
        server.run("kill " + Entities.spawn(server, "medieval SKELETON 401 73 400") + " by quest1");
        String main = server.run("as quest1 pm");
        String quests = server.run("click quest1 " + Players.slotOf(main, "Quests"));
        assertTrue(quests.contains("opened \"Quests\" (54)"), quests);
        assertTrue(quests.contains("BONE x1 \"Skeleton Slayer\""), quests);
        List<String> lore = Players.loreOfOpenSlot(server, "quest1", Players.slotOf(quests, "Skeleton Slayer"));
        assertTrue(lore.contains("Progress: 1/10"), lore.toString());
    }

    @Test
    void k18KillingFiveZombiesCompletesTheDailyQuestAndPays() {
        Players.createCharacter(server, "quest2");
        server.run("tp quest2 medieval 500 73 500");
        // out keeps only the last kill's output, which is where the completion messages appear.
        String out = "";
        for (int i = 0; i < 5; i++) {
            out = server.run("kill " + Entities.spawn(server, "medieval ZOMBIE 501 73 500") + " by quest2");
        }
        assertTrue(out.contains("[quest2] Quest completed: Daily: Zombies"), out);
        assertTrue(out.contains("[quest2] Reward: 50 GOLD"), out);
        assertTrue(out.contains("[quest2] Reward: 30 XP"), out);
        assertTrue(server.run("as quest2 money").contains("[quest2] Your balance: $50.00"));
        // The same five kills also count toward the separate zombie_hunter quest.
        assertEquals(5, Players.profileOf(server, "quest2").getQuestProgress("zombie_hunter"));
        assertTrue(Players.profileOf(server, "quest2").isDailyQuestCompletedToday("daily_zombies"));

        server.run("kill " + Entities.spawn(server, "medieval ZOMBIE 501 73 500") + " by quest2");
        // After completion the daily's progress stays at 0, and further kills that day don't
        // count.
        assertEquals(0, Players.profileOf(server, "quest2").getQuestProgress("daily_zombies"), "done for today");
        String main = server.run("as quest2 pm");
        String quests = server.run("click quest2 " + Players.slotOf(main, "Quests"));
        assertTrue(quests.contains("ROTTEN_FLESH x1 \"Daily: Zombies (done)\""), quests);
    }

    @Test
    void k19VillageNpcsListTheDailiesAndTheDungeonGuideTeleports() {
        Players.createCharacter(server, "npc1");
        server.run("op npc1", "tp npc1 world 5 65 5");
        // The guide villager spawns at the player's position, 5 65 5.
        server.run("as npc1 pm dungeon npc");
        String guide = Entities.numberOf(server, "VILLAGER at world 5.0 65.0 5.0");
        String villager = Entities.spawn(server, "world VILLAGER 8 65 5");
        // The villager at x 8.0 is found and marked as a daily-quest giver through its persistent
        // data.
        Villager village = (Villager) server.server().getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Villager && e.getLocation().getX() == 8.0).findFirst().orElseThrow();
        village.getPersistentDataContainer().set(new NamespacedKey(server.plugin(), "prommo_quest"),
                PersistentDataType.STRING, "DAILY");
        String dailies = server.run("use npc1 entity " + villager);
        assertTrue(dailies.contains("[npc1] Today's daily quests:"), dailies);
        assertTrue(dailies.contains("[npc1] [open] Daily: "), dailies);
        // Using the guide teleports the player into the medieval world and enters the dungeon.
        String travel = server.run("use npc1 entity " + guide);
        assertTrue(travel.contains("[npc1] teleported to medieval"), travel);
        assertTrue(travel.contains("[npc1] You entered the dungeon."), travel);
    }
}
