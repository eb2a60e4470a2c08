// Stand-in for Minecraft's SubmitNodeCollector: the collector handed to renderers, with its ordered view.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /** The same collector, for submissions ordered after those of a lower order. */
    OrderedSubmitNodeCollector order(int order);

    /** Writes vertices at draw time, with the pose that was current when it was submitted. */
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
