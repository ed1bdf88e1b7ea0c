/*
 * Keeps one pet per player in a Bukkit plugin. Each player's record (type, name, level and XP)
 * lives in playerPets, and the mob spawned for it lives in activePetEntities; both maps are keyed
 * by the player's UUID. A summon, from a command call or a click in the pet menu, spawns a
 * non-persistent mob, tags it with its owner and saves the record to storage. Joining loads the
 * record without spawning anything, and quitting saves it and removes the mob. Two repeating tasks
 * and several event handlers add type-specific bonuses, but only while the pet is alive, in the
 * owner's world and within a set radius.
 */
package org.example.prommo.pet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValueAdapter;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.storage.StorageModels;
import org.example.prommo.util.TextUtil;

/**
 * Each construction schedules two more repeating tasks, so one instance per plugin is assumed; the
 * instance must also be registered as a listener for its handlers to run.
 */
public class PetManager extends AbstractPrommoManager implements Listener {

    private final LocaleManager locale;
    /**
     * Holds the saved pet record whether or not a mob is spawned. onQuit leaves the entry in
     * place, and onJoin overwrites it when storage has a row.
     */
    private final Map<UUID, Pet> playerPets = new ConcurrentHashMap<>();
    /**
     * Holds the live mob per owner. An entry is removed by despawnActivePet, by the pet's death in
     * onPetOwnerKill, and by the cleanup task once the mob is dead or invalid.
     */
    private final Map<UUID, LivingEntity> activePetEntities = new ConcurrentHashMap<>();
    /**
     * Stored on each pet menu icon so onPetGuiClick can read back which template was chosen.
     */
    private final NamespacedKey petTypeKey;

    // ─── Pet Definition ───────────────────────────────────────────────────────

    public static class Pet {
        /**
         * Holds the upper-case template key, such as WOLF. summonPet also passes it to
         * EntityType.valueOf, so it must match an entity type name.
         */
        private final String type;
        private String name;
        private int level = 1;
        private int xp    = 0;
        /**
         * Color is a legacy § formatting code put in front of names, icon is a Material name
         * resolved with a BONE fallback, and health becomes the mob's base max health.
         */
        private String color   = "§7";
        private String icon    = "BONE";
        private int    health  = 20;
        private String ability = "";

        /**
         * Keeps the field defaults: grey, BONE, 20 health and an empty ability. feedPet uses this
         * when a player has a live mob but no record.
         */
        Pet(String type, String name) { this.type = type; this.name = name; }
        Pet(String type, String name, String color, String icon, int health, String ability) {
            this.type = type; this.name = name; this.color = color;
            this.icon = icon; this.health = health; this.ability = ability;
        }

        public String getType()       { return type; }
        /** Alias for getType() — used in summonPet so the right EntityType is spawned. */
        public String getEntityType() { return type; }
        public String getName()       { return name; }
        public void   setName(String n) { this.name = n; }
        public int    getLevel()      { return level; }
        public void   setLevel(int level) { this.level = level; }
        public int    getXp()         { return xp; }
        /**
         * Clamps negative values to 0 but, unlike addXp, never rolls excess XP into levels. onJoin
         * relies on this to restore stored values unchanged.
         */
        public void   setXp(int xp) { this.xp = Math.max(0, xp); }
        /**
         * Carries XP across as many levels as it covers. Example: level 1 with 90 XP, plus 150,
         * gives 240; minus 100 leaves 140 at level 2, which is below 200, so the loop stops there.
         */
        public void   addXp(int n)    {
            xp += n;
            while (xp >= getXpForNextLevel()) {
                xp -= getXpForNextLevel();
                level++;
            }
        }
        /**
         * The cost grows linearly with level: level 1 needs 100 XP, and level 5 needs 500.
         */
        public int    getXpForNextLevel() { return level * 100; }
        public String getColor()      { return color; }
        public String getIcon()       { return icon; }
        public int    getHealth()     { return health; }
        public String getAbility()    { return ability; }
    }

