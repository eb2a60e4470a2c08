// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one camera-facing textured quad.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    /** The draw layer of a quad particle (its blending). */
    public record Layer(boolean translucent, String name) {
        public static final Layer TRANSLUCENT = new Layer(true, "translucent");
    }

    protected TextureAtlasSprite sprite;
    protected float quadSize;
    protected float roll;
    protected float oRoll;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                 TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.quadSize = 0.1F * (level.getRandom().nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    /**
     * This stub always returns full brightness, where Minecraft looks up the light at the
     * particle's block.
     */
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

    /** Writes the quad: where the particle is between ticks, facing the camera, turned by its roll, its size. */
    public void render(VertexConsumer buffer, CameraRenderState camera, float partialTicks) {
        Vector3f at = new Vector3f((float) (Mth.lerp(partialTicks, xo, x) - camera.pos.x),
                (float) (Mth.lerp(partialTicks, yo, y) - camera.pos.y),
                (float) (Mth.lerp(partialTicks, zo, z) - camera.pos.z));
        Quaternionf rotation = new Quaternionf(camera.orientation).rotateZ(Mth.lerp(partialTicks, oRoll, roll));
        float size = getQuadSize(partialTicks);
        int color = ARGB.colorFromFloat(alpha, 1.0F, 1.0F, 1.0F);
        int light = getLightCoords(partialTicks);
        // The UVs here span 0 to 1, not the sprite's region of the atlas as in Minecraft, and the
        // tint is always white.
        vertex(buffer, rotation, at, size, 1.0F, -1.0F, 1.0F, 1.0F, color, light);
        vertex(buffer, rotation, at, size, 1.0F, 1.0F, 1.0F, 0.0F, color, light);
        vertex(buffer, rotation, at, size, -1.0F, 1.0F, 0.0F, 0.0F, color, light);
        vertex(buffer, rotation, at, size, -1.0F, -1.0F, 0.0F, 1.0F, color, light);
    }

    private static void vertex(VertexConsumer buffer, Quaternionf rotation, Vector3f at, float size, float cx, float cy,
                               float u, float v, int color, int light) {
        Vector3f p = new Vector3f(cx, cy, 0.0F).rotate(rotation).mul(size).add(at);
        buffer.addVertex(p.x, p.y, p.z).setUv(u, v).setColor(color).setLight(light);
    }
}
