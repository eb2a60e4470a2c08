package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.GlbPropEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Renders a {@link GlbPropEntity} from its GLB model, playing the entity's clip and applying its prop effect (tag reveal, dissolves,
 * hologram tint).
 */
public final class GlbPropRenderer extends EntityRenderer<GlbPropEntity, GlbPropRenderer.State> {
    /** Seconds a placed tag takes to fall onto its resting spot. */
    static final double TAG_FALL_SECONDS = 0.45;

    /** Drop height (blocks) above the resting spot. */
    static final double TAG_FALL_HEIGHT = 2.0;

    /** Seconds a missed watcher takes to dissolve. */
    static final double GHOST_SECONDS = 1.5;

    /** Phantom tint for the missed watcher. */
    static final int GHOST_TINT = 0x9CFFD08C;

    /** Solid tint for the placement hologram — a blueprint blue that reads as "unconfirmed" next to the real tag. */
    static final int HATCHLING_TINT = 0x907AB6FF;

    /** The blown tag's molten core colour; its alpha and glow fade out as the tag cools. */
    static final int HOT_TINT_RGB = 0xFF7A1E;

    /**
     * Tint alpha at full heat. It is scaled by heat, so at heat 0.5 the alpha is round(0.5 * 0xB0)
     * = 88.
     */
    static final int HOT_TINT_ALPHA = 0xB0;

    /**
     * Glow at full heat. It is multiplied by heat, so it reaches 0 together with the tint alpha.
     */
    static final float HOT_GLOW = 0.9F;

    /** Height above the resting spot: falls from {@link #TAG_FALL_HEIGHT} to 0 over {@link #TAG_FALL_SECONDS} (outside that window: 0). The tag
     * drops a fixed distance instead of looking for the floor. */
    static float tagFall(double seconds) {
        // A negative time also rests at 0, so a tag whose fx start lies ahead of the current tick
        // sits on its spot instead of hovering.
        if (seconds >= TAG_FALL_SECONDS || seconds < 0.0) return 0.0F;
        double u = seconds / TAG_FALL_SECONDS;
        // Quadratic ease-in: it falls slowly at first, then faster. At 0.225 s, u = 0.5 and the
        // height is 2 * (1 - 0.25) = 1.5 blocks.
        return (float) (TAG_FALL_HEIGHT * (1.0 - u * u));
    }

    /** Dissolve for the missed watcher: eases in from 0.25 to fully gone over {@link #GHOST_SECONDS}. */
    static float ghostDissolve(double seconds) {
        double u = Math.max(0.0, Math.min(1.0, seconds / GHOST_SECONDS));
        // The clamp holds the result in 0.25..1. At 0.75 s, u = 0.5 gives 0.25 + 0.75 * 0.25 =
        // 0.4375. From 1.5 s on it stays 1.0, and negative times stay at 0.25.
        return (float) (0.25 + 0.75 * u * u);
    }

    public static final class State extends EntityRenderState {
        int entityId;

        String asset = "", clip = "";

        boolean loop;

        double clipSeconds;

        float yaw, scale;

        int fx;

        double fxSeconds;

        Set<String> hidden = Set.of();
    }

    /**
     * Poses are reused per entity id across frames. Entries are never removed one by one; the
     * whole map is cleared once it passes 256 entries.
     */
    private final Map<Integer, Pose> poses = new HashMap<>();

    public GlbPropRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(GlbPropEntity entity) {
        // With no loaded model for the asset, culling uses the entity's own box.
        LoadedGlb model = GlbModelCache.INSTANCE.all().get(entity.asset());
        if (model == null) return entity.getBoundingBox();
        return GlbDrawer.cullBox(model, entity.clip(), entity.getX(), entity.getY(), entity.getZ(), entity.modelScale());
    }

