/*
 * Lets players set gems into swords, axes, pickaxes and armour, and applies the gems' effects in
 * combat. A sneaking right-click with a listed gem in the main hand fills a socket on the single
 * item held in the off hand. The gem ids are kept as a comma-separated string in the item's
 * persistent data under the sockets key, while the lore shows empty or filled socket lines. The
 * two damage handlers read that stored list back, from the main-hand weapon for outgoing damage
 * and from all worn armour for incoming damage, and scale the damage by configured factors.
 */
package org.example.prommo.socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.TextUtil;

public class SocketManager extends AbstractPrommoManager implements Listener {

    /**
     * Gem ids accepted both by fillSocket and by the interact handler, which compares the item's
     * custom id against this list.
     */
    private static final List<String> SOCKET_GEMS = List.of(
            "ruby", "sapphire", "topaz", "amethyst_gem",
            "onyx", "quartz_heart"
    );

    /**
     * Persistent-data key that holds the socketed gem ids. The lore only displays them and is
     * never read back.
     */
    private final NamespacedKey socketsKey;

    public SocketManager(ProMMOPlugin plugin) {
        super(plugin);
        this.socketsKey = new NamespacedKey(plugin, "sockets");
    }

    /**
     * Appends an empty socket line to the lore only. No socket is recorded in persistent data, and
     * fillSocket later replaces the first such line.
     */
    public void addSocket(ItemStack item) {
        var meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>(TextUtil.legacyLore(meta));
            lore.add("§8[ ] Sockel");
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
    }

    public boolean fillSocket(ItemStack item, String gem) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        String normalized = normalizeGem(gem);
        if (!SOCKET_GEMS.contains(normalized)) {
            return false;
        }
        List<String> existing = readSockets(meta);
        // The configured limit is raised to at least 1. A gem type already set in the item is
        // refused, so an item holds each gem type at most once.
        int maxSockets = Math.max(1, plugin.getConfig().getInt("sockets.max-per-item", 2));
        if (existing.size() >= maxSockets || existing.contains(normalized)) {
            return false;
        }
        existing.add(normalized);
        writeSockets(meta, existing);

        List<String> lore = new ArrayList<>(TextUtil.legacyLore(meta));
        int emptyIndex = lore.indexOf("§8[ ] Sockel");
        // The first empty socket line becomes the gem line. If there is none, the gem line is
        // appended and, while room is left under the limit, a new empty line follows it. With a
        // limit of 2 and no sockets, the first gem adds its line plus one empty line.
        if (emptyIndex >= 0) {
            lore.set(emptyIndex, socketLore(normalized));
        } else {
            lore.add(socketLore(normalized));
            if (existing.size() < maxSockets) {
                lore.add("§8[ ] Sockel");
            }
        }
        TextUtil.applyLore(meta, lore);
        item.setItemMeta(meta);
        return true;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onSocketGemUse(PlayerInteractEvent event) {
        if (!plugin.getConfig().getBoolean("sockets.enabled", true)) {
            return;
        }
        if (!event.getPlayer().isSneaking()) {
            return;
        }
        // Only the main-hand right-click passes, so the interaction is not handled a second time
        // for the off hand.
        if (event.getHand() != EquipmentSlot.HAND
                || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack gemStack = player.getInventory().getItemInMainHand();
        String gemId = plugin.getCustomItemManager().getCustomId(gemStack);
        if (gemId == null || gemId.isEmpty() || !SOCKET_GEMS.contains(gemId)) {
            return;
        }

        ItemStack target = player.getInventory().getItemInOffHand();
        if (!isSocketable(target)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_socket_need_item"));
            return;
        }

        // The event is cancelled only once the off-hand item qualifies, so the gem's normal
        // right-click use is stopped even if filling then fails.
        event.setCancelled(true);
        if (!fillSocket(target, gemId)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_socket_failed"));
            return;
        }
        // One gem is taken only after fillSocket succeeds, and the changed target is then set back
        // into the off hand.
        consumeOne(gemStack, player);
        player.getInventory().setItemInOffHand(target);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_socket_inserted")
                .replace("%gem%", displayGem(gemId)));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSocketOutgoingDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        List<String> sockets = sockets(player.getInventory().getItemInMainHand());
        // Ruby multiplies damage by 1 plus its bonus, and a topaz crit multiplies the result
        // again. With the defaults, 10 damage becomes 10.8, then 14.58 on a crit whose chance is
        // first clamped to 0 through 1.
        if (sockets.contains("ruby")) {
            event.setDamage(event.getDamage() * (1.0 + plugin.getConfig().getDouble("sockets.effects.ruby_damage_bonus", 0.08)));
        }
        if (sockets.contains("topaz")) {
            double chance = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("sockets.effects.topaz_crit_chance", 0.05)));
            if (Math.random() < chance) {
                event.setDamage(event.getDamage() * (1.0 + plugin.getConfig().getDouble("sockets.effects.topaz_crit_bonus", 0.35)));
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSocketIncomingDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Gems from all armour pieces are pooled, but contains means two sapphire pieces reduce
        // damage no more than one does. With the defaults, 10 fire damage becomes 9.6 with
        // sapphire, then 8.448 with onyx as well.
        List<String> armorSockets = armorSockets(player);
        if (armorSockets.contains("sapphire")) {
            event.setDamage(event.getDamage() * (1.0 - plugin.getConfig().getDouble("sockets.effects.sapphire_damage_reduction", 0.04)));
        }
        if (armorSockets.contains("onyx")
                && (event.getCause() == EntityDamageEvent.DamageCause.FIRE
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK
                || event.getCause() == EntityDamageEvent.DamageCause.LAVA)) {
            event.setDamage(event.getDamage() * (1.0 - plugin.getConfig().getDouble("sockets.effects.onyx_fire_reduction", 0.12)));
        }
    }

