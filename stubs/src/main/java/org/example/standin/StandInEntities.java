// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Makes entities of a type and puts them into a world, and holds the kinds of entity: each kind
 * implements exactly the interfaces of its type.
 */
public final class StandInEntities {

    /** What a mob drops on death: one of each. */
    private static final Map<EntityType, List<Material>> DROPS = Map.of(
            EntityType.ZOMBIE, List.of(Material.ROTTEN_FLESH),
            EntityType.HUSK, List.of(Material.ROTTEN_FLESH),
            EntityType.SKELETON, List.of(Material.BONE, Material.ARROW),
            EntityType.WITHER_SKELETON, List.of(Material.BONE, Material.COAL),
            EntityType.CREEPER, List.of(Material.GUNPOWDER),
            EntityType.SPIDER, List.of(Material.STRING),
            EntityType.CAVE_SPIDER, List.of(Material.STRING));

    /** The type spawned for an entity interface in {@code World.spawn(location, Class)}. */
    private static final Map<Class<? extends Entity>, EntityType> TYPES_BY_KIND = Map.ofEntries(
            Map.entry(Zombie.class, EntityType.ZOMBIE),
            Map.entry(Skeleton.class, EntityType.SKELETON),
            Map.entry(WitherSkeleton.class, EntityType.WITHER_SKELETON),
            Map.entry(Creeper.class, EntityType.CREEPER),
            Map.entry(Villager.class, EntityType.VILLAGER),
            Map.entry(AbstractHorse.class, EntityType.HORSE),
            Map.entry(Tameable.class, EntityType.WOLF),
            Map.entry(Item.class, EntityType.ITEM),
            Map.entry(LightningStrike.class, EntityType.LIGHTNING_BOLT),
            Map.entry(Projectile.class, EntityType.ARROW),
            Map.entry(Arrow.class, EntityType.ARROW),
            Map.entry(Fireball.class, EntityType.FIREBALL));

    private StandInEntities() {
    }

    /**
     * Makes an entity of the type at the location (one in the world) and adds it to the world; a
     * living one is announced with a CreatureSpawnEvent.
     *
     * @throws IllegalArgumentException for a player, which only joins
     */
    public static Entity spawn(StandInWorld world, Location location, EntityType type) {
        Entity entity = create(type, location);
        world.addEntity(entity);
        // Here the event comes after the entity is in the world and a cancel is ignored, unlike
        // Paper, where a cancelled spawn event keeps the creature out.
        announce(entity);
        return entity;
    }

    /**
     * Makes an entity of the kind the interface names (Zombie.class, Arrow.class, Fireball.class,
     * Item.class, LightningStrike.class …) and adds it to the world.
     *
     * @throws IllegalArgumentException when no entity type fits the class
     */
    public static <T extends Entity> T spawn(StandInWorld world, Location location, Class<T> kind) {
        // Only the exact interface is looked up, so Husk.class or Spider.class throw here, while
        // Paper spawns them.
        EntityType type = TYPES_BY_KIND.get(kind);
        if (type == null) {
            throw new IllegalArgumentException("Cannot spawn an entity of " + kind.getName());
        }
        return kind.cast(spawn(world, location, type));
    }

    /** As a server does for every creature that enters a world. */
    private static void announce(Entity entity) {
        if (entity instanceof LivingEntity living) {
            Bukkit.getPluginManager().callEvent(new CreatureSpawnEvent(living));
        }
    }

    /** The entity kind for a type; other living types are plain living entities. */
    private static Entity create(EntityType type, Location location) {
        UUID id = UUID.randomUUID();
        return switch (type) {
            case PLAYER -> throw new IllegalArgumentException("Players cannot be spawned");
            case ZOMBIE, HUSK -> new ZombieEntity(type, id, location);
            case SKELETON -> new SkeletonEntity(type, id, location);
            case WITHER_SKELETON -> new WitherSkeletonEntity(type, id, location);
            case CREEPER -> new CreeperEntity(type, id, location);
            case SPIDER, CAVE_SPIDER, WITHER, RAVAGER -> new MonsterEntity(type, id, location);
            case VILLAGER -> new VillagerEntity(type, id, location);
            case HORSE, DONKEY, LLAMA -> new HorseEntity(type, id, location);
            case WOLF, CAT, PARROT -> new TameableEntity(type, id, location);
            case RABBIT, FOX, BEE, PANDA, OCELOT, AXOLOTL -> new AnimalEntity(type, id, location);
            case SQUID -> new WaterMobEntity(type, id, location);
            case ITEM -> new ItemEntity(type, id, location);
            case LIGHTNING_BOLT -> new LightningEntity(type, id, location);
            case ARROW -> new ArrowEntity(type, id, location);
            case FIREBALL -> new FireballEntity(type, id, location);
            // Any other type, even one that is not alive, becomes a plain living entity here;
            // Paper gives each type its own kind.
            default -> new StandInLivingEntity(type, id, location, 0.25);
        };
    }

