/*
 * Casts spells and applies their effects, started either by right-clicking a tagged magic book or
 * by a call to castSpell from the magic menu. Casting passes era checks for both the spell and the
 * wand, then requires a wand in either hand. handleSpell then checks a per-player cooldown and the
 * mana cost, with a discount for the MAGE class. Mana, cooldown, XP and the profile save change
 * only when executeSpellEffects reports success. Projectiles spawned by spells carry a byte tag,
 * which the damage listener uses to stop them hurting their own caster.
 */
package org.example.prommo.magic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.era.EraContentRules;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Spell;
import org.example.prommo.util.PrommoCompat;
import org.example.prommo.util.TextUtil;

public class MagicManager extends AbstractPrommoManager implements Listener {

    /**
     * Holds one absolute expiry time in milliseconds per player, kept in memory. It is shared by
     * all spells, so any cast blocks every spell until it expires: a cast at 1000 with a 3000
     * cooldown blocks until 4000.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    /**
     * A fresh key is built on each call. Keys with the same plugin namespace and name are equal,
     * so the tag written at spawn matches the check in the damage handler.
     */
    private NamespacedKey spellProjectileKey() {
        return new NamespacedKey(plugin, "spell_projectile");
    }

    public MagicManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /** Prevents spell projectiles from hurting their own caster. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpellProjectileHitCaster(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        if (!(event.getDamager() instanceof Projectile projectile)) {
            return;
        }
        if (!(projectile.getShooter() instanceof Player shooter)) {
            return;
        }
        if (!victim.getUniqueId().equals(shooter.getUniqueId())) {
            return;
        }
        // Only spell-tagged projectiles are exempt; an ordinary projectile a player shoots at
        // themselves still deals damage.
        if (projectile.getPersistentDataContainer().has(spellProjectileKey(), PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.BOOK) return;
        if (!item.hasItemMeta()) return;

        NamespacedKey key = new NamespacedKey(plugin, "custom_item");
        String customId = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);

        // Only ids with the magic_book_ prefix are cast from a right-click. Other tagged books
        // fall through to normal handling.
        if (customId == null || !customId.startsWith("magic_book_")) return;

        // The interaction is cancelled before castSpell runs, so it stays cancelled even when the
        // cast is refused for era, wand, cooldown or mana.
        event.setCancelled(true);
        Player player = event.getPlayer();
        castSpell(player, customId);
    }

    public void castSpell(Player player, String spellId) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Both the spell and the wand must be allowed in the player's era. If either is blocked,
        // the cast stops before the wand check.
        if (!EraContentRules.isItemAllowed(spellId, profile.getGameplayEra())
                || !EraContentRules.isItemAllowed("magic_wand", profile.getGameplayEra())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
            return;
        }

        if (!isHoldingWand(player)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_magic_wand_required"));
            return;
        }

        handleSpell(player, profile, spellId);
    }

    private boolean isHoldingWand(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        return isWand(main) || isWand(off);
    }

    private boolean isWand(ItemStack item) {
        // An item without meta or without the custom_item tag is never a wand.
        if (item == null || !item.hasItemMeta()) return false;
        NamespacedKey key = new NamespacedKey(plugin, "custom_item");
        String val = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return "magic_wand".equals(val);
    }

    private void handleSpell(Player player, PlayerProfile profile, String spellId) {
        Spell spell = plugin.getDataManager().getSpell(spellId);
        if (spell == null) {
             if (spellId.startsWith("magic_book_")) spell = plugin.getDataManager().getSpell(spellId);
        }
        
        if (spell == null) return;

        long now = System.currentTimeMillis();
        // A player with no entry defaults to 0 and is therefore never on cooldown.
        if (cooldowns.getOrDefault(player.getUniqueId(), 0L) > now) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_magic_cooldown"));
            return;
        }

        double manaCost = spell.getManaCost();
        if ("MAGE".equals(profile.getClazz())) {
            // MAGE players pay 80 percent, so a cost of 50 becomes 40. That discounted cost is the
            // one checked, deducted and turned into XP.
            manaCost *= 0.8;
        }

        if (profile.getMana() < manaCost) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_magic_no_mana"));
            return;
        }

        // A failed effect, such as lightning with no block in range, costs no mana and starts no
        // cooldown.
        if (executeSpellEffects(player, profile, spell)) {
            // Reads mana after the effects ran. For a mana restore, that means the restored amount
            // is added first and the cost taken afterwards.
            profile.setMana(profile.getMana() - manaCost);
            cooldowns.put(player.getUniqueId(), now + spell.getCooldown());
            // The int cast truncates, so a cost of 12.5 gives 12 XP to the skills and 12 to the
            // spell.
            addMagicXP(player, profile, (int) manaCost);
            addSpellXP(player, profile, spellId, (int) manaCost);
            plugin.getProfileService().save(profile);
        }
    }

    private boolean executeSpellEffects(Player player, PlayerProfile profile, Spell spell) {
        boolean success = false;
        // Potion effects count as success by themselves. A spell that has potions still charges
        // mana even if its type-specific action below fails.
        if (spell.getPotionEffects() != null) {
            for (Map.Entry<PotionEffectType, Spell.EffectData> entry : spell.getPotionEffects().entrySet()) {
                player.addPotionEffect(new PotionEffect(entry.getKey(), entry.getValue().getDuration(), entry.getValue().getAmplifier()));
            }
            success = true;
        }

        switch (spell.getType()) {
            case PROJECTILE -> {
                try {
                    // The projectile type is loaded by class name from the spell data. A class
                    // that is not a Projectile is logged and skipped without success.
                    Class<?> loadedClass = Class.forName(spell.getProjectileClass());
                    if (!Projectile.class.isAssignableFrom(loadedClass)) {
                        plugin.getLogger().warning("Invalid projectile class for spell: " + spell.getProjectileClass());
                        break;
                    }

                    Class<? extends Projectile> projClazz = loadedClass.asSubclass(Projectile.class);
                    Vector dir = player.getEyeLocation().getDirection().normalize();
                    // Spawn ahead of the caster so the projectile does not start inside their hitbox.
                    Location spawn = player.getEyeLocation().add(dir.clone().multiply(2.25));
                    World world = spawn.getWorld();
                    if (world == null) {
                        break;
                    }
                    // The spawn point can be in a different chunk from the caster, so it is loaded
                    // first.
                    if (!spawn.getChunk().isLoaded())
                        spawn.getChunk().load();
                    Projectile projectile = world.spawn(spawn, projClazz);
                    projectile.setShooter(player);
                    // Fireballs fly slower than other projectiles.
                    projectile.setVelocity(dir.clone().multiply(projectile instanceof Fireball ? 0.55 : 1.35));
                    // This byte tag marks the projectile as a spell projectile for the self-damage
                    // guard.
                    projectile.getPersistentDataContainer().set(spellProjectileKey(), PersistentDataType.BYTE, (byte) 1);
                    if (projectile instanceof Fireball fb) {
                        // The fireball does not start fires, and its explosion yield is set to
                        // 1.2.
                        fb.setIsIncendiary(false);
                        fb.setYield(1.2f);
                    }
                    success = true;
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Projectile spell failed: " + spell.getProjectileClass(), e);
                }
            }
            case HEAL -> {
                double heal = spell.getHealAmount();
                // A heal amount of 0 means the 4.0 default. With spell power 10 and the default
                // 0.16 per level, the heal becomes 4.0 + 1.6 = 5.6.
                if (heal == 0) heal = 4.0;
                double sp = plugin.getDataManager().getClampedSkillLevel(profile, "SPELL_POWER");
                // Spell power adds bonus healing per level.
                heal += sp * plugin.getConfig().getDouble("combat.skills.spell_power_heal_per_level", 0.16);
                // Healing is capped at the player's max health attribute.
                player.setHealth(Math.min(player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(), player.getHealth() + heal));
                success = true;
            }
            case VELOCITY -> {
                // The look direction is scaled by the multiplier, then its vertical part is
                // replaced by the spell's Y boost.
                player.setVelocity(player.getLocation().getDirection().multiply(spell.getMultiplier()).setY(spell.getyBoost()));
                success = true;
            }
            case LIGHTNING -> {
                // Only blocks within 50 blocks count. Looking at open sky gives no target and no
                // success.
                Block target = player.getTargetBlockExact(50);
                if (target != null) {
                    player.getWorld().strikeLightning(target.getLocation());
                    success = true;
                }
            }
            case EARTHQUAKE -> {
                // Searches a box reaching the radius horizontally and 2 blocks vertically. The
                // caster is excluded, damage is credited to the caster, and each target is knocked
                // straight up.
                player.getNearbyEntities(spell.getRadius(), 2, spell.getRadius()).forEach(e -> {
                    if (e instanceof LivingEntity le && le != player) {
                        le.damage(spell.getDamage(), player);
                        le.setVelocity(new Vector(0, 0.5, 0));
                    }
                });
                success = true;
            }
            case TELEPORT -> {
                // Moves along the full look direction, so looking up or down also changes height.
                player.teleport(player.getLocation().add(player.getLocation().getDirection().multiply(spell.getDistance())));
                success = true;
            }
            case TIME_SET -> {
                // Sets the time of the caster's whole world, not just for the caster.
                player.getWorld().setTime(spell.getTime());
                success = true;
            }
            case FROST_NOVA -> {
                player.getNearbyEntities(spell.getRadius(), 2, spell.getRadius()).forEach(e -> {
                    if (e instanceof LivingEntity le && le != player) {
                        // 200 ticks is 10 seconds, and amplifier 5 is Slowness VI.
                        le.addPotionEffect(new PotionEffect(PrommoCompat.SLOWNESS, 200, 5));
                    }
                });
                success = true;
            }
            case LIGHTNING_SELF -> {
                player.getWorld().strikeLightning(player.getLocation());
                success = true;
            }
            case MANA_RESTORE -> {
                double maxMana = plugin.getCombatManager().computeMaxMana(profile);
                // Mana is capped at the combat manager's maximum. With 20 mana, a max of 100, a
                // restore of 50 and a cost of 10, mana goes to 70 here and then to 60.
                profile.setMana(Math.min(profile.getMana() + spell.getAmount(), maxMana));
                success = true;
            }
            case BLOOD_PACT -> {
                // Damages the caster by the spell's damage value.
                player.damage(spell.getDamage());
                success = true;
            }
            case AOE_POISON -> {
                // Uses a vertical reach of 1 block, smaller than the earthquake and frost nova
                // searches. The poison lasts 200 ticks at amplifier 2.
                player.getNearbyEntities(spell.getRadius(), 1, spell.getRadius()).forEach(e -> {
                    if (e instanceof LivingEntity le && le != player) {
                        le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 2));
                    }
                });
                success = true;
            }
            case BUFF, GENERIC -> success = true;
        }

        if (success) {
            // substring(11) drops the 11-character magic_book_ prefix, so magic_book_fire uses
            // msg_spell_fire. Other ids are lower-cased, so Fireball uses msg_spell_fireball.
            String msgKey = spell.getId().startsWith("magic_book_") ? "msg_spell_" + spell.getId().substring(11) : "msg_spell_" + spell.getId().toLowerCase();
            String localizedMsg = plugin.getLocaleManager().get(player, msgKey);
            
            // A missing locale key comes back unchanged, so only send real translations.
            if (!localizedMsg.equals(msgKey)) {
                player.sendMessage(localizedMsg);
            } else if (spell.getId().startsWith("magic_book_")) {
                String altKey = "msg_spell_" + spell.getId().replace("magic_book_", "");
                String altMsg = plugin.getLocaleManager().get(player, altKey);
                if (!altMsg.equals(altKey)) player.sendMessage(altMsg);
            }
        }
        return success;
    }

    private void addSpellXP(Player player, PlayerProfile profile, String spellId, int amount) {
        int currentXP = profile.getSpellXP(spellId);
        int newXP = currentXP + amount;
        int currentLevel = profile.getSpellLevel(spellId);
        int nextXP = currentLevel * 100;

        // At most one level is gained per call, with the excess carried over. At level 2 with 180
        // XP, gaining 40 gives 220, which reaches 200, so the spell goes to level 3 with 20 XP. At
        // level 0 the threshold is 0, so any gain levels up.
        if (newXP >= nextXP) {
            profile.setSpellLevel(spellId, currentLevel + 1);
            profile.setSpellXP(spellId, newXP - nextXP);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_spell_level_up")
                    .replace("%spell%", getSpellName(player, spellId))
                    .replace("%level%", String.valueOf(currentLevel + 1)));
        } else {
            profile.setSpellXP(spellId, newXP);
        }
    }

    private String getSpellName(Player player, String spellId) {
        ItemStack item = plugin.getCustomItemManager().getItem(spellId);
        // Falls back to the raw spell id when the item has no display name.
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return spellId;
        return TextUtil.legacyDisplayName(item.getItemMeta());
    }

    private void addMagicXP(Player player, PlayerProfile profile, int amount) {
        String[] skills = {"INTELLIGENCE", "MANA_REGEN", "SPELL_POWER"};
        // The same amount goes to each of the three magic skills and to the player's general
        // level.
        for (String s : skills) plugin.getSkillManager().addExperience(player, profile, s, amount);
        plugin.getLevelManager().addXP(player, amount);
    }
}
