/*
 * Builds a server with its overworld and adds one entity of each mod type, each given state beyond
 * its defaults. After five server ticks, each entity is saved to a tag, a fresh instance of the
 * same type loads that tag, and saving the copy must give the same tag. Each copy then replaces
 * its original and must survive five more ticks. Last, the loaded mimic must ignore a generic kill
 * and be removed by a player's hit.
 */
package me.c356.weraisedamonster.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.c356.weraisedamonster.entity.FxEntity;
import me.c356.weraisedamonster.entity.MimicEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

/** The mod's entity types live in a level: they are made, saved, loaded back and ticked. */
class ModEntitiesTest {

    /**
     * Saves without the type id, since the comparison needs only the entity's own fields; the
     * DISCARDING reporter drops any problems found while writing.
     */
    static CompoundTag save(Entity e, MinecraftServer server) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        e.saveWithoutId(out);
        return out.buildResult();
    }

    @Test
    void everyEntityTypeSavesLoadsBackAndTicks() {
        // Registers the mod's content before any of its entity types is used.
        ModRegistries.init();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        EntitySpawnReason why = EntitySpawnReason.COMMAND;
        // Each made with state of its own, so what is saved is more than the defaults.
        var creature = ModRegistries.PODKIDYSH.create(level, why);
        creature.setStage(3);
        creature.setFlag(1, true);
        var mimic = ModRegistries.MIMIC.create(level, why).setRole("bed").setLifeTicks(400);
        mimic.setFlag(MimicEntity.FLAG_WRONG, true);
        List<Entity> made = List.of(creature, mimic,
                ModRegistries.GLB_PROP.create(level, why).setModel("egg_blue", "idle", false)
                        .setModelScale(0.5f).setHitbox(0.3f).setLifeTicks(400).setTag("nest"),
                ModRegistries.DECAL.create(level, why).setDecal("blood_pool", 2f, true).setLifeTicks(400).setTag("gore"),
                ModRegistries.CORPSE.create(level, why).setAnimal("minecraft:cow", "", 1, 0.5f).setLifeTicks(400),
                ModRegistries.FX.create(level, why).setFx(FxEntity.FLAMES, 1f, 3f).setLifeTicks(400));
        for (int i = 0; i < made.size(); i++) {
            // x = 0.5 + 2i puts the six entities on block centres two blocks apart (0.5, 2.5 …
            // 10.5) at y 65, z 4.5.
            made.get(i).setPos(0.5 + 2 * i, 65, 4.5);
            level.addFreshEntity(made.get(i));
        }
        // Five ticks run each entity's own tick logic before saving; the life of 400 ticks set
        // above is far longer than this.
        for (int t = 0; t < 5; t++) server.tickServer();

        List<Entity> loaded = new ArrayList<>();
        for (Entity e : made) {
            assertTrue(e.isAlive(), e.getType() + " did not live through its ticks");
            CompoundTag saved = save(e, server);
            // A blank instance of the same type, made with the LOAD reason, which then takes its
            // state only from the saved tag.
            Entity back = e.getType().create(level, EntitySpawnReason.LOAD);
            back.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), saved));
            // Read back under the keys it was written with: saving the loaded copy gives the same tag.
            assertEquals(saved, save(back, server), e.getType().toString());
            // The original is discarded before its copy is added, so the level holds just one
            // entity of each type.
            e.discard();
            level.addFreshEntity(back);
            loaded.add(back);
        }
        for (int t = 0; t < 5; t++) server.tickServer();
        for (Entity e : loaded) assertTrue(e.isAlive(), e.getType() + " did not live on after loading");

        // A player's hit shatters a mimic; other damage leaves it standing (no line spawns one).
        MimicEntity copy = (MimicEntity) loaded.get(1);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Player"));
        // Five points of generic kill damage are refused (hurtServer returns false) and the mimic
        // stays alive.
        assertFalse(copy.hurtServer(level, level.damageSources().genericKill(), 5f));
        assertTrue(copy.isAlive());
        copy.hurtServer(level, level.damageSources().playerAttack(player), 1f);
        // A one-point hit from a player removes the mimic, and hitByPlayer records who did it.
        assertTrue(copy.isRemoved() && copy.hitByPlayer());
    }
}