    private boolean isSocketable(ItemStack item) {
        // Only a stack of exactly one item counts, judged by the suffix of its material name, so a
        // sword, axe, pickaxe or armour piece of any material qualifies.
        if (item == null || item.getType().isAir() || item.getAmount() != 1) {
            return false;
        }
        String name = item.getType().name();
        return name.endsWith("_SWORD")
                || name.endsWith("_AXE")
                || name.endsWith("_PICKAXE")
                || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS");
    }

    private List<String> armorSockets(Player player) {
        List<String> sockets = new ArrayList<>();
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            sockets.addAll(sockets(armor));
        }
        return sockets;
    }

    private List<String> sockets(ItemStack item) {
        // Items without meta give an immutable empty list, while readSockets returns a new mutable
        // list that fillSocket appends to.
        if (item == null || !item.hasItemMeta()) {
            return List.of();
        }
        return readSockets(item.getItemMeta());
    }

    private List<String> readSockets(ItemMeta meta) {
        String raw = meta.getPersistentDataContainer().get(socketsKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return new ArrayList<>();
        }
        // Splitting on commas undoes the join in writeSockets, so a stored "ruby,topaz" reads back
        // as two ids.
        return new ArrayList<>(Arrays.asList(raw.split(",")));
    }

    private void writeSockets(ItemMeta meta, List<String> sockets) {
        meta.getPersistentDataContainer().set(socketsKey, PersistentDataType.STRING, String.join(",", sockets));
    }

    private String normalizeGem(String gem) {
        return gem == null ? "" : gem.trim().toLowerCase(Locale.ROOT);
    }

    private String socketLore(String gem) {
        return "§8[" + gemColor(gem) + displayGem(gem) + "§8] Sockel";
    }

    /**
     * Colour prefix for the socket lore line. amethyst_gem and unknown ids get the default, and
     * displayGem shows unknown ids as they are.
     */
    private String gemColor(String gem) {
        return switch (gem) {
            case "ruby" -> "§c";
            case "sapphire" -> "§9";
            case "topaz" -> "§e";
            case "onyx" -> "§8";
            case "quartz_heart" -> "§f";
            default -> "§d";
        };
    }

    private String displayGem(String gem) {
        return switch (gem) {
            case "ruby" -> "Rubin";
            case "sapphire" -> "Saphir";
            case "topaz" -> "Topas";
            case "amethyst_gem" -> "Amethyst";
            case "onyx" -> "Onyx";
            case "quartz_heart" -> "Quarz-Herz";
            default -> gem;
        };
    }

    private void consumeOne(ItemStack stack, Player player) {
        // A stack of one is replaced by air in the main hand. A larger stack loses one item and is
        // set back.
        if (stack.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            stack.setAmount(stack.getAmount() - 1);
            player.getInventory().setItemInMainHand(stack);
        }
    }
}
