// Stand-in for Minecraft's EntityRenderer: extracts an entity's render state (interpolated position,
// age, light, camera distance) and submits what it draws; culls by the entity's box.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Packed light of open ground: full sky light, no block light. */
    static final int OPEN_SKY_LIGHT = 15 << 20;

    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTicks) {
        state.entityType = entity.getType();
        state.x = Mth.lerp(partialTicks, entity.xOld, entity.getX());
        state.y = Mth.lerp(partialTicks, entity.yOld, entity.getY());
        state.z = Mth.lerp(partialTicks, entity.zOld, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTicks;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.distanceToCameraSq = entityRenderDispatcher.distanceToSqr(entity);
        // This stub uses a fixed full-sky value, whereas Minecraft reads the block and sky light
        // at the entity's position.
        state.lightCoords = OPEN_SKY_LIGHT;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Minecraft also skips the frustum test for entities marked noCulling, but this stub does
        // not.
        if (!entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ))) return false;
        return frustum.isVisible(getBoundingBoxForCulling(entity).inflate(0.5));
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    /**
     * The body is empty here, whereas Minecraft's base submit draws the name tag and leashes.
     */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
