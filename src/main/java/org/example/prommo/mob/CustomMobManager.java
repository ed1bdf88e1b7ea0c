/*
 * Does two jobs that share one Random. As a listener, it respawns a dead animal's type elsewhere
 * in the same world five seconds later, but only when world regrowth or its animal respawn is
 * switched off in config. It also spawns dungeon mobs: a weighted roll picks one of four named,
 * re-equipped mob types at the given location. A difficulty above 1.0 then scales that mob's
 * health, damage and name.
 */
package org.example.prommo.mob;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.TextUtil;

public class CustomMobManager extends AbstractPrommoManager implements Listener {

    private final Random random = new Random();

    public CustomMobManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Tiere werden hier nur respawnt, wenn World-Regrowth oder dessen Tier-Respawn deaktiviert ist.
        if (plugin.getConfig().getBoolean("world-regrowth.enabled", true) && 
            plugin.getConfig().getBoolean("world-regrowth.animal-respawn.enabled", true)) {
            return;
        }

        // Only Animals are handled. The type and world are captured now, and the new animal
        // appears at a random spot, not where this one died.
        Entity entity = event.getEntity();
        if (entity instanceof Animals animal) {
            EntityType type = animal.getType();
            respawnAnimalLater(type, animal.getWorld());
        }
    }

    private void respawnAnimalLater(EntityType type, World world) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Only spawn if a suitable location was found.
            Location loc = findRandomSafeLocation(world);
            // The location is searched when the task runs, not when it is scheduled. After ten
            // misses nothing spawns and the death is not retried.
            if (loc != null) {
                world.spawnEntity(loc, type);
            }
        }, 100L); // 5 seconds delay
    }

    private Location findRandomSafeLocation(World world) {
        // Random location within 2000 blocks of the origin, up to 10 attempts
        int range = 2000;
        for (int i = 0; i < 10; i++) {
            // nextInt(4000) gives 0 to 3999, so x and z fall between -2000 and 1999.
            int x = random.nextInt(range * 2) - range;
            int z = random.nextInt(range * 2) - range;
            // The feet stand one above the highest block, which must be grass or dirt.
            int y = world.getHighestBlockYAt(x, z) + 1;
            
            Block block = world.getBlockAt(x, y, z);
            Block below = world.getBlockAt(x, y - 1, z);
            
            // Accepts a grass or dirt block that has air above it, or any material whose name
            // contains GRASS.
            if ((below.getType() == Material.GRASS_BLOCK || below.getType() == Material.DIRT) && 
                (block.getType() == Material.AIR || block.getType().name().contains("GRASS"))) {
                // Adding 0.5 centres the spawn on the block.
                return new Location(world, x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    public void spawnDungeonMob(Location loc) {
        spawnDungeonMob(loc, 1.0);
    }

    public void spawnDungeonMob(Location loc, double diff) {
        // r runs from 0 to 99, giving a 30% Shadow Knight (0-29), 30% Cursed Archer (30-59), 25%
        // Deepslate Creeper (60-84) and 15% Void Wraith (85-99).
        int r = random.nextInt(100);
        LivingEntity mob;
        if (r < 30) {
            mob = spawnShadowKnight(loc);
        } else if (r < 60) {
            mob = spawnCursedArcher(loc);
        } else if (r < 85) {
            mob = spawnDeepslateCreeper(loc);
        } else {
            mob = spawnVoidWraith(loc);
        }

        // A difficulty of 1.0 or less, including the one-argument overload's default, leaves the
        // mob unscaled.
        if (diff > 1.0 && mob != null) {
            applyDifficultyScaling(mob, diff);
        }
    }

    private void applyDifficultyScaling(LivingEntity mob, double diff) {
        // Health is scaled from the base value set at spawn and then filled to the new maximum;
        // for example, a Shadow Knight at 1.5 goes from 40 to 60 HP.
        double hp = mob.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getBaseValue() * diff;
        mob.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).setBaseValue(hp);
        mob.setHealth(hp);

        if (mob.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE) != null) {
            double dmg = mob.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE).getBaseValue() * diff;
            mob.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(dmg);
        }

        String ln = TextUtil.legacyEntityName(mob);
        String oldName = (ln != null && !ln.isEmpty()) ? ln : mob.getName();
        // The level label is (diff - 1.0) * 50 cut to an int, so 1.5 shows Lvl 25 and 2.0 shows
        // Lvl 50. The existing name stays in front of it.
        TextUtil.applyEntityName(mob, oldName + " [Lvl " + (int)((diff - 1.0) * 50) + "]");
    }

    private LivingEntity spawnShadowKnight(Location loc) {
        Zombie zombie = (Zombie) loc.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
        TextUtil.applyEntityName(zombie, "§8Shadow Knight");
        zombie.setCustomNameVisible(true);
        // Max health is set before current health because Bukkit rejects a health value above the
        // maximum.
        zombie.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).setBaseValue(40.0);
        zombie.setHealth(40.0);
        zombie.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.25);
        
        zombie.getEquipment().setHelmet(new ItemStack(Material.NETHERITE_HELMET));
        zombie.getEquipment().setChestplate(new ItemStack(Material.NETHERITE_CHESTPLATE));
        zombie.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        return zombie;
    }

    private LivingEntity spawnCursedArcher(Location loc) {
        Skeleton skeleton = (Skeleton) loc.getWorld().spawnEntity(loc, EntityType.SKELETON);
        TextUtil.applyEntityName(skeleton, "§4Cursed Archer");
        skeleton.setCustomNameVisible(true);
        skeleton.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).setBaseValue(30.0);
        skeleton.setHealth(30.0);
        skeleton.getEquipment().setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
        ItemStack bow = new ItemStack(Material.BOW);
        skeleton.getEquipment().setItemInMainHand(bow);
        return skeleton;
    }

    private LivingEntity spawnDeepslateCreeper(Location loc) {
        Creeper creeper = (Creeper) loc.getWorld().spawnEntity(loc, EntityType.CREEPER);
        TextUtil.applyEntityName(creeper, "§8Deepslate Creeper");
        creeper.setCustomNameVisible(true);
        // A fuse of 20 ticks is one second at the normal 20 ticks per second.
        creeper.setExplosionRadius(5);
        creeper.setMaxFuseTicks(20);
        return creeper;
    }

    private LivingEntity spawnVoidWraith(Location loc) {
        WitherSkeleton skeleton = (WitherSkeleton) loc.getWorld().spawnEntity(loc, EntityType.WITHER_SKELETON);
        TextUtil.applyEntityName(skeleton, "§5Void Wraith");
        skeleton.setCustomNameVisible(true);
        skeleton.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).setBaseValue(50.0);
        skeleton.setHealth(50.0);
        skeleton.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(8.0);
        return skeleton;
    }
}
