package me.c356.weraisedamonster.story;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The nest egg. It sits in the nest as a model prop until a participant takes
 * it as an item or the creature pushes it out (or it rolls off) and breaks
 * into a shell. A taken egg left in a chest turns into a shell there; a taken
 * egg still carried hatches later, and the creature eats the hatchling.
 */
public final class Egg {
    /**
     * Keys into the session's flags, refs, timers and places.
     */
    static final String PROP = "egg_prop";
    static final String TAKEN = "egg_taken";
    static final String BROKEN = "egg_broken";
    static final String PUSHING = "egg_pushing";
    static final String CHEST_DONE = "egg_chest_done";
    static final String HATCHED = "egg_hatched";
    static final String EATEN = "egg_hatchling_eaten";
    static final String HOLDER = "egg_holder";
    static final String HATCHLING = "egg_hatchling";
    static final String BEG = "egg_beg";
    static final String BREAK_AFTER = "egg_break_after";
    static final String CHEST_FOUND = "egg_chest_found";
    static final String PUSH_AT = "egg_push_at";
    static final String HATCH_AT = "egg_hatch_at";
    static final String CHEST = "egg_chest";

    /**
     * In seconds, passed through StoryDirector.T. Between begs the wait is BEG_SECONDS plus 0 to
     * BEG_SPREAD_SECONDS.
     */
    static final long BEG_SECONDS = 120;
    static final int BEG_SPREAD_SECONDS = 60;
    static final double BEG_RANGE = 6.0;
    static final long BREAK_AFTER_SECONDS = 100;
    static final long CHEST_DELAY_SECONDS = 20;
    /** Distance of the egg from the nest center. */
    static final double SIDE = 0.30;
    static final float HITBOX = 0.30F;
    /** Ticks from the start of the push until the shell lands. */
    static final long SHELL_TICKS = 48;
    /** Grace for an in-flight push to finish on its own before it is unstuck. */
    static final long PUSH_STALE_TICKS = 200;

    /** How often the chest scan runs. */
    static final long CHEST_SCAN_TICKS = 200;
    static final double ROLL_OFF_DISTANCE = 8.0;
    static final double HATCH_NEAR = 12.0;
    static final double LAND_BACK = 0.8;
    public static volatile boolean testPaused;

    private Egg() {}

    /**
     * Puts the egg in the nest, unless it is already there or has been
     * taken, broken, pushed or hatched.
     */
    static void placeInNest(MinecraftServer server, StorySession s, BlockPos nest, float yaw) {
        // Same four-flag guard as respawn. Keep the two in step, or respawn and the direct
        // placement disagree.
        if (s.has(TAKEN) || s.has(BROKEN) || s.has(PUSHING) || s.has(HATCHED)) return;
        if (prop(server, s) != null) return;
        ServerLevel level = Story.level(server);
        Vec3 at = spot(nest, yaw);
        GlbPropEntity e = StoryDirector.prop(level, "egg_blue", at, yaw + 35);
        if (e == null) return;
        e.setHitbox(HITBOX);
        s.ref(PROP, e.getUUID());
        Story.probe("egg_placed", nest.toShortString());
    }

    /** The egg's own place: a little off the nest center, to the side of the given yaw. */
    static Vec3 spot(BlockPos nest, float yaw) {
        // Places the egg 0.30 blocks to one side of the yaw. For yaw 0, r is 90° and the offset is
        // (-0.30, 0.05, 0). For yaw 90 the offset is (0, 0.05, -0.30).
        double r = Math.toRadians(yaw + 90);
        return Story.center(nest).add(-Math.sin(r) * SIDE, 0.05, Math.cos(r) * SIDE);
    }

    static GlbPropEntity prop(MinecraftServer server, StorySession s) {
        UUID id = s.ref(PROP);
        if (id == null) return null;
        Entity e = Story.level(server).getEntity(id);
        // Null also when the entity is dead or not loaded right now. Callers treat both cases as
        // "no egg in the nest".
        return e instanceof GlbPropEntity g && g.isAlive() ? g : null;
    }

