/*
 * Mutable per-player state for one character slot: chosen race, class and profession ids, gameplay
 * era, levels and XP, per-skill and per-spell maps keyed by id, survival meters, rank, guild and
 * quest bookkeeping. The map getters return the live maps, so callers edit the profile through
 * them. The setters for mana, hunger, thirst, stamina and rank normalise their input, and stamina
 * is kept within maxStamina. snapshot builds a separate copy whose maps can change independently
 * of this one.
 */
package org.example.prommo.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerProfile {
    private final UUID uuid;
    private String race;
    private String clazz;
    private String profession;
    /**
     * Never null through the setter, which maps null back to MEDIEVAL.
     */
    private GameplayEra gameplayEra = GameplayEra.MEDIEVAL;
    private boolean initialized;
    private int skillPoints;
    /**
     * Missing keys read as 0 through getSkillLevel and getSkillXP, while getSpellLevel reads a
     * missing spell as level 1.
     */
    private final Map<String, Integer> skillLevels = new HashMap<>();
    private final Map<String, Integer> skillXP = new HashMap<>();
    private final Map<String, Integer> spellLevels = new HashMap<>();
    private final Map<String, Integer> spellXP = new HashMap<>();

    private int professionLevel = 1;
    private int professionXP = 0;
    private int level = 1;
    private int xp = 0;
    private double mana = 100.0;
    private double hunger = 100.0;
    private double thirst = 100.0;
    /**
     * Meter defaults; temperature, unlike mana, hunger and thirst, has no floor or finiteness
     * check in its setter.
     */
    private double temperature = 37.0;

    /**
     * stamina stays between 0 and maxStamina because both setters clamp against each other.
     */
    private double stamina = 100.0;
    private double maxStamina = 100.0;
    private UUID guildId;

    // Ранги: DEFAULT, VIP, VIP_PLUS, MVP, MVP_PLUS
    public enum Rank { DEFAULT, VIP, VIP_PLUS, MVP, MVP_PLUS; 
    /**
     * Every rank other than DEFAULT counts as VIP, so MVP and MVP_PLUS pass both checks.
     */
    public boolean isVip() { return this != DEFAULT; }
    public boolean isMvp() { return this == MVP || this == MVP_PLUS; } }
    /**
     * setRank turns null into DEFAULT, so isVip and isMvp can call rank without a null check.
     */
    private Rank rank = Rank.DEFAULT;
    
    // Прогресс квестов: квест ID -> прогресс
    private final Map<String, Integer> questProgress = new HashMap<>();
    // Ежедневные квесты: квест ID -> время последнего выполнения
    private final Map<String, Long> completedDailyQuests = new HashMap<>();
    // Last daily reward claim (ms)
    private long lastDailyRewardClaimMs = 0L;

    // Character slot this profile was loaded for
    private int characterSlot = 0;

    /**
     * Everything else comes from field initialisers: race, class, profession and guild start null,
     * initialized is false, and level and professionLevel are 1.
     */
    public PlayerProfile(UUID uuid) {
        this.uuid = uuid;
        this.skillPoints = 0;
    }

    /** Copy of this profile; the maps are copied, not shared. */
    public PlayerProfile snapshot() {
        // Each field must be copied here; a field added to the class but left out of this list
        // silently keeps its constructor default in the copy. Map values are Integer and Long, so
        // copying the entries is enough to detach them.
        PlayerProfile c = new PlayerProfile(this.uuid);
        c.race = this.race;
        c.clazz = this.clazz;
        c.profession = this.profession;
        c.gameplayEra = this.gameplayEra;
        c.initialized = this.initialized;
        c.skillPoints = this.skillPoints;
        c.skillLevels.putAll(this.skillLevels);
        c.skillXP.putAll(this.skillXP);
        c.spellLevels.putAll(this.spellLevels);
        c.spellXP.putAll(this.spellXP);
        c.professionLevel = this.professionLevel;
        c.professionXP = this.professionXP;
        c.level = this.level;
        c.xp = this.xp;
        c.mana = this.mana;
        c.hunger = this.hunger;
        c.thirst = this.thirst;
        c.temperature = this.temperature;
        c.stamina = this.stamina;
        c.maxStamina = this.maxStamina;
        c.guildId = this.guildId;
        c.rank = this.rank;
        c.questProgress.putAll(this.questProgress);
        c.completedDailyQuests.putAll(this.completedDailyQuests);
        c.lastDailyRewardClaimMs = this.lastDailyRewardClaimMs;
        c.characterSlot = this.characterSlot;
        return c;
    }

    public UUID getUuid() { return uuid; }
    public int getSkillPoints() { return skillPoints; }
    public void setSkillPoints(int sp) { this.skillPoints = sp; }
    /**
     * No bounds: a negative argument subtracts, and the int can wrap on overflow.
     */
    public void addSkillPoints(int sp) { this.skillPoints += sp; }
    
    public UUID getGuildId() { return guildId; }
    public void setGuildId(UUID guildId) { this.guildId = guildId; }
    
    public Rank getRank() { return rank; }
    public void setRank(Rank rank) { this.rank = rank != null ? rank : Rank.DEFAULT; }
    public boolean isVip() { return rank.isVip(); }
    public boolean isMvp() { return rank.isMvp(); }
    
    public Map<String, Integer> getQuestProgress() { return questProgress; }
    public int getQuestProgress(String questId) { return questProgress.getOrDefault(questId, 0); }
    public void setQuestProgress(String questId, int progress) { questProgress.put(questId, progress); }
    
    public Map<String, Long> getCompletedDailyQuests() { return completedDailyQuests; }
    public void setDailyQuestCompleted(String questId) { 
        // Completing again overwrites the earlier timestamp, and any in-progress count for the
        // quest is dropped.
        completedDailyQuests.put(questId, System.currentTimeMillis()); 
        questProgress.remove(questId); // Сбрасываем прогресс после выполнения
    }

    public long getLastDailyRewardClaimMs() { return lastDailyRewardClaimMs; }
    public void setLastDailyRewardClaimMs(long lastDailyRewardClaimMs) { this.lastDailyRewardClaimMs = lastDailyRewardClaimMs; }

    public int getCharacterSlot() { return characterSlot; }
    public void setCharacterSlot(int characterSlot) { this.characterSlot = characterSlot; }

    /**
     * Looks up the stored completion time and compares year and day-of-year in the JVM's default
     * time zone; a quest never completed returns false. Example: done at 23:50 and checked at
     * 00:10 the next day gives false.
     */
    public boolean isDailyQuestCompletedToday(String questId) {
        Long lastTime = completedDailyQuests.get(questId);
        if (lastTime == null) return false;
        // Квест считается выполненным сегодня, если это было в тот же календарный день
        java.util.Calendar last = java.util.Calendar.getInstance();
        last.setTimeInMillis(lastTime);
        java.util.Calendar now = java.util.Calendar.getInstance();
        return last.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
               last.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
    }
    
    public String getRace() { return race; }
    public void setRace(String race) { this.race = race; }

    public String getClazz() { return clazz; }
    public void setClazz(String clazz) { this.clazz = clazz; }

    public String getProfession() { return profession; }
    public void setProfession(String profession) { this.profession = profession; }

    public GameplayEra getGameplayEra() { return gameplayEra; }
    public void setGameplayEra(GameplayEra gameplayEra) {
        this.gameplayEra = gameplayEra != null ? gameplayEra : GameplayEra.MEDIEVAL;
    }

    public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    public Map<String, Integer> getSkillLevels() { return skillLevels; }
    public int getSkillLevel(String skill) { return skillLevels.getOrDefault(skill, 0); }
    public void setSkillLevel(String skill, int level) { skillLevels.put(skill, level); }
    
    public Map<String, Integer> getSkillXP() { return skillXP; }

    public Map<String, Integer> getSpellLevels() { return spellLevels; }
    public int getSpellLevel(String spellId) { return spellLevels.getOrDefault(spellId, 1); }
    public void setSpellLevel(String spellId, int level) { spellLevels.put(spellId, level); }

    public Map<String, Integer> getSpellXP() { return spellXP; }
    public int getSpellXP(String spellId) { return spellXP.getOrDefault(spellId, 0); }
    public void setSpellXP(String spellId, int xp) { spellXP.put(spellId, xp); }
    
    public int getSkillXP(String skill) { return skillXP.getOrDefault(skill, 0); }
    public void setSkillXP(String skill, int xp) { skillXP.put(skill, xp); }

    public int getProfessionLevel() { return professionLevel; }
    public void setProfessionLevel(int professionLevel) { this.professionLevel = professionLevel; }
    public int getProfessionXP() { return professionXP; }
    public void setProfessionXP(int professionXP) { this.professionXP = professionXP; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getXp() { return xp; }
    public void setXp(int xp) { this.xp = xp; }
    public double getMana() { return mana; }
    /**
     * NaN or infinite input is ignored and the old value kept; negatives become 0 and there is no
     * upper bound, so setMana(-5) stores 0 and setMana(500) stores 500.
     */
    public void setMana(double mana) { this.mana = Double.isFinite(mana) ? Math.max(0.0, mana) : this.mana; }
    public double getHunger() { return hunger; }
    public void setHunger(double hunger) { this.hunger = Double.isFinite(hunger) ? Math.max(0.0, hunger) : this.hunger; }
    public double getThirst() { return thirst; }
    public void setThirst(double thirst) { this.thirst = Double.isFinite(thirst) ? Math.max(0.0, thirst) : this.thirst; }
    public double getTemperature() { return temperature; }
    public void setTemperature(double temperature) { this.temperature = temperature; }

    public double getStamina() { return stamina; }
    /**
     * Clamps into [0, maxStamina]; with maxStamina 100, 150 stores 100 and -3 stores 0.
     */
    public void setStamina(double stamina) { this.stamina = Math.max(0.0, Math.min(maxStamina, stamina)); }
    public double getMaxStamina() { return maxStamina; }
    public void setMaxStamina(double maxStamina) { 
        // maxStamina must be assigned before setStamina runs, since setStamina clamps against it.
        // Example: stamina 80 and setMaxStamina(50) leave stamina 50; non-finite input changes
        // nothing.
        if (!Double.isFinite(maxStamina)) return;
        this.maxStamina = Math.max(0.0, maxStamina); 
        setStamina(this.stamina); // Пересчитываем текущую выносливость
    }
}
