/*
 * Draws four procedural effects (flames, shockwave, embers, smoke) for an effect entity, picked by
 * the entity's kind string. extractRenderState copies the entity's kind, radius, height, age with
 * partial ticks, life and id into State. submit then stores the camera orientation and dispatches
 * to one effect method. Each effect rebuilds its geometry every frame from age and the stateless
 * hash, so particles keep their identity without any stored particle state. Geometry goes through
 * the billboard and quad helpers down to vtx (grey color, opaque) or vtxA (white, variable alpha).
 */
package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.c356.weraisedamonster.entity.FxEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Procedural effect rendering for the four effect kinds (flames, shockwave, embers, smoke). Every
 * look is arithmetic over a handful of sprites. Coordinates are in the entity's local space.
 */
public final class FxRenderer extends EntityRenderer<FxEntity, FxRenderer.State> {
	public static final class State extends EntityRenderState {
		/**
		 * An empty or unknown kind falls to the empty default branch in submit, so nothing is
		 * drawn.
		 */
		String kind = "";
		float radius;
		float height;
		float age;
		int life;
		/**
		 * Starts as identity and is only overwritten in submit. When the camera orientation is
		 * null, embers and smoke build their billboards from the value already held here.
		 */
		Quaternionf camera = new Quaternionf();
		int seed;
	}

	static final Identifier FLAME = tex("flame_sheet");
	static final Identifier SPARK = tex("spark");
	static final Identifier RING = tex("shockwave");
	static final Identifier SMOKE = tex("smoke");
	static final Identifier ASH = tex("ash");

	/**
	 * Packed light with both block and sky light at 15, so effects ignore world lighting.
	 */
	static final int FULL_BRIGHT = 0xF000F0;

	// TUNE flame volume: per-sprite-frame height as a fraction of the entity's height param.
	static final float FLAME_HEIGHT = 0.75F;
	/**
	 * The flame half-width is at least this fraction of flame height: w = max(radius, h * 0.33).
	 */
	static final float FLAME_HALF_WIDTH = 0.33F;
	/**
	 * Age is in ticks at 20 per second, so the ring lives 1.2 * 20 = 24 ticks.
	 */
	static final float RING_SECONDS = 1.2F;
	/**
	 * Particle counts are walked in full on every frame, so raising them raises per-frame vertex
	 * cost directly.
	 */
	static final int EMBERS = 220;
	static final int PUFFS = 46;
	static final int ASH_FLAKES = 70;

	/**
	 * For example, "spark" becomes weraisedamonster:textures/fx/spark.png.
	 */
	static Identifier tex(String name) {
		return Identifier.fromNamespaceAndPath("weraisedamonster", "textures/fx/" + name + ".png");
	}

	public FxRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	/** Vanilla culling would test the tiny entity AABB while we draw geometry well around it. */
	@Override
	protected AABB getBoundingBoxForCulling(FxEntity entity) {
		// The box is padded past the drawn geometry: ash drifts out to radius + 4.4 and falls from
		// 7, smoke puffs rise above height + 4 and widen with height.
		float r = Math.max(entity.radius(), 1) + 5 + entity.height() * 0.3F;
		// Example: radius 2 and height 10 give r = 2 + 5 + 3 = 10 and top = max(18, 7.5) = 18.
		float top = Math.max(entity.height() * 1.3F + 5, 7.5F);
		return new AABB(entity.getX() - r, entity.getY() - 1, entity.getZ() - r, entity.getX() + r,
				entity.getY() + top, entity.getZ() + r);
	}

	@Override
	public void extractRenderState(FxEntity entity, State state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		state.kind = entity.kind();
		state.radius = entity.radius();
		state.height = entity.height();
		// Adding the partial tick makes every age-driven motion interpolate smoothly between
		// ticks. The entity id as seed desynchronises effects that share a kind.
		state.age = entity.tickCount + partialTicks;
		state.life = entity.life();
		state.seed = entity.getId();
	}