    // ─── Constructor ──────────────────────────────────────────────────────────

    public PetManager(ProMMOPlugin plugin) {
        super(plugin);
        this.locale = plugin.getLocaleManager();
        this.petTypeKey = new NamespacedKey(plugin, "pet_type");
        // Both tasks are scheduled for this plugin, so Bukkit cancels them when the plugin is
        // disabled.
        startAbilityTask();
        startCleanupTask();
    }

    // ─── Pet Actions ─────────────────────────────────────────────────────────

    public void summonPet(Player p, String petType) {
        // Any current mob is removed before the type is checked. An unknown or unspawnable type
        // therefore still leaves the player with no spawned pet.
        removePet(p);
        String normalizedType = normalizePetType(petType);
        // The lookup uses the trimmed, upper-case key, so "wolf " finds WOLF, while the error
        // message repeats the raw input.
        Pet pet = getAvailablePets().get(normalizedType);
        if (pet == null) {
            TextUtil.sendMessage(p, locale.get(p, "pet_unknown_type").replace("%type%", petType));
            return;
        }

        EntityType entityType = resolveEntityType(pet.getEntityType());
        // Requiring a living, spawnable type is what makes the LivingEntity cast on the next line
        // hold.
        if (entityType == null || !entityType.isAlive() || !entityType.isSpawnable()) {
            TextUtil.sendMessage(p, locale.get(p, "pet_invalid_entity").replace("%type%", pet.getEntityType()));
            return;
        }

        LivingEntity ent = (LivingEntity) p.getWorld().spawnEntity(p.getLocation(), entityType);
        // Non-persistent, so the mob is not saved into the world when its chunk unloads; it is
        // re-created only by a new summon.
        ent.setPersistent(false);
        // Only mobs that can be tamed get an owner; the others are tracked solely through the
        // metadata, the tag and activePetEntities.
        if (ent instanceof Tameable tameable) {
            tameable.setTamed(true);
            tameable.setOwner(p);
        }
        // Bukkit metadata lives in memory only. onInteractPet reads this owner UUID string back to
        // recognise the owner.
        ent.setMetadata("pet_owner", new MetadataValueAdapter(plugin) {
            @Override public Object value() { return p.getUniqueId().toString(); }
            @Override public void invalidate() {}
        });
        ent.setMetadata("pet_type", new MetadataValueAdapter(plugin) {
            @Override public Object value() { return normalizedType; }
            @Override public void invalidate() {}
        });
        // The base max health is set first, then read back through getValue so modifiers are
        // included. setHealth gets the smaller of that and the template health, because Bukkit
        // rejects health above the maximum.
        var maxHealthAttr = ent.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = pet.getHealth();
        if (maxHealthAttr != null) {
            maxHealthAttr.setBaseValue(maxHealth);
            maxHealth = maxHealthAttr.getValue();
        }
        ent.setHealth(Math.min(maxHealth, pet.getHealth()));
        String templateName = getPetTemplateName(p, normalizedType, pet);
        // The mob is labelled with the template or translated name, not with a custom name stored
        // by renamePet.
        TextUtil.applyEntityName(ent, pet.getColor() + templateName);
        ent.setCustomNameVisible(true);
        ent.addScoreboardTag("pet_" + p.getUniqueId());
        // This replaces any earlier mapping; that mob was already removed at the top of the
        // method.
        activePetEntities.put(p.getUniqueId(), ent);

        // A record of this type is kept with its name, level and XP; a summon of another type
        // makes a new record for that type.
        Pet playerPet = playerPets.compute(p.getUniqueId(), (k, old) -> old != null && old.getType().equals(normalizedType) ? old : new Pet(normalizedType, templateName));
        // Level never drops below 1.
        playerPet.setLevel(Math.max(1, playerPet.getLevel()));
        // The chat message uses the record's name, which may differ from the label on the mob
        // after a rename.
        p.sendMessage(locale.get(p, "pet_summoned").replace("%pet%", playerPet.getName()));
        persistPet(p);
    }

