/*
 * Mixin on the client level that passes the sky colour computed by getSkyColor through
 * ClientFx.tintSky before any caller receives it.
 */
package me.c356.weraisedamonster.client.mixin;

import me.c356.weraisedamonster.client.fx.ClientFx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the sky colour at its source, on the value getSkyColor returns.
 */
@Mixin(ClientLevel.class)
abstract class ClientLevelMixin {

    /**
     * Runs at every return of getSkyColor; cancellable is required for setReturnValue to replace
     * the result.
     */
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void weraisedamonster$tintSky(Vec3 pos, float partialTicks, CallbackInfoReturnable<Integer> cir) {
        // getReturnValueI reads the vanilla colour as a primitive int, and ClientFx.tintSky's
        // result becomes the value the caller gets.
        cir.setReturnValue(ClientFx.tintSky(cir.getReturnValueI()));
    }
}
