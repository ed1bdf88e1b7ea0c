/*
 * Keeps a registry of reactor multiblocks in three maps that always change together: reactors by
 * id, each core block's position key to its id, and each owner to their ids. A player creates a
 * reactor only after the blocks around the chosen core match one of the static layered blueprints.
 * A repeating Bukkit timer then ticks every active reactor: it refuels from nearby containers,
 * adds energy, moves between RUNNING, OFFLINE and OVERLOADING, and saves the whole set. The
 * constructor loads saved state once, importing a legacy reactors.yml if storage is empty, and
 * each change is saved right away through saveToStorage.
 */
package org.example.prommo.reactor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Reactor;
import org.example.prommo.storage.StorageModels;
import org.example.prommo.util.TextUtil;
import org.jetbrains.annotations.Nullable;

/**
 * Manages MMO reactor multiblocks, energy production ticks, persistence and structure validation.
 */
public class ReactorManager extends AbstractPrommoManager {

    /**
     * Primary registry keyed by reactor id. The timer, saveToStorage and isReactorStructureBlock
     * iterate its values; a ConcurrentHashMap lets that iteration go on while entries are added or
     * removed without throwing ConcurrentModificationException.
     */
    private final Map<Long, Reactor> reactors = new ConcurrentHashMap<>();
    /** world:x:y:z -> reactor id (core block key) */
    private final Map<String, Long> blockIndex = new ConcurrentHashMap<>();
    /** owner -> reactor ids */
    private final Map<UUID, Set<Long>> owned = new ConcurrentHashMap<>();
    /**
     * Next id for createReactor, which post-increments it. After loading it is at least one past
     * the largest id seen, so stored ids are not handed out again. It is stored with every
     * saveToStorage call.
     */
    private long nextId = 1L;
    /**
     * Handle of the repeating timer. startTask cancels any previous handle before scheduling, so a
     * reload never leaves two timers ticking the same reactors.
     */
    private BukkitTask task;
    /**
     * Read only by loadPersistedData, and only when storage returned no reactor rows; after a
     * successful import the file is renamed so it is not imported again.
     */
    private final File legacyYamlFile;

    /**
     * Blueprint: layers from bottom to top (Y). Each layer holds width×depth cells
     * (index = z * width + x), XZ relative to the core. Space, '_' and 'X' are skipped;
     * every other character is a block code checked by {@code matches}.
     */
    public record Blueprint(String type, int width, int depth, List<String> layers) {

