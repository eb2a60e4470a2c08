/*
 * Hooks the start of every server-side explosion and passes its level, centre and indirect source
 * entity to SleepWindow.onExplosion before the blast runs.
 */
package me.c356.weraisedamonster.mixin;

import me.c356.weraisedamonster.story.SleepWindow;

import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports every server explosion to the sleep window as noise. */
@Mixin(ServerExplosion.class)
abstract class ServerExplosionMixin {
    @Inject(method = "explode", at = @At("HEAD"))
    private void weraisedamonster$noise(CallbackInfoReturnable<Integer> ci) {
        // The double cast exposes the mixin instance as the target type so its accessors compile.
        ServerExplosion self = (ServerExplosion) (Object) this;
        SleepWindow.onExplosion(self.level(), self.center(), self.getIndirectSourceEntity());
    }
}
