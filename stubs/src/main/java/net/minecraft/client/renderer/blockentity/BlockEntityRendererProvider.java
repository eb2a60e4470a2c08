// Stand-in for Minecraft's BlockEntityRendererProvider: makes the renderer of a block entity type.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a block entity renderer may use while it is made. */
    class Context {
    }
}
