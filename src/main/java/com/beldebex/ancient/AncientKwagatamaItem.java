/*
 * An item tied to one kwami type that does three things, each depending on what it is used on.
 * Used on one of the listed statue blocks of the same type, it sends memory messages on the server
 * and gives the matching kwagatama if the player holds none yet. Used on a supported kwami entity
 * of the same type that is not a sad variant, it passes the player, target and type to
 * AncientKwamiControlEvents.toggleControl. Used with no block or entity target while the player
 * controls any kwami, it stops that control. Rendering goes through a lazily built
 * KwagatamaGeoRenderer and a GeckoLib instance cache.
 */
package com.beldebex.ancient;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.client.KwagatamaGeoRenderer;
import com.beldebex.kwagatama.KwagatamaGeoAnimatable;
import com.beldebex.registry.BeldeBexTags;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AncientKwagatamaItem extends Item implements KwagatamaGeoAnimatable {

    /**
     * Normalized once in the constructor, so the statue match, the entity match and every derived
     * key or texture path use the normalized form.
     */
    private final ResourceLocation kwamiType;
    /**
     * Created at field initialization with this item as the animatable; getAnimatableInstanceCache
     * returns this same instance each time.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AncientKwagatamaItem(Properties properties, ResourceLocation kwamiType) {
        super(properties);
        this.kwamiType = KwamiBond.normalizeKwamiType(kwamiType);
    }

    @Override
    public String kwagatamaTexturePath() {
        // Only the path of the type is used, so a type with path plagg gives
        // ancient_plagg_kwagatama and the namespace is dropped.
        return "ancient_" + kwamiType.m_135815_() + "_kwagatama";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private KwagatamaGeoRenderer<AncientKwagatamaItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and then reused by this extensions
                // instance, so creating the item never constructs one.
                if (renderer == null) {
                    renderer = new KwagatamaGeoRenderer<>();
                }
                return renderer;
            }
        });
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Looks up the block at the clicked position; any block other than the listed statues maps
        // to null, and PASS leaves the click to other handlers.
        ResourceLocation statueKwamiType = statueKwamiType(context.m_43725_().m_8055_(context.m_8083_()).m_60734_());
        if (statueKwamiType == null) {
            return InteractionResult.PASS;
        }

        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        // Checked after the statue and player tests, so where m_5776_ is true a statue click
        // reports SUCCESS while a non-statue click still passes; messages and rewards happen only
        // on the other side.
        if (context.m_43725_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        // A statue of another kwami only sends a message; CONSUME ends handling with no reward and
        // no cooldown.
        if (!statueKwamiType.equals(kwamiType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.wrong_statue"));
            return InteractionResult.CONSUME;
        }

        Item rewardItem = kwagatamaFor(kwamiType);
        // Reached when the type's path has no case in kwagatamaFor; the click is consumed with no
        // message.
        if (rewardItem == null) {
            return InteractionResult.CONSUME;
        }

        // Applied only once a matching statue and reward item are known, and before the duplicate
        // check, so repeat clicks by a player who already owns the kwagatama still get it.
        player.m_36335_().m_41524_(this, 20);
        player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.statue_memory_intro"));
        player.m_213846_(Component.m_237115_(statueMemoryKey(kwamiType)));

        // The memory messages above are sent even here; only a second copy of the reward is
        // withheld.
        if (hasKwagatama(player, rewardItem)) {
            player.m_213846_(Component.m_237110_("message.kwami_plus.ancient.statue_duplicate", new ItemStack(rewardItem).m_41786_()));
            return InteractionResult.CONSUME;
        }

        ItemStack reward = new ItemStack(rewardItem);
        // When the inventory call reports false, the same stack is passed to m_36176_ instead of
        // being discarded.
        if (!player.m_150109_().m_36054_(reward)) {
            player.m_36176_(reward, false);
        }
        // The reward stack is emptied once it lands in the inventory, so name a fresh stack
        player.m_213846_(Component.m_237110_("message.kwami_plus.ancient.statue_reward", new ItemStack(rewardItem).m_41786_()));
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Entities outside the supported tag PASS so other interactions can run; this test comes
        // before the side check.
        if (!BeldeBexTags.isSupportedKwami(target.m_6095_())) {
            return InteractionResult.PASS;
        }
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Control toggling needs a ServerPlayer, so any other player object on this side passes.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        ResourceLocation targetType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A missing registry key counts as a mismatch. The target's type is normalized before
        // comparing, so any entity type that normalizes to this item's type matches.
        if (targetType == null || !KwamiBond.normalizeKwamiType(targetType).equals(kwamiType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.wrong_kwami"));
            return InteractionResult.CONSUME;
        }

        // The sad test reads the raw registry path, not the normalized one: sad_tikki or tikki_sad
        // is refused with a food hint, while tikki goes on to the toggle.
        if (isSadKwami(targetType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.needs_food"));
            return InteractionResult.CONSUME;
        }

        AncientKwamiControlEvents.toggleControl(serverPlayer, target, kwamiType);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerPlayer who controls some kwami has control stopped; in every other case the
        // unchanged stack is returned in the m_19098_ holder.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer
                && AncientKwamiControlEvents.isControllingAny(serverPlayer)) {
            AncientKwamiControlEvents.stopControl(serverPlayer);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    private static boolean isSadKwami(ResourceLocation entityType) {
        String path = entityType.m_135815_();
        return path.startsWith("sad_") || path.endsWith("_sad");
    }

    /**
     * Blocks are compared by identity with the registered statue instances. No statue here maps to
     * wexx, although kwagatamaFor has a case for it.
     */
    private static ResourceLocation statueKwamiType(Block block) {
        if (block == BeldeBex.TIKKI_STATUE.get()) {
            return kwami("tikki");
        }
        if (block == BeldeBex.PLAGG_STATUE.get()) {
            return kwami("plagg");
        }
        if (block == BeldeBex.NOOROO_STATUE.get()) {
            return kwami("nooroo");
        }
        if (block == BeldeBex.DUUSU_STATUE.get()) {
            return kwami("duusu");
        }
        if (block == BeldeBex.TRIXX_STATUE.get()) {
            return kwami("trixx");
        }
        if (block == BeldeBex.POLLEN_STATUE.get()) {
            return kwami("pollen");
        }
        if (block == BeldeBex.WAYZZ_STATUE.get()) {
            return kwami("wayzz");
        }
        if (block == BeldeBex.LUUNA_STATUE.get()) {
            return kwami("luuna");
        }
        if (block == BeldeBex.MEI_SHI_STATUE.get()) {
            return kwami("mei_shi");
        }
        if (block == BeldeBex.CROAAK_STATUE.get()) {
            return kwami("croaak");
        }
        if (block == BeldeBex.SASS_STATUE.get()) {
            return kwami("sass");
        }
        return null;
    }

    private static Item kwagatamaFor(ResourceLocation kwamiType) {
        // Only the path is matched, so the namespace of kwamiType is ignored; an unknown path
        // gives null, which the statue handler treats as no reward.
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> BeldeBex.TIKKI_KWAGATAMA.get();
            case "plagg" -> BeldeBex.PLAGG_KWAGATAMA.get();
            case "nooroo" -> BeldeBex.NOOROO_KWAGATAMA.get();
            case "duusu" -> BeldeBex.DUUSU_KWAGATAMA.get();
            case "trixx" -> BeldeBex.TRIXX_KWAGATAMA.get();
            case "pollen" -> BeldeBex.POLLEN_KWAGATAMA.get();
            case "wayzz" -> BeldeBex.WAYZZ_KWAGATAMA.get();
            case "luuna" -> BeldeBex.LUUNA_KWAGATAMA.get();
            case "mei_shi" -> BeldeBex.MEI_SHI_KWAGATAMA.get();
            case "croaak" -> BeldeBex.CROAAK_KWAGATAMA.get();
            case "sass" -> BeldeBex.SASS_KWAGATAMA.get();
            case "wexx" -> BeldeBex.WEXX_KWAGATAMA.get();
            default -> null;
        };
    }

    private static boolean hasKwagatama(Player player, Item rewardItem) {
        // Walks every slot index the inventory reports and stops at the first stack of rewardItem;
        // false comes only after every slot fails.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(rewardItem)) {
                return true;
            }
        }
        return false;
    }

    private static String statueMemoryKey(ResourceLocation kwamiType) {
        // For example, type tikki gives message.kwami_plus.ancient.statue_memory.tikki, so each
        // kwami needs its own translation key.
        return "message.kwami_plus.ancient.statue_memory." + kwamiType.m_135815_();
    }

    private static ResourceLocation kwami(String path) {
        // All statue types are built in this one namespace, so they equal kwamiType only when its
        // normalized form uses the same namespace and path.
        return new ResourceLocation("nastyas_miracle_stones_mod", path);
    }
}
