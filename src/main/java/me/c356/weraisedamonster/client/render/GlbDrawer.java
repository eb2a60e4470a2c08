package me.c356.weraisedamonster.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Set;

import me.c356.weraisedamonster.animation.AnimationClip;
import me.c356.weraisedamonster.animation.Pose;
import me.c356.weraisedamonster.animation.RigAsset;
import me.c356.weraisedamonster.client.render.gpu.GlbFeatureRenderer;
import me.c356.weraisedamonster.client.render.gpu.GpuGlbModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a posed GLB model through the node collector: the GPU skinning path when available,
 * otherwise the CPU path.
 */
public final class GlbDrawer {
	/**
	 * Per-entity effects, zero = off.
	 * @param dissolve 0 solid .. 1 invisible.
	 * @param haze    haze amount.
	 * @param moonTint moon tint amount.
	 * @param tint    surface tint color; 0 = none.
	 * @param brightness brightness multiplier.
	 * @param glowStrength multiplier on the glow model's emission.
	 * @param hiddenNodes primitive node names skipped entirely.
	 * @param patches patch effect progress.
	 * @param patchRgb {@code 0xRRGGBB} patch tint.
	 * @param blood   blood mark strength.
	 * @param bloodNodes up to 4 node names for the {@code blood} marks.
	 */
	public record Fx(float dissolve, float haze, float moonTint, int tint, float brightness, float glowStrength,
					 Set<String> hiddenNodes, float patches, int patchRgb, float blood, List<String> bloodNodes) {
		/**
		 * brightness and glowStrength are multipliers, so 1 is their neutral value.
		 */
		public static final Fx NONE = new Fx(0, 0, 0, 0, 1, 1, Set.of(), 0, 0, 0, List.of());

		/**
		 * Each withX copies every other field unchanged.
		 */
		public Fx withDissolve(float value) {
			return new Fx(value, haze, moonTint, tint, brightness, glowStrength, hiddenNodes, patches, patchRgb, blood, bloodNodes);
		}

		public Fx withTint(int rgb) {
			return new Fx(dissolve, haze, moonTint, rgb, brightness, glowStrength, hiddenNodes, patches, patchRgb, blood, bloodNodes);
		}

		public Fx withHidden(Set<String> nodes) {
			return new Fx(dissolve, haze, moonTint, tint, brightness, glowStrength, nodes, patches, patchRgb, blood, bloodNodes);
		}

		public Fx withGlow(float value) {
			return new Fx(dissolve, haze, moonTint, tint, brightness, value, hiddenNodes, patches, patchRgb, blood, bloodNodes);
		}

		public Fx withPatches(float progress, int rgb) {
			return new Fx(dissolve, haze, moonTint, tint, brightness, glowStrength, hiddenNodes, progress, rgb, blood, bloodNodes);
		}

		public Fx withBlood(float value, List<String> nodes) {
			return new Fx(dissolve, haze, moonTint, tint, brightness, glowStrength, hiddenNodes, patches, patchRgb, value, nodes);
		}
	}

	/** Palette indices for the blood-mark nodes (-1 = off or unused slot). */
	static int[] bloodJoints(GpuGlbModel gpu, Fx fx) {
		// Always four slots; names beyond the fourth are ignored.
		int[] out = {-1, -1, -1, -1};
		if (fx.blood() <= 0f) {
			return out;
		}
		for (int k = 0; k < 4 && k < fx.bloodNodes().size(); k++) {
			out[k] = gpu.paletteIndexOf(fx.bloodNodes().get(k));
		}
		return out;
	}

	/** Assets that never get pose bounds for smoothing. */
	static final Set<String> SMOOTH_EXCLUDED =
			Set.of("tag_356", "tag_356_hot", "tag_356_arm", "mimic_face");

	private GlbDrawer() {
	}

	/**
	 * Glow scale from packed light coords: stronger the darker it is. Skylight counts only a
	 * quarter at night.
	 */
	public static float glowForLight(int lightCoords) {
		// Sky light sits in bits 20-23 and block light in bits 4-7. Example: sky 15 at night
		// counts as 3.75; with block 0, dark = 0.75 and glow = 0.9375. Full daylight gives 0.
		int sky = lightCoords >>> 20 & 0xF;
		int block = lightCoords >>> 4 & 0xF;
		float dark = 1f - Math.max(sky * skyFactor(), block) / 15f;
		return 1.25f * dark;
	}

