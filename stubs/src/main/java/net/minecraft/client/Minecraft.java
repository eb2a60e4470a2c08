// Stand-in for Minecraft's client (Minecraft): runs the client side in the server's process.
//
// Host side:
//   new Minecraft()                        makes the instance getInstance() returns (before client entrypoints);
//   joinLevel(serverLevel, serverPlayer)   links it to the server's level and the local player's server body;
//   tick()                                 once per game tick: queued tasks, player sync (leaving the level
//                                          when the player's server body is gone), pick, particles, sounds,
//                                          then ClientTickEvents.END_CLIENT_TICK;
//   renderFrame(partialTicks)              one frame: the level (camera, fog, entities, block entities,
//                                          particles and feature renderers; draw calls counted, nothing
//                                          drawn), then the HUD layers and the open screen into the returned
//                                          extractor, whose drawnText() is what the GUI shows;
//   disconnect(reason)                     leaves the level: closes the play connection (Fabric's
//                                          DISCONNECT) and drops level, player and particles. The server
//                                          side prints the reason ("[disconnect] ...").
// Screens open through gui.setScreen.
package net.minecraft.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.impl.client.rendering.hud.HudLayers;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    /** How far the player reaches when picking what the crosshair is on. */
    static final double PICK_RANGE = 4.5;
    /** Chunks around the camera whose block entities are drawn. */
    static final int RENDER_DISTANCE = 8;

    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final ParticleEngine particleEngine;
    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;

    private final Window window = new Window(1280, 720, 3);
    private final ResourceManager resourceManager = ResourceManager.classPath(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(new ItemModelResolver());
    private final Camera camera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final RenderTarget mainRenderTarget;
    private final DynamicTexture lightmap;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers;
    private ClientPacketListener connection;

    public Minecraft() {
        instance = this;
        gui = new Gui(this);
        particleEngine = new ParticleEngine(resourceManager, textureManager);
        mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), true, GpuFormat.RGBA8_UNORM);
        // Block light across, sky light down; each texel is as bright as the brighter of the two.
        NativeImage light = new NativeImage(NativeImage.Format.RGBA, 16, 16, false);
        for (int sky = 0; sky < 16; sky++)
            for (int block = 0; block < 16; block++) {
                int v = Math.max(sky, block) * 17;
                light.setPixel(block, sky, 0xFF000000 | v << 16 | v << 8 | v);
            }
        lightmap = new DynamicTexture(() -> "Light Texture", light);
        entityRenderDispatcher.camera = camera;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Enters the level: the client mirrors serverLevel and plays as serverPlayer. */
    public void joinLevel(Level serverLevel, Player serverPlayer) {
        level = new ClientLevel(serverLevel);
        player = new LocalPlayer(level, serverPlayer);
        connection = new ClientPacketListener(level);
        particleEngine.setLevel(level);
    }

    /** Leaves the level, as when the server ends the connection. */
    public void disconnect(Component reason) {
        if (connection == null) return;
        LocalConnection.close();
        level = null;
        player = null;
        connection = null;
        hitResult = null;
        particleEngine.setLevel(null);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (player != null && !player.syncFromServer()) disconnect(Component.empty());
        if (player != null) {
            Vec3 eye = player.getEyePosition();
            Vec3 reach = eye.add(player.getLookAngle().scale(PICK_RANGE));
            // Blocks only; what an entity in the way would take is left out.
            hitResult = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        }
        particleEngine.tick();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Runs the task on the client thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One frame: the level, then (in a level) the HUD layers, then the open screen. */
    public GuiGraphicsExtractor renderFrame(float partialTicks) {
        renderLevel(partialTicks);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) HudLayers.render(g, ignoreFrozen -> partialTicks);
        Screen screen = gui.screen();
        if (screen != null) {
            g.nextStratum();
            screen.extractRenderStateWithBackground(g, -1, -1, partialTicks);
        }
        return g;
    }

    private void renderLevel(float partialTicks) {
        if (level == null || player == null) return;
        boolean detached = !options.getCameraType().isFirstPerson();
        camera.setup(player, detached, partialTicks);
        LevelRenderState state = levelRenderState;
        CameraRenderState cam = state.cameraRenderState;
        camera.extractRenderState(cam, window.getWidth() / (float) window.getHeight());
        fogRenderer.computeFogColor(camera, partialTicks, level, RENDER_DISTANCE, 0.0F, state.fogColor);
        RenderSystem.setModelViewMatrix(cam.viewRotationMatrix);
        Vec3 c = cam.pos;
        Frustum frustum = new Frustum(cam.viewRotationMatrix, cam.projectionMatrix);
        frustum.prepare(c.x, c.y, c.z);
        state.entityRenderStates.clear();
        for (Entity e : level.entitiesForRendering()) {
            // The body the camera sits in is not drawn in first person.
            if (!detached && e.getId() == player.getId()) continue;
            if (!entityRenderDispatcher.shouldRender(e, frustum, c.x, c.y, c.z)) continue;
            EntityRenderState s = entityRenderDispatcher.extractEntity(e, partialTicks);
            if (s != null) state.entityRenderStates.add(s);
        }
        LevelRenderEvents.START_MAIN.invoker().startMain(() -> state);
        PoseStack poseStack = new PoseStack();
        for (EntityRenderState s : state.entityRenderStates) {
            entityRenderDispatcher.submit(s, cam, s.x - c.x, s.y - c.y, s.z - c.z, poseStack, submitNodeStorage);
        }
        submitBlockEntities(partialTicks, cam, poseStack);
        particleEngine.submit(submitNodeStorage, cam, partialTicks);
        submitNodeStorage.endFrame(featureRenderDispatcher, new FeatureFrameContext(textureManager, lightmap.getTextureView()));
        RenderSystem.getDynamicUniforms().reset();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void submitBlockEntities(float partialTicks, CameraRenderState cam, PoseStack poseStack) {
        if (blockEntityRenderers == null) {
            blockEntityRenderers = BlockEntityRenderers.createRenderers(new BlockEntityRendererProvider.Context());
        }
        ChunkPos center = ChunkPos.containing(BlockPos.containing(cam.pos));
        for (int dx = -RENDER_DISTANCE; dx <= RENDER_DISTANCE; dx++)
            for (int dz = -RENDER_DISTANCE; dz <= RENDER_DISTANCE; dz++)
                for (BlockEntity be : level.blockEntitiesIn(new ChunkPos(center.x() + dx, center.z() + dz)).values()) {
                    BlockEntityRenderer r = blockEntityRenderers.get(be.getType());
                    if (r == null) continue;
                    BlockEntityRenderState s = r.createRenderState();
                    r.extractRenderState(be, s, partialTicks, cam.pos, null);
                    BlockPos p = be.getBlockPos();
                    poseStack.pushPose();
                    poseStack.translate(p.getX() - cam.pos.x, p.getY() - cam.pos.y, p.getZ() - cam.pos.z);
                    r.submit(s, poseStack, submitNodeStorage, cam);
                    poseStack.popPose();
                }
    }

    /** Pauses the game while a pause screen is open. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return screen != null && screen.isPauseScreen();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
