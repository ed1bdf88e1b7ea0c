// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The server: worlds, players, commands, permissions, plugins and the tick. Everything it prints goes
 * through {@link #print(String)}; log records of any logger are printed as {@code [logger] text}.
 */
public final class StandInServer implements Server {

    private final File serverFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final StandInConsoleSender console;
    private final StandInItemFactory itemFactory;
    private final StandInScoreboardManager scoreboardManager;
    /** Worlds by lower-case name, in creation order. */
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Guards the player maps below, which plugins may read from their own threads. */
    private final Object playerLock = new Object();
    /** Every player the server has a record of, by lower-case name. */
    private final Map<String, StandInPlayer> knownPlayers = new LinkedHashMap<>();
    /** Online players in join order. */
    private final Map<UUID, StandInPlayer> onlinePlayers = new LinkedHashMap<>();
    /** Players that have joined at least once. */
    private final Set<UUID> everJoined = new HashSet<>();
    /** Players online in their first session (they have not played before). */
    private final Set<UUID> firstSession = new HashSet<>();
    /** When each player first joined (milliseconds since 1970), for usercache.yml. */
    private final Map<UUID, Long> firstPlayed = new HashMap<>();
    /** Players of an earlier run not yet back: their playerdata file is read when they join. */
    private final Set<UUID> dataOnDisk = new HashSet<>();
    /** Commands by lower-case name, and by lower-case alias. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, PluginCommand> aliases = new LinkedHashMap<>();
    /** The plugin.yml {@code permission-message} of the commands that have one. */
    private final Map<PluginCommand, String> permissionMessages = new HashMap<>();
    private final Set<NamespacedKey> recipeKeys = ConcurrentHashMap.newKeySet();
    /** The boss bars made by createBossBar, in creation order. */
    private final List<StandInBossBar> bossBars = new CopyOnWriteArrayList<>();
    private volatile int currentTick;
    /** The thread that started the server; it runs the ticks. */
    private final Thread mainThread = Thread.currentThread();

    /** Starts a server in the folder, printing to {@code out}, with the flat default world "world". */
    public StandInServer(File serverFolder, PrintStream out) {
        this.serverFolder = serverFolder;
        this.out = out;
        installLogHandler();
        this.pluginManager = new StandInPluginManager(this);
        this.scheduler = new StandInScheduler(this);
        this.console = new StandInConsoleSender(this);
        this.itemFactory = new StandInItemFactory();
        this.scoreboardManager = new StandInScoreboardManager();
        addWorld(new StandInWorld(this, "world", World.Environment.NORMAL, seedFor("world"), null));
        readUserCache();
    }

    // ---- output ----

    /** Prints one line of output. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Text with its § colour and format codes removed. */
    public static String plain(String text) {
        return text == null ? "" : text.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }

    /** The plain text of a component (legacy codes inside it removed too). */
    public static String plain(Component component) {
        return component == null ? "" : plain(PlainTextComponentSerializer.plainText().serialize(component));
    }

    /** Logs as the server: {@code [Server] LEVEL: message} and the stack trace. */
    public void log(Level level, String message, Throwable thrown) {
        logger.log(level, message, thrown);
    }

    /** Routes every logger (the plugins' included) to {@link #print(String)}. */
    private void installLogHandler() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        SimpleFormatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String source = record.getLoggerName() == null || record.getLoggerName().isEmpty()
                        ? "Log" : record.getLoggerName();
                String tag = "[" + source + "] ";
                // Terminal colour sequences are dropped, as § codes are elsewhere.
                String message = formatter.formatMessage(record).replaceAll("\u001B\\[[0-9;]*m", "");
                // Plugin loggers put their own "[Name] " before the message.
                if (message.startsWith(tag)) {
                    message = message.substring(tag.length());
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                StringBuilder text = new StringBuilder(tag + level + message);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // ---- tick ----

    /** Advances one tick and runs the tasks due on it. */
    public void tick() {
        currentTick++;
        for (World world : getWorlds()) {
            ((StandInWorld) world).tick();
        }
        scheduler.runDueTasks(currentTick);
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // ---- worlds ----

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds.values()) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    /**
     * Returns the world of that name, or creates it with the creator's environment and seed and the
     * generator its "Plugin[:id]" string names.
     */
    @Override
    public World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) {
            return existing;
        }
        String generatorName = creator.generatorName();
        ChunkGenerator generator = resolveGenerator(creator.name(), generatorName);
        Long seed = creator.seedOrNull();
        World world = new StandInWorld(this, creator.name(), creator.environment(),
                seed == null ? seedFor(creator.name()) : seed, generator);
        addWorld(world);
        print("[Server] Created world " + creator.name() + " (" + creator.environment()
                + (generator == null ? ", flat" : ", generator " + generatorName) + ")");
        return world;
    }

    private void addWorld(World world) {
        worlds.put(world.getName().toLowerCase(Locale.ROOT), world);
    }

    /** The generator a "Plugin[:id]" string names, from that plugin's getDefaultWorldGenerator. */
    private ChunkGenerator resolveGenerator(String worldName, String generatorName) {
        if (generatorName == null || generatorName.isBlank()) {
            return null;
        }
        int colon = generatorName.indexOf(':');
        String pluginName = colon < 0 ? generatorName : generatorName.substring(0, colon);
        String id = colon < 0 ? null : generatorName.substring(colon + 1);
        Plugin plugin = pluginManager.getPlugin(pluginName);
        if (plugin == null || !pluginManager.isPluginEnabled(pluginName)) {
            log(Level.WARNING, "Could not set generator for world '" + worldName + "': plugin '" + pluginName
                    + "' is not enabled", null);
            return null;
        }
        return plugin.getDefaultWorldGenerator(worldName, id);
    }

    /** The seed of a world created without one: fixed for its name. */
    private static long seedFor(String worldName) {
        // Bukkit's WorldCreator gives a world made without a seed a random one; here the seed
        // follows from the name, so it is the same in every run.
        return UUID.nameUUIDFromBytes(worldName.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    public File getServerFolder() {
        return serverFolder;
    }

    // ---- players ----

    /** The UUID an offline-mode server gives the name. */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The record of a player by name, made (not online, never joined) when the server has none. */
    public StandInPlayer getOrCreatePlayer(String name) {
        synchronized (playerLock) {
            return knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                    key -> new StandInPlayer(this, name, uuidFor(name)));
        }
    }

    /**
     * A player joins: a new one at the first world's spawn, a returning one where they left (same
     * object, so inventory and state are kept; after a restart, as their playerdata file holds).
     * Fires PlayerJoinEvent. Returns the online player.
     */
    public StandInPlayer join(String name) {
        StandInPlayer player = getOrCreatePlayer(name);
        UUID uuid = player.getUniqueId();
        boolean firstJoin;
        synchronized (playerLock) {
            if (onlinePlayers.containsKey(uuid)) {
                return player;
            }
            firstJoin = everJoined.add(uuid);
            if (firstJoin) {
                firstSession.add(uuid);
                firstPlayed.put(uuid, System.currentTimeMillis());
            }
            onlinePlayers.put(uuid, player);
        }
        if (dataOnDisk.remove(uuid)) {
            readPlayerData(player);
        }
        Location last = player.getLocation();
        if (firstJoin || last == null || !worlds.containsValue(last.getWorld())) {
            player.setLocation(worlds.values().iterator().next().getSpawnLocation());
        }
        ((StandInWorld) player.getWorld()).addEntity(player);
        // This is printed before PlayerJoinEvent, and a join message a listener sets is never
        // shown; a server broadcasts the event's message instead.
        print("[Server] " + player.getName() + " joined the game");
        // Only PlayerJoinEvent fires; the login events a server fires before it do not.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * The player leaves: fires PlayerQuitEvent, closes what they had open, takes them offline and
     * saves their data.
     */
    public StandInPlayer quit(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            return null;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        ((StandInWorld) player.getWorld()).removeEntity(player);
        synchronized (playerLock) {
            onlinePlayers.remove(player.getUniqueId());
            firstSession.remove(player.getUniqueId());
        }
        // A quit message a listener sets on PlayerQuitEvent is not used either.
        print("[Server] " + player.getName() + " left the game");
        writePlayerData(player);
        writeUserCache();
        return player;
    }

    /** Saves the data of the players online, as a stopping server does. */
    public void savePlayers() {
        for (Player player : getOnlinePlayers()) {
            writePlayerData((StandInPlayer) player);
        }
        writeUserCache();
    }

    /** True once a player has joined in an earlier session (false during the first). */
    public boolean hasPlayedBefore(UUID uuid) {
        synchronized (playerLock) {
            return everJoined.contains(uuid) && !firstSession.contains(uuid);
        }
    }

    /** The record of a player that has joined at least once (online or not), or null. */
    public StandInPlayer getKnownPlayer(UUID uuid) {
        synchronized (playerLock) {
            for (StandInPlayer player : knownPlayers.values()) {
                if (player.getUniqueId().equals(uuid) && everJoined.contains(uuid)) {
                    return player;
                }
            }
            return null;
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (playerLock) {
            return List.copyOf(onlinePlayers.values());
        }
    }

    @Override
    public Player getPlayer(UUID uuid) {
        synchronized (playerLock) {
            return onlinePlayers.get(uuid);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (playerLock) {
            for (StandInPlayer player : onlinePlayers.values()) {
                if (player.getName().equalsIgnoreCase(name)) {
                    return player;
                }
            }
            return null;
        }
    }

    /** The online player of that exact name, else the one whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int bestExtra = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                int extra = player.getName().length() - name.length();
                if (extra < bestExtra) {
                    found = player;
                    bestExtra = extra;
                }
            }
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandInOfflinePlayer(this, name, uuidFor(name));
    }

    /** The player if they have been on this server (online: the Player itself), else null. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        synchronized (playerLock) {
            StandInPlayer known = knownPlayers.get(name.toLowerCase(Locale.ROOT));
            if (known == null || !everJoined.contains(known.getUniqueId())) {
                return null;
            }
            return new StandInOfflinePlayer(this, known.getName(), known.getUniqueId());
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        if (online != null) {
            return online;
        }
        StandInPlayer known = getKnownPlayer(uuid);
        return new StandInOfflinePlayer(this, known == null ? null : known.getName(), uuid);
    }

    // ---- player data: usercache.yml and playerdata/<uuid>.yml in the server folder ----

    /** Learns the players of earlier runs from usercache.yml: uuid → name and first-played. */
    private void readUserCache() {
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(new File(serverFolder, "usercache.yml"));
        for (String key : cache.getKeys(false)) {
            UUID uuid = UUID.fromString(key);
            String name = cache.getString(key + ".name");
            knownPlayers.put(name.toLowerCase(Locale.ROOT), new StandInPlayer(this, name, uuid));
            everJoined.add(uuid);
            firstPlayed.put(uuid, cache.getLong(key + ".first-played", 0));
            dataOnDisk.add(uuid);
        }
    }

    private void writeUserCache() {
        YamlConfiguration cache = new YamlConfiguration();
        synchronized (playerLock) {
            for (StandInPlayer player : knownPlayers.values()) {
                UUID uuid = player.getUniqueId();
                if (everJoined.contains(uuid)) {
                    cache.set(uuid + ".name", player.getName());
                    cache.set(uuid + ".first-played", firstPlayed.get(uuid));
                }
            }
        }
        save(cache, new File(serverFolder, "usercache.yml"));
    }

    private File playerDataFile(UUID uuid) {
        return new File(serverFolder, "playerdata/" + uuid + ".yml");
    }

    /**
     * Writes where the player is, their inventory and ender chest (slot → base64 of the item's
     * bytes), game mode and health.
     */
    private void writePlayerData(StandInPlayer player) {
        YamlConfiguration data = new YamlConfiguration();
        Location at = player.getLocation();
        data.set("world", at.getWorld().getName());
        data.set("x", at.getX());
        data.set("y", at.getY());
        data.set("z", at.getZ());
        data.set("yaw", (double) at.getYaw());
        data.set("pitch", (double) at.getPitch());
        writeItems(data, "inventory", player.getInventory());
        writeItems(data, "ender-chest", player.getEnderChest());
        data.set("game-mode", player.getGameMode().name());
        data.set("health", player.getHealth());
        save(data, playerDataFile(player.getUniqueId()));
    }

    private void writeItems(YamlConfiguration data, String path, Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (!StandInInventory.isEmpty(contents[slot])) {
                data.set(path + "." + slot, Base64.getEncoder().encodeToString(itemFactory.serializeItem(contents[slot])));
            }
        }
    }

    /** Gives a player of an earlier run what their playerdata file holds, when there is one. */
    private void readPlayerData(StandInPlayer player) {
        File file = playerDataFile(player.getUniqueId());
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        World world = getWorld(data.getString("world"));
        if (world != null) {
            player.setLocation(new Location(world, data.getDouble("x"), data.getDouble("y"), data.getDouble("z"),
                    (float) data.getDouble("yaw"), (float) data.getDouble("pitch")));
        }
        readItems(data, "inventory", player.getInventory());
        readItems(data, "ender-chest", player.getEnderChest());
        player.setGameMode(GameMode.valueOf(data.getString("game-mode", "SURVIVAL")));
        // Attributes are not kept: health above the default maximum is cut to it. A player who left
        // dead comes back alive.
        double health = data.getDouble("health", 0);
        if (health > 0) {
            player.setHealth(Math.min(health, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()));
        }
    }

    private void readItems(YamlConfiguration data, String path, Inventory inventory) {
        ConfigurationSection slots = data.getConfigurationSection(path);
        if (slots == null) {
            return;
        }
        for (String slot : slots.getKeys(false)) {
            inventory.setItem(Integer.parseInt(slot),
                    itemFactory.deserializeItem(Base64.getDecoder().decode(slots.getString(slot))));
        }
    }

    private void save(YamlConfiguration data, File file) {
        try {
            data.save(file);
        } catch (IOException failure) {
            log(Level.SEVERE, "Could not save " + file, failure);
        }
    }

    // ---- senders, permissions, commands ----

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** The console and every online player. */
    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> audiences = new ArrayList<>();
        audiences.add(console);
        audiences.addAll(getOnlinePlayers());
        return audiences;
    }

    /**
     * An operator has every permission; otherwise the player's explicit setting, else the plugin.yml
     * default of the node (true, false, op, not op); an undeclared node is for operators only.
     */
    public boolean hasPermission(StandInPlayer player, String node) {
        // Here operators pass every check. A Bukkit permissible lets an explicit false setting
        // deny an operator, and also a node whose default is false or not op.
        if (player.isOp()) {
            return true;
        }
        Boolean explicit = player.permissionOverride(node);
        if (explicit != null) {
            return explicit;
        }
        String byDefault = pluginManager.permissionDefault(node);
        if (byDefault == null) {
            return false;
        }
        switch (byDefault.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true":
            case "notop":
            case "!op":
                return true; // "not op": this player is not an operator
            default:
                return false; // false, and "op" for a non-operator
        }
    }

    void registerCommand(PluginCommand command, String permissionMessage) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            aliases.put(alias.toLowerCase(Locale.ROOT), command);
        }
        if (permissionMessage != null) {
            permissionMessages.put(command, permissionMessage);
        }
    }

    /** The command of that name or alias, case-insensitive. */
    @Override
    public PluginCommand getPluginCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(key);
        return command != null ? command : aliases.get(key);
    }

    /**
     * Runs a command line (words split on spaces, an optional leading slash) for the sender: unknown
     * labels and missing permissions are answered with a message; an executor's exception is logged.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String permission = command.getPermission();
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessages.getOrDefault(command,
                    "You do not have permission to use this command."));
            return true;
        }
        try {
            command.execute(sender, label, args);
        } catch (Throwable failure) {
            log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getName(), failure);
        }
        return true;
    }

    // ---- plugins, scheduler, items, inventories ----

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The colour, style and flags are not passed to the bar, unlike Bukkit, whose bar reports
        // them.
        StandInBossBar bar = new StandInBossBar(title);
        bossBars.add(bar);
        return bar;
    }

    public List<StandInBossBar> getBossBars() {
        return List.copyOf(bossBars);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public UnsafeValues getUnsafe() {
        return itemFactory;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // There is no upper bound here: Bukkit also rejects sizes above 54.
        if (size <= 0 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a positive multiple of 9, not " + size);
        }
        return new StandInInventory(owner, size, plain(title));
    }

    /** False for a recipe whose key was added before; there is no crafting grid to match recipes in. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        return !(recipe instanceof Keyed keyed) || recipeKeys.add(keyed.getKey());
    }
}
