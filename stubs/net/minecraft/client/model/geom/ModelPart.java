// Stand-in for Minecraft 1.20.1's ModelPart (net.minecraft.client.model.geom): a named tree of parts with pose offsets and rotations; drawing does nothing.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

/**
 * Parts hold no cubes or visibility flag here, unlike Minecraft's.
 */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
    }

    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_((float) Math.toDegrees(f_104205_)));
            poseStack.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(f_104204_)));
            poseStack.m_252781_(Axis.f_252529_.m_252977_((float) Math.toDegrees(f_104203_)));
        }
    }

    /**
     * Draws nothing here, where Minecraft renders the part's cubes and children when visible.
     */
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
    }

    // A fresh tree of the same shape, as each bake of a layer gives.
    public ModelPart copy() {
        Map<String, ModelPart> copies = new LinkedHashMap<>();
        children.forEach((name, child) -> copies.put(name, child.copy()));
        ModelPart part = new ModelPart(copies);
        part.m_104315_(this);
        return part;
    }
}
