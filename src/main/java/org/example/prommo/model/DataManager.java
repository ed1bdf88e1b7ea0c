/*
 * Loads the plugin's game definitions from YAML files in the data folder into in-memory registries
 * of races, classes, professions, skills and spells, and answers lookups against them. loadAll
 * runs one loader per file. Each loader clears its map, copies the bundled default file if none
 * exists on disk, then builds one model object per top-level section, filling omitted keys with
 * built-in defaults. All loaders share one era-parsing helper, and skills also take their default
 * limits from the main plugin config. The getters read these maps, so they stay empty until
 * loadAll has run.
 */
package org.example.prommo.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.ItemIconResolver;

public class DataManager extends AbstractPrommoManager {

    /**
     * Registries keyed by the top-level YAML key (spells by their resolved id). LinkedHashMap
     * keeps the file's order, so every getter and era filter lists entries as they appear in the
     * file.
     */
    private final Map<String, Race> races = new LinkedHashMap<>();
    private final Map<String, PlayerClass> classes = new LinkedHashMap<>();
    private final Map<String, Profession> professions = new LinkedHashMap<>();
    private final Map<String, Skill> skills = new LinkedHashMap<>();
    private final Map<String, Spell> spells = new LinkedHashMap<>();

    public DataManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * The loaders do not depend on each other, so this order only decides which file is read
     * first. Calling this again reloads everything, because each loader clears its own map before
     * refilling it.
     */
    public void loadAll() {
        loadRaces();
        loadClasses();
        loadProfessions();
        loadSkills();
        loadSpells();
    }

    /**
     * Returns the quests.yml configuration.
     */
    public FileConfiguration getQuestConfig() {
        // Not cached: every call reads quests.yml from disk again, first writing the bundled copy
        // if the file is missing.
        return loadConfig("quests.yml");
    }

    private void loadRaces() {
        // Cleared first so a reload drops races that were removed from the file instead of keeping
        // stale entries.
        races.clear();
        FileConfiguration cfg = loadConfig("races.yml");
        for (String id : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(id);
            // Top-level keys whose value is a plain scalar rather than a section are skipped.
            if (sec == null) continue;
            // Omitted keys fall back to the defaults given here: base health 20.0, damage
            // multiplier 1.0, speed 0.1, PLAYER_HEAD as the icon and MEDIEVAL as the only era.
            Race race = new Race(
                    id,
                    ItemIconResolver.parseIconSpec(sec.getString("icon", "PLAYER_HEAD"), sec.getString("icon_fallback"), Material.PLAYER_HEAD, "races", id, plugin),
                    sec.getDouble("baseHealth", 20.0),
                    sec.getDouble("damageMultiplier", 1.0),
                    sec.getDouble("speed", 0.1),
                    parseEras(sec)
            );
            races.put(id, race);
        }
    }

    private void loadClasses() {
        classes.clear();
        FileConfiguration cfg = loadConfig("classes.yml");
        for (String id : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(id);
            if (sec == null) continue;
            // Bonuses default to 0.0 and the icon to IRON_SWORD when the section leaves them out.
            PlayerClass cls = new PlayerClass(
                    id,
                    ItemIconResolver.parseIconSpec(sec.getString("icon", "IRON_SWORD"), sec.getString("icon_fallback"), Material.IRON_SWORD, "classes", id, plugin),
                    sec.getDouble("healthBonus", 0.0),
                    sec.getDouble("damageBonus", 0.0),
                    sec.getDouble("manaBonus", 0.0),
                    parseEras(sec)
            );
            classes.put(id, cls);
        }
    }

    private void loadProfessions() {
        professions.clear();
        FileConfiguration cfg = loadConfig("professions.yml");
        for (String id : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(id);
            if (sec == null) continue;
            // extra_break_blocks is passed through as raw strings, and a missing key gives an
            // empty list.
            Profession p = new Profession(
                    id,
                    ItemIconResolver.parseIconSpec(sec.getString("icon", "IRON_PICKAXE"), sec.getString("icon_fallback"), Material.IRON_PICKAXE, "professions", id, plugin),
                    parseEras(sec), sec.getStringList("extra_break_blocks")
            );
            professions.put(id, p);
        }
    }