    /**
     * Writes nothing if the player has no record. Storage errors are logged rather than rethrown,
     * so every calling action still completes.
     */
    private void persistPet(Player p) {
        Pet pet = playerPets.get(p.getUniqueId());
        if (pet == null) return;
        try {
            plugin.getStorage().savePlayerPet(p.getUniqueId(), new StorageModels.PlayerPetState(
                    pet.getType(), pet.getName(), pet.getLevel(), pet.getXp()
            ));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save pet: " + e.getMessage());
        }
    }

    public void removePet(Player p) {
        despawnActivePet(p.getUniqueId(), true);
    }

    /**
     * Works only while a live mob is tracked; it grants XP, heals the mob to full and shows
     * hearts.
     */
    public void feedPet(Player p) {
        LivingEntity ent = activePetEntities.get(p.getUniqueId());
        if (ent == null || ent.isDead()) {
            TextUtil.sendMessage(p, locale.get(p, "pet_not_summoned"));
            return;
        }
        Pet pet = playerPets.get(p.getUniqueId());
        if (pet == null) {
            // A player with a mob but no record gets a default WOLF record, so the XP gained below
            // has somewhere to go.
            pet = new Pet("WOLF", "Wolf");
            playerPets.put(p.getUniqueId(), pet);
        }
        // A negative config value becomes 0, and addPetXp then ignores it, so feeding still heals
        // without granting XP.
        int xp = Math.max(0, plugin.getConfig().getInt("pet.xp.feed", 25));
        // Passes notify as false because the pet_fed_level message below already reports the XP
        // and the level.
        addPetXp(p, xp, false);
        var maxHealthAttr = ent.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
        // Falls back to 1.0 when the max is 0 or less, so a positive health is always set.
        ent.setHealth(maxHealth > 0 ? maxHealth : 1.0);
        TextUtil.sendMessage(p, locale.get(p, "pet_fed_level").replace("%xp%", String.valueOf(xp)).replace("%level%", String.valueOf(pet.getLevel())));
        persistPet(p);
        p.getWorld().spawnParticle(Particle.HEART, ent.getLocation(), 5);
    }

    /**
     * The public entry point, always with a chat notice; it is also used for kill rewards.
     */
    public void addPetXp(Player player, int amount) {
        addPetXp(player, amount, true);
    }

    /**
     * Ignores non-positive amounts and players without a record, and saves after every gain.
     * Several levels gained at once still produce one level-up message.
     */
    private void addPetXp(Player player, int amount, boolean notify) {
        if (amount <= 0) return;
        Pet pet = playerPets.get(player.getUniqueId());
        if (pet == null) return;
        int beforeLevel = pet.getLevel();
        pet.addXp(amount);
        persistPet(player);
        if (notify) {
            TextUtil.sendMessage(player, locale.get(player, "pet_xp_gain")
                    .replace("%xp%", String.valueOf(amount))
                    .replace("%level%", String.valueOf(pet.getLevel())));
        }
        if (pet.getLevel() > beforeLevel) {
            TextUtil.sendMessage(player, locale.get(player, "pet_level_up")
                    .replace("%pet%", pet.getName())
                    .replace("%level%", String.valueOf(pet.getLevel())));
        }
    }

    /**
     * The new name is stored as given. A tracked mob is relabelled with the pet's color prefix;
     * without one, only the record changes.
     */
    public void renamePet(Player p, String newName) {
        Pet pet = playerPets.get(p.getUniqueId());
        if (pet == null) {
            TextUtil.sendMessage(p, locale.get(p, "pet_missing"));
            return;
        }
        pet.setName(newName);
        LivingEntity ent = activePetEntities.get(p.getUniqueId());
        if (ent != null) TextUtil.applyEntityName(ent, pet.getColor() + newName);
        TextUtil.sendMessage(p, locale.get(p, "pet_renamed").replace("%name%", newName));
        persistPet(p);
    }

