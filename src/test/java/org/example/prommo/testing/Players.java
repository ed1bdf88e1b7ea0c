package org.example.prommo.testing;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.TextUtil;

/** Sets up players in a {@link TestServer} the way a player does it: through the menus and chat. */
public final class Players {

    /**
     * Groups: 1 is the slot number and 2 is the quoted display name; the material and amount are
     * only matched.
     */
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
        // The 25 ticks give the character menu time to open after the join.
        String menu = step(out, server.run("join " + player, "tick 25"), "opened \"Your characters\"");
        // "New character" asks for the name in chat, and the next chat line is taken as that name.
        step(out, server.run("click " + player + " " + slotOf(menu, "New character")), "in chat");
        String eras = step(out, server.run("chat " + player + " " + character), "opened \"Choose your era\"");
        String races = step(out, server.run("click " + player + " " + slotOf(eras, era)), "opened \"Choose your race\"");
        String classes = step(out, server.run("click " + player + " " + slotOf(races, race)), "opened \"Choose your class\"");
        step(out, server.run("click " + player + " " + slotOf(classes, clazz)), "Class chosen");
        return out.toString();
    }

    /** Creates a character for each of the players as {@link #createCharacter(TestServer, String)} does. */
    public static void createCharacters(TestServer server, String... names) {
        for (String name : names) {
            createCharacter(server, name);
        }
    }

    /**
     * Creates a character for each of the players as {@link #createCharacter(TestServer, String)} does
     * and empties their inventories (the starter kit), for tests that put items in given slots.
     */
    public static void createCharactersWithEmptyInventories(TestServer server, String... names) {
        createCharacters(server, names);
        for (String name : names) {
            // The wizard hands out the starter kit, so the inventories are cleared only after
            // every character exists.
            server.player(name).getInventory().clear();
        }
    }

    /** A player with a character ({@link #createCharacter(TestServer, String)}) who is an operator. */
    public static void createOperatorWithCharacter(TestServer server, String name) {
        createCharacter(server, name);
        server.run("op " + name);
    }

    /**
     * Joins the players (not online yet) and closes the character menu that opens after the join;
     * without a character it opens again two ticks later.
     */
    public static void joinAndCloseCharacterMenu(TestServer server, String... names) {
        for (String name : names) {
            server.run("join " + name);
        }
        // One tick run after all the joins lets every player's menu open at once.
        server.run("tick 25");
        for (String name : names) {
            // Nothing here ticks after the close, so a player without a character sees the menu
            // again once the caller ticks two or more times.
            server.run("close " + name);
        }
    }

    /**
     * The leader (with no guild) founds the guild "&lt;leader&gt;'s Gilde" in the no-guild hub; each
     * member is invited and joins it by command.
     */
    public static void foundGuild(TestServer server, String leader, String... members) {
        String hub = server.run("as " + leader + " pm guild");
        // Closes the guild menu that opens after the guild is created.
        server.run("click " + leader + " " + slotOf(hub, "Create a guild"), "close " + leader);
        for (String member : members) {
            // The member joins by the guild's name, which is always the leader's name followed by
            // "'s Gilde".
            server.run("as " + leader + " pm guild invite " + member,
                    "as " + member + " pm guild join " + leader + "'s Gilde");
        }
    }

    /** Chooses the profession (e.g. "Miner") in the main menu's profession menu. */
    public static void chooseProfession(TestServer server, String name, String profession) {
        String main = server.run("as " + name + " pm");
        String menu = server.run("click " + name + " " + slotOf(main, "Professions"));
        server.run("click " + name + " " + slotOf(menu, profession), "close " + name);
    }

    /** Opens the server shop's category (e.g. "Food") from the shop hub; returns what it printed. */
    public static String openServerShopCategory(TestServer server, String name, String category) {
        // The hub's slot 11 is fixed here; only the category is looked up by name.
        String categories = server.run("as " + name + " pm shop", "click " + name + " 11");
        return server.run("click " + name + " " + slotOf(categories, category));
    }

    /** Puts {@code amount} of {@code material} in the player's main hand (the starter kit fills the hotbar). */
    public static void holdInMainHand(TestServer server, String name, Material material, int amount) {
        server.server().getPlayerExact(name).getInventory().setItemInMainHand(new ItemStack(material, amount));
    }

    /** The id of the player (online or not). */
    public static UUID uniqueId(TestServer server, String name) {
        return server.server().getOfflinePlayer(name).getUniqueId();
    }

    /** The profile the plugin holds for the player (the active character's). */
    public static PlayerProfile profileOf(TestServer server, String name) {
        return server.plugin().getProfileService().loadOrCreate(uniqueId(server, name));
    }

    /** The player's balance in the plugin's wallet economy. */
    public static double balanceOf(TestServer server, String name) {
        return server.plugin().getEconomy().getBalance(uniqueId(server, name));
    }

    /** The lore of a slot of the player's open menu, colour codes removed. */
    public static List<String> loreOfOpenSlot(TestServer server, String name, int slot) {
        ItemStack item = server.server().getPlayerExact(name).getOpenInventory().getTopInventory().getItem(slot);
        // Drops every "§" and the character after it, which removes legacy colour and format
        // codes.
        return TextUtil.legacyLore(item.getItemMeta()).stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }

    /** The raw slot of the icon called {@code name} in the last inventory opened in {@code output}. */
    public static int slotOf(String output, String name) {
        // Only the text after the last "opened" is searched; with no "opened" at all (-1), the
        // whole output is searched.
        int opened = output.lastIndexOf("opened \"");
        Matcher m = SLOT.matcher(output.substring(Math.max(opened, 0)));
        while (m.find()) {
            // The first icon whose name matches exactly wins; names are compared with case.
            if (m.group(2).equals(name)) {
                return Integer.parseInt(m.group(1));
            }
        }
        throw new IllegalStateException("No slot \"" + name + "\" in:\n" + output);
    }

    /**
     * out collects every step so far, so the failure message shows the whole walk up to the step
     * that failed.
     */
    private static String step(StringBuilder out, String printed, String expected) {
        out.append(printed);
        if (!printed.contains(expected)) {
            throw new IllegalStateException("Expected \"" + expected + "\" in:\n" + out);
        }
        return printed;
    }
}
