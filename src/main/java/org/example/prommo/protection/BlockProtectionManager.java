/*
 * Enforces private locks on storage containers, doors, trapdoors and fence gates, keeping them in
 * a map keyed by world and coordinates that BlockProtectionStorage loads and saves. A lock is
 * created in one of two ways: right-clicking a protectable block while holding a shield, or
 * submitting a sign whose first line matches the owner tag next to such a block. Both ways reject
 * blocks that are already locked or that hold a chest shop. Interaction, break and explosion
 * events resolve every block through normalizeProtectedTarget and findEntry, so a door's top half
 * or either half of a double chest reaches the stored lock. Trust changes are saved at once, while
 * new locks and removals stay in memory until the next save call, such as on shutdown.
 */
package org.example.prommo.protection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.shop.ChestShopManager;
import org.example.prommo.util.TextUtil;

public class BlockProtectionManager extends AbstractPrommoManager implements Listener {
/**
 * Legacy section-sign colour codes put in front of every chat message this manager sends.
 */
private static final String MSG_PREFIX = "§8[§bPrivat§8] §r";

private final BlockProtectionStorage storage;
/**
 * Active locks keyed by ProtectedBlockEntry.key, e.g. "world|10|64|-3"; a door's lock sits under
 * its bottom half, a double chest's under whichever half was locked.
 */
private final Map<String, ProtectedBlockEntry> locks = new HashMap<>();
/**
 * Rebuilt on each reloadSettings, so a lock on a material removed from the config stays stored and
 * saved but is no longer enforced, because normalizeProtectedTarget returns null for that block.
 */
private final Set<Material> protectedBlocks = EnumSet.noneOf(Material.class);
/**
 * Filled once in the constructor and, unlike protectedBlocks, left alone by reloadSettings.
 */
private final Set<Material> signMaterials = EnumSet.noneOf(Material.class);

private boolean enabled;
private boolean autoLockOnShieldClick;
private boolean allowSignLock;
private boolean allowTrustedFromSign;
/**
 * Tags are compared after normalizeLine, so case and surrounding spaces don't matter; the raw
 * configured text is what gets written back onto the sign.
 */
private String signOwnerTag;
private String trustedTag;

public BlockProtectionManager(ProMMOPlugin plugin) {
super(plugin);
this.storage = new BlockProtectionStorage(plugin);
signMaterials.addAll(Tag.ALL_SIGNS.getValues());
reloadSettings();
load();
}

/** Re-reads the block protection settings from the plugin config. */
public void reloadSettings() {
enabled = plugin.getConfig().getBoolean("block-protection.enabled", true);
autoLockOnShieldClick = plugin.getConfig().getBoolean("block-protection.auto-lock-on-shield-click", true);
allowSignLock = plugin.getConfig().getBoolean("block-protection.allow-sign-lock", true);
allowTrustedFromSign = plugin.getConfig().getBoolean("block-protection.allow-trusted-from-sign", true);
signOwnerTag = plugin.getConfig().getString("block-protection.owner-tag", "[Privat-Name]");
trustedTag = plugin.getConfig().getString("block-protection.trusted-tag", "[UserName]");

protectedBlocks.clear();
// Each group flag defaults to true, so with no config both groups are protectable.
if (plugin.getConfig().getBoolean("block-protection.groups.common-storage", true)) {
protectedBlocks.add(Material.CHEST);
protectedBlocks.add(Material.TRAPPED_CHEST);
protectedBlocks.add(Material.BARREL);
protectedBlocks.addAll(Tag.SHULKER_BOXES.getValues());
}
if (plugin.getConfig().getBoolean("block-protection.groups.doors-trapdoors-gates", true)) {
protectedBlocks.addAll(Tag.DOORS.getValues());
protectedBlocks.addAll(Tag.TRAPDOORS.getValues());
protectedBlocks.addAll(Tag.FENCE_GATES.getValues());
}
}

/** Replaces all locks in memory with the ones from storage. */
public void load() {
// Clearing first means locks created since the last save are lost when this runs.
locks.clear();
for (ProtectedBlockEntry e : storage.loadAll()) {
locks.put(e.key(), e);
}
}

public void save() {
storage.saveAll(locks.values());
}

@Override
public void shutdown() {
save();
}

public enum TrustUpdateResult {
SUCCESS,
NOT_PROTECTED,
NOT_OWNER,
PLAYER_NOT_FOUND,
ALREADY_PRESENT,
NOT_PRESENT
}

/**
 * Takes the first block hit within maxDistance and resolves it the way the event handlers do, so
 * aiming at a door's top half or at the unlocked half of a double chest still finds the lock;
 * returns null when nothing is hit or the block is not protectable or not locked.
 */
public ProtectedBlockEntry getTargetedEntry(Player player, int maxDistance) {
Block target = player.getTargetBlockExact(maxDistance);
if (target == null) return null;
Block normalized = normalizeProtectedTarget(target);
if (normalized == null) return null;
return findEntry(normalized);
}

/**
 * Only the lock owner may change the trust list, and the name is looked up only among players the
 * server has cached, so a player it has never seen gives PLAYER_NOT_FOUND.
 */
public TrustUpdateResult addTrusted(Player owner, int maxDistance, String trustedName) {
ProtectedBlockEntry entry = getTargetedEntry(owner, maxDistance);
if (entry == null) return TrustUpdateResult.NOT_PROTECTED;
if (!entry.ownerUuid().equals(owner.getUniqueId())) return TrustUpdateResult.NOT_OWNER;

OfflinePlayer trustedPlayer = Bukkit.getOfflinePlayerIfCached(trustedName);
if (trustedPlayer == null || trustedPlayer.getUniqueId() == null) {
return TrustUpdateResult.PLAYER_NOT_FOUND;
}

UUID trustedUuid = trustedPlayer.getUniqueId();
if (entry.trustedUuids().contains(trustedUuid)) {
return TrustUpdateResult.ALREADY_PRESENT;
}

// The stored set is not edited in place: a copy is changed and a new record is put under the same
// key, keeping the original creation time.
Set<UUID> next = new java.util.HashSet<>(entry.trustedUuids());
next.add(trustedUuid);
upsertEntry(entry, next);
// Writes the whole lock map to disk, including any locks created since the last save.
save();
return TrustUpdateResult.SUCCESS;
}

/**
 * Same check order as addTrusted; a name that resolves but is not on the list gives NOT_PRESENT.
 */
public TrustUpdateResult removeTrusted(Player owner, int maxDistance, String trustedName) {
ProtectedBlockEntry entry = getTargetedEntry(owner, maxDistance);
if (entry == null) return TrustUpdateResult.NOT_PROTECTED;
if (!entry.ownerUuid().equals(owner.getUniqueId())) return TrustUpdateResult.NOT_OWNER;

OfflinePlayer trustedPlayer = Bukkit.getOfflinePlayerIfCached(trustedName);
if (trustedPlayer == null || trustedPlayer.getUniqueId() == null) {
return TrustUpdateResult.PLAYER_NOT_FOUND;
}

UUID trustedUuid = trustedPlayer.getUniqueId();
if (!entry.trustedUuids().contains(trustedUuid)) {
return TrustUpdateResult.NOT_PRESENT;
}

Set<UUID> next = new java.util.HashSet<>(entry.trustedUuids());
next.remove(trustedUuid);
upsertEntry(entry, next);
save();
return TrustUpdateResult.SUCCESS;
}

/**
 * Empty when no lock is targeted; trusted players with no known name appear as their UUID string,
 * and the list is sorted ignoring case.
 */
public List<String> trustedNames(Player viewer, int maxDistance) {
ProtectedBlockEntry entry = getTargetedEntry(viewer, maxDistance);
if (entry == null) return List.of();
List<String> names = new ArrayList<>();
for (UUID uuid : entry.trustedUuids()) {
names.add(ownerLabel(uuid));
}
names.sort(String.CASE_INSENSITIVE_ORDER);
return names;
}

@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
public void onAutoLockInteract(PlayerInteractEvent event) {
if (!enabled || !autoLockOnShieldClick) return;
if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
// Only the main-hand call of a right click can create a lock, so the off-hand event for the same
// click does nothing here; the shield itself may be held in either hand.
if (event.getHand() != EquipmentSlot.HAND) return;
Player player = event.getPlayer();
if (!isHoldingShield(player)) return;

Block target = normalizeProtectedTarget(event.getClickedBlock());
if (target == null || !isProtectable(target)) return;
if (isShopContainer(target)) return;
// An existing lock, on this block or on its double-chest partner, is never replaced by a new
// owner.
if (findEntry(target) != null) return;

// Only added to memory here; it reaches disk on the next save.
createLock(target, player.getUniqueId(), java.util.Set.of());
TextUtil.sendMessage(player, MSG_PREFIX + "§aBlock gesichert als §f" + ownerLabel(player) + "§a.");
}

@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
public void onInteract(PlayerInteractEvent event) {
if (!enabled) return;
if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;

Block target = normalizeProtectedTarget(event.getClickedBlock());
if (target == null) return;
ProtectedBlockEntry entry = findEntry(target);
if (entry == null) return;
// Owner and trusted players pass; anyone else has the right click cancelled, which also stops them
// opening the block.
if (entry.canAccess(event.getPlayer().getUniqueId())) return;

event.setCancelled(true);
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§cDieser Block ist privat von §f" + ownerLabel(entry.ownerUuid()) + "§c.");
}

@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
public void onBreak(BlockBreakEvent event) {
if (!enabled) return;
Block target = normalizeProtectedTarget(event.getBlock());
if (target == null) return;
ProtectedBlockEntry entry = findEntry(target);
if (entry == null) return;

// Trusted players may open but not break; only the owner gets past this check.
if (!java.util.Objects.equals(entry.ownerUuid(), event.getPlayer().getUniqueId())) {
event.setCancelled(true);
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§cNur der Eigent\u00fcmer darf abbauen.");
return;
}

// The key removed is that of the normalized block, so breaking either half of a door clears the
// door's lock.
removeLock(target);
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§7Schutz entfernt.");
}

@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
public void onEntityExplode(EntityExplodeEvent event) {
if (!enabled) return;
// Locked blocks, including a locked door's top half and the partner half of a locked double chest,
// are taken out of the blast list so they survive while the rest is destroyed.
event.blockList().removeIf(this::isAnyProtectedByBlock);
}

@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
public void onBlockExplode(BlockExplodeEvent event) {
if (!enabled) return;
event.blockList().removeIf(this::isAnyProtectedByBlock);
}

@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
public void onSignChange(SignChangeEvent event) {
if (!enabled || !allowSignLock) return;
Block signBlock = event.getBlock();
// Only sign materials count; any protectable block on one of the sign's six sides can become the
// target.
if (!signMaterials.contains(signBlock.getType())) return;

String ownerLine = normalizeLine(readSignLine(event, 0));
// Example: a first line "  [PRIVAT-NAME] " and the default tag "[Privat-Name]" both normalize to
// "[privat-name]" and match; any other first line leaves the sign alone with no message.
if (!normalizeTag(signOwnerTag).equals(ownerLine)) return;

// Sides are tried in the order north, south, east, west, up, down, and the first protectable
// neighbour wins.
Block target = findAttachableTarget(signBlock);
if (target == null || !isProtectable(target)) {
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§cKein gueltiger Zielblock am Schild.");
return;
}
// Normalizing after the protectable check maps a door's top half to its bottom half, where
// onInteract and onBreak look the lock up.
target = normalizeProtectedTarget(target);
if (target == null) return;
if (isShopContainer(target)) {
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§cChestShop-Container koennen nicht privat gelockt werden.");
return;
}
if (findEntry(target) != null) {
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§eBlock ist bereits geschuetzt.");
return;
}

// Names that are not cached players are dropped without a message, so the lock can trust fewer
// players than the sign lists.
Set<UUID> trusted = new java.util.HashSet<>();
if (allowTrustedFromSign) {
String line1 = normalizeLine(readSignLine(event, 1));
// If line 1 holds the trusted tag, names are read from lines 2-3;
// otherwise lines 1-3 are all read as names.
if (normalizeTag(trustedTag).equals(line1)) {
trusted.addAll(resolveTrustedFromLine(readSignLine(event, 2)));
trusted.addAll(resolveTrustedFromLine(readSignLine(event, 3)));
} else {
trusted.addAll(resolveTrustedFromLine(readSignLine(event, 1)));
trusted.addAll(resolveTrustedFromLine(readSignLine(event, 2)));
trusted.addAll(resolveTrustedFromLine(readSignLine(event, 3)));
}
}

createLock(target, event.getPlayer().getUniqueId(), trusted);
writeSignLine(event, 0, signOwnerTag);
writeSignLine(event, 1, ownerLabel(event.getPlayer()));
if (!trusted.isEmpty()) {
writeSignLine(event, 2, trustedTag);
// At most two names fit here, so the sign can show fewer players than are actually trusted.
writeSignLine(event, 3, trustedNames(trusted));
}
TextUtil.sendMessage(event.getPlayer(), MSG_PREFIX + "§aBlock per Schild gesichert.");
}

private void createLock(Block block, UUID owner, Set<UUID> trusted) {
ProtectedBlockEntry e = new ProtectedBlockEntry(
block.getWorld().getName(),
block.getX(),
block.getY(),
block.getZ(),
owner,
trusted,
System.currentTimeMillis()
);
locks.put(e.key(), e);
}

/**
 * Because the key fields come from base, the put replaces the old entry rather than adding a
 * second one.
 */
private void upsertEntry(ProtectedBlockEntry base, Set<UUID> trusted) {
ProtectedBlockEntry next = new ProtectedBlockEntry(
base.world(),
base.x(),
base.y(),
base.z(),
base.ownerUuid(),
trusted,
base.createdAtMs()
);
locks.put(next.key(), next);
}

private void removeLock(Block block) {
locks.remove(ProtectedBlockEntry.key(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()));
}

/**
 * Explosion filter: a block that is not protectable resolves to null and stays in the blast list.
 */
private boolean isAnyProtectedByBlock(Block block) {
Block normalized = normalizeProtectedTarget(block);
return normalized != null && findEntry(normalized) != null;
}

/**
 * Returns null when neither the block nor a same-type chest beside it in one of the four
 * horizontal directions holds a lock.
 */
private ProtectedBlockEntry findEntry(Block block) {
String key = ProtectedBlockEntry.key(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
ProtectedBlockEntry direct = locks.get(key);
if (direct != null) return direct;

// Double chest: the lock may be stored on the other half,
// so check neighbouring chests of the same type.
if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
Block other = block.getRelative(face);
if (other.getType() != block.getType()) continue;
String otherKey = ProtectedBlockEntry.key(other.getWorld().getName(), other.getX(), other.getY(), other.getZ());
ProtectedBlockEntry e = locks.get(otherKey);
if (e != null) return e;
}
}

return null;
}

