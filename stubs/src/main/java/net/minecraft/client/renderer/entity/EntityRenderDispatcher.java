// Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type (the registered ones,
// and a plain model renderer for any other living type, as the game has one per vanilla type); extracts
// render states and submits them at the camera-relative position. When a living renderer is made, Fabric's
// LivingEntityRenderLayerRegistrationCallback is fired so listeners can add layers to it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.Camera;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context;
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> vanillaLiving = new HashMap<>();
    public Camera camera;

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver) {
        this.context = new EntityRendererProvider.Context(this, itemModelResolver, new EntityModelSet());
    }

    /**
     * Renderers are made on the first lookup here, whereas Minecraft makes them when resources are
     * reloaded.
     */
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
        if (renderers == null) {
            renderers = EntityRenderers.createEntityRenderers(context);
            renderers.forEach(this::registerLayers);
        }
        return renderers;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerLayers(EntityType<?> type, EntityRenderer<?, ?> renderer) {
        if (!(renderer instanceof LivingEntityRenderer living)) return;
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(
                (EntityType<? extends LivingEntity>) type, living, layer -> living.addLayer((RenderLayer) layer), context);
    }

    private EntityRenderer<?, ?> rendererFor(EntityType<?> type) {
        EntityRenderer<?, ?> r = renderers().get(type);
        return r != null ? r : vanillaLiving.get(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        EntityType<?> type = entity.getType();
        EntityRenderer<?, ?> r = rendererFor(type);
        if (r == null && entity instanceof LivingEntity) {
            r = plainLiving(type);
            vanillaLiving.put(type, r);
            registerLayers(type, r);
        }
        return (EntityRenderer<? super E, ?>) r;
    }

    /** A renderer drawing the type's model with its texture textures/entity/<name>.png. */
    private EntityRenderer<?, ?> plainLiving(EntityType<?> type) {
        Identifier texture = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/" + type.toShortString() + ".png");
        return new LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>(
                context, new EntityModel<>(new ModelPart(0, 0, 0)), 0.5F) {
            @Override
            public LivingEntityRenderState createRenderState() {
                return type == EntityTypes.WOLF ? new WolfRenderState() : new LivingEntityRenderState();
            }

            @Override
            public Identifier getTextureLocation(LivingEntityRenderState state) {
                return texture;
            }
        };
    }

    /** The entity's render state for this frame, or null when no renderer draws its type. */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTicks) {
        EntityRenderer<? super E, ?> r = getRenderer(entity);
        return r == null ? null : r.createRenderState(entity, partialTicks);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E, ?> r = getRenderer(entity);
        return r != null && r.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Submits the state at (x, y, z) relative to the pose, moved by its renderer's render offset. */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, S> r = (EntityRenderer<?, S>) rendererFor(state.entityType);
        if (r == null) return;
        // Here the dispatcher only applies the render offset and calls the renderer's submit,
        // whereas Minecraft's dispatcher also draws the entity's shadow and the flames on a
        // burning entity at this step.
        Vec3 offset = r.getRenderOffset(state);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        r.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    public double distanceToSqr(Entity entity) {
        // This stub gives 0 when there is no camera, whereas Minecraft always reads the camera's
        // position.
        return camera == null ? 0.0 : camera.position().distanceToSqr(entity.position());
    }
}
