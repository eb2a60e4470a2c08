package me.c356.weraisedamonster.story;

import java.util.List;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.PodkidyshEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * S4: the family's pets vanish. Now and then a tamed animal of a participant's, near home and
 * out of everyone's sight, is gone: a crunch from its direction, blood and a tuft where it was,
 * its carcass, and blood on the creature's beak.
 */
public final class PetLoss {
    private PetLoss() {}

    /** When the next pet may vanish; always set during S4 (Recovery sets it again if missing). */
    static final String NEXT = "s4_pets_next";
    static final int FIRST_SECONDS = 200;
    static final int EVERY_SECONDS = 240;
    static final int SPREAD_SECONDS = 120;
    /** No pet to take: look again this much later. */
    static final int RETRY_SECONDS = 60;

    static void schedule(StorySession s, long now) {
        s.setTimer(NEXT, now + StoryDirector.T(FIRST_SECONDS));
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (c == null || now % 20L != 0L || !s.due(NEXT, now) || !CarryPlayer.free(server, s, c, now)) return;
        // The first loss waits for its beat slot; later ones only need the beats to be free.
        boolean first = !Beats.done(s).contains(Beat.PET_LOSS);
        if (first ? !Beats.ready(server, s, now, Beat.PET_LOSS) : !Beats.free(server, s, now)) return;
        if (take(server, s, c)) {
            if (first) Beats.began(s, Beat.PET_LOSS, now);
            next(s, now);
        } else {
            s.setTimer(NEXT, now + StoryDirector.T(RETRY_SECONDS));
        }
    }

    /** Plays a pet loss now, in S4; false when there is no creature or no pet to take. */
    static boolean now(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        if (s.state != StoryState.S4 || c == null || !take(server, s, c)) return false;
        next(s, Story.now(server));
        return true;
    }

    static void next(StorySession s, long now) {
        s.setTimer(NEXT, now + StoryDirector.T(EVERY_SECONDS
                + StoryDirector.RND.nextInt(SPREAD_SECONDS + 1)));
    }

    /**
     * Takes the participants' tamed animal nearest to home, within the home radius, that no
     * watcher can see. False when there is none.
     */
    static boolean take(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        ServerLevel level = Story.level(server);
        BlockPos home = Story.home(server, s);
        if (home == null) return false;
        Vec3 h = Story.center(home);
        List<ServerPlayer> watchers = Story.watchers(server);
        TamableAnimal pet = null;
        double bd = Double.MAX_VALUE;
        for (TamableAnimal a : level.getEntitiesOfClass(TamableAnimal.class,
                new AABB(home).inflate(MonsterConfig.get().homeRadius),
                a -> a.isAlive() && a.isTame() && !a.isVehicle() && !a.isPassenger() && family(s, a))) {
            double d = a.position().distanceToSqr(h);
            if (d < bd && Sight.unseen(watchers, a.getBoundingBox())) {
                pet = a;
                bd = d;
            }
        }
        if (pet == null) return false;
        Vec3 at = pet.position().add(0, pet.getBbHeight() * 0.5, 0);
        ModSounds.fromDirection(Story.online(server, s), at, ModSounds.CRUNCH, 1.2f, 0.7f, 20.0);
        String what = BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()).getPath();
        String trace = Jealousy.trace(level, pet);
        Gore.corpseOf(server, level, pet);
        pet.discard();
        // Blood on the beak (flag 1) until the morning clears it.
        c.setFlag(PodkidyshEntity.FLAG_BLOOD, true);
        String detail = what + " trace=" + trace + " at=" + BlockPos.containing(at).toShortString();
        Story.probe("pet_loss", detail);
        WeRaisedAMonsterMod.LOGGER.info("Story: a pet is gone: {}", detail);
        return true;
    }

    /** The pet's owner takes part in the story. */
    static boolean family(StorySession s, TamableAnimal a) {
        EntityReference<LivingEntity> owner = a.getOwnerReference();
        return owner != null && s.participant(owner.getUUID()) != null;
    }
}
