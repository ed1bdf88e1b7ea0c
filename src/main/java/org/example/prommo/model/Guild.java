/*
 * Holds the in-memory state of one guild: members with per-member rank strings, timed invitations,
 * level and experience, balance, a capped activity log, home location, alliances, kill and death
 * counters, settings, skill levels and purchasable upgrades. Most methods are plain accessors. The
 * logic lies in rank bookkeeping on join and leave, the experience level-up step, invitation
 * expiry checks, upgrade caps and costs, and the bonuses derived from upgrade levels. Several
 * getters return the live internal collections, so callers that change them directly bypass the
 * checks in addMember, setRank and upgrade. The XP multiplier is static and shared by every guild.
 */
package org.example.prommo.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a guild (clan/party) in ProMMO, with home, ranks, description,
 * announcements, alliances, upgrades and statistics.
 */
public class Guild {

    /**
     * Ranks are plain strings stored per member, and nothing here limits setRank to these four
     * values.
     */
    public static final String RANK_LEADER = "LEADER";
    public static final String RANK_OFFICER = "OFFICER";
    public static final String RANK_MEMBER = "MEMBER";
    public static final String RANK_RECRUIT = "RECRUIT";

    /** Guild XP needed per level: currentLevel × this multiplier. */
    private static int guildXpMultiplier = 1000;

    /** Sets the guild XP multiplier. */
    public static void setGuildXpMultiplier(int multiplier) {
        // Static, so a change moves the next-level requirement of every guild at once, even for
        // experience already stored.
        guildXpMultiplier = multiplier;
    }

    private final UUID id;
    private String name;
    private UUID leader;
    private String tag;
    private final List<UUID> members = new ArrayList<>();
    /**
     * Maps each invited player to an expiry time in epoch milliseconds. Expired entries stay until
     * they are removed or cleared.
     */
    private final Map<UUID, Long> invitations = new HashMap<>();
    private int level = 1;
    private int experience = 0;
    private double balance = 0;
    /**
     * Should hold one entry for each id in members. addMember, removeMember and the constructor
     * keep the two in step.
     */
    private final Map<UUID, String> memberRanks = new HashMap<>();
    /**
     * Entries are kept oldest first, each prefixed with its epoch-millisecond time.
     */
    private final List<String> logs = new ArrayList<>();

    // Guild Home
    private String homeWorld;
    private double homeX, homeY, homeZ;
    private float homeYaw, homePitch;

    // Guild Description & Message of the Day
    private String motd = "";
    private String description = "";

    // Alliances
    private final Set<UUID> allies = new HashSet<>();

    // Guild Statistics
    private long createdAt = System.currentTimeMillis();
    private int totalKills = 0;
    private int totalDeaths = 0;
    private int weeklyKills = 0;
    private int weeklyDeaths = 0;
    /**
     * Both timestamps start at construction time. createdAt can be restored through its setter,
     * but lastWeeklyReset moves only through resetWeeklyStats.
     */
    private long lastWeeklyReset = System.currentTimeMillis();

    // Guild Settings
    private String preferredLanguage = "en_US";
    private boolean pvpEnabled = true;
    private boolean friendlyFire = true;
    private String color = "&7"; // Default color code

    // Guild Skill Tree (skill name → level)
    private final Map<String, Integer> skills = new HashMap<>();

    // Guild Resources / Upgrades (upgrade type → level)
    private final Map<String, Integer> upgrades = new HashMap<>();

    // Upgrade types that can be purchased with guild balance
    public static final String UPGRADE_STORAGE = "storage";           // max 5
    public static final String UPGRADE_EXP_BOOST = "exp_boost";       // +10% guild XP rate per level (max 5)
    public static final String UPGRADE_DROP_BOOST = "drop_boost";     // +8% drop rate per level (max 5)
    public static final String UPGRADE_MEMBER_SLOTS = "member_slots"; // +5 member slots per level (max 3)
    public static final String UPGRADE_TELEPORT = "teleport";         // Unlocks guild teleport (max 3)
    public static final String UPGRADE_VAULT = "vault";               // max 3
    public static final String UPGRADE_ANNOUNCEMENTS = "announcements"; // Guild-wide announcements (max 1)

