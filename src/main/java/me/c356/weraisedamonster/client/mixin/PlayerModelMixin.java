package me.c356.weraisedamonster.client.mixin;

import me.c356.weraisedamonster.client.render.MimicRenderer;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after Minecraft's own head animation and distorts the head of players flagged by
 * MimicRenderer.wrong. The hat rides the head exactly, so its state is copied rather than
 * re-derived.
 */
@Mixin(PlayerModel.class)
public class PlayerModelMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void weraisedamonster$wrong(AvatarRenderState state, CallbackInfo ci) {
        // Only flagged players are changed; all others keep vanilla's pose.
        if (!MimicRenderer.wrong(state.id)) return;
        PlayerModel m = (PlayerModel) (Object) this;
        float age = state.ageInTicks;
        // Mostly still, with the occasional hard twitch.
        float jitter = (float) (Math.sin(age * 2.3)) * (Math.sin(age * 0.31) > 0.85 ? 0.12f : 0.01f);
        // A fixed 0.42 rad tilt plus jitter. The jitter is up to ±0.12 while the slow wave is
        // above 0.85, otherwise up to ±0.01.
        float roll = 0.42f + jitter;
        // These add to vanilla's results, which TAIL guarantees are already set.
        m.head.y -= 3.5f; // dislocated
        m.head.zRot += roll;
        m.head.xRot += 0.15f;
        // Assigned rather than added, so the hat matches the distorted head exactly.
        m.hat.y = m.head.y;
        m.hat.zRot = m.head.zRot;
        m.hat.xRot = m.head.xRot;
    }
}
