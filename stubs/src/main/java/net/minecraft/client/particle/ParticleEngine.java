// Stand-in for Minecraft's ParticleEngine: the client's live particles. A particle is made by the provider
// registered for its type in Fabric's ParticleProviderRegistry, given the sprites that the type's particle
// json (assets/<namespace>/particles/<name>.json) lists; a type without a provider makes none. Particles tick
// with the client and leave when dead; each frame their quads are submitted as custom geometry (the entity
// render types stand in for the particle ones; nothing is drawn).
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class ParticleEngine {
    private static final Identifier ATLAS = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public ParticleEngine(ResourceManager resourceManager, TextureManager textureManager) {
        this.resourceManager = resourceManager;
        this.textureManager = textureManager;
    }

    /** Enters the level (or none); the particles of the last one are gone. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Makes the particle with its type's provider and keeps it; null when the type has no provider. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, double x, double y, double z,
                                   double xd, double yd, double zd) {
        ParticleProvider provider = provider(options.getType());
        if (provider == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd, level.getRandom());
        if (p != null) particles.add(p);
        return p;
    }

    /** The type's provider, made with its sprites the first time it is needed; null when none is registered. */
    private ParticleProvider<?> provider(ParticleType<?> type) {
        if (!providers.containsKey(type)) {
            var factory = ParticleProviderRegistry.getInstance().get(type);
            providers.put(type, factory == null ? null
                    : factory.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
        }
        return providers.get(type);
    }

    /** The sprites the type's particle json lists; each texture is read from textures/particle/ into the atlas. */
    private SpriteSet sprites(Identifier type) {
        Identifier json = Identifier.fromNamespaceAndPath(type.getNamespace(), "particles/" + type.getPath() + ".json");
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (Reader in = new InputStreamReader(resourceManager.getResource(json).orElseThrow().open(),
                StandardCharsets.UTF_8)) {
            for (JsonElement t : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("textures")) {
                Identifier id = Identifier.parse(t.getAsString());
                textureManager.getTexture(id.withPath("textures/particle/" + id.getPath() + ".png"));
                sprites.add(new TextureAtlasSprite(ATLAS, id));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return random -> sprites.get(random.nextInt(sprites.size()));
    }

    /** Ticks every particle; the dead ones leave. */
    public void tick() {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.tick();
            if (!p.isAlive()) it.remove();
        }
    }

    /** Submits each quad particle's quad for the frame, blended as its layer says. */
    public void submit(SubmitNodeCollector collector, CameraRenderState camera, float partialTicks) {
        PoseStack poseStack = new PoseStack();
        for (Particle p : particles) {
            if (p instanceof SingleQuadParticle q) {
                RenderType type = q.getLayer().translucent()
                        ? RenderTypes.entityTranslucent(q.sprite.atlas()) : RenderTypes.entityCutout(q.sprite.atlas());
                collector.submitCustomGeometry(poseStack, type,
                        (pose, buffer) -> q.render(buffer, camera, partialTicks));
            }
        }
    }

    /** How many particles are alive. */
    public int countParticles() {
        return particles.size();
    }
}
