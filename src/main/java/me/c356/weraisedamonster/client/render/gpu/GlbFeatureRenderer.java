package me.c356.weraisedamonster.client.render.gpu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.client.render.GlbRenderTypes;
import me.c356.weraisedamonster.client.render.RenderStats;
import me.c356.weraisedamonster.config.MonsterConfig;

import net.fabricmc.fabric.api.client.rendering.v1.FeatureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The skinned-GLB {@link FeatureRenderer}: owns the dynamic uniform storage for the per-model
 * {@code GlbSkin} block, writes it during {@code prepare} and binds it during {@code execute}.
 *
 * <p>Models without an SSAA tile are drawn directly onto the current color/depth attachments.
 * Models whose projected bounds fit the caps are rendered supersampled into a pooled offscreen
 * target and resolved back (color, then depth) into the main attachments.
 */
public final class GlbFeatureRenderer implements FeatureRenderer<GlbFeatureRenderer.Submit> {

	public static final FeatureRendererType<Submit> TYPE = FeatureRendererType.create("weraisedamonster:glb");
	/**
	 * 12528 bytes is 240 bytes of fixed fields plus 192 palette mat4s of 64 bytes each, so a
	 * paletteSize above 192 would write past the block.
	 */
	static final int UBO_SIZE = 12528; //SkinBlock layout below, 16-byte aligned
	//S3 patch mask; its presence is probed once and cached, patches are turned off without it.
	public static final Identifier PATCH_MASK =
			Identifier.fromNamespaceAndPath("weraisedamonster", "textures/effect/podkidysh_s3_patches.png");
	/**
	 * Stays null until the first probe, then holds the cached result; nothing here resets it, so
	 * the mask is probed only once.
	 */
	private static Boolean patchMask;

	static boolean patchMaskPresent() {
		if (patchMask == null) {
			patchMask = Minecraft.getInstance().getResourceManager().getResource(PATCH_MASK).isPresent();
			if (!patchMask) WeRaisedAMonsterMod.LOGGER.warn("S3 patch mask {} is missing: patches are off", PATCH_MASK);
		}
		return patchMask;
	}
	static final int RESOLVE_UBO_SIZE = 32; //GlbResolve block: vec4 rect + 4 floats
	static final int MAX_SSAA_SIDE = 4096; //offscreen target side cap (supersample factor shrinks to fit)
	static final long MAX_SSAA_PIXELS_HIGH = 4_200_000L; //pixel count above which the factor drops towards 2x
	static final long MAX_SSAA_PIXELS = 8_400_000L; //absolute pixel cap for an offscreen target
	//box margin around the projected AABB, in pixels at 1x.
	static final int RECT_MARGIN = 8;

	//identity clip-space transform for direct draws.
	private static final float[] SCREEN_XFORM = {1f, 1f, 0f, 0f};

	private static GlbFeatureRenderer instance;

	public record Submit(
			GpuGlbModel model, //base pass
			GpuGlbModel glow, //emissive pass drawn after the base; null = nothing to draw
			Matrix4f modelMat,
			float[] palette, int paletteSize,
			int light, float brightness, float threshold, float haze, float moonTint, int tint,
			float glowStrength, long hidden, //hidden: bitmask of primitives to skip (first 64 only)
			Identifier dissolveMask,
			float[] bounds, //local aabb (for the screen-rect projection); null = draw at 1x
			float patches, int patchRgb, float blood, int[] bloodJoints //client-driven damage
	) implements SubmitNode {
		@Override
		public FeatureRendererType<Submit> featureType() {
			return TYPE;
		}
	}

