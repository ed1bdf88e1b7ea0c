// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Persistent data of an item meta or an entity: one value per key. A value is stored as the
 * primitive its type names; get and has only match a type with that same primitive type.
 */
public class StandInPersistentDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        // Unlike Bukkit, this stub stores the value as given, with no toPrimitive conversion, so
        // it must already be the primitive type.
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value " + value + " cannot be stored as "
                    + type.getPrimitiveType().getSimpleName());
        }
        values.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        // This stub casts instead of calling fromPrimitive, so this works only where the complex
        // type can hold the primitive.
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    /** A container holding the same values. */
    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** The stored primitives by key, for the item serializer. */
    Map<NamespacedKey, Object> entries() {
        return values;
    }

    /** Stores a primitive read back by the item serializer. */
    void putPrimitive(NamespacedKey key, Object value) {
        values.put(key, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