    private void loadSkills() {
        skills.clear();
        // These global fallbacks come from the main plugin config, not skills.yml. If that config
        // also omits them, the hard-coded 38, 120 and 2 apply.
        FileConfiguration rootCfg = plugin.getConfig();
        final int defMax = rootCfg.getInt("skills.default_max_level", 38);
        final int defXp = rootCfg.getInt("skills.default_xp_per_level", 120);
        final int defSp = rootCfg.getInt("skills.default_sp_cost", 2);

        FileConfiguration cfg = loadConfig("skills.yml");
        for (String id : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(id);
            if (sec == null) continue;
            // An explicit category wins. If it is absent or not a valid constant, the skill id
            // decides the category through inferSkillCategory.
            SkillCategory category = parseSkillCategory(sec.getString("category"), inferSkillCategory(id));
            // Per-skill values override the globals. For example, max_level: 50 gives 50, while no
            // key gives skills.default_max_level, or 38 if that is unset too.
            int maxLevel = sec.getInt("max_level", defMax);
            int xpPerLevel = sec.getInt("xp_per_level", defXp);
            int spCost = sec.getInt("sp_cost", defSp);
            Skill skill = new Skill(
                    id,
                    ItemIconResolver.parseIconSpec(sec.getString("icon", "BOOK"), sec.getString("icon_fallback"), Material.BOOK, "skills", id, plugin),
                    category,
                    maxLevel,
                    xpPerLevel,
                    spCost,
                    parseEras(sec)
            );
            skills.put(id, skill);
        }
    }

    /**
     * Shorthand used by every loader: entries with no usable era become MEDIEVAL-only.
     */
    private EnumSet<GameplayEra> parseEras(ConfigurationSection sec) {
        return parseEras(sec, EnumSet.of(GameplayEra.MEDIEVAL));
    }

    /**
     * Reads the eras list first and consults the single era key only when that list is empty.
     * Names for which GameplayEra.fromString yields null are dropped. If nothing valid remains,
     * the defaults are copied in, so eras: [unknown] yields {MEDIEVAL}. The result is a new set,
     * so changing it never alters defaultEras.
     */
    private EnumSet<GameplayEra> parseEras(ConfigurationSection sec, EnumSet<GameplayEra> defaultEras) {
        EnumSet<GameplayEra> out = EnumSet.noneOf(GameplayEra.class);
        List<String> values = sec.getStringList("eras");
        if (values == null || values.isEmpty()) {
            String single = sec.getString("era");
            if (single != null && !single.isBlank()) {
                values = List.of(single);
            }
        }
        if (values != null) {
            for (String raw : values) {
                GameplayEra era = GameplayEra.fromString(raw, null);
                if (era != null) out.add(era);
            }
        }
        if (out.isEmpty()) out.addAll(defaultEras);
        return out;
    }

    /** Level capped to config; safe if skills.yml omitted the skill. */
    public int getClampedSkillLevel(PlayerProfile profile, String skillId) {
        // Clamps the level into [0, maxLevel]: raw 45 with max 38 gives 38, and raw -3 gives 0. A
        // skill absent from skills.yml has no cap, so only the floor at 0 applies.
        Skill s = skills.get(skillId);
        int raw = profile.getSkillLevel(skillId);
        if (s == null) return Math.max(0, raw);
        return Math.min(Math.max(0, raw), s.getMaxLevel());
    }

