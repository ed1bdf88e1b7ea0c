// Part of the stand-in for the Paper server.
package org.example.standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;

/**
 * The server's console. {@code java org.example.standin.Console [--dir <serverFolder>] <plugin.jar>...}
 * starts the server in the folder (default: the current one), loads and enables the plugins, then
 * reads commands from standard input. Each line is echoed as {@code > line}, followed by what it
 * caused; after each line (but {@code tick}) the server runs one tick, so that what a plugin schedules
 * for "the next tick" shows. Output: {@code [Name] text} is what player Name was shown,
 * {@code [Console] text} what the console was sent, {@code [Plugin] text} a plugin's log, and
 * {@code [Server] text} the server's own report. Blank lines are skipped; lines starting with
 * {@code #} are printed as they are (comments in a script). Entities are named by short numbers
 * ({@code 1} or {@code #1}), given in order as the console first sees them, or players by name.
 */
public final class Console {

    private final StandInServer server;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<Entity, Integer> idsByEntity = new IdentityHashMap<>();

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(".");
        List<File> jars = new ArrayList<>();
        boolean softDeps = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) {
                folder = new File(args[++i]);
            } else if (args[i].equals("--soft-deps")) {
                softDeps = true;
            } else {
                jars.add(new File(args[i]));
            }
        }
        if (jars.isEmpty()) {
            System.err.println("Usage: java -jar paper-standin-server.jar [--dir <serverFolder>] [--soft-deps] <plugin.jar>...");
            System.exit(2);
        }
        Console console = start(folder, jars, System.out, softDeps);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Trailing spaces stay: after `tab` they start a new word.
            line = line.stripLeading();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                console.server.print(line);
                continue;
            }
            console.server.print("> " + line);
            if (!console.run(line)) {
                break;
            }
        }
        console.stop();
        System.exit(0);
    }

    /**
     * Starts a server in the folder as main does before it reads input: loads the plugins (jars or
     * folders holding plugin.yml), enables them, fires ServerLoadEvent and prints the ready line. With
     * {@code softDeps} the stand-ins for MythicLib, MythicMobs, MMOItems and Multiverse-Core that this
     * jar holds are loaded first.
     */
    public static Console start(File folder, List<File> jars, PrintStream out, boolean softDeps) {
        folder.mkdirs();
        StandInServer server = new StandInServer(folder.getAbsoluteFile(), out);
        Bukkit.setServer(server);
        StandInPluginManager plugins = server.getPluginManager();
        if (softDeps) {
            try {
                plugins.loadStandInPlugins();
            } catch (Exception failure) {
                server.log(Level.SEVERE, "Could not load the stand-in plugins", failure);
            }
        }
        for (File jar : jars) {
            try {
                plugins.loadPlugin(jar);
            } catch (Exception failure) {
                server.log(Level.SEVERE, "Could not load plugin " + jar, failure);
            }
        }
        plugins.enablePlugins();
        plugins.callEvent(new ServerLoadEvent());
        int enabled = 0;
        for (Plugin plugin : plugins.getPlugins()) {
            enabled += plugins.isPluginEnabled(plugin.getName()) ? 1 : 0;
        }
        server.print("[Server] Done: " + enabled + " plugin(s) enabled, world \"" + server.getWorlds().get(0).getName()
                + "\" ready; reading commands (one tick runs after each)");
        return new Console(server);
    }

    /** Disables the plugins and saves the players' data, as the {@code stop} verb does. */
    public void stop() {
        server.getPluginManager().disablePlugins();
        server.savePlayers();
        server.print("[Server] Stopped");
    }

    public StandInServer getServer() {
        return server;
    }

    /** Runs one console line, then one tick (a {@code tick} line runs its own). False for {@code stop}. */
    public boolean run(String line) {
        String[] words = line.split(" +");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (verb.equals("stop")) {
            return false;
        }
        try {
            runVerb(verb, words, line);
        } catch (IllegalArgumentException wrongUse) {
            server.print("[Server] " + wrongUse.getMessage());
        } catch (RuntimeException failure) {
            server.log(Level.SEVERE, "'" + line + "' failed", failure);
        }
        if (!verb.equals("tick")) {
            server.tick();
        }
        return true;
    }

    private void runVerb(String verb, String[] words, String line) {
        switch (verb) {
            case "join" -> server.join(need(words, 2, "join <name>")[1]);
            case "quit" -> {
                if (server.quit(need(words, 2, "quit <name>")[1]) == null) {
                    throw new IllegalArgumentException(words[1] + " is not online");
                }
            }
            case "op" -> {
                StandInPlayer player = server.getOrCreatePlayer(need(words, 2, "op <name>")[1]);
                player.setOp(true);
                server.print("[Server] Made " + player.getName() + " a server operator");
            }
            case "perm" -> {
                need(words, 3, "perm <name> <node> [false]");
                boolean value = !(words.length > 3 && words[3].equalsIgnoreCase("false"));
                StandInPlayer player = server.getOrCreatePlayer(words[1]);
                player.setPermission(words[2], value);
                server.print("[Server] " + player.getName() + ": " + words[2] + " = " + value);
            }
            case "as" -> {
                need(words, 3, "as <name> <command line>");
                online(words[1]).performCommand(rest(line, 2));
            }
            case "chat" -> {
                need(words, 3, "chat <name> <text>");
                chat(online(words[1]), rest(line, 2));
            }
            case "click" -> {
                String usage = "click <name> <slot> [left|right|shift|shiftright|middle|drop|number <key>]";
                need(words, 3, usage);
                ClickType click = clickType(words.length > 3 ? words[3] : "left");
                // The number keys 1-9 are hotbar buttons 0-8.
                int hotbarButton = click == ClickType.NUMBER_KEY ? number(need(words, 5, usage)[4]) - 1 : -1;
                online(words[1]).click(number(words[2]), click, hotbarButton);
            }
            case "close" -> online(need(words, 2, "close <name>")[1]).closeInventory();
            case "give" -> give(need(words, 3, "give <name> <MATERIAL> [n]"));
            case "hold" -> {
                need(words, 3, "hold <name> <slot>");
                StandInPlayer player = online(words[1]);
                StandInPlayerInventory inventory = player.getInventory();
                inventory.setHeldItemSlot(number(words[2]));
                server.print("[Server] " + player.getName() + " holds slot " + words[2] + ": "
                        + describe(inventory.getItemInMainHand()));
            }
            case "inv" -> printInventory(online(need(words, 2, "inv <name>")[1]));
            case "effects" -> printEffects(online(need(words, 2, "effects <name>")[1]));
            case "hud" -> printHud(online(need(words, 2, "hud <name>")[1]));
            case "tp" -> {
                need(words, 6, "tp <name> <world> <x> <y> <z> [yaw pitch]");
                StandInPlayer player = online(words[1]);
                float yaw = words.length > 7 ? (float) decimal(words[6]) : player.getLocation().getYaw();
                float pitch = words.length > 7 ? (float) decimal(words[7]) : player.getLocation().getPitch();
                player.teleport(new Location(world(words[2]), decimal(words[3]), decimal(words[4]), decimal(words[5]),
                        yaw, pitch));
            }
            case "look" -> look(need(words, 5, "look <name> <x> <y> <z>"));
            case "break" -> breakBlock(need(words, 5, "break <name> <x> <y> <z>"));
            case "place" -> place(need(words, 6, "place <name> <x> <y> <z> <MATERIAL>"));
            case "use" -> use(need(words, 2, "use <name> [<x> <y> <z>] [left] | use <name> entity <id>"));
            case "sneak" -> {
                StandInPlayer player = online(need(words, 2, "sneak <name>")[1]);
                // The sneak state flips with no PlayerToggleSneakEvent. On Paper, a player who
                // starts or stops sneaking fires that event first, so listeners see it.
                player.setSneaking(!player.isSneaking());
                server.print("[Server] " + player.getName() + (player.isSneaking() ? " is sneaking" : " stopped sneaking"));
            }
            case "sprint" -> sprint(online(need(words, 2, "sprint <name>")[1]));
            case "eat" -> eat(online(need(words, 2, "eat <name>")[1]));
            case "tab" -> tab(online(need(words, 3, "tab <name> <command line>")[1]), rest(line, 2));
            case "spawn" -> {
                need(words, 6, "spawn <world> <TYPE> <x> <y> <z>");
                World world = world(words[1]);
                Entity entity = world.spawnEntity(new Location(world, decimal(words[3]), decimal(words[4]),
                        decimal(words[5])), entityType(words[2]));
                server.print("[Server] Spawned " + describe(entity));
            }
            case "entities" -> {
                for (World world : words.length > 1 ? List.of(world(words[1])) : server.getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        server.print("[Server] " + describe(entity));
                    }
                }
            }
            case "fish" -> fish(need(words, 2, "fish <name> [MATERIAL]"));
            case "pickup" -> {
                need(words, 3, "pickup <name> <entity>");
                StandInPlayer player = online(words[1]);
                if (!(entity(words[2]) instanceof Item item)) {
                    throw new IllegalArgumentException(describe(entity(words[2])) + " is not an item");
                }
                pickup(player, item);
            }
            case "craft" -> craft(need(words, 3, "craft <name> <MATERIAL> [n]"));
            case "attack" -> attack(need(words, 3, "attack <name> <id> [damage]"));
            case "kill" -> kill(need(words, 2, "kill <id> [by <name>]"));
            case "respawn" -> respawn(online(need(words, 2, "respawn <name>")[1]));
            case "explode" -> explode(need(words, 2, "explode <entity> [power]"));
            case "move" -> move(need(words, 5, "move <name> <x> <y> <z>"));
            case "sign" -> sign(need(words, 6, "sign <name> <x> <y> <z> <line>|<line>|..."), line);
            case "setblock" -> setBlock(need(words, 6, "setblock <world> <x> <y> <z> <MATERIAL>[property=value,...]"));
            case "block" -> {
                Block block = block(need(words, 5, "block <world> <x> <y> <z>"), 1);
                server.print("[Server] " + where(block) + ": " + block.getType() + " " + block.getBlockData() + " in " + block.getBiome());
            }
            case "createworld" -> {
                need(words, 2, "createworld <name> [generator] [normal|nether|the_end]");
                if (server.getWorld(words[1]) != null) {
                    throw new IllegalArgumentException("World " + words[1] + " exists");
                }
                WorldCreator creator = new WorldCreator(words[1]);
                // After the name: a word naming an environment sets it, any other word is the generator.
                for (int i = 2; i < words.length; i++) {
                    World.Environment environment = environmentOrNull(words[i]);
                    if (environment != null) {
                        creator.environment(environment);
                    } else {
                        creator.generator(words[i]);
                    }
                }
                server.createWorld(creator);
            }
            case "weather" -> {
                need(words, 3, "weather <world> storm|clear");
                StandInWorld world = (StandInWorld) world(words[1]);
                if (!words[2].equalsIgnoreCase("storm") && !words[2].equalsIgnoreCase("clear")) {
                    throw new IllegalArgumentException("Weather is storm or clear, not " + words[2]);
                }
                world.setStorm(words[2].equalsIgnoreCase("storm"));
                server.print("[Server] " + world.getName() + (world.hasStorm() ? " has a storm" : " is clear"));
            }
            case "tick" -> {
                int count = words.length > 1 ? number(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    server.tick();
                }
                server.print("[Server] Tick " + server.getCurrentTick());
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    // ---- verbs with more to them ----

    /** Fires the chat event; unless cancelled, every online player sees the line its renderer makes. */
    private void chat(StandInPlayer player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Every online player gets the rendered line here, and the event is called on the console
        // thread. On Paper, the event's viewers set decides who sees the line, listeners may
        // change that set, and the event is fired off the main thread.
        for (Player viewer : server.getOnlinePlayers()) {
            viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
        }
    }

    private void give(String[] words) {
        StandInPlayer player = online(words[1]);
        Material material = material(words[2]);
        int amount = words.length > 3 ? number(words[3]) : 1;
        Map<Integer, ItemStack> left = player.getInventory().addItem(new ItemStack(material, amount));
        int notGiven = 0;
        for (ItemStack stack : left.values()) {
            notGiven += stack.getAmount();
        }
        server.print("[Server] Gave " + (amount - notGiven) + " " + material + " to " + player.getName()
                + (notGiven > 0 ? " (" + notGiven + " did not fit)" : ""));
    }

    /** Prints the player's non-empty slots as {@code slot MATERIAL xN "name"; ...}. */
    private void printInventory(StandInPlayer player) {
        StandInPlayerInventory inventory = player.getInventory();
        String slots = inventory.describeSlots();
        server.print("[Server] Inventory of " + player.getName() + " (holding slot " + inventory.getHeldItemSlot() + ")"
                + (slots.isEmpty() ? " is empty" : ": " + slots));
    }

    /** Prints the player's potion effects as {@code TYPE amplifier N, T ticks; ...}. */
    private void printEffects(StandInPlayer player) {
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(effect.getType().getName() + " amplifier " + effect.getAmplifier() + ", "
                    + effect.getDuration() + " ticks");
        }
        if (player.getFireTicks() > 0) {
            effects.add("FIRE " + player.getFireTicks() + " ticks");
        }
        server.print("[Server] Effects of " + player.getName()
                + (effects.isEmpty() ? ": none" : ": " + String.join("; ", effects)));
    }

    /**
     * Prints the sidebar of the player's scoreboard as its title and {@code score text; ...} (highest
     * score first), and the visible boss bars shown to the player as {@code "title" progress; ...}.
     */
    private void printHud(StandInPlayer player) {
        StandInObjective sidebar = player.getScoreboard() instanceof StandInScoreboard board
                ? board.getObjective(DisplaySlot.SIDEBAR) : null;
        if (sidebar == null) {
            server.print("[Server] Sidebar of " + player.getName() + ": none");
        } else {
            List<Map.Entry<String, Integer>> scores = new ArrayList<>(sidebar.scores().entrySet());
            scores.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                    .thenComparing(Map.Entry.comparingByKey()));
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, Integer> score : scores) {
                lines.add(score.getValue() + " " + StandInServer.plain(score.getKey()));
            }
            server.print("[Server] Sidebar of " + player.getName() + " \"" + StandInServer.plain(sidebar.displayName())
                    + "\"" + (lines.isEmpty() ? "" : ": " + String.join("; ", lines)));
        }
        List<String> bars = new ArrayList<>();
        for (StandInBossBar bar : server.getBossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(player)) {
                bars.add(String.format(Locale.ROOT, "\"%s\" %.2f", StandInServer.plain(bar.getTitle()),
                        bar.getProgress()));
            }
        }
        for (BossBar bar : player.getShownBossBars()) {
            bars.add(String.format(Locale.ROOT, "\"%s\" %.2f", StandInServer.plain(bar.name()), bar.progress()));
        }
        server.print("[Server] Boss bars of " + player.getName()
                + (bars.isEmpty() ? ": none" : ": " + String.join("; ", bars)));
    }

    /** Turns the player to face the centre of the block from their eyes. */
    private void look(String[] words) {
        StandInPlayer player = online(words[1]);
        Location eye = player.getEyeLocation();
        double dx = number(words[2]) + 0.5 - eye.getX();
        double dy = number(words[3]) + 0.5 - eye.getY();
        double dz = number(words[4]) + 0.5 - eye.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        Location at = player.getLocation();
        // Only the rotation changes, and no PlayerMoveEvent is fired. On Paper, a player turning
        // their head fires one.
        player.setLocation(new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), yaw, pitch));
        server.print(String.format(Locale.ROOT, "[Server] %s looks at %s %s %s (yaw %.1f, pitch %.1f)",
                player.getName(), words[2], words[3], words[4], yaw, pitch));
    }

    /** BlockBreakEvent; unless cancelled the block breaks, dropping its items if the event still wants them. */
    private void breakBlock(String[] words) {
        StandInPlayer player = online(words[1]);
        Block block = player.getWorld().getBlockAt(number(words[2]), number(words[3]), number(words[4]));
        Material before = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[Server] Breaking " + before + " at " + where(block) + " was cancelled");
            return;
        }
        // No BlockDropItemEvent or experience drop follows the break here, unlike Paper when a
        // player breaks a block.
        if (event.isDropItems()) {
            block.breakNaturally(player.getInventory().getItemInMainHand());
        } else {
            block.setType(Material.AIR);
        }
        server.print("[Server] " + player.getName() + " broke " + before + " at " + where(block));
    }

    /**
     * Sets the block, then fires BlockPlaceEvent with the held stack when it is of that material (one
     * of it is used up) or else a new one; a cancelled placement puts the old block back.
     */
    private void place(String[] words) {
        StandInPlayer player = online(words[1]);
        Material material = material(words[5]);
        Block block = player.getWorld().getBlockAt(number(words[2]), number(words[3]), number(words[4]));
        BlockState replaced = block.getState();
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        boolean fromHand = held != null && held.getType() == material;
        ItemStack inHand = fromHand ? held : new ItemStack(material);
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, inHand, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            replaced.update(true, false);
            server.print("[Server] Placing " + material + " at " + where(block) + " was cancelled");
            return;
        }
        if (fromHand) {
            held.setAmount(held.getAmount() - 1);
            inventory.setItemInMainHand(held.getAmount() > 0 ? held : null);
        }
        server.print("[Server] " + player.getName() + " placed " + material + " at " + where(block));
    }

    /** Right click (or left with "left") on a block or in the air with the held item, or on an entity. */
    private void use(String[] words) {
        StandInPlayer player = online(words[1]);
        if (words.length > 3 && words[2].equalsIgnoreCase("entity")) {
            server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, entity(words[3])));
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack item = held == null || held.getType() == Material.AIR ? null : held;
        boolean left = words[words.length - 1].equalsIgnoreCase("left");
        int coordinates = words.length - 2 - (left ? 1 : 0);
        PlayerInteractEvent event;
        if (coordinates == 3) {
            Block block = player.getWorld().getBlockAt(number(words[2]), number(words[3]), number(words[4]));
            event = new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                    item, block, BlockFace.UP, EquipmentSlot.HAND);
        } else if (coordinates == 0 && !left) {
            event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND);
        } else {
            throw new IllegalArgumentException("Usage: use <name> [<x> <y> <z>] [left] | use <name> entity <id>"
                    + " (a left click needs a block)");
        }
        server.getPluginManager().callEvent(event);
        Block clicked = event.getClickedBlock();
        if (event.isCancelled() || left || clicked == null) {
            return;
        }
        // As a server does: an uncancelled right click opens a container's inventory, and opens or
        // closes a door (both halves), trapdoor or fence gate; an iron door only reacts to redstone.
        if (clicked.getState() instanceof Container container) {
            player.openInventory(container.getInventory());
        } else if (clicked.getBlockData() instanceof Openable openable && clicked.getType() != Material.IRON_DOOR) {
            openable.setOpen(!openable.isOpen());
            clicked.setBlockData(openable);
            if (openable instanceof Bisected half) {
                Block other = clicked.getRelative(half.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
                if (other.getType() == clicked.getType() && other.getBlockData() instanceof Openable otherHalf) {
                    otherHalf.setOpen(openable.isOpen());
                    other.setBlockData(otherHalf);
                }
            }
            server.print("[Server] " + player.getName() + (openable.isOpen() ? " opened " : " closed ")
                    + clicked.getType() + " at " + where(clicked));
        }
    }

    /** The player walks to the position in their world: PlayerMoveEvent(from, to), then the move. */
    private void move(String[] words) {
        StandInPlayer player = online(words[1]);
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), decimal(words[2]), decimal(words[3]), decimal(words[4]),
                from.getYaw(), from.getPitch());
        // The move below happens even if a listener cancels the event or gives it another
        // destination. On Paper, a cancelled move puts the player back at from, and a new to is
        // where the player ends up.
        server.getPluginManager().callEvent(new PlayerMoveEvent(player, from.clone(), to));
        player.setLocation(to);
        server.print(String.format(Locale.ROOT, "[%s] moved to %s %.1f %.1f %.1f", player.getName(),
                to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
    }

    /** PlayerToggleSprintEvent; unless cancelled the player starts or stops sprinting. */
    private void sprint(StandInPlayer player) {
        PlayerToggleSprintEvent event = new PlayerToggleSprintEvent(player, !player.isSprinting());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[Server] Toggling the sprint of " + player.getName() + " was cancelled");
            return;
        }
        player.setSprinting(event.isSprinting());
        server.print("[Server] " + player.getName() + (player.isSprinting() ? " is sprinting" : " stopped sprinting"));
    }

    /** The player eats or drinks the held item: PlayerItemConsumeEvent, then one of it is used up. */
    private void eat(StandInPlayer player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (StandInInventory.isEmpty(held)) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, held.clone());
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            server.print("[Server] Consuming " + describe(held) + " was cancelled");
            return;
        }
        server.print("[Server] " + player.getName() + " consumed " + event.getItem().getType());
        // Only the held stack's count drops here. No food, saturation or potion effect is applied,
        // and an item set on the event does not take the held stack's place as it does on Paper.
        held.setAmount(held.getAmount() - 1);
        inventory.setItemInMainHand(held.getAmount() > 0 ? held : null);
    }

    /**
     * Prints what the command's tab completer offers the player for the command line; the last word
     * (empty after a trailing space) is the one being completed.
     */
    private void tab(StandInPlayer player, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) {
            throw new IllegalArgumentException("Unknown command " + words[0]);
        }
        List<String> offered = command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        server.print("[Server] Tab after \"/" + commandLine + "\": "
                + (offered.isEmpty() ? "nothing" : String.join(", ", offered)));
    }

    /** The player writes up to four lines (split at |) on the sign block; prints the lines written. */
    private void sign(String[] words, String line) {
        StandInPlayer player = online(words[1]);
        Block block = player.getWorld().getBlockAt(number(words[2]), number(words[3]), number(words[4]));
        List<Component> lines = new ArrayList<>();
        for (String text : rest(line, 5).split("\\|", -1)) {
            lines.add(Component.text(text.trim()));
        }
        while (lines.size() < 4) {
            lines.add(Component.empty());
        }
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        // The event's cancellation is not checked, and the sign block's text is not updated here.
        // Only the event's lines are printed, whereas on Paper a cancelled change leaves the sign
        // as it was.
        server.getPluginManager().callEvent(event);
        List<String> written = new ArrayList<>();
        for (Component text : event.lines()) {
            written.add(PlainTextComponentSerializer.plainText().serialize(text));
        }
        server.print("[Server] Sign at " + where(block) + ": " + String.join(" | ", written));
    }

    /**
     * Sets the block's type and, if given as {@code MATERIAL[property=value,...]}, its block data
     * properties (level, lit, age, open, facing, half...).
     */
    private void setBlock(String[] words) {
        Block block = block(words, 1);
        String[] typeAndData = words[5].split("\\[", 2);
        Material material = material(typeAndData[0]);
        BlockData data = StandInBlockData.create(material);
        if (typeAndData.length > 1) {
            for (String pair : typeAndData[1].replace("]", "").split(",")) {
                String[] property = pair.split("=", 2);
                if (property.length < 2) {
                    throw new IllegalArgumentException("Block data is property=value, not " + pair);
                }
                StandInBlockData.setProperty(data, property[0].trim(), property[1].trim());
            }
        }
        block.setType(material);
        if (typeAndData.length > 1) {
            block.setBlockData(data);
        }
        server.print("[Server] " + where(block) + " is now " + block.getType()
                + (typeAndData.length > 1 ? " " + block.getBlockData() : ""));
    }

    /**
     * The player reels in a catch (COD unless named): it lands as an item at the player, PlayerFishEvent
     * (CAUGHT_FISH) fires with it, then the player picks it up.
     */
    private void fish(String[] words) {
        StandInPlayer player = online(words[1]);
        Material material = words.length > 2 ? material(words[2]) : Material.COD;
        Item caught = player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(material));
        // Whether the fish event was cancelled is not checked: the catch is already on the ground
        // and is picked up anyway. On Paper, cancelling the event stops the catch.
        server.getPluginManager().callEvent(new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_FISH));
        server.print("[Server] " + player.getName() + " caught " + describe(caught.getItemStack()));
        if (caught.isValid()) {
            pickup(player, caught);
        }
    }

    /**
     * EntityPickupItemEvent; unless cancelled the item's stack goes into the inventory and the item is
     * gone, or what did not fit stays on the ground.
     */
    private void pickup(StandInPlayer player, Item item) {
        // Only EntityPickupItemEvent fires here. Paper fires PlayerAttemptPickupItemEvent for a
        // player before it.
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            server.print("[Server] Picking up " + describe(item) + " was cancelled");
            return;
        }
        ItemStack stack = item.getItemStack();
        int notTaken = 0;
        for (ItemStack left : player.getInventory().addItem(stack.clone()).values()) {
            notTaken += left.getAmount();
        }
        server.print("[Server] " + player.getName() + " picked up " + describe(stack)
                + (notTaken > 0 ? " (" + notTaken + " did not fit)" : ""));
        if (notTaken > 0) {
            ItemStack rest = stack.clone();
            rest.setAmount(notTaken);
            item.setItemStack(rest);
        } else {
            item.remove();
        }
    }

    /**
     * The player takes n of the material out of the result slot of their crafting grid: CraftItemEvent
     * with a recipe of that result; unless cancelled the result goes into the inventory (the grid's
     * ingredients are not modelled).
     */
    private void craft(String[] words) {
        StandInPlayer player = online(words[1]);
        ItemStack result = new ItemStack(material(words[2]), words.length > 3 ? number(words[3]) : 1);
        Recipe recipe = result::clone;
        CraftItemEvent event = new CraftItemEvent(recipe, player.getOpenInventory(), InventoryType.SlotType.RESULT, 0,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[Server] Crafting " + describe(result) + " was cancelled");
            return;
        }
        player.getInventory().addItem(recipe.getResult());
        server.print("[Server] " + player.getName() + " crafted " + describe(result));
    }

    /**
     * EntityDamageByEntityEvent with the given damage, else the player's attack damage attribute
     * (1 without one); unless cancelled the target takes the event's final damage.
     */
    private void attack(String[] words) {
        StandInPlayer player = online(words[1]);
        if (!(entity(words[2]) instanceof LivingEntity target)) {
            throw new IllegalArgumentException(describe(entity(words[2])) + " cannot be attacked");
        }
        // The damage comes only from the command or the attribute. Paper also adds weapon
        // enchantments and critical hits and scales by the attack cooldown before firing the
        // event.
        double damage;
        if (words.length > 3) {
            damage = decimal(words[3]);
        } else {
            AttributeInstance attribute = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            damage = attribute == null ? 1.0 : attribute.getValue();
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[Server] The attack on " + describe(target) + " was cancelled");
            return;
        }
        target.damage(event.getFinalDamage(), player);
        server.print(String.format(Locale.ROOT, "[Server] %s hit %s for %.1f", player.getName(),
                describe(target), event.getFinalDamage()));
    }

    /** PlayerRespawnEvent at the main world's spawn; the player comes back where the event says. */
    private void respawn(StandInPlayer player) {
        // The event always starts at the main world's spawn here. On Paper, it starts at the
        // player's bed or respawn anchor when one is set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, server.getWorlds().get(0).getSpawnLocation());
        server.getPluginManager().callEvent(event);
        player.respawn(event.getRespawnLocation());
        Location at = player.getLocation();
        server.print(String.format(Locale.ROOT, "[%s] respawned in %s %.1f %.1f %.1f", player.getName(),
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
    }

    /**
     * The entity explodes: EntityExplodeEvent with the non-air blocks within power (default 3) of it;
     * the blocks left in the event break and the entity is gone.
     */
    private void explode(String[] words) {
        Entity source = entity(words[1]);
        double power = words.length > 2 ? decimal(words[2]) : 3.0;
        Location at = source.getLocation();
        int radius = (int) Math.ceil(power);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                    // Blocks are picked by distance alone here. Paper's explosions trace rays that
                    // each block's blast resistance weakens, so resistant blocks shield those
                    // behind them.
                    if (dx * dx + dy * dy + dz * dz <= power * power && !block.getType().isAir()
                            && block.getType() != Material.BEDROCK) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(blocks);
        server.getPluginManager().callEvent(event);
        // The event's cancellation is not checked: the listed blocks are cleared even when a
        // listener cancels, and none drop items. On Paper, a cancelled explosion breaks nothing,
        // and broken blocks may drop items according to the event's yield.
        for (Block block : event.blockList()) {
            block.setType(Material.AIR);
        }
        if (!(source instanceof Player)) {
            source.remove();
        }
        server.print("[Server] " + describe(source) + " exploded; " + event.blockList().size() + " blocks destroyed");
    }

    /** Kills a living entity (by the player, who is then its killer) or removes any other entity. */
    private void kill(String[] words) {
        Entity target = entity(words[1]);
        Player killer = words.length > 3 && words[2].equalsIgnoreCase("by") ? online(words[3]) : null;
        if (target instanceof LivingEntity living) {
            if (killer != null) {
                living.damage(living.getHealth(), killer);
            } else {
                living.damage(living.getHealth());
            }
        } else {
            target.remove();
        }
        server.print("[Server] Killed " + describe(target) + (killer != null ? " by " + killer.getName() : ""));
    }

    // ---- arguments ----

    private static String[] need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
        return words;
    }

    /** The line after its first {@code skip} words, as typed. */
    private static String rest(String line, int skip) {
        return line.split(" +", skip + 1)[skip];
    }

    private StandInPlayer online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandInPlayer) player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    private Block block(String[] words, int from) {
        return world(words[from]).getBlockAt(number(words[from + 1]), number(words[from + 2]), number(words[from + 3]));
    }

    /** An entity by its console number, or an online player by name. */
    private Entity entity(String token) {
        if (!token.matches("#?\\d+")) {
            return online(token);
        }
        int id = Integer.parseInt(token.replace("#", ""));
        if (!entitiesById.containsKey(id)) {
            for (World world : server.getWorlds()) {
                for (Entity entity : world.getEntities()) {
                    idOf(entity);
                }
            }
        }
        Entity entity = entitiesById.get(id);
        if (entity == null) {
            throw new IllegalArgumentException("No entity #" + id);
        }
        return entity;
    }

    private int idOf(Entity entity) {
        return idsByEntity.computeIfAbsent(entity, key -> {
            int id = entitiesById.size() + 1;
            entitiesById.put(id, key);
            return id;
        });
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notNumber) {
            throw new IllegalArgumentException("Not a whole number: " + text);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException notNumber) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }

    /** The environment a word names (normal, nether, the_end, any case), or null. */
    private static World.Environment environmentOrNull(String word) {
        for (World.Environment environment : World.Environment.values()) {
            if (environment.name().equalsIgnoreCase(word)) {
                return environment;
            }
        }
        return null;
    }

    private static Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("Unknown entity type " + name);
        }
    }

    private static ClickType clickType(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shiftright" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            case "drop" -> ClickType.DROP;
            case "number" -> ClickType.NUMBER_KEY;
            default -> throw new IllegalArgumentException(
                    "Click is left, right, shift, shiftright, middle, drop or number, not " + name);
        };
    }

    // ---- descriptions ----

    private static String where(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    /** {@code #3 ZOMBIE at world 10.5 65.0 3.5 (health 20.0)}. */
    private String describe(Entity entity) {
        Location at = entity.getLocation();
        String text = String.format(Locale.ROOT, "#%d %s at %s %.1f %.1f %.1f", idOf(entity),
                entity instanceof Player player ? player.getName() : entity.getType().name(),
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
        if (entity instanceof Item item) {
            text += " " + describe(item.getItemStack());
        }
        if (entity instanceof LivingEntity living) {
            text += living.isDead() ? " (dead)" : String.format(Locale.ROOT, " (health %.1f)", living.getHealth());
        }
        return text;
    }

    /** {@code MATERIAL xN "name"}, or {@code empty}. */
    private static String describe(ItemStack item) {
        return StandInInventory.isEmpty(item) ? "empty" : StandInInventory.describe(item);
    }
}
