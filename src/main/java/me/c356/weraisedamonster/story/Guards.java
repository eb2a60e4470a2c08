package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.MimicEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.item.StoryItem;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Background bookkeeping and guard rails that don't belong to any one act:
 * creature and player protection, death stashes, disconnect cleanup and
 * join handling. Entry points that are a story step delegate to the act
 * classes instead.
 */
public final class Guards {
    private Guards() {}

    /**
     * Last game mode seen per player by tickSecond. Entries for players who went offline stay
     * until forget().
     */
    private static final Map<UUID, GameType> LAST_MODE = new HashMap<>();

    /** Clears the per-player game mode tracker. */
    public static void forget() {
        LAST_MODE.clear();
    }

    public static void register() {
        // Bound items ending their life go back to their owner.
        StoryItem.onBoundDestroyed = s -> {
            // returnBound has already delivered or queued a copy. Emptying this stack keeps the
            // same item from existing twice.
            if (s.level() instanceof ServerLevel sl && returnBound(sl.getServer(), s.getItem())) {
                s.getItem().setCount(0); // already given back
            }
        };

        // ----- sub-handlers --------------------------------------------------
        PodkidyshEntity.hooks = new PodkidyshEntity.Hooks() {
            public void onHurt(PodkidyshEntity c, DamageSource s, float a) {
                onCreatureHurt(c, s, a);
            }
            public void onTeleportToParent(PodkidyshEntity c, ServerPlayer p, boolean locked) {
                onTeleport(c, p, locked);
            }
            public boolean mayHop(PodkidyshEntity c, Vec3 dest) {
                List<ServerPlayer> watchers = ((ServerLevel) c.level()).players();
                // Flag 4 allows any hop. Otherwise both the current box and the box at the
                // destination must be out of sight of every player in the level.
                return c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                        || Sight.unseen(watchers, c.getBoundingBox())
                            && Sight.unseen(watchers,
                                c.getDimensions(c.getPose()).makeBoundingBox(dest));
            }
            public boolean forbidden(PodkidyshEntity c, int x, int y, int z) {
                return House.forbidden(c, x, y, z);
            }
        };
        PodkidyshEntity.jingle = c -> {
            ServerLevel sl = (ServerLevel) c.level();
            // The tag jingle stays silent once the story marks it quiet.
            if (!StorySession.get(sl.getServer()).has("s3_quiet_tag")) {
                // The pitch varies between 0.9 and 1.15.
                ModSounds.at(sl, c.position().add(0, c.getBbHeight() * 0.5, 0),
                        ModSounds.TAG_JINGLE, 0.35f, 0.9f + c.getRandom().nextFloat() * 0.25f);
            }
            // From stage 4 on the steps are heavy.
            ModSounds.at(sl, c.position(),
                    c.stage() >= 4 ? ModSounds.STEP_HEAVY : ModSounds.STEP_HOP,
                    c.stage() >= 4 ? 0.8f : 0.4f, 1.0f);
        };
        // A shattered mimic copy bursts into feathers.
        MimicEntity.onShattered = m -> ModSounds.at((ServerLevel) m.level(),
                m.position(), ModSounds.FEATHERS, 1.2f, 1.0f);

        // ----- connections ---------------------------------------------------
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onJoin(server, handler.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer p = handler.getPlayer();
            UUID id = p.getUUID();
            String name = p.getGameProfile().name();
            // The cleanup must run on the server thread. From any other thread it is queued, with
            // id and name read up front. The shoulder ride and the carry end before onLeave runs.
            if (server.isSameThread()) {
                Shoulder.carrierGone(server, id, "carrier_disconnect");
                CarryPlayer.gone(server, id, "disconnect");
                onLeave(server, id, name);
            } else {
                server.execute(() -> {
                    Shoulder.carrierGone(server, id, "carrier_disconnect");
                    CarryPlayer.gone(server, id, "disconnect");
                    onLeave(server, id, name);
                });
            }
        });

