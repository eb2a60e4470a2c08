/*
 * Builds render states for vanilla living entities posed as lying corpses or walking puppets, and
 * gives every living entity renderer a blood overlay layer. Each pose starts from a cached dummy
 * entity of the requested type and NBT look; extract places and turns it, then has the entity
 * render dispatcher extract its state. lying and puppet then overwrite pose fields in that state
 * and set the BLOOD value, which BloodLayer reads when the state is submitted. The dummy cache is
 * shared static state tied to the current client level. Without register, the BLOOD value is
 * stored but no layer draws it.
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public final class VanillaCorpses {
    /**
     * Per-render-state blood strength; BloodLayer skips null or non-positive values and clamps
     * anything above 1 to full opacity.
     */
    public static final RenderStateDataKey<Float> BLOOD =
            RenderStateDataKey.create(() -> "weraisedamonster:corpse_blood");

    static final Identifier BLOOD_TEX =
            Identifier.fromNamespaceAndPath("weraisedamonster", "textures/entity/corpse_blood.png");
    // deathTime given to lying corpses.
    static final float LYING_DEATH_TIME = 20.0F;

    /**
     * Keyed by "typeId|look"; every entry belongs to the level held in dummiesFor.
     */
    private static final Map<String, LivingEntity> DUMMIES = new HashMap<>();
    private static ClientLevel dummiesFor;
    /**
     * Counts down, so each new dummy gets its own id: the first is Integer.MIN_VALUE/2, the next
     * one lower.
     */
    private static int nextDummyId = Integer.MIN_VALUE / 2;

    private VanillaCorpses() {
    }

    public static void register() {
        // The lambda ignores the entity type, so the layer is added to every living entity
        // renderer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) ->
                helper.register(blood(renderer)));
    }

    private static RenderLayer blood(LivingEntityRenderer<?, ?, ?> renderer) {
        // Raw cast, because the renderer's state and model types are wildcards here.
        return new BloodLayer((RenderLayerParent) renderer);
    }

    // One cached dummy entity per type and look, dropped whenever the client level changes.
    static LivingEntity dummy(String typeId, String look) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded there is nothing to build a dummy in, so callers get null and draw
        // nothing.
        if (level == null) return null;
        // Identity check: after a level change the cache is cleared, so dummies made for the old
        // level are never reused.
        if (dummiesFor != level) {
            DUMMIES.clear();
            dummiesFor = level;
        }
        // For example, a wolf with no look uses the key "minecraft:wolf|".
        String key = typeId + "|" + look;
        LivingEntity d = DUMMIES.get(key);
        if (d != null) return d;

        Identifier id = Identifier.tryParse(typeId);
        // An unparsable id or an unknown type gives null; a type that is not a LivingEntity is not
        // cached, so later calls try to create it again.
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity e = type == null ? null : type.create(level, EntitySpawnReason.LOAD);
        if (e instanceof LivingEntity living) {
            if (!look.isEmpty()) {
                try {
                    CompoundTag tag = TagParser.parseCompoundFully(look);
                    // The look is parsed as an SNBT compound and loaded into the dummy; load
                    // problems are discarded.
                    living.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
                } catch (Exception ex) {
                    // unparsable look -> render the default texture variant
                }
            }
            living.setSilent(true);
            living.setId(nextDummyId--);
            DUMMIES.put(key, living);
            return living;
        }
        return null;
    }

    static LivingEntityRenderState extract(String typeId, String look, Vec3 pos, float yaw, float partialTicks) {
        LivingEntity d = dummy(typeId, look);
        if (d == null) return null;
        d.setPos(pos.x, pos.y, pos.z);
        // Old position and old rotations are set equal to the new ones, so interpolation with
        // partialTicks lands exactly on pos and yaw rather than blending from the dummy's previous
        // use.
        d.setOldPosAndRot();
        d.setYRot(yaw);
        d.yRotO = yaw;
        d.setYBodyRot(yaw);
        d.yBodyRotO = yaw;
        d.setYHeadRot(yaw);
        d.yHeadRotO = yaw;
        EntityRenderState st = Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(d, partialTicks);
        // Returns null if the dispatcher produces a state that is not a living one.
        return st instanceof LivingEntityRenderState l ? l : null;
    }

    static LivingEntityRenderState lying(String typeId, String look, Vec3 pos, float yaw, float blood, float partialTicks) {
        LivingEntityRenderState st = extract(typeId, look, pos, yaw, partialTicks);
        if (st == null) return null;
        // A fixed deathTime holds the dying pose at one point instead of advancing it, and
        // clearing the red overlay removes the hurt tint.
        st.deathTime = LYING_DEATH_TIME;
        st.hasRedOverlay = false;
        st.walkAnimationSpeed = 0.0F;
        // Fixed head angles, in place of whatever the dummy carried.
        st.yRot = 18.0F;
        st.xRot = 25.0F;
        // Wolf-only fields are reset so a sitting, angry or shaking dummy still gets the same
        // lying pose.
        if (st instanceof WolfRenderState w) {
            w.isSitting = false;
            w.isAngry = false;
            w.tailAngle = 0.15F;
            w.headRollAngle = 0.0F;
            w.shakeAnim = 0.0F;
        }
        ((FabricRenderState) st).setData(BLOOD, blood);
        return st;
    }

    // Upright variant of the extracted pose: walking legs, slight tilt and head roll.
    static LivingEntityRenderState puppet(String typeId, String look, Vec3 pos, float yaw, boolean walking, float age, float partialTicks) {
        LivingEntityRenderState st = extract(typeId, look, pos, yaw, partialTicks);
        if (st == null) return null;
        // For example, age 9.5 gives floor(2.375) = 2, so step = 8, and walkAnimationPos = 8 *
        // 0.55 + 0.6 * sin(8.55), about 4.4 + 0.46 = 4.86.
        float step = (float) Math.floor(age / 4.0F) * 4.0F; // walk phase advances in 4-tick steps
        // Between steps the sine term keeps the legs moving; when not walking the walk phase stays
        // at 0.
        st.walkAnimationPos = walking ? step * 0.55F + 0.6F * (float) Math.sin(age * 0.9F) : 0.0F;
        st.walkAnimationSpeed = walking ? 0.85F : 0.1F;
        // Sways the head turn by up to 6 degrees either side of 38 as age increases.
        st.yRot = 38.0F + 6.0F * (float) Math.sin(age * 0.23F);
        st.xRot = 40.0F;
        st.deathTime = 0.0F;
        st.hasRedOverlay = false;
        if (st instanceof WolfRenderState w) {
            w.isSitting = false;
            w.isAngry = false;
            w.tailAngle = 0.10F;
            w.headRollAngle = 0.55F;
            w.shakeAnim = 0.0F;
        }
        ((FabricRenderState) st).setData(BLOOD, 0.8F);
        return st;
    }

    static void submit(LivingEntityRenderState st, CameraRenderState camera, double dx, double dy, double dz, PoseStack poseStack, SubmitNodeCollector collector) {
        // The dispatcher draws the entity through its renderer, which also runs the BloodLayer
        // added by register.
        Minecraft.getInstance().getEntityRenderDispatcher().submit(st, camera, dx, dy, dz, poseStack, collector);
    }

    // Draws a tinted cutout copy of the parent model with the blood texture, its alpha taken
    // from the BLOOD render-state value.
    static final class BloodLayer extends RenderLayer<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
        BloodLayer(RenderLayerParent<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, LivingEntityRenderState state, float yRot, float xRot) {
            Float blood = ((FabricRenderState) state).getData(BLOOD);
            if (blood == null || blood <= 0.0F) return;
            // For example, blood 0.5 gives round(127.5) = 128, packed as 0x80FFFFFF: white RGB
            // leaves the texture colours unchanged and only the alpha varies.
            int a = Math.round(Math.min(1.0F, blood) * 255.0F);
            coloredCutoutModelCopyLayerRender(getParentModel(), BLOOD_TEX, poseStack, collector,
                    light, state, a << 24 | 0xFFFFFF, 1);
        }
    }
}