    public void showPetInfo(Player p) {
        Pet pet = playerPets.get(p.getUniqueId());
        if (pet == null) {
            TextUtil.sendMessage(p, locale.get(p, "pet_missing_hint"));
            return;
        }
        LivingEntity ent = activePetEntities.get(p.getUniqueId());
        // Active here means tracked and alive, whatever the distance; abilities also need the
        // nearby check.
        boolean active = ent != null && !ent.isDead();
        TextUtil.sendMessage(p, locale.get(p, "pet_info_header"));
        TextUtil.sendMessage(p, locale.get(p, "pet_info_name").replace("%name%", pet.getName()));
        TextUtil.sendMessage(p, locale.get(p, "pet_info_type").replace("%type%", pet.getType()));
        TextUtil.sendMessage(p, locale.get(p, "pet_info_level")
                .replace("%level%", String.valueOf(pet.getLevel()))
                .replace("%xp%", String.valueOf(pet.getXp()))
                .replace("%next%", String.valueOf(pet.getXpForNextLevel())));
        TextUtil.sendMessage(p, locale.get(p, "pet_info_status").replace("%status%",
                active ? locale.get(p, "pet_status_active") : locale.get(p, "pet_status_inactive")));
        TextUtil.sendMessage(p, locale.get(p, "pet_info_ability").replace("%ability%", getPetAbility(p, pet.getType(), pet)));
    }