/**
 * Returns null for blocks that are not protectable, which every caller treats as unlocked.
 * Trapdoors are also Bisected but are checked only against the doors tag, so each keeps its own
 * position.
 */
private Block normalizeProtectedTarget(Block block) {
if (block == null) return null;
if (!isProtectable(block)) return null;

BlockData data = block.getBlockData();
if (data instanceof Bisected bisected) {
if (Tag.DOORS.isTagged(block.getType()) && bisected.getHalf() == Bisected.Half.TOP) {
return block.getRelative(BlockFace.DOWN);
}
}
return block;
}

private boolean isProtectable(Block block) {
return protectedBlocks.contains(block.getType());
}

private boolean isHoldingShield(Player player) {
return isShield(player.getInventory().getItemInMainHand()) || isShield(player.getInventory().getItemInOffHand());
}

private boolean isShield(ItemStack stack) {
return stack != null && stack.getType() == Material.SHIELD;
}

/**
 * True only when the material is a shop container type and the chest shop manager has a shop at
 * this block; with no manager nothing counts as a shop.
 */
private boolean isShopContainer(Block block) {
if (!ChestShopManager.isShopContainer(block.getType())) return false;
if (plugin.getChestShopManager() == null) return false;
return plugin.getChestShopManager().getShopByBlock(block) != null;
}

