// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.UnsafeValues;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Makes item metas and turns item stacks into bytes and back. The bytes hold the material,
 * the amount and the meta's fields; texts are kept as § legacy strings (with hex colours).
 */
public class StandInItemFactory implements ItemFactory, UnsafeValues {

    /** First bytes of every serialized stack, so foreign data is refused. */
    private static final int MAGIC = 0x53495331;

    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    /** A fresh meta of the kind the material needs; null for air. */
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        return switch (material) {
            case WRITTEN_BOOK, WRITABLE_BOOK -> new StandInBookMeta();
            case POTION, SPLASH_POTION, LINGERING_POTION -> new StandInPotionMeta();
            case PLAYER_HEAD -> new StandInSkullMeta();
            // Every other material gets the plain meta in this stub. Paper gives material-specific
            // metas instead, such as LeatherArmorMeta for leather armour or BannerMeta for
            // banners.
            default -> new StandInItemMeta();
        };
    }

    @Override
    public byte[] serializeItem(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("Cannot serialize an empty item stack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The bytes are this stub's own layout, not the compressed NBT that Paper writes.
            // Stacks serialized by a real server are refused here, and no data version upgrade
            // runs.
            out.writeInt(MAGIC);
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            out.writeBoolean(meta != null);
            if (meta != null) {
                ((StandInItemMeta) meta).write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public ItemStack deserializeItem(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not a serialized item stack");
            }
            Material material = Material.valueOf(in.readUTF());
            ItemStack item = new ItemStack(material, in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta meta = (StandInItemMeta) getItemMeta(material);
                meta.read(in);
                item.setItemMeta(meta);
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Broken item stack data", e);
        }
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    static void writeComponent(DataOutputStream out, Component text) throws IOException {
        // Going through § legacy text keeps colours and decorations but drops the click and hover
        // events that Paper keeps when it serializes a stack.
        writeString(out, text == null ? null : TEXT.serialize(text));
    }

    static Component readComponent(DataInputStream in) throws IOException {
        String text = readString(in);
        return text == null ? null : TEXT.deserialize(text);
    }

    /** Writes a list of texts; null is kept apart from an empty list. */
    static void writeComponents(DataOutputStream out, List<Component> lines) throws IOException {
        out.writeInt(lines == null ? -1 : lines.size());
        if (lines != null) {
            for (Component line : lines) {
                out.writeUTF(TEXT.serialize(line));
            }
        }
    }

    static List<Component> readComponents(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(TEXT.deserialize(in.readUTF()));
        }
        return lines;
    }

    /** Writes each value as its key, its type's simple name (Byte, Integer, Long, String) and its text. */
    static void writePersistentData(DataOutputStream out, StandInPersistentDataContainer container) throws IOException {
        Map<NamespacedKey, Object> entries = container.entries();
        out.writeInt(entries.size());
        for (Map.Entry<NamespacedKey, Object> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey().toString());
            out.writeUTF(entry.getValue().getClass().getSimpleName());
            out.writeUTF(entry.getValue().toString());
        }
    }

    static void readPersistentData(DataInputStream in, StandInPersistentDataContainer container) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            String type = in.readUTF();
            String text = in.readUTF();
            // Only Byte, Integer, Long and String values come back. Types that Paper's containers
            // also hold, such as Double, byte arrays or nested containers, fail here on reading.
            container.putPrimitive(key, switch (type) {
                case "Byte" -> Byte.valueOf(text);
                case "Integer" -> Integer.valueOf(text);
                case "Long" -> Long.valueOf(text);
                case "String" -> text;
                default -> throw new IOException("Unknown value type " + type);
            });
        }
    }
}