        // ----- interaction ---------------------------------------------------
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Trail boots can't be interacted with.
            if (entity.entityTags().contains("weraisedamonster_trail_boot")) return InteractionResult.FAIL;
            // Only the main hand is handled, so one click is not processed once per hand.
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND
                    || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            // A prop with a hitbox may be an egg to take.
            if (entity instanceof GlbPropEntity prop && prop.hitbox() > 0
                    && !sp.isSpectator()) {
                MinecraftServer sv = sp.level().getServer();
                return Egg.take(sv, StorySession.get(sv), sp, prop)
                        ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            if (!(entity instanceof PodkidyshEntity creature)) return InteractionResult.PASS;
            return useCreature(sp, creature, player.getItemInHand(hand));
        });
        // Station scenes, the ritual and the trap may claim a block click;
        // the other handlers only observe it.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!world.isClientSide() && player instanceof ServerPlayer sp && !player.isSpectator()) {
                // Order matters here. A claim by the station scenes keeps the click from the
                // observers, the ritual and the trap, and a ritual claim keeps it from the trap.
                InteractionResult cage = StationScenes.onUseBlock(sp, hit);
                if (cage != InteractionResult.PASS) return cage;
                Lessons.onUseBlock(sp, hit);
                ScaresLate.onUseBlock(sp, hit);
                NightTwo.onUseBlock(sp, hit);
                InteractionResult fire = Ritual.onUseBlock(sp, hand, hit);
                if (fire != InteractionResult.PASS) return fire;
                return Trap.onUseBlock(sp, hand, hit);
            }
            return InteractionResult.PASS;
        });

        // ----- damage protection --------------------------------------------
        // The story dog takes only unblockable damage and never hurts players.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (StoryDog.is(entity)) return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
            return !(entity instanceof Player) || !StoryDog.is(source.getEntity());
        });
        // Players near the ritual pit, and the hunt's victim during the hunt,
        // take no ordinary damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Non-players and unblockable damage pass this listener.
            if (!(entity instanceof ServerPlayer sp)
                    || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
            StorySession s = StorySession.get(sp.level().getServer());
            if (s.state == StoryState.RITUAL && Ritual.nearPit(
                    sp.level().getServer(), s, sp)) return false;
            // With no hunt victim recorded the comparison is false, and damage goes through.
            return s.state != StoryState.HUNT || !sp.getUUID().equals(s.ref("hunt_victim"));
        });
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Unblockable damage always goes through.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
            if (entity instanceof ServerPlayer sp && sp.level().getServer() != null) {
                StorySession s = StorySession.get(sp.level().getServer());
                if (NightTwo.protectedNow(s, sp.getUUID())) return false;
                // Carried players take no damage; attacks and explosions are
                // still reported to the carry.
                if (CarryPlayer.protectedNow(s, sp)) {
                    // Only attacks by an entity and explosions are reported; falls and other
                    // damage are absorbed without a report.
                    if (source.getEntity() != null || source.is(DamageTypeTags.IS_EXPLOSION))
                        CarryPlayer.hurtWhileCarried(sp.level().getServer(), sp);
                    return false;
                }
            }
            return true;
        });

        // ----- house & shrine -----------------------------------------------
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            if (player instanceof ServerPlayer sp && world.getServer() != null)
                SleepWindow.onBreak(world.getServer(), sp, pos, state);
        });
        // Attacks are only observed, never cancelled.
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            if (!world.isClientSide() && player instanceof ServerPlayer sp
                    && world.getServer() != null)
                SleepWindow.onAttack(world.getServer(), sp, target);
            return InteractionResult.PASS;
        });

        // ----- death --------------------------------------------------------
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer sp) {
                // Bound items are stashed at death; if the same player is still
                // alive a tick later, the stash is handed back right away.
                stashOnDeath(sp);
                MinecraftServer srv = sp.level().getServer();
                Scheduler.after(srv, 1L, () -> {
                    // A respawn creates a new player object, so this identity check only matches
                    // when the death did not go through and the same body lives on. Otherwise
                    // AFTER_RESPAWN hands the stash to the new body.
                    if (sp.isAlive() && !sp.isRemoved()
                            && srv.getPlayerList().getPlayer(sp.getUUID()) == sp) {
                        StorySession saved = StorySession.get(srv);
                        if (sp.hasAttached(ModRegistries.DEATH_STASH)) {
                            Story.probe("stash_restored",
                                sp.getGameProfile().name() + " (saved from death)");
                        }
                        restoreStash(saved, sp);
                    }
                });
            }
            // This listener never vetoes a death.
            return true;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // A dead carrier ends the shoulder ride and the carry.
            if (entity instanceof ServerPlayer dead) {
                Shoulder.carrierEvent(dead, "carrier_died");
                CarryPlayer.gone(dead.level().getServer(), dead.getUUID(), "death");
            }
            // Animals killed by players count for the pantry.
            if (entity instanceof Animal a
                    && source.getEntity() instanceof ServerPlayer killer)
                Pantry.onKill(a, killer);
            // The story dog's death is recorded once.
            if (entity.level() instanceof ServerLevel sl) {
                StorySession s = StorySession.get(sl.getServer());
                if (entity.getUUID().equals(s.dog) && s.state.active()) s.once("dog_dead");
            }
        });
        // The new body takes over the stash and kept inventory, gets back
        // anything pending, and keeps its scars.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            StorySession s = StorySession.get(newPlayer.level().getServer());
            // The attachments must move first; the restore calls below read only the new player.
            moveAttached(oldPlayer, newPlayer, ModRegistries.DEATH_STASH);
            moveAttached(oldPlayer, newPlayer, ModRegistries.KEPT_INVENTORY);
            restoreStash(s, newPlayer);
            restoreKept(s, newPlayer);
            restorePending(s, newPlayer);
            Care.applyScars(newPlayer,
                    s.state.active() ? s.participant(newPlayer.getUUID()) : null);
            if (Care.cares(s)) Orders.onJoin(newPlayer.level().getServer(), s, newPlayer);
        });

        // ----- sleep ---------------------------------------------------------
        // Going to sleep counts as a carrier event for the shoulder ride.
        EntitySleepEvents.START_SLEEPING.register((entity, pos) -> {
            if (entity instanceof ServerPlayer sp) Shoulder.carrierEvent(sp, "carrier_sleeps");
        });
        EntitySleepEvents.ALLOW_SLEEPING.register((player, pos) -> {
            if (player instanceof ServerPlayer sp) {
                String blocked = Nights.sleepProblem(sp.level().getServer());
                if (blocked != null) {
                    Story.probe("sleep_blocked", blocked);
                    return new Player.BedSleepingProblem(Component.translatable(blocked));
                }
            }
            return null; // default: may sleep
        });

        // ----- world lifecycle ----------------------------------------------
        // Trail blocks left over outside a live story are cleaned up once
        // their chunk loads.
        ServerChunkEvents.CHUNK_LOAD.register((sl, chunk, generated) -> {
            if (sl != sl.getServer().overworld()) return; // the trail is in the overworld
            StorySession s = StorySession.get(sl.getServer());
            if (s.trailBlocks.isEmpty() || s.state.active()) return;
            ChunkPos cp = chunk.getPos();
            boolean present = false;
            for (BlockPos bp : s.trailBlocks)
                present |= bp.getX() >> 4 == cp.x() && bp.getZ() >> 4 == cp.z();
            // The cleanup runs as a queued server task, not inside the load callback.
            if (present) sl.getServer().execute(() -> Trail.cleanLoaded(sl, s));
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            StorySession s = StorySession.get(level.getServer());
            // Trail boots outside a live story are leftovers.
            if (entity.entityTags().contains("weraisedamonster_trail_boot") && !s.state.active())
                entity.discard();
            if (entity instanceof ItemEntity ie
                    && ModRegistries.isBound(ie.getItem().getItem()))
                ie.setUnlimitedLifetime();
            if (entity instanceof PodkidyshEntity c
                    && !c.entityTags().contains("debug_clip")) {
                if (staleCreature(s, c.getUUID())) c.discard(); // not the session's creature
            }
            // Mimic copies go once the story has ended, a bed copy from
            // TRANSFORM on, and any copy the live story no longer keeps.
            if (entity instanceof MimicEntity m
                    && (s.state == StoryState.COMPLETED
                        || s.state == StoryState.ENDING_GOOD || s.state == StoryState.ENDING_BAD
                        || "bed".equals(m.role()) && s.state.ordinal() >= StoryState.TRANSFORM.ordinal()
                        || s.state.active() && !Mimicry.LIVE.contains(m.getUUID())
                            && !Recovery.keepsCopy(s, m))) {
                if ("bed".equals(m.role())) s.once("bed_copy_gone");
                entity.discard();
            }
            if (entity instanceof GlbPropEntity g && "glimpse".equals(g.tag())
                    && (!Glimpse.live(g.getUUID()) // no longer a live glimpse
                        || !g.hasViewer())) entity.discard();
            if (entity instanceof MimicEntity m && "glimpse".equals(m.role())
                    && !m.hasViewer()) entity.discard();
            // Trap props that don't belong to the current trap are discarded.
            if (entity instanceof GlbPropEntity trap
                    && trap.entityTags().contains("weraisedamonster_trap")
                    && staleTrapProp(s, trap)) entity.discard();
            // After the first night the story dog doesn't come back.
            if (entity instanceof Animal && s.has("night1_done")
                    && entity.getUUID().equals(s.dog)) entity.discard();
            // Mobs hushed or silenced by the story get their sound and AI back on load.
            if (entity instanceof net.minecraft.world.entity.Mob m
                    && m.removeTag("weraisedamonster_hushed")) m.setSilent(false);
            // removeTag returns true only when the tag was present, so each restore runs once and
            // also clears the mark.
            if (entity instanceof net.minecraft.world.entity.Mob m
                    && m.removeTag("weraisedamonster_silenced")) m.setNoAi(false);
        });

        // ----- dimension change ---------------------------------------------
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((p, from, to) -> {
            // Changing dimension ends the shoulder ride and the carry.
            Shoulder.carrierEvent(p, "carrier_left_world");
            CarryPlayer.gone(to.getServer(), p.getUUID(), "dimension");
            StorySession s = StorySession.get(to.getServer());
            if (to == to.getServer().overworld() && Care.cares(s)) {
                Orders.onJoin(to.getServer(), s, p);
                Pantry.lateJoin(to.getServer(), s, p);
            }
            if (s.state == StoryState.RITUAL)
                Fx.skyTint(java.util.List.of(p),
                    Ritual.tintFor(to.getServer(), s, p), 0.3f);
        });

        // ----- item loss ------------------------------------------------------
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            // Chunk unloads don't count: only a killed item, or one discarded
            // below the world floor, returns bound gear.
            if (entity instanceof ItemEntity item
                    && destroyed(entity.getRemovalReason(), item.getY() < level.getMinY())
                    && !item.getItem().isEmpty()
                    && ModRegistries.isBound(item.getItem().getItem())) {
                // The empty check skips stacks that were zeroed after an earlier return, so
                // nothing is returned twice.
                Guards.returnBound(level.getServer(), item.getItem());
            }
        });
    }

    /**
     * Trap props are stale once the story has ended; outside the ritual they
     * are also stale when there is no trap or they stand more than 3 blocks
     * away from it.
     */
    static boolean staleTrapProp(StorySession s, net.minecraft.world.entity.Entity e) {
        if (s.state == StoryState.COMPLETED || s.state == StoryState.ENDING_GOOD
            || s.state == StoryState.ENDING_BAD) return true;
        if (s.state == StoryState.RITUAL) return false;
        // Measured from the center of the trap block: 3.0 away is kept, 3.1 is stale. During the
        // ritual trap props are always kept.
        return s.trap == null || e.position().distanceTo(Vec3.atCenterOf(s.trap)) > 3;
    }

    /** A loaded creature is stale when it isn't the session's own creature. */
    static boolean staleCreature(StorySession s, UUID id) {
        // After completion every creature is stale.
        if (s.state == StoryState.COMPLETED) return true;
        // In bonded and ending states only the session's creature survives; with none recorded,
        // all are stale.
        if (s.state.bonded() || s.state == StoryState.ENDING_GOOD
            || s.state == StoryState.ENDING_BAD) {
            return s.creature == null || !s.creature.equals(id);
        }
        // In other live states a creature is stale only when a different one is recorded. With no
        // story running, nothing is stale.
        return s.state.active() && s.creature != null && !s.creature.equals(id);
    }

    /**
     * A participant left: end a hunt meal on them, hand the follow over to
     * another online parent, or hide the creature when none is left.
     */
    static void onLeave(MinecraftServer server, UUID id, String name) {
        StorySession s = StorySession.get(server);
        Participant part = s.participant(id);
        // Non-participants, and leaves outside a live story, change nothing.
        if (!s.state.active() || part == null) return;
        Story.probe("role_left", name + " role=" + part.role
            + " thread=" + Thread.currentThread().getName());
        PodkidyshEntity creature = Story.creature(server, s);
        if (id.equals(s.ref("hunt_victim"))) {
            Hunt.endEat(s);
            if (creature != null) {
                creature.clearAction();
                creature.setFlag(PodkidyshEntity.FLAG_FACE, false);
            }
            Story.probe("hunt_eat_ended", "offline");
        }
        // A player with a negative role never passes on the follow.
        if (part.role < 0 || creature == null) return;
        // The leaver is excluded from the candidates even if still listed as online during the
        // disconnect.
        java.util.Set<UUID> online = new java.util.HashSet<>();
        for (ServerPlayer q : Story.onlineParents(server, s))
            if (!q.getUUID().equals(id)) online.add(q.getUUID());
        UUID next = Roles.followTarget(s.parents(), s.favorite, online);
        // The follow moves only if the creature was following the leaver.
        if (next != null && creature.mode() == PodkidyshEntity.Mode.FOLLOW
                && id.equals(creature.followTarget())) {
            creature.follow(next);
            ServerPlayer np = Story.player(server, next);
            Story.probe("follow_switch", np != null ? np.getGameProfile().name() : next.toString());
        }
        // With no parent left the creature hides, unless the server is
        // stopping or the leaver is the singleplayer host.
        boolean host = server.isSingleplayer() && server.getSingleplayerProfile() != null
            && id.equals(server.getSingleplayerProfile().id());
        // Hiding depends only on there being no next parent, not on the follow mode.
        if (next == null && server.isRunning() && !host) Presence.hideNow(server, s, creature, id);
    }

    /** Player join. */
    static void onJoin(MinecraftServer server, ServerPlayer p) {
        // Players without the mod are left alone.
        if (me.c356.weraisedamonster.WeRaisedAMonsterMod.withoutMod(server, p)) return;
        StorySession s = StorySession.get(server);
        // Players locked out by the hunt are refused.
        if (Hunt.locked(s, p.getUUID())) { Hunt.refuse(p, s.participant(p.getUUID())); return; }
        Care.applyScars(p, s.state.active() ? s.participant(p.getUUID()) : null);
        // A fresh world starts the story on the first overworld join.
        boolean autoStart = me.c356.weraisedamonster.config.MonsterConfig.get().autoStart
            && !Boolean.getBoolean("weraisedamonster.noAutoStart");
        if (autoStart && s.state == StoryState.NONE
                && WorldMark.get(server).fresh
                && p.level() == server.overworld()) {
            StoryDirector.start(server, p);
            // Starting the story returns early, so the rest of the join handling is skipped for
            // this player.
            return;
        }
        CarryPlayer.onJoin(server, s, p);
        // Hand back whatever was held for this player.
        if (p.isAlive()) { restorePending(s, p); restoreStash(s, p); restoreKept(s, p); }
        Participant existing = s.participant(p.getUUID());
        switch (Roles.onJoin(s.state, existing != null,
                s.participants.size(), me.c356.weraisedamonster.config.MonsterConfig.get().maxPlayers)) {
            // RETURNING assumes an existing participant.
            case RETURNING -> {
                // Role unchanged; refresh the stored name.
                existing.name = p.getGameProfile().name();
                s.setDirty();
                Story.probe("role_join", p.getGameProfile().name()
                    + " returning role=" + existing.role + " scars=" + existing.scars);
            }
            case PARTICIPANT -> {
                s.participants.add(new Participant(p.getUUID(), p.getGameProfile().name()));
                s.setDirty();
                Story.probe("role_join", p.getGameProfile().name() + " participant");
            }
            case OBSERVER -> {
                Story.probe("role_join", p.getGameProfile().name() + " observer");
                me.c356.weraisedamonster.WeRaisedAMonsterMod.LOGGER
                    .info("Story: {} joined as an observer ({})", p.getGameProfile().name(), s.state);
            }
            default -> { }
        }
        if (s.state.active() || s.state == StoryState.COMPLETED)
            Fx.birds(java.util.List.of(p), StoryDirector.birdsSing(s));
        if (Care.cares(s)) { Orders.onJoin(server, s, p); Pantry.lateJoin(server, s, p); }
        // A tint of 0 means none.
        int tint = Ritual.tintFor(server, s, p);
        if (tint != 0) Fx.skyTint(java.util.List.of(p), tint, 0.5f);
    }

    /** Right-clicks on the creature. */
    static InteractionResult useCreature(ServerPlayer sp, PodkidyshEntity creature,
                                                 ItemStack held) {
        MinecraftServer server = sp.level().getServer();
        StorySession s = StorySession.get(server);
        // Debug clones and creatures other than the session's own are ignored.
        if (creature.entityTags().contains("debug_clip")) return InteractionResult.PASS;
        if (!s.state.active() || !creature.getUUID().equals(s.creature))
            return InteractionResult.PASS;
        // Scares may claim the click before any bonding or care.
        InteractionResult offer = Scares.onUse(server, s, sp, creature);
        if (offer != InteractionResult.PASS) return offer;
        Participant part = s.participant(sp.getUUID());
        // Until S2 is over, players without a role can still bond.
        boolean bonded = s.state == StoryState.NEST || s.state == StoryState.S1
            || s.state == StoryState.S2;
        if (bonded && (part == null || part.role < 0)) {
            return Pet.bond(server, s, sp, creature) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Shift-use with an empty hand is the shoulder ride.
        if (held.isEmpty() && sp.isShiftKeyDown() && Shoulder.use(server, s, sp, creature)) {
            return InteractionResult.SUCCESS;
        }
        if (part != null && part.role >= 0
                && OrderHints.onUse(server, s, sp, creature, held)) return InteractionResult.SUCCESS;
        return Care.use(server, s, sp, creature, held) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** Player damage to the creature. */
    static void onCreatureHurt(PodkidyshEntity creature, DamageSource src, float amount) {
        if (!(src.getEntity() instanceof ServerPlayer attacker)) return;
        MinecraftServer server = attacker.level().getServer();
        StorySession s = StorySession.get(server);
        if (!s.state.bonded() || creature.entityTags().contains("debug_clip"))
            return;
        long now = Story.now(server);
        if (now < s.timer("hurt_cooldown")) return; // one reaction per cooldown
        // The cooldown is set before the ritual and stage checks, so a hit during the ritual still
        // uses it up.
        s.setTimer("hurt_cooldown", now + 30);

        Participant part = s.participant(attacker.getUUID());
        int stage = creature.stage();
        if (s.state == StoryState.RITUAL) return; // no reaction during the ritual
        if (stage <= 2) {
            creature.playAction("cry", false);
            Fx.say(creature, "s1_14", part);
        } else if (stage == 3) {
            creature.playAction("hit", false);
            // While grooming the hit gets its own line.
            Fx.say(creature, Preening.grooming(s) ? "s3_not_like_mama" : "s3_07", part);
            if (Preening.grooming(s)) Story.probe("groom_hit", attacker.getGameProfile().name());
            // He hits back, softly and delayed.
            Scheduler.after(server, 14, () -> retaliate(attacker, creature, Math.max(1f, amount), 3));
        } else {
            creature.playAction("lunge", false);
            ModSounds.at((ServerLevel) creature.level(), creature.position(), ModSounds.ROAR, 2f, 1f);
            Scheduler.after(server, 10, () -> {
                // A skipped retaliation also skips the push.
                if (!retaliate(attacker, creature, Math.max(4f, amount), 4)) return;
                double dx = attacker.getX() - creature.getX(), dz = attacker.getZ() - creature.getZ();
                // Push the attacker away only if the simulated landing is safe;
                // the hit itself has already landed.
                double landedDy = safePush(attacker.level(), attacker, dx, dz);
                if (!Double.isNaN(landedDy)) {
                    Story.push(attacker, PUSH, -dx, -dz);
                    Story.probe("retaliate_push", String.format(Locale.ROOT, "pushed dy=%.1f", landedDy));
                } else {
                    Story.probe("retaliate_push", "held (drop or fluid ahead)");
                }
            });
        }
    }

    /** The creature hits back unless the attacker is protected or a drag or carry is running. */
    static boolean retaliate(ServerPlayer attacker, PodkidyshEntity creature, float amount, int stage) {
        // False means no hit landed, and callers use that to skip follow-ups.
        if (!attacker.isAlive() || attacker.isCreative() || attacker.isSpectator()
                || attacker.level() != creature.level()) return false;
        StorySession s = StorySession.get(attacker.level().getServer());
        if (NightTwo.protectedNow(s, attacker.getUUID())
                || CarryPlayer.protectedNow(s, attacker) || NightTwo.dragging(s)
                || CarryPlayer.active(s)) {
            Story.probe("retaliate", "skipped (drag or carry)");
            return false;
        }
        ServerLevel level = attacker.level();
        level.broadcastDamageEvent(attacker, attacker.damageSources().mobAttack(creature));
        float before = attacker.getHealth();
        // Health is set directly, so armor, effects and the ALLOW_DAMAGE listeners do not apply.
        // The broadcast above only shows the hurt effect.
        attacker.setHealth(Care.biteHealth(before, amount, 1.0f));
        Story.probe("retaliate", String.format(Locale.ROOT, "stage=%d %.1f->%.1f",
            stage, before, attacker.getHealth()));
        return true;
    }

    /**
     * Simulate the push tick by tick and report the landing height drop, or
     * NaN if the path ends in fluid, drops more than PUSH_MAX_DROP, or never
     * lands in time. Returning NaN means "hold this push".
     */
    static double safePush(ServerLevel level, ServerPlayer e, double dx, double dz) {
        double len = Math.hypot(dx, dz);
        // An attacker almost exactly over the creature has no push direction, so 0 is returned and
        // counts as a safe push with no drop.
        if (len < 1e-4) return 0;
        AABB box = e.getBoundingBox();
        double startY = box.minY;
        // The offset is normalized, so the first step always moves PUSH blocks whatever the
        // distance. For example, dx = 3, dz = 4 gives 0.36 and 0.48.
        double hz = dx / len * PUSH, vz = dz / len * PUSH; // horizontal velocity (blocks/tick)
        double vy = 0.51;                                  // jump-like hop velocity
        // The simulation runs at most 60 steps. Each step the horizontal speed keeps 91% and the
        // vertical speed becomes (vy - 0.08) * 0.98. The hop starts at 0.51, is 0.4214 after one
        // step and first goes negative on the seventh step.
        for (int t = 0; t < 60; t++) {
            // horizontal: a wall stops the horizontal motion
            AABB h = box.move(hz, 0, vz);
            if (level.noCollision(e, h)) box = h; else { hz = 0; vz = 0; }
            AABB v = box.move(0, vy, 0); // vertical: rise out of the ground
            if (level.noCollision(e, v)) box = v; else {
                // Only a downward collision counts as a landing. A blocked rise only zeroes vy,
                // and the loop goes on falling.
                if (vy < 0) { // falling onto something: landed
                    // The block half a block under the feet is checked as well, so coming to rest
                    // on top of a fluid also holds the push.
                    BlockPos below = BlockPos.containing(box.getCenter().x, box.minY - 0.5, box.getCenter().z);
                    if (level.containsAnyLiquid(box.inflate(0.1))
                            || !level.getBlockState(below).getFluidState().isEmpty()) {
                        return Double.NaN; // landing in or on fluid
                    }
                    // The drop is the start height minus the landing floor. Landing higher than
                    // the start gives a negative value, which always passes. A landing exactly 3
                    // blocks lower is accepted; 3.01 is not.
                    return startY - box.minY <= PUSH_MAX_DROP ? startY - box.minY : Double.NaN;
                }
                vy = 0; // hit a ceiling: stop rising
            }
            // entering any fluid or dropping too far holds the push
            if (level.containsAnyLiquid(box)) return Double.NaN;
            if (startY - box.minY > PUSH_MAX_DROP) return Double.NaN;
            hz *= 0.91; vz *= 0.91; vy = (vy - 0.08) * 0.98; // air drag + gravity
        }
        return Double.NaN; // never landed in time
    }

    /** A teleport to a parent jingles; a young creature remarks on it now and then. */
    static void onTeleport(PodkidyshEntity creature, ServerPlayer parent, boolean wasLocked) {
        MinecraftServer server = parent.level().getServer();
        StorySession s = StorySession.get(server);
        ModSounds.at((ServerLevel) creature.level(), creature.position(), ModSounds.TAG_JINGLE, 0.8f, 1f);
        creature.playAction("teleport_in", false);
        if (!s.state.bonded()) return;
        long now = Story.now(server);
        // The line comes once per cooldown, and only at stage 2 or below.
        if (creature.stage() <= 2 && now > s.timer("crack_line_cooldown")) {
            Fx.say(creature, "s1_11", s.participant(parent.getUUID()));
            s.setTimer("crack_line_cooldown", now + StoryDirector.T(60));
        }
    }

    static final double PUSH = 0.6;
    static final double PUSH_MAX_DROP = 3;

    /**
     * Once a second: returns bound items lying loose for a minute, clears
     * creature flag 1 early in the day, and watches for game mode switches.
     */
    static void tickSecond(MinecraftServer server, StorySession s, long now, PodkidyshEntity creature) {
        ServerLevel level = Story.level(server);
        Jealousy.trackDog(server, s);
        for (ServerLevel l : server.getAllLevels()) {
            // Only loose bound items older than 1200 ticks (60 seconds at 20 ticks per second)
            // qualify, and story items are left alone.
            for (ItemEntity item : l.getEntities(EntityTypes.ITEM,
                    e -> ModRegistries.isBound(e.getItem().getItem())
                        && !e.entityTags().contains("weraisedamonster_story_item") && e.tickCount > 1200)) {
                if (returnBound(server, item.getItem())) {
                    // The count is zeroed before the discard, so the unload listener sees an empty
                    // stack.
                    item.getItem().setCount(0);
                    item.discard();
                }
            }
        }
        // Flag 1 is cleared only while day time is below 1000.
        if (creature != null && creature.hasFlag(PodkidyshEntity.FLAG_BLOOD) && StoryTime.isDay(level)
                && StoryTime.dayTime(level) < 1000L)
            creature.setFlag(PodkidyshEntity.FLAG_BLOOD, false);
        // Switching into creative or spectator while bonded counts as cheating.
        for (ServerPlayer p : Story.online(server, s)) {
            GameType mode = p.gameMode.getGameModeForPlayer();
            // put returns the previous mode. The first sighting after start or forget() is null
            // and never penalized. Only a change into creative or spectator triggers, so staying
            // there does not repeat the penalty.
            GameType last = LAST_MODE.put(p.getUUID(), mode);
            if (last != null && last != mode && (mode == GameType.CREATIVE || mode == GameType.SPECTATOR)
                    && s.state.bonded())
                cheat(server, p);
        }
    }

    /**
     * Cheat penalty for a participant during the bond: the creature turns up
     * right behind them, or at least speaks up.
     */
    public static void cheat(MinecraftServer server, ServerPlayer p) {
        StorySession s = StorySession.get(server);
        if (!s.state.bonded() || s.participant(p.getUUID()) == null
                || Boolean.getBoolean("weraisedamonster.noCheatPenalty"))
            return;
        long now = Story.now(server);
        // One penalty per cooldown. The cooldown is set before the creature is looked up, so it is
        // spent even when there is no creature.
        if (now < s.timer("cheat_cooldown")) return;
        s.setTimer("cheat_cooldown", now + StoryDirector.T(30));
        PodkidyshEntity creature = Story.creature(server, s);
        if (creature != null && p.level() == Story.level(server)
                && creature.level() == p.level()) {
            Vec3 look = p.getLookAngle().multiply(1, 0, 1).normalize();
            // The creature goes 1.8 blocks back along the look direction flattened to the ground,
            // at the player's own height.
            Vec3 behind = p.position().subtract(look.scale(1.8));
            creature.teleportTo(behind.x, p.getY(), behind.z);
            creature.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
            Fx.say(creature, "misc_01", s.participant(p.getUUID()));
        } else if (creature != null) {
            Fx.say(creature, "misc_01", s.participant(p.getUUID()));
        }
        s.setDirty();
        WeRaisedAMonsterMod.LOGGER.info("Story: cheat penalty for {}", p.getGameProfile().name());
    }

    // --- death stash: bound items are kept aside on death and given back ---
    static void stashOnDeath(ServerPlayer p) {
        StorySession s = StorySession.get(p.level().getServer());
        // Only while a story is running.
        if (!s.state.active()) return;
        List<String> ids = new ArrayList<>();
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && ModRegistries.isBound(st.getItem())) {
                String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
                // The stash keeps one registry id per unit, e.g. a stack of 3 gives three entries.
                // Item components, including the bound owner, are not kept, and the restore hands
                // out fresh items by id.
                for (int k = 0; k < st.getCount(); k++) ids.add(id);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        if (!ids.isEmpty()) {
            // New ids are appended to an earlier stash, so deaths before a restore add up rather
            // than overwrite.
            List<String> all = new ArrayList<>(p.getAttachedOrElse(ModRegistries.DEATH_STASH, List.of()));
            all.addAll(ids);
            p.setAttached(ModRegistries.DEATH_STASH, List.copyOf(all));
        }
    }

    static <T> void moveAttached(ServerPlayer from, ServerPlayer to,
                                 net.fabricmc.fabric.api.attachment.v1.AttachmentType<T> type) {
        // The value is always removed from the old player. If the new player already has one, the
        // old value is dropped, not merged.
        T v = from.removeAttached(type);
        if (v != null && !to.hasAttached(type)) to.setAttached(type, v);
    }

    static void restoreStash(StorySession s, ServerPlayer p) {
        // Merge the attached copy and the legacy session copy; each source
        // is consumed exactly once.
        List<String> ids = new ArrayList<>();
        List<String> attached = p.removeAttached(ModRegistries.DEATH_STASH);
        if (attached != null) ids.addAll(attached);
        List<String> legacy = s.deathStash.remove(p.getUUID());
        if (legacy != null) {
            ids.addAll(legacy);
            s.setDirty();
        }
        // Ids that no longer resolve to an item are skipped without notice.
        for (String id : ids)
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                .ifPresent(item -> Story.give(p, item));
    }

    // --- removal: a destroyed bound item returns to its owner ---
    static boolean destroyed(Entity.RemovalReason reason, boolean belowWorldFloor) {
        // KILLED always counts. DISCARDED counts only below the world floor. Any other reason,
        // such as an unload, never counts.
        return reason == Entity.RemovalReason.KILLED
            || reason == Entity.RemovalReason.DISCARDED && belowWorldFloor;
    }

    /** Returns true when the stack was bound and was given back or queued for its owner. */
    static boolean returnBound(MinecraftServer server, ItemStack item) {
        java.util.UUID owner = item.get(ModRegistries.BOUND_OWNER);
        // Unbound or empty stacks return false and are left to the caller. A true result means the
        // caller must empty or remove the original.
        if (owner == null || item.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
        ServerPlayer bearer = server.getPlayerList().getPlayer(owner);
        if (bearer != null && bearer.isAlive()) {
            // The owner gets a copy; if the inventory has no room, it is dropped at the owner's
            // position.
            ItemStack back = item.copy();
            if (!bearer.getInventory().add(back)) Story.dropStoryItem(
                bearer.level(), bearer.position(), back, Vec3.ZERO);
            bearer.sendOverlayMessage(Component.translatable(
                "weraisedamonster.gift.returned", item.getHoverName()));
            Story.probe("bound_returned", id + " to " + bearer.getGameProfile().name());
        } else {
            StorySession s = StorySession.get(server);
            // Offline or dead owners get one queued id per unit, handed out by restorePending on
            // join or respawn.
            List<String> ids = s.pendingReturn.computeIfAbsent(owner, k -> new ArrayList<>());
            for (int k = 0; k < item.getCount(); k++) ids.add(id);
            s.setDirty();
            Story.probe("bound_returned", id + " pending " + owner);
        }
        return true;
    }

    static void restorePending(StorySession s, ServerPlayer p) {
        // The queue entry is removed before anything is given, so each queue pays out once.
        List<String> ids = s.pendingReturn.remove(p.getUUID());
        if (ids == null) return;
        for (String id : ids)
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                .ifPresent(item -> Story.give(p, item));
        s.setDirty();
    }

    // --- eaten by the creature: inventory and experience are kept aside -------
    /** Moves the whole inventory and the experience of an eaten player into an
     *  attachment, to be handed back by restoreKept. */
    static void keepForEaten(ServerPlayer p) {
        var ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ListTag items = new ListTag();
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            var tag = ItemStack.CODEC.encodeStart(ops, st).result();
            // A stack that fails to encode stays in its slot rather than being lost.
            if (tag.isEmpty()) continue;
            CompoundTag e = new CompoundTag();
            e.putInt("slot", i);
            e.put("stack", tag.get());
            items.add(e);
            inv.setItem(i, ItemStack.EMPTY);
        }
        CompoundTag kept = new CompoundTag();
        kept.put("items", items);
        kept.putInt("xp_level", p.experienceLevel);
        kept.putFloat("xp_progress", p.experienceProgress);
        kept.putInt("xp_total", p.totalExperience);
        // Experience is zeroed only after it has been saved into the tag.
        p.experienceLevel = 0;
        p.experienceProgress = 0;
        p.totalExperience = 0;
        p.setAttached(ModRegistries.KEPT_INVENTORY, kept);
        Story.probe("eaten_kept", p.getGameProfile().name() + " items=" + items.size()
            + " xp=" + kept.getIntOr("xp_level", 0));
    }

    static void restoreKept(StorySession s, ServerPlayer p) {
        CompoundTag kept = p.removeAttached(ModRegistries.KEPT_INVENTORY);
        if (kept == null) return;
        var ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Inventory inv = p.getInventory();
        int n = 0;
        for (Tag el : kept.getListOrEmpty("items")) {
            if (!(el instanceof CompoundTag e)) continue;
            int slot = e.getIntOr("slot", -1);
            var parsed = ItemStack.CODEC.parse(ops, e.get("stack")).result();
            if (parsed.isEmpty()) continue;
            ItemStack st = parsed.get();
            // The stack goes back to its original slot only if that slot is in range and empty.
            // Otherwise it goes to any free space, and failing that it is dropped at the player. n
            // counts dropped stacks too.
            if (slot >= 0 && slot < inv.getContainerSize() && inv.getItem(slot).isEmpty()) {
                inv.setItem(slot, st);
            } else if (!inv.add(st)) {
                p.drop(st, false);
            }
            n++;
        }
        // Experience is set, not added, so anything earned in between is replaced by the saved
        // values.
        p.experienceLevel = kept.getIntOr("xp_level", 0);
        p.experienceProgress = kept.getFloatOr("xp_progress", 0);
        p.totalExperience = kept.getIntOr("xp_total", 0);
        Story.probe("eaten_restored", p.getGameProfile().name() + " items=" + n
            + " xp=" + p.experienceLevel);
    }
}
