// Stand-in for Minecraft's AvatarRenderState: the render state of a player-like entity.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
    /** The entity id of the avatar. */
    public int id;
    public boolean isCrouching;
}
