// Stand-in for Minecraft's WolfRenderState: the wolf-specific pose values.
package net.minecraft.client.renderer.entity.state;

public class WolfRenderState extends LivingEntityRenderState {
    public boolean isAngry;
    public boolean isSitting;
    public float tailAngle = (float) (Math.PI / 5);
    public float headRollAngle;
    public float shakeAnim;
}
