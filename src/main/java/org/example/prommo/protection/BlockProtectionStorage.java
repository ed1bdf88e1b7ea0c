/*
 * Persists the lock list to block_protection.yml in the plugin's data folder. loadAll parses each
 * child of the locks section into a ProtectedBlockEntry, and saveAll rewrites the whole file with
 * the entries numbered 1, 2, 3 and so on. Entries are rebuilt from the stored fields, so the
 * section names carry no meaning.
 */
package org.example.prommo.protection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.ProMMOPlugin;

final class BlockProtectionStorage {
private final ProMMOPlugin plugin;
private final File file;

BlockProtectionStorage(ProMMOPlugin plugin) {
this.plugin = plugin;
this.file = new File(plugin.getDataFolder(), "block_protection.yml");
}

List<ProtectedBlockEntry> loadAll() {
List<ProtectedBlockEntry> out = new ArrayList<>();
// A missing file or a missing locks section gives an empty list.
if (!file.exists()) return out;
YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
ConfigurationSection root = yaml.getConfigurationSection("locks");
if (root == null) return out;
for (String key : root.getKeys(false)) {
ConfigurationSection s = root.getConfigurationSection(key);
if (s == null) continue;
String world = s.getString("world", "");
int x = s.getInt("x");
int y = s.getInt("y");
int z = s.getInt("z");
String ownerRaw = s.getString("owner", "");
// An entry with no world, or with an owner that is not a valid UUID, is skipped entirely, while
// invalid trusted UUIDs are dropped one at a time.
if (world.isBlank() || ownerRaw.isBlank()) continue;
UUID owner;
try {
owner = UUID.fromString(ownerRaw);
} catch (IllegalArgumentException ignored) {
continue;
}
Set<UUID> trusted = new java.util.HashSet<>();
for (String raw : s.getStringList("trusted")) {
try { trusted.add(UUID.fromString(raw)); } catch (IllegalArgumentException ignored) {}
}
// A missing timestamp becomes the time of loading.
long createdAt = s.getLong("created_at", System.currentTimeMillis());
out.add(new ProtectedBlockEntry(world, x, y, z, owner, trusted, createdAt));
}
return out;
}

void saveAll(Iterable<ProtectedBlockEntry> entries) {
YamlConfiguration yaml = new YamlConfiguration();
// Section names are a running counter, so the same locks can be numbered differently from one save
// to the next.
int i = 0;
for (ProtectedBlockEntry e : entries) {
i++;
String p = "locks." + i;
yaml.set(p + ".world", e.world());
yaml.set(p + ".x", e.x());
yaml.set(p + ".y", e.y());
yaml.set(p + ".z", e.z());
yaml.set(p + ".owner", e.ownerUuid().toString());
List<String> trusted = e.trustedUuids().stream().map(UUID::toString).toList();
yaml.set(p + ".trusted", trusted);
yaml.set(p + ".created_at", e.createdAtMs());
}
try {
File parent = file.getParentFile();
if (parent != null && !parent.exists()) parent.mkdirs();
yaml.save(file);
} catch (IOException e) {
// A failed write is only logged, leaving the in-memory map as the sole copy of the locks.
plugin.getLogger().warning("[block-protection] Save failed: " + e.getMessage());
}
}
}
