/*
 * Runs at the tail of FogRenderer.computeFogColor and hands the colour vector it has just filled
 * to ClientFx.tintFog, so the mod's fog tint sees the vanilla result.
 */
package me.c356.weraisedamonster.client.mixin;

import me.c356.weraisedamonster.client.fx.ClientFx;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tints the fog colour at its source, at the end of computeFogColor.
 */
@Mixin(FogRenderer.class)
abstract class FogRendererMixin {

    @Inject(method = "computeFogColor", at = @At("TAIL"))
    private void weraisedamonster$tint(Camera camera, float partialTicks, ClientLevel level, int renderDistance, float darken, Vector4f color, CallbackInfo ci) {
        // The callback is never cancelled, so vanilla code still runs in full and the tint is
        // applied on top of it on every call.
        ClientFx.tintFog(color);
    }
}