private Block findAttachableTarget(Block sign) {
for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN)) {
Block adjacent = sign.getRelative(face);
if (isProtectable(adjacent)) return adjacent;
}
return null;
}

private Set<UUID> resolveTrustedFromLine(String raw) {
Set<UUID> out = new java.util.HashSet<>();
if (raw == null || raw.isBlank()) return out;
// Splits on runs of commas, semicolons and spaces, so "Alex, Sam;Kim" gives three names, each
// looked up among cached players.
String[] parts = raw.split("[,; ]+");
for (String p : parts) {
if (p == null || p.isBlank()) continue;
OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(p.trim());
if (off != null && off.getUniqueId() != null) {
out.add(off.getUniqueId());
}
}
return out;
}

/**
 * Collects at most two names and joins them with a comma, e.g. "Alex,Sam"; the set's iteration
 * order decides which two are shown.
 */
private String trustedNames(Set<UUID> trusted) {
List<String> names = new ArrayList<>();
for (UUID uuid : trusted) {
String name = ownerLabel(uuid);
if (!name.isBlank()) names.add(name);
if (names.size() >= 2) break;
}
return String.join(",", names);
}

private static String normalizeTag(String s) {
return normalizeLine(s);
}

/**
 * Uses the component line API and, if that throws, the string getLine method through reflection;
 * returns an empty string when both fail.
 */
