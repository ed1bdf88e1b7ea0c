/*
 * Runs two-player item trades through one shared 54-slot chest menu. A trade opens when a player
 * invites another and the invitee invites back; both then view the same inventory, each side may
 * place items only in its own nine-slot block, and every chest click is cancelled and replayed by
 * hand. When both confirm buttons are set, each offer moves into the other player's inventory if
 * it fits, while cancelling, closing or quitting gives each offer back to its owner. Sessions sit
 * in one map under both participants' UUIDs, so every exit path removes both keys.
 */
package org.example.prommo.trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.util.TextUtil;

public class TradeManager extends AbstractPrommoManager implements Listener {

    /**
     * Three-by-three block in columns 0-2 of the first three rows; raw slot n is row n/9, column
     * n%9.
     */
    private static final int[] SLOTS_P1 = {0, 1, 2, 9, 10, 11, 18, 19, 20};
    /**
     * Mirror block in columns 6-8; columns 3-5 of those rows become frame panes separating the
     * offers.
     */
    private static final int[] SLOTS_P2 = {6, 7, 8, 15, 16, 17, 24, 25, 26};
    /**
     * Slot 38 is row 4, column 2 and slot 42 is row 4, column 6, putting each confirm button under
     * its owner's offer; cancel at 49 is the middle of the bottom row.
     */
    private static final int SLOT_CONFIRM_P1 = 38;
    private static final int SLOT_CONFIRM_P2 = 42;
    private static final int SLOT_CANCEL = 49;

    /**
     * Maps inviter to invitee; each player holds at most one outgoing invite, and a new request
     * overwrites the old one.
     */
    private final Map<UUID, UUID> pendingInvites = new HashMap<>();
    /**
     * Both participants map to the same ActiveTrade instance, so a lookup from either side finds
     * the session.
     */
    private final Map<UUID, ActiveTrade> activeByPlayer = new HashMap<>();

    public TradeManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * If `to` already invited `from`, this call is the acceptance: the invite is consumed and the
     * session opens. Otherwise it records or replaces from's outgoing invite. Self-requests are
     * ignored.
     */
    public void requestTrade(Player from, Player to) {
        if (from.equals(to)) {
            return;
        }
        UUID fromId = from.getUniqueId();
        UUID toId = to.getUniqueId();
        if (pendingInvites.containsKey(toId) && fromId.equals(pendingInvites.get(toId))) {
            pendingInvites.remove(toId);
            from.sendMessage(
                    plugin.getLocaleManager().get(from, "msg_trade_accepted_p").replace("%player%", to.getName()));
            to.sendMessage(
                    plugin.getLocaleManager().get(to, "msg_trade_accepted_t").replace("%player%", from.getName()));
            openTradeSession(from, to);
            return;
        }
        pendingInvites.put(fromId, toId);
        from.sendMessage(
                plugin.getLocaleManager().get(from, "msg_trade_invite_sent").replace("%player%", to.getName()));
        to.sendMessage(
                plugin.getLocaleManager().get(to, "msg_trade_invite_received").replace("%player%", from.getName()));
    }

