// Stand-in for Minecraft's BlockEntityRenderers: the renderer provider registered per block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    /** One renderer per registered type. */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> createRenderers(BlockEntityRendererProvider.Context context) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> out = new LinkedHashMap<>();
        // A provider that throws fails the whole call unchanged; Minecraft rethrows, naming the
        // failing type.
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.create(context)));
        return out;
    }
}
