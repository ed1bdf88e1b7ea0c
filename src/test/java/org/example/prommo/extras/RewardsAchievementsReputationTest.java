/*
 * Checks the daily reward, achievements and reputation through one test server, reading console
 * output, inventories, profiles and stored rows. reputationForKills writes reputation rewards for
 * four mob types, with 0 for types not given. killForReputation sets those rewards only around its
 * kills and zeroes them again. start zeroes them first, so kills in other tests give no
 * reputation. dailyItems finds the reward's items by their custom item id, so other items in the
 * inventory are not counted.
 */
package org.example.prommo.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.testing.Entities;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X10 daily reward, X12 achievements, X13 reputation. */
class RewardsAchievementsReputationTest {

    /**
     * The custom item ids that dailyItems counts as items from the daily reward.
     */
    private static final Set<String> DAILY_ITEMS = Set.of("purified_water", "travel_ration", "energy_bar");

    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        // All four reputation rewards start at 0, so a kill earns reputation only when a test sets
        // it.
        reputationForKills(Map.of());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** How many of the daily reward's items the player carries. */
    private static int dailyItems(String name) {
        // getContents has null for empty slots, which are filtered out. String.valueOf turns a
        // missing id into "null", which is not in the set. Amounts are added up, so a stack of
        // three counts as 3.
        return Arrays.stream(server.player(name).getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> DAILY_ITEMS.contains(String.valueOf(server.plugin().getCustomItemManager().getCustomId(item))))
                .mapToInt(item -> item.getAmount()).sum();
    }

    /** Kills of these types give these points of reputation, kills of the others none. */
    private static void reputationForKills(Map<String, Integer> points) {
        for (String type : List.of("ZOMBIE", "SKELETON", "WITHER", "VILLAGER")) {
            // A type missing from the map is written as 0 and not removed, so a value left by an
            // earlier call cannot stay.
            server.plugin().getConfig().set("reputation.sources.entity-kills.rewards." + type, points.getOrDefault(type, 0));
        }
    }

    /** Kills the mobs while kills of these types give reputation; returns the output. */
    private static String killForReputation(String name, Map<String, Integer> points, String... types) {
        // The rewards apply only to these kills, and the finally zeroes them even if a spawn or
        // kill throws.
        reputationForKills(points);
        try {
            StringBuilder out = new StringBuilder();
            for (String type : types) {
                // The output of each kill is joined in order into one string.
                out.append(Entities.spawnAndKill(server, type, name));
            }
            return out.toString();
        } finally {
            reputationForKills(Map.of());
        }
    }

    @Test
    void dailyRewardPaysOncePerDayThroughBothCommands() {
        Players.createCharacters(server, "daily1", "daily2");
        double before = Players.balanceOf(server, "daily1");
        int items = dailyItems("daily1");
        // Two claims on the same day: the first pays and the second is refused.
        String out = server.run("as daily1 pm reward", "as daily1 pm reward");
        assertTrue(out.contains("[daily1] Daily reward claimed!"), out);
        assertTrue(out.contains("[daily1] You have already claimed today's reward. Come back tomorrow."), out);
        // The claim adds 100 to the balance and one reward item.
        assertEquals(before + 100, Players.balanceOf(server, "daily1"), 1e-9);
        assertEquals(items + 1, dailyItems("daily1"));
        PlayerProfile profile = Players.profileOf(server, "daily1");
        assertEquals(500, profile.getXp());
        // A claim time is recorded on the profile, and the next claim is measured from it.
        assertTrue(profile.getLastDailyRewardClaimMs() > 0);

        // The mmreward command follows the same once-per-day rule.
        out = server.run("as daily2 mmreward", "as daily2 mmreward");
        assertTrue(out.contains("[daily2] Daily reward claimed!"), out);
        assertTrue(out.contains("[daily2] You have already claimed today's reward. Come back tomorrow."), out);

        // A day and a second later the reward is paid again.
        profile.setLastDailyRewardClaimMs(profile.getLastDailyRewardClaimMs() - 24 * 60 * 60 * 1000 - 1000);
        // The claim time was moved back 86,401,000 ms, one day and one second, so this claim pays
        // again and the balance ends 200 above the start.
        out = server.run("as daily1 pm reward");
        assertTrue(out.contains("[daily1] Daily reward claimed!"), out);
        assertEquals(before + 200, Players.balanceOf(server, "daily1"), 1e-9);
    }