    private static SkillCategory parseSkillCategory(String raw, SkillCategory fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " magic " matches MAGIC whatever the
            // server locale is. Unknown names fall through to the fallback.
            return SkillCategory.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static SkillCategory inferSkillCategory(String id) {
        // Matching is exact and case-sensitive on the YAML key, so "strength", or any id not
        // listed, lands in SURVIVAL through the default branch.
        return switch (id) {
            case "STRENGTH", "CRITICAL", "LIFESTEAL", "PARRY", "ARCHERY", "SOUL_BIND", "BERSERKER_RAGE",
                 "TOUGHNESS", "MOB_KILLER" -> SkillCategory.COMBAT;
            case "INTELLIGENCE", "MANA_REGEN", "SPELL_POWER", "MAGIC_RESISTANCE" -> SkillCategory.MAGIC;
            case "HASTE", "DOUBLE_DROP", "FAST_MINE", "REPAIR_LUCK", "BREW_MASTER", "FISH_LUCK",
                 "CROP_MASTER", "BUILD_SPEED", "AUTO_SMELT", "WILD_GROWTH" -> SkillCategory.GATHERING;
            case "AGILITY", "ENDURANCE", "LUCK", "RECOVERY", "SPEED", "WINTER_COAT", "MASTER_CHEF", "STAMINA_POOL" -> SkillCategory.SURVIVAL;
            case "BARTER", "PERSUASION", "STEALTH" -> SkillCategory.SOCIAL;
            default -> SkillCategory.SURVIVAL;
        };
    }

    private void loadSpells() {
        spells.clear();
        FileConfiguration cfg = loadConfig("spells.yml");
        for (String key : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(key);
            if (sec == null) continue;

            // A name key wins, falling back to the section key if its value is null. Otherwise a
            // numeric id becomes "magic_book_" plus the number, so id: 5 gives magic_book_5.
            // Otherwise the section key is used. If two sections resolve to the same id, only the
            // later one stays in the map.
            String id = sec.contains("name")
                    ? Objects.requireNonNullElse(sec.getString("name"), key)
                    : sec.contains("id") ? "magic_book_" + sec.getInt("id") : key;

            Spell.SpellType type = Spell.SpellType.GENERIC;
            try {
                // valueOf is case-sensitive and does not trim, so "fire" is rejected. In that case
                // the warning is logged and the preset GENERIC stays.
                type = Spell.SpellType.valueOf(sec.getString("type", "GENERIC"));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().log(Level.WARNING,
                        "spells.yml: invalid type for \"" + key + "\", using GENERIC");
            }

            // Mana cost defaults to 20.0 and cooldown to 3000. The numeric settings set below
            // default to 0, except multiplier, which defaults to 1.0.
            Spell spell = new Spell(
                    id,
                    sec.getDouble("manaCost", 20.0),
                    sec.getLong("cooldown", 3000),
                    type
            );
            spell.setProjectileClass(sec.getString("projectileClass"));
            spell.setHealAmount(sec.getDouble("healAmount", 0.0));
            spell.setMultiplier(sec.getDouble("multiplier", 1.0));
            spell.setyBoost(sec.getDouble("yBoost", 0.0));
            spell.setDamage(sec.getDouble("damage", 0.0));
            spell.setRadius(sec.getInt("radius", 0));
            spell.setDistance(sec.getInt("distance", 0));
            spell.setTime(sec.getInt("time", 0));
            spell.setAmount(sec.getInt("amount", 0));

            // The potionEffects map form takes precedence over the single potionEffect form. A
            // spell with neither gets no effects set here.
            if (sec.contains("potionEffects")) {
                Map<PotionEffectType, Spell.EffectData> effects = new HashMap<>();
                ConfigurationSection effSec = sec.getConfigurationSection("potionEffects");
                // potionEffects exists but is not a section, so the spell is stored without
                // effects. The put is needed here because continue skips the one at the end of the
                // loop.
                if (effSec == null) {
                    spells.put(id, spell);
                    continue;
                }
                for (String effName : effSec.getKeys(false)) {
                    // Effect names are lower-cased and looked up under the minecraft namespace in
                    // the registry, and names it does not know are skipped without a warning. Each
                    // effect reads its own duration (default 200) and amplifier (default 0).
                    PotionEffectType effType = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(effName.toLowerCase(Locale.ROOT)));
                    if (effType != null) {
                        effects.put(
                                effType,
                                new Spell.EffectData(
                                        effSec.getInt(effName + ".duration", 200),
                                        effSec.getInt(effName + ".amplifier", 0)
                                )
                        );
                    }
                }
                spell.setPotionEffects(effects);
            } else if (sec.contains("potionEffect")) {
                String potionEffect = sec.getString("potionEffect");
                // In the single form, duration and amplifier sit beside potionEffect in the
                // spell's own section. An unknown or null name leaves the spell without effects.
                PotionEffectType effType = potionEffect == null ? null : Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(potionEffect.toLowerCase(Locale.ROOT)));
                if (effType != null) {
                    spell.setPotionEffects(Map.of(
                            effType,
                            new Spell.EffectData(
                                    sec.getInt("duration", 200),
                                    sec.getInt("amplifier", 0)
                            )
                    ));
                }
            }
            spells.put(id, spell);
        }
    }

    private Material parseMaterial(String raw, Material fallback, String fileId, String entryId) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material \"" + raw + "\" in " + fileId + " (" + entryId + "), using " + fallback);
            return fallback;
        }
    }

    private FileConfiguration loadConfig(String fileName) {
        // saveResource with replace set to false copies the bundled default only when the file is
        // absent, so edits made on disk are kept. The file is parsed again on every call.
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    // ── Races ──────────────────────────────────────────────────────────

    public Collection<Race> getRaces() {
        // Returns the map's live values view in file order, which reflects later reloads. The same
        // holds for the other collection getters below.
        return races.values();
    }

    public Race getRace(String id) {
        // Lookup uses the exact YAML key. Returns null when the id is unknown or loadAll has not
        // run; the same applies to the other id lookups.
        return races.get(id);
    }

    public List<Race> getRacesForEra(GameplayEra era) {
        // Builds a new list on each call, holding the races whose isAvailableIn returns true for
        // the era, in file order.
        List<Race> out = new ArrayList<>();
        for (Race r : races.values()) {
            if (r.isAvailableIn(era)) out.add(r);
        }
        return out;
    }

    // ── Classes ────────────────────────────────────────────────────────

    public Collection<PlayerClass> getClasses() {
        return classes.values();
    }

    public PlayerClass getClass(String id) {
        return classes.get(id);
    }

    public List<PlayerClass> getClassesForEra(GameplayEra era) {
        // Same filtering as for races: a fresh list in file order on every call.
        List<PlayerClass> out = new ArrayList<>();
        for (PlayerClass c : classes.values()) {
            if (c.isAvailableIn(era)) out.add(c);
        }
        return out;
    }

    // ── Professions ────────────────────────────────────────────────────

    public Collection<Profession> getProfessions() {
        return professions.values();
    }

    public Profession getProfession(String id) {
        return professions.get(id);
    }

    public List<Profession> getProfessionsForEra(GameplayEra era) {
        // Same filtering as for races: a fresh list in file order on every call.
        List<Profession> out = new ArrayList<>();
        for (Profession p : professions.values()) {
            if (p.isAvailableIn(era)) out.add(p);
        }
        return out;
    }

    // ── Skills ─────────────────────────────────────────────────────────

    public Collection<Skill> getSkills() {
        return skills.values();
    }

    public Skill getSkill(String id) {
        return skills.get(id);
    }

    public List<Skill> getSkillsForEra(GameplayEra era) {
        // Same filtering as for races: a fresh list in file order on every call.
        List<Skill> out = new ArrayList<>();
        for (Skill s : skills.values()) {
            if (s.isAvailableIn(era)) out.add(s);
        }
        return out;
    }

    // ── Spells ─────────────────────────────────────────────────────────

    public Collection<Spell> getSpells() {
        return spells.values();
    }

    public Spell getSpell(String id) {
        // Spells are keyed by their resolved id, so this expects the name or magic_book_ form
        // whenever that differs from the section key.
        return spells.get(id);
    }
}
