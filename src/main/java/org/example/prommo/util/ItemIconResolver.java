/*
 * Turns YAML icon strings into item stacks. resolve tries a namespaced item key when the string
 * has a colon, otherwise a Material constant name, and uses the given fallback on any failure.
 * parseIconSpec works out that fallback once per config entry, logs invalid material names, and
 * returns an RpgIconSpec whose createItemStack later calls resolve.
 */
package org.example.prommo.util;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.example.prommo.ProMMOPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates icon {@link ItemStack}s from YAML strings such as {@code CARROT}, {@code FISHING_ROD},
 * or registry {@code minecraft:…} item keys (e.g. {@code minecraft:oak_planks}).
 */
public final class ItemIconResolver {

    private ItemIconResolver() {
    }

    @NotNull
    public static ItemStack resolve(@Nullable String raw, @NotNull Material fallback) {
        if (raw == null || raw.isBlank()) {
            return new ItemStack(fallback);
        }
        String s = raw.trim();
        // Any colon sends the string only to the registry lookup. A key that fails to parse or is
        // not a registered item gives the fallback, and no Material name is tried.
        if (s.contains(":")) {
            NamespacedKey key = NamespacedKey.fromString(s.toLowerCase(Locale.ROOT));
            if (key != null) {
                ItemType type = Registry.ITEM.get(key);
                if (type != null) {
                    return type.createItemStack(1);
                }
            }
            return new ItemStack(fallback);
        }
        try {
            // Names are uppercased and spaces become underscores, so "oak planks" resolves to
            // OAK_PLANKS.
            Material m = Material.valueOf(s.toUpperCase(Locale.ROOT).replace(' ', '_'));
            return new ItemStack(m, 1);
        } catch (IllegalArgumentException ignored) {
            return new ItemStack(fallback);
        }
    }

    /**
     * Resolves the GUI icon spec and its material fallback for a YAML entry.
     */
    @NotNull
    public static RpgIconSpec parseIconSpec(
            @Nullable String iconRaw,
            @Nullable String iconFallbackRaw,
            @NotNull Material yamlDefaultMaterial,
            @NotNull String fileId,
            @NotNull String entryId,
            ProMMOPlugin plugin
    ) {
        String spec = iconRaw == null || iconRaw.isBlank() ? yamlDefaultMaterial.name() : iconRaw.trim();
        Material fallbackMat;
        // For a registry key, the fallback comes from icon_fallback and defaults to PAPER. For a
        // plain name, the spec itself is checked as the fallback, so an invalid name is warned
        // about here and later falls back to the YAML default in resolve.
        if (spec.contains(":")) {
            String fb = iconFallbackRaw == null || iconFallbackRaw.isBlank() ? "PAPER" : iconFallbackRaw.trim();
            fallbackMat = parseMaterialStrict(fb, Material.PAPER, fileId, entryId + ".icon_fallback", plugin);
        } else {
            fallbackMat = parseMaterialStrict(spec, yamlDefaultMaterial, fileId, entryId + ".icon", plugin);
        }
        return new RpgIconSpec(spec, fallbackMat);
    }

    @NotNull
    private static Material parseMaterialStrict(
            @Nullable String raw,
            @NotNull Material yamlDefault,
            @NotNull String fileId,
            @NotNull String entryId,
            ProMMOPlugin plugin
    ) {
        if (raw == null || raw.isBlank()) {
            return yamlDefault;
        }
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            // The entry label ends in ".icon" or ".icon_fallback", as passed by parseIconSpec, so
            // the warning points at the exact key.
            plugin.getLogger().warning("Invalid material \"" + raw + "\" in " + fileId + " (" + entryId + "), using " + yamlDefault);
            return yamlDefault;
        }
    }
}