	@Override
	public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		super.submit(s, poseStack, collector, camera);
		// The orientation is copied before dispatch because embers and smoke read it to face their
		// billboards at the camera.
		if (camera.orientation != null) {
			s.camera.set(camera.orientation);
		}
		switch (s.kind) {
			case "flames" -> flames(s, poseStack, collector);
			case "shockwave" -> shockwave(s, poseStack, collector);
			case "embers" -> embers(s, poseStack, collector);
			case "smoke" -> smoke(s, poseStack, collector);
			default -> {
			}
		}
	}

	/** Fade in over 10 ticks, fade out over the last 20 of the entity's life. */
	static float fade(State s) {
		float in = Math.min(1, s.age / 10);
		// A life of zero or less disables the fade-out. Example: life 100 at age 5 gives 0.5 * 1 =
		// 0.5, and at age 90 gives 1 * 0.5 = 0.5. Once age passes life the result is 0, and the
		// effects return early.
		float out = s.life <= 0 ? 1 : Math.min(1, Math.max(0, (s.life - s.age) / 20));
		return in * out;
	}

	// --- flames: crossed, frame-swapped billboard pairs ---

	static void flames(State s, PoseStack poseStack, SubmitNodeCollector collector) {
		float k = fade(s);
		if (k <= 0) {
			return;
		}
		// 8x8 sprite sheet, 64 frames.
		int frame = ((int) (s.age * 1.5F + s.seed * 7)) % 64;
		float u0 = (frame % 8) / 8F;
		float v0 = (frame / 8) / 8F;
		float u1 = u0 + 0.125F;
		float v1 = v0 + 0.125F;
		// The sine makes the height sway between 0.76 and 1.0 of height * FLAME_HEIGHT, and the
		// last factor grows it in over the first 10 ticks.
		float h = s.height * FLAME_HEIGHT * (0.88F + 0.12F * (float) Math.sin(s.age * 0.37F + s.seed))
				* Math.min(1, s.age / 10);
		float w = Math.max(s.radius, h * FLAME_HALF_WIDTH);
		// The fade goes into the RGB value rather than alpha, because vtx always writes alpha 255.
		int c = Math.round(255 * k);
		collector.submitCustomGeometry(poseStack, FxRenderTypes.additive(FLAME), (pose, vc) -> {
			for (int i = 0; i < 3; i++) {
				// Three vertical planes are spaced PI/3 apart and rotated by the seed in radians.
				// Each spans -w to w through the origin, forming a six-pointed star from above.
				double a = Math.PI * i / 3 + s.seed;
				float dx = (float) Math.cos(a) * w;
				float dz = (float) Math.sin(a) * w;
				// Both windings so the sprite shows from either side.
				quad(vc, pose, -dx, 0, -dz, dx, 0, dz, dx, h, dz, -dx, h, -dz,
						u0, v1, u1, v1, u1, v0, u0, v0, c, c, c, c);
				quad(vc, pose, dx, 0, dz, -dx, 0, -dz, -dx, h, -dz, dx, h, dz,
						u1, v1, u0, v1, u0, v0, u1, v0, c, c, c, c);
			}
		});
	}

	// --- shockwave: expanding, fading ground-plane ring ---

	static void shockwave(State s, PoseStack poseStack, SubmitNodeCollector collector) {
		// t runs 0 to 1 over the ring's lifetime; at t >= 1 the ring is gone.
		float t = s.age / (RING_SECONDS * 20);
		if (t >= 1) {
			return;
		}
		// Cubic ease-out: fast early growth that slows near full size. Example: t = 0.5 gives ease
		// 0.875; with radius 4, r = 0.5 + 3.5 * 0.875 = 3.5625 and c = 128.
		float ease = 1 - (1 - t) * (1 - t) * (1 - t);
		float r = 0.5F + (s.radius - 0.5F) * ease;
		int c = Math.round(255 * (1 - t));
		// Lifts the plane slightly above the entity origin so it does not lie exactly on a block
		// surface.
		float y = 0.06F;
		collector.submitCustomGeometry(poseStack, FxRenderTypes.additive(RING), (pose, vc) -> {
			// Ring texture on a flat plane, drawn with both windings.
			quad(vc, pose, -r, y, r, r, y, r, r, y, -r, -r, y, -r, 0, 1, 1, 1, 1, 0, 0, 0, c, c, c, c);
			quad(vc, pose, -r, y, -r, r, y, -r, r, y, r, -r, y, r, 0, 0, 1, 0, 1, 1, 0, 1, c, c, c, c);
		});
	}

	// --- embers: upward-rising hot sparks in an expanding column ---

	static void embers(State s, PoseStack poseStack, SubmitNodeCollector collector) {
		float k = fade(s);
		if (k <= 0) {
			return;
		}
		// Camera-space right and up rotated into world space. Billboards built from them always
		// face the viewer.
		Vector3f right = new Vector3f(1, 0, 0);
		s.camera.transform(right);
		Vector3f up = new Vector3f(0, 1, 0);
		s.camera.transform(up);
		// TUNE ember count/size/speed.
		collector.submitCustomGeometry(poseStack, FxRenderTypes.additive(SPARK), (pose, vc) -> {
			for (int i = 0; i < EMBERS; i++) {
				float h0 = hash(i, 1) * s.height;
				float rise = 0.06F + hash(i, 2) * 0.14F;
				// The modulo wraps each ember back to the base after it reaches the top. Example:
				// height 6, h0 = 3, rise 0.1, age 40 gives (3 + 4) % 6 = 1.
				float hgt = (h0 + s.age * rise) % s.height;
				float spin = 0.05F + hash(i, 3) * 0.06F;
				double a = hash(i, 4) * Math.PI * 2 + s.age * spin + hgt * 0.32;
				// Each ember orbits at 35% to 100% of the radius, plus 0.14 per block of height,
				// so the column widens upward.
				float rr = s.radius * (0.35F + hash(i, 5) * 0.65F) + hgt * 0.14F;
				float x = (float) Math.cos(a) * rr;
				float z = (float) Math.sin(a) * rr;
				float size = 0.08F + hash(i, 6) * 0.2F;
				float life = 1 - hgt / s.height;
				// Brightness stays full while life >= 0.625, the lowest 37.5% of the column, then
				// dims linearly to 0 at the top.
				int c = Math.round(255 * k * Math.min(1, life * 1.6F));
				billboard(vc, pose, x, hgt, z, size, right, up, c);
			}
		});
	}

	// --- smoke: rising, swirling alpha puffs + drifting ash ---

	static void smoke(State s, PoseStack poseStack, SubmitNodeCollector collector) {
		float k = fade(s);
		if (k <= 0) {
			return;
		}
		Vector3f right = new Vector3f(1, 0, 0);
		s.camera.transform(right);
		Vector3f up = new Vector3f(0, 1, 0);
		s.camera.transform(up);
		// Added only to the drawn y, so the size, fade and drift formulas still measure height
		// from the column's start.
		float lift = 2.5F; // the column starts above the base
		// TUNE smoke puff count/size/speed. Puffs grow larger as they rise.
		collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(SMOKE), (pose, vc) -> {
			for (int i = 0; i < PUFFS; i++) {
				float span = s.height;
				float rise = 0.05F + hash(i, 7) * 0.05F;
				float hgt = (hash(i, 8) * span + s.age * rise) % span;
				double a = hash(i, 9) * Math.PI * 2 + s.age * 0.01;
				// The column spreads as it climbs: bottom puffs hug the base, top puffs drift wider.
				float drift = hgt * 0.09F;
				// Reusing salt 10 for x and z keeps one radial distance per puff, so puffs sit on
				// a circle instead of a square.
				float x = (float) Math.cos(a) * (s.radius * hash(i, 10) + drift);
				float z = (float) Math.sin(a) * (s.radius * hash(i, 10) + drift);
				float size = 0.8F + hgt * 0.12F + hash(i, 11) * 0.8F;
				float life = 1 - hgt / span;
				// Peaks at 210. Fades in over the first 2 blocks of climb and out near the top.
				// Example: span 10, hgt 1 gives min(1, 1.26) * 0.5, so alpha = 105 * k.
				int alpha = Math.round(210 * k * Math.min(1, life * 1.4F) * Math.min(1, hgt / 2));
				billboardAlpha(vc, pose, x, hgt + lift, z, size, right, up, alpha);
			}
		});
		// A second batch of geometry, because the ash uses its own texture.
		collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(ASH), (pose, vc) -> {
			for (int i = 0; i < ASH_FLAKES; i++) {
				float top = 7F;
				float fall = 0.02F + hash(i, 12) * 0.03F;
				float hr = hash(i, 13) * top + s.age * fall;
				// Subtracting the wrapped value makes each flake fall from 7 down to 0, then
				// reappear at the top.
				float hgt = top - hr % top;
				double a = hash(i, 14) * Math.PI * 2 + s.age * (0.01F + hash(i, 15) * 0.02F);
				float rr = 0.6F + hash(i, 16) * (s.radius + 3.5F);
				// Sways x by up to 0.3 blocks, with the particle index as phase so flakes do not
				// sway in step.
				float x = (float) Math.cos(a) * rr + (float) Math.sin(s.age * 0.05F + i) * 0.3F;
				float z = (float) Math.sin(a) * rr;
				float size = 0.05F + hash(i, 17) * 0.07F;
				// Fades flakes out over their last 0.6 blocks above the base.
				int alpha = Math.round(230 * k * Math.min(1, hgt / 0.6F));
				// Floors hash * 4 to choose a quarter-wide column of the ash texture. Example:
				// hash 0.6 gives 2, so u spans 0.5 to 0.75.
				float u0 = ((int) (hash(i, 18) * 4)) / 4F;
				billboardAlphaUv(vc, pose, x, hgt, z, size, right, up, alpha, u0, u0 + 0.25F);
			}
		});
	}

	// --- deterministic per-particle pseudo-randoms (stateless, recomputed every frame) ---

	/** Integer multiply/xor-shift hash → [0,1]. */
	static float hash(int i, int salt) {
		// The same (i, salt) always returns the same value, and different salts give unrelated
		// values for one particle. The multiplies wrap on int overflow, and the xor-shifts fold
		// high bits into the low 16, which are divided by 65535 for a result in 0 to 1 inclusive.
		int h = i * 0x9E3779B1 + salt * 0x85EBCA77;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		return (h & 0xFFFF) / 65535F;
	}

	// --- emitters (camera-facing billboard quads) ---

	static void billboard(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float s,
			Vector3f r, Vector3f u, int c) {
		// Corners are center ± right * s ± up * s, so s is the half-size. The order runs
		// bottom-left, bottom-right, top-right, top-left, with v = 1 at the bottom.
		float rx = r.x * s, ry = r.y * s, rz = r.z * s;
		float ux = u.x * s, uy = u.y * s, uz = u.z * s;
		quad(vc, pose, x - rx - ux, y - ry - uy, z - rz - uz,
				x + rx - ux, y + ry - uy, z + rz - uz,
				x + rx + ux, y + ry + uy, z + rz + uz,
				x - rx + ux, y - ry + uy, z - rz + uz,
				0, 1, 1, 1, 1, 0, 0, 0, c, c, c, c);
	}

	/**
	 * Same corners as billboard, but written through vtxA so the puff is white with variable alpha
	 * for the translucent smoke type.
	 */
	static void billboardAlpha(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float s,
			Vector3f r, Vector3f u, int alpha) {
		float rx = r.x * s, ry = r.y * s, rz = r.z * s;
		float ux = u.x * s, uy = u.y * s, uz = u.z * s;
		vtxA(vc, pose, x - rx - ux, y - ry - uy, z - rz - uz, 0, 1, alpha);
		vtxA(vc, pose, x + rx - ux, y + ry - uy, z + rz - uz, 1, 1, alpha);
		vtxA(vc, pose, x + rx + ux, y + ry + uy, z + rz + uz, 1, 0, alpha);
		vtxA(vc, pose, x - rx + ux, y - ry + uy, z - rz + uz, 0, 0, alpha);
	}

	/**
	 * Like billboardAlpha, but with a caller-chosen horizontal UV range for the ash sheet columns.
	 */
	static void billboardAlphaUv(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float s,
			Vector3f r, Vector3f u, int alpha, float u0, float u1) {
		float rx = r.x * s, ry = r.y * s, rz = r.z * s;
		float ux = u.x * s, uy = u.y * s, uz = u.z * s;
		vtxA(vc, pose, x - rx - ux, y - ry - uy, z - rz - uz, u0, 1, alpha);
		vtxA(vc, pose, x + rx - ux, y + ry - uy, z + rz - uz, u1, 1, alpha);
		vtxA(vc, pose, x + rx + ux, y + ry + uy, z + rz + uz, u1, 0, alpha);
		vtxA(vc, pose, x - rx + ux, y - ry + uy, z - rz + uz, u0, 0, alpha);
	}

	// --- vertex writers ---

	static void quad(VertexConsumer vc, PoseStack.Pose pose,
			float x0, float y0, float z0, float x1, float y1, float z1,
			float x2, float y2, float z2, float x3, float y3, float z3,
			float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
			int c0, int c1, int c2, int c3) {
		// Writes the four vertices in argument order, so the winding and facing side follow the
		// order the caller passes.
		vtx(vc, pose, x0, y0, z0, u0, v0, c0);
		vtx(vc, pose, x1, y1, z1, u1, v1, c1);
		vtx(vc, pose, x2, y2, z2, u2, v2, c2);
		vtx(vc, pose, x3, y3, z3, u3, v3, c3);
	}

	static void vtx(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v, int c) {
		// Grey level c goes into RGB with alpha fixed at 255. Light is always full and the normal
		// always points up.
		vc.addVertex(pose, x, y, z).setColor(c, c, c, 255).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(pose, 0, 1, 0);
	}

	static void vtxA(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v, int alpha) {
		// Color is always white, so only alpha carries the fade.
		vc.addVertex(pose, x, y, z).setColor(255, 255, 255, alpha).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(pose, 0, 1, 0);
	}
}
