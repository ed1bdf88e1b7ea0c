package org.example.prommo.city;

/**
 * Machine kinds, written to YAML by name and read back case-insensitively.
 */
public enum CityMachineType {
    FACTORY,
    WATERWORK,
    METER
}