	private record SkinBlock(
			Matrix4f modelMat, float[] palette, int paletteSize,
			float threshold, float haze, float moonTint, float glowStrength, int light,
			float brightness, int tint, float[] clipXform, //clip-space scale/offset (see SCREEN_XFORM)
			float patches, int patchRgb, float blood, int[] bloodJoints //client-driven damage
	) implements DynamicUniformStorage.DynamicUniform {

		@Override
		public void write(ByteBuffer raw) {
			// Each group of four values below fills one 16-byte std140 slot, in the same order as
			// the shader block.
			ByteBuffer b = raw.order(ByteOrder.LITTLE_ENDIAN);
			int start = b.position();
			float[] m = new float[16];
			modelMat.get(m); //column-major, std140 mat4
			for (float f : m) b.putFloat(f);
			b.putFloat(threshold).putFloat(haze).putFloat(moonTint).putFloat(glowStrength);
			// Light is split into its low and high 16-bit halves, so 0x00F000F0 gives x = 240 and
			// y = 240.
			b.putFloat(light & 0xFFFF).putFloat((light >>> 16) & 0xFFFF).putFloat(brightness)
					.putFloat(MonsterConfig.get().furStrength); //w = fur strength
			// Tint is packed ARGB but uploaded as RGBA with alpha last, so 0xFF808080 becomes
			// (0.502, 0.502, 0.502, 1).
			b.putFloat(((tint >> 16) & 0xFF) / 255f).putFloat(((tint >> 8) & 0xFF) / 255f)
					.putFloat((tint & 0xFF) / 255f).putFloat(((tint >>> 24) & 0xFF) / 255f);
			b.putFloat(clipXform[0]).putFloat(clipXform[1]).putFloat(clipXform[2]).putFloat(clipXform[3]);
			b.putFloat(patchMaskPresent() ? patches : 0f).putFloat(((patchRgb >> 16) & 0xFF) / 255f)
					.putFloat(((patchRgb >> 8) & 0xFF) / 255f).putFloat((patchRgb & 0xFF) / 255f); //no mask -> no patches
			b.putFloat(blood).putFloat(0f).putFloat(0f).putFloat(0f); //x = blood amount
			// A null or short bloodJoints array is padded with -1, and entries past the fourth are
			// ignored.
			for (int k = 0; k < 4; k++) //blood patch joints (-1 = no patch)
				b.putInt(bloodJoints != null && k < bloodJoints.length ? bloodJoints[k] : -1);
			new Matrix4f(modelMat).normal().get(m); //normal matrix, column-major
			for (float f : m) b.putFloat(f);
			// The palette must hold at least paletteSize * 16 floats, one column-major mat4 per
			// joint.
			int n = paletteSize * 16;
			for (int i = 0; i < n; i++) b.putFloat(palette[i]);
			// Jump to the fixed block end so the next block stays aligned, whatever the palette
			// size; the unused palette tail is not written.
			b.position(start + UBO_SIZE);
		}
	}

	/** Resolve inputs: tile centre and half extents in NDC, supersample factor, tile size in pixels. */
	private record ResolveBlock(float cx, float cy, float hx, float hy, int n, int width, int height)
			implements DynamicUniformStorage.DynamicUniform {

		@Override
		public void write(ByteBuffer raw) {
			ByteBuffer b = raw.order(ByteOrder.LITTLE_ENDIAN);
			int start = b.position();
			b.putFloat(cx).putFloat(cy).putFloat(hx).putFloat(hy);
			b.putFloat(n).putFloat(width).putFloat(height).putFloat(0f);
			// Pads the block to its fixed 32 bytes no matter how much was written.
			b.position(start + RESOLVE_UBO_SIZE);
		}
	}

	/** SSAA tile: pixel rect, supersample factor, and the rect's NDC centre and half extents. */
	record Tile(int x, int y, int width, int height, int n, float cx, float cy, float hx, float hy) {
		/** Scale/offset that maps the tile's NDC rect onto the full clip range. */
		float[] clipXform() {
			// Example: cx = 0.5 and hx = 0.25 give scale 4 and offset -2, so NDC x = 0.75 maps to
			// 1 and x = 0.25 maps to -1.
			return new float[] {1f / hx, 1f / hy, -cx / hx, -cy / hy};
		}
	}

	private record Prepared(GpuBufferSlice screen, Tile tile, GpuBufferSlice ssaa, GpuBufferSlice resolve) {
	}