    private void openTradeSession(Player a, Player b) {
        // Neither player may already be in a session.
        if (activeByPlayer.containsKey(a.getUniqueId()) || activeByPlayer.containsKey(b.getUniqueId())) {
            return;
        }
        // Only a's locale is used for the title because both players open the same Inventory
        // object, so every item change is seen by both at once.
        String title = plugin.getLocaleManager().get(a, "trade_gui_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.TRADE, 54, title);
        fillFrame(inv, a, b);
        ActiveTrade trade = new ActiveTrade(a, b, inv);
        activeByPlayer.put(a.getUniqueId(), trade);
        activeByPlayer.put(b.getUniqueId(), trade);
        a.openInventory(inv);
        b.openInventory(inv);
    }

    private void fillFrame(Inventory inv, Player p1, Player p2) {
        ItemStack barrier = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta bm = barrier.getItemMeta();
        if (bm != null) {
            TextUtil.applyDisplayName(bm, " ");
            barrier.setItemMeta(bm);
        }
        // Every slot that is neither an offer slot nor a button gets a blank-named pane.
        for (int i = 0; i < 54; i++) {
            if (!isTradeSlot(i) && i != SLOT_CONFIRM_P1 && i != SLOT_CONFIRM_P2 && i != SLOT_CANCEL) {
                inv.setItem(i, barrier);
            }
        }
        inv.setItem(SLOT_CONFIRM_P1,
                button(Material.LIME_STAINED_GLASS_PANE, plugin.getLocaleManager().get(p1, "trade_confirm")));
        inv.setItem(SLOT_CONFIRM_P2,
                button(Material.LIME_STAINED_GLASS_PANE, plugin.getLocaleManager().get(p2, "trade_confirm")));
        // The cancel label uses p1's locale since the button is shared.
        inv.setItem(SLOT_CANCEL,
                button(Material.BARRIER, plugin.getLocaleManager().get(p1, "trade_cancel")));
    }

    private static ItemStack button(Material mat, String name) {
        ItemStack s = new ItemStack(mat);
        ItemMeta m = s.getItemMeta();
        if (m != null) {
            TextUtil.applyDisplayName(m, name);
            s.setItemMeta(m);
        }
        return s;
    }

    private static boolean isTradeSlot(int slot) {
        // slotSet builds fresh sets on each call; only membership is read.
        return slotSet(SLOTS_P1).contains(slot) || slotSet(SLOTS_P2).contains(slot);
    }

    private static Set<Integer> slotSet(int[] arr) {
        Set<Integer> s = new HashSet<>();
        for (int v : arr) {
            s.add(v);
        }
        return s;
    }

    private static boolean isP1Slot(int slot) {
        return slotSet(SLOTS_P1).contains(slot);
    }

    private static boolean isP2Slot(int slot) {
        return slotSet(SLOTS_P2).contains(slot);
    }

    /**
     * Stacks are cloned so the snapshot survives the slots being cleared later.
     */
    private static List<ItemStack> collectFromSlots(Inventory inv, int[] slots) {
        List<ItemStack> list = new ArrayList<>();
        for (int s : slots) {
            ItemStack it = inv.getItem(s);
            if (it != null && it.getType() != Material.AIR) {
                list.add(it.clone());
            }
        }
        return list;
    }

    /**
     * Simulates delivery on a detached 36-slot inventory seeded with the player's storage
     * contents, so addItem's leftovers show whether every item fits without touching the real
     * inventory. Clones keep the offer stacks themselves out of the simulated add.
     */
    private static boolean canFitStorage(Player p, List<ItemStack> items) {
        Inventory sim = Bukkit.createInventory(null, 36, TextUtil.comp(" "));
        ItemStack[] storage = p.getInventory().getStorageContents();
        // The copy is capped at 36 entries to match the simulated size.
        sim.setContents(Arrays.copyOf(storage, Math.min(storage.length, 36)));
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack it : items) {
            copies.add(it.clone());
        }
        Map<Integer, ItemStack> left = sim.addItem(copies.toArray(new ItemStack[0]));
        return left.isEmpty();
    }

