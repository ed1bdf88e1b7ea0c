package org.example.prommo.progression;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;

/** What the progression tests do through the console verbs over and over: moving items, menus, lookups. */
final class ProgressionMoves {

    private final TestServer server;

    ProgressionMoves(TestServer server) {
        this.server = server;
    }

    /**
     * Always reads the "medieval" world. `xyz` must be three integers separated by single spaces.
     */
    Material block(String xyz) {
        String[] p = xyz.split(" ");
        return server.server().getWorld("medieval")
                .getBlockAt(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).getType();
    }

    /** The damage an attack line reports ("hit ... for 9.0"). */
    double damageOf(String attack) {
        // Needs exactly one decimal: "for 9.0" gives 9.0, while "for 9" does not match and fails
        // the test.
        Matcher m = Pattern.compile(" for (\\d+\\.\\d)").matcher(attack);
        assertTrue(m.find(), attack);
        return Double.parseDouble(m.group(1));
    }

    /** The inventory slot of the first unnamed stack {@code what} (e.g. "IRON_SWORD x1") in an inv listing. */
    int slotIn(String inv, String what) {
        // The lookahead stops "IRON_SWORD x1" matching "IRON_SWORD x12". `(?! ")` skips named
        // stacks such as `5 IRON_SWORD x1 "Blade"`.
        Matcher m = Pattern.compile("(\\d+) " + Pattern.quote(what) + "(?=;|\\s|$)(?! \")").matcher(inv);
        assertTrue(m.find(), inv);
        return Integer.parseInt(m.group(1));
    }

    /** The raw slot of the player's own inventory window for an inventory index. */
    int raw(int index) {
        // Hotbar indices 0-8 are raw 36-44; other indices are unchanged. Example: 3 gives 39, 20
        // gives 20.
        return index < 9 ? 36 + index : index;
    }

    /** Swaps the stack at the inventory index into hotbar slot 0 and holds it. */
    void toHotbar(String name, int index) {
        // Pick up, drop onto hotbar 0, then put whatever was on hotbar 0 back into the emptied
        // slot. Other stacks keep their indices.
        server.run("click " + name + " " + raw(index), "click " + name + " 36", "click " + name + " " + raw(index),
                "hold " + name + " 0");
    }

    /** Moves the stack at the inventory index (or raw hotbar slot 36-44) into the (empty) off hand. */
    void toOffHand(String name, int index) {
        // Indices 36 and above are taken as raw hotbar slots; smaller ones go through `raw`.
        int from = index >= 36 ? index : raw(index);
        // Raw 45 is the off hand. If it is occupied, its stack stays on the cursor.
        server.run("click " + name + " " + from, "click " + name + " 45");
    }

    /** Gives skill points the way an admin does: op, admin menu, Players, the head, "Skill points +1". */
    void grantSkillPoints(String name, int points) {
        // Only an operator can open the admin menu.
        server.run("op " + name);
        clickInOwnStatsEditor(name, "Skill points +1", points);
    }

    /** The player (an operator) opens his own entry in the admin stats editor and clicks the button there. */
    void clickInOwnStatsEditor(String name, String button, int clicks) {
        String admin = server.run("as " + name + " pm admin");
        String list = server.run("click " + name + " " + Players.slotOf(admin, "Players"));
        String editor = server.run("click " + name + " " + Players.slotOf(list, name));
        // The slot is looked up once, so the button must stay at the same slot between clicks.
        int slot = Players.slotOf(editor, button);
        for (int i = 0; i < clicks; i++) {
            server.run("click " + name + " " + slot);
        }
        // Closing leaves the next console verb without an open menu.
        server.run("close " + name);
    }
}