    /**
     * A participant picks the egg up out of the nest straight into their
     * inventory; it drops at their feet when the inventory is full.
     */
    static boolean take(MinecraftServer server, StorySession s, ServerPlayer p, GlbPropEntity e) {
        // Only the egg referenced by PROP can be taken. Other egg props are ignored.
        if (!"egg_blue".equals(e.asset()) || !e.getUUID().equals(s.ref(PROP))) return false;
        if (s.participant(p.getUUID()) == null) return false;
        if (s.has(PUSHING)) return false;
        ServerLevel level = (ServerLevel) e.level();
        e.discard();
        s.ref(PROP, null);
        s.once(TAKEN);
        s.ref(HOLDER, p.getUUID());

        ItemStack egg = new ItemStack(ModRegistries.NEST_EGG);
        // add() returns false when the stack did not fully fit. The rest is then dropped at the
        // player's feet.
        if (!p.getInventory().add(egg)) {
            Story.dropStoryItem(level, p.position().add(0, 0.3, 0), egg, Vec3.ZERO);
        }
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.ITEM_PICKUP,
            SoundSource.PLAYERS, 0.5F, 1.4F);
        // The first beg comes soon after the egg is taken.
        s.setTimer(BEG, Story.now(server) + StoryDirector.T(8));
        Story.probe("egg_taken", p.getGameProfile().name());
        return true;
    }

    static void tick(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs only on ticks divisible by 20. The chest scan below fires only when the tick is
        // also divisible by CHEST_SCAN_TICKS, so that constant must stay a multiple of 20 or the
        // scan runs far less often.
        if (now % 20 != 0) return;
        // A push still marked after its grace period never finished on its
        // own; wrap it up and give the creature back rather than hang with it.
        if (s.has(PUSHING) && now - s.timer(PUSH_AT) > PUSH_STALE_TICKS) finishPush(server, s, c);
        switch (s.state) {
            case NEST -> respawn(server, s);
            case S1 -> {
                respawn(server, s);
                breakCheck(server, s, now, c);
                begCheck(server, s, now, c);
                if (now % CHEST_SCAN_TICKS == 0) chestCheck(server, s, now);
            }
            case S2 -> {
                if (now % CHEST_SCAN_TICKS == 0) chestCheck(server, s, now);
                hatchCheck(server, s, now, c);
            }
            default -> {}
        }
    }

    /**
     * Puts the egg back in the nest when the nest is loaded and the egg is
     * missing while it should still be there.
     */
    static void respawn(MinecraftServer server, StorySession s) {
        BlockPos nest = s.place("nest");
        if (nest == null || s.has(TAKEN) || s.has(BROKEN) || s.has(PUSHING) || s.has(HATCHED)) return;
        ServerLevel level = Story.level(server);
        // prop() returns null for an egg whose chunk is not loaded. Without this check a second
        // egg would be placed beside an unloaded one.
        if (!level.isLoaded(nest) || !level.areEntitiesLoaded(ChunkPos.containing(nest).pack())) return;
        if (prop(server, s) != null) return;
        // Adopt an egg already lying at the nest instead of placing a second one.
        List<GlbPropEntity> found = level.getEntitiesOfClass(GlbPropEntity.class,
            new AABB(nest).inflate(1.5), g -> "egg_blue".equals(g.asset()));
        if (!found.isEmpty()) {
            // Adopts the first egg found within 1.5 blocks of the nest block.
            s.ref(PROP, found.getFirst().getUUID());
            return;
        }
        PodkidyshEntity c = Story.creature(server, s);
        // The creature's yaw is used only in NEST. Otherwise the egg is placed at yaw 0.
        placeInNest(server, s, nest, c != null && s.state == StoryState.NEST ? c.getYRot() : 0);
    }

    // ---------- a quiet shove ----------

    static void breakCheck(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.has(TAKEN) || s.has(BROKEN) || s.has(PUSHING) || c == null) return;
        if (testPaused) return;
        // A negative timer means unset. The first pass only arms it and returns. While testPaused
        // is set, the timer is not even armed.
        if (s.timer(BREAK_AFTER) < 0) {
            s.setTimer(BREAK_AFTER, now + StoryDirector.T(BREAK_AFTER_SECONDS));
            return;
        }
        BlockPos nest = s.place("nest");
        if (!s.due(BREAK_AFTER, now) || nest == null || prop(server, s) == null) return;
        List<ServerPlayer> w = Story.watchers(server);
        boolean ready = free(s, c, now)
            && Sight.unseenSmall(w, Story.center(nest), 0.7, 0.8)
            // Neither the egg nor the creature may be in anyone's sight.
            && Sight.unseen(w, c.getBoundingBox().inflate(0.3))
            && Beats.ready(server, s, now, Beat.EGG_PUSH);
        if (ready) {
            // The beat is claimed only by a push that actually started.
            if (push(server, s, now, c)) Beats.began(s, Beat.EGG_PUSH, now);
            return;
        }
        // Long past its break time without a chance to push: the egg rolls
        // off on its own, as long as nobody is near the nest.
        if (now - s.timer(BREAK_AFTER) > StoryDirector.T(BREAK_AFTER_SECONDS)
            && nobodyNear(w, Story.center(nest), 8.0)) {
            rollOff(server, s, c, nest);
        }
    }

    static boolean nobodyNear(List<ServerPlayer> w, Vec3 at, double r) {
        for (ServerPlayer p : w) if (p.position().distanceTo(at) < r) return false;
        return true;
    }

    /**
     * The egg slips off the nest and settles as a shell. The creature plays
     * no part: no push, no animation.
     */
    static void rollOff(MinecraftServer server, StorySession s, PodkidyshEntity c, BlockPos nest) {
        GlbPropEntity egg = prop(server, s);
        Vec3 nc = Story.center(nest);
        // Outward means flat from the nest center to the egg. It falls back to +X when the egg is
        // gone or sits within 0.01 blocks of the center.
        Vec3 out = egg == null ? new Vec3(1, 0, 0)
            : egg.position().subtract(nc).multiply(1, 0, 1);
        out = out.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : out.normalize();
        if (egg != null) egg.discard();
        s.ref(PROP, null);
        landShell(server, s, c, nc, out);
        Story.probe("egg_rolled_off", nest.toShortString());
    }

    /**
     * Removes the egg still sitting in the nest during a molt and marks it
     * broken, so {@link #respawn} never puts it back.
     */
    static void cleanNest(MinecraftServer server, StorySession s) {
        // Acts only when the nest egg is loaded. An unloaded egg is left unmarked.
        GlbPropEntity egg = prop(server, s);
        if (egg == null || s.has(TAKEN) || s.has(BROKEN)) return;
        egg.discard();
        s.ref(PROP, null);
        s.once(BROKEN);
        Story.probe("egg_cleaned", "molt");
    }

    static boolean free(StorySession s, PodkidyshEntity c, long now) {
        return !Care.busy(s, c, now)
            && !Care.storyAction(c, now)
            && Orders.current(s) == null
            && !c.onShoulder()
            && s.timer("hunger_beg") < 0;
    }

    // ---------- the push: dynamic, performed for the audience ----------

    static boolean push(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        BlockPos nest = s.place("nest");
        if (nest == null || c == null) return false;
        Story.level(server);
        GlbPropEntity egg = prop(server, s);

        Vec3 nc = Story.center(nest);
        Vec3 eggAt = egg != null ? egg.position() : spot(nest, c.getYRot());
        Vec3 flat = eggAt.subtract(nc).multiply(1, 0, 1);
        Vec3 out = flat.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : flat.normalize();

        // The creature stands just off the nest center on the egg's side,
        // facing back in toward the center.
        Vec3 root = nc.add(out.scale(SIDE - 0.255)).add(0, 0.12, 0);
        float yaw = (float) Story.yawTo(root.x, root.z, root.x - out.x, root.z - out.z);

        Care.endBeg(server, s, c);
        // Held through the whole push.
        c.hold("egg_push", PodkidyshEntity.Mode.STAY, now + 240);
        c.teleportTo(root.x, root.y, root.z);
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
        c.setFlag(PodkidyshEntity.FLAG_FACE, true);
        c.setFlag(PodkidyshEntity.FLAG_EGG, true);
        // The egg is removed and PUSHING is set before the clip starts. That way respawn and
        // placeInNest cannot put an egg back while the shell is still pending.
        if (egg != null) egg.discard();
        s.ref(PROP, null);
        s.once(PUSHING);
        s.setTimer(PUSH_AT, now);
        c.playAction("push_out", false);
        Tension.sceneStarted(s, now);

        boolean seen = Sight.anyoneSees(Story.watchers(server), nc.add(0, 0.4, 0));
        Story.probe("egg_push", "seen=" + seen);

        // The shell lands partway through the clip; shortly after, the
        // creature looks at what it did.
        Scheduler.after(server, SHELL_TICKS, () -> landShell(server, s, c, root, out));
        Scheduler.after(server, SHELL_TICKS + 4, () -> {
            c.setFlag(PodkidyshEntity.FLAG_EGG, false);
            // If something else has taken the creature out of STAY, it skips the reaction.
            if (!c.isAlive() || c.mode() != PodkidyshEntity.Mode.STAY) return;
            c.playAction("head_tilt", false);
            ServerPlayer mama = Story.mama(server, s, c.position());
            Fx.say(c, "s1_fell", mama != null ? s.participant(mama.getUUID()) : s.participant(s.favorite));
        });
        // Let the clip finish, then hand the creature back, but only if the
        // push still owns it.
        Scheduler.after(server, SHELL_TICKS + 74, () -> {
            c.setFlag(PodkidyshEntity.FLAG_FACE, false);
            // The creature is released only while this push still owns it. PUSHING is cleared
            // either way.
            if (c.isAlive() && s.state == StoryState.S1 && "egg_push".equals(c.sceneOwner())) {
                c.clearAction();
                c.release("egg_push", s.favorite);
            }
            s.flags.remove(PUSHING);
            s.setDirty();
        });
        return true;
    }

    static void landShell(MinecraftServer server, StorySession s,
                          PodkidyshEntity c, Vec3 root, Vec3 out) {
        // Both the scheduled landing and finishPush can reach this. The BROKEN flag makes sure
        // only the first call spawns a shell.
        if (s.has(BROKEN)) return;
        ServerLevel level = Story.level(server);
        BlockPos nest = s.place("nest");
        // The shell rests at nest height, or on the ground when there is no nest.
        Vec3 at = root.add(out.scale(0.8));
        double y = nest != null ? nest.getY()
            : Story.groundY(level, (int) Math.floor(at.x), (int) Math.floor(at.z));
        Vec3 shell = new Vec3(at.x, y, at.z);
        float yaw = (float) Story.yawTo(root.x, root.z, at.x, at.z);
        StoryDirector.prop(level, "egg_shell", shell, yaw);
        ModSounds.at(level, shell.add(0, 0.1, 0), ModSounds.CRUNCH, 0.45F, 1.7F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.BLUE_EGG),
            shell.x, shell.y + 0.1, shell.z, 14, 0.12, 0.05, 0.12, 0.08);
        s.once(BROKEN);
        boolean seen = Sight.anyoneSees(Story.watchers(server), shell.add(0, 0.1, 0));
        Story.probe("egg_broken", String.format(Locale.ROOT, "seen=%b shell=%.1f,%.1f,%.1f",
            seen, shell.x, shell.y, shell.z));
    }

    static void finishPush(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        BlockPos nest = s.place("nest");
        // Here the direction is fixed at +X. The shell lands 0.8 blocks east of the nest center,
        // whatever side the egg sat on.
        if (nest != null) landShell(server, s, c, Story.center(nest), new Vec3(1, 0, 0));
        s.flags.remove(PUSHING);
        s.setDirty();
        if (c != null) {
            c.setFlag(PodkidyshEntity.FLAG_EGG, false);
            c.setFlag(PodkidyshEntity.FLAG_FACE, false);
            // When release reports false but the creature is still stuck in STAY with no scene
            // owner, it is sent to follow the favorite.
            if (s.state == StoryState.S1 && !c.release("egg_push", s.favorite)
                && c.mode() == PodkidyshEntity.Mode.STAY && !c.onShoulder() && c.sceneOwner() == null) {
                c.follow(s.favorite);
            }
        }
        Story.probe("egg_push_finished", "restart");
    }

    // ---------- begging ----------

    /** Whoever is carrying the egg, and is online. */
    static ServerPlayer holderWithEgg(MinecraftServer server, StorySession s) {
        ServerPlayer h = Story.player(server, s.ref(HOLDER));
        // The recorded holder is checked first, then any online participant. Only the main
        // inventory counts, not the ender chest.
        if (h != null && h.getInventory().contains(st -> st.is(ModRegistries.NEST_EGG))) return h;
        for (ServerPlayer p : Story.online(server, s)) {
            if (p.getInventory().contains(st -> st.is(ModRegistries.NEST_EGG))) return p;
        }
        return null;
    }

    static void begCheck(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (!s.has(TAKEN) || s.has(HATCHED) || s.has(CHEST_DONE) || c == null) return;
        ServerPlayer holder = holderWithEgg(server, s);
        if (holder == null || holder.level() != c.level()) return;
        if (!s.due(BEG, now) || !free(s, c, now)) return;
        // The holder follows the egg if it was handed to someone else.
        s.ref(HOLDER, holder.getUUID());
        // Hunger is the more urgent want; an egg beg waits rather than
        // talking over a hungry one, and its timer stays due while it waits.
        if (s.hungryAt > 0 && s.hungryAt <= now) return;
        if (c.distanceTo(holder) > BEG_RANGE) return;
        boolean first = !Beats.done(s).contains(Beat.EGG_BEG);
        // The first beg needs its beat to be ready. Later begs only need no beat running.
        if (first ? !Beats.ready(server, s, now, Beat.EGG_BEG) : !Beats.free(server, s, now)) return;
        // The timer only restarts on a beg that actually happened.
        s.setTimer(BEG, now + StoryDirector.T(BEG_SECONDS + StoryDirector.RND.nextInt(BEG_SPREAD_SECONDS + 1)));
        begAt(server, s, c, holder, s.participant(holder.getUUID()));
        if (first) Beats.began(s, Beat.EGG_BEG, now);
    }

    static void begAt(MinecraftServer server, StorySession s,
                      PodkidyshEntity c, ServerPlayer holder, Participant part) {
        c.getLookControl().setLookAt(holder, 30, 30);
        Care.oneShot(server, c, "beg", "nuzzle");
        Fx.say(c, "s1_egg_beg", part);
        ModSounds.at((ServerLevel) c.level(), Care.mouth(c), ModSounds.BEG, 0.9F, 1.5F);
        Story.probe("egg_beg", holder.getGameProfile().name());
    }

    // ---------- the chest egg ----------

    static void chestCheck(MinecraftServer server, StorySession s, long now) {
        if (!s.has(TAKEN) || s.has(CHEST_DONE) || s.has(HATCHED)) return;
        // While someone carries the egg it is in no chest.
        if (holderWithEgg(server, s) != null) {
            s.places.remove(CHEST);
            s.clearTimer(CHEST_FOUND);
            return;
        }
        ServerLevel level = Story.level(server);
        BlockPos chest = s.place(CHEST);
        // Finding a chest, even the same one again, restarts CHEST_FOUND and returns. The swap can
        // only come at a later scan.
        if (chest == null || !level.isLoaded(chest) || slotWithEgg(level, chest) < 0) {
            chest = findContainer(server, s);
            if (chest == null) {
                // No loaded container near home holds the egg: forget the old one.
                s.places.remove(CHEST);
                return;
            }
            s.place(CHEST, chest);
            s.setTimer(CHEST_FOUND, now);
            Story.probe("egg_in_chest", chest.toShortString());
            return;
        }
        // Wait a while after the egg was found in the chest.
        if (now - s.timer(CHEST_FOUND) < StoryDirector.T(CHEST_DELAY_SECONDS)) return;
        // The swap to a shell happens only while nobody sees the chest or
        // stands near it.
        List<ServerPlayer> w = Story.watchers(server);
        if (!Sight.unseen(w, new AABB(chest).inflate(0.2))) return;
        for (ServerPlayer p : w) {
            if (p.position().distanceTo(Vec3.atCenterOf(chest)) < 4) return;
        }
        int slot = slotWithEgg(level, chest);
        if (!(level.getBlockEntity(chest) instanceof Container box) || slot < 0) return;
        // The whole slot is replaced by a single shell, whatever the egg count was.
        box.setItem(slot, new ItemStack(ModRegistries.NEST_SHELL));
        box.setChanged();
        BlockState st = level.getBlockState(chest);
        if (st.getBlock() instanceof ChestBlock || st.getBlock() instanceof ShulkerBoxBlock) {
            // Shows the lid open on chests and shulker boxes. A barrel is set OPEN with flags 3
            // instead, and stays open.
            level.blockEvent(chest, st.getBlock(), 1, 1);
        } else if (st.getBlock() instanceof BarrelBlock && st.hasProperty(BarrelBlock.OPEN)) {
            level.setBlock(chest, st.setValue(BarrelBlock.OPEN, true), Block.UPDATE_ALL);
        }
        // CHEST_DONE ends both begging and hatching for good.
        s.once(CHEST_DONE);
        Story.probe("egg_chest_shell", chest.toShortString());
    }

    static int slotWithEgg(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof Container box)) return -1;
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (box.getItem(i).is(ModRegistries.NEST_EGG)) return i;
        }
        return -1;
    }

    /**
     * A container holding the egg within 24 blocks of home, searched only in
     * chunks that are loaded right now; no chunk is loaded for the search.
     */
    static BlockPos findContainer(MinecraftServer server, StorySession s) {
        ServerLevel level = Story.level(server);
        BlockPos home = Story.home(server, s);
        int r = 24;
        // Chunk coordinates come from >> 4, then the distance filter trims to a circle. For a home
        // at x = 100, that is chunks 4 to 7 (76 >> 4 to 124 >> 4). getChunkNow returns null for
        // unloaded chunks.
        for (int cx = (home.getX() - r) >> 4; cx <= (home.getX() + r) >> 4; cx++) {
            for (int cz = (home.getZ() - r) >> 4; cz <= (home.getZ() + r) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof Container
                        && be.getBlockPos().distSqr(home) <= (double) r * r
                        && slotWithEgg(level, be.getBlockPos()) >= 0) {
                        return be.getBlockPos();
                    }
                }
            }
        }
        return null;
    }

    // ---------- the hatching ----------

    static void hatchCheck(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (s.has(HATCHED)) {
            // A hatchling that was never eaten is finished off after 30 seconds.
            if (!s.has(EATEN) && now - s.timer(HATCH_AT) > 600) eaten(server, s, null);
            return;
        }
        if (!s.has(TAKEN) || s.has(CHEST_DONE) || c == null) return;
        // Only after the first night is over, and only by day.
        if (!s.has("night1_done")) return;
        if (StoryTime.isNight(Story.level(server))) return;
        ServerPlayer holder = holderWithEgg(server, s);
        // An egg sitting in a chest does not hatch.
        if (holder == null && (s.place(CHEST) != null || findContainer(server, s) != null)) return;
        // With the egg in an ender chest, the last recorded holder is used. removeEgg then takes
        // the egg from there.
        if (holder == null) holder = Story.player(server, s.ref(HOLDER));
        if (holder == null || holder.level() != c.level()) return;
        if (!free(s, c, now)) return;
        if (!Beats.ready(server, s, now, Beat.HATCHLING)) return;

        // Too far away: first slip in closer to the holder, unseen.
        if (c.distanceTo(holder) > 12 && !comeCloser(server, c, holder)) return;

        if (hatch(server, s, now, c, holder)) Beats.began(s, Beat.HATCHLING, now);
    }

    /**
     * Teleports the creature, while nobody can see it, to a floor spot three
     * to five blocks behind the holder.
     */
    static boolean comeCloser(MinecraftServer server, PodkidyshEntity c, ServerPlayer holder) {
        ServerLevel level = holder.level();
        List<ServerPlayer> w = Story.watchers(server);
        if (c.level() != level || !Sight.unseen(w, c.getBoundingBox().inflate(0.3))) return false;
        double back = Math.toRadians(holder.getYRot() + 180);
        for (int k = 0; k < 12; k++) {
            // Alternates around the holder's back in 0.4 rad steps at distances 3, 4, 5. For
            // example, k = 0 is straight behind at 3, k = 1 straight behind at 4, and k = 2 is
            // +0.4 rad at 5. The widest try, k = 11, is -2.0 rad.
            double a = back + (k % 2 == 0 ? 1 : -1) * (k / 2) * 0.4;
            double d = 3 + k % 3;
            BlockPos f = Molts.floorAt(level, BlockPos.containing(
                holder.getX() - Math.sin(a) * d, holder.getY() + 0.2,
                holder.getZ() + Math.cos(a) * d));
            Vec3 at = Vec3.atBottomCenterOf(f);
            // The spot must be within one block of the holder's height.
            if (Math.abs(f.getY() - holder.getBlockY()) > 1) continue;
            if (Sight.unseen(w, c.getDimensions(c.getPose()).makeBoundingBox(at))) {
                c.teleportTo(at.x, at.y, at.z);
                c.getNavigation().stop();
                Story.probe("egg_hatch_closer", String.format(Locale.ROOT,
                    "%.1f blocks from %s", c.distanceTo(holder), holder.getGameProfile().name()));
                return true;
            }
        }
        return false;
    }

    /** Consumes one egg from the inventory or ender chest; reports whether there was one. */
    static boolean removeEgg(ServerPlayer p) {
        for (Container box : new Container[]{ p.getInventory(), p.getEnderChestInventory() }) {
            for (int i = 0; i < box.getContainerSize(); i++) {
                if (box.getItem(i).is(ModRegistries.NEST_EGG)) {
                    box.getItem(i).shrink(1);
                    box.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hatch(MinecraftServer server, StorySession s, long now,
                         PodkidyshEntity c, ServerPlayer holder) {
        ServerLevel level = holder.level();
        // The egg is taken from the holder wherever they keep it.
        boolean had = removeEgg(holder);

        Vec3 look = holder.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal direction, so +Z is used.
        look = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 ahead = holder.position().add(look.scale(1.6));
        // The chick lands on the floor just ahead of the holder; when that
        // floor is more than a block off, it lands at the holder's feet.
        BlockPos f = Molts.floorAt(level, BlockPos.containing(ahead.x, holder.getY() + 0.2, ahead.z));
        Vec3 at;
        if (Math.abs(f.getY() - holder.getBlockY()) > 1) {
            at = holder.position();
        } else if (f.getX() == Mth.floor(ahead.x) && f.getZ() == Mth.floor(ahead.z)) {
            at = new Vec3(ahead.x, f.getY(), ahead.z);
        } else {
            at = Vec3.atBottomCenterOf(f);
        }
        float yaw = (float) Story.yawTo(at.x, at.z, holder.getX(), holder.getZ());
        GlbPropEntity chick = StoryDirector.prop(level, "podkidysh_s1", at, yaw);
        if (chick == null) return false;
        chick.setModel("podkidysh_s1", "cry", true).setModelScale(0.40F).setFx(4);
        // The chick lives 800 ticks. hatchCheck marks it eaten at 600, so that path runs first.
        chick.setLifeTicks(800);
        s.once(HATCHED);
        s.ref(HATCHLING, chick.getUUID());
        s.setTimer(HATCH_AT, now);

        ModSounds.at(level, at.add(0, 0.1, 0), ModSounds.CRUNCH, 0.5F, 1.9F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.BLUE_EGG),
            at.x, at.y + 0.15, at.z, 16, 0.12, 0.08, 0.12, 0.06);
        for (int i = 0; i < 4; i++) {
            // Squeaks come at ticks 6, 18, 30 and 42.
            Scheduler.after(server, 6 + i * 12L, () -> {
                if (chick.isAlive()) ModSounds.at(level, chick.position().add(0, 0.2, 0),
                    ModSounds.SQUEAK, 0.7F, 1.95F);
            });
        }
        Tension.sceneStarted(s, now);

        Story.probe("egg_hatched", holder.getGameProfile().name()
            + (had ? "" : " kept_elsewhere")
            + String.format(Locale.ROOT, " floor_dy=%.1f near=%.1f", at.y - holder.getY(), c.distanceTo(holder)));

        Participant part = s.participant(holder.getUUID());
        // Let the hatching play for a moment, then the creature goes for the chick.
        Scheduler.after(server, 50, () -> eatHatchling(server, s, c, chick, part));
        return true;
    }

    /**
     * Walks the creature to the hatchling and snatches it on arrival. If the
     * walk never ends, the snatch happens after {@link #EGG_WALK_CAP} ticks
     * anyway. When the chick or the creature is gone, the hatchling is just
     * marked eaten.
     */
    static void eatHatchling(MinecraftServer server, StorySession s, PodkidyshEntity c,
                             GlbPropEntity chick, Participant part) {
        if (!chick.isAlive() || !c.isAlive()) {
            eaten(server, s, part);
            return;
        }
        // Whichever comes first, arrival or the cap, snatches, and only once.
        boolean[] done = {false};
        c.goTo("egg", chick.position(), 1.3, x -> {
            if (!done[0]) { done[0] = true; snatch(server, s, c, chick, part); }
        });
        Scheduler.after(server, EGG_WALK_CAP, () -> {
            if (!done[0]) { done[0] = true; snatch(server, s, c, chick, part); }
        });
    }

    /** Longest wait, in ticks, for the walk to the chick before the snatch. */
    private static final long EGG_WALK_CAP = 160;

    /** Lunge, snap, chew, then a line and the creature is handed back. */
    static void snatch(MinecraftServer server, StorySession s, PodkidyshEntity c,
                       GlbPropEntity chick, Participant part) {
        c.hold("hatchling", PodkidyshEntity.Mode.STAY, c.level().getGameTime() + 240);
        float yaw = (float) Story.yawTo(c.getX(), c.getZ(), chick.getX(), chick.getZ());
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
        c.setYHeadRot(yaw);
        c.playAction("snatch", false);
        ServerLevel level = (ServerLevel) c.level();
        // The mouth reaches the chick about 6.8 ticks into the clip; the
        // chick is gone on contact.
        Scheduler.after(server, Math.round(6.8F), () -> {
            Vec3 at = chick.position();
            chick.discard();
            ModSounds.at(level, at.add(0, 0.2, 0), ModSounds.CRUNCH, 1.2F, 1.2F);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, ModRegistries.CUCKOO_FEATHER),
                at.x, at.y + 0.2, at.z, 10, 0.1, 0.1, 0.1, 0.05);
        });
        // Then the chew, and the line once the chew clip is over.
        long eat = 16;
        Scheduler.after(server, eat, () -> c.playAction("eat_raw", false));
        Scheduler.after(server, eat + Care.clipTicks(c, "eat_raw"), () -> {
            Fx.say(c, "s2_hatchling", part);
            c.clearAction();
            if (s.state == StoryState.S2) c.release("hatchling", s.favorite);
            eaten(server, s, part);
        });
    }

    static void eaten(MinecraftServer server, StorySession s, Participant part) {
        // once() returns false when EATEN is already set, so the timeout, a vanished chick and the
        // snatch can all call here safely.
        if (!s.once(EATEN)) return;
        UUID id = s.ref(HATCHLING);
        if (id != null && Story.level(server).getEntity(id) instanceof GlbPropEntity g) g.discard();
        s.ref(HATCHLING, null);
        Story.probe("egg_hatchling_eaten", part != null ? part.name : "-");
    }

    // ---------- /weraisedamontser dev accelerators ----------
    //
    // Shortcuts that run the real scenes.

    /**
     * Forces the egg push now in stage 1, first putting a fresh egg in the
     * nest when there is none.
     */
    static boolean breakNow(MinecraftServer server, StorySession s) {
        PodkidyshEntity c = Story.creature(server, s);
        BlockPos nest = s.place("nest");
        if (c == null || nest == null || c.stage() != 1 || s.has(PUSHING)) return false;
        if (prop(server, s) == null) {
            // Reset the egg's progress so a new one can be placed.
            s.flags.remove(TAKEN);
            s.flags.remove(BROKEN);
            s.flags.remove(HATCHED);
            placeInNest(server, s, nest, c.getYRot());
        }
        return push(server, s, Story.now(server), c);
    }

    /** Gives the player an egg if they have none and runs the real hatching scene in stage 2. */
    static boolean hatchNow(MinecraftServer server, StorySession s, ServerPlayer target) {
        PodkidyshEntity c = Story.creature(server, s);
        if (c == null || target == null || c.stage() != 2) return false;
        if (!target.getInventory().contains(st -> st.is(ModRegistries.NEST_EGG))) {
            target.getInventory().add(new ItemStack(ModRegistries.NEST_EGG));
        }
        // Clears HATCHED and EATEN so the scene can run again. It skips the night, chest and beat
        // checks.
        s.flags.remove(HATCHED);
        s.flags.remove(EATEN);
        s.once(TAKEN);
        return hatch(server, s, Story.now(server), c, target);
    }
}