    // Max upgrade levels
    public static final Map<String, Integer> MAX_UPGRADE_LEVELS = Map.of(
            UPGRADE_STORAGE, 5,
            UPGRADE_EXP_BOOST, 5,
            UPGRADE_DROP_BOOST, 5,
            UPGRADE_MEMBER_SLOTS, 3,
            UPGRADE_TELEPORT, 3,
            UPGRADE_VAULT, 3,
            UPGRADE_ANNOUNCEMENTS, 1
    );

    // Upgrade costs (base cost, multiplied by level+1)
    public static int getUpgradeCost(String upgradeId, int currentLevel) {
        // The cost grows with the next level: storage at level 2 costs 5000 × 3 = 15000.
        // Announcements cost a flat 10000 and unknown ids cost 0. The level cap is not checked
        // here; upgrade enforces it.
        return switch (upgradeId) {
            case UPGRADE_STORAGE -> 5000 * (currentLevel + 1);
            case UPGRADE_EXP_BOOST -> 3000 * (currentLevel + 1);
            case UPGRADE_DROP_BOOST -> 3500 * (currentLevel + 1);
            case UPGRADE_MEMBER_SLOTS -> 4000 * (currentLevel + 1);
            case UPGRADE_TELEPORT -> 2500 * (currentLevel + 1);
            case UPGRADE_VAULT -> 6000 * (currentLevel + 1);
            case UPGRADE_ANNOUNCEMENTS -> 10000;
            default -> 0;
        };
    }

    public Guild(UUID id, String name, UUID leader, String tag) {
        this.id = id;
        this.name = name;
        this.leader = leader;
        this.tag = tag;
        // The leader starts as the only member and holds LEADER rank.
        this.members.add(leader);
        this.memberRanks.put(leader, RANK_LEADER);
    }

    // ── Basic Getters/Setters ──────────────────────────────────────────

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID getLeader() { return leader; }
    public void setLeader(UUID leader) { this.leader = leader; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    /**
     * Returns the live list, so adding or removing through it skips the rank bookkeeping.
     */
    public List<UUID> getMembers() { return members; }

    public void addMember(UUID uuid) {
        // Duplicates are ignored, and new members always start at MEMBER, not RECRUIT.
        if (!members.contains(uuid)) {
            members.add(uuid);
            memberRanks.put(uuid, RANK_MEMBER);
        }
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
        memberRanks.remove(uuid);
    }

    // ── Ranks ──────────────────────────────────────────────────────────

    public String getRank(UUID uuid) {
        // Anyone without a stored rank reports MEMBER, whether they are in the guild or not.
        return memberRanks.getOrDefault(uuid, RANK_MEMBER);
    }

    public void setRank(UUID uuid, String rank) {
        // Rank changes apply only to current members, so a non-member never gets an entry.
        if (members.contains(uuid)) {
            memberRanks.put(uuid, rank);
        }
    }

    // ── Balance ────────────────────────────────────────────────────────

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    public void addBalance(double amount) { this.balance += amount; }
    /**
     * There is no funds check, so the balance can drop below zero.
     */
    public void removeBalance(double amount) { this.balance -= amount; }

    // ── Logs ───────────────────────────────────────────────────────────

    public void log(String message) {
        logs.add(System.currentTimeMillis() + ": " + message);
        // Removes from the front once the list passes 50, so it holds the 50 newest entries. For
        // example, the 51st call drops the first message.
        if (logs.size() > 50) logs.remove(0);
    }

    public List<String> getLogs() {
        return logs;
    }

    // ── Level & Experience ─────────────────────────────────────────────

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }

    public void addExperience(int amount) {
        this.experience += amount;
        int nextLevelXP = getNextLevelXP();
        // A single call raises at most one level. At level 1 with the multiplier at 1000, adding
        // 2500 gives level 2 with 1500 experience left over, which is below level 2's 2000
        // requirement.
        if (experience >= nextLevelXP) {
            this.experience -= nextLevelXP;
            this.level++;
        }
    }

    public int getNextLevelXP() {
        // The requirement grows linearly with level: level 3 needs 3 × 1000 = 3000 with the
        // default multiplier.
        return level * guildXpMultiplier;
    }