private static String readSignLine(SignChangeEvent event, int index) {
try {
Component c = event.line(index);
return TextUtil.plain(c);
} catch (Throwable ignored) {
try {
Object raw = ((Object) event).getClass().getMethod("getLine", int.class).invoke(event, index);
return raw == null ? "" : String.valueOf(raw);
} catch (Throwable ignored2) {
return "";
}
}
}

/**
 * Same fallback as readSignLine; if both calls fail, the line keeps its old text.
 */
private static void writeSignLine(SignChangeEvent event, int index, String line) {
try {
event.line(index, TextUtil.comp(line));
} catch (Throwable ignored) {
try {
((Object) event).getClass().getMethod("setLine", int.class, String.class).invoke(event, index, line);
} catch (Throwable ignored2) {
}
}
}

/**
 * Null becomes empty; otherwise the text is trimmed and lower-cased with the root locale, so tag
 * matching does not depend on the server's language.
 */
private static String normalizeLine(String s) {
return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
}

/**
 * Falls back to the UUID string when the player has no usable name.
 */
private String ownerLabel(Player p) {
return (p.getName() == null || p.getName().isBlank()) ? p.getUniqueId().toString() : p.getName();
}

/**
 * Returns "unknown" for null, otherwise the last known name, or the UUID string when no name is
 * recorded.
 */
private String ownerLabel(UUID uuid) {
if (uuid == null) return "unknown";
OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
if (off.getName() != null && !off.getName().isBlank()) return off.getName();
return uuid.toString();
}

}
