/*
 * Registers the mod, builds a server and a client instance, and creates a MimicRenderer. It then
 * creates two mimics and flags only one with FLAG_WRONG, and extracts a render state for each.
 * MimicRenderer.wrong, looked up by entity id, must report only the flagged mimic, and clearExtras
 * must drop that record.
 */
package me.c356.weraisedamonster.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

/** The player-model mixin twists the head of exactly the mimics flagged WRONG. */
class MimicRendererTest {

    @Test
    void onlyAFlaggedMimicIsWrong() {
        ModRegistries.init();
        MinecraftServer server = new MinecraftServer();
        // Constructed before the renderer so that the getInstance call in the next statement can
        // supply the entity render dispatcher.
        new Minecraft();
        MimicRenderer renderer = new MimicRenderer(new EntityRendererProvider.Context(
                Minecraft.getInstance().getEntityRenderDispatcher(), new ItemModelResolver(), new EntityModelSet()));
        MimicEntity wrong = ModRegistries.MIMIC.create(server.overworld(), EntitySpawnReason.COMMAND);
        MimicEntity plain = ModRegistries.MIMIC.create(server.overworld(), EntitySpawnReason.COMMAND);
        wrong.setFlag(MimicEntity.FLAG_WRONG, true);
        for (MimicEntity m : new MimicEntity[] {wrong, plain}) {
            var state = renderer.createRenderState();
            // The state objects are never inspected; the outcome is read back through the static
            // wrong lookup keyed by entity id.
            renderer.extractRenderState(m, state, 0f);
        }
        assertTrue(MimicRenderer.wrong(wrong.getId()));
        assertFalse(MimicRenderer.wrong(plain.getId()));
        // After clearing, even the flagged mimic reads as not wrong, so the lookup keeps nothing
        // once cleared.
        MimicRenderer.clearExtras();
        assertFalse(MimicRenderer.wrong(wrong.getId()));
    }
}