    // ── Guild Home ─────────────────────────────────────────────────────

    public String getHomeWorld() { return homeWorld; }
    public void setHomeWorld(String homeWorld) { this.homeWorld = homeWorld; }
    public double getHomeX() { return homeX; }
    public void setHomeX(double homeX) { this.homeX = homeX; }
    public double getHomeY() { return homeY; }
    public void setHomeY(double homeY) { this.homeY = homeY; }
    public double getHomeZ() { return homeZ; }
    public void setHomeZ(double homeZ) { this.homeZ = homeZ; }
    public float getHomeYaw() { return homeYaw; }
    public void setHomeYaw(float homeYaw) { this.homeYaw = homeYaw; }
    public float getHomePitch() { return homePitch; }
    public void setHomePitch(float homePitch) { this.homePitch = homePitch; }
    /**
     * A home counts as set only once a world name is stored. Coordinates alone do not count.
     */
    public boolean hasHome() { return homeWorld != null; }

    // ── Invitations ────────────────────────────────────────────────────

    public void invite(UUID uuid, long expiresAtEpochMillis) {
        // Stores the expiry as given, even one already in the past, and replaces any earlier
        // invite for the same player.
        invitations.put(uuid, expiresAtEpochMillis);
    }

    public boolean hasValidInvite(UUID uuid) {
        Long expiry = invitations.get(uuid);
        // Only an expiry strictly later than now counts as valid. Expired entries are not removed
        // here.
        return expiry != null && expiry > System.currentTimeMillis();
    }

    public void removeInvitation(UUID uuid) { invitations.remove(uuid); }

    public void clearInvitations() {
        invitations.clear();
    }

    public void addInvitation(UUID uuid, long expiresAtMillis) {
        // Unlike invite, this skips expiry times that have already passed, so restoring saved
        // invitations drops stale ones.
        if (expiresAtMillis > System.currentTimeMillis()) {
            invitations.put(uuid, expiresAtMillis);
        }
    }

    public Set<Map.Entry<UUID, Long>> getInvitationEntries() {
        // Returns a new set, so adding or removing entries in it leaves the invitations map
        // unchanged.
        return new HashSet<>(invitations.entrySet());
    }

    // ── Role helpers ───────────────────────────────────────────────────

    public boolean isLeader(UUID uuid) { return leader.equals(uuid); }

    public boolean isOfficer(UUID uuid) {
        // Goes through getRank, so a non-member reads as MEMBER and is never an officer.
        return RANK_OFFICER.equals(getRank(uuid));
    }

    // ── Message of the Day ─────────────────────────────────────────────

    public String getMotd() { return motd; }
    /**
     * Null is stored as an empty string, so the getter never returns null.
     */
    public void setMotd(String motd) { this.motd = motd != null ? motd : ""; }