	private final List<List<Prepared>> groups = new ArrayList<>(); //per group slice per submit
	private GpuBufferSlice frameTransforms;
	private Matrix4f frameModelView;
	/**
	 * The map is access-ordered, so get() moves an entry to the end and iteration starts at the
	 * least recently used target.
	 */
	private final Map<Long, TextureTarget> targets = new LinkedHashMap<>(8, 0.75f, true); //access-ordered LRU
	static final int INITIAL_UBO_CAPACITY = 256; //initial block count of each uniform storage

	private DynamicUniformStorage<SkinBlock> storage;
	private DynamicUniformStorage<ResolveBlock> resolveStorage;
	private static Matrix4f frameProjection;

	private GlbFeatureRenderer() {
		instance = this;
	}

	public static void register() {
		FeatureRendererRegistry.register(TYPE, GlbFeatureRenderer::new);
		LevelRenderEvents.START_MAIN.register(ctx -> {
			RenderStats.newFrame(); //frame boundary for the render stats
			CameraRenderState camera = ctx.levelState().cameraRenderState;
			// The matrix is copied so later camera changes do not affect it; with no camera,
			// tile() returns null and every model draws at 1x.
			frameProjection = camera != null && camera.projectionMatrix != null
					? new Matrix4f(camera.projectionMatrix) : null;
		});
	}

	/** Queues a submit in the solid phase. */
	public static void submit(OrderedSubmitNodeCollector collector, Submit submit) {
		collector.submitCustom(SubmitRenderPhases.SOLID, submit);
	}

	private DynamicUniformStorage<SkinBlock> storage() {
		if (storage == null) {
			storage = new DynamicUniformStorage<>("weraisedamonster GlbSkin UBO", UBO_SIZE, INITIAL_UBO_CAPACITY);
		}
		return storage;
	}

	private DynamicUniformStorage<ResolveBlock> resolveStorage() {
		if (resolveStorage == null) {
			resolveStorage = new DynamicUniformStorage<>("weraisedamonster GlbResolve UBO", RESOLVE_UBO_SIZE, INITIAL_UBO_CAPACITY);
		}
		return resolveStorage;
	}

	@Override
	public void beginPrepare(FeatureFrameContext context) {
		groups.clear();
		// Clearing this makes the first group of the next frame capture the model-view again.
		frameTransforms = null;
	}

	@Override
	public void prepareGroup(FeatureFrameContext context, List<Submit> submits, boolean strictlyOrdered) {
		long t0 = System.nanoTime();
		if (frameTransforms == null) {
			//captured once per frame at the first prepared group; DynamicTransforms holds it for the whole frame.
			frameModelView = RenderSystem.getModelViewMatrixCopy();
			frameTransforms = RenderSystem.getDynamicUniforms().writeTransform(frameModelView);
		}
		RenderTarget main = OutputTarget.MAIN_TARGET.getRenderTarget();
		int aa = MonsterConfig.get().modelAntialias;
		List<Prepared> list = new ArrayList<>(submits.size());
		for (Submit s : submits) {
			// The 1x block is always written, even for tiled submits, so execute can fall back to
			// the direct path if SSAA turns out to be unusable.
			GpuBufferSlice screen = storage().writeUniform(block(s, SCREEN_XFORM));
			// A configured factor below 2 never tiles.
			Tile tile = aa >= 2 ? tile(s, main.width, main.height, aa) : null;
			if (tile == null) {
				list.add(new Prepared(screen, null, null, null));
				continue;
			}
			GpuBufferSlice ssaa = storage().writeUniform(block(s, tile.clipXform()));
			GpuBufferSlice resolve = resolveStorage().writeUniform(
					new ResolveBlock(tile.cx(), tile.cy(), tile.hx(), tile.hy(), tile.n(), tile.width(), tile.height()));
			list.add(new Prepared(screen, tile, ssaa, resolve));
		}
		groups.add(list);
		RenderStats.gpuPrepare(System.nanoTime() - t0, submits.size());
	}

	private static SkinBlock block(Submit s, float[] xform) {
		return new SkinBlock(s.modelMat(), s.palette(), s.paletteSize(), s.threshold(), s.haze(),
				s.moonTint(), s.glowStrength(), s.light(), s.brightness(), s.tint(), xform,
				s.patches(), s.patchRgb(), s.blood(), s.bloodJoints());
	}

