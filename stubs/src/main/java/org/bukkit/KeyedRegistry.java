// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A registry over a fixed list of keyed values, built on first use. */
final class KeyedRegistry<T extends Keyed> implements Registry<T> {

    private final Supplier<Collection<T>> source;
    private volatile Map<NamespacedKey, T> byKey;

    KeyedRegistry(Supplier<Collection<T>> source) {
        this.source = source;
    }

    private Map<NamespacedKey, T> byKey() {
        Map<NamespacedKey, T> map = byKey;
        if (map == null) {
            map = new LinkedHashMap<>();
            for (T value : source.get()) {
                map.put(value.getKey(), value);
            }
            byKey = map;
        }
        return map;
    }

    @Override
    public T get(NamespacedKey key) {
        return byKey().get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return byKey().values().iterator();
    }
}
