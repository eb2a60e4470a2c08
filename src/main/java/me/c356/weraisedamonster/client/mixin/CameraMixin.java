package me.c356.weraisedamonster.client.mixin;

import me.c356.weraisedamonster.client.fx.ClientFx;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera shake: after alignWithEntity, the view is offset through move(), using a fixed seed
 * per channel so the wobble stays coherent frame to frame.
 */
@Mixin(Camera.class)
abstract class CameraMixin {

    @Shadow
    protected abstract void move(float forward, float up, float right);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void weraisedamonster$shake(float partialTicks, CallbackInfo ci) {
        // Separate seeds for the two axes keep the up and right wobble from moving in lockstep.
        float up = ClientFx.shakeOffset(0.3f);
        float right = ClientFx.shakeOffset(1.7f);
        // When both channels are zero, move() is skipped so an idle camera is left alone.
        if (up != 0f || right != 0f) move(0f, up, right);
    }
}
