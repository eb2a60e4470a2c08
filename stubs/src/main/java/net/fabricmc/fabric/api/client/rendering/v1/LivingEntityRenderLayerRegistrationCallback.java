// Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: fired by the stand-in client each
// time it creates the renderer of a living entity type, so mods can add render layers to it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = EventFactory.createArrayBacked(
            LivingEntityRenderLayerRegistrationCallback.class,
            listeners -> (entityType, entityRenderer, registrationHelper, context) -> {
                for (LivingEntityRenderLayerRegistrationCallback l : listeners) {
                    l.registerRenderLayers(entityType, entityRenderer, registrationHelper, context);
                }
            });

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType,
                              LivingEntityRenderer<?, ?, ?> entityRenderer,
                              RegistrationHelper registrationHelper,
                              EntityRendererProvider.Context context);

    /** Adds a layer to the renderer the event was fired for. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
