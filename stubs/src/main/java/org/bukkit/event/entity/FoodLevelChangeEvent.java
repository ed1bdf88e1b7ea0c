// Part of the stand-in for the Paper server.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

/** A player's food level is about to change; the server sets {@link #getFoodLevel()} afterwards. */
public class FoodLevelChangeEvent extends Event {

    /**
     * Unlike Paper's FoodLevelChangeEvent, this one is not Cancellable.
     */
    private final HumanEntity entity;
    private int foodLevel;

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel) {
        this.entity = entity;
        this.foodLevel = foodLevel;
    }

    public HumanEntity getEntity() {
        return entity;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