	private static float skyFactor() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return 1f;
		}
		// floorMod keeps a negative clock within 0..23999; night is ticks 13001-22999.
		long t = Math.floorMod(level.getOverworldClockTime(), 24000L);
		return t > 13000L && t < 23000L ? 0.25f : 1f;
	}

	/** AABB of every node translation in a pose, padded by radius -> [minx,miny,minz,maxx,maxy,maxz]. */
	static float[] poseBounds(Pose pose, float radius) {
		// Starts inverted so the first node sets both min and max; with no nodes the box stays
		// inverted before padding.
		float[] b = {
				Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
				-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
		};
		Vector3f v = new Vector3f();
		for (int n = 0; n < pose.rig().nodeCount(); n++) {
			pose.global(n).getTranslation(v);
			b[0] = Math.min(b[0], v.x);
			b[1] = Math.min(b[1], v.y);
			b[2] = Math.min(b[2], v.z);
			b[3] = Math.max(b[3], v.x);
			b[4] = Math.max(b[4], v.y);
			b[5] = Math.max(b[5], v.z);
		}
		for (int i = 0; i < 3; i++) {
			b[i] -= radius;
			b[i + 3] += radius;
		}
		return b;
	}

	/** Time within a clip: wrapped when looping, clamped otherwise; 0 for a missing clip. */
	public static float clipTime(RigAsset rig, String clip, double seconds, boolean loop) {
		if (clip == null || clip.isEmpty() || !rig.hasClip(clip)) {
			return 0f;
		}
		float duration = rig.clip(clip).duration();
		if (duration <= 0) {
			return 0f;
		}
		// Java % keeps the sign of the dividend, so a duration is added for negatives. Example:
		// -0.5 s in a 2 s loop gives 1.5.
		return (float) (loop ? (seconds % duration + (seconds < 0 ? duration : 0)) : Math.max(0, Math.min(seconds, duration)));
	}

	/** Samples the pose through a named clip. Missing clip = rest pose. */
	public static Pose sample(Pose pose, String clip, float t) {
		RigAsset rig = pose.rig();
		if (clip == null || clip.isEmpty() || !rig.hasClip(clip)) {
			return pose.setRest();
		}
		AnimationClip c = rig.clip(clip);
		return pose.sample(c, t);
	}

	/** Draws with smoothing enabled. */
	public static void draw(OrderedSubmitNodeCollector collector, PoseStack poseStack, LoadedGlb model,
			LoadedGlb glow, Pose pose, Matrix4f local, int light, Fx fx) {
		draw(collector, poseStack, model, glow, pose, local, light, fx, true);
	}

	/** {@code smooth = false} skips the pose bounds, leaving the model faceted. */
	public static void draw(OrderedSubmitNodeCollector collector, PoseStack poseStack, LoadedGlb model,
			LoadedGlb glow, Pose pose, Matrix4f local, int light, Fx fx, boolean smooth) {
		// An almost fully dissolved model is skipped entirely.
		if (fx.dissolve() >= 0.999f) {
			return;
		}
		long t0 = System.nanoTime();
		GpuPath:
		{
			GpuGlbModel gpu = model.gpu();
			if (gpu != null) {
				int n = gpu.paletteSize();
				// 16 floats per 4x4 matrix; at least one slot even when the palette is empty.
				float[] palette = new float[Math.max(1, n) * 16];
				gpu.palette(pose, palette);
				// Copied so mul leaves the pose stack untouched.
				Matrix4f modelMat = new Matrix4f(poseStack.last().pose()).mul(local);
				long hidden = 0L;
				if (!fx.hiddenNodes().isEmpty()) {
					List<GpuGlbModel.Primitive> prims = gpu.primitives();
					// One bit per primitive in a long, so only the first 64 primitives can be
					// hidden.
					for (int i = 0; i < prims.size() && i < 64; i++) {
						if (fx.hiddenNodes().contains(prims.get(i).nodeName())) {
							hidden |= 1L << i;
						}
					}
				}
				GpuGlbModel glowGpu = glow != null ? glow.gpu() : null;
				// The glow model shares this palette, so it is dropped unless its palette size
				// matches.
				if (glowGpu != null && glowGpu.paletteSize() != n) {
					glowGpu = null;
				}
				float[] bounds = smooth && !SMOOTH_EXCLUDED.contains(model.assetId())
						? poseBounds(pose, model.skinRadius()) : null;
				RenderStats.pose(System.nanoTime() - t0);
				GlbFeatureRenderer.submit(collector, new GlbFeatureRenderer.Submit(gpu, glowGpu, modelMat, palette, n,
						light, fx.brightness(), 1f - fx.dissolve(), fx.haze(), fx.moonTint(), fx.tint(),
						glowGpu == null ? 0f : fx.glowStrength(), hidden, GlbModelCache.dissolveMask(model.assetId()),
						bounds, fx.patches(), fx.patchRgb(), fx.blood(), bloodJoints(gpu, fx)));
				// Skips the CPU path.
				break GpuPath;
			}
			ClientGlbModel cpu = model.cpu();
			if (cpu != null) {
				RenderStats.pose(System.nanoTime() - t0);
				// Only dissolve and haze, plus brightness and moon tint below, reach the CPU path;
				// tint, hidden nodes, patches and blood are not passed.
				GlbFx cfx = new GlbFx(fx.dissolve(), fx.haze(), 0f, 0f, 1f);
				GlbSubmit.submit(collector, poseStack, cpu, pose, local, null, light, fx.brightness(), cfx, fx.moonTint());
				if (glow != null && glow.cpu() != null && fx.glowStrength() > 0f) {
					// Glow is drawn full bright at brightness 1; glowStrength only decides whether
					// it is drawn.
					GlbSubmit.submit(collector, poseStack, glow.cpu(), pose, local, null, 0xF000F0, 1f, cfx, 0f);
				}
			}
		}
	}

	/** Uniform-scale convenience: one scale for both horizontal and vertical bounds. */
	public static AABB cullBox(LoadedGlb model, String clip, double x, double y, double z, float scale) {
		return cullBox(model, clip, x, y, z, scale, scale);
	}

	/**
	 * Cull box from the clip's bounds: horizontally a square of the largest X/Z extent, vertically
	 * the clip's min/max height, scaled.
	 */
	public static AABB cullBox(LoadedGlb model, String clip, double x, double y, double z, float scaleXZ, float scaleY) {
		float[] b = model.clipBounds(clip); // {minX, minY, minZ, maxX, maxY, maxZ}
		// The largest absolute X/Z extent, so the box is square and centred. Example: X -1..2, Z
		// -0.5..0.5, scale 2 gives r = 4.
		double r = Math.max(Math.max(Math.abs(b[0]), Math.abs(b[3])),
				Math.max(Math.abs(b[2]), Math.abs(b[5]))) * scaleXZ;
		// Vertical bounds use the clip's min/max directly, not a symmetric extent.
		return new AABB(x - r, y + b[1] * scaleY, z - r, x + r, y + b[4] * scaleY, z + r);
	}

}
