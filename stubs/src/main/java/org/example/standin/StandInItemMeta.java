// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The meta every item has: display name and lore (as Adventure components), a custom max stack
 * size, attribute modifiers and persistent data. Subclasses add the fields of books, potions and
 * heads. Made by {@link StandInItemFactory#getItemMeta}.
 */
public class StandInItemMeta implements ItemMeta {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Integer maxStackSize;
    private Map<Attribute, List<AttributeModifier>> attributeModifiers = new LinkedHashMap<>();
    private StandInPersistentDataContainer persistentData = new StandInPersistentDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    /** The display name with § colour codes, "" when there is none. */
    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null ? null : LEGACY.deserialize(name);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    /** The lore lines with § colour codes, as a new list; null when there is no lore. */
    @Override
    public List<String> getLore() {
        if (lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Component line : lore) {
            lines.add(LEGACY.serialize(line));
        }
        return lines;
    }

    @Override
    public void setLore(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            lore = null;
            return;
        }
        lore = new ArrayList<>();
        for (String line : lines) {
            lore.add(LEGACY.deserialize(line));
        }
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    /** @throws IllegalStateException when no custom max stack size is set */
    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) {
            throw new IllegalStateException("No max stack size set; check hasMaxStackSize() first");
        }
        return maxStackSize;
    }

    /** Sets the custom max stack size (1 to 99); null removes it. */
    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) {
            throw new IllegalArgumentException("Max stack size must be between 1 and 99, got " + max);
        }
        maxStackSize = max;
    }

    /** @throws IllegalArgumentException when a modifier with the same key is already on the attribute */
    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Objects.requireNonNull(attribute, "attribute");
        Objects.requireNonNull(modifier, "modifier");
        List<AttributeModifier> modifiers = attributeModifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        for (AttributeModifier present : modifiers) {
            if (present.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Modifier " + modifier.getKey() + " is already on " + attribute);
            }
        }
        return modifiers.add(modifier);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.attributeModifiers = new LinkedHashMap<>();
            attributeModifiers.forEach((attribute, modifiers) ->
                    copy.attributeModifiers.put(attribute, new ArrayList<>(modifiers)));
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        StandInItemMeta meta = (StandInItemMeta) other;
        return Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore)
                && Objects.equals(maxStackSize, meta.maxStackSize)
                && attributeModifiers.equals(meta.attributeModifiers)
                && persistentData.equals(meta.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, maxStackSize, attributeModifiers, persistentData);
    }

    /** Writes the fields for {@link StandInItemFactory#serializeItem}. */
    void write(DataOutputStream out) throws IOException {
        StandInItemFactory.writeComponent(out, displayName);
        StandInItemFactory.writeComponents(out, lore);
        out.writeInt(maxStackSize == null ? 0 : maxStackSize);
        out.writeInt(attributeModifiers.size());
        for (Map.Entry<Attribute, List<AttributeModifier>> entry : attributeModifiers.entrySet()) {
            out.writeUTF(entry.getKey().name());
            out.writeInt(entry.getValue().size());
            // Only the key, amount and operation are written, so the modifier's equipment slot
            // group is lost. It comes back as the default of the three-argument constructor,
            // whereas Paper keeps the slot group.
            for (AttributeModifier modifier : entry.getValue()) {
                out.writeUTF(modifier.getKey().toString());
                out.writeDouble(modifier.getAmount());
                out.writeUTF(modifier.getOperation().name());
            }
        }
        StandInItemFactory.writePersistentData(out, persistentData);
    }

    /** Reads what {@link #write} wrote. */
    void read(DataInputStream in) throws IOException {
        displayName = StandInItemFactory.readComponent(in);
        lore = StandInItemFactory.readComponents(in);
        int max = in.readInt();
        maxStackSize = max == 0 ? null : max;
        int attributes = in.readInt();
        for (int i = 0; i < attributes; i++) {
            Attribute attribute = Attribute.valueOf(in.readUTF());
            int count = in.readInt();
            List<AttributeModifier> modifiers = new ArrayList<>();
            for (int j = 0; j < count; j++) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                double amount = in.readDouble();
                AttributeModifier.Operation operation = AttributeModifier.Operation.valueOf(in.readUTF());
                modifiers.add(new AttributeModifier(key, amount, operation));
            }
            attributeModifiers.put(attribute, modifiers);
        }
        StandInItemFactory.readPersistentData(in, persistentData);
    }
}
