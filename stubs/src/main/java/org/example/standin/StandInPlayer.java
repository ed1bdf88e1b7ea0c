// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

/**
 * An online player. What the player is shown is printed through the server as
 * {@code [Name] text} with colour codes removed; opening and closing inventories and teleports are
 * printed too. Permissions are the server's to decide.
 */
public class StandInPlayer extends StandInLivingEntity implements Player {

    private final StandInServer server;
    private final String name;
    private boolean sneaking;
    private boolean sprinting;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, 27, "Ender Chest");
    private StandInInventoryView craftingView;
    private StandInInventoryView openView;
    private Scoreboard scoreboard;
    private final Set<BossBar> shownBossBars = new LinkedHashSet<>();

    /** A player not yet online and without a location; the server places them when they join. */
    public StandInPlayer(StandInServer server, String name, UUID uniqueId) {
        super(EntityType.PLAYER, uniqueId, null, 0.1);
        this.server = server;
        this.name = name;
    }

    /** A living entity's attributes (movement speed 0.1), and attack damage 1 and attack speed 4. */
    @Override
    protected void defaultAttributes() {
        super.defaultAttributes();
        addAttribute(Attribute.GENERIC_ATTACK_DAMAGE, 1);
        addAttribute(Attribute.GENERIC_ATTACK_SPEED, 4);
    }

    @Override
    public String getName() {
        return name;
    }

    /** Every player uses en_US. */
    @Override
    public Locale locale() {
        return Locale.US;
    }

    // --- online state -----------------------------------------------------------------------

    /** Whether the server counts this player as online. */
    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    protected boolean isInWorld() {
        return isOnline();
    }

    @Override
    public boolean isValid() {
        return isOnline() && super.isValid();
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(getUniqueId());
    }

    /** Players leave only by quitting. */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Players cannot be removed");
    }

    // --- messages ---------------------------------------------------------------------------

    /** Prints a text as this player sees it, each line as {@code [Name] line}, colour codes removed. */
    public void print(String text) {
        for (String line : StandInServer.plain(text).split("\n", -1)) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    /** Where every Adventure message to this player ends up. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        print(StandInServer.plain(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        shownBossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        shownBossBars.remove(bar);
    }

    /** The Adventure boss bars shown to this player. */
    public Set<BossBar> getShownBossBars() {
        return new LinkedHashSet<>(shownBossBars);
    }

    /**
     * This stub plays nothing; on a server the sound is sent to the player's client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * This stub shows nothing; on a server the particles are sent to the player's client.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
    }

    // --- permissions and commands -------------------------------------------------------------

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean isOp) {
        op = isOp;
    }

    /** Grants (true) or denies (false) a permission node explicitly; null removes the setting. */
    public void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node);
        } else {
            permissions.put(node, value);
        }
    }

    /** The explicit setting of a node, or null when there is none. */
    public Boolean permissionOverride(String node) {
        return permissions.get(node);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    /** Runs a command line (without the slash) as this player. */
    @Override
    public boolean performCommand(String commandLine) {
        return server.dispatchCommand(this, commandLine);
    }

    // --- state --------------------------------------------------------------------------------

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean isSneaking) {
        sneaking = isSneaking;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean isSprinting) {
        sprinting = isSprinting;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int level) {
        foodLevel = level;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float newSaturation) {
        saturation = newSaturation;
    }

    /** The player's scoreboard: the one set, else the server's main scoreboard. */
    public Scoreboard getScoreboard() {
        if (scoreboard == null && server.getScoreboardManager() instanceof StandInScoreboardManager manager) {
            return manager.getMainScoreboard();
        }
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard board) {
        if (board == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        scoreboard = board;
    }

    /** Players in creative or spectator mode take no damage. */
    @Override
    protected boolean canTakeDamage() {
        return gameMode != GameMode.CREATIVE && gameMode != GameMode.SPECTATOR;
    }

    /** A dying player drops their whole inventory. */
    @Override
    protected List<ItemStack> deathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        inventory.clear();
        return drops;
    }

    /** A dead player stays in the world until they respawn. */
    @Override
    protected void afterDeath() {
    }

    /**
     * Brings the dead player back at the location with full health and food. As on a server the
     * player comes back as a new entity, with the default attributes.
     */
    public void respawn(Location location) {
        defaultAttributes();
        revive();
        foodLevel = 20;
        saturation = 5;
        setLocation(location);
    }

    // --- location -----------------------------------------------------------------------------

    /**
     * Moves the player and prints {@code [Name] teleported to <world> x y z}. As on a real server,
     * an opened inventory is closed first.
     */
    @Override
    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null || isDead()) {
            return false;
        }
        if (openView != null) {
            closeInventory();
        }
        // Unlike a server, this stub fires no PlayerTeleportEvent, so no handler can cancel the
        // move or change its target.
        setLocation(target);
        print(String.format(Locale.ROOT, "teleported to %s %.1f %.1f %.1f",
                target.getWorld().getName(), target.getX(), target.getY(), target.getZ()));
        return true;
    }

    // --- inventories --------------------------------------------------------------------------

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** The opened inventory's view, or the player's own view when nothing is open. */
    @Override
    public StandInInventoryView getOpenInventory() {
        if (openView != null) {
            return openView;
        }
        if (craftingView == null) {
            craftingView = StandInInventoryView.crafting(this);
        }
        return craftingView;
    }

    /**
     * Opens the inventory (closing one already open): fires InventoryOpenEvent and, unless it is
     * cancelled, prints {@code [Name] opened "Title" (size): slot MATERIAL xN "name"; …}.
     *
     * @return the view, or null when the opening was cancelled
     */
    @Override
    public InventoryView openInventory(Inventory opened) {
        if (openView != null) {
            closeInventory();
        }
        StandInInventoryView view = new StandInInventoryView(this, opened);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (isCancelled(event)) {
            return null;
        }
        openView = view;
        String slots = opened instanceof StandInInventory inventory ? inventory.describeSlots() : "";
        print("opened \"" + view.getTitle() + "\" (" + opened.getSize() + ")" + (slots.isEmpty() ? "" : ": " + slots));
        return view;
    }

    /**
     * Closes the opened inventory: prints {@code [Name] closed "Title"}, fires
     * InventoryCloseEvent and puts the cursor's stack back into the inventory (dropping what does
     * not fit). Does nothing when no inventory is open.
     */
    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        print("closed \"" + view.getTitle() + "\"");
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        ItemStack cursor = view.getCursor();
        if (cursor != null) {
            view.setCursor(null);
            for (ItemStack rest : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), rest);
            }
        }
    }

    /**
     * This stub does nothing; on a server the inventory is sent to the client again.
     */
    @Override
    public void updateInventory() {
    }

    /**
     * Clicks a raw slot of the open view (the player's own view when nothing is open): fires
     * InventoryClickEvent with the slot type and the action the click means and, unless a handler
     * cancels it or changes the open view, carries it out between the slot and the cursor (the
     * hotbar slot for a number key; the ground for the drop key).
     *
     * @param hotbarButton for a NUMBER_KEY click the hotbar slot (0-8) of the key pressed
     * @throws IllegalArgumentException when the view has no such raw slot, or no such hotbar slot
     */
    public void click(int rawSlot, ClickType click, int hotbarButton) {
        StandInInventoryView view = getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("No slot " + rawSlot + " in the open inventory (0-" + (view.countSlots() - 1) + ")");
        }
        if (click == ClickType.NUMBER_KEY && (hotbarButton < 0 || hotbarButton > 8)) {
            throw new IllegalArgumentException("A number key is 1-9, not " + (hotbarButton + 1));
        }
        InventoryAction action = actionFor(click, view.getItem(rawSlot), view.getCursor());
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, action);
        Bukkit.getPluginManager().callEvent(event);
        if (isCancelled(event) || getOpenInventory() != view) {
            return;
        }
        apply(view, rawSlot, action, hotbarButton);
    }

    private static boolean isCancelled(Event event) {
        return event instanceof Cancellable cancellable && cancellable.isCancelled();
    }

    /** What a click does with the slot's stack and the cursor's stack. */
    private static InventoryAction actionFor(ClickType click, ItemStack current, ItemStack cursor) {
        boolean hasCurrent = !StandInInventory.isEmpty(current);
        boolean hasCursor = !StandInInventory.isEmpty(cursor);
        switch (click) {
            case LEFT:
                if (!hasCursor) {
                    return hasCurrent ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
                }
                if (!hasCurrent) {
                    return InventoryAction.PLACE_ALL;
                }
                if (!current.isSimilar(cursor)) {
                    return InventoryAction.SWAP_WITH_CURSOR;
                }
                int room = current.getMaxStackSize() - current.getAmount();
                if (room <= 0) {
                    return InventoryAction.NOTHING;
                }
                return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            case RIGHT:
                if (!hasCursor) {
                    return hasCurrent ? InventoryAction.PICKUP_HALF : InventoryAction.NOTHING;
                }
                if (!hasCurrent) {
                    return InventoryAction.PLACE_ONE;
                }
                if (!current.isSimilar(cursor)) {
                    return InventoryAction.SWAP_WITH_CURSOR;
                }
                return current.getAmount() < current.getMaxStackSize() ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case DROP:
                return hasCurrent && !hasCursor ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            case NUMBER_KEY:
                return hasCursor ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            // This stub does nothing for other clicks, such as double click, middle click, control
            // drop or the offhand key, which a server acts on.
            default:
                return InventoryAction.NOTHING;
        }
    }

    private void apply(StandInInventoryView view, int rawSlot, InventoryAction action, int hotbarButton) {
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setItem(rawSlot, null);
                view.setCursor(current);
            }
            case PICKUP_HALF -> {
                ItemStack taken = current.clone();
                taken.setAmount((current.getAmount() + 1) / 2);
                view.setCursor(taken);
                if (current.getAmount() == taken.getAmount()) {
                    view.setItem(rawSlot, null);
                } else {
                    current.setAmount(current.getAmount() - taken.getAmount());
                }
            }
            case PLACE_ALL -> {
                if (current == null) {
                    view.setItem(rawSlot, cursor);
                } else {
                    current.setAmount(current.getAmount() + cursor.getAmount());
                }
                view.setCursor(null);
            }
            case PLACE_SOME -> {
                int moved = current.getMaxStackSize() - current.getAmount();
                current.setAmount(current.getMaxStackSize());
                cursor.setAmount(cursor.getAmount() - moved);
            }
            case PLACE_ONE -> {
                if (current == null) {
                    ItemStack one = cursor.clone();
                    one.setAmount(1);
                    view.setItem(rawSlot, one);
                } else {
                    current.setAmount(current.getAmount() + 1);
                }
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() <= 0) {
                    view.setCursor(null);
                }
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                view.setCursor(current);
            }
            case DROP_ONE_SLOT -> {
                ItemStack one = current.clone();
                one.setAmount(1);
                current.setAmount(current.getAmount() - 1);
                if (current.getAmount() <= 0) {
                    view.setItem(rawSlot, null);
                }
                getWorld().dropItemNaturally(getLocation(), one);
            }
            case HOTBAR_SWAP -> {
                view.setItem(rawSlot, inventory.getItem(hotbarButton));
                inventory.setItem(hotbarButton, current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                int rest = moveToOtherSide(view, rawSlot, current);
                if (rest == 0) {
                    view.setItem(rawSlot, null);
                } else {
                    current.setAmount(rest);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Shift-click: moves the stack to the other inventory of the view (in the player's own view,
     * between hotbar and storage); returns how many items stayed behind.
     */
    private int moveToOtherSide(StandInInventoryView view, int rawSlot, ItemStack stack) {
        Inventory top = view.getTopInventory();
        if (!view.isCraftingView()) {
            if (view.getInventory(rawSlot) == top) {
                return inventory.addToRange(stack, 0, StandInPlayerInventory.STORAGE_SIZE);
            }
            ItemStack rest = top.addItem(stack.clone()).get(0);
            return rest == null ? 0 : rest.getAmount();
        }
        int slot = view.convertSlot(rawSlot);
        if (view.getInventory(rawSlot) == inventory && slot < 9) {
            return inventory.addToRange(stack, 9, StandInPlayerInventory.STORAGE_SIZE);
        }
        if (view.getInventory(rawSlot) == inventory && slot < StandInPlayerInventory.STORAGE_SIZE) {
            return inventory.addToRange(stack, 0, 9);
        }
        return inventory.addToRange(stack, 0, StandInPlayerInventory.STORAGE_SIZE);
    }
}
