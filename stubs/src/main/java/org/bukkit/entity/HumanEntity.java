// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {

    float getSaturation();

    int getFoodLevel();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    PlayerInventory getInventory();

    void closeInventory();

    void setFoodLevel(int foodLevel);

    void setSaturation(float saturation);
}
