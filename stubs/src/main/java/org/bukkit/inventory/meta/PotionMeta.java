// Part of the stand-in for the Paper server.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    boolean hasColor();

    boolean hasCustomEffects();

    PotionType getBasePotionType();

    void setBasePotionType(PotionType potionType);
}
