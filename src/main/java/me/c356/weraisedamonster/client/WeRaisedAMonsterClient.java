/*
 * Client entry point that connects the mod to the game. It sets up render types and pipelines,
 * registers entity, block entity, layer and particle renderers, and subscribes a receiver for each
 * server payload. Most receivers hand off to static HUD and effect classes, while the handshake
 * and appearance receivers write the two volatile fields below. Per-tick work runs through
 * END_CLIENT_TICK, including the sneak-use check in shoulderKey. A disconnect handler clears the
 * client state these classes hold so each session starts fresh.
 */
package me.c356.weraisedamonster.client;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.client.fx.ClientFx;
import me.c356.weraisedamonster.client.fx.EatenScreen;
import me.c356.weraisedamonster.client.fx.RitualFlameParticle;
import me.c356.weraisedamonster.client.hud.NoteScreen;
import me.c356.weraisedamonster.client.hud.OrderHud;
import me.c356.weraisedamonster.client.hud.StoryHud;
import me.c356.weraisedamonster.client.render.CorpseRenderer;
import me.c356.weraisedamonster.client.render.DecalRenderer;
import me.c356.weraisedamonster.client.render.FxRenderTypes;
import me.c356.weraisedamonster.client.render.FxRenderer;
import me.c356.weraisedamonster.client.render.GlbModelCache;
import me.c356.weraisedamonster.client.render.GlbPropRenderer;
import me.c356.weraisedamonster.client.render.GlbRenderTypes;
import me.c356.weraisedamonster.client.render.MimicRenderer;
import me.c356.weraisedamonster.client.render.PodkidyshRenderer;
import me.c356.weraisedamonster.client.render.SkullRenderer;
import me.c356.weraisedamonster.client.render.VanillaCorpses;
import me.c356.weraisedamonster.client.render.gpu.GlbFeatureRenderer;
import me.c356.weraisedamonster.client.render.gpu.GlbPipelines;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.item.NoteItem;
import me.c356.weraisedamonster.network.ModPayloads;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public final class WeRaisedAMonsterClient implements ClientModInitializer {

  /** Server-reported protocol version (0 until the handshake arrives). */
  public static volatile int serverProtocol = 0;
  /** Server-reported width for the player's own species (0 until received or when out of range). */
  public static volatile float serverS3Width = 0f;

  @Override
  public void onInitializeClient() {
    GlbRenderTypes.init();
    FxRenderTypes.init();
    GlbPipelines.init();
    GlbFeatureRenderer.register();
    // Registered for client resources, so the model cache reloads whenever resource packs reload.
    ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
        GlbModelCache.ID, GlbModelCache.INSTANCE);
    EntityRenderers.register(ModRegistries.GLB_PROP, GlbPropRenderer::new);
    EntityRenderers.register(ModRegistries.DECAL, DecalRenderer::new);
    EntityRenderers.register(ModRegistries.CORPSE, CorpseRenderer::new);
    EntityRenderers.register(ModRegistries.FX, FxRenderer::new);
    VanillaCorpses.register();
    EntityRenderers.register(ModRegistries.PODKIDYSH, PodkidyshRenderer::new);
    EntityRenderers.register(ModRegistries.MIMIC, MimicRenderer::new);
    // Adds the mimic overlay layer to every avatar renderer; the unchecked cast only narrows the
    // generic type so the layer can be built from it.
    LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
      if (renderer instanceof AvatarRenderer<?> avatar) {
        @SuppressWarnings("unchecked")
        RenderLayerParent<AvatarRenderState, PlayerModel> parent =
            (RenderLayerParent<AvatarRenderState, PlayerModel>) avatar;
        helper.register(new MimicRenderer.Overlays(parent));
      }
    });
    BlockEntityRenderers.register(ModRegistries.CHARRED_SKULL_ENTITY, SkullRenderer::new);
    ParticleProviderRegistry.getInstance().register(
        ModRegistries.RITUAL_FLAME, RitualFlameParticle.Provider::new);

    // Version handshake: warn + disconnect with a clear message on mismatch.
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Hello.TYPE, (hello, ctx) -> {
      // Stored before the check, so the value the server sent stays readable even when the
      // connection is dropped.
      serverProtocol = hello.protocol();
      // 8 is this client's protocol; any other value logs a warning and disconnects with a
      // translated message that carries both numbers.
      if (hello.protocol() != 8) {
        WeRaisedAMonsterMod.LOGGER.warn("Server mod protocol {} != client {}; disconnecting",
            hello.protocol(), 8);
        ctx.responseSender().disconnect(Component.translatable(
            "weraisedamonster.protocol_mismatch", hello.protocol(), 8));
      }
    });

    // Widths outside 1.0 to 1.6 become 0, the same value as not yet received; for example 1.3 is
    // kept and 2.0 is stored as 0.
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Appearance.TYPE, (a, ctx) ->
        serverS3Width = (a.s3Width() >= 1f && a.s3Width() <= 1.6f) ? a.s3Width() : 0f);
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Voice.TYPE, (v, ctx) ->
        VoiceClient.accept(v));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Subtitle.TYPE, (s, ctx) ->
        StoryHud.acceptSubtitle(s));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.CameraLock.TYPE, (c, ctx) ->
        ClientFx.acceptLock(c));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.ScreenFx.TYPE, (f, ctx) ->
        ClientFx.accept(f));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Ambience.TYPE, (a, ctx) ->
        ClientFx.acceptBirds(a));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SkyTint.TYPE, (s, ctx) ->
        ClientFx.acceptSky(s));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Order.TYPE, (o, ctx) -> OrderHud.accept(o));
    ClientPlayNetworking.registerGlobalReceiver(ModPayloads.OrderResult.TYPE, (r, ctx) -> OrderHud.acceptResult(r));
    ClientFx.register();
    StoryHud.register();
    OrderHud.register();
    ClientTickEvents.END_CLIENT_TICK.register(ClientFx::clientTick);
    ClientTickEvents.END_CLIENT_TICK.register(OrderHud::clientTick);
    ClientTickEvents.END_CLIENT_TICK.register(WeRaisedAMonsterClient::shoulderKey);
    // Gives NoteItem a hook that opens NoteScreen on the client; the hook is assigned only during
    // client init.
    NoteItem.openScreen =
        () -> Minecraft.getInstance().gui.setScreen(
            new NoteScreen());
    ClientTickEvents.END_CLIENT_TICK.register(EatenScreen::tick);
    // Reset client-local state on any disconnect, so leaving one world never leaks into the next.
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
        client.execute(() -> {
          // Only reset for the connection still in play, so a stale disconnect can't wipe a
          // new session's state.
          if (client.getConnection() != null && client.getConnection() != handler) return;
          // These resets run on the client thread through execute; a null connection means fully
          // disconnected, so the reset still happens.
          StoryHud.reset(); OrderHud.reset(); ClientFx.reset();
          MimicRenderer.clearExtras();
          // Restores the not-received defaults, so a later server must send its handshake and
          // appearance again.
          serverProtocol = 0; serverS3Width = 0f; }));
    WeRaisedAMonsterMod.LOGGER.info("We Raised A Monster client init");
  }

  // Sneak + empty-handed use at nothing: ask the server to set down a podkidysh riding your shoulder.
  private static boolean useWasDown;

  /**
   * Detects the moment the use key is pressed: pressed is true only on the tick the key goes from
   * up to down, so holding the key sends at most one request. useWasDown is updated before any
   * early return, so the edge is tracked even when the other conditions fail. While a screen is
   * open the key counts as up.
   */
  static void shoulderKey(Minecraft mc) {
    boolean down = mc.player != null && mc.gui.screen() == null && mc.options.keyUse.isDown();
    boolean pressed = down && !useWasDown;
    useWasDown = down;
    // pressed implies down, and down requires a player, so mc.player is non-null past the first
    // check.
    if (!pressed || !mc.player.isShiftKeyDown() || !mc.player.getMainHandItem().isEmpty()) return;
    if (mc.level == null) return;
    // A null hit result counts as aiming at nothing and lets the request go ahead.
    if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS) {
      return; // aiming at a block or entity; leave the use to vanilla.
    }
    int myId = mc.player.getId();
    // Scans only entities the client is rendering; the first podkidysh whose shoulder carrier id
    // matches the local player triggers a single request and ends the scan.
    for (Entity e : mc.level.entitiesForRendering()) {
      if (e instanceof PodkidyshEntity p && p.shoulderCarrierId() == myId) {
        // canSend is false when the server has not registered this payload, and in that case
        // nothing is sent.
        if (ClientPlayNetworking.canSend(ModPayloads.ShoulderDown.TYPE)) ClientPlayNetworking.send(new ModPayloads.ShoulderDown());
        return;
      }
    }
  }
}
