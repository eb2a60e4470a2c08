package me.c356.weraisedamonster.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.entity.MimicEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws a {@link MimicEntity} as the player it copies: the player model with that player's skin,
 * posed by the mimic's flags. What the player model and its layers cannot read from the avatar
 * state (the flags, the skin) is kept per render-state id in a static map, which
 * {@link #wrong} (the head twist in PlayerModelMixin) and {@link Overlays} read.
 */
public final class MimicRenderer extends LivingEntityRenderer<MimicEntity, AvatarRenderState, PlayerModel> {

    /** What one mimic shows this frame, beyond the avatar state. */
    record Extra(int flags, double faceSeconds, Identifier skin) {
        boolean has(int flag) {
            return (flags & flag) != 0;
        }
    }

    /** Keyed by the mimic's entity id, which is its render state's id; overwritten every frame. */
    private static final Map<Integer, Extra> EXTRAS = new ConcurrentHashMap<>();

    private static final int[] FLAGS = {MimicEntity.FLAG_FACE, MimicEntity.FLAG_LYING,
            MimicEntity.FLAG_SITTING, MimicEntity.FLAG_WRONG, MimicEntity.FLAG_CRAWL};

    /** Blocks a sitting mimic is lowered by, so it sits on the ground it stands on. */
    static final float SIT_DROP = 0.5F;
    /** Half the body's depth (4 pixels): a lying body is lifted by it so its back rests on the ground. */
    static final float LIE_LIFT = 0.125F;

    public MimicRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        addLayer(new Overlays(this));
    }

    /** True when the avatar drawn under this render-state id is a mimic flagged WRONG. */
    public static boolean wrong(int renderStateId) {
        Extra x = EXTRAS.get(renderStateId);
        return x != null && x.has(MimicEntity.FLAG_WRONG);
    }

    /** Forgets every mimic; entity ids start over with the next connection. */
    public static void clearExtras() {
        EXTRAS.clear();
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(MimicEntity entity, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.id = entity.getId();
        int flags = 0;
        for (int f : FLAGS) {
            if (entity.hasFlag(f)) flags |= f;
        }
        // Seconds since FACE was last switched on, at 20 ticks per second.
        double faceSeconds = (entity.level().getGameTime() - entity.faceStartTick() + partialTicks) / 20.0;
        EXTRAS.put(state.id, new Extra(flags, faceSeconds, skinOf(entity)));
    }

    /**
     * The copied player's skin while that player is in the tab list, else the default skin their
     * UUID gives (the mimic's own UUID when it copies nobody).
     */
    static Identifier skinOf(MimicEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(entity.copyName());
        if (info != null) return info.getSkin().body().texturePath();
        GameProfile profile = new GameProfile(entity.copyOf().orElse(entity.getUUID()), entity.copyName());
        return DefaultPlayerSkin.get(profile).body().texturePath();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        // extractRenderState has filled the entry for this state's id.
        return EXTRAS.get(state.id).skin();
    }

    /**
     * LYING puts the body on its back and CRAWL face down, both stretched out along its facing;
     * SITTING lowers it. The turn is wrapped in the body yaw, because the base renderer turns to
     * the body yaw itself.
     */
    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        Extra x = EXTRAS.get(state.id);
        poseStack.pushPose();
        if (x != null && x.has(MimicEntity.FLAG_SITTING)) {
            poseStack.translate(0.0F, -SIT_DROP, 0.0F);
        }
        if (x != null && (x.has(MimicEntity.FLAG_LYING) || x.has(MimicEntity.FLAG_CRAWL))) {
            float yaw = (float) Math.toRadians(180.0F - state.bodyRot);
            // +90° about X tips the head backwards (on the back), -90° forwards (face down).
            float tip = (float) Math.toRadians(x.has(MimicEntity.FLAG_LYING) ? 90.0F : -90.0F);
            poseStack.translate(0.0F, LIE_LIFT, 0.0F);
            poseStack.mulPose(new Quaternionf().rotationY(yaw).rotateX(tip).rotateY(-yaw));
        }
        super.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /**
     * The mimic's tells, drawn over the player model: the tag arm on the right arm always, and the
     * mimic face over the head while FACE is on, played from the moment it was switched on. It is
     * added to the mimic's renderer and to every player renderer; it draws only for avatars that
     * are mimics.
     */
    public static class Overlays extends RenderLayer<AvatarRenderState, PlayerModel> {
        /** glTF is Y-up with its front at +Z; the model space here is Y-down with the face at -Z. */
        static final Matrix4f FACE_LOCAL = new Matrix4f().translate(0.0F, 0.0F, -0.27F).rotateX((float) Math.PI);
        /** From the hand end of the 12-pixel arm, reaching up along it. */
        static final Matrix4f ARM_LOCAL = new Matrix4f().translate(-0.0625F, 0.75F, 0.0F).rotateX((float) Math.PI);

        public Overlays(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
            Extra x = EXTRAS.get(state.id);
            if (x == null || state.isInvisible) return;
            PlayerModel model = getParentModel();
            LoadedGlb arm = GlbModelCache.INSTANCE.get(AssetIds.TAG_ARM);
            if (arm != null) {
                draw(poseStack, collector, model.rightArm, arm, arm.restPose(), ARM_LOCAL, light);
            }
            LoadedGlb face = GlbModelCache.INSTANCE.get(AssetIds.MIMIC_FACE);
            if (face != null && x.has(MimicEntity.FLAG_FACE)) {
                // The face plays its first clip once from the switch-on; without one it rests.
                String clip = face.rig().clips().isEmpty() ? "" : face.rig().clips().keySet().iterator().next();
                Pose pose = clip.isEmpty() ? face.restPose()
                        : GlbDrawer.sample(new Pose(face.rig()), clip,
                                GlbDrawer.clipTime(face.rig(), clip, x.faceSeconds(), false)).computeGlobals();
                // The head's turn includes PlayerModelMixin's twist, so a WRONG face stays on its head.
                draw(poseStack, collector, model.head, face, pose, FACE_LOCAL, light);
            }
        }

        /** Draws a GLB in a model part's space: moved to the part's pivot (in pixels) and turned with it. */
        static void draw(PoseStack poseStack, SubmitNodeCollector collector, ModelPart part, LoadedGlb glb,
                         Pose pose, Matrix4f local, int light) {
            poseStack.pushPose();
            poseStack.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
            poseStack.mulPose(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
            GlbDrawer.draw(collector, poseStack, glb, null, pose, local, light, GlbDrawer.Fx.NONE);
            poseStack.popPose();
        }
    }
}
