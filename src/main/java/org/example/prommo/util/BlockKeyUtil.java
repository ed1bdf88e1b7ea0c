/*
 * Tests whether a block's type matches configured namespaced key strings. matchesAnyExtra walks a
 * list and stops at the first entry that matchesRegistryKey accepts, and matchesRegistryKey
 * normalizes each string before comparing it with the type's key.
 */
package org.example.prommo.util;

import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.jetbrains.annotations.Nullable;

public final class BlockKeyUtil {

    private BlockKeyUtil() {}

    /**
     * Matches a namespaced key string (e.g. {@code minecraft:stone}, case-insensitive) against the key of the
     * block's type.
     */
    public static boolean matchesRegistryKey(Block block, String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return false;
        }
        // Trims and lowercases before parsing, so " Minecraft:Stone " matches a stone block. A
        // string that fromString rejects yields null and counts as no match.
        NamespacedKey want = NamespacedKey.fromString(rawKey.trim().toLowerCase(Locale.ROOT));
        if (want == null) {
            return false;
        }
        return want.equals(block.getType().getKey());
    }

    public static boolean matchesAnyExtra(@Nullable List<String> extraKeys, Block block) {
        if (extraKeys == null || extraKeys.isEmpty()) {
            return false;
        }
        for (String k : extraKeys) {
            if (matchesRegistryKey(block, k)) {
                return true;
            }
        }
        return false;
    }
}
