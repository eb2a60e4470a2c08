package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.assets.AssetIds;
import me.c356.weraisedamonster.assets.ClipEvents;
import me.c356.weraisedamonster.client.WeRaisedAMonsterClient;
import me.c356.weraisedamonster.client.fx.BeakFx;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PodkidyshRenderer extends EntityRenderer<PodkidyshEntity, PodkidyshRenderer.State> {

    public static final class State extends EntityRenderState {
        int entityId;
        int stage;
        int flags;
        String action = "";
        int actionTick;
        boolean actionLoop;
        double now;
        double speed;
        /** Moving against its facing; selects the backwards walk. */
        boolean backward;
        /** Body yaw interpolated to the partial tick. */
        float bodyYaw;
        /** Offset from the entity to the carrier's shoulder; null when not perching. */
        Vec3 shoulderOffset;
        float headYaw;
        float talk;
        boolean talking;
        int hurtTicks;
        /** Seconds since the dissolve began, or -1 when not dissolving. */
        double dissolveSeconds = -1;
        final ItemStackRenderState carried = new ItemStackRenderState();
        boolean hasCarried;
        int patches;
        int patchRgb;
        final ItemStackRenderState face = new ItemStackRenderState();
        boolean hasFace;
        String attach = "";
        /** Vanilla puppet drawn in front of the body ({@link VanillaCorpses}); null unless attached. */
        LivingEntityRenderState puppet;
        double puppetDx, puppetDz;
    }

    /** Per-entity animation players… */
    private final Map<Integer, CreatureAnimator> animators = new HashMap<>();
    /** …and the clip each last played, reported by {@link #clipOf}. */
    private static final Map<Integer, String> CLIPS = new ConcurrentHashMap<>();
    /**
     * Returns an empty string when no clip has been recorded.
     */
    public static String clipOf(int entityId) {
        return CLIPS.getOrDefault(entityId, "");
    }

    /** Pose telemetry, recorded only while {@link #probePoses} is on. */
    public record PoseProbe(String clip, float time, float rate, float cap, double speed,
                            float footX, float footY, float footZ, float headY, float lidDeg,
                            double renderX, double renderZ, float bodyYaw) {}

    private static final Map<Integer, PoseProbe> PROBES = new ConcurrentHashMap<>();

    /** When off, no pose telemetry is recorded. */
    public static volatile boolean probePoses;

    /** Pose telemetry for {@code entityId}, or null if none has been recorded. */
    public static PoseProbe poseOf(int entityId) {
        return PROBES.get(entityId);
    }

    /** What {@link #poseOf} reports, measured from the solved pose. */
    static PoseProbe probe(CreatureAnimator anim, Pose pose, State s) {
        RigAsset rig = pose.rig();
        Vector3f g = new Vector3f(), h = new Vector3f();
        int foot = rig.findNode("foot_l");
        if (foot >= 0) pose.global(foot).getTranslation(g);
        int head = rig.findNode("head");
        if (head >= 0) pose.global(head).getTranslation(h);
        // Angle of the upper eyelid away from its rest rotation, in degrees
        float lid = 0;
        int lidNode = rig.findNode("eyelid_upper_l");
        if (lidNode >= 0) {
            float[] c = pose.localTrs(lidNode);
            float[] r = rig.node(lidNode).restRotation();
            // The rotation sits in localTrs[3..6] as x, y, z, w. The abs makes q and -q count as
            // the same rotation. The min keeps rounding above 1 out of acos, where it would give
            // NaN.
            double dot = Math.abs(c[3] * r[0] + c[4] * r[1] + c[5] * r[2] + c[6] * r[3]);
            // The angle between the two rotations is 2·acos(|dot|). For example, a dot of 0.966
            // gives about 15°, so 30°.
            lid = (float) Math.toDegrees(2 * Math.acos(Math.min(1, dot)));
        }
        return new PoseProbe(anim.currentClip(), anim.currentClipTime(), anim.currentRate(), anim.currentCap(),
            anim.currentSpeed(), g.x, g.y, g.z, h.y, lid, s.x, s.z, s.bodyYaw);
    }

    private final ItemModelResolver itemModelResolver;

    public PodkidyshRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.itemModelResolver = ctx.getItemModelResolver();
        // No vanilla shadow is drawn.
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Width multiplier per stage: 1 except stage 3, which takes the server's reported value when there is
     *  one and the config value otherwise. */
    static float widthScale(int stage) {
        // Only stage 3 is widened. A positive server value wins over the config value.
        if (stage != 3) return 1f;
        float server = WeRaisedAMonsterClient.serverS3Width;
        return server > 0f ? server : (float) MonsterConfig.get().s3WidthScale;
    }

    /** Joints the blood overlay covers on stages without a blood mesh. */
    static final List<String> BEAK_JOINTS = List.of("beak_ul", "beak_ur", "beak_ll", "beak_lr");

    /** The local-space matrix: body yaw, then the stage width and the perch shrink. */
    static Matrix4f bodyMatrix(State state) {
        float w = widthScale(state.stage);
        boolean perched = state.shoulderOffset != null;
        float s = perched ? PERCH_SCALE : 1f;
        // Yaw first, then scale: X and Z take width × perch, and Y takes perch alone. For example,
        // a width of 1.2 while perched scales X and Z by 0.6 and Y by 0.5.
        return new Matrix4f().rotateY((float) Math.toRadians(-state.bodyYaw)).scale(w * s, s, w * s);
    }

    /** Which mesh to draw: {@code <stage>_blood} when bloodied and such a mesh exists, the plain stage otherwise. */
    static String assetFor(int stage, int flags) {
        String base = AssetIds.stage(stage);
        // Flag bit 1 marks the creature as bloodied.
        return (flags & 1) != 0 && AssetIds.HAS_BLOOD.contains(base) ? base + "_blood" : base;
    }

    @Override
    protected AABB getBoundingBoxForCulling(PodkidyshEntity entity) {
        // Cull box from the base stage model's idle clip. It falls back to the entity box until
        // that model is loaded.
        LoadedGlb m = GlbModelCache.INSTANCE.all().get(AssetIds.stage(entity.visualStage()));
        return m == null ? entity.getBoundingBox()
            : GlbDrawer.cullBox(m, "idle",
                entity.getX(), entity.getY(), entity.getZ(),
                widthScale(entity.visualStage()), 1f);
    }

    @Override
    public void extractRenderState(PodkidyshEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.entityId = entity.getId();
        state.stage = entity.visualStage();
        state.flags = entity.flags();
        state.action = entity.action();
        state.actionTick = entity.actionStartTick();
        state.actionLoop = entity.actionLoop();
        long gameTime = entity.level().getGameTime();
        // Seconds at 20 ticks per second. For example, tick 100 at a partial tick of 0.5 gives
        // 5.025.
        state.now = (gameTime + partialTick) / 20.0;

        double dx = entity.getX() - entity.xOld, dz = entity.getZ() - entity.zOld;
        state.speed = Math.sqrt(dx * dx + dz * dz);
        state.bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        // Moving against its own facing
        double fw = Math.toRadians(state.bodyYaw);
        // In Minecraft, (-sin, cos) of the yaw is the forward direction. A negative dot with the
        // step means moving backwards. Below 0.01 blocks per tick the flag stays off, so
        // near-still jitter doesn't flip the walk.
        state.backward = state.speed > 0.01 && (-Math.sin(fw) * dx + Math.cos(fw) * dz) < 0;

        int talkTicks = entity.talkTicks();
        double talkT = (gameTime - entity.talkStartTick() + partialTick) / 20.0; // seconds since talking began
        // Talking only inside [0, talkTicks/20] s. For example, 40 ticks give a 2 s window.
        state.talking = talkTicks > 0 && talkT >= 0 && talkT <= talkTicks / 20.0;
        state.talk = state.talking ? CreatureAnimator.talkEnvelope(talkT, talkTicks / 20.0) : 0f;
        state.hurtTicks = entity.hurtTime;
        state.patches = entity.patches();
        state.patchRgb = PatchColors.rgb(entity.patchOwner(), entity.patchRgb());
        state.attach = entity.attached();
        state.puppet = null;
        if (state.attach.startsWith("vanilla:")) {
            String spec = state.attach.substring("vanilla:".length());
            // The spec is "type|look". Without a bar, look is empty.
            int bar = spec.indexOf('|');
            String type = bar < 0 ? spec : spec.substring(0, bar);
            String look = bar < 0 ? "" : spec.substring(bar + 1);
            // 0.85 blocks straight ahead of the body's facing
            double fy = Math.toRadians(state.bodyYaw);
            double fwd = 0.85;
            // Yaw 0 puts the puppet at +0.85 Z. Yaw 90 puts it at -0.85 X.
            state.puppetDx = -Math.sin(fy) * fwd;
            state.puppetDz = Math.cos(fy) * fwd;
            // Walk while moving or while the puppet_walk action plays
            boolean walking = entity.getDeltaMovement().horizontalDistanceSqr() > 1e-4
                || "puppet_walk".equals(entity.action());
            state.puppet = VanillaCorpses.puppet(type, look,
                entity.position().add(state.puppetDx, 0, state.puppetDz), state.bodyYaw, walking,
                state.ageInTicks, partialTick);
        }
        String faceOf = entity.faceOf();
        // An empty face spec clears the stack, so no stale face is drawn.
        state.hasFace = !faceOf.isEmpty();
        if (state.hasFace)
            itemModelResolver.updateForNonLiving(state.face, headOf(faceOf), ItemDisplayContext.HEAD, entity);
        else state.face.clear();

        // Riding a shoulder: draw at the carrier's shoulder, turned with the carrier's body, standing still
        state.shoulderOffset = null;
        int host = entity.shoulderCarrierId();
        if (host >= 0 && entity.level().getEntity(host) instanceof LivingEntity rider) {
            Vec3 perch = PodkidyshEntity.shoulderPos(rider, partialTick);
            // Measured from the interpolated render position, so getRenderOffset shifts the whole
            // draw onto the shoulder.
            state.shoulderOffset = perch.subtract(state.x, state.y, state.z);
            // This override comes after the backward and puppet calculations, which still use the
            // creature's own yaw.
            state.bodyYaw = Mth.rotLerp(partialTick, rider.yBodyRotO, rider.yBodyRot);
            state.speed = 0;
        }

        int ds = entity.dissolveStartTick();
        // A start tick of 0 or less counts as not dissolving.
        state.dissolveSeconds = ds > 0 ? (gameTime - ds + partialTick) / 20.0 : -1;

        state.hasCarried = !entity.carried().isEmpty();
        if (state.hasCarried)
            itemModelResolver.updateForNonLiving(state.carried, entity.carried(),
                ItemDisplayContext.GROUND, entity);
        else state.carried.clear();

        // Flag 8 gives flames and 0x10 gives smoke. Both are spawned from render-state extraction,
        // not from entity ticking.
        if ((state.flags & 8) != 0 || (state.flags & 0x10) != 0)
            spawnFx(entity, state);
    }

    @Override
    public boolean shouldRender(PodkidyshEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden from its own carrier in first person
        if (entity.onShoulder() && mc.player != null && entity.shoulderCarrierId() == mc.player.getId()
            && mc.options.getCameraType().isFirstPerson())
            return false;
        // The beak overlay is placed at the camera, so it is never culled
        if (beakFx(entity.stage())) return true;
        return super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** On a shoulder, the draw origin moves to the carrier's shoulder. */
    @Override
    public Vec3 getRenderOffset(State state) {
        return state.shoulderOffset != null ? state.shoulderOffset : super.getRenderOffset(state);
    }

    /** Stage 4 with the beak effect active, seen in first person: the beak overlay replaces the body. */
    static boolean beakFx(int stage) {
        return stage == 4 && BeakFx.active()
            && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    // Beak bone rotations when fully open; the rest rotations slerp toward these.
    static final float[][] BEAK_OPEN = {
        {-0.311f, -0.362f, 0.000f, 0.879f}, {-0.311f, 0.362f, 0.000f, 0.879f},
        {0.311f, -0.362f, 0.000f, 0.879f},  {0.311f, 0.362f, 0.000f, 0.879f},
    };
    static final String[] BEAK_NODES = {"beak_ul", "beak_ur", "beak_ll", "beak_lr"};

    /** Scale of the beak overlay. */
    public static float beakScale = 2.6f;
    public static float beakUp = 0.05f;
    /** Negative is forward (the camera looks down -Z) */
    public static float beakForward = -0.45f;
    /** Extra height that shrinks away as the effect enters */
    public static float beakEnterLift = 0.0f;
    /** Draw only the beak bones, not the rest of the head */
    public static boolean beakOnly = false;
    public static float beakBrightness = 0.75f;
    /** ARGB tint of the beak overlay */
    public static int beakTint = -1942222840;
    /** Extra pitch of the overlay, in degrees */
    public static float beakPitch = 8f;

    /** Reused pose for the beak overlay */
    private Pose beakPose;

    /**
     * Draws only the head subtree, held in front of the camera, with the beak bones blended toward open by
     * {@link BeakFx#open()}.
     */
    private void submitBeakFx(State state, PoseStack poseStack, SubmitNodeCollector collector,
                              LoadedGlb model, CameraRenderState cam) {
        RigAsset rig = model.rig();
        int head = rig.findNode("head");
        if (head < 0) return;
        // A new pose is made only when the rig object changes, such as after a model reload.
        if (beakPose == null || beakPose.rig() != rig) beakPose = new Pose(rig);
        // The pose is reused, so it starts from rest each frame to drop last frame's blend.
        Pose pose = beakPose.setRest();
        float open = BeakFx.open();
        // Blend each beak bone from rest toward open
        Quaternionf q = new Quaternionf();
        for (int k = 0; k < BEAK_NODES.length; k++) {
            int n = rig.findNode(BEAK_NODES[k]);
            if (n < 0) continue;
            float[] trs = pose.localTrs(n);
            float[] o = BEAK_OPEN[k];
            // At open = 0 the bone stays at rest. At 1 it takes the BEAK_OPEN rotation.
            new Quaternionf(trs[3], trs[4], trs[5], trs[6])
                .slerp(new Quaternionf(o[0], o[1], o[2], o[3]), open, q);
            trs[3] = q.x; trs[4] = q.y; trs[5] = q.z; trs[6] = q.w;
            pose.setLocalTrs(n, trs);
        }
        pose.computeGlobals();
        // Head transform, copied before the subtree culling below
        Matrix4f g = new Matrix4f(pose.global(head));
        if (beakOnly) {
            int[] keep = new int[BEAK_NODES.length];
            for (int k = 0; k < keep.length; k++) keep[k] = rig.findNode(BEAK_NODES[k]);
            pose.keepSubtrees(keep, head);
        } else {
            pose.keepSubtree(head);
            // Hide eyes and crest
            for (int n = 0; n < rig.nodeCount(); n++) {
                String name = rig.node(n).name();
                if (name.startsWith("eye") || name.startsWith("crest") || name.startsWith("socket_eye"))
                    pose.scaleSubtree(n, 0f);
            }
        }
        Vector3f h = g.getTranslation(new Vector3f());
        // Normalised because the global matrix carries scale.
        Quaternionf hr = g.getUnnormalizedRotation(new Quaternionf()).normalize();
        Matrix4f rcam = new Matrix4f().rotateY((float) Math.toRadians(-cam.yRot)).rotateX((float) Math.toRadians(cam.xRot));
        float lift = (1f - BeakFx.enter()) * beakEnterLift;
        // The offset is given in camera space: up, then forward along -Z.
        Vector3f at = rcam.transformDirection(new Vector3f(0f, beakUp + lift, beakForward));
        // Cancel the pose stack's translation so the head is placed relative to the camera
        Vector3f off = poseStack.last().pose().getTranslation(new Vector3f());
        // Read right to left: move the head to the origin, undo its animated rotation, scale,
        // pitch, turn with the camera, move to the camera-space offset, then cancel the pose
        // stack's translation. The result is a head that always faces along the view, whatever the
        // clip does to it.
        Matrix4f local = new Matrix4f().translation(-off.x, -off.y, -off.z)
            .translate(at).mul(rcam).rotateX((float) Math.toRadians(beakPitch))
            .scale(beakScale).rotate(hr.conjugate()).translate(-h.x, -h.y, -h.z);
        // These three meshes are hidden from the overlay.
        GlbDrawer.Fx fx = new GlbDrawer.Fx(0f, 0f, 0f,
            beakTint, beakBrightness, 0f, Set.of(
                "podkidysh_s4_eyes_extra", "podkidysh_s4_claw_r", "Cube"),
            0f, 0, 0f, List.of());
        GlbDrawer.draw(collector, poseStack, model, null, pose, local,
            state.lightCoords, fx, false);
    }

    /** The egg pushed out during the {@code push_out} clip, placed by {@link ClipEvents#pushOutEgg}. */
    private void submitEgg(State state, PoseStack poseStack, SubmitNodeCollector collector,
                           CreatureAnimator anim, Matrix4f local) {
        // Needs both flag 0x40 and the push_out clip to be playing.
        if (!((state.flags & 0x40) != 0 && "push_out".equals(anim.currentClip()))) return;
        LoadedGlb egg = GlbModelCache.INSTANCE.get("egg_blue");
        if (egg == null) return;
        float[] eggPos = ClipEvents.pushOutEgg(anim.currentClipTime());
        Matrix4f eggLocal = new Matrix4f(local).translate(eggPos[0],
            eggPos[1] - 0.075f, eggPos[2]);
        GlbDrawer.draw(collector, poseStack, egg, null, egg.restPose(), eggLocal,
            state.lightCoords, GlbDrawer.Fx.NONE
                .withGlow(GlbDrawer.glowForLight(state.lightCoords)));
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cam) {
        super.submit(state, poseStack, collector, cam);
        // Flag 4 hides everything drawn after super.submit.
        if ((state.flags & 4) != 0) return;

        if (state.puppet != null)
            VanillaCorpses.submit(state.puppet, cam,
                state.puppetDx, 0, state.puppetDz, poseStack, collector);

        String asset = assetFor(state.stage, state.flags);
        LoadedGlb model = GlbModelCache.INSTANCE.get(asset);
        if (model == null) return;

        String base = AssetIds.stage(state.stage);

        // The beak overlay replaces the body entirely
        if (beakFx(state.stage)) {
            submitBeakFx(state, poseStack, collector, model, cam);
            return;
        }

        // LOD selection: weak PCs get the decimated mesh past the configured distance.
        if (MonsterConfig.get().weakPcLod) {
            double dist = Math.sqrt(state.distanceToCameraSq);
            String lodId = AssetIds.lodFor(base, dist, true, MonsterConfig.get().weakPcLodDistance);
            if (!lodId.equals(base)) {
                LoadedGlb lodModel = GlbModelCache.INSTANCE.all().get(lodId);
                // If the LOD mesh is not loaded, the full mesh is kept.
                if (lodModel != null) model = lodModel;
            }
        }

        // One animator per entity id, created on first draw.
        CreatureAnimator anim = animators.computeIfAbsent(state.entityId, k -> new CreatureAnimator());
        // Stride scales with body width
        anim.setStrideScale(widthScale(state.stage));
        anim.setBackward(state.backward);
        // Turn-in-place: a turn clip, when one starts, takes over the action (see the Turn class)
        String action = state.action;
        int actionTick = state.actionTick;
        boolean actionLoop = state.actionLoop;
        Turn turn = turns.computeIfAbsent(state.entityId, k -> new Turn());
        // Without both turn clips, Turn only mirrors the body yaw and never returns a clip.
        String turning = turn.update(state, model.rig().hasClip("turn_l") && model.rig().hasClip("turn_r"));
        if (turning != null) {
            action = turning;
            // Turn start seconds become a game tick. For example, 12.35 s gives tick 247.
            actionTick = (int) Math.round(turn.start * 20.0);
            actionLoop = false;
        }

        Pose pose = anim.update(model.rig(), state.stage, action, actionTick, actionLoop,
            state.now, state.speed, state.talking, state.talk);
        // Updated on every draw, so clipOf reports the clip from the latest frame.
        CLIPS.put(state.entityId, anim.currentClip());
        if (probePoses) PROBES.put(state.entityId, probe(anim, pose, state));
        Matrix4f local = bodyMatrix(state);

        // Head turned around: 180° or 120° about Y
        if ((state.flags & 0x100) != 0) {
            int head = model.rig().findNode("head");
            if (head >= 0) pose.rotateSubtree(head, (float) Math.PI, 0, 1, 0);
        }
        if ((state.flags & 0x80) != 0) {
            int head = model.rig().findNode("head");
            if (head >= 0) pose.rotateSubtree(head, (float) Math.toRadians(120), 0, 1, 0);
        }
        // The worn face item stands in for the head, so the head itself is shrunk away
        if (state.hasFace) {
            int head = model.rig().findNode("head");
            if (head >= 0) pose.scaleSubtree(head, 0.02f);
        }
        GlbDrawer.Fx fx = GlbDrawer.Fx.NONE;
        if ((state.flags & 2) != 0)
            fx = fx.withHidden(Set.of("podkidysh_s4_claw_r"));
        if (state.hurtTicks > 0)
            fx = fx.withTint((int) ((state.hurtTicks / 10f) * 140) << 24 | 0xC01010);
        if (state.dissolveSeconds >= 0)
            fx = fx.withDissolve((float) Math.min(1.0, state.dissolveSeconds / 4.0));
        fx = fx.withGlow(GlbDrawer.glowForLight(state.lightCoords));
        // Stages without a _blood mesh get the blood overlay instead
        if ((state.flags & 1) != 0 && !AssetIds.HAS_BLOOD.contains(base))
            fx = fx.withBlood(1f, BEAK_JOINTS);
        if (state.stage == 3 && state.patches > 0)
            fx = fx.withPatches(state.patches / 3f, state.patchRgb);

        // Separate emissive model, where the stage has one
        LoadedGlb glow = AssetIds.HAS_GLOW.contains(base) ? GlbModelCache.INSTANCE.all().get(base + "_glow") : null;
        GlbDrawer.draw(collector, poseStack, model, glow, pose, local, state.lightCoords, fx);

        if (state.hasCarried) submitCarried(state, poseStack, collector, model, pose, local);
        if (state.hasFace) submitFace(state, poseStack, collector, model, pose, local);
        submitAttached(state, poseStack, collector, model, pose, local, anim);
        submitEgg(state, poseStack, collector, anim, local);

        // Memory hygiene: drop animators for entities that are gone
        if (animators.size() > 64) {
            animators.keySet().removeIf(id -> Minecraft.getInstance().level == null
                || Minecraft.getInstance().level.getEntity(id) == null);
            // The other per-entity maps are trimmed to the surviving animator ids.
            CLIPS.keySet().retainAll(animators.keySet());
            attachPoses.keySet().retainAll(animators.keySet());
            turns.keySet().retainAll(animators.keySet());
            PROBES.keySet().retainAll(animators.keySet());
        }
    }

    /** Cached face stacks per spec. */
    private static final Map<String, ItemStack> HEADS = new HashMap<>();
    /** The face stack for a spec: {@code item:<id>} gives that item, anything else a player head with that
     *  profile name. */
    static ItemStack headOf(String spec) {
        // Entries are cached per spec string and never removed.
        return HEADS.computeIfAbsent(spec, name -> {
            // "item:" is 5 characters, so the rest is the item identifier.
            if (name.startsWith("item:"))
                return new ItemStack(
                    BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(name.substring(5))));
            ItemStack st = new ItemStack(Items.PLAYER_HEAD);
            st.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(name));
            return st;
        });
    }

    /** Offset of the femur prop relative to the right-hand socket. */
    static final Matrix4f FEMUR_IN_HANDS = new Matrix4f(-1.5595518e-07f, -0.99878955f, -0.04918411f, 0f,
        1.5858407e-07f, -0.04918404f, 0.9987895f, 0f, -1.0000001f, -1.5495247e-07f, 9.680407e-08f, 0f,
        0.22686814f, 0.022010658f, -0.056051143f, 1f);

    /** Vertical drop of each pelt mask below the head-top socket. */
    static final Map<String, Float> PELT_DROP = Map.of(
        "pelt_mask_sheep", -0.32892007f,
        "pelt_mask_pig", -0.32777244f);
    /** Per-entity pose of the animated dog puppet prop. */
    private final Map<Integer, Pose> attachPoses = new HashMap<>();

    /**
     * The attached prop: the dog puppet follows the creature's clip; other props are drawn at rest on a
     * socket (the hand for the femur, the head top for pelt masks, else the gift or hand socket by stage).
     */
    private void submitAttached(State state, PoseStack poseStack, SubmitNodeCollector collector,
                                LoadedGlb model, Pose pose, Matrix4f local, CreatureAnimator anim) {
        if (state.attach.isEmpty()) return;
        LoadedGlb prop = GlbModelCache.INSTANCE.get(state.attach);
        if (prop == null) return;
        GlbDrawer.Fx fx = GlbDrawer.Fx.NONE.withGlow(GlbDrawer.glowForLight(state.lightCoords));
        if (state.attach.equals("dog_puppet")) {
            Pose dog = attachPoses.computeIfAbsent(state.entityId, k -> new Pose(prop.rig()));
            // The puppet pose is rebuilt when the prop's rig object changes.
            if (dog.rig() != prop.rig()) { dog = new Pose(prop.rig()); attachPoses.put(state.entityId, dog); }
            // Play the creature's current clip if the puppet has it, else hold the first frame of puppet_walk
            String clip = anim.currentClip();
            if (prop.rig().hasClip(clip))
                GlbDrawer.sample(dog, clip, anim.currentClipTime()).computeGlobals();
            else
                GlbDrawer.sample(dog, "puppet_walk", 0f).computeGlobals();
            GlbDrawer.draw(collector, poseStack, prop, null, dog, local, state.lightCoords, fx);
            return;
        }
        String socket; Matrix4f offset;
        if (state.attach.equals("bones_femur")) {
            socket = "socket_hand_r";
            offset = FEMUR_IN_HANDS;
        }
        else if (PELT_DROP.containsKey(state.attach)) {
            socket = "socket_head_top";
            offset = new Matrix4f().translate(0f, PELT_DROP.get(state.attach), 0f);
        } else {
            // Stages 0-2 use the gift socket. Later stages use the right hand.
            socket = state.stage <= 2 ? "socket_gift" : "socket_hand_r";
            offset = new Matrix4f();
        }
        int node = model.rig().findNode(socket);
        if (node < 0) return;
        // Socket global in body space, then the prop's offset from that socket.
        Matrix4f m = new Matrix4f(local).mul(pose.global(node)).mul(offset);
        GlbDrawer.draw(collector, poseStack, prop, null, prop.restPose(), m, state.lightCoords, fx);
    }

    /**
     * Turn-in-place for stage 3 and up while standing free: the drawn yaw eases toward the body yaw, and a
     * gap of {@link #TURN_START} degrees or more (or a head turned at least 70° away) plays
     * {@code turn_l}/{@code turn_r}, sweeping {@link #TURN_DEGREES} over {@link #TURN_SECONDS}.
     */
    static final class Turn {
        static final float TURN_START = 60f, TURN_DEGREES = 90f;
        static final double TURN_SECONDS = 0.80;
        static final float EASE_DEG_PER_SEC = 150f; // free-turn tracking rate (deg/s)
        float visual = Float.NaN;
        double start = -1, last = -1; // start < 0 while tracking freely
        float from; int dir;

        /** Updates the drawn yaw, writes it into {@code state}, and returns the turn clip to play, or null. */
        String update(PodkidyshRenderer.State state, boolean hasClips) {
            // Frame time is clamped to [0, 0.25] s, and the first call uses 0, so a pause or hitch
            // cannot swing the yaw in one jump.
            double dt = last < 0 ? 0 : Math.max(0, Math.min(0.25, state.now - last));
            last = state.now;
            // Free turning needs both turn clips, stage 3 or up, a speed under 0.012 blocks per
            // tick, no action, no perch, and none of flags 4, 0x20 or 0x100.
            boolean free = hasClips && state.stage >= 3 && state.speed < 0.012 && state.action.isEmpty()
                && state.shoulderOffset == null && (state.flags & 0x124) == 0;
            // The first call only seeds the drawn yaw from the body yaw.
            if (!free || Float.isNaN(visual)) {
                visual = state.bodyYaw;   // not turning freely: heading follows the body, no clip
                start = -1;
                return null;
            }
            if (start >= 0) {
                double p = (state.now - start) / TURN_SECONDS;
                if (p < 1) {
                    double u = Math.max(0, p);
                    // For example, p = 0.25 gives e = 0.15625, so the yaw sits 14° into the 90°
                    // sweep. At p = 0.5 it sits at 45°.
                    double e = u * u * (3 - 2 * u);                    // smoothstep ease-in-out
                    visual = from + dir * TURN_DEGREES * (float) e;
                    state.bodyYaw = visual;
                    return dir > 0 ? "turn_r" : "turn_l";
                }
                // Snap to the exact end of the sweep. The gap is then checked again in this same
                // frame, so a remaining gap of 60° or more starts the next turn at once.
                visual = from + dir * TURN_DEGREES;
                start = -1;
            }
            // A head turned far enough off the drawn body drives the turn instead of the body yaw
            float delta = Mth.wrapDegrees(state.bodyYaw - visual);
            float look = Mth.wrapDegrees(state.headYaw - visual);
            // The head only takes over when it is at least 70° off and further off than the body.
            if (Math.abs(look) >= 70f && Math.abs(look) > Math.abs(delta)) delta = look;
            // The turn starts from the current drawn yaw. Its start time, in seconds, becomes the
            // action start tick in submit.
            if (Math.abs(delta) >= TURN_START) { from = visual; dir = delta > 0 ? 1 : -1; start = state.now; state.bodyYaw = visual; return dir > 0 ? "turn_r" : "turn_l"; }
            float step = EASE_DEG_PER_SEC * (float) dt;
            // Eases at most 150°/s toward the body yaw. For example, dt = 0.05 s allows 7.5°.
            visual += Math.max(-step, Math.min(step, delta));
            state.bodyYaw = visual;
            return null;
        }
    }

    private final Map<Integer, Turn> turns = new HashMap<>();
    static final float PERCH_SCALE = 0.50f; // body scale while riding a shoulder

    static final float FACE_SCALE_S3 = 1f, FACE_SCALE_SMALL = 0.4f, FACE_DROP = 0.06f, FACE_FORWARD = 0.06f;

    /** Rest transform of the head node, per rig. */
    private static final Map<RigAsset, Matrix4f> REST_HEAD = new IdentityHashMap<>();

    /** The face item worn on the head, following the head bone's turn away from its rest pose. */
    private void submitFace(State state, PoseStack poseStack, SubmitNodeCollector collector,
                            LoadedGlb model, Pose pose, Matrix4f local) {
        int node = model.rig().findNode("head");
        if (node < 0) return;
        // Socket position in the body's local space, including width and perch scaling.
        Vector3f t = new Matrix4f(local).mul(pose.global(node)).getTranslation(new Vector3f());
        float s = state.stage >= 3 ? FACE_SCALE_S3 : FACE_SCALE_SMALL;
        // The head's rotation relative to its rest pose
        Matrix4f rest = REST_HEAD.computeIfAbsent(model.rig(), r -> {
            Pose p = new Pose(r).setRest().computeGlobals();
            return new Matrix4f(p.global(node));
        });
        // Head global times the inverse rest global is the head's rotation relative to its rest
        // pose.
        Quaternionf turn = new Matrix4f(pose.global(node)).mul(new Matrix4f(rest).invert())
            .getNormalizedRotation(new Quaternionf());
        poseStack.pushPose();
        poseStack.translate(t.x, t.y, t.z);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-state.bodyYaw)));
        poseStack.mulPose(turn);
        // Lifts by half the face scale less the drop. At stage 3 (s = 1) that is 0.44. At smaller
        // stages (s = 0.4) it is 0.14.
        poseStack.translate(0f, 0.5f * s - FACE_DROP, FACE_FORWARD);
        poseStack.scale(s, s, s);
        state.face.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /** The carried item at the gift socket (stages 0-2) or the right hand, turned with the socket. */
    private void submitCarried(State state, PoseStack poseStack, SubmitNodeCollector collector,
                               LoadedGlb model, Pose pose, Matrix4f local) {
        String socket = state.stage <= 2 ? "socket_gift" : "socket_hand_r";
        int node = model.rig().findNode(socket);
        if (node < 0) return;
        Vector3f t = new Matrix4f(local).mul(pose.global(node)).getTranslation(new Vector3f());
        // Only the yaw is used here, not the local matrix, so the stage width and perch scale
        // don't skew the item's rotation.
        Quaternionf r = new Matrix4f().rotateY((float) Math.toRadians(-state.bodyYaw)).mul(pose.global(node))
            .getNormalizedRotation(new Quaternionf());
        poseStack.pushPose();
        poseStack.translate(t.x, t.y, t.z);
        poseStack.mulPose(r);
        float s = state.stage <= 2 ? 0.45f : 0.6f;
        poseStack.scale(s, s, s);
        state.carried.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    private void spawnFx(PodkidyshEntity entity, State state) {
        Level level = entity.level();
        // Spawns only on game ticks divisible by 3.
        if (level.getGameTime() % 3 != 0) return;
        RandomSource rnd = entity.getRandom();
        if ((state.flags & 0x10) != 0)
            level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                entity.getX() + rnd.nextGaussian() * 0.4, entity.getY() + 0.3,
                entity.getZ() + rnd.nextGaussian() * 0.4, 0, 0.03, 0);
        if ((state.flags & 8) != 0) {
            // Flames at each burn socket of the current pose
            LoadedGlb model = GlbModelCache.INSTANCE.all().get(AssetIds.stage(state.stage));
            // Flames need an animator made by an earlier submit. Until then, none appear. The pose
            // is taken from the plain stage model, not the blood or LOD mesh.
            CreatureAnimator anim = animators.get(state.entityId);
            if (model == null || anim == null) return;
            Pose pose = anim.pose(model.rig());
            Matrix4f local = bodyMatrix(state);
            Vector3f v = new Vector3f();
            // Looks up socket_burn_01 through socket_burn_08. Any that are missing are skipped.
            for (int i = 1; i <= 8; i++) {
                int n = model.rig().findNode(String.format("socket_burn_%02d", i));
                if (n < 0) continue;
                new Matrix4f(local).mul(pose.global(n)).getTranslation(v);
                // About one flame in three is soul fire.
                level.addParticle(rnd.nextInt(3) == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                    entity.getX() + v.x, entity.getY() + v.y, entity.getZ() + v.z,
                    rnd.nextGaussian() * 0.02, 0.04, rnd.nextGaussian() * 0.02);
            }
        }
    }

}
