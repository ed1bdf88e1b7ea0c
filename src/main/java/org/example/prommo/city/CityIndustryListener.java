package org.example.prommo.city;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;

/**
 * Hands block and inventory events to {@link CityIndustryManager}: right-clicking a registered
 * factory opens its menu, clicks in that menu feed the input slot or run the process button, and
 * breaking a registered machine unregisters it.
 */
public final class CityIndustryListener extends AbstractPluginBound implements Listener {

    public CityIndustryListener(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Only the main-hand event is handled, so one click opens the menu once. The event is
     * cancelled so the block's own menu (a loom by default) does not open as well.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFactoryInteract(PlayerInteractEvent event) {
        // A missing setting counts as enabled.
        if (!plugin.getConfig().getBoolean("city_industry.enabled", true)) return;
        // The off-hand event of the same click is ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        CityIndustryManager industry = plugin.getCityIndustryManager();
        // The lookup uses the same key format the storage registered the machine under.
        CityMachineEntry entry = industry.getStorage().getMachine(CityIndustryStorage.blockStorageKey(block.getLocation()));
        if (entry == null || entry.type() != CityMachineType.FACTORY) return;
        event.setCancelled(true);
        industry.openFactory(event.getPlayer(), block.getLocation());
    }

    /**
     * In the factory menu only the input slot behaves like a normal slot. The button runs the
     * process; every other menu slot is locked. A shift-click in the player's own inventory is
     * cancelled and merged into the input slot instead, since the vanilla move would put the stack
     * into the first free menu slot, which may be the output slot.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFactoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.CITY_FACTORY)) return;
        // Raw slots 0 to size-1 are the menu. Raw slots from size on are the player's inventory.
        int raw = event.getRawSlot();
        // Negative raw slots are clicks outside the window, which only drop the cursor.
        if (raw < 0) return;
        CityIndustryManager industry = plugin.getCityIndustryManager();
        if (raw >= top.getSize()) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
                // getSlot is the index inside the bottom inventory, unlike the raw slot.
                industry.shiftMergeIntoFactoryInput(player, top, event.getView().getBottomInventory(), event.getSlot());
            }
            return;
        }
        // Left uncancelled, so items can be put into and taken from the input slot normally.
        if (raw == CityIndustryManager.FACTORY_SLOT_INPUT) return;
        // Cancelled before processing, so the button item itself cannot be taken.
        event.setCancelled(true);
        if (raw == CityIndustryManager.FACTORY_SLOT_BUTTON) {
            industry.handleFactoryProcess(player);
        }
    }

    /**
     * The menu is not backed by a block inventory, so whatever is still in the input slot goes
     * back to the player (dropped at their feet if it does not fit) and the machine link is
     * dropped.
     */
    @EventHandler
    public void onFactoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!PrommoMenuHolder.isTop(top, PrommoMenuHolder.Type.CITY_FACTORY)) return;
        // Cleared before the empty-input return, so the link ends on every close.
        plugin.getCityIndustryManager().clearOpenFactoryMachine(player.getUniqueId());
        ItemStack left = top.getItem(CityIndustryManager.FACTORY_SLOT_INPUT);
        if (left == null || left.getType().isAir()) return;
        // The slot is emptied before the items are handed back, so the stack cannot end up both in
        // the menu and in the inventory.
        top.setItem(CityIndustryManager.FACTORY_SLOT_INPUT, null);
        // addItem returns only the part that did not fit.
        for (ItemStack spill : player.getInventory().addItem(left).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), spill);
        }
    }

    /**
     * MONITOR with ignoreCancelled runs after protection plugins, so only blocks that really break
     * are unregistered. This also runs while the feature is disabled, so no stale registration is
     * left behind. A meter's running total goes with it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMachineBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        CityIndustryManager industry = plugin.getCityIndustryManager();
        CityMachineEntry entry = industry.getStorage().getMachine(CityIndustryStorage.blockStorageKey(block.getLocation()));
        if (entry == null) return;
        // Any machine type is unregistered. Only a meter has totals to remove as well.
        industry.removeMachineAt(block);
        if (entry.type() == CityMachineType.METER) {
            industry.removeMeterTotalsAt(block);
        }
    }
}