    // ── Description ────────────────────────────────────────────────────

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description != null ? description : ""; }

    // ── Alliances ──────────────────────────────────────────────────────

    public Set<UUID> getAllies() { return allies; }
    /**
     * Alliances are stored one way: adding guild B here does not add this guild to B's set.
     */
    public void addAlly(UUID guildId) { this.allies.add(guildId); }
    public void removeAlly(UUID guildId) { this.allies.remove(guildId); }
    public boolean isAlly(UUID guildId) { return allies.contains(guildId); }

    // ── Statistics ─────────────────────────────────────────────────────

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public int getTotalKills() { return totalKills; }
    public void setTotalKills(int totalKills) { this.totalKills = totalKills; }
    /**
     * Each kill or death raises both the total and the weekly counter. resetWeeklyStats clears
     * only the weekly ones.
     */
    public void addKill() { this.totalKills++; this.weeklyKills++; }
    public int getTotalDeaths() { return totalDeaths; }
    public void setTotalDeaths(int totalDeaths) { this.totalDeaths = totalDeaths; }
    public void addDeath() { this.totalDeaths++; this.weeklyDeaths++; }
    public int getWeeklyKills() { return weeklyKills; }
    public int getWeeklyDeaths() { return weeklyDeaths; }

    public void resetWeeklyStats() {
        this.weeklyKills = 0;
        this.weeklyDeaths = 0;
        this.lastWeeklyReset = System.currentTimeMillis();
    }

    public long getLastWeeklyReset() { return lastWeeklyReset; }

    // ── Guild Settings ─────────────────────────────────────────────────

    public String getPreferredLanguage() { return preferredLanguage; }
    public void setPreferredLanguage(String lang) { this.preferredLanguage = lang; }
    public boolean isPvpEnabled() { return pvpEnabled; }
    public void setPvpEnabled(boolean pvpEnabled) { this.pvpEnabled = pvpEnabled; }
    public boolean isFriendlyFire() { return friendlyFire; }
    public void setFriendlyFire(boolean friendlyFire) { this.friendlyFire = friendlyFire; }
    public String getColor() { return color; }
    /**
     * Null falls back to the default &7 color code.
     */
    public void setColor(String color) { this.color = color != null ? color : "&7"; }

    // ── Guild Skills ──────────────────────────────────────────────────

    public Map<String, Integer> getSkills() { return skills; }

    public void setSkillLevel(String skill, int level) {
        // Levels are stored as given, with no cap or floor. Skills never set read as 0.
        skills.put(skill, level);
    }

    public int getSkillLevel(String skill) {
        return skills.getOrDefault(skill, 0);
    }

    // ── Guild Upgrades ────────────────────────────────────────────────

    public Map<String, Integer> getUpgrades() { return upgrades; }

    public int getUpgradeLevel(String upgradeId) {
        return upgrades.getOrDefault(upgradeId, 0);
    }

    public void setUpgradeLevel(String upgradeId, int level) {
        // Clamped at 0 but not at MAX_UPGRADE_LEVELS, so this can store levels above the cap that
        // upgrade enforces.
        upgrades.put(upgradeId, Math.max(0, level));
    }

    /**
     * Raises an upgrade by one level if it is known and below its maximum.
     * @return true if the upgrade succeeded
     */
    public boolean upgrade(String upgradeId) {
        int current = getUpgradeLevel(upgradeId);
        Integer max = MAX_UPGRADE_LEVELS.get(upgradeId);
        // Unknown ids have no entry in MAX_UPGRADE_LEVELS and are refused. For example, vault at
        // level 3 is refused, while vault at 2 becomes 3. No cost is charged here.
        if (max == null || current >= max) return false;
        upgrades.put(upgradeId, current + 1);
        return true;
    }

    // ── Derived Guild Bonuses ─────────────────────────────────────────

    /**
     * Maximum members based on base limit + member_slots upgrades.
     */
    public int getEffectiveMaxMembers() {
        // At the maximum member_slots level of 3 this gives 10 + 15 = 25.
        return 10 + getUpgradeLevel(UPGRADE_MEMBER_SLOTS) * 5;
    }

    /**
     * Guild XP multiplier (1.0 base + 0.1 per exp_boost level).
     */
    public double getExpBoost() {
        // At the maximum level of 5 this gives 1.5.
        return 1.0 + getUpgradeLevel(UPGRADE_EXP_BOOST) * 0.1;
    }

    /**
     * Drop rate multiplier (1.0 base + 0.08 per drop_boost level).
     */
    public double getDropBoost() {
        // At the maximum level of 5 this gives 1.0 + 0.4 = 1.4.
        return 1.0 + getUpgradeLevel(UPGRADE_DROP_BOOST) * 0.08;
    }

    /**
     * Whether guild-wide announcements are enabled.
     */
    public boolean hasAnnouncements() {
        return getUpgradeLevel(UPGRADE_ANNOUNCEMENTS) >= 1;
    }

    /**
     * Whether guild teleport is unlocked.
     */
    public boolean hasTeleport() {
        return getUpgradeLevel(UPGRADE_TELEPORT) >= 1;
    }

    // ── K/D Ratio ─────────────────────────────────────────────────────

    public double getKDRatio() {
        // With no deaths the kill count itself is returned, so 7 kills and 0 deaths give 7.0.
        if (totalDeaths == 0) return totalKills;
        // Rounded to two decimals: 7 kills and 3 deaths give 2.333…, which rounds to 233 after
        // multiplying by 100, then becomes 2.33.
        return Math.round((double) totalKills / totalDeaths * 100) / 100.0;
    }
}