    /**
     * Builds a fresh 27-slot menu on each call. Icons go in slots 10, 12 and so on up to 24, and
     * the loop stops once the slot reaches 25. Of the twelve templates, only the first eight in
     * map order are placed: WOLF through RABBIT.
     */
    public void openPetGUI(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.PET, 27, locale.get(p, "gui_pet_title"));
        int slot = 10;
        for (var entry : getAvailablePets().entrySet()) {
            Pet template = entry.getValue();
            // An unknown icon name falls back to BONE.
            ItemStack icon = new ItemStack(resolveMaterial(template.getIcon(), Material.BONE));
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                TextUtil.applyDisplayName(meta, template.getColor() + getPetTemplateName(p, entry.getKey(), template));
                TextUtil.applyLore(meta, List.of(
                        locale.get(p, "gui_pet_lore_type").replace("%type%", entry.getKey()),
                        locale.get(p, "gui_pet_lore_health").replace("%health%", String.valueOf(template.getHealth())),
                        locale.get(p, "gui_pet_lore_ability").replace("%ability%", getPetAbility(p, entry.getKey(), template)),
                        locale.get(p, "gui_pet_lore_click")));
                // Only when meta exists does the icon carry its template key; without it, clicking
                // the icon does nothing.
                meta.getPersistentDataContainer().set(petTypeKey, PersistentDataType.STRING, entry.getKey());
                icon.setItemMeta(meta);
            }
            inv.setItem(slot, icon);
            slot += 2;
            if (slot >= 25) break;
        }
        p.openInventory(inv);
    }

    /**
     * Opens the menu; sendPetList is the chat listing of every template.
     */
    public void listPets(Player p) { openPetGUI(p); }

    public void sendPetList(Player p) {
        TextUtil.sendMessage(p, locale.get(p, "pet_list_header"));
        // Lists all templates in map order, unlike the menu, which shows eight.
        for (var entry : getAvailablePets().entrySet())
            p.sendMessage(entry.getValue().getColor() + "§e" + entry.getKey() + " §7- " + getPetAbility(p, entry.getKey(), entry.getValue()));
    }

    // ─── Available Pets ───────────────────────────────────────────────────────

    public Map<String, Pet> getAvailablePets() {
        // Builds new Pet objects on each call, so changing a returned template affects nobody
        // else. LinkedHashMap keeps the order that the menu slots and the list follow. Each key
        // equals the type and must be an EntityType name.
        Map<String, Pet> pets = new LinkedHashMap<>();
        pets.put("WOLF", new Pet("WOLF", "Wolf", "§7", "BONE", 20, "§aJagthelfer"));
        pets.put("CAT", new Pet("CAT", "Katze", "§7", "STRING", 16, "§eMäusefänger"));
        pets.put("PARROT", new Pet("PARROT", "Papagei", "§b", "FEATHER", 10, "§6Spass"));
        pets.put("HORSE", new Pet("HORSE", "Pferd", "§6", "SADDLE", 30, "§eReiten"));
        pets.put("DONKEY", new Pet("DONKEY", "Esel", "§8", "CHEST", 25, "§7Transport"));
        pets.put("LLAMA", new Pet("LLAMA", "Lama", "§8", "WHITE_WOOL", 25, "§7Karawane"));
        pets.put("OCELOT", new Pet("OCELOT", "Ozelot", "§e", "COD", 12, "§6Glückbringer"));
        pets.put("RABBIT", new Pet("RABBIT", "Hase", "§f", "CARROT", 8, "§aHaustier"));
        pets.put("FOX", new Pet("FOX", "Fuchs", "§c", "SWEET_BERRIES", 15, "§eSpäher"));
        pets.put("BEE", new Pet("BEE", "Biene", "§e", "HONEY_BOTTLE", 12, "§7Honig"));
        pets.put("PANDA", new Pet("PANDA", "Panda", "§f", "BAMBOO", 20, "§aKumpel"));
        pets.put("AXOLOTL", new Pet("AXOLOTL", "Axolotl", "§5", "TROPICAL_FISH", 14, "§bSchwimmer"));
        return pets;
    }

    @EventHandler
    public void onPetGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Acts only when the top inventory is the pet menu, then cancels every click in that view,
        // including clicks in the player's own inventory, so no item can be moved.
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.PET)) return;
        event.setCancelled(true);

        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType().isAir()) return;

        ItemMeta meta = current.getItemMeta();
        if (meta == null) return;

        String petType = meta.getPersistentDataContainer().get(petTypeKey, PersistentDataType.STRING);
        // Clicks on items without a template key are swallowed by the cancel above and do nothing
        // more.
        if (petType == null || petType.isBlank()) return;

        // The menu is closed before summoning, so summon messages land after it is gone.
        player.closeInventory();
        summonPet(player, petType);
    }

    /**
     * Trims and upper-cases the name; a blank or unknown name gives the fallback instead of an
     * exception.
     */
    private Material resolveMaterial(String value, Material fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Material.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Returns null for blank or unknown names; summonPet turns that into its invalid-entity
     * message.
     */
    private EntityType resolveEntityType(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return EntityType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String normalizePetType(String value) {
        // Null becomes "", which matches no template key.
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A translation equal to its own key counts as missing. For CAT, the key is pet_type_cat_name;
     * if that comes back unchanged, the template name is used.
     */
    private String getPetTemplateName(Player player, String petType, Pet template) {
        String key = "pet_type_" + normalizePetType(petType).toLowerCase(Locale.ROOT) + "_name";
        String translated = locale.get(player, key);
        return translated.equals(key) ? template.getName() : translated;
    }

    /**
     * Same fallback as the name, with the key ending in _ability.
     */
    private String getPetAbility(Player player, String petType, Pet template) {
        String key = "pet_type_" + normalizePetType(petType).toLowerCase(Locale.ROOT) + "_ability";
        String translated = locale.get(player, key);
        return translated.equals(key) ? template.getAbility() : translated;
    }

    private void startAbilityTask() {
        // Runs every 100 ticks, the first time after 100. The enable flag is read on each run, so
        // changing it takes effect without a restart.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!plugin.getConfig().getBoolean("pet.abilities.enabled", true)) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                Pet pet = getActiveNearbyPet(player);
                if (pet == null) continue;
                applyPassiveAbility(player, pet);
            }
        }, 100L, 100L);
    }

    private void startCleanupTask() {
        // Runs every 1200 ticks (60 seconds) over a copy of the entries. Removing mobs that are
        // dead or invalid (for example, removed from the world) keeps the map from holding stale
        // entities.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Map.Entry<UUID, LivingEntity> entry : new ArrayList<>(activePetEntities.entrySet())) {
                LivingEntity entity = entry.getValue();
                if (entity == null || entity.isDead() || !entity.isValid()) {
                    activePetEntities.remove(entry.getKey());
                }
            }
        }, 20L * 60, 20L * 60);
    }

    /**
     * Returns the record only if the mob is tracked, alive, in the player's world and within the
     * radius. The world check comes first because Location.distanceSquared throws for locations in
     * different worlds.
     */
    private Pet getActiveNearbyPet(Player player) {
        LivingEntity entity = activePetEntities.get(player.getUniqueId());
        if (entity == null || entity.isDead() || !entity.getWorld().equals(player.getWorld())) return null;
        // The radius is at least 1 and compared squared: the default 24 allows a squared distance
        // up to 576.
        double radius = Math.max(1D, plugin.getConfig().getDouble("pet.abilities.active-radius", 24D));
        if (entity.getLocation().distanceSquared(player.getLocation()) > radius * radius) return null;
        return playerPets.get(player.getUniqueId());
    }

    private void applyPassiveAbility(Player player, Pet pet) {
        // At least 40 ticks; the default of 140 outlasts the 100-tick timer, so each effect is
        // renewed before it ends. The effects are level I, ambient and without particles.
        int durationTicks = Math.max(40, plugin.getConfig().getInt("pet.abilities.passive-duration-ticks", 140));
        // Switches on the player's stored pet type, which a summon of another type replaces.
        switch (pet.getType()) {
            case "HORSE" -> player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 0, true, false));
            case "RABBIT" -> player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationTicks, 0, true, false));
            case "PANDA" -> player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, durationTicks, 0, true, false));
            case "PARROT" -> player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, durationTicks, 0, true, false));
            case "AXOLOTL" -> player.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, durationTicks, 0, true, false));
            default -> {
                // other pets act through the event handlers below
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPetOwnerDealsDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        Pet pet = getActiveNearbyPet(player);
        if (pet == null) return;
        if ("WOLF".equals(pet.getType())) {
            double bonus = Math.max(0D, plugin.getConfig().getDouble("pet.abilities.wolf_damage_bonus", 0.10D));
            event.setDamage(event.getDamage() * (1D + bonus));
            return;
        }
        if ("BEE".equals(pet.getType()) && event.getEntity() instanceof LivingEntity target) {
            // The chance is clamped to 0..1; at the default 0.20, about one hit in five poisons
            // the target for 80 ticks at level I.
            double chance = Math.max(0D, Math.min(1D, plugin.getConfig().getDouble("pet.abilities.bee_poison_chance", 0.20D)));
            if (Math.random() < chance) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 0));
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPetOwnerTakesDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Pet pet = getActiveNearbyPet(player);
        if (pet == null) return;
        if ("LLAMA".equals(pet.getType()) || "DONKEY".equals(pet.getType())) {
            double reduction = Math.max(0D, Math.min(0.75D, plugin.getConfig().getDouble("pet.abilities.caravan_damage_reduction", 0.08D)));
            event.setDamage(event.getDamage() * (1D - reduction));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPetOwnerFish(PlayerFishEvent event) {
        // Only a real catch whose result is an item entity qualifies.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        if (!(event.getCaught() instanceof Item caught)) return;
        Player player = event.getPlayer();
        Pet pet = getActiveNearbyPet(player);
        if (pet == null) return;
        if (!("CAT".equals(pet.getType()) || "OCELOT".equals(pet.getType()) || "AXOLOTL".equals(pet.getType()))) return;
        double chance = Math.max(0D, Math.min(1D, plugin.getConfig().getDouble("pet.abilities.fishing_bonus_chance", 0.20D)));
        // Proceeds when the random value falls below the chance, so 0 never triggers and 1 always
        // does.
        if (Math.random() >= chance) return;
        ItemStack stack = caught.getItemStack();
        // Adds one item to the caught stack while it has room; a full stack is instead copied and
        // dropped at the player.
        if (stack.getAmount() < stack.getMaxStackSize()) {
            stack.setAmount(stack.getAmount() + 1);
            caught.setItemStack(stack);
        } else {
            player.getWorld().dropItemNaturally(player.getLocation(), stack.clone());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPetOwnerKill(EntityDeathEvent event) {
        // A dying mob that is someone's active pet is untracked and reported to an online owner.
        // No XP is given for it, and the record with its level stays in playerPets.
        UUID petOwner = findActivePetOwner(event.getEntity());
        if (petOwner != null) {
            activePetEntities.remove(petOwner);
            Player owner = Bukkit.getPlayer(petOwner);
            if (owner != null) owner.sendMessage(locale.get(owner, "pet_died"));
            return;
        }

        Player killer = event.getEntity().getKiller();
        // Needs a player killer and a victim that is not a player; the killer's pet must also pass
        // the nearby check.
        if (killer == null || event.getEntity() instanceof Player) return;
        Pet pet = getActiveNearbyPet(killer);
        if (pet == null) return;
        // The default is 5 XP per kill, or 50 for a wither or ender dragon. addPetXp ignores a
        // config value of 0 or less.
        int amount = plugin.getConfig().getInt("pet.xp.mob-kill", 5);
        if (event.getEntityType() == EntityType.WITHER
                || event.getEntityType() == EntityType.ENDER_DRAGON) {
            amount = plugin.getConfig().getInt("pet.xp.boss-kill", 50);
        }
        addPetXp(killer, amount);
    }

    // ─── Listeners ────────────────────────────────────────────────────────────

    @EventHandler
    public void onInteractPet(PlayerInteractEntityEvent event) {
        // Reads the first metadata value under pet_owner and answers only the owner, naming the
        // entity as shown in game.
        if (event.getRightClicked().hasMetadata("pet_owner")) {
            String owner = event.getRightClicked().getMetadata("pet_owner").get(0).asString();
            if (owner.equals(event.getPlayer().getUniqueId().toString())) {
                TextUtil.sendMessage(event.getPlayer(),
                        locale.get(event.getPlayer(), "pet_interact_info").replace("%name%", event.getRightClicked().getName()));
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        try {
            // Restores only the record; no mob is spawned until the player summons again. A type
            // that is no longer a template is skipped, and any exception is logged.
            plugin.getStorage().loadPlayerPet(uuid).ifPresent(row -> {
                Pet tpl = getAvailablePets().get(row.petType());
                if (tpl == null) return;
                String display = row.displayName();
                // A blank stored name falls back to the template name.
                if (display == null || display.isBlank()) display = tpl.getName();
                Pet stored = new Pet(tpl.getType(), display,
                        tpl.getColor(), tpl.getIcon(), tpl.getHealth(), tpl.getAbility());
                // Level is kept at 1 or more and XP at 0 or more; XP is not rolled into levels
                // here.
                stored.setLevel(Math.max(1, row.level()));
                stored.setXp(Math.max(0, row.xp()));
                playerPets.put(uuid, stored);
            });
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load pet: " + e.getMessage());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Saves first, then removes and untracks the mob; the record stays in memory.
        persistPet(event.getPlayer());
        despawnActivePet(event.getPlayer().getUniqueId(), true);
    }

    /**
     * Always untracks the owner. The mob is removed from the world only when removeEntity is true
     * and it is still alive.
     */
    private void despawnActivePet(UUID ownerId, boolean removeEntity) {
        LivingEntity ent = activePetEntities.remove(ownerId);
        if (removeEntity && ent != null && !ent.isDead()) ent.remove();
    }

    /**
     * A linear scan comparing entity UUIDs over the tracked mobs; non-living entities return null
     * at once.
     */
    private UUID findActivePetOwner(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return null;
        for (Map.Entry<UUID, LivingEntity> entry : activePetEntities.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getUniqueId().equals(living.getUniqueId())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