        /**
         * Builds a one-line summary of each layer's cell count, sent to the player after a failed
         * validation. For BASIC it gives "L0: 25 cells  L1: 25 cells ..." through L4, with the
         * trailing spaces trimmed.
         */
        public String describeLayers() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < layers.size(); i++) {
                sb.append("L").append(i).append(": ").append(layers.get(i).length())
                        .append(" cells  ");
            }
            return sb.toString().trim();
        }
    }

    /**
     * Joins the rows of one layer into a single string, row 0 first, so column x of row z sits at
     * index z*width+x. With width 5 and five rows the result is 25 characters. Zero rows or a row
     * of another length throws during static initialisation, which makes the class fail to load.
     */
    private static String lr(int width, String... rows) {
        if (rows.length == 0) {
            throw new IllegalArgumentException("rows");
        }
        for (String r : rows) {
            if (r.length() != width) {
                throw new IllegalArgumentException("row width " + r.length() + " != " + width);
            }
        }
        return String.join("", rows);
    }

    /**
     * Blueprints by type name; each layer is built from its rows via {@link #lr}.
     */
    private static final Map<String, Blueprint> BLUEPRINTS;

    static {
        // Map.of gives an immutable map with no fixed iteration order. Its keys must be
        // Reactor.Type constant names, because createReactor and showBlueprint call
        // Reactor.Type.valueOf on a found key and listReactorStructureBlocks looks blueprints up
        // by type name. Heights are 5 layers for BASIC (5×5), 6 for ADVANCED, 7 for ULTIMATE and
        // NUCLEAR, and 8 for FUSION (7×7). Layer 0 lies at the core's own Y, so the core block
        // itself is checked against the centre cell of layer 0.
        BLUEPRINTS = Map.of(
                "BASIC",
                new Blueprint(
                        "BASIC",
                        5,
                        5,
                        List.of(
                                lr(5, "WWWWW", "WIIIW", "WICIW", "WIIIW", "WWWWW"),
                                lr(5, "OSSSO", "SIRIS", "OIIIO", "SIRIS", "OSSSO"),
                                lr(5, "GGGGG", "GRGRG", "GLCLG", "GRGRG", "GGGGG"),
                                lr(5, "PPPPP", "PIIIP", "PILIP", "PIIIP", "PPPPP"),
                                lr(5, "AAAAA", "AEHEA", "AHSHA", "AEHEA", "AAAAA"))),
                "ADVANCED",
                new Blueprint(
                        "ADVANCED",
                        7,
                        7,
                        List.of(
                                lr(7, "WWWWWWW", "WIIIIIW", "WIIIIIW", "WIICIIW", "WIIIIIW", "WIIIIIW", "WWWWWWW"),
                                lr(7, "OOOOOOO", "OIIIIIO", "OIIIIIO", "OIICIIO", "OIIIIIO", "OIIIIIO", "OOOOOOO"),
                                lr(7, "GGGGGGG", "GOOOOOG", "GIIIIIG", "GIICIIG", "GIIIIIG", "GOOOOOG", "GGGGGGG"),
                                lr(7, "QQQQQQQ", "QLLLLLQ", "QLGGGLQ", "QLGCGMQ", "QLGGGLQ", "QLLLLLQ", "QQQQQQQ"),
                                lr(7, "PPPPPPP", "PIIIIIP", "PIHHHIP", "PIHCHIP", "PIHHHIP", "PIIIIIP", "PPPPPPP"),
                                lr(7, "AAAAAAA", "AHHHHHA", "AHEEEHA", "AHHSHHA", "AHEEEHA", "AHHHHHA", "AAAAAAA"))),
                "ULTIMATE",
                new Blueprint(
                        "ULTIMATE",
                        7,
                        7,
                        List.of(
                                lr(7, "WWWWWWW", "WIIIIIW", "WIIIIIW", "WIIDIIW", "WIIIIIW", "WIIIIIW", "WWWWWWW"),
                                lr(7, "OOOOOOO", "ODDDDOD", "ODIIIOD", "ODIDIOD", "ODIIIOD", "ODDDDOD", "OOOOOOO"),
                                lr(7, "GGGGGGG", "GOBBBOG", "GBIIIBG", "GBICIBG", "GBIIIBG", "GOBBBOG", "GGGGGGG"),
                                lr(7, "QQQQQQQ", "QLLLLLQ", "QLRRRLQ", "QLRCRLQ", "QLRRRLQ", "QLLLLLQ", "QQQQQQQ"),
                                lr(7, "TTTTTTT", "TIIIIIT", "TIGGGIT", "TIGCGIT", "TIGGGIT", "TIIIIIT", "TTTTTTT"),
                                lr(7, "PPPPPPP", "PZZZZZP", "PZHHHZP", "PZHCHZP", "PZHHHZP", "PZZZZZP", "PPPPPPP"),
                                lr(7, "AAAAAAA", "AVVVVVA", "AVEEEEA", "AVSSSVA", "AVEEEEA", "AVVVVVA", "AAAAAAA"))),
                "NUCLEAR",
                new Blueprint(
                        "NUCLEAR",
                        7,
                        7,
                        List.of(
                                lr(7, "OOOOOOO", "OIIIIIO", "OIIIIIO", "OIIOIIO", "OIIIIIO", "OIIIIIO", "OOOOOOO"),
                                lr(7, "WWWWWWW", "WOOOOOW", "WOOOOOW", "WOOIOOW", "WOOOOOW", "WOOOOOW", "WWWWWWW"),
                                lr(7, "GGGGGGG", "GOOOOOG", "GOBBBOG", "GOBOBOG", "GOBBBOG", "GOOOOOG", "GGGGGGG"),
                                lr(7, "QQQQQQQ", "QLLLLLQ", "QLUUULQ", "QLUCULQ", "QLUUULQ", "QLLLLLQ", "QQQQQQQ"),
                                lr(7, "DDDDDDD", "DNNNNND", "DNHHHND", "DNHNHND", "DNHHHND", "DNNNNND", "DDDDDDD"),
                                lr(7, "TTTTTTT", "TIIIIIT", "TIFHFIT", "TIFSFIT", "TIFHFIT", "TIIIIIT", "TTTTTTT"),
                                lr(7, "AAAAAAA", "AYYYYYA", "AYEEEYA", "AYESEYA", "AYEEEYA", "AYYYYYA", "AAAAAAA"))),
                "FUSION",
                new Blueprint(
                        "FUSION",
                        7,
                        7,
                        List.of(
                                lr(7, "DDDDDDD", "DIIIIID", "DIIIIID", "DIIDIID", "DIIIIID", "DIIIIID", "DDDDDDD"),
                                lr(7, "NNNNNNN", "NOOOOON", "NOIIION", "NOIDION", "NOIIION", "NOOOOON", "NNNNNNN"),
                                lr(7, "OOOOOOO", "OBBBBBO", "OBIIBIO", "OBIDIBO", "OBIIBIO", "OBBBBBO", "OOOOOOO"),
                                lr(7, "WWWWWWW", "WQQQQQW", "WQGGGQW", "WQGCGQW", "WQGGGQW", "WQQQQQW", "WWWWWWW"),
                                lr(7, "TTTTTTT", "TIIIIIT", "TIRRRIT", "TIRCRIT", "TIRRRIT", "TIIIIIT", "TTTTTTT"),
                                lr(7, "PPPPPPP", "PLLLLLP", "PLHHHLP", "PLHCHLP", "PLHHHLP", "PLLLLLP", "PPPPPPP"),
                                lr(7, "ZZZZZZZ", "ZFFFFFZ", "ZFHHHFZ", "ZFHAHFZ", "ZFHHHFZ", "ZFFFFFZ", "ZZZZZZZ"),
                                lr(7, "AAAAAAA", "AYYYYYA", "AYLYLYA", "AYLALYA", "AYLYLYA", "AYYYYYA", "AAAAAAA")))
        );
    }

    /**
     * Loads saved reactors and sets nextId before the timer is scheduled, so the first timer run
     * ticks and saves the loaded set. Load failures are logged inside loadPersistedData and leave
     * whatever rows were applied before the failure.
     */
    public ReactorManager(ProMMOPlugin plugin) {
        super(plugin);
        this.legacyYamlFile = new File(plugin.getDataFolder(), "reactors.yml");
        loadPersistedData();
        startTask();
    }

    private void startTask() {
        if (task != null) {
            task.cancel();
        }
        // The interval is read only here, so changing it needs reloadSettings. It is clamped to at
        // least one server tick: a configured 0 or -5 becomes 1, and an absent value gives 40. The
        // same value is used as both the initial delay and the period.
        long interval = Math.max(1L, plugin.getConfig().getLong("reactor.tick_interval_ticks", 40L));
        // Runs on the main server thread. reactor.enabled is checked on every run, so turning it
        // off pauses ticking and the periodic save without cancelling the timer.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!plugin.getConfig().getBoolean("reactor.enabled", true)) {
                return;
            }
            for (Reactor r : reactors.values()) {
                if (r.isActive()) {
                    tick(r);
                }
            }
            // Saves after every run, even when no reactor was active, so statuses changed by tick
            // reach storage within one interval.
            saveToStorage();
        }, interval, interval);
    }

    /**
     * Each call makes one production step per timer run, not per server tick. The steps run in
     * order: refuel if empty, produce, drop to OFFLINE when out of fuel, stamp the time, then
     * check for overload.
     */
    private void tick(Reactor r) {
        if (!plugin.getConfig().getBoolean("reactor.enabled", true)) {
            return;
        }
        // Auto-refuel is tried only once fuel has run out, so containers are drained one batch per
        // empty reactor per run rather than being topped up in advance.
        if (plugin.getConfig().getBoolean("reactor.fuel.auto_refuel_from_inventories", true) && !r.hasFuel()) {
            tryRefuelFromWorld(r);
        }
        if (r.hasFuel()) {
            double max = r.getMaxEnergyStorage();
            // At or above capacity no energy is added and no fuel is used, so a full reactor idles
            // without burning fuel. Otherwise the gain is energyPerTick × efficiency per run; for
            // example, 10 × 1.5 adds 15.
            if (r.getEnergyStored() < max) {
                double gain = r.getEnergyPerTick() * r.getEfficiency();
                r.addEnergy(gain);
                r.consumeFuel();
            }
        } else if (r.getStatus() == Reactor.Status.RUNNING || r.getStatus() == Reactor.Status.OVERLOADING) {
            r.setStatus(Reactor.Status.OFFLINE);
        }
        r.setLastTickMs(System.currentTimeMillis());
        // The threshold test is strict, so exactly 95.0 % with the default does not overload,
        // while 96 of 100 stored does. The status goes back to RUNNING only once the percentage is
        // at or below the threshold and the reactor still counts as active.
        double pct = r.getEnergyPercent();
        if (pct > plugin.getConfig().getDouble("reactor.overload_percent", 95.0)) {
            r.setStatus(Reactor.Status.OVERLOADING);
        } else if (r.getStatus() == Reactor.Status.OVERLOADING && r.isActive()) {
            r.setStatus(Reactor.Status.RUNNING);
        }
    }

    /**
     * Runs its checks in order: the feature is on, the type exists (any case), the owner limit is
     * not reached, the built structure matches, and the core block is free. Each refusal messages
     * the player and returns null. On success the reactor is put in all three maps as OFFLINE and
     * saved at once, so the player must still start it.
     */
    public Reactor createReactor(Player player, Location core, String typeName) {
        if (!plugin.getConfig().getBoolean("reactor.enabled", true)) {
            send(player, "reactor_disabled");
            return null;
        }
        // Locale.ROOT keeps the upper-casing the same whatever the server locale is, so the key
        // always matches the blueprint names.
        String key = typeName.toUpperCase(Locale.ROOT);
        Blueprint bp = BLUEPRINTS.get(key);
        if (bp == null) {
            TextUtil.sendMessage(player, "§c" + typeName + ": §7BASIC, ADVANCED, ULTIMATE, NUCLEAR, FUSION");
            return null;
        }
        int maxP = plugin.getConfig().getInt("reactor.max_per_player", 8);
        // A limit of 0 or less turns the cap off. With the default 8, a player who already owns 8
        // registered reactors is refused a ninth.
        if (maxP > 0 && getPlayerReactors(player.getUniqueId()).size() >= maxP) {
            send(player, "reactor_max_player", "%max%", String.valueOf(maxP));
            return null;
        }
        // validateBuild has already named the first wrong block and its coordinates, so this adds
        // a generic message and the per-layer summary.
        if (!validateBuild(core, bp, player)) {
            send(player, "reactor_invalid_pattern");
            TextUtil.sendMessage(player, "§7" + bp.describeLayers());
            return null;
        }
        // Relies on every BLUEPRINTS key being a Reactor.Type constant name; valueOf throws
        // IllegalArgumentException otherwise.
        Reactor.Type type = Reactor.Type.valueOf(key);
        // Snaps to whole block coordinates so the index key built from it matches later
        // getReactorAt lookups for any point within that block.
        Location blockLoc = core.getBlock().getLocation();
        // Only the core block's key is checked here; other blocks of the new structure are not
        // compared with existing reactors.
        if (getReactorAt(blockLoc) != null) {
            send(player, "reactor_core_occupied");
            return null;
        }
        String customName = type.getDisplayName();
        // The current nextId becomes this reactor's id and the counter moves on; the new counter
        // value is stored by the saveToStorage call below.
        Reactor r = new Reactor(
                nextId++, player.getUniqueId(), customName, blockLoc.getWorld().getName(),
                blockLoc.getBlockX(), blockLoc.getBlockY(), blockLoc.getBlockZ(), type);
        r.setStatus(Reactor.Status.OFFLINE);
        reactors.put(r.getId(), r);
        blockIndex.put(blockKey(blockLoc), r.getId());
        // Owner sets are created lazily as concurrent key sets. The same three-map registration
        // happens in applyPersistedReactorRow and loadFromYamlLegacy, and destroyReactor removes
        // it again.
        owned.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(r.getId());
        saveToStorage();
        send(player, "reactor_created", "%name%", r.getName());
        return r;
    }

    /**
     * The ownership check (owner or the admin permission) comes before the enabled check. MELTDOWN
     * and COOLDOWN cannot be started. An empty reactor first tries to refuel from nearby
     * containers and is refused only if it is still empty afterwards.
     */
    public boolean startReactor(Player player, Reactor r) {
        if (!r.getOwnerUuid().equals(player.getUniqueId()) && !player.hasPermission("prommo.reactor.admin")) {
            send(player, "reactor_not_owner");
            return false;
        }
        if (!plugin.getConfig().getBoolean("reactor.enabled", true)) {
            send(player, "reactor_disabled");
            return false;
        }
        if (r.getStatus() == Reactor.Status.MELTDOWN || r.getStatus() == Reactor.Status.COOLDOWN) {
            send(player, "reactor_cannot_start");
            return false;
        }
        if (!r.hasFuel()) {
            tryRefuelFromWorld(r);
        }
        if (!r.hasFuel()) {
            send(player, "reactor_no_fuel");
            return false;
        }
        r.setStatus(Reactor.Status.RUNNING);
        saveToStorage();
        send(player, "reactor_started");
        return true;
    }

    /**
     * Sets OFFLINE whatever the current status is, and without checking reactor.enabled, so owners
     * can still stop reactors while the feature is off.
     */
    public boolean stopReactor(Player player, Reactor r) {
        if (!r.getOwnerUuid().equals(player.getUniqueId()) && !player.hasPermission("prommo.reactor.admin")) {
            send(player, "reactor_not_owner");
            return false;
        }
        r.setStatus(Reactor.Status.OFFLINE);
        saveToStorage();
        send(player, "reactor_stopped");
        return true;
    }

    /**
     * Uses exactly one item from the main hand per call and adds that material's fuel ticks. For
     * example, one coal block adds 1280 with the default config.
     */
    public boolean addFuelFromHand(Player player, Reactor r) {
        if (!r.getOwnerUuid().equals(player.getUniqueId()) && !player.hasPermission("prommo.reactor.admin")) {
            send(player, "reactor_not_owner");
            return false;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty main hand may be reported as air rather than null, so both are treated as
        // empty.
        if (hand == null || hand.getType().isAir()) {
            send(player, "reactor_fuel_hand_empty");
            return false;
        }
        int ticks = fuelTicksFor(hand.getType());
        if (ticks <= 0) {
            send(player, "reactor_fuel_invalid");
            return false;
        }
        int stack = hand.getAmount();
        // Lowers the stack by one; when that was the last item, the slot is cleared explicitly
        // instead of keeping a zero-size stack.
        hand.setAmount(stack - 1);
        if (hand.getAmount() <= 0) {
            player.getInventory().setItemInMainHand(null);
        }
        r.setFuelRemaining(r.getFuelRemaining() + ticks);
        saveToStorage();
        send(player, "reactor_fuel_added", "%ticks%", String.valueOf(ticks));
        return true;
    }

    /**
     * Reads reactor.fuel.ticks_per_item.<MATERIAL> from the config, falling back to the built-in
     * defaults. A result of 0 or less means the item is not fuel. With no config entry,
     * LAVA_BUCKET gives 2000 and STONE gives 0. Setting COAL to 0 turns coal off as fuel, and a
     * positive entry for any other material makes it fuel.
     */
    private int fuelTicksFor(Material mat) {
        String name = mat.name();
        return plugin.getConfig().getInt(
                "reactor.fuel.ticks_per_item." + name,
                switch (mat) {
                    case COAL -> 160;
                    case CHARCOAL -> 160;
                    case COAL_BLOCK -> 1280;
                    case BLAZE_ROD -> 240;
                    case LAVA_BUCKET -> 2000;
                    default -> 0;
                });
    }

    /**
     * Scans a cube of side 2×radius+1 around the core (default radius 2 gives 5×5×5 = 125 blocks),
     * with x outermost and z innermost. The first fuel stack found ends the scan: up to
     * auto_take_per_refuel items (default 4) are taken from that one stack. For example, a slot
     * holding 3 coal gives 3 × 160 = 480 fuel. If the world is not loaded, nothing happens.
     */
    private void tryRefuelFromWorld(Reactor r) {
        World w = Bukkit.getWorld(r.getWorld());
        if (w == null) {
            return;
        }
        int radius = plugin.getConfig().getInt("reactor.fuel.scan_radius", 2);
        Location base = new Location(w, r.getX(), r.getY(), r.getZ());
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = w.getBlockAt(r.getX() + dx, r.getY() + dy, r.getZ() + dz);
                    if (!isFuelContainer(b.getType())) {
                        continue;
                    }
                    BlockState state = b.getState();
                    // Skips containers whose block state does not expose an inventory.
                    if (!(state instanceof InventoryHolder holder)) {
                        continue;
                    }
                    Inventory inv = holder.getInventory();
                    for (int i = 0; i < inv.getSize(); i++) {
                        ItemStack it = inv.getItem(i);
                        if (it == null || it.getType().isAir()) {
                            continue;
                        }
                        int ticks = fuelTicksFor(it.getType());
                        if (ticks > 0) {
                            // Never takes more than the stack holds. A configured take of 0 adds
                            // no fuel but still ends the scan.
                            int take = Math.min(it.getAmount(), plugin.getConfig().getInt("reactor.fuel.auto_take_per_refuel", 4));
                            it.setAmount(it.getAmount() - take);
                            if (it.getAmount() <= 0) {
                                inv.setItem(i, null);
                            }
                            r.setFuelRemaining(r.getFuelRemaining() + ticks * take);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts the same three materials as blueprint code 'E' in matches.
     */
    private static boolean isFuelContainer(Material m) {
        return m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL;
    }

    /**
     * Layer ly is checked at the core's Y + ly, centred on the core in X and Z by ox and oz. With
     * width 5, ox is 2, so index 0 maps to dx −2, dz −2, and index 12 maps to 0, 0, which is the
     * core. With an even width such as 4, ox is 1 and dx runs from −1 to 2, so the extra column
     * falls on the positive side. The first mismatch is reported to the player and ends the check.
     */
    private boolean validateBuild(Location core, Blueprint bp, Player player) {
        int bx = core.getBlockX();
        int by = core.getBlockY();
        int bz = core.getBlockZ();
        World w = core.getWorld();
        int wdim = bp.width();
        int ddim = bp.depth();
        int cells = wdim * ddim;
        int ox = (wdim - 1) / 2;
        int oz = (ddim - 1) / 2;
        List<String> layers = bp.layers();
        for (int ly = 0; ly < layers.size(); ly++) {
            // A layer whose trimmed length is not width×depth makes validation fail for every
            // build of that type; the problem is logged rather than thrown.
            String layer = layers.get(ly).trim();
            if (layer.length() != cells) {
                plugin.getLogger().warning("[Reactor] Blueprint " + bp.type() + " layer " + ly + " Länge " + layer.length() + " != " + cells);
                return false;
            }
            char[] chars = layer.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                // Space, '_' and 'X' accept any block at that cell; none of the current blueprints
                // use them.
                if (c == ' ' || c == '_' || c == 'X') {
                    continue;
                }
                int dx = (i % wdim) - ox;
                int dz = (i / wdim) - oz;
                Block b = w.getBlockAt(bx + dx, by + ly, bz + dz);
                if (!matches(c, b.getType())) {
                    TextUtil.sendMessage(player, "§cBlock: §f" + b.getType() + " §c@ §7" + (bx + dx) + "," + (by + ly) + "," + (bz + dz) + " §e(erwartet Code §f" + c + "§e)");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Codes are matched without regard to case. Several codes test the material name, so they
     * accept whole families. 'G' takes any name containing GLASS except panes and tinted glass,
     * which is 'T'. 'S' takes any name containing SIGN, such as wall variants. 'P' takes plain or
     * waxed copper blocks and anything containing CUT_COPPER, such as its stairs or slabs. An
     * unknown code returns false, so a mistyped blueprint cell can never be satisfied.
     */
    private static boolean matches(char code, Material mat) {
        return switch (Character.toUpperCase(code)) {
            case 'G' -> mat != Material.TINTED_GLASS && mat.name().contains("GLASS") && !mat.name().contains("PANE");
            case 'Q' -> mat == Material.QUARTZ_BLOCK || mat == Material.CHISELED_QUARTZ_BLOCK || mat == Material.QUARTZ_BRICKS || mat == Material.SMOOTH_QUARTZ;
            case 'D' -> mat == Material.DIAMOND_BLOCK;
            case 'I' -> mat == Material.IRON_BLOCK;
            case 'V' -> mat == Material.REDSTONE_LAMP;
            case 'L' -> mat == Material.LAPIS_BLOCK;
            case 'Y' -> mat == Material.LIGHTNING_ROD;
            case 'C' -> mat == Material.COBBLESTONE || mat == Material.STONE_BRICKS || mat == Material.MOSSY_STONE_BRICKS
                    || mat == Material.CRACKED_STONE_BRICKS || mat == Material.BRICKS;
            case 'T' -> mat == Material.TINTED_GLASS;
            case 'B' -> mat == Material.IRON_BARS;
            case 'S' -> mat.name().contains("SIGN");
            case 'R' -> mat == Material.REDSTONE_BLOCK;
            case 'O' -> mat == Material.OBSIDIAN || mat == Material.CRYING_OBSIDIAN;
            // Material.isAir is true for every air variant, so cave air also satisfies an 'A'
            // cell.
            case 'A' -> mat.isAir();
            case 'E' -> mat == Material.CHEST || mat == Material.TRAPPED_CHEST || mat == Material.BARREL;
            case 'W' -> mat == Material.COBBLED_DEEPSLATE || mat == Material.DEEPSLATE_BRICKS
                    || mat == Material.POLISHED_DEEPSLATE || mat == Material.DEEPSLATE_TILES;
            case 'M' -> mat == Material.MAGMA_BLOCK;
            case 'N' -> mat == Material.NETHERITE_BLOCK;
            case 'P' -> mat == Material.COPPER_BLOCK || mat == Material.WAXED_COPPER_BLOCK || mat.name().contains("CUT_COPPER");
            case 'Z' -> mat == Material.ANVIL || mat == Material.CHIPPED_ANVIL || mat == Material.DAMAGED_ANVIL;
            case 'F' -> mat == Material.FURNACE || mat == Material.BLAST_FURNACE || mat == Material.SMOKER;
            case 'H' -> mat == Material.HOPPER;
            case 'U' -> mat == Material.SCULK || mat == Material.SCULK_CATALYST || mat == Material.SCULK_SENSOR
                    || mat == Material.SCULK_SHRIEKER || mat == Material.REINFORCED_DEEPSLATE;
            default -> false;
        };
    }

    /**
     * Direct lookup by id; returns null for an unknown id.
     */
    @Nullable
    public Reactor getReactor(long id) {
        return reactors.get(id);
    }

    /**
     * Matches only a reactor's core block; use isReactorStructureBlock to test other cells.
     * Returns null for a world-less location before blockKey could fail on it.
     */
    @Nullable
    public Reactor getReactorAt(Location loc) {
        if (loc.getWorld() == null) {
            return null;
        }
        Long id = blockIndex.get(blockKey(loc.getBlock().getLocation()));
        return id != null ? reactors.get(id) : null;
    }

    /**
     * A read-only live view: it shows later additions and removals, but callers cannot remove
     * reactors through it.
     */
    public java.util.Collection<Reactor> getAllReactors() {
        return Collections.unmodifiableCollection(reactors.values());
    }

    /**
     * Builds a fresh set on each call and skips ids whose reactor is no longer registered. When
     * the player owns nothing, the result is an immutable empty set, so callers must not add to
     * it.
     */
    public Set<Reactor> getPlayerReactors(UUID uuid) {
        Set<Long> ids = owned.get(uuid);
        if (ids == null || ids.isEmpty()) {
            return Set.of();
        }
        Set<Reactor> result = new HashSet<>();
        for (Long id : ids) {
            Reactor r = reactors.get(id);
            if (r != null) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Removes the reactor from all three maps and saves. Blocks in the world are not touched, and
     * an owner whose set becomes empty keeps the empty set, which getPlayerReactors treats as
     * owning nothing.
     */
    public void destroyReactor(Reactor r) {
        blockIndex.remove(blockKey(r.getWorld(), r.getX(), r.getY(), r.getZ()));
        reactors.remove(r.getId());
        Set<Long> ownedSet = owned.get(r.getOwnerUuid());
        if (ownedSet != null) {
            ownedSet.remove(r.getId());
        }
        saveToStorage();
    }

    /**
     * Only a broken core block matters. An active NUCLEAR core explodes at the broken location
     * before it is removed, with power reactor.nuclear_explosion_power (default 12), no fire, and
     * block breaking on. Every other type is removed quietly.
     */
    public void onBlockBreak(Location loc) {
        Reactor r = getReactorAt(loc);
        if (r == null) {
            return;
        }
        if (r.getType() == Reactor.Type.NUCLEAR && r.isActive()) {
            float power = (float) plugin.getConfig().getDouble("reactor.nuclear_explosion_power", 12.0);
            loc.getWorld().createExplosion(loc, power, false, true);
        }
        destroyReactor(r);
    }

    /**
     * Fills the placeholders of the player's locale template. Energy values are rounded to whole
     * numbers, while the percentage and output keep one decimal. Locale.ROOT keeps the decimal
     * separator a dot: 1234.56 shows as "1235" and 42.26 % as "42.3".
     */
    public void sendStatus(Player player, Reactor r) {
        String fuel = r.hasFuel() ? String.valueOf(r.getFuelRemaining()) : "0";
        sendRaw(player, plugin.getLocaleManager().get(player, "reactor_status_format")
                .replace("%name%", r.getName())
                .replace("%type%", r.getType().getDisplayName())
                .replace("%status%", r.getStatus().getDisplayName())
                .replace("%energy%", String.format(Locale.ROOT, "%.0f", r.getEnergyStored()))
                .replace("%max%", String.format(Locale.ROOT, "%.0f", r.getMaxEnergyStorage()))
                .replace("%pct%", String.format(Locale.ROOT, "%.1f", r.getEnergyPercent()))
                .replace("%fuel%", fuel)
                .replace("%out%", String.format(Locale.ROOT, "%.1f", r.getEnergyPerTick())));
    }

    /**
     * Prints the footprint, then each layer from the bottom (L0, at the core's Y) as depth rows of
     * width characters. Row r is the substring from r×width to (r+1)×width; for BASIC L0, row 2 is
     * characters 10 to 14, "WICIW".
     */
    public void showBlueprint(Player player, String typeName) {
        String key = typeName.toUpperCase(Locale.ROOT);
        Blueprint bp = BLUEPRINTS.get(key);
        if (bp == null) {
            send(player, "reactor_unknown_type");
            return;
        }
        Reactor.Type t = Reactor.Type.valueOf(key);
        sendRaw(player, plugin.getLocaleManager().get(player, "reactor_info_header").replace("%type%", key));
        TextUtil.sendMessage(player, "§e" + plugin.getLocaleManager().get(player, "reactor_info_storage").replace("%v%", String.format(Locale.ROOT, "%.0f", t.getBaseStorage())));
        TextUtil.sendMessage(player, "§e" + plugin.getLocaleManager().get(player, "reactor_info_output").replace("%v%", String.format(Locale.ROOT, "%.0f", t.getBaseOutput())));
        TextUtil.sendMessage(player, "§7" + plugin.getLocaleManager().get(player, "reactor_info_footprint")
                .replace("%w%", String.valueOf(bp.width()))
                .replace("%d%", String.valueOf(bp.depth()))
                .replace("%h%", String.valueOf(bp.layers().size())));
        for (int li = 0; li < bp.layers().size(); li++) {
            String layer = bp.layers().get(li);
            TextUtil.sendMessage(player, "§6— L" + li + " §7(" + bp.width() + "×" + bp.depth() + ") —");
            for (int r = 0; r < bp.depth(); r++) {
                TextUtil.sendMessage(player, "§f" + layer.substring(r * bp.width(), (r + 1) * bp.width()));
            }
        }
        TextUtil.sendMessage(player, "§7" + plugin.getLocaleManager().get(player, "reactor_codes_legend"));
    }

    /**
     * Only restarts the timer, which picks up a new tick interval; the other reactor settings are
     * read from the config each time they are used.
     */
    public void reloadSettings() {
        startTask();
    }

    /**
     * Cancels the timer before the final save so no tick can change state after the last snapshot
     * is written.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        saveToStorage();
    }

    /**
     * The key set of an immutable map, so it cannot be changed and its order is not fixed.
     */
    public java.util.Set<String> blueprintTypes() {
        return BLUEPRINTS.keySet();
    }

    /**
     * Block locations occupied by the reactor multiblock, derived from its blueprint.
     */
    public List<Location> listReactorStructureBlocks(Reactor r) {
        // Uses the same centring as validateBuild but lists every cell except the skipped codes,
        // including 'A' air cells. The result covers the whole volume: 125 locations for BASIC and
        // 392 for FUSION. Returns an empty list when the world is not loaded or the type has no
        // blueprint. A layer of the wrong length is skipped here rather than ending the call.
        World w = Bukkit.getWorld(r.getWorld());
        if (w == null) {
            return List.of();
        }
        Blueprint bp = BLUEPRINTS.get(r.getType().name());
        if (bp == null) {
            return List.of();
        }
        int bx = r.getX();
        int by = r.getY();
        int bz = r.getZ();
        int wdim = bp.width();
        int ddim = bp.depth();
        int cells = wdim * ddim;
        int ox = (wdim - 1) / 2;
        int oz = (ddim - 1) / 2;
        List<String> layers = bp.layers();
        // Capacity is set to the full volume, since every current cell becomes an entry.
        List<Location> out = new ArrayList<>(layers.size() * cells);
        for (int ly = 0; ly < layers.size(); ly++) {
            String layer = layers.get(ly);
            if (layer.length() != cells) {
                continue;
            }
            char[] chars = layer.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c == ' ' || c == '_' || c == 'X') {
                    continue;
                }
                int dx = (i % wdim) - ox;
                int dz = (i / wdim) - oz;
                out.add(new Location(w, bx + dx, by + ly, bz + dz));
            }
        }
        return out;
    }

    /**
     * Linear search: for each reactor in the same world it rebuilds the full structure list and
     * compares block coordinates. The cost grows with reactor count times volume; for example, 8
     * FUSION reactors mean up to 8 × 392 comparisons.
     */
    public boolean isReactorStructureBlock(Location loc) {
        if (loc.getWorld() == null) {
            return false;
        }
        String w = loc.getWorld().getName();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        for (Reactor r : reactors.values()) {
            if (!r.getWorld().equals(w)) {
                continue;
            }
            for (Location c : listReactorStructureBlocks(r)) {
                if (c.getBlockX() == x && c.getBlockY() == y && c.getBlockZ() == z) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The key is the world name plus block coordinates, for example "world:10:64:-3". The
     * location's world must not be null; getReactorAt checks this first.
     */
    private static String blockKey(Location loc) {
        return blockKey(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    private static String blockKey(String world, int x, int y, int z) {
        return world + ":" + x + ":" + y + ":" + z;
    }

    /**
     * Arguments after the key are (placeholder, value) pairs applied in order, for example
     * "%max%", "8". An unpaired trailing argument is ignored.
     */
    private void send(Player player, String key, String... rep) {
        String msg = plugin.getLocaleManager().get(player, key);
        for (int i = 0; i + 1 < rep.length; i += 2) {
            msg = msg.replace(rep[i], rep[i + 1]);
        }
        player.sendMessage(msg);
    }

    /**
     * Variante für Strings, die schon alle {@code §}-Codes enthalten.
     */
    private void sendRaw(Player player, String msg) {
        // Sends the text unchanged, without placeholder replacement.
        player.sendMessage(msg);
    }

    /** Lädt aus der Datenbank; einmaliger YAML-Import, falls dort noch keine Reaktoren sind. */
    private void loadPersistedData() {
        // If storage has rows, they are loaded and nextId becomes the larger of the stored counter
        // and the largest id + 1; for example, a counter of 5 with ids 3 and 9 gives 10. Otherwise
        // nextId takes the stored counter, and an existing YAML file is imported, saved to storage
        // and renamed. Later starts then skip it, both because of the rename and because storage
        // now has rows.
        try {
            List<StorageModels.PersistedReactor> rows = plugin.getStorage().loadReactors();
            long metaNext = plugin.getStorage().loadReactorNextId();
            if (rows != null && !rows.isEmpty()) {
                // Starting at metaNext − 1 means the computed nextId never falls below the stored
                // counter.
                long maxSeen = metaNext - 1L;
                for (StorageModels.PersistedReactor row : rows) {
                    try {
                        applyPersistedReactorRow(row);
                        maxSeen = Math.max(maxSeen, row.id());
                    } catch (Exception ex) {
                        plugin.getLogger().warning("[Reactor] Skipped entry: " + ex.getMessage());
                    }
                }
                nextId = Math.max(metaNext, maxSeen + 1L);
                return;
            }
            nextId = metaNext;
            if (legacyYamlFile.exists()) {
                loadFromYamlLegacy();
                saveToStorage();
                try {
                    Files.move(legacyYamlFile.toPath(),
                            legacyYamlFile.toPath().resolveSibling("reactors.yml.migrated"),
                            StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("[Reactor] Migrated data from reactors.yml to database (backup: reactors.yml.migrated)");
                } catch (Exception ex) {
                    plugin.getLogger().warning("[Reactor] Could not rename reactors.yml: " + ex.getMessage());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Reactor] Could not load from database: " + e.getMessage());
        }
    }

    /**
     * Type and status names are upper-cased before valueOf. An unknown name throws
     * IllegalArgumentException, which loadPersistedData catches so it skips only that row.
     */
    private void applyPersistedReactorRow(StorageModels.PersistedReactor row) {
        Reactor.Type type = Reactor.Type.valueOf(row.type().toUpperCase(Locale.ROOT));
        Reactor r = new Reactor(row.id(), row.ownerUuid(), row.name(), row.world(), row.x(), row.y(), row.z(), type);
        Reactor.Status st = Reactor.Status.valueOf(row.status().toUpperCase(Locale.ROOT));
        r.applyPersistedState(st, row.energyStored(), row.maxEnergyStorage(), row.energyPerTick(),
                row.fuelRemaining(), row.efficiency(), row.createdAt(), row.lastTickMs());
        reactors.put(row.id(), r);
        blockIndex.put(blockKey(row.world(), row.x(), row.y(), row.z()), row.id());
        owned.computeIfAbsent(row.ownerUuid(), k -> ConcurrentHashMap.newKeySet()).add(row.id());
    }

    /**
     * Each list entry must be a map; other entries are skipped. The id, owner, world, x, y, z,
     * type and energy values must parse, or the entry is logged and skipped; a missing energy, for
     * example, becomes the text "null", which fails to parse. Optional keys default to OFFLINE
     * status, the type's base storage and output, 0 fuel, efficiency 1.0, and the current time.
     */
    private void loadFromYamlLegacy() {
        if (!legacyYamlFile.exists()) {
            return;
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(legacyYamlFile);
        // Starts from the file's own next-id (default 1), which replaces the counter taken from
        // storage.
        nextId = cfg.getLong("next-id", 1L);
        long maxSeen = nextId - 1L;
        List<?> raw = cfg.getList("reactors");
        if (raw == null) {
            return;
        }
        for (Object o : raw) {
            if (!(o instanceof Map<?, ?> map)) {
                continue;
            }
            try {
                long id = toLong(map.get("id"));
                java.util.UUID owner = java.util.UUID.fromString(String.valueOf(map.get("owner")));
                String name = String.valueOf(map.get("name"));
                String world = String.valueOf(map.get("world"));
                int x = toInt(map.get("x"));
                int y = toInt(map.get("y"));
                int z = toInt(map.get("z"));
                Reactor.Type type = Reactor.Type.valueOf(String.valueOf(map.get("type")).toUpperCase(Locale.ROOT));
                Reactor r = new Reactor(id, owner, name, world, x, y, z, type);
                Reactor.Status st = Reactor.Status.valueOf(String.valueOf(map.get("status") != null ? map.get("status") : "OFFLINE").toUpperCase(Locale.ROOT));
                double es = toDouble(map.get("energy"));
                double mx = toDouble(map.get("max_energy") != null ? map.get("max_energy") : type.getBaseStorage());
                double ept = toDouble(map.get("energy_per_tick") != null ? map.get("energy_per_tick") : type.getBaseOutput());
                int fuel = toInt(map.get("fuel") != null ? map.get("fuel") : 0);
                double eff = toDouble(map.get("efficiency") != null ? map.get("efficiency") : 1.0);
                long created = toLong(map.get("created") != null ? map.get("created") : System.currentTimeMillis());
                long last = toLong(map.get("last_tick") != null ? map.get("last_tick") : System.currentTimeMillis());
                r.applyPersistedState(st, es, mx, ept, fuel, eff, created, last);
                reactors.put(id, r);
                blockIndex.put(blockKey(world, x, y, z), id);
                owned.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(id);
                maxSeen = Math.max(maxSeen, id);
            } catch (Exception ex) {
                plugin.getLogger().warning("[Reactor] Skipped YAML entry: " + ex.getMessage());
            }
        }
        // Applies the same rule as the database path, so no imported id can be handed out again.
        nextId = Math.max(nextId, maxSeen + 1L);
    }

    /** Sofort persistieren; der Reactor-Takt speichert sonst regelmäßig. */
    public void saveNow() {
        // Lets callers save now instead of waiting for the next timer run.
        saveToStorage();
    }

    /**
     * Builds a snapshot row for every registered reactor and passes it to storage together with
     * nextId. Failures are only logged, so callers such as createReactor carry on as if the save
     * succeeded.
     */
    private void saveToStorage() {
        try {
            List<StorageModels.PersistedReactor> list = new ArrayList<>(reactors.size());
            for (Reactor r : reactors.values()) {
                list.add(new StorageModels.PersistedReactor(
                        r.getId(),
                        r.getOwnerUuid(),
                        r.getName(),
                        r.getWorld(),
                        r.getX(),
                        r.getY(),
                        r.getZ(),
                        r.getType().name(),
                        r.getStatus().name(),
                        r.getEnergyStored(),
                        r.getMaxEnergyStorage(),
                        r.getEnergyPerTick(),
                        r.getFuelRemaining(),
                        r.getEfficiency(),
                        r.getCreatedAt(),
                        r.getLastTickMs()));
            }
            plugin.getStorage().replaceReactorData(nextId, list);
        } catch (Exception e) {
            plugin.getLogger().warning("[Reactor] Could not save to database: " + e.getMessage());
        }
    }

    /**
     * A Number is truncated to a long (3.9 gives 3); anything else is parsed from its string form,
     * so null becomes "null" and throws NumberFormatException.
     */
    private static long toLong(Object o) {
        if (o instanceof Number n) {
            return n.longValue();
        }
        return Long.parseLong(String.valueOf(o));
    }

    /**
     * Uses the same rule as toLong: a Number is truncated to an int, and anything else, including
     * null, is parsed from its string form.
     */
    private static int toInt(Object o) {
        if (o instanceof Number n) {
            return n.intValue();
        }
        return Integer.parseInt(String.valueOf(o));
    }

    /**
     * A Number is widened to double; anything else is parsed from its string form, so null throws
     * NumberFormatException.
     */
    private static double toDouble(Object o) {
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        return Double.parseDouble(String.valueOf(o));
    }
}
