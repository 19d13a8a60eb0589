// Stand-in for Minecraft 1.20.1's EntityModelSet (net.minecraft.client.model.geom): the known model layers, baked on request.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Only the player main layer is known here, with empty parts; Minecraft registers every vanilla
 * layer.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        Map<String, ModelPart> humanoid = new LinkedHashMap<>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            humanoid.put(name, new ModelPart(new HashMap<>()));
        }
        roots.put(ModelLayers.f_171162_, new LayerDefinition(new ModelPart(humanoid)));
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }
}
