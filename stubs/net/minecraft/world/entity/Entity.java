// Stand-in for Minecraft 1.20.1's Entity (net.minecraft.world.entity): id, UUID, level, position, motion, rotation,
// bounding box, flags, tags, custom name, persistent data, removal, a simple movement tick and NBT save and load.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }

    private static int nextId = 1;

    /**
     * A plain static counter; Minecraft hands out entity ids from an atomic counter.
     */
    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private float yRot;
    private float xRot;
    public double f_19790_;
    public double f_19792_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19864_;
    public boolean f_19794_;
    public int f_19797_;
    public float f_19789_;
    protected boolean onGround;
    private boolean noGravity;
    private boolean silent;
    protected boolean invulnerable;
    private boolean invisible;
    private boolean glowing;
    private Component customName;
    private boolean customNameVisible;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.bb = makeBox(0.0, 0.0, 0.0);
        this.m_8097_();
        this.gatherCapabilities();
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    // Moves this entity to another level's entity list (no events): used for teleports between dimensions.
    public void changeLevel(Level target) {
        if (target == level) {
            return;
        }
        level.removeEntityQuietly(this);
        level = target;
        target.addEntityQuietly(this);
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public RandomSource m_217043_() {
        return level.f_46441_;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    // Spawn packets are not modelled: the one-process client reads the server level's entities.
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public boolean m_6783_(double distanceSqr) {
        // Uses the type's width and height, not the current box, and leaves out Minecraft's
        // view-scale factor and its fallback for a NaN size.
        double range = (m_20205_() * 2 + m_20206_()) / 3.0 * 64.0;
        return distanceSqr < range * range;
    }

    // Position, box, eyes.

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBox(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19790_ = f_19854_ = x;
        f_19855_ = y;
        f_19792_ = f_19856_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = this.yRot;
        f_19860_ = this.xRot;
    }

    public void m_6021_(double x, double y, double z) {
        // Moves on any level; Minecraft's base version only acts on a server level and then also
        // moves the passengers.
        m_7678_(x, y, z, yRot, xRot);
    }

    private AABB makeBox(double x, double y, double z) {
        double half = type.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB box) {
        bb = box;
    }

    public float m_20205_() {
        return type.width();
    }

    public float m_20206_() {
        return type.height();
    }

    /**
     * Always 85% of the type's height, ignoring pose; Minecraft caches an eye height computed from
     * the pose's dimensions.
     */
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public Vec3 m_146892_() {
        return position.m_82520_(0.0, m_20192_(), 0.0);
    }

    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x;
        double dy = m_20186_() - y;
        double dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    // Motion and rotation.

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    /**
     * This setter and the next store non-finite angles as given; Minecraft's log them and keep the
     * old value.
     */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    // Flags, pose, tags, name.

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    // Entities other than players are told nothing.
    public void m_213846_(Component message) {
    }

    public boolean m_6144_() {
        return false;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        // No cap here; Minecraft refuses to add a tag once the entity already has 1024.
        return tags.add(tag);
    }

    public Component m_7770_() {
        return customName;
    }

    public void m_6593_(Component name) {
        customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        customNameVisible = visible;
    }

    public Component m_5446_() {
        return customName != null ? customName : type.description();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // Removal and life.

    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        level.removeEntityQuietly(this);
        invalidateCaps();
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_6087_() {
        return false;
    }

    public float m_6143_() {
        return 0.0F;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemEntity m_19983_(ItemStack stack) {
        // The drop always goes into the level; Forge's version adds it to the entity's
        // drop-capture list instead while one is active.
        if (stack.m_41619_() || level.m_5776_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        item.setPickUpDelay(10);
        level.m_7967_(item);
        return item;
    }

    // One game tick: remember the old position, then move by the motion. Entities without noPhysics stop at
    // blocks with a collision shape (treated as full cubes); gravity and drag apply unless noGravity.
    public void m_8119_() {
        // Minecraft's base Entity tick leaves movement to subclasses; here every entity not
        // overriding moveByMotion is moved by its motion.
        f_19797_++;
        f_19790_ = f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19792_ = f_19856_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        moveByMotion();
    }

    protected void moveByMotion() {
        Vec3 motion = deltaMovement;
        if (!noGravity) {
            motion = motion.m_82520_(0.0, -0.04, 0.0);
        }
        double dx = motion.f_82479_, dy = motion.f_82480_, dz = motion.f_82481_;
        if (dx == 0 && dy == 0 && dz == 0) {
            deltaMovement = motion;
            return;
        }
        if (!f_19794_) {
            dy = clip(1, dy);
            onGround = motion.f_82480_ < 0 && dy != motion.f_82480_;
            dx = clip(0, dx);
            dz = clip(2, dz);
        }
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        double drag = noGravity ? 0.91 : 0.98;
        deltaMovement = new Vec3(dx == motion.f_82479_ ? dx * drag : 0.0, dy == motion.f_82480_ ? dy * 0.98 : 0.0,
                dz == motion.f_82481_ ? dz * drag : 0.0);
        if (dy != motion.f_82480_ && motion.f_82480_ < 0) {
            f_19789_ = 0.0F;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
    }

    // How far the box may move along one axis (0 x, 1 y, 2 z) before touching a colliding block.
    private double clip(int axis, double d) {
        if (d == 0) {
            return 0;
        }
        AABB moved = new AABB(bb.f_82288_ + (axis == 0 ? d : 0), bb.f_82289_ + (axis == 1 ? d : 0), bb.f_82290_ + (axis == 2 ? d : 0),
                bb.f_82291_ + (axis == 0 ? d : 0), bb.f_82292_ + (axis == 1 ? d : 0), bb.f_82293_ + (axis == 2 ? d : 0));
        double allowed = d;
        double eps = 1.0E-7;
        for (int x = (int) Math.floor(moved.f_82288_ + eps); x <= (int) Math.floor(moved.f_82291_ - eps); x++) {
            for (int y = (int) Math.floor(moved.f_82289_ + eps); y <= (int) Math.floor(moved.f_82292_ - eps); y++) {
                for (int z = (int) Math.floor(moved.f_82290_ + eps); z <= (int) Math.floor(moved.f_82293_ - eps); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) {
                        continue;
                    }
                    int cell = axis == 0 ? x : axis == 1 ? y : z;
                    double min = axis == 0 ? bb.f_82288_ : axis == 1 ? bb.f_82289_ : bb.f_82290_;
                    double max = axis == 0 ? bb.f_82291_ : axis == 1 ? bb.f_82292_ : bb.f_82293_;
                    if (d > 0 && cell >= max - eps) {
                        allowed = Math.min(allowed, cell - max);
                    } else if (d < 0 && cell + 1 <= min + eps) {
                        allowed = Math.max(allowed, cell + 1 - min);
                    }
                }
            }
        }
        return allowed;
    }

    // NBT: vanilla's load keys that the project's data can carry, then the subclass's own data.
    public void m_20258_(CompoundTag tag) {
        // Unlike Minecraft, Motion, Tags, OnGround and CustomNameVisible are not read back, and
        // positions are neither clamped nor rejected when not finite.
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128441_("Pos")) {
            ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE), rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
            m_7678_(((NumericTag) pos.get(0)).asDouble(), ((NumericTag) pos.get(1)).asDouble(), ((NumericTag) pos.get(2)).asDouble(),
                    ((NumericTag) rotation.get(0)).asFloat(), ((NumericTag) rotation.get(1)).asFloat());
        }
        if (tag.m_128441_("CustomName")) {
            customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        }
        if (tag.m_128441_("NoGravity")) {
            noGravity = tag.m_128471_("NoGravity");
        }
        if (tag.m_128441_("Silent")) {
            silent = tag.m_128471_("Silent");
        }
        if (tag.m_128441_("Invulnerable")) {
            invulnerable = tag.m_128471_("Invulnerable");
        }
        if (tag.m_128441_("Glowing")) {
            glowing = tag.m_128471_("Glowing");
        }
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        if (tag.m_128441_("ForgeCaps")) {
            deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
        m_7378_(tag);
    }

    // needs: vanilla's save (UUID, Pos, Rotation, Forge's data and capabilities, the subclass's own data), read back by
    // m_20258_, and the Dimension that a player's saved data names.
    public CompoundTag savedData() {
        // Unlike Minecraft's saveWithoutId, CustomName, Motion, Tags and the NoGravity, Silent,
        // Invulnerable and Glowing flags are not written, though m_20258_ reads several of them.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        ListTag pos = new ListTag(), rotation = new ListTag();
        pos.addAll(List.of(DoubleTag.of(m_20185_()), DoubleTag.of(m_20186_()), DoubleTag.of(m_20189_())));
        rotation.addAll(List.of(FloatTag.m_128566_(yRot), FloatTag.m_128566_(xRot)));
        tag.m_128365_("Pos", pos);
        tag.m_128365_("Rotation", rotation);
        tag.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        tag.m_128365_("ForgeData", getPersistentData().m_6426_());
        tag.m_128365_("ForgeCaps", serializeCaps());
        m_7380_(tag);
        return tag;
    }

    @Override
    public String toString() {
        // Shorter than Minecraft's toString, which also names the level, and formatted with the
        // default locale rather than a fixed one.
        return getClass().getSimpleName() + "[" + m_5446_().getString() + " #" + id + " at "
                + String.format("%.2f, %.2f, %.2f", m_20185_(), m_20186_(), m_20189_()) + "]";
    }
}
