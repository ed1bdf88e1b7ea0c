// Part of the stand-in for the Paper server.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface Monster extends LivingEntity {

    EntityEquipment getEquipment();

    void setTarget(LivingEntity livingEntity);
}
