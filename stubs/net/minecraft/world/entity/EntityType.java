// Stand-in for Minecraft 1.20.1's EntityType (net.minecraft.world.entity): factory, category, size, Builder, and
// the vanilla types the project names (registered under their vanilla ids).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<? extends Mob> f_20517_ = vanilla("rabbit", MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<? extends Mob> f_20555_ = vanilla("chicken", MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<? extends Mob> f_217012_ = vanilla("frog", MobCategory.CREATURE, 0.5F, 0.5F);
    public static final EntityType<? extends Mob> f_217014_ = vanilla("allay", MobCategory.CREATURE, 0.35F, 0.6F);
    public static final EntityType<? extends Mob> f_20529_ = vanilla("armor_stand", MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<? extends Mob> f_20452_ = vanilla("fox", MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<? extends Mob> f_20520_ = vanilla("sheep", MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<? extends Mob> f_20557_ = vanilla("cow", MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<? extends Mob> f_20510_ = vanilla("pig", MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<? extends Mob> f_20499_ = vanilla("wolf", MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<? extends Mob> f_20492_ = vanilla("villager", MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<? extends Mob> f_20501_ = vanilla("zombie", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<? extends Mob> f_20524_ = vanilla("skeleton", MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<? extends Mob> f_20479_ = vanilla("spider", MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Display.ItemDisplay> f_268643_ =
            register("item_display", new EntityType<>(Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F));
    // Types the stand-ins need for entities the project creates with a plain constructor.
    public static final EntityType<ItemEntity> ITEM =
            register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK =
            register("falling_block", new EntityType<>(FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F));
    // Players are made by their own constructors, never by the factory.
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            register("player", new EntityType<>((type, level) -> null, MobCategory.MISC, 0.6F, 1.8F));

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    // Vanilla mobs the project only spawns as visuals: a plain mob of the type's size.
    private static EntityType<? extends Mob> vanilla(String id, MobCategory category, float width, float height) {
        // Each of these types creates a bare PlainMob, a PathfinderMob with no behaviour of its
        // own. In Minecraft the factory builds the real class, such as Rabbit, or ArmorStand,
        // which is a LivingEntity and not a Mob.
        return register(id, new EntityType<PlainMob>(PlainMob::new, category, width, height));
    }

    private static class PlainMob extends PathfinderMob {
        PlainMob(EntityType<? extends PlainMob> type, Level level) {
            super(type, level);
        }
    }

    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tag.contains(ForgeRegistries.ENTITY_TYPES.getKey(this));
    }

    public MobCategory category() {
        return category;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public Component description() {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id == null ? Component.m_237113_("entity") : Component.m_237115_("entity." + id.m_135827_() + "." + id.m_135815_());
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int trackingRange = 5;
        private int updateInterval = 3;
        private boolean noSummon;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.trackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> m_20716_() {
            this.noSummon = true;
            return this;
        }

        /**
         * The built type keeps only the factory, category and size, and this stub leaves the id
         * argument unused. Minecraft's built type also keeps the tracking range, update interval
         * and summon flag set above.
         */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height);
        }
    }
}
