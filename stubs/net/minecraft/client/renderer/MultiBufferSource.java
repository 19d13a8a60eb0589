// Stand-in for Minecraft 1.20.1's MultiBufferSource (net.minecraft.client.renderer): hands out vertex consumers that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NOTHING = new VertexConsumer() {
        };

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return NOTHING;
        }

        public void m_109911_() {
        }
    }
}
