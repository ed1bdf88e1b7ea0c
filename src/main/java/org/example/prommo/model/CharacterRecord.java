/*
 * Holds one character's mutable profile for an account: slot, name, race, class, era, an
 * initialized flag, and creation and last-played times in milliseconds. Only the character and
 * account ids are fixed. Every other field has a plain setter with no checks.
 */
package org.example.prommo.model;

import java.util.UUID;

public class CharacterRecord {
    private final UUID characterId;
    private final UUID accountUuid;
    private int slotIndex;
    private String name;
    private String race;
    private String clazz;
    private GameplayEra era;
    private boolean initialized;
    private long createdAtMs;
    private long lastPlayedAtMs;

    /**
     * A new record starts in the MEDIEVAL era with created and last-played set to the same current
     * time. Its slot is 0, its name, race and class are null, and it stays uninitialized until
     * setInitialized is called.
     */
    public CharacterRecord(UUID characterId, UUID accountUuid) {
        this.characterId = characterId;
        this.accountUuid = accountUuid;
        this.era = GameplayEra.MEDIEVAL;
        this.createdAtMs = System.currentTimeMillis();
        this.lastPlayedAtMs = this.createdAtMs;
    }

    public UUID getCharacterId() {
        return characterId;
    }

    public UUID getAccountUuid() {
        return accountUuid;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public GameplayEra getEra() {
        return era;
    }

    public void setEra(GameplayEra era) {
        this.era = era;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public long getCreatedAtMs() {
        return createdAtMs;
    }

    /**
     * Overwrites the time set in the constructor; nothing keeps it at or before the last-played
     * time.
     */
    public void setCreatedAtMs(long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }

    public long getLastPlayedAtMs() {
        return lastPlayedAtMs;
    }

    public void setLastPlayedAtMs(long lastPlayedAtMs) {
        this.lastPlayedAtMs = lastPlayedAtMs;
    }
}
