/*
 * A glowing flame particle: it has no gravity or collision, and its velocity shrinks by the
 * friction factor each tick. It starts with a random sprite, size, spin and lifetime, then shrinks
 * and fades toward the end of its life. The nested Provider is the factory that builds one for
 * each spawn request using its sprite set.
 */
package me.c356.weraisedamonster.client.fx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public class RitualFlameParticle extends SingleQuadParticle {

    private final float baseSize;

    RitualFlameParticle(final ClientLevel level, final double x, final double y, final double z,
                        final double dx, final double dy, final double dz, final SpriteSet sprites, final RandomSource rnd) {
        // The velocity is assigned again below, so the particle moves with exactly the requested
        // speed rather than what the superclass constructor set.
        super(level, x, y, z, dx, dy, dz, sprites.get(rnd));
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.friction = 0.94f;
        this.gravity = 0.0f;
        this.hasPhysics = false;
        // Lasts 26 to 39 ticks.
        this.lifetime = 26 + rnd.nextInt(14);
        // Base size is between 0.38 and 0.54.
        this.baseSize = 0.38f + rnd.nextFloat() * 0.16f;
        this.quadSize = baseSize;
        this.roll = rnd.nextFloat() * (float) Math.PI * 2.0f;
        // Matching the previous roll prevents a spin in the interpolation on the first frame.
        this.oRoll = this.roll;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public float getQuadSize(final float partialTicks) {
        // Grows with partial ticks for a smooth shrink, clamped at 1 once the lifetime is reached.
        final float u = Math.min(1.0f, (age + partialTicks) / lifetime);
        // Shrinks with the square of life, to 20% of base at the end. At half life it is 0.8 of
        // base.
        return baseSize * (1.0f - u * u * 0.8f);
    }

    @Override
    public int getLightCoords(final float partialTicks) {
        // A constant, so the flame's brightness doesn't follow the light where it is.
        return 0xF000F0;
    }

    @Override
    public void tick() {
        super.tick();
        // Uses the age after super.tick(), which advances it.
        final float u = (float) age / lifetime;
        // Fully opaque for the first 65% of life, then a linear fade to 0. At u = 0.825, alpha is
        // 1 - 0.175 / 0.35 = 0.5.
        this.setAlpha(u < 0.65f ? 1.0f : Math.max(0.0f, 1.0f - (u - 0.65f) / 0.35f));
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(final SimpleParticleType type, final ClientLevel level,
                                       final double x, final double y, final double z, final double dx, final double dy, final double dz,
                                       final RandomSource rnd) {
            return new RitualFlameParticle(level, x, y, z, dx, dy, dz, sprites, rnd);
        }
    }
}