    /**
     * Gives back each occupied slot to p, dropping whatever does not fit at p's feet, then empties
     * the slot so a later call finds nothing to return.
     */
    private void returnItems(Player p, int[] slots, Inventory inv) {
        for (int s : slots) {
            ItemStack it = inv.getItem(s);
            if (it != null && it.getType() != Material.AIR) {
                Map<Integer, ItemStack> drop = p.getInventory().addItem(it);
                for (ItemStack d : drop.values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), d);
                }
                inv.setItem(s, null);
            }
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ActiveTrade trade = activeByPlayer.get(player.getUniqueId());
        if (trade == null) {
            return;
        }
        // Only clicks made while this session's chest is the top inventory are handled; other
        // views keep vanilla behaviour.
        if (!event.getView().getTopInventory().equals(trade.inventory)) {
            return;
        }
        // Raw slots 0-53 are the trade chest; higher ones are the player's own inventory and keep
        // vanilla handling, except shift-clicks and double-click collects, which could reach the chest.
        int slot = event.getRawSlot();
        if (event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }
        if (slot < 0 || slot >= 54) {
            return;
        }
        // All chest clicks are cancelled here, so vanilla never moves items into frame or button
        // slots.
        event.setCancelled(true);
        boolean isP1 = player.getUniqueId().equals(trade.p1.getUniqueId());
        boolean isP2 = player.getUniqueId().equals(trade.p2.getUniqueId());
        // Either participant may cancel.
        if (slot == SLOT_CANCEL) {
            abortTrade(trade, "msg_trade_cancelled");
            return;
        }
        // A confirm button toggles only for its owner; a click by the other player matches none of
        // the later checks and ends up merely cancelled.
        if (slot == SLOT_CONFIRM_P1 && isP1) {
            trade.ready1 = !trade.ready1;
            refreshConfirm(trade);
            tryComplete(trade);
            return;
        }
        if (slot == SLOT_CONFIRM_P2 && isP2) {
            trade.ready2 = !trade.ready2;
            refreshConfirm(trade);
            tryComplete(trade);
            return;
        }
        if (isP1Slot(slot)) {
            if (!isP1) {
                return;
            }
            // Any offer change resets both ready flags, so neither side can alter items after the
            // other confirmed.
            trade.ready1 = false;
            trade.ready2 = false;
            refreshConfirm(trade);
            handleOfferClick(event, trade, SLOTS_P1);
            return;
        }
        if (isP2Slot(slot)) {
            if (!isP2) {
                return;
            }
            trade.ready1 = false;
            trade.ready2 = false;
            refreshConfirm(trade);
            handleOfferClick(event, trade, SLOTS_P2);
        }
    }

    /**
     * Replays pickup and place on the shared chest. Every pickup variant moves the whole stack
     * into the clicker's inventory rather than onto the cursor, dropping overflow. Every place
     * variant merges with a similar stack up to its max size, or sends a different stack back to
     * the clicker before overwriting the slot.
     */
    private void handleOfferClick(InventoryClickEvent event, ActiveTrade trade, int[] allowedSlots) {
        Player player = (Player) event.getWhoClicked();
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        int slot = event.getRawSlot();
        InventoryAction action = event.getAction();
        if (action == InventoryAction.PICKUP_ALL
                || action == InventoryAction.PICKUP_HALF
                || action == InventoryAction.PICKUP_SOME
                || action == InventoryAction.PICKUP_ONE) {
            if (current != null && current.getType() != Material.AIR) {
                Map<Integer, ItemStack> left = player.getInventory().addItem(current.clone());
                trade.inventory.setItem(slot, null);
                for (ItemStack l : left.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), l);
                }
            }
            return;
        }
        if (action == InventoryAction.PLACE_ALL
                || action == InventoryAction.PLACE_ONE
                || action == InventoryAction.PLACE_SOME
                || action == InventoryAction.SWAP_WITH_CURSOR) {
            if (cursor != null && cursor.getType() != Material.AIR) {
                ItemStack put = cursor.clone();
                int base = 0;
                // Example: 40 stone on the cursor onto 30 stone with max 64 gives base 30 and
                // moved min(40, 34) = 34, so the slot holds 64 and the cursor keeps 6. A
                // dissimilar stack leaves base at 0.
                if (current != null && current.getType() != Material.AIR) {
                    if (current.isSimilar(cursor)) {
                        base = current.getAmount();
                    } else {
                        Map<Integer, ItemStack> left = player.getInventory().addItem(current.clone());
                        for (ItemStack l : left.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), l);
                        }
                    }
                }
                // Math.max keeps moved at zero when base already exceeds the max stack size.
                int moved = Math.max(0, Math.min(cursor.getAmount(), put.getMaxStackSize() - base));
                put.setAmount(base + moved);
                trade.inventory.setItem(slot, put);
                // The cursor stack is reduced in place; at zero the view's cursor is cleared.
                cursor.setAmount(cursor.getAmount() - moved);
                if (cursor.getAmount() <= 0) {
                    event.getView().setCursor(null);
                }
            }
        }
    }

    /**
     * Darker green marks a confirmed side and lime an unconfirmed one; both buttons are rebuilt so
     * each keeps its owner's localized label.
     */
    private void refreshConfirm(ActiveTrade trade) {
        Material m1 = trade.ready1 ? Material.GREEN_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE;
        Material m2 = trade.ready2 ? Material.GREEN_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE;
        trade.inventory.setItem(SLOT_CONFIRM_P1,
                button(m1, plugin.getLocaleManager().get(trade.p1, "trade_confirm")));
        trade.inventory.setItem(SLOT_CONFIRM_P2,
                button(m2, plugin.getLocaleManager().get(trade.p2, "trade_confirm")));
    }

    /**
     * Runs only once both flags are set. Offers are snapshotted as clones and capacity is checked
     * in both directions before anything moves; a failure in either resets both flags and tells
     * both players.
     */
    private void tryComplete(ActiveTrade trade) {
        if (!trade.ready1 || !trade.ready2) {
            return;
        }
        List<ItemStack> offer1 = collectFromSlots(trade.inventory, SLOTS_P1);
        List<ItemStack> offer2 = collectFromSlots(trade.inventory, SLOTS_P2);
        if (!canFitStorage(trade.p1, offer2)) {
            trade.ready1 = false;
            trade.ready2 = false;
            refreshConfirm(trade);
            trade.p1.sendMessage(plugin.getLocaleManager().get(trade.p1, "msg_trade_no_space"));
            trade.p2.sendMessage(plugin.getLocaleManager().get(trade.p2, "msg_trade_no_space"));
            return;
        }
        if (!canFitStorage(trade.p2, offer1)) {
            trade.ready1 = false;
            trade.ready2 = false;
            refreshConfirm(trade);
            trade.p1.sendMessage(plugin.getLocaleManager().get(trade.p1, "msg_trade_no_space"));
            trade.p2.sendMessage(plugin.getLocaleManager().get(trade.p2, "msg_trade_no_space"));
            return;
        }
        // Slots are cleared before delivery so the close handlers triggered by closeTrade find
        // nothing to return.
        for (int s : SLOTS_P1) {
            trade.inventory.setItem(s, null);
        }
        for (int s : SLOTS_P2) {
            trade.inventory.setItem(s, null);
        }
        // addItem leftovers are not handled because canFitStorage already checked these items
        // against this storage.
        for (ItemStack it : offer2) {
            trade.p1.getInventory().addItem(it);
        }
        for (ItemStack it : offer1) {
            trade.p2.getInventory().addItem(it);
        }
        trade.p1.sendMessage(plugin.getLocaleManager().get(trade.p1, "msg_trade_success"));
        trade.p2.sendMessage(plugin.getLocaleManager().get(trade.p2, "msg_trade_success"));
        closeTrade(trade);
    }

    /**
     * Returns each side's offer to its owner before closing.
     */
    private void abortTrade(ActiveTrade trade, String msgKey) {
        returnItems(trade.p1, SLOTS_P1, trade.inventory);
        returnItems(trade.p2, SLOTS_P2, trade.inventory);
        trade.p1.sendMessage(plugin.getLocaleManager().get(trade.p1, msgKey));
        trade.p2.sendMessage(plugin.getLocaleManager().get(trade.p2, msgKey));
        closeTrade(trade);
    }

    /**
     * closeInventory fires close events while both keys are still mapped, so onClose schedules its
     * task; by the next tick the keys are gone and that task exits.
     */
    private void closeTrade(ActiveTrade trade) {
        trade.p1.closeInventory();
        trade.p2.closeInventory();
        activeByPlayer.remove(trade.p1.getUniqueId());
        activeByPlayer.remove(trade.p2.getUniqueId());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        ActiveTrade trade = activeByPlayer.get(player.getUniqueId());
        if (trade == null) {
            return;
        }
        // Cleanup waits one tick; if closeTrade or onQuit removed the session meanwhile, the task
        // does nothing. Closing the other player's view fires another close event whose task finds
        // no session after the removals below.
        Bukkit.getScheduler().runTask(plugin, () -> {
            ActiveTrade t = activeByPlayer.get(player.getUniqueId());
            if (t == null) {
                return;
            }
            returnItems(t.p1, SLOTS_P1, t.inventory);
            returnItems(t.p2, SLOTS_P2, t.inventory);
            Player other = player.getUniqueId().equals(t.p1.getUniqueId()) ? t.p2 : t.p1;
            other.closeInventory();
            activeByPlayer.remove(t.p1.getUniqueId());
            activeByPlayer.remove(t.p2.getUniqueId());
        });
    }

    /**
     * Without a session only invites are cleaned up: those sent to the quitting player and those
     * sent by them. With one, both offers are returned to their owners and the other player's view
     * is closed.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        ActiveTrade trade = activeByPlayer.remove(id);
        if (trade == null) {
            pendingInvites.values().removeIf(id::equals);
            pendingInvites.entrySet().removeIf(e -> e.getKey().equals(id));
            return;
        }
        returnItems(trade.p1, SLOTS_P1, trade.inventory);
        returnItems(trade.p2, SLOTS_P2, trade.inventory);
        // The quitting player's key was removed above; the other key is removed here, so the close
        // event fired by closeInventory schedules a task that finds no session.
        Player other = id.equals(trade.p1.getUniqueId()) ? trade.p2 : trade.p1;
        other.closeInventory();
        activeByPlayer.remove(other.getUniqueId());
    }

    /**
     * p1 is the player whose request accepted the invite and owns the left-hand slots; both ready
     * flags start false.
     */
    private static final class ActiveTrade {
        final Player p1;
        final Player p2;
        final Inventory inventory;
        boolean ready1;
        boolean ready2;

        ActiveTrade(Player p1, Player p2, Inventory inventory) {
            this.p1 = p1;
            this.p2 = p2;
            this.inventory = inventory;
        }
    }
}
