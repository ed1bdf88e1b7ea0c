package org.example.prommo.city;

import java.util.UUID;

/**
 * Pairs a machine kind with the UUID of its owning player.
 */
public record CityMachineEntry(CityMachineType type, UUID owner) {}
