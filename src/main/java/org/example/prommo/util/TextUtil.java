/*
 * Converts between legacy section-sign strings and Adventure components, and applies them to item
 * metadata and entity names. Null inputs map to empty values instead of throwing. Entity names go
 * through reflection: setting tries customName(Component), then setCustomName with a String, then
 * with a Component, and reading tries customName before getCustomName.
 */
package org.example.prommo.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

public final class TextUtil {

    /**
     * legacySection parses § codes, not & codes, so "&aHi" stays as literal text.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private TextUtil() {}

    /** Sends a legacy-formatted message; does nothing if player or message is null. */
    public static void sendMessage(Player player, String message) {
        if (player == null || message == null) return;
        player.sendMessage(comp(message));
    }

    public static Component comp(String s) {
        // Null becomes an empty component, so callers can pass missing config strings directly.
        if (s == null) return Component.empty();
        return LEGACY.deserialize(s);
    }

    public static List<Component> comps(List<String> lines) {
        if (lines == null) return List.of();
        // Null entries in the list become empty components through comp.
        return lines.stream().map(TextUtil::comp).collect(Collectors.toList());
    }

    public static String legacy(Component c) {
        if (c == null) return "";
        return LEGACY.serialize(c);
    }

    /** Plain text (no legacy section formatting codes). */
    public static String plain(Component c) {
        if (c == null) return "";
        return PLAIN.serialize(c);
    }

    /** If meta is null, returns. */
    public static void applyDisplayName(ItemMeta meta, String s) {
        if (meta == null) return;
        meta.displayName(comp(s));
    }

    /** If {@code meta} is null, returns ""; else legacy-serialized display name. */
    public static String legacyDisplayName(ItemMeta meta) {
        if (meta == null) return "";
        Component c = meta.displayName();
        return c == null ? "" : legacy(c);
    }

    /** If {@code meta} is null, returns. */
    public static void applyLore(ItemMeta meta, List<String> lines) {
        if (meta == null) return;
        // A null lines list reaches meta.lore as an empty list, not as null.
        meta.lore(comps(lines));
    }

    /** If {@code meta} is null, returns empty list; else {@link List} of legacy lines. */
    public static List<String> legacyLore(ItemMeta meta) {
        if (meta == null) return List.of();
        List<Component> comps = meta.lore();
        // An item without lore gives null here, which becomes an empty list.
        if (comps == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Component c : comps) {
            out.add(legacy(c));
        }
        return out;
    }

    /** If {@code e} is null, no-ops; else no-op if unsupported. */
    public static void applyEntityName(Entity e, String s) {
        if (e == null) return;
        Component c = comp(s);
        try {
            // getMethod finds public methods, including inherited ones. A missing method throws
            // NoSuchMethodException, which the outer catch swallows; a failed invoke is swallowed
            // by the inner catch. Either way the next form is tried.
            Method m = e.getClass().getMethod("customName", Component.class);
            try {
                m.invoke(e, c);
                return;
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        try {
            // The second attempt passes the legacy string, so color codes survive on a String-only
            // setter.
            Method m = e.getClass().getMethod("setCustomName", String.class);
            try {
                m.invoke(e, legacy(c));
                return;
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        try {
            // This is the last attempt. If it also fails, the entity keeps its old name without
            // any error.
            Method m = e.getClass().getMethod("setCustomName", Component.class);
            m.invoke(e, c);
        } catch (Exception ignored) {
        }
    }

    /** If {@code e} is null, returns "". */
    public static String legacyEntityName(Entity e) {
        if (e == null) return "";
        try {
            // A null or non-component result falls through to the string getter.
            Method m = e.getClass().getMethod("customName");
            Object res = m.invoke(e);
            if (res instanceof Component) {
                return legacy((Component) res);
            }
        } catch (NoSuchMethodException ignored) {
        } catch (Exception ignored) {
        }
        try {
            Method m = e.getClass().getMethod("getCustomName");
            Object res = m.invoke(e);
            if (res instanceof String) {
                // The string is returned as is. A null custom name ends at the empty string below.
                return (String) res;
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