    /** A new list of what a mob of the type drops. */
    static List<ItemStack> deathDrops(EntityType type) {
        List<ItemStack> drops = new ArrayList<>();
        // Exactly one of each, with no chance or looting, unlike vanilla mob drops.
        for (Material material : DROPS.getOrDefault(type, List.of())) {
            drops.add(new ItemStack(material));
        }
        return drops;
    }

    /** A hostile mob: it has an attack damage; without AI a target changes nothing. */
    public static class MonsterEntity extends StandInLivingEntity implements Monster {

        public MonsterEntity(EntityType type, UUID id, Location location) {
            super(type, id, location, 0.25);
            addAttribute(Attribute.GENERIC_ATTACK_DAMAGE, 3);
        }

        @Override
        public void setTarget(LivingEntity newTarget) {
        }
    }

    public static class ZombieEntity extends MonsterEntity implements Zombie {
        public ZombieEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }
    }

    public static class SkeletonEntity extends MonsterEntity implements Skeleton {
        public SkeletonEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }
    }

    public static class WitherSkeletonEntity extends MonsterEntity implements WitherSkeleton {
        public WitherSkeletonEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }
    }

    /** A creeper; without AI it never explodes by itself, so its radius and fuse change nothing. */
    public static class CreeperEntity extends MonsterEntity implements Creeper {

        public CreeperEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }

        @Override
        public void setExplosionRadius(int radius) {
        }

        @Override
        public void setMaxFuseTicks(int ticks) {
        }
    }

    /** A villager with its 8-slot inventory. */
    public static class VillagerEntity extends StandInLivingEntity implements Villager {

        private final StandInInventory inventory = new StandInInventory(this, 8, "Villager", true);

        public VillagerEntity(EntityType type, UUID id, Location location) {
            super(type, id, location, 0.5);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public static class AnimalEntity extends StandInLivingEntity implements Animals {
        public AnimalEntity(EntityType type, UUID id, Location location) {
            super(type, id, location, 0.25);
        }
    }

    /** A mob that lives in water. */
    public static class WaterMobEntity extends StandInLivingEntity implements WaterMob {
        public WaterMobEntity(EntityType type, UUID id, Location location) {
            super(type, id, location, 0.25);
        }
    }

    /** An animal that can be tamed; setting an owner tames it, removing the owner untames it. */
    public static class TameableEntity extends AnimalEntity implements Tameable {

        private boolean tamed;
        private AnimalTamer owner;

        public TameableEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }

        @Override
        public void setTamed(boolean isTamed) {
            tamed = isTamed;
            if (!isTamed) {
                owner = null;
            }
        }

        @Override
        public void setOwner(AnimalTamer tamer) {
            owner = tamer;
            tamed = tamer != null;
        }

        public AnimalTamer getOwner() {
            return owner;
        }
    }

    /** A horse-like mount with its saddle inventory. */
    public static class HorseEntity extends TameableEntity implements AbstractHorse {

        private final StandInHorseInventory inventory = new StandInHorseInventory(this);

        public HorseEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }

        @Override
        public StandInHorseInventory getInventory() {
            return inventory;
        }
    }

    /** An item lying on the ground; it holds air until its stack is set. */
    public static class ItemEntity extends StandInEntity implements Item {

        private ItemStack stack = new ItemStack(Material.AIR);

        public ItemEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }

        /** The stack itself; changing it changes the item on the ground. */
        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        @Override
        public void setItemStack(ItemStack newStack) {
            stack = newStack.clone();
        }
    }

    public static class LightningEntity extends StandInEntity implements LightningStrike {
        public LightningEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }
    }

    /** Something shot: it remembers who shot it. */
    public static class ProjectileEntity extends StandInEntity implements Projectile {

        private ProjectileSource shooter;

        public ProjectileEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(ProjectileSource source) {
            shooter = source;
        }
    }

    public static class ArrowEntity extends ProjectileEntity implements Arrow {
        public ArrowEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }
    }

    /** A fireball; without physics it never hits anything, so its yield and fire change nothing. */
    public static class FireballEntity extends ProjectileEntity implements Fireball {

        public FireballEntity(EntityType type, UUID id, Location location) {
            super(type, id, location);
        }

        @Override
        public void setYield(float power) {
        }

        @Override
        public void setIsIncendiary(boolean incendiary) {
        }
    }
}
