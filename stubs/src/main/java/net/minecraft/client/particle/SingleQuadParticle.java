// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one camera-facing textured quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    /** The draw layer of a quad particle (its blending). */
    public record Layer(boolean translucent, String name) {
        public static final Layer TRANSLUCENT = new Layer(true, "translucent");
    }

    protected float quadSize;
    protected float roll;
    protected float oRoll;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                 TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.quadSize = 0.1F * (level.getRandom().nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    public int getLightCoords(float partialTicks) {
        return 0xF00000;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void tick() {
        oRoll = roll;
        super.tick();
    }
}
