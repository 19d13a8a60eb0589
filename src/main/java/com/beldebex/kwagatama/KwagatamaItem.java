/*
 * An item tied to one kwami type that binds itself to a player's kwami on first use against that
 * kwami, then opens a kwagatama menu for its owner. Binding and checks go through KwagatamaLink's
 * stack tag: an unstamped item is stamped with the player and a generation issued by the player's
 * KwamiBond. A stamped item works only for its owner and only while its generation still matches
 * the owner's bond; otherwise it is crumbled. A periodic server check applies the same staleness
 * test whoever is carrying it.
 */
package com.beldebex.kwagatama;

import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.client.KwagatamaGeoRenderer;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class KwagatamaItem extends Item implements KwagatamaGeoAnimatable {
    /**
     * The check runs when the holder's f_19797_ is a multiple of this, so with 20 it fires at
     * counter values 0, 20, 40 and so on.
     */
    private static final int STALE_CHECK_INTERVAL_TICKS = 20;

    /**
     * Always compared after KwamiBond.normalizeKwamiType, so raw ids that normalize alike count as
     * the same kwami.
     */
    private final ResourceLocation kwamiType;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KwagatamaItem(Properties properties, ResourceLocation kwamiType) {
        super(properties);
        this.kwamiType = kwamiType;
    }

    public ResourceLocation kwamiType() {
        return kwamiType;
    }

    @Override
    public String kwagatamaTexturePath() {
        return kwamiType.m_135815_() + "_kwagatama";
    }

    /**
     * No animation controllers are registered; the cache only satisfies GeckoLib.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private KwagatamaGeoRenderer<KwagatamaItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on the first request and reused by this extension instance afterwards.
                if (renderer == null) renderer = new KwagatamaGeoRenderer<>();
                return renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        // The owner record is read with the normalized type; the bound line falls back to
        // stack.m_41786_() as a string when the stamp holds no usable kwami name.
        Optional<KwamiBondOwnership.Owner> owner = KwagatamaLink.owner(stack, normalizedType);
        if (owner.isPresent()) {
            tooltip.add(Component.m_237110_(
                    "tooltip.kwami_plus.kwagatama.bound",
                    KwagatamaLink.kwamiName(stack).orElseGet(() -> stack.m_41786_().getString()),
                    owner.get().ownerName()).m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.kwami_plus.kwagatama.unbound")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The conditions short-circuit in order; the m_20194_ null test must come before the owner
        // lookup below, which dereferences it.
        if (!level.m_5776_()
                && entity instanceof ServerPlayer holder
                && holder.f_19797_ % STALE_CHECK_INTERVAL_TICKS == 0
                && holder.m_20194_() != null
                && KwagatamaLink.isStamped(stack)) {
            ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
            // The owner is found by the stored ownerId through the holder's m_20194_, so the
            // holder need not be the owner. A stack whose owner cannot be found this way is left
            // alone until a later check.
            ServerPlayer owner = KwagatamaLink.owner(stack, normalizedType)
                    .map(found -> holder.m_20194_().m_6846_().m_11259_(found.ownerId()))
                    .orElse(null);
            if (owner == null) return;
            owner.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
                // The generation is checked against the owner's bond, but the crumble message goes
                // to the holder.
                if (!KwagatamaLink.isCurrent(stack, bond, normalizedType)) {
                    crumble(stack, holder, bond, normalizedType);
                }
            });
        }
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!BeldeBexTags.isSupportedKwami(target.m_6095_())) return InteractionResult.PASS;
        // Unsupported targets PASS so other interactions can run; the side where m_5776_ is true
        // stops here with SUCCESS and the rest runs only for a ServerPlayer.
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (AncientKwamiControlEvents.isControllingAny(serverPlayer)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.controlling"));
            return InteractionResult.CONSUME;
        }
        if (KwamiRealmEvents.isRealmDisplay(target)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.realm_echo"));
            return InteractionResult.CONSUME;
        }

        ResourceLocation targetType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A missing registry key is treated like a mismatched kwami, so both give the wrong_kwami
        // message.
        if (targetType == null
                || !KwamiBond.normalizeKwamiType(targetType).equals(KwamiBond.normalizeKwamiType(kwamiType))) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.wrong_kwami"));
            return InteractionResult.CONSUME;
        }

        ItemStack held = serverPlayer.m_21120_(hand);
        // The stack is fetched again from the hand and must still be this item before any binding
        // writes to it.
        if (held.m_41720_() != this) return InteractionResult.CONSUME;

        // Binding happens only here, by using an unstamped item on the matching kwami; with no
        // KwamiBond capability nothing is bound.
        if (!KwagatamaLink.isStamped(held)) {
            // An unstamped kwagatama cannot be bound to a kwami owned by someone else.
            if (MiracleBoxKwamiEvents.belongsToAnotherPlayer(target, serverPlayer)) {
                player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.stolen"));
                return InteractionResult.CONSUME;
            }
            ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
            KwamiBond bond = serverPlayer.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .orElse(null);
            if (bond == null || !KwagatamaLink.bindIfUnstamped(held, serverPlayer, bond, normalizedType)) {
                return InteractionResult.CONSUME;
            }
            player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.bound", target.m_5446_()));
        }
        // A freshly bound stack still goes through the same ownership and generation checks as an
        // already stamped one.
        if (!answersTo(held, serverPlayer)) return InteractionResult.CONSUME;

        // Here true is passed as the trailing argument, while use from the hand below calls the
        // overload without it.
        KwamiBondNetwork.openKwagatamaMenu(serverPlayer, kwamiType, held.m_41786_().getString(), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            if (AncientKwamiControlEvents.isControllingAny(serverPlayer)) {
                player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.controlling"));
            } else if (answersTo(stack, serverPlayer)) {
                KwamiBondNetwork.openKwagatamaMenu(serverPlayer, kwamiType, stack.m_41786_().getString());
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /**
     * Returns true only for a stamped stack owned by this player whose generation is current. A
     * missing bond fails silently, an unstamped or foreign stack fails with a message, and a stale
     * stack is crumbled as a side effect.
     */
    private boolean answersTo(ItemStack stack, ServerPlayer player) {
        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        KwamiBond bond = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .orElse(null);
        if (bond == null) return false;
        if (!KwagatamaLink.isStamped(stack)) {
            player.m_213846_(Component.m_237110_(
                    "message.kwami_plus.kwagatama.unbound", bond.getBondName(normalizedType)));
            return false;
        }
        if (!KwagatamaLink.belongsTo(stack, player, normalizedType)) {
            String ownerName = KwagatamaLink.owner(stack, normalizedType)
                    .map(KwamiBondOwnership.Owner::ownerName)
                    .orElse("another player");
            player.m_213846_(Component.m_237110_(
                    "message.kwami_plus.kwagatama.not_yours", stack.m_41786_(), ownerName));
            return false;
        }
        if (!KwagatamaLink.isCurrent(stack, bond, normalizedType)) {
            crumble(stack, player, bond, normalizedType);
            return false;
        }
        return true;
    }

    private static void crumble(ItemStack stack, ServerPlayer holder, KwamiBond bond, ResourceLocation normalizedType) {
        // The kwami name is read from the stamp before the stack is crumbled, falling back to the
        // given bond's name for the type.
        String kwamiName = KwagatamaLink.kwamiName(stack).orElseGet(() -> bond.getBondName(normalizedType));
        KwagatamaLink.crumble(stack);
        holder.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.crumbled", kwamiName));
    }
}
