// Stand-in for Minecraft 1.20.1's LayerDefinition (net.minecraft.client.model.geom.builders): the part tree of a model layer, baked into fresh parts.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final ModelPart root;

    public LayerDefinition(ModelPart root) {
        this.root = root;
    }

    public ModelPart m_171564_() {
        return root.copy();
    }
}