    @Test
    void achievementsUnlockOnceFromKillsAndBreaksAndShowInTheMenu() throws Exception {
        Players.createCharacters(server, "hunter", "digger");
        // The first zombie kill unlocks First Kill, and the later kills do not unlock it again.
        String out = Entities.spawnAndKill(server, "ZOMBIE", "hunter");
        assertTrue(out.contains("[hunter] Achievement unlocked: First Kill"), out);
        out = Entities.spawnAndKill(server, "ZOMBIE", "hunter") + Entities.spawnAndKill(server, "WITHER", "hunter");
        assertFalse(out.contains("First Kill"), out);
        assertTrue(out.contains("[hunter] Achievement unlocked: Wither Slayer"), out);
        // Breaking diamond ore gives hunter both Block Breaker and Diamond Miner, while digger
        // breaking stone gets only Block Breaker.
        out = server.run("setblock medieval 3 72 3 DIAMOND_ORE", "break hunter 3 72 3",
                "setblock medieval 4 72 3 STONE", "break digger 4 72 3");
        assertTrue(out.contains("[hunter] Achievement unlocked: Block Breaker"), out);
        assertTrue(out.contains("[hunter] Achievement unlocked: Diamond Miner"), out);
        assertTrue(out.contains("[digger] Achievement unlocked: Block Breaker"), out);
        assertFalse(out.contains("[digger] Achievement unlocked: Diamond Miner"), out);
        assertEquals(Optional.of(Set.of("First Kill", "Wither Slayer", "Block Breaker", "Diamond Miner")),
                server.storage().loadAchievements(Players.uniqueId(server, "hunter")));

        String menu = server.run("as hunter pm");
        menu = server.run("click hunter " + Players.slotOf(menu, "Achievements"));
        assertTrue(menu.contains("[hunter] opened \"Achievements\" (54)"), menu);
        // Unlocked achievements show as books and locked ones as barriers, in a fixed slot order,
        // with Dragon Slayer still locked.
        assertTrue(menu.contains("0 BOOK x1 \"First Kill\"; 1 BOOK x1 \"Wither Slayer\"; 2 BARRIER x1 \"Dragon Slayer\"; "
                + "3 BOOK x1 \"Block Breaker\"; 4 BOOK x1 \"Diamond Miner\""), menu);
    }

    @Test
    void aBreakCancelledInSomeoneElsesClaimUnlocksNothing() {
        Players.createCharacters(server, "landlord", "intruder");
        // The landlord claims land from the spot the teleport puts him on, and the stone is set
        // close by for the intruder to break.
        server.run("tp landlord medieval 408 73 8", "as landlord pm claim", "setblock medieval 405 72 5 STONE");
        String out = server.run("break intruder 405 72 5");
        assertTrue(out.contains("[intruder] This land belongs to someone else."), out);
        assertFalse(out.contains("Achievement unlocked"), out);
    }

    @Test
    void reputationIsEarnedFromConfiguredKillsAndRanked() throws Exception {
        Players.createCharacter(server, "guard");
        String out = server.run("as guard pm rep");
        // A new player starts with 0 reputation at rank Neutral with Stadtwache.
        assertTrue(out.contains("[guard] Reputation\n[guard] Stadtwache: 0 (Neutral)"), out);
        // At a reward of 0, a skeleton kill prints no reputation line.
        out = Entities.spawnAndKill(server, "SKELETON", "guard");
        assertFalse(out.contains("reputation"), out);

        out = killForReputation("guard", Map.of("ZOMBIE", 300, "SKELETON", 250), "ZOMBIE", "SKELETON");
        assertTrue(out.contains("[guard] +300 reputation with Stadtwache."), out);
        assertTrue(out.contains("[guard] +250 reputation with Stadtwache."), out);
        String menu = server.run("as guard pm");
        out = server.run("click guard " + Players.slotOf(menu, "Reputation"));
        assertTrue(out.contains("[guard] Stadtwache: 550 (Friendly)"), out);
        assertEquals(Optional.of(Map.of("Stadtwache", 550)),
                server.storage().loadReputation(Players.uniqueId(server, "guard")));
    }

    @Test
    void reputationRanksSetTheServerShopDiscount() {
        Players.createCharacter(server, "buyer");
        server.run("money set buyer 100");
        killForReputation("buyer", Map.of("ZOMBIE", 500), "ZOMBIE");
        Players.openServerShopCategory(server, "buyer", "Food");
        // At 500 reputation bread costs 19, so the balance goes from 100 to 81.
        assertTrue(server.run("click buyer 0").contains("[buyer] You bought bread for 19."));
        assertEquals(81, Players.balanceOf(server, "buyer"), 1e-9);

        // Another 500 brings the total to 1000, Exalted, and bread falls to 18.
        killForReputation("buyer", Map.of("ZOMBIE", 500), "ZOMBIE");
        server.run("close buyer");
        assertTrue(server.run("as buyer pm rep").contains("[buyer] Stadtwache: 1000 (Exalted)"));
        Players.openServerShopCategory(server, "buyer", "Food");
        assertTrue(server.run("click buyer 0").contains("[buyer] You bought bread for 18."));

        // A reward of -1500 takes 1000 down to -500, Hostile, so negative rewards lower the score.
        killForReputation("buyer", Map.of("VILLAGER", -1500), "VILLAGER");
        server.run("close buyer");
        assertTrue(server.run("as buyer pm rep").contains("[buyer] Stadtwache: -500 (Hostile)"));
    }
}