    @Override
    public void extractRenderState(GlbPropEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.entityId = entity.getId();
        state.asset = entity.asset();
        state.clip = entity.clip();
        state.loop = entity.loop();
        // Ticks to seconds at 20 ticks per second. partialTicks adds the fraction of the current
        // tick: 30 ticks elapsed plus 0.5 gives 1.525 s.
        state.clipSeconds = (entity.level().getGameTime() - entity.clipStartTick() + partialTicks) / 20.0;
        String hiddenRaw = entity.hiddenNodes();
        // An empty string would split into one empty name, so it maps to the empty set. Names must
        // be distinct, because Set.of rejects duplicates.
        state.hidden = hiddenRaw.isEmpty() ? Set.of() : Set.of(hiddenRaw.split(","));
        state.yaw = entity.getYRot();
        state.scale = entity.modelScale();
        state.fx = entity.fx();
        state.fxSeconds = (entity.level().getGameTime() - entity.fxStartTick() + partialTicks) / 20.0;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        LoadedGlb model = GlbModelCache.INSTANCE.get(state.asset);
        if (model == null) return;

        Matrix4f local = new Matrix4f().rotateY((float) Math.toRadians(-state.yaw)).scale(state.scale);
        // fx 1 draws the two fixed tag models instead of the entity's asset. The asset's own model
        // must still be loaded to get past the check above.
        if (state.fx == 1) {
            // Tag reveal: over tagCoolSeconds the hot model dissolves away while the cool model dissolves in.
            float u = (float) Math.max(0.0, Math.min(1.0, state.fxSeconds / Math.max(0.1, MonsterConfig.get().tagCoolSeconds)));
            LoadedGlb hot = GlbModelCache.INSTANCE.get("tag_356_hot"), cool = GlbModelCache.INSTANCE.get("tag_356");
            // Both models lie flat, turned by the entity's yaw.
            local = new Matrix4f().rotateY((float) Math.toRadians(-state.yaw)).rotateX(-(float) Math.PI / 2.0F).scale(state.scale);
            float fall = tagFall(state.fxSeconds);
            // During the fall the whole tag is lifted straight up by the current drop height.
            if (fall > 0.0F) local = new Matrix4f().translate(0.0F, fall, 0.0F).mul(local);
            // The hot model draws only until u reaches 1. It uses full-bright light (15728880), so
            // the core does not darken in shade.
            if (hot != null && u < 1.0F) {
                // the glow fades faster than the dissolve, so it is gone before the hot model has fully dissolved
                float heat = Math.max(0.0F, 1.0F - u * 1.4F);
                // At u = 0.5, heat is 0.3 and glow is round(0.3 * 176) = 53. Heat hits 0 at about
                // u = 0.71.
                int glow = Math.round(heat * HOT_TINT_ALPHA);
                GlbDrawer.draw(collector, poseStack, hot, hot, hot.restPose(), local, 15728880,
                        GlbDrawer.Fx.NONE.withDissolve(u).withTint(glow << 24 | HOT_TINT_RGB).withGlow(HOT_GLOW * heat));
            }
            // The cool model takes world light. At u = 0 its dissolve is 1, so it is skipped until
            // the reveal starts.
            if (cool != null && u > 0.0F)
                GlbDrawer.draw(collector, poseStack, cool, null, cool.restPose(), local, state.lightCoords,
                        GlbDrawer.Fx.NONE.withDissolve(1.0F - u));
            return;
        }

        // The pose is reused per entity, so sampling does not allocate each frame.
        Pose pose = poses.computeIfAbsent(state.entityId, k -> new Pose(model.rig()));
        if (pose.rig() != model.rig()) {
            // pose arrays are sized per rig: rebuild when the model's rig has been swapped
            pose = new Pose(model.rig());
            poses.put(state.entityId, pose);
        }
        float t = GlbDrawer.clipTime(model.rig(), state.clip, state.clipSeconds, state.loop);
        GlbDrawer.sample(pose, state.clip, t).computeGlobals();
        GlbDrawer.Fx fx = GlbDrawer.Fx.NONE.withHidden(state.hidden).withGlow(GlbDrawer.glowForLight(state.lightCoords));
        // World light by default; only the hologram overrides it below.
        int light = state.lightCoords;
        if (state.fx == 2) // the tag's pop: dissolve over three seconds
            fx = fx.withDissolve((float) Math.min(1.0, state.fxSeconds / 3.0));
        else if (state.fx == 3) // the watcher leaving empty-handed: a slow tinted dissolve
            fx = fx.withDissolve(ghostDissolve(state.fxSeconds)).withTint(GHOST_TINT).withGlow(1.25F);
        else if (state.fx == 4) { // placement hologram for an unconfirmed tag-back: blueprint tint, full-bright
            fx = fx.withTint(HATCHLING_TINT);
            light = 15728880;
        }
        // Assets listed in HAS_GLOW draw an extra emissive `_glow` model over the base one.
        LoadedGlb glow = AssetIds.HAS_GLOW.contains(state.asset)
                ? GlbModelCache.INSTANCE.all().get(state.asset + "_glow")
                : null;
        GlbDrawer.draw(collector, poseStack, model, glow, pose, local, light, fx);

        // keep the per-entity pose cache from growing without bound
        if (poses.size() > 256) poses.clear();
    }
}
