package org.example.prommo.commands;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.auction.AuctionManager;

/**
 * Static dispatcher for the auction house: the bare command and "list" open the auction GUI,
 * "sell &lt;price&gt;" lists the whole stack in the main hand.
 */
public final class AuctionCommandHandler {

    private AuctionCommandHandler() {}

    public static void handle(ProMMOPlugin plugin, Player player, String[] args) {
        // The action is read from args[1] and the price from args[2]. args[0] is not read here.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            plugin.getAuctionGUI().openAuctionHouse(player);
            return;
        }
        if (args[1].equalsIgnoreCase("sell")) {
            sell(plugin, player, args);
            return;
        }
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_usage"));
    }

    private static void sell(ProMMOPlugin plugin, Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_sell_usage"));
            return;
        }
        double price;
        try {
            // parseDouble also takes forms like " 12.5 " or "1e3", which gives 1000.
            price = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_price_invalid"));
            return;
        }
        // parseDouble accepts "NaN" and "Infinity", which the <= 0 test alone would let through.
        if (price <= 0 || Double.isNaN(price) || Double.isInfinite(price)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_price_invalid"));
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand is rejected before anything is listed.
        if (hand == null || hand.getType().isAir()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_no_item"));
            return;
        }
        AuctionManager auctions = plugin.getAuctionManager();
        // listItems only logs a failed insert, so a listing that did not appear means the item
        // stays in the hand instead of being lost.
        int before = auctions.getEntries().size();
        auctions.listItems(player.getUniqueId(), hand, price);
        if (auctions.getEntries().size() == before) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_list_failed"));
            return;
        }
        // The hand is emptied only after the listing appeared, so a failed listing never costs the
        // item.
        player.getInventory().setItemInMainHand(null);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_auction_listed")
                .replace("%item%", hand.getType().name())
                .replace("%amount%", String.valueOf(hand.getAmount()))
                .replace("%price%", String.valueOf(price)));
    }
}
