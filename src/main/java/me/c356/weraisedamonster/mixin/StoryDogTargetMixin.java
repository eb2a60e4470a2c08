/*
 * Cancels Mob.setTarget at its start when the mob is the story dog and the new target is a player,
 * so no such target is ever stored.
 */
package me.c356.weraisedamonster.mixin;

import me.c356.weraisedamonster.story.StoryDog;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The story dog never targets players. */
@Mixin(Mob.class)
abstract class StoryDogTargetMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void weraisedamonster$peacefulStoryDog(LivingEntity target, CallbackInfo ci) {
        // A null target is not a Player, so clearing a target still goes through.
        if (target instanceof Player && StoryDog.is((Mob) (Object) this)) ci.cancel();
    }
}