	/**
	 * SSAA tile for a model, or null to draw directly at 1x. The local box is projected to the
	 * screen with a margin; the factor shrinks to fit the caps before giving up below 2x.
	 */
	private Tile tile(Submit s, int screenW, int screenH, int aa) {
		float[] b = s.bounds();
		// A null tile means a direct 1x draw.
		if (frameProjection == null || b == null || screenW <= 0 || screenH <= 0) return null;
		Matrix4f m = new Matrix4f(frameProjection).mul(frameModelView).mul(s.modelMat());
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		Vector4f c = new Vector4f();
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i pick min or max on x, y and z; bounds are laid out as minX,
			// minY, minZ, maxX, maxY, maxZ.
			c.set((i & 1) == 0 ? b[0] : b[3], (i & 2) == 0 ? b[1] : b[4],
					(i & 4) == 0 ? b[2] : b[5], 1f);
			m.transform(c);
			// A single corner near or behind the camera sends the whole model to the 1x path.
			if (c.w < 0.05f) return null; //behind/straddling the camera plane
			minX = Math.min(minX, c.x / c.w); maxX = Math.max(maxX, c.x / c.w);
			minY = Math.min(minY, c.y / c.w); maxY = Math.max(maxY, c.y / c.w);
		}
		// NDC to pixels, widened by the margin and clamped to the screen.
		float x0 = Math.max(0f, (minX * 0.5f + 0.5f) * screenW - RECT_MARGIN);
		float x1 = Math.min((float) screenW, (maxX * 0.5f + 0.5f) * screenW + RECT_MARGIN);
		float y0 = Math.max(0f, (minY * 0.5f + 0.5f) * screenH - RECT_MARGIN);
		float y1 = Math.min((float) screenH, (maxY * 0.5f + 0.5f) * screenH + RECT_MARGIN);
		// Empty after clamping means the box lies fully off-screen.
		if (x1 <= x0 || y1 <= y0) return null;
		// Bucketed sizes let nearby models and frames share pooled targets.
		int w = bucket((int) Math.ceil(x1 - x0));
		int h = bucket((int) Math.ceil(y1 - y0));
		//the configured factor wins up to the pixel caps; only beyond them shrink.
		int n = aa;
		while (n > 2 && (long) w * n * h * n > MAX_SSAA_PIXELS_HIGH) n--;
		// Hard caps: with w = 3072, even n = 2 gives a side of 6144 > 4096, so n drops to 1 and
		// the model draws at 1x.
		while (n > 1 && (w * n > MAX_SSAA_SIDE || h * n > MAX_SSAA_SIDE
				|| (long) w * n * h * n > MAX_SSAA_PIXELS)) n--;
		if (n < 2) return null;
		// The bucketed rect is centred on the clamped rect, so x or y can go negative or run past
		// the screen edge.
		int x = Math.round((x0 + x1) * 0.5f - w * 0.5f);
		int y = Math.round((y0 + y1) * 0.5f - h * 0.5f);
		float cx = (x + w * 0.5f) / screenW * 2f - 1f;
		float cy = (y + h * 0.5f) / screenH * 2f - 1f;
		// NDC spans 2 units across the screen, so the half extent in NDC is w / screenW.
		return new Tile(x, y, w, h, n, cx, cy, w / (float) screenW, h / (float) screenH);
	}

	/** Rounds a pixel extent up onto 32, 48, 64, 96, 128, ... so the target pool barely churns. */
	static int bucket(int px) {
		int b = 32;
		while (b < px) b = Integer.bitCount(b) == 1 ? b * 3 / 2 : b * 4 / 3;
		return b;
	}

	private TextureTarget target(int w, int h) {
		// Width goes in the high 32 bits and height in the low 32; both are positive, so keys do
		// not collide.
		long key = (long) w << 32 | h;
		TextureTarget t = targets.get(key);
		if (t == null) {
			t = new TextureTarget("weraisedamonster SSAA " + w + "x" + h, w, h, true, GpuFormat.RGBA8_UNORM);
			targets.put(key, t);
			// The new entry is the most recent, so it is never the one evicted; at most six
			// targets stay alive.
			if (targets.size() > 6) { //evict the least recently used target
				Map.Entry<Long, TextureTarget> eldest = targets.entrySet().iterator().next();
				eldest.getValue().destroyBuffers();
				targets.remove(eldest.getKey());
			}
		}
		return t;
	}

	@Override
	public void executeGroup(FeatureFrameContext context, int groupIndex, List<Submit> submits, boolean strictlyOrdered) {
		long t0 = System.nanoTime();
		List<Prepared> prepared = groups.get(groupIndex);
		RenderTarget target = OutputTarget.MAIN_TARGET.getRenderTarget();
		GpuTextureView color = RenderSystem.outputColorTextureOverride != null
				? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
		GpuTextureView depth = target.useDepth
				? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
				: null;
		//SSAA needs a depth view and attachments matching the main target's size; otherwise
		//everything takes the direct path.
		boolean ssaa = depth != null && color.getWidth(0) == target.width && color.getHeight(0) == target.height
				&& depth.getWidth(0) == target.width && depth.getHeight(0) == target.height;

		TextureManager tm = context.textureManager();
		GpuSampler lightmapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		long triangles = 0L;

		int i = 0;
		while (i < submits.size()) {
			//tiled submits render offscreen one at a time; consecutive direct submits share one pass.
			if (ssaa && prepared.get(i).tile() != null) {
				Submit s = submits.get(i);
				Prepared p = prepared.get(i);
				Tile tile = p.tile();
				// The offscreen target is the tile size times the factor, for example a 256x192
				// tile at n = 3 needs 768x576.
				TextureTarget buffer = target(tile.width() * tile.n(), tile.height() * tile.n());
				// Each tiled submit clears the shared pooled target to transparent black and depth
				// 0.0 before drawing.
				try (RenderPass pass = encoder.createRenderPass(() -> "weraisedamonster GLB SSAA", buffer.getColorTextureView(),
						Optional.of(new Vector4f(0f, 0f, 0f, 0f)), buffer.getDepthTextureView(), OptionalDouble.of(0.0))) {
					// The main depth view is passed in because the offscreen pass has its own
					// depth and still has to test against the scene.
					triangles += draw(pass, s.model(), GlbPipelines.SKINNED_SSAA, p.ssaa(), s.hidden(), s.dissolveMask(),
							depth, nearest, tm, context, lightmapSampler);
					if (s.glow() != null && s.glowStrength() > 0f) { //glow after the base pass, as on the 1x path
						triangles += draw(pass, s.glow(), GlbPipelines.SKINNED_EMISSIVE_SSAA, p.ssaa(), 0L, s.dissolveMask(),
								depth, nearest, tm, context, lightmapSampler);
					}
				}
				//resolve color, then depth, back into the main attachments.
				try (RenderPass pass = encoder.createRenderPass(() -> "weraisedamonster GLB resolve", color, Optional.empty())) {
					pass.setPipeline(GlbPipelines.RESOLVE);
					pass.bindTexture("InSampler", buffer.getColorTextureView(), nearest);
					pass.setUniform("GlbResolve", p.resolve());
					// Six vertices with no vertex buffer bound: two triangles over the tile rect
					// taken from GlbResolve.
					pass.draw(6, 1, 0, 0);
				}
				try (RenderPass pass = encoder.createRenderPass(() -> "weraisedamonster GLB resolve depth", color,
						Optional.empty(), depth, OptionalDouble.empty())) {
					pass.setPipeline(GlbPipelines.RESOLVE_DEPTH);
					pass.bindTexture("InSampler", buffer.getColorTextureView(), nearest);
					pass.bindTexture("DepthSampler", buffer.getDepthTextureView(), nearest);
					pass.setUniform("GlbResolve", p.resolve());
					pass.draw(6, 1, 0, 0);
				}
				i++;
			} else {
				//direct batch: consecutive untiled submits, or all of them when SSAA is off
				int end = i;
				while (end < submits.size() && (!ssaa || prepared.get(end).tile() == null)) end++;
				// With SSAA unusable, tiled submits land here too and use their 1x screen block.
				try (RenderPass pass = encoder.createRenderPass(() -> "weraisedamonster GLB", color,
						Optional.empty(), depth, OptionalDouble.empty())) {
					for (int k = i; k < end; k++) {
						Submit s = submits.get(k);
						GpuBufferSlice skin = prepared.get(k).screen();
						// Direct draws test against the bound main depth attachment, so no
						// world-depth texture is bound.
						triangles += draw(pass, s.model(), GlbPipelines.SKINNED, skin, s.hidden(), s.dissolveMask(),
								null, null, tm, context, lightmapSampler);
						if (s.glow() != null && s.glowStrength() > 0f) { //glow after the base pass
							triangles += draw(pass, s.glow(), GlbPipelines.SKINNED_EMISSIVE, skin, 0L,
									s.dissolveMask(), null, null, tm, context, lightmapSampler);
						}
					}
				}
				i = end;
			}
		}
		RenderStats.gpuExecute(System.nanoTime() - t0, submits.size(), triangles);
	}

	private long draw(RenderPass pass, GpuGlbModel model, RenderPipeline pipeline, GpuBufferSlice skin,
					  long hidden, Identifier mask, GpuTextureView worldDepth, GpuSampler worldDepthSampler,
					  TextureManager tm, FeatureFrameContext context, GpuSampler lightmapSampler) {
		pass.setPipeline(pipeline);
		// The pipeline must be set before its uniforms and samplers are bound.
		RenderSystem.bindDefaultUniforms(pass);
		pass.setUniform("DynamicTransforms", frameTransforms);
		pass.setUniform("GlbSkin", skin);
		pass.bindTexture("Sampler2", context.lightmap(), lightmapSampler);
		AbstractTexture maskTex = tm.getTexture(mask);
		pass.bindTexture("DissolveMaskSampler", maskTex.getTextureView(), maskTex.getSampler());
		if (pipeline != GlbPipelines.SKINNED_EMISSIVE && pipeline != GlbPipelines.SKINNED_EMISSIVE_SSAA) { //emissive passes take no patches
			AbstractTexture patchTex = tm.getTexture(PATCH_MASK);
			pass.bindTexture("PatchMaskSampler", patchTex.getTextureView(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
		}
		if (worldDepth != null) pass.bindTexture("WorldDepthSampler", worldDepth, worldDepthSampler);
		pass.setVertexBuffer(0, model.vertexBuffer().slice());
		pass.setIndexBuffer(model.indexBuffer(), IndexType.INT);
		long tris = 0L;
		Identifier boundTex = null; //rebind only on change
		List<GpuGlbModel.Primitive> prims = model.primitives();
		for (int p = 0; p < prims.size(); p++) {
			// Only the first 64 primitives can be hidden; any beyond that are always drawn.
			if (p < 64 && (hidden & (1L << p)) != 0) continue;
			GpuGlbModel.Primitive prim = prims.get(p);
			Identifier texId = model.texture(prim.material());
			// A material with no texture draws with the white texture.
			if (texId == null) texId = GlbRenderTypes.WHITE;
			if (!texId.equals(boundTex)) {
				AbstractTexture tex = tm.getTexture(texId);
				pass.bindTexture("Sampler0", tex.getTextureView(), tex.getSampler());
				boundTex = texId;
			}
			pass.drawIndexed(prim.indexCount(), 1, prim.firstIndex(), 0, 0);
			// Counts triangles assuming triangle-list indices.
			tris += prim.indexCount() / 3;
		}
		return tris;
	}

	@Override
	public void finishExecute(FeatureFrameContext context) {
		groups.clear();
		// endFrame runs only after every group has executed, because prepared slices stay in use
		// until then.
		if (storage != null) storage.endFrame();
		if (resolveStorage != null) resolveStorage.endFrame();
	}

	@Override
	public void close() {
		if (storage != null) {
			storage.close();
			// Setting this to null lets storage() recreate the storage lazily if the renderer is
			// used again.
			storage = null;
		}
		if (resolveStorage != null) {
			resolveStorage.close();
			resolveStorage = null;
		}
		for (TextureTarget t : targets.values()) t.destroyBuffers();
		targets.clear();
	}
}
