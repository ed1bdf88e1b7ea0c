package org.example.prommo.testing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sets up players in a {@link TestServer} the way a player does it: through the menus and chat. */
public final class Players {

    private static final Pattern SLOT = Pattern.compile("(\\d+) [A-Z_]+ x\\d+ \"([^\"]*)\"");

    private Players() {
    }

    /**
     * Joins {@code name} (not online yet; new or returning) and walks the character menu and the
     * era/race/class wizard to a ready player: a character called {@code name} (3 to 16 letters,
     * digits or underscores, not taken), Medieval era, Human, Warrior, starter kit in the
     * inventory, standing at the spawn of world "medieval". Returns what it printed.
     */
    public static String createCharacter(TestServer server, String name) {
        return createCharacter(server, name, name, "Medieval era", "Human", "Warrior");
    }

    /**
     * Joins {@code player} and creates the character {@code character}, choosing era, race and class
     * by the names their menu icons show (e.g. "Modern era", "Elf", "Mage"). Returns what it printed.
     * Fails with IllegalStateException when a step does not show what it should.
     */
    public static String createCharacter(TestServer server, String player, String character,
                                         String era, String race, String clazz) {
        StringBuilder out = new StringBuilder();
        String menu = step(out, server.run("join " + player, "tick 25"), "opened \"Your characters\"");
        step(out, server.run("click " + player + " " + slotOf(menu, "New character")), "in chat");
        String eras = step(out, server.run("chat " + player + " " + character), "opened \"Choose your era\"");
        String races = step(out, server.run("click " + player + " " + slotOf(eras, era)), "opened \"Choose your race\"");
        String classes = step(out, server.run("click " + player + " " + slotOf(races, race)), "opened \"Choose your class\"");
        step(out, server.run("click " + player + " " + slotOf(classes, clazz)), "Class chosen");
        return out.toString();
    }

    /** The raw slot of the icon called {@code name} in the last inventory opened in {@code output}. */
    public static int slotOf(String output, String name) {
        int opened = output.lastIndexOf("opened \"");
        Matcher m = SLOT.matcher(output.substring(Math.max(opened, 0)));
        while (m.find()) {
            if (m.group(2).equals(name)) {
                return Integer.parseInt(m.group(1));
            }
        }
        throw new IllegalStateException("No slot \"" + name + "\" in:\n" + output);
    }

    private static String step(StringBuilder out, String printed, String expected) {
        out.append(printed);
        if (!printed.contains(expected)) {
            throw new IllegalStateException("Expected \"" + expected + "\" in:\n" + out);
        }
        return printed;
    }
}
