/*
 * Holds one lock: the block's world and coordinates, its owner, trusted players and creation time,
 * plus the string key the manager indexes locks by.
 */
package org.example.prommo.protection;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public record ProtectedBlockEntry(
String world,
int x,
int y,
int z,
UUID ownerUuid,
Set<UUID> trustedUuids,
long createdAtMs
) {

	public ProtectedBlockEntry {
		// Copies the set, with null becoming an empty set, so later changes to the caller's set
		// don't reach the record.
		trustedUuids = trustedUuids == null ? new HashSet<>() : new HashSet<>(trustedUuids);
	}

	public String key() {
	return key(world, x, y, z);
	}

	/**
	 * A null player is always denied.
	 */
	public boolean canAccess(UUID playerUuid) {
	return playerUuid != null && (ownerUuid.equals(playerUuid) || trustedUuids.contains(playerUuid));
	}

	/**
	 * Example: world "world" at 10, 64, -3 gives "world|10|64|-3".
	 */
	public static String key(String world, int x, int y, int z) {
	return world + "|" + x + "|" + y + "|" + z;
	}
	}
