/*
 * Draws a kwami statue block entity as a GeckoLib model, adds a two-slab pedestal, and adds the
 * camo miraculous item that belongs to the statue's kwami. The kwami name comes from the statue
 * block's registry path and picks the miraculous item. Three strategies are then tried in order,
 * and the first that can draw wins: a Curios renderer posed against a shared HumanoidModel, then a
 * direct mod-model renderer that copies that model's limb poses, then a fixed MiraculousPlacement
 * that puts the item on an anchor part. The shared HumanoidModel is reset before each of these
 * uses, so no pose carries over between draws. The pedestal and miraculous are drawn from one
 * extra render layer added in the constructor.
 */
package com.beldebex.client;

import com.beldebex.statue.KwamiStatueBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.client.model.Modelbee_equiped;
import net.mcreator.nastyasmiraclestonesmod.client.model.Modelcat_mirac_equied_tip1;
import net.mcreator.nastyasmiraclestonesmod.client.model.Modelmeishi_equiped;
import net.mcreator.nastyasmiraclestonesmod.client.model.Modelpeacock_equiped_all;
import net.mcreator.nastyasmiraclestonesmod.client.model.Modelturtle_active_equiped;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.ButterflyMiraculousMarinetteRenderer;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.FoxMiraculousOrangeRenderer;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.LadybugMiraculousRedRenderer;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.SnakeBraceletRenderer;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.SpiderMiraculousCamoRenderer;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.ToadCamoRenderer;
import net.mcreator.nastyasmiraclestonesmod.client.renderer.WolfMiraculousBlueRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class KwamiStatueRenderer extends GeoBlockRenderer<KwamiStatueBlockEntity> {

    // Namespace of the camo miraculous items and their textures.
    private static final String NASTIA_NAMESPACE = "nastyas_miracle_stones_mod";
    /**
     * Default state of the block that is drawn, scaled down, as both pedestal slabs.
     */
    private static final BlockState PEDESTAL_STATE = Blocks.f_50333_.m_49966_();
    /**
     * Texture that StatueRenderParent reports for every entity, so Curios renderers that ask the
     * parent for a texture get this one.
     */
    private static final ResourceLocation STATUE_TEXTURE =
            new ResourceLocation("kwami_plus", "textures/entity/holder_statue.png");
    /**
     * Height of the statue's feet above the block-entity origin, in blocks. Every worn or anchored
     * render first raises the pose by this amount. It equals the combined pedestal height of
     * 0.1875 + 0.0625.
     */
    private static final float STATUE_FOOT_Y = 0.25F;

    /**
     * Draws the item for fallback placements.
     */
    private final ItemRenderer itemRenderer;
    /**
     * Draws the pedestal slabs.
     */
    private final BlockRenderDispatcher blockRenderer;
    /**
     * Vanilla humanoid model built from the ModelLayers.f_171162_ layer. It is never drawn itself;
     * it only supplies part transforms for anchors, Curios renderers and copied poses. It is
     * shared by all three strategies, so resetStatuePose must run before each use.
     */
    private final HumanoidModel<LivingEntity> statueHumanoidModel;
    private final RenderLayerParent<LivingEntity, HumanoidModel<LivingEntity>> statueRenderParent;
    /**
     * Curios renderers keyed by kwami name. A kwami whose renderer threw during construction has
     * no entry, so the lookup returns null and the next strategy is tried.
     */
    private final Map<String, ICurioRenderer> wornRenderers;
    /**
     * Direct mod-model renderers keyed by kwami name, with the same missing-entry behaviour as
     * wornRenderers.
     */
    private final Map<String, StatueWornModelRenderer> directWornRenderers;

    /**
     * Humanoid part that a fallback placement attaches to. WORLD skips the statue transform and
     * applies the offsets straight in block-entity space.
     */
    private enum StatueAnchor {
        WORLD,
        HEAD,
        BODY,
        RIGHT_ARM
    }

    /**
     * Fixed transform for the fallback item render: a translation in the anchor part's space, a
     * uniform scale, and rotations in degrees applied X, then Y, then Z. It also holds the item
     * display context and whether a second copy is drawn mirrored across X.
     */
    private record MiraculousPlacement(
            StatueAnchor anchor,
            float x,
            float y,
            float z,
            float scale,
            float xRot,
            float yRot,
            float zRot,
            ItemDisplayContext displayContext,
            boolean mirrored
    ) {
    }

    /**
     * Draws a mod worn model posed like the statue's humanoid model. It draws either the whole
     * model, or one named part, or chosen children of that part moved into the statue's right-arm
     * space.
     */
    private static class StatueWornModelRenderer {
        private final EntityModel<?> model;
        private final ResourceLocation texture;
        /**
         * Name of a public field on the model class, looked up by reflection. Null means the whole
         * model is drawn.
         */
        private final String renderedPartName;
        /**
         * Z shift applied before any part is drawn. Both the plagg and wayzz renderers use -0.025.
         */
        private final float forwardOffset;
        private final boolean anchorToRightArm;
        /**
         * The pivot point is in right-arm space. xRotation, yRotation and accessoryScale are
         * applied around it.
         */
        private final float pivotX;
        private final float pivotY;
        private final float pivotZ;
        private final float xRotation;
        private final float yRotation;
        private final float accessoryScale;
        /**
         * Children of the rendered part to draw one at a time. An empty array means the part
         * itself is drawn, with its own offset and rotation zeroed.
         */
        private final String[] renderedChildNames;

        /**
         * Whole-model form: no part name, no offset, unit scale and no children, so render falls
         * through to drawing the full model.
         */
        private StatueWornModelRenderer(EntityModel<?> model, ResourceLocation texture) {
            this(model, texture, null, 0.0F, false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        }

        private StatueWornModelRenderer(
                EntityModel<?> model,
                ResourceLocation texture,
                String renderedPartName,
                float forwardOffset,
                boolean anchorToRightArm,
                float pivotX,
                float pivotY,
                float pivotZ,
                float xRotation,
                float yRotation,
                float accessoryScale,
                String... renderedChildNames
        ) {
            this.model = model;
            this.texture = texture;
            this.renderedPartName = renderedPartName;
            this.forwardOffset = forwardOffset;
            this.anchorToRightArm = anchorToRightArm;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.xRotation = xRotation;
            this.yRotation = yRotation;
            this.accessoryScale = accessoryScale;
            this.renderedChildNames = renderedChildNames;
        }

        /**
         * Copies the statue's limb poses onto the mod model first, so its Head, Body, arm and leg
         * fields match the shared model. It then builds a consumer for this renderer's texture and
         * draws. Everything applied to poseStack after the opening pose call is undone by the
         * closing one, so the forward offset does not reach later renders.
         */
        private void render(ItemStack stack, LivingEntity wearer, HumanoidModel<LivingEntity> statueModel, PoseStack poseStack,
                MultiBufferSource buffer, int packedLight) {
            copyPosesToModel(model, statueModel);
            VertexConsumer consumer = ItemRenderer.m_115184_(buffer, RenderType.m_110458_(texture), false,
                    stack.m_41790_());

            poseStack.m_85836_();
            poseStack.m_252880_(0.0F, 0.0F, forwardOffset);
            ModelPart renderedPart = modelPart(model, renderedPartName);
            // A part name that does not resolve falls back to drawing the whole model rather than
            // nothing.
            if (renderedPart != null) {
                if (anchorToRightArm) {
                    renderRightArmAccessory(renderedPart, statueModel, poseStack, consumer, packedLight);
                } else {
                    renderPart(renderedPart, poseStack, consumer, packedLight);
                }
            } else {
                model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            }
            poseStack.m_85849_();
        }

        /**
         * Saves the part's offset and rotation, then moves into the statue's right-arm space.
         * Rotation and scale are applied around the pivot by translating to it, transforming, and
         * translating back. The part is then drawn and restored, so the shared mod model keeps its
         * own values. Example for plagg: pivot (-0.090625, 0.625, -0.084375) with zero rotations
         * and scale 1. The two pivot translations cancel, leaving only the arm transform.
         */
        private void renderRightArmAccessory(
                ModelPart renderedPart,
                HumanoidModel<LivingEntity> statueModel,
                PoseStack poseStack,
                VertexConsumer consumer,
                int packedLight
        ) {
            // Saved because the no-children branch below overwrites these fields on the model
            // instance that later frames reuse.
            float originalX = renderedPart.f_104200_;
            float originalY = renderedPart.f_104201_;
            float originalZ = renderedPart.f_104202_;
            float originalXRot = renderedPart.f_104203_;
            float originalYRot = renderedPart.f_104204_;
            float originalZRot = renderedPart.f_104205_;

            poseStack.m_85836_();
            // Applies the statue right arm's transform. copyPosesToModel has also copied this
            // transform to the mod model's RightArm field.
            statueModel.f_102811_.m_104299_(poseStack);
            poseStack.m_252880_(pivotX, pivotY, pivotZ);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(xRotation));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yRotation));
            poseStack.m_85841_(accessoryScale, accessoryScale, accessoryScale);
            poseStack.m_252880_(-pivotX, -pivotY, -pivotZ);

            // The arm transform is already on the stack. Zeroing the part's own offset and
            // rotation stops that arm placement from being applied a second time.
            if (renderedChildNames.length == 0) {
                renderedPart.m_104227_(0.0F, 0.0F, 0.0F);
                renderedPart.f_104203_ = 0.0F;
                renderedPart.f_104204_ = 0.0F;
                renderedPart.f_104205_ = 0.0F;
                renderPart(renderedPart, poseStack, consumer, packedLight);
            } else {
                // Each child is drawn with only its own transform, so the parent part's offset and
                // rotation are skipped without being modified.
                for (String childName : renderedChildNames) {
                    renderChild(renderedPart, childName, poseStack, consumer, packedLight);
                }
            }

            // Restores the values saved at the start. This runs whether the part was zeroed or
            // only its children were drawn.
            renderedPart.m_104227_(originalX, originalY, originalZ);
            renderedPart.f_104203_ = originalXRot;
            renderedPart.f_104204_ = originalYRot;
            renderedPart.f_104205_ = originalZRot;
            poseStack.m_85849_();
        }

        /**
         * If looking up the named child throws a RuntimeException, that child is skipped, and the
         * remaining names are still drawn.
         */
        private void renderChild(ModelPart parent, String childName, PoseStack poseStack, VertexConsumer consumer,
                int packedLight) {
            try {
                renderPart(parent.m_171324_(childName), poseStack, consumer, packedLight);
            } catch (RuntimeException ignored) {
            }
        }

        private void renderPart(ModelPart part, PoseStack poseStack, VertexConsumer consumer, int packedLight) {
            part.m_104306_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }

        /**
         * Uses getField, so only public fields, including inherited ones, are found. A null name,
         * a missing or inaccessible field, or a value that is not a ModelPart all give null.
         */
        private ModelPart modelPart(EntityModel<?> model, String partName) {
            if (partName == null) {
                return null;
            }
            try {
                Object value = model.getClass().getField(partName).get(model);
                return value instanceof ModelPart modelPart ? modelPart : null;
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }

        /**
         * Copies each of the six statue limbs onto the mod model field with the matching
         * capitalised name. A model without one of those fields keeps its own pose for that limb.
         */
        private void copyPosesToModel(EntityModel<?> model, HumanoidModel<LivingEntity> statueModel) {
            copyPose(model, "Head", statueModel.f_102808_);
            copyPose(model, "Body", statueModel.f_102810_);
            copyPose(model, "LeftArm", statueModel.f_102812_);
            copyPose(model, "RightArm", statueModel.f_102811_);
            copyPose(model, "LeftLeg", statueModel.f_102814_);
            copyPose(model, "RightLeg", statueModel.f_102813_);
        }

        private void copyPose(EntityModel<?> model, String modelPartName, ModelPart statuePart) {
            try {
                Field field = model.getClass().getField(modelPartName);
                Object value = field.get(model);
                if (value instanceof ModelPart modelPart) {
                    modelPart.m_104315_(statuePart);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Minimal layer parent passed to Curios renderers. It exposes the shared humanoid model and
     * returns STATUE_TEXTURE for any entity.
     */
    private static class StatueRenderParent implements RenderLayerParent<LivingEntity, HumanoidModel<LivingEntity>> {
        private final HumanoidModel<LivingEntity> model;

        private StatueRenderParent(HumanoidModel<LivingEntity> model) {
            this.model = model;
        }

        @Override
        public HumanoidModel<LivingEntity> m_7200_() {
            return model;
        }

        @Override
        public ResourceLocation m_5478_(LivingEntity entity) {
            return KwamiStatueRenderer.STATUE_TEXTURE;
        }
    }

    /**
     * Both renderer maps are built once here. A mod renderer that throws a RuntimeException while
     * being built is left out instead of failing this renderer.
     */
    public KwamiStatueRenderer(BlockEntityRendererProvider.Context context) {
        super(new KwamiStatueGeoModel());
        this.itemRenderer = context.m_234447_();
        this.blockRenderer = context.m_173584_();
        this.statueHumanoidModel = new HumanoidModel<>(context.m_173582_(ModelLayers.f_171162_));
        this.statueRenderParent = new StatueRenderParent(statueHumanoidModel);
        this.wornRenderers = createWornRenderers();
        this.directWornRenderers = createDirectWornRenderers(context);

        // Runs with each render of the geo model and draws the pedestal and the miraculous onto
        // bufferSource. The layer's own VertexConsumer argument is not used.
        addRenderLayer(new GeoRenderLayer<KwamiStatueBlockEntity>(this) {
            @Override
            public void render(PoseStack poseStack, KwamiStatueBlockEntity animatable, BakedGeoModel bakedModel,
                    RenderType renderType, MultiBufferSource bufferSource,
                    com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight,
                    int packedOverlay) {
                renderPedestal(poseStack, bufferSource, packedLight);
                renderCamoMiraculous(animatable, poseStack, bufferSource, packedLight, packedOverlay);
            }
        });
    }

    /**
     * Seven kwamis get Curios renderers. Any kwami without an entry here moves on to the direct
     * renderer, then to the fallback placement.
     */
    private Map<String, ICurioRenderer> createWornRenderers() {
        Map<String, ICurioRenderer> renderers = new HashMap<>();
        addWornRenderer(renderers, "tikki", LadybugMiraculousRedRenderer::new);
        addWornRenderer(renderers, "nooroo", ButterflyMiraculousMarinetteRenderer::new);
        addWornRenderer(renderers, "trixx", FoxMiraculousOrangeRenderer::new);
        addWornRenderer(renderers, "luuna", WolfMiraculousBlueRenderer::new);
        addWornRenderer(renderers, "croaak", ToadCamoRenderer::new);
        addWornRenderer(renderers, "sass", SnakeBraceletRenderer::new);
        addWornRenderer(renderers, "wexx", SpiderMiraculousCamoRenderer::new);
        return renderers;
    }

    /**
     * Five kwamis get direct renderers. plagg draws thirteen cube children of its RightArm part
     * and wayzz draws its bone child; duusu, pollen and mei_shi draw their whole model. plagg and
     * wayzz build their model from createBodyLayer() directly, while the others bake it through
     * the context.
     */
    private Map<String, StatueWornModelRenderer> createDirectWornRenderers(BlockEntityRendererProvider.Context context) {
        Map<String, StatueWornModelRenderer> renderers = new HashMap<>();
        addDirectWornRenderer(renderers, "plagg", () -> new StatueWornModelRenderer(
                new Modelcat_mirac_equied_tip1(Modelcat_mirac_equied_tip1.createBodyLayer().m_171564_()),
                entityTexture("cat_mirac_equied_black"),
                "RightArm", -0.025F, true, -0.090625F, 0.625F, -0.084375F, 0.0F, 0.0F, 1.0F,
                "cube_r1", "cube_r2", "cube_r3", "cube_r4", "cube_r5", "cube_r6", "cube_r7",
                "cube_r8", "cube_r9", "cube_r10", "cube_r11", "cube_r12", "cube_r13"));
        addDirectWornRenderer(renderers, "duusu", () -> new StatueWornModelRenderer(
                new Modelpeacock_equiped_all(context.m_173582_(Modelpeacock_equiped_all.LAYER_LOCATION)),
                entityTexture("peacock_active_equiped")));
        addDirectWornRenderer(renderers, "pollen", () -> new StatueWornModelRenderer(
                new Modelbee_equiped(context.m_173582_(Modelbee_equiped.LAYER_LOCATION)),
                entityTexture("bee_equiped_gray")));
        addDirectWornRenderer(renderers, "wayzz", () -> new StatueWornModelRenderer(
                new Modelturtle_active_equiped(Modelturtle_active_equiped.createBodyLayer().m_171564_()),
                entityTexture("turtle_active_equiped"),
                "RightArm", -0.025F, true, -0.1875F, 0.5F, 0.0F, 0.0F, 0.0F, 1.0F,
                "bone"));
        addDirectWornRenderer(renderers, "mei_shi", () -> new StatueWornModelRenderer(
                new Modelmeishi_equiped(context.m_173582_(Modelmeishi_equiped.LAYER_LOCATION)),
                entityTexture("meishi_equiped_1")));
        return renderers;
    }

    /**
     * The renderer is built inside the supplier so that a RuntimeException from its constructor
     * can be caught here, leaving that kwami unmapped.
     */
    private void addWornRenderer(Map<String, ICurioRenderer> renderers, String kwami, Supplier<ICurioRenderer> factory) {
        try {
            renderers.put(kwami, factory.get());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same guard as addWornRenderer, applied to the direct renderer map.
     */
    private void addDirectWornRenderer(Map<String, StatueWornModelRenderer> renderers, String kwami,
            Supplier<StatueWornModelRenderer> factory) {
        try {
            renderers.put(kwami, factory.get());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Draws two scaled copies of PEDESTAL_STATE. The base is 1.0 wide and 0.1875 high from y 0;
     * the cap is 0.75 wide and 0.0625 high and sits on top. Offsets of -0.5 and -0.375 (half of
     * each width) centre both slabs on the origin, and together they reach y 0.25.
     */
    private void renderPedestal(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        renderPedestalPart(poseStack, bufferSource, packedLight, -0.5F, 0.0F, -0.5F, 1.0F, 0.1875F, 1.0F);
        renderPedestalPart(poseStack, bufferSource, packedLight, -0.375F, 0.1875F, -0.375F, 0.75F, 0.0625F, 0.75F);
    }

    private void renderPedestalPart(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float x, float y, float z, float scaleX, float scaleY, float scaleZ) {
        poseStack.m_85836_();
        poseStack.m_252880_(x, y, z);
        poseStack.m_85841_(scaleX, scaleY, scaleZ);
        blockRenderer.m_110912_(PEDESTAL_STATE, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    /**
     * Returns early when the kwami name is unknown or its item is not registered. Otherwise the
     * Curios path runs first, then the direct path, then the fallback placement. plagg, duusu,
     * pollen, wayzz and mei_shi reach the fallback only when they have no direct renderer or when
     * there is no local player.
     */
    private void renderCamoMiraculous(KwamiStatueBlockEntity statue, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        String kwami = statueKwami(statue);
        Item miraculousItem = camoMiraculousFor(kwami);
        if (miraculousItem == Items.f_41852_) {
            return;
        }

        if (renderWornMiraculous(kwami, miraculousItem, poseStack, bufferSource, packedLight)) {
            return;
        }
        if (renderDirectWornMiraculous(kwami, miraculousItem, poseStack, bufferSource, packedLight)) {
            return;
        }

        MiraculousPlacement placement = fallbackPlacementFor(kwami);
        if (placement == null) {
            return;
        }

        renderPlacement(statue, poseStack, bufferSource, packedLight, packedOverlay, miraculousItem, placement, false);
        // A mirrored placement gets a second draw with its X offset and its Y and Z rotations
        // negated.
        if (placement.mirrored()) {
            renderPlacement(statue, poseStack, bufferSource, packedLight, packedOverlay, miraculousItem, placement, true);
        }
    }

    /**
     * The client's local player only fills the SlotContext, with slot index 0, not cosmetic and
     * renderable. All limb-swing, age and head-angle arguments are zero, so the renderer sees a
     * still pose. Returns false, without drawing, when there is no renderer or no player.
     */
    private boolean renderWornMiraculous(String kwami, Item miraculousItem, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ICurioRenderer wornRenderer = wornRenderers.get(kwami);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (wornRenderer == null || player == null) {
            return false;
        }

        resetStatuePose();
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, STATUE_FOOT_Y, 0.0F);
        // Flips X and Y, then lowers by 1.501. This puts humanoid-model coordinates, where y grows
        // downward from the head, above STATUE_FOOT_Y.
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        wornRenderer.render(
                new ItemStack(miraculousItem),
                new SlotContext(slotIdentifierFor(kwami), player, 0, false, true),
                poseStack,
                statueRenderParent,
                bufferSource,
                packedLight,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F);
        poseStack.m_85849_();
        return true;
    }

    /**
     * Uses the same statue transform as renderWornMiraculous, plus a uniform 0.9375 (15/16) scale,
     * then draws the direct renderer against the shared humanoid model. Returns false when there
     * is no renderer or no local player.
     */
    private boolean renderDirectWornMiraculous(String kwami, Item miraculousItem, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        StatueWornModelRenderer wornModelRenderer = directWornRenderers.get(kwami);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (wornModelRenderer == null || player == null) {
            return false;
        }

        resetStatuePose();
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, STATUE_FOOT_Y, 0.0F);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
        wornModelRenderer.render(new ItemStack(miraculousItem), player, statueHumanoidModel, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
        return true;
    }

    /**
     * Clears f_102608_ and the three boolean flags, and zeroes the rotation of all seven parts.
     * Part offsets are left unchanged. This keeps any pose that a Curios renderer or an earlier
     * draw wrote into the shared model from carrying over.
     */
    private void resetStatuePose() {
        statueHumanoidModel.f_102608_ = 0.0F;
        statueHumanoidModel.f_102609_ = false;
        statueHumanoidModel.f_102610_ = false;
        statueHumanoidModel.f_102817_ = false;
        resetPart(statueHumanoidModel.f_102808_);
        resetPart(statueHumanoidModel.f_102809_);
        resetPart(statueHumanoidModel.f_102810_);
        resetPart(statueHumanoidModel.f_102812_);
        resetPart(statueHumanoidModel.f_102811_);
        resetPart(statueHumanoidModel.f_102814_);
        resetPart(statueHumanoidModel.f_102813_);
    }

    private void resetPart(ModelPart part) {
        part.f_104203_ = 0.0F;
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
    }

    /**
     * Curios slot identifier for the SlotContext built in renderWornMiraculous. Names not listed
     * here get "curio".
     */
    private String slotIdentifierFor(String kwami) {
        return switch (kwami) {
            case "tikki" -> "ladybug_miraculous";
            case "plagg" -> "cat_miraculous";
            case "nooroo" -> "butterfly_miraculous_slot";
            case "duusu" -> "peacock_miraculous_slot";
            case "trixx" -> "fox_miraculous_slot";
            case "pollen" -> "bee_miraculous_slot";
            case "wayzz" -> "turtle_miraculous_slot";
            case "luuna" -> "wolf_miraculous_slot";
            case "mei_shi" -> "spirit_miraculous_slot";
            case "croaak" -> "toad_miraculous_slot";
            case "sass" -> "snake_miraculous_slot";
            case "wexx" -> "spider_miraculous_slot";
            default -> "curio";
        };
    }

    /**
     * For any anchor other than WORLD, this rebuilds the statue transform and applies the anchor
     * part's transform, so the offsets are in that part's space. It then translates, rotates about
     * X, Y and Z in degrees, and scales. Example for plagg: move to (-0.01, 0.58, -0.18) in
     * right-arm space, turn 180 degrees about Y and Z, and scale to 0.6.
     */
    private void renderPlacement(KwamiStatueBlockEntity statue, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay, Item miraculousItem, MiraculousPlacement placement, boolean mirrored) {
        poseStack.m_85836_();

        if (placement.anchor() != StatueAnchor.WORLD) {
            resetStatuePose();
            poseStack.m_252880_(0.0F, STATUE_FOOT_Y, 0.0F);
            poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
            poseStack.m_252880_(0.0F, -1.501F, 0.0F);
            ModelPart anchorPart = modelPartFor(placement.anchor());
            if (anchorPart != null) {
                anchorPart.m_104299_(poseStack);
            }
        }

        float x = mirrored ? -placement.x() : placement.x();
        poseStack.m_252880_(x, placement.y(), placement.z());
        poseStack.m_252781_(Axis.f_252529_.m_252977_(placement.xRot()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mirrored ? -placement.yRot() : placement.yRot()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(mirrored ? -placement.zRot() : placement.zRot()));
        poseStack.m_85841_(placement.scale(), placement.scale(), placement.scale());

        Level level = statue.m_58904_();
        ItemStack camoStack = new ItemStack(miraculousItem);
        // The seed is the block position's hash, plus 1 for the mirrored copy, so the two draws
        // get different seeds.
        itemRenderer.m_269128_(
                camoStack,
                placement.displayContext(),
                packedLight,
                packedOverlay,
                poseStack,
                bufferSource,
                level,
                statue.m_58899_().hashCode() + (mirrored ? 1 : 0));
        poseStack.m_85849_();
    }

    /**
     * WORLD maps to null, and renderPlacement never asks for a part for WORLD.
     */
    private ModelPart modelPartFor(StatueAnchor anchor) {
        return switch (anchor) {
            case HEAD -> statueHumanoidModel.f_102808_;
            case BODY -> statueHumanoidModel.f_102810_;
            case RIGHT_ARM -> statueHumanoidModel.f_102811_;
            case WORLD -> null;
        };
    }

    /**
     * Example: kwami_plus:tikki_statue gives "tikki". A kwami_plus path without the suffix is
     * returned whole. Any other namespace, or a block with no registry key, gives the empty
     * string, which matches no kwami case.
     */
    private String statueKwami(KwamiStatueBlockEntity statue) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(statue.m_58900_().m_60734_());
        if (id == null || !"kwami_plus".equals(id.m_135827_())) {
            return "";
        }

        String path = id.m_135815_();
        if (path.endsWith("_statue")) {
            return path.substring(0, path.length() - "_statue".length());
        }
        return path;
    }

    /**
     * Looks up the camo item for each known kwami in the NASTIA_NAMESPACE registry. An unknown
     * name gives Items.f_41852_, which renderCamoMiraculous treats as "nothing to draw".
     */
    private Item camoMiraculousFor(String kwami) {
        return switch (kwami) {
            case "tikki" -> registryItem("ladybug_miraculous_red");
            case "plagg" -> registryItem("black_ring");
            case "nooroo" -> registryItem("butterfly_miraculous_marinette");
            case "duusu" -> registryItem("peacock_miraculous_camo");
            case "trixx" -> registryItem("fox_miraculous_orange");
            case "pollen" -> registryItem("miraculous_bee_camo");
            case "wayzz" -> registryItem("turtle_miraculous_camo");
            case "luuna" -> registryItem("wolf_miraculous_blue");
            case "mei_shi" -> registryItem("spirit_miraculous_camo");
            case "croaak" -> registryItem("toad_camo");
            case "sass" -> registryItem("snake_bracelet");
            case "wexx" -> registryItem("spider_miraculous_camo");
            default -> Items.f_41852_;
        };
    }

    /**
     * Only five kwamis have a fallback placement. The others draw nothing when their Curios
     * renderer is missing or there is no player.
     */
    private MiraculousPlacement fallbackPlacementFor(String kwami) {
        return switch (kwami) {
            case "plagg" -> new MiraculousPlacement(StatueAnchor.RIGHT_ARM,
                    -0.01F, 0.58F, -0.18F, 0.6F, 0.0F, 180.0F, 180.0F,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false);
            case "duusu" -> new MiraculousPlacement(StatueAnchor.BODY,
                    0.0F, 0.3F, -0.19F, 0.11F, 0.0F, 180.0F, 180.0F,
                    ItemDisplayContext.GUI, false);
            case "pollen" -> new MiraculousPlacement(StatueAnchor.HEAD,
                    0.0F, -0.5F, -0.18F, 0.13F, -8.0F, 180.0F, 180.0F,
                    ItemDisplayContext.GUI, false);
            case "wayzz" -> new MiraculousPlacement(StatueAnchor.RIGHT_ARM,
                    -0.01F, 0.58F, -0.18F, 0.34F, 0.0F, 180.0F, 180.0F,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false);
            case "mei_shi" -> new MiraculousPlacement(StatueAnchor.RIGHT_ARM,
                    -0.01F, 0.58F, -0.18F, 0.34F, 0.0F, 180.0F, 180.0F,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false);
            default -> null;
        };
    }

    /**
     * An id that the item registry does not resolve maps to the same Items.f_41852_ sentinel that
     * is used for unknown kwamis.
     */
    private Item registryItem(String path) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(NASTIA_NAMESPACE, path));
        return item == null ? Items.f_41852_ : item;
    }

    /**
     * Example: "bee_equiped_gray" gives
     * nastyas_miracle_stones_mod:textures/entities/bee_equiped_gray.png.
     */
    private static ResourceLocation entityTexture(String textureName) {
        return new ResourceLocation(NASTIA_NAMESPACE, "textures/entities/" + textureName + ".png");
    }

    @Override
    public boolean m_5932_(KwamiStatueBlockEntity blockEntity) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 96;
    }
}
