/*
 * Keeps each player's named waypoints in an in-memory map keyed by UUID, loading that player's map
 * from plugin storage the first time any public method touches the UUID. Adds and removes change
 * the cached map first and then write through to storage. If a storage write fails, the failure is
 * logged and the cached change is kept.
 */
package org.example.prommo.waypoint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class WaypointManager extends AbstractPrommoManager {
    private final Map<UUID, Map<String, Location>> waypoints = new HashMap<>();

    public WaypointManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void addWaypoint(UUID uuid, String name, Location loc) {
        Map<String, Location> wps = getWaypointMap(uuid);
        wps.put(name, loc);
        try {
            plugin.getStorage().saveWaypoint(uuid, name, loc);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save waypoint for " + uuid);
        }
    }

    /**
     * Every public method goes through here, so the cache fills lazily. If loading throws, an
     * empty map is cached, so later calls for that UUID do not retry the load.
     */
    private Map<String, Location> getWaypointMap(UUID uuid) {
        if (!waypoints.containsKey(uuid)) {
            try {
                waypoints.put(uuid, plugin.getStorage().loadWaypoints(uuid));
            } catch (Exception e) {
                waypoints.put(uuid, new HashMap<>());
            }
        }
        return waypoints.get(uuid);
    }

    public Location getWaypoint(UUID uuid, String name) {
        return getWaypointMap(uuid).get(name);
    }

    public void removeWaypoint(UUID uuid, String name) {
        Map<String, Location> wps = getWaypointMap(uuid);
        // The storage delete runs only when the name was in the cache, so removing an unknown name
        // does nothing at all.
        if (wps.remove(name) != null) {
            try {
                plugin.getStorage().deleteWaypoint(uuid, name);
            } catch (Exception e) {
                plugin.getLogger().severe("Could not delete waypoint for " + uuid);
            }
        }
    }

    /**
     * Returns the very map object the cache holds, not a copy.
     */
    public Map<String, Location> getWaypoints(UUID uuid) {
        return getWaypointMap(uuid);
    }
}
