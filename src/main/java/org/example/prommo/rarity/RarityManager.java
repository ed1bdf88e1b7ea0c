/*
 * Tags an item with a rarity tier. It recolors the item's existing display name with the tier
 * color and keeps a bold bracketed tier label as the first lore line. Applying a tier again
 * replaces the earlier label instead of adding a second one.
 */
package org.example.prommo.rarity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Seltenheitssystem für Items
 */
public class RarityManager {
    public enum Rarity {
        COMMON(ChatColor.GRAY, "Gewöhnlich"),
        UNCOMMON(ChatColor.GREEN, "Ungewöhnlich"),
        RARE(ChatColor.BLUE, "Selten"),
        EPIC(ChatColor.DARK_PURPLE, "Episch"),
        LEGENDARY(ChatColor.GOLD, "Legendär");

        private final ChatColor color;
        private final String name;

        Rarity(ChatColor color, String name) {
            this.color = color;
            this.name = name;
        }

        public ChatColor getColor() { return color; }
        public String getName() { return name; }

        /**
         * The color code comes first, then bold, then the bracketed name; RARE gives a blue bold
         * "[Selten]".
         */
        public String getPrefix() {
            return color + "" + ChatColor.BOLD + "[" + name + "]";
        }
    }

    /**
     * Setzt die Seltenheit eines Items
     */
    public void setRarity(ItemStack item, Rarity rarity) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta, such as air, are left unchanged.
        if (meta != null) {
            if (meta.hasDisplayName()) {
                // All color codes are stripped first, so repeated calls leave only the newest tier
                // color on the name.
                String oldName = ChatColor.stripColor(meta.getDisplayName());
                meta.setDisplayName(rarity.getColor() + oldName);
            }

            // Seltenheits-Präfix als erste Lore-Zeile, ein altes Präfix wird ersetzt
            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
            if (!lore.isEmpty() && lore.get(0).contains("[")) {
                lore.remove(0);
            }
            lore.add(0, rarity.getPrefix());
            meta.setLore(lore);
            // getItemMeta hands out a copy, so the edits take effect only once the meta is written
            // back here.
            item.setItemMeta(meta);
        }
    }
}
