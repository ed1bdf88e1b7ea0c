package org.example.prommo.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.example.prommo.testing.TestServer;

/** Builds reactors in the world "world" with the console's setblock verb, as a player would build them. */
final class CityBuild {

    /** A block for each code of the legend that /pm reactor info shows. */
    private static final Map<Character, String> BLOCKS = Map.ofEntries(
            Map.entry('G', "GLASS"), Map.entry('T', "TINTED_GLASS"), Map.entry('Q', "QUARTZ_BLOCK"),
            Map.entry('D', "DIAMOND_BLOCK"), Map.entry('I', "IRON_BLOCK"), Map.entry('N', "NETHERITE_BLOCK"),
            Map.entry('L', "LAPIS_BLOCK"), Map.entry('R', "REDSTONE_BLOCK"), Map.entry('V', "REDSTONE_LAMP"),
            Map.entry('Y', "LIGHTNING_ROD"), Map.entry('C', "COBBLESTONE"), Map.entry('W', "COBBLED_DEEPSLATE"),
            Map.entry('O', "OBSIDIAN"), Map.entry('M', "MAGMA_BLOCK"), Map.entry('P', "COPPER_BLOCK"),
            Map.entry('B', "IRON_BARS"), Map.entry('S', "OAK_SIGN"), Map.entry('E', "CHEST"),
            Map.entry('F', "FURNACE"), Map.entry('H', "HOPPER"), Map.entry('Z', "ANVIL"), Map.entry('U', "SCULK"),
            Map.entry('A', "AIR"));
    /**
     * Header of one layer in the info output. Group 1 is the layer's height above the core and
     * groups 2 and 3 are its width and depth. The depth rows of cells follow directly below it.
     */
    private static final Pattern LAYER = Pattern.compile("— L(\\d+) \\((\\d+)×(\\d+)\\) —");

    private CityBuild() {
    }

    /**
     * Builds the blueprint of the type with its core (the middle of layer 0) at x y z, layer by layer
     * as {@code /pm reactor info <type>} shows it to the player.
     */
    static void reactor(TestServer server, String player, String type, int x, int y, int z) {
        String[] shown = server.run("as " + player + " pm reactor info " + type).split("\n");
        String prefix = "[" + player + "] ";
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < shown.length; i++) {
            Matcher layer = LAYER.matcher(shown[i]);
            if (!layer.find()) {
                continue;
            }
            int dy = Integer.parseInt(layer.group(1));
            int width = Integer.parseInt(layer.group(2));
            int depth = Integer.parseInt(layer.group(3));
            for (int row = 0; row < depth; row++) {
                // Each row comes back as "[player] " plus one legend code per column, so the
                // prefix is cut off after trimming.
                String cells = shown[i + 1 + row].trim().substring(prefix.length());
                for (int col = 0; col < width; col++) {
                    // Centres the layer on the core. Width 5 puts columns 0..4 at x-2..x+2, while
                    // an even width of 4 puts them at x-1..x+2.
                    lines.add("setblock world " + (x + col - (width - 1) / 2) + " " + (y + dy) + " "
                            + (z + row - (depth - 1) / 2) + " " + BLOCKS.get(cells.charAt(col)));
                }
            }
        }
        // No layer header was found, for example when the type is unknown.
        if (lines.isEmpty()) {
            throw new IllegalStateException("No blueprint shown for " + type);
        }
        server.run(lines.toArray(String[]::new));
    }

    /**
     * Puts the player on the ground (y 65) under a core built higher up and aims at it: a core is
     * walled in on every side but below.
     */
    static void aimAtCore(TestServer server, String player, int x, int y, int z) {
        // The .5 stands the player in the middle of the block, straight under the core.
        server.run("tp " + player + " world " + x + ".5 65 " + z + ".5", "look " + player + " " + x + " " + y + " " + z);
    }
}
