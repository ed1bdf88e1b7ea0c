// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.regex.Pattern;

/** The legacy chat formatting codes; each prints as the section sign followed by its code. */
public enum ChatColor {
    /**
     * Only six of Bukkit's codes exist here.
     */
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    BLUE('9'),
    GREEN('a'),
    BOLD('l');

    /** The character that starts every formatting code. */
    private static final char COLOR_CHAR = '\u00A7';

    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    /** The text without formatting codes (hex colours {@code §x§r§r§g§g§b§b} included); null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR.matcher(input).replaceAll("");
    }
}
