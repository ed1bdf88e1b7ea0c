// Part of the stand-in for the Paper server.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Extends only Cloneable here, unlike Bukkit's ItemMeta, which is also ConfigurationSerializable
 * and PersistentDataHolder.
 */
public interface ItemMeta extends Cloneable {

    List<String> getLore();

    List<Component> lore();

    String getDisplayName();

    boolean addAttributeModifier(Attribute attribute, AttributeModifier attributeModifier);

    boolean hasDisplayName();

    boolean hasLore();

    boolean hasMaxStackSize();

    int getMaxStackSize();

    Component displayName();

    void displayName(Component component);

    void lore(List<? extends Component> list);

    void setDisplayName(String name);

    void setLore(List<String> list);

    void setMaxStackSize(Integer integer);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
