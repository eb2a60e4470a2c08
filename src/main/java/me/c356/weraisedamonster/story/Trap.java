/*
 * Keeps a trap made of molt items laid on a hay block ringed by campfires, stored in the story
 * session as a position plus a bit mask, and drives the creature's reaction when he sees it being
 * built. Player block use enters through onUseBlock, which lays molts through placeMolt or
 * schedules a rescan. tickSecond runs once a second to restore props, put out corner campfires,
 * rescan for new blocks and advance any sabotage through tickSabotage and strike. During a wake-up
 * run, outOfTheHouse, smashDue and tickExit get him out through a door. end clears the sabotage
 * state in the session, while static fields hold the scan cache and the scripted exit path in
 * memory only.
 */
package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.entity.GlbPropEntity;
import me.c356.weraisedamonster.entity.PodkidyshEntity;
import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The molt trap: molts laid on a hay block with campfires around it, and the
 * creature's sabotage of it when he sees it being built.
 */
public final class Trap {
    /**
     * TAG goes on every molt prop. TAG_BIT plus the bit (for example "weraisedamonster_trap_2")
     * marks which molt a prop shows, so ensureProps and takeMolt can find the props for one bit.
     */
    public static final String TAG = "weraisedamonster_trap";
    static final String TAG_BIT = "weraisedamonster_trap_";
    /**
     * A flag key for a running sabotage. built and wakeSabotage set it with once, and end removes
     * it; watches refuses while it is set, so only one sabotage runs at a time.
     */
    static final String SABOTAGE = "trap_sabotage";
    /**
     * Session keys. SAB_GO is the tick the strike may begin, SAB_UNTIL the end of the walking
     * allowance, SAB_KIND a timer slot holding the kind (0 for a block, else a molt bit), and
     * SAB_TARGET the position he saw.
     */
    static final String SAB_GO = "trap_sabotage_go", SAB_TARGET = "trap_sabotage_target",
            SAB_KIND = "trap_sabotage_kind", SAB_UNTIL = "trap_sabotage_until";
    /* horizontal scan radius around the hay */
    static final int AROUND = 3;
    /**
     * Horizontal distance within which the normal branch of tickSabotage strikes instead of
     * walking on.
     */
    static final double REACH = 2.6;
    /**
     * Radius used in four places: the rescan trigger in onUseBlock, the tickSabotage distance
     * beyond which he would rather hop, the distance from which a stalled walk strikes, and the
     * threshold for a stalled hop.
     */
    static final double FAR_STRIKE = 5.0;

    private Trap() {}

    /* the scan cache lives in memory only */
    private static ServerLevel scanLevel;
    /**
     * Level and trap position the cached block set was taken at; scan compares them to decide
     * whether a scan is fresh.
     */
    private static BlockPos scanAt;
    /**
     * Campfire and hay positions from the last scan, minus the hay itself; empty until the first
     * scan.
     */
    private static Set<BlockPos> scanBlocks = Set.of();
    /**
     * The last status reported, so the trap_status probe is written only when the status changes.
     */
    private static TrapLayout.Status lastStatus;
    /* waking the house */
    static final String WAKE_DOOR = "trap_wake_door", WAKE_DOOR_POS = "trap_wake_door_pos", WAKE_IN = "trap_wake_in", WAKE_OUT = "trap_wake_out",
            WAKE_SMASH_AT = "trap_wake_smash_at";
    /**
     * Timer slot holding the night index of the last door smash, which limits smashes to one door
     * a night.
     */
    static final String DOOR_NIGHT = "trap_door_night";
    /**
     * Flag that gates the no-smash probe; end clears it, so each sabotage can log it again.
     */
    static final String WAKE_NO_SMASH_NOTED = "trap_wake_no_smash_noted";
    /* progress tracking for the walk to the pit */
    static final String WAKE_PROGRESS_AT = "trap_wake_progress_at", WAKE_BEST = "trap_wake_best";
    /**
     * Seconds without a one-block gain before stalled acts; converted to ticks through
     * MonsterConfig.ticks.
     */
    static final int STALL_SECONDS = 25;
    static final String WAKE_EXIT = "trap_wake_exit", WAKE_EXIT_TO = "trap_wake_exit_to";
    /**
     * Blocks advanced along the exit path on each tickExit call; for example, a 5.5-block path
     * takes 50 calls.
     */
    static final double EXIT_SPEED = 0.11;

    /**
     * After this call the next scan counts as fresh, so it only records and reports no build.
     */
    public static void forget() {
        scanLevel = null;
        scanAt = null;
        scanBlocks = Set.of();
        lastStatus = null;
    }

    /**
     * Maps a molt item of this mod to its bit; anything else is 0.
     */
    public static int bit(Item item) {
        // Only items in this mod's namespace are mapped. The bits are powers of two so they
        // combine in trapMolts; all three molts give 7.
        var id = BuiltInRegistries.ITEM.getKey(item);
        return "weraisedamonster".equals(id.getNamespace()) ? bitOf(id.getPath()) : 0;
    }

    static int bitOf(String path) {
        return switch (path) {
            case "molt_skin" -> 4;
            case "molt_husk" -> 2;
            case "molt_down" -> 1;
            default -> 0;
        };
    }

    /**
     * Inverse of bitOf for 1 and 2. Any other value, including 0, falls to the skin.
     */
    static Item item(int bit) {
        return switch (bit) {
            case 1 -> ModRegistries.MOLT_DOWN;
            case 2 -> ModRegistries.MOLT_HUSK;
            default -> ModRegistries.MOLT_SKIN;
        };
    }

    /**
     * Prop model name per bit, with the same fallback to the skin for any other value.
     */
    static String asset(int bit) {
        return switch (bit) {
            case 1 -> "molt_s1_down";
            case 2 -> "molt_s2_husk";
            default -> "molt_s3_skin";
        };
    }

    /**
     * Reads the blocks around the hay for the layout check.
     */
    static TrapLayout.Probe probe(ServerLevel level, BlockPos center) {
        // A lazy view of the blocks at offsets from the hay; TrapLayout decides whether the layout
        // is complete. Hay is tested first, then the campfire tag, and anything else is OTHER.
        return new TrapLayout.Probe() {
            @Override
            public TrapLayout.Cell at(int dx, int dy, int dz) {
                var st = level.getBlockState(center.offset(dx, dy, dz));
                if (st.is(Blocks.HAY_BLOCK)) return TrapLayout.Cell.HAY;
                if (st.is(BlockTags.CAMPFIRES)) return TrapLayout.Cell.CAMPFIRE;
                return TrapLayout.Cell.OTHER;
            }

            @Override
            public boolean skyAbove() {
                // The sky is tested one block above the hay, not at the hay itself.
                return level.canSeeSky(center.above());
            }
        };
    }

    /**
     * Null when there is no trap; otherwise the layout is checked against the current molt mask.
     */
    public static TrapLayout.Status status(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        if (s.trap == null) return null;
        return TrapLayout.check(probe(Story.level(server), s.trap), s.trapMolts);
    }

    public static boolean ready(MinecraftServer server) {
        TrapLayout.Status st = status(server);
        return st != null && st.ready();
    }

    /**
     * Using a molt on hay lays it in the trap; placing hay or a campfire near the
     * trap triggers a rescan.
     */
    static InteractionResult onUseBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        MinecraftServer server = player.level().getServer();
        StorySession s = StorySession.get(server);
        // Before bonding or outside the story level, every use passes through untouched.
        if (!s.state.bonded() || player.level() != Story.level(server)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();
        ServerLevel level = player.level();
        // A molt used on hay consumes the use only when placeMolt accepts it; a refusal passes, so
        // the normal item use still happens.
        if (bit(stack.getItem()) != 0 && level.getBlockState(pos).is(Blocks.HAY_BLOCK)) {
            return placeMolt(server, s, player, level, pos, stack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Hay or campfire placed within FAR_STRIKE of the trap; the scan then compares the new
        // block set against the cached one.
        if (s.trap != null && (stack.is(Items.HAY_BLOCK) || campfireItem(stack)) && pos.closerThan(s.trap, FAR_STRIKE)) {
            /* the placed block appears after this tick, so scan on the next one */
            Scheduler.after(server, 1, () -> scan(server, StorySession.get(server)));
        }
        return InteractionResult.PASS;
    }

    /**
     * Any block item whose block's default state carries the campfire tag counts, so every
     * campfire variant triggers the rescan.
     */
    static boolean campfireItem(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                && bi.getBlock().defaultBlockState().is(BlockTags.CAMPFIRES);
    }

    static boolean placeMolt(
            MinecraftServer server,
            StorySession s,
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            ItemStack stack
    ) {
        int bit = bit(stack.getItem());
        // Laying on different hay moves the trap. If the old trap still holds molts, the move is
        // refused while its area is not loaded or its hay still stands; otherwise the old trap is
        // scattered and its molts are returned.
        if (s.trap != null && !s.trap.equals(pos)) {
            if (s.trapMolts != 0) {
                if (!Molts.loaded(level, s.trap) || level.getBlockState(s.trap).is(Blocks.HAY_BLOCK)) return false;
            }
            // Read before scatter, because scatter calls end, which clears this flag.
            boolean sab = s.has(SABOTAGE);
            scatter(server, s, level);
            if (sab && sabotageState(s.state) && !Hunt.eating(s)) releaseHold(server, s, Story.creature(server, s));
        }
        // A molt already laid is refused and the stack is left unchanged; after a move the mask is
        // 0, so this only applies on the same hay.
        if ((s.trapMolts & bit) != 0) return false;
        // Stored as an immutable copy so the session key cannot change under a mutable position.
        s.trap = pos.immutable();
        s.trapMolts |= bit;
        s.setDirty();
        // One item is taken only after the molt was accepted.
        stack.shrink(1);
        spawnProp(level, pos, bit);
        ModSounds.at(level, Story.center(pos).add(0, 1, 0), ModSounds.FEATHERS, 0.8F, 1.0F);
        Story.probe("trap_molt", "bit=" + bit + " mask=" + s.trapMolts + " pos=" + pos.toShortString() + " by=" + player.getGameProfile().name());
        WeRaisedAMonsterMod.LOGGER.info("Story: molt {} laid on the hay at {} (mask {})", bit, pos.toShortString(), s.trapMolts);
        // The mask is updated first, so a molt he sees here can be struck through target with kind
        // equal to this bit.
        built(server, s, pos, bit);
        return true;
    }

    /**
     * The molt prop lies on top of the hay block, the hay itself stays.
     */
    static void spawnProp(ServerLevel level, BlockPos hay, int bit) {
        // Per-bit values: x, y and z offsets from the top center of the hay, yaw in degrees, and
        // model scale. For down on hay at (10,64,10), the prop lands at (10.32, 65.12, 10.7),
        // turned 30 degrees, at scale 1.0.
        double[] o = switch (bit) {
            case 1 -> new double[]{-0.18, 0.12, 0.2, 30, 1.0};
            case 2 -> new double[]{0.2, 0.02, -0.16, 200, 0.6};
            default -> new double[]{0, 0, 0.05, 45, 0.55};
        };
        var at = new Vec3(hay.getX() + 0.5 + o[0], hay.getY() + 1.0 + o[1], hay.getZ() + 0.5 + o[2]);
        var p = StoryDirector.prop(level, asset(bit), at, (float) o[3]);
        // When no prop was made, nothing is tagged, and ensureProps tries again on the next
        // second.
        if (p != null) {
            p.setModelScale((float) o[4]);
            p.addTag(TAG);
            p.addTag(TAG_BIT + bit);
        }
    }

    /**
     * Once a second: keeps the trap's props and campfires in order, reports its
     * status and runs the sabotage.
     */
    static void tickSecond(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // With no trap, the reported status is reset and any leftover sabotage state is cleared.
        if (s.trap == null) {
            lastStatus = null;
            if (s.has(SABOTAGE)) end(s);
            return;
        }
        ServerLevel level = Story.level(server);
        // While Molts.loaded reports the trap as not loaded, nothing is checked. A running
        // sabotage ends, and his trap hold is released when the state allows sabotage and he is
        // not eating.
        if (!Molts.loaded(level, s.trap)) {
            if (s.has(SABOTAGE)) {
                end(s);
                if (sabotageState(s.state) && !Hunt.eating(s)) releaseHold(server, s, c);
            }
            return;
        }
        // The hay is gone from a loaded trap, so the trap is scattered and its molts are returned.
        if (!level.getBlockState(s.trap).is(Blocks.HAY_BLOCK)) {
            boolean sab = s.has(SABOTAGE);
            scatter(server, s, level);
            if (sab && sabotageState(s.state) && !Hunt.eating(s)) releaseHold(server, s, c);
            return;
        }
        // Order matters: props and campfires are fixed first, then scan may start a sabotage
        // through built, then the status is taken, and the sabotage advances last.
        ensureProps(level, s);
        lieLow(level, s);
        scan(server, s);
        TrapLayout.Status st = TrapLayout.check(probe(level, s.trap), s.trapMolts);
        // The status is compared with equals and reported only on change.
        if (!st.equals(lastStatus)) {
            lastStatus = st;
            Story.probe("trap_status", describe(st));
        }
        // A ready trap puffs cosy smoke when now is a multiple of 60.
        if (st.ready() && now % 60 == 0) {
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, s.trap.getX() + 0.5, s.trap.getY() + 1.3,
                    s.trap.getZ() + 0.5, 0, 0, 0.05, 0, 1);
        }
        tickSabotage(server, s, now, c);
    }

    /**
     * Puts out lit campfires at the trap's corners while molts lie on it.
     */
    static void lieLow(ServerLevel level, StorySession s) {
        // Campfires are only put out while at least one molt lies on the trap.
        if (s.trap == null || s.trapMolts == 0) {
            return;
        }
        // Each corner from TrapLayout is checked one block below, at, and one block above the
        // hay's level.
        for (int[] c : TrapLayout.CORNERS) {
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos p = s.trap.offset(c[0], dy, c[1]);
                var st = level.getBlockState(p);
                // hasProperty is checked before getValue, which throws for a state without the LIT
                // property.
                if (st.is(BlockTags.CAMPFIRES)
                        && st.hasProperty(CampfireBlock.LIT)
                        && st.getValue(CampfireBlock.LIT)) {
                    level.setBlock(p, st.setValue(CampfireBlock.LIT, false), Block.UPDATE_ALL);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX() + 0.5, p.getY() + 0.6,
                            p.getZ() + 0.5, 8, 0.2, 0.25, 0.2, 0.02);
                    ModSounds.at(level, Vec3.atCenterOf(p), ModSounds.vanilla("block.fire.extinguish"), 0.5F, 1.2F);
                    Story.probe("trap_lie_low", p.toShortString());
                }
            }
        }
    }

    /**
     * The layout status as a one-line probe string.
     */
    public static String describe(TrapLayout.Status st) {
        // A null status is written as "-".
        if (st == null) return "-";
        StringBuilder miss = new StringBuilder();
        // Each missing corner adds its two offsets, such as " corner1,-1" for a corner stored as
        // {1,-1}; each missing molt adds its bit, such as " molt4".
        for (int[] c : st.missingCorners()) miss.append(" corner").append(c[0]).append(',').append(c[1]);
        for (int bit : st.missingMolts()) miss.append(" molt").append(bit);
        return String.format(java.util.Locale.ROOT, "hay=%b sky=%b campfires=%d molts=%d ready=%b%s",
                st.hay(), st.sky(), st.campfires(), st.molts(), st.ready(),
                miss.length() > 0 ? " missing:" + miss : "");
    }

    /** one prop per laid molt, none for a molt that is not laid */
    static void ensureProps(ServerLevel level, StorySession s) {
        // The hay block grown by 1.5 on each side covers the props, which sit up to about 1.1
        // blocks above its top center.
        AABB box = new AABB(s.trap).inflate(1.5);
        for (int bit : new int[]{1, 2, 4}) {
            String tag = TAG_BIT + bit;
            java.util.List<GlbPropEntity> props = level.getEntitiesOfClass(GlbPropEntity.class, box,
                    e -> e.entityTags().contains(tag));
            boolean on = (s.trapMolts & bit) != 0;
            if (on && props.isEmpty()) {
                spawnProp(level, s.trap, bit);
            }
            // When the molt is laid, the first prop is kept and any extras are discarded; when it
            // is not, all are discarded. For example, a laid molt with 3 props loses props at
            // indexes 1 and 2.
            for (int i = on ? 1 : 0; i < props.size(); i++) {
                props.get(i).discard();
            }
        }
    }

    /**
     * The trap is dismantled: every laid molt goes back, the props are removed and
     * any running sabotage ends.
     */
    static void scatter(MinecraftServer server, StorySession s, ServerLevel level) {
        // Position and mask are captured before the session fields are cleared below.
        BlockPos at = s.trap;
        int mask = s.trapMolts;
        for (int bit : new int[]{1, 2, 4}) {
            if ((mask & bit) != 0) {
                giveBack(server, s, level, at, bit);
            }
        }
        // Without a position, there is no prop search, and giveBack drops at the world origin.
        if (at != null) {
            for (var p : level.getEntitiesOfClass(GlbPropEntity.class, new AABB(at).inflate(1.5),
                    e -> e.entityTags().contains(TAG))) {
                p.discard();
            }
        }
        s.trap = null;
        s.trapMolts = 0;
        end(s);
        s.setDirty();
        // Clears the scan cache so that the first scan at a later trap only records.
        forget();
        Story.probe("trap_scattered", "mask=" + mask + " pos=" + (at == null ? "-" : at.toShortString()));
    }

    static void giveBack(MinecraftServer server, StorySession s, ServerLevel level, BlockPos at, int bit) {
        // A mama found near the trap center, or near the origin when there is no position,
        // receives the molt directly; otherwise it is dropped.
        var mama = Story.mama(server, s, at != null ? Story.center(at) : Vec3.ZERO);
        if (mama != null) {
            Story.give(mama, item(bit));
            return;
        }
        var st = new ItemStack(item(bit));
        /* a dropped molt stays bound to the favorite */
        if (s.favorite != null) st.set(ModRegistries.BOUND_OWNER, s.favorite);
        // The drop lands 1.1 blocks above the hay's center, so it sits on top of the block.
        var p = at != null ? Story.center(at).add(0, 1.1, 0) : Vec3.ZERO;
        Story.dropStoryItem(level, p, st, Vec3.ZERO);
    }

    /**
     * Remembers the campfires and hay around the trap; a block that was not there on
     * the previous scan counts as newly built. The first scan at a new trap or level
     * only records.
     */
    static void scan(MinecraftServer server, StorySession s) {
        if (s.trap == null) return;
        ServerLevel level = Story.level(server);
        Set<BlockPos> now = new HashSet<>();
        // A 7 by 3 by 7 box of 147 positions around the hay; the hay itself is skipped.
        for (BlockPos p : BlockPos.betweenClosed(s.trap.offset(-AROUND, -1, -AROUND),
                s.trap.offset(AROUND, 1, AROUND))) {
            var st = level.getBlockState(p);
            if (p.equals(s.trap)) continue;
            if (st.is(BlockTags.CAMPFIRES) || st.is(Blocks.HAY_BLOCK)) now.add(p.immutable());
        }
        // Fresh when the level or the trap position differs from the cache, such as right after
        // placeMolt moved the trap; the set is stored but not compared.
        boolean fresh = scanLevel != level || !s.trap.equals(scanAt);
        Set<BlockPos> before = scanBlocks;
        scanLevel = level;
        scanAt = s.trap;
        scanBlocks = now;
        if (fresh) return;
        // Only the first new block is reported. The others are absorbed, because the cache already
        // holds the new set; removed blocks are never reported.
        for (BlockPos p : now) {
            if (!before.contains(p)) {
                built(server, s, p, 0);
                return;
            }
        }
    }

    /**
     * Something was added to the trap (kind 0 for a block, else the molt bit). If he
     * sees it, he stares, asks why, and goes to sabotage it five seconds later.
     */
    static void built(MinecraftServer server, StorySession s, BlockPos at, int kind) {
        long now = Story.now(server);
        PodkidyshEntity c = Story.creature(server, s);
        boolean sees = watches(s, c, at);
        Story.probe("trap_built", "kind=" + kind + " pos=" + at.toShortString() + " seen=" + sees
                + (c == null ? "" : String.format(java.util.Locale.ROOT, " from=%.1f,%.1f,%.1f d=%.1f mode=%s",
                c.getX(), c.getY(), c.getZ(), c.getEyePosition().distanceTo(Vec3.atCenterOf(at)), c.mode())));
        // A build he does not see changes nothing.
        if (!sees) return;
        s.once(SABOTAGE);
        s.place(SAB_TARGET, at);
        s.setTimer(SAB_KIND, kind);
        // The strike may start five seconds later (converted through StoryDirector.T), and the
        // walking allowance ends 400 ticks after that.
        s.setTimer(SAB_GO, now + StoryDirector.T(5));
        s.setTimer(SAB_UNTIL, now + StoryDirector.T(5) + 400);
        // c is non-null here, because watches returns false for a null creature.
        c.clearAction();
        c.hold("trap", PodkidyshEntity.Mode.STAY);
        c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(at));
        c.playAction("stare", true);
        var mama = Story.mama(server, s, c.position());
        // The line is addressed to the nearby mama, or to the favorite when no mama is found.
        Fx.say(c, "s4_why_build", s.participant(mama != null ? mama.getUUID() : s.favorite));
        Story.probe("trap_seen", "kind=" + kind + " pos=" + at.toShortString());
    }

    /**
     * Whether the creature is free to sabotage and has a clear line of sight to the
     * position within the configured distance.
     */
    public static boolean watches(StorySession s, PodkidyshEntity c, BlockPos at) {
        // Any busy state rules him out, including a sabotage already running, eating, hiding,
        // sleeping or a hunt count.
        if (c == null
                || !sabotageState(s.state)
                || s.has(SABOTAGE)
                || s.has("s4_eating")
                || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN)
                || SleepWindow.asleep(s)
                || Hunt.counting(s)
                || Hunt.eating(s)) return false;
        Vec3 point = Vec3.atCenterOf(at);
        // The distance is measured from his eyes to the block center and compared with the
        // configured watch distance.
        if (c.getEyePosition().distanceTo(point) > MonsterConfig.get().sabotageWatchDistance) return false;
        BlockHitResult hit = c.level().clip(new ClipContext(
                c.getEyePosition(), point, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, c));
        // A ray against collision shapes counts as seeing when nothing is hit, when the block
        // itself is hit, or when the hit lies within one block of its center, for example on the
        // face of the block just in front of it.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(at)
                || hit.getLocation().distanceTo(point) < 1.0;
    }

    static boolean sabotageState(StoryState state) {
        return state == StoryState.S4 || state == StoryState.HUNT;
    }

    /** what the strike goes for: a campfire (molt 0) or a molt bit on the trap */
    record Target(BlockPos pos, int molt) {
    }

    /**
     * Priority: the seen molt if it is still laid, then the seen campfire if it still stands, then
     * the campfire nearest to him in the scan box, then the laid molt with the highest bit.
     * Example: kind 2 after the husk was taken falls through to the campfire search.
     */
    static Target target(ServerLevel level, StorySession s, PodkidyshEntity c, BlockPos seen, int kind) {
        if (s.trap == null) return null;
        if (kind != 0 && (s.trapMolts & kind) != 0) return new Target(s.trap, kind);
        if (kind == 0 && seen != null && level.getBlockState(seen).is(BlockTags.CAMPFIRES)) {
            return new Target(seen, 0);
        }
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(s.trap.offset(-AROUND, -1, -AROUND),
                s.trap.offset(AROUND, 1, AROUND))) {
            if (level.getBlockState(p).is(BlockTags.CAMPFIRES)) {
                double d = c.position().distanceToSqr(Vec3.atCenterOf(p));
                if (d < bd) {
                    bd = d;
                    best = p.immutable();
                }
            }
        }
        if (best != null) return new Target(best, 0);
        for (int bit : new int[]{4, 2, 1}) {
            if ((s.trapMolts & bit) != 0) return new Target(s.trap, bit);
        }
        return null;
    }

    /** stares until the sabotage is due, then walks to the target and strikes */
    static void tickSabotage(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        if (!s.has(SABOTAGE)) return;
        BlockPos seen = s.place(SAB_TARGET);
        // Losing the creature, the target, the story state, his visibility or his freedom from
        // eating ends the sabotage; his hold is released only while the state still allows
        // sabotage and he is not eating.
        if (c == null || seen == null || !sabotageState(s.state) || c.hasFlag(PodkidyshEntity.FLAG_HIDDEN) || Hunt.eating(s)) {
            end(s);
            if (sabotageState(s.state) && !Hunt.eating(s)) releaseHold(server, s, c);
            return;
        }
        // Before SAB_GO he keeps staring; if he strayed out of STAY or the stare, both are
        // restarted.
        if (!s.due(SAB_GO, now)) {
            /* while the door smash plays out, keep looking at the door */
            BlockPos smashed = s.place(WAKE_DOOR_POS);
            // A pending smash timer or a running smash animation keeps his gaze on the door
            // instead.
            if (smashed != null && (s.timer(WAKE_SMASH_AT) >= 0 || "smash".equals(c.action()))) {
                c.getLookControl().setLookAt(smashed.getX() + 0.5, smashed.getY() + 1, smashed.getZ() + 0.5);
                return;
            }
            if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("trap", PodkidyshEntity.Mode.STAY);
            if (!"stare".equals(c.action())) c.playAction("stare", true);
            c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(seen));
            return;
        }
        /* tickExit drives him while he walks out through the door */
        if (s.has(WAKE_EXIT)) return;
        ServerLevel level = (ServerLevel) c.level();
        Target t = target(level, s, c, seen, (int) s.timer(SAB_KIND));
        if (t == null) {
            end(s);
            followMama(server, s, c);
            return;
        }
        // Distance is horizontal only, so a height difference does not keep him walking.
        Vec3 spot = Vec3.atBottomCenterOf(t.pos());
        double d = Math.hypot(spot.x - c.getX(), spot.z - c.getZ());
        // Wake-up outside a hunt: first the stall check, then the house exit, then walking while
        // farther than 3.6 or while time remains. Past that, he falls through and strikes from up
        // to 3.6 blocks away.
        if (d > REACH && s.has(WAKE_ALL) && s.state != StoryState.HUNT) {
            if (stalled(server, s, now, c, t, d)) return;
            if (outOfTheHouse(server, s, now, c, t.pos())) return;
            if (d > 3.6 || !s.due(SAB_UNTIL, now)) {
                walkTo(c, spot);
                return;
            }
        } else if (d > REACH && !s.due(SAB_UNTIL, now)) {
            walkTo(c, spot);
            return;
        } else if (d > FAR_STRIKE && s.state != StoryState.HUNT) {
            ServerLevel lv = (ServerLevel) c.level();
            Vec3 near = StationScenes.standNear(lv, t.pos());
            List<ServerPlayer> ps = lv.players();
            if (near != null && Sight.unseen(ps, c.getBoundingBox())
                    && Sight.unseen(ps, c.getDimensions(c.getPose()).makeBoundingBox(near))
                    && fitsAt(lv, c, near)) {
                c.teleportTo(near.x, near.y, near.z);
                c.getNavigation().stop();
                Story.probe("trap_sabotage_hop", t.pos().toShortString());
            } else {
                /* cannot hop unseen: wait and look, give up long after the walking time ran out */
                if (now - s.timer(SAB_UNTIL) > 900) {
                    end(s);
                    Story.probe("trap_sabotage_gave_up", t.pos().toShortString());
                    followMama(server, s, c);
                    return;
                }
                if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("trap", PodkidyshEntity.Mode.STAY);
                c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, spot);
                return;
            }
        }
        strike(server, s, c, t);
    }

    /** breaks the target; while waking the house, goes on to the next campfire */
    static void strike(MinecraftServer server, StorySession s, PodkidyshEntity c, Target t) {
        ServerLevel level = (ServerLevel) c.level();
        c.hold("trap", PodkidyshEntity.Mode.STAY);
        c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(t.pos()));
        // Care.oneShot returns the animation length used for timing below; from stage 5 on, he
        // swipes with a random side.
        long len = Care.oneShot(server, c, c.stage() >= 5 ? (c.getRandom().nextBoolean() ? "swipe_l" : "swipe_r") : "claw_break", null);
        ModSounds.at(level, Vec3.atCenterOf(t.pos()), ModSounds.SMASH, 1.4F, 0.9F);
        String what;
        // A molt target is taken off and returned to its owner; a campfire is broken and dropped.
        if (t.molt() != 0) {
            takeMolt(server, s, level, t.molt());
            what = "molt bit=" + t.molt();
        } else {
            breakCampfire(level, t.pos());
            what = "campfire";
        }
        /* the wake-up state is carried over end() when chaining to the next campfire */
        boolean wakeAll = s.has(WAKE_ALL);
        BlockPos wakeDoor = s.place(WAKE_DOOR_POS);
        BlockPos wakeIn = s.place(WAKE_IN);
        BlockPos wakeOut = s.place(WAKE_OUT);
        boolean doorDecided = s.has(WAKE_DOOR);
        // end clears everything; the wake-up values saved above are written back only when the
        // sabotage chains to the next campfire.
        end(s);
        Story.probe("trap_sabotage", what + " pos=" + t.pos().toShortString());
        // Chaining happens only after a campfire strike and only when the next target is also a
        // campfire. With len 30 at tick 1000, the next strike may begin at 1030 and the walk
        // allowance ends at 1430.
        if (wakeAll && t.molt() == 0) {
            Target next = target(level, s, c, null, 0);
            if (next != null && next.molt() == 0) {
                long now = Story.now(server);
                s.once(WAKE_ALL);
                if (doorDecided) s.once(WAKE_DOOR);
                s.place(WAKE_DOOR_POS, wakeDoor);
                s.place(WAKE_IN, wakeIn);
                s.place(WAKE_OUT, wakeOut);
                s.once(SABOTAGE);
                s.place(SAB_TARGET, next.pos());
                s.setTimer(SAB_KIND, 0);
                s.setTimer(SAB_GO, now + len);
                s.setTimer(SAB_UNTIL, now + len + 400);
                return;
            }
        }
        // After the animation, he follows mama only if still alive, still in S4, with no new
        // sabotage and still holding STAY.
        Scheduler.after(server, len, () -> {
            if (c.isAlive() && s.state == StoryState.S4 && !s.has(SABOTAGE)
                    && c.mode() == PodkidyshEntity.Mode.STAY) followMama(server, s, c);
        });
        WeRaisedAMonsterMod.LOGGER.info("Story: trap sabotaged ({}) at {}", what, t.pos().toShortString());
    }

    static void breakCampfire(ServerLevel level, BlockPos p) {
        var st = level.getBlockState(p);
        // Anything that is no longer a campfire is left alone.
        if (!st.is(BlockTags.CAMPFIRES)) return;
        level.levelEvent(2001, p, Block.getId(st));
        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The drop is the campfire block's own item, not its normal block drops.
        Block.popResource(level, p, new ItemStack(st.getBlock().asItem()));
    }

    static void takeMolt(MinecraftServer server, StorySession s, ServerLevel level, int bit) {
        // Does nothing for a molt that is not laid, so repeated calls cannot return a molt twice.
        if (s.trap == null || (s.trapMolts & bit) == 0) return;
        for (var p : level.getEntitiesOfClass(GlbPropEntity.class, new AABB(s.trap).inflate(1.5),
                e -> e.entityTags().contains(TAG_BIT + bit))) {
            p.discard();
        }
        s.trapMolts &= ~bit;
        s.setDirty();
        giveBack(server, s, level, s.trap, bit);
    }

    /** back to following mama, or the favorite if no mama is found */
    static void followMama(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        var mama = Story.mama(server, s, c.position());
        // Falls back to the favorite's id when no mama is found near him.
        c.follow(mama != null ? mama.getUUID() : s.favorite);
    }

    /* restarts the path only when the target moved more than a block */
    static void walkTo(PodkidyshEntity c, Vec3 spot) {
        // A new path is started only when he is not already going somewhere or his target differs
        // from the spot by more than a block, so repeated calls do not reset navigation.
        if (c.mode() != PodkidyshEntity.Mode.GOTO || c.moveTarget() == null
                || c.moveTarget().distanceTo(spot) > 1.0) {
            c.clearAction();
            c.goTo("trap", spot, 1.2, x -> { });
        }
    }

    static boolean stalled(
            MinecraftServer server,
            StorySession s,
            long now,
            PodkidyshEntity c,
            Target t,
            double d
    ) {
        // Progress is kept in centimetres. A new best must beat the old one by more than a metre:
        // from a best of 800, d = 7.2 (720) is not progress, but 6.9 (690) resets the clock.
        long best = s.timer(WAKE_BEST);
        long cm = Math.round(d * 100);
        if (best < 0 || cm < best - 100 || s.timer(WAKE_PROGRESS_AT) < 0) {
            s.setTimer(WAKE_BEST, cm);
            s.setTimer(WAKE_PROGRESS_AT, now);
            return false;
        }
        // Not stalled until STALL_SECONDS pass without progress; the scripted exit or a pending
        // smash also suspend the check.
        if (now - s.timer(WAKE_PROGRESS_AT) < MonsterConfig.ticks(STALL_SECONDS)
                || s.has(WAKE_EXIT)
                || s.timer(WAKE_SMASH_AT) >= 0) return false;
        // Close enough, so he strikes from where he stands instead of hopping.
        if (d <= FAR_STRIKE) {
            Story.probe("trap_wake_stall", String.format(Locale.ROOT,
                    "strikes from %.1f blocks", d));
            strike(server, s, c, t);
            return true;
        }
        ServerLevel lv = (ServerLevel) c.level();
        Vec3 near = StationScenes.standNear(lv, t.pos());
        List<ServerPlayer> ps = lv.players();
        // A hop needs him unseen now and at the landing spot, and the spot must fit; after a hop
        // the progress clock restarts.
        if (near == null || !Sight.unseen(ps, c.getBoundingBox())
                || !Sight.unseen(ps, c.getDimensions(c.getPose()).makeBoundingBox(near))
                || !fitsAt(lv, c, near)) return false;
        c.teleportTo(near.x, near.y, near.z);
        c.getNavigation().stop();
        s.setTimer(WAKE_PROGRESS_AT, now);
        Story.probe("trap_wake_stall", "hop to the pit " + t.pos().toShortString());
        return true;
    }

    /**
     * The box must be free of collisions, the block half a block below the feet must have a
     * collision shape, and neither that block nor the block at the feet may be a hazard.
     */
    static boolean fitsAt(ServerLevel level, PodkidyshEntity c, Vec3 at) {
        AABB box = c.getDimensions(c.getPose()).makeBoundingBox(at);
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        return level.noCollision(c, box)
                && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                && !BlockFits.hazard(level.getBlockState(below))
                && !BlockFits.hazard(level.getBlockState(BlockPos.containing(at)));
    }

    /*
     * While indoors on the way to the pit: picks a wooden door to leave through (only
     * when the pit cannot be reached on foot and he is at home), slips out unseen if he
     * can, otherwise walks to the door and smashes it, at most once a night and only
     * with mob griefing on. Returns true while it is handling him.
     */
    static boolean outOfTheHouse(MinecraftServer server, StorySession s, long now, PodkidyshEntity c, BlockPos target) {
        ServerLevel level = (ServerLevel) c.level();
        BlockPos door = s.place(WAKE_DOOR_POS);
        // While a smash is pending, he only keeps looking at the door, and the call counts as
        // handled.
        if (s.timer(WAKE_SMASH_AT) >= 0) {
            if (door != null) c.getLookControl().setLookAt(door.getX() + 0.5, door.getY() + 1, door.getZ() + 0.5);
            return true;
        }
        /* under open sky or already past the door: nothing to do here */
        BlockPos top = BlockPos.containing(c.getX(), c.getY() + c.getBbHeight(), c.getZ());
        if (level.canSeeSky(top) || pastDoor(s, c)) return false;
        if (door == null) {
            /* the door is chosen once */
            if (s.has(WAKE_DOOR)) return false;
            // No door is chosen while he is in the air, since the route is computed from where he
            // stands.
            if (!c.onGround() && !c.isInWater() && !c.onClimbable()) return false;
            s.once(WAKE_DOOR);
            Vec3 pit = Vec3.atBottomCenterOf(target);
            List<Vec3> path = NightTwo.route(c, pit);
            // The route is partial when its end stops more than 3.6 blocks short of the pit.
            boolean partial = path.getLast().distanceTo(pit) > 3.6;
            // At home means within 24 blocks of the home position's center.
            boolean inHome = c.position().distanceTo(Vec3.atCenterOf(Story.home(server, s))) <= 24;
            if (!partial || !inHome) {
                Story.probe("trap_wake_no_door", !partial ? "the pit is reachable on foot" : "not in the home");
                return false;
            }
            door = doorToLeave(level, c, path.getLast());
            if (door == null) {
                Story.probe("trap_wake_no_door", "no wooden door he can reach from inside");
                return false;
            }
            s.place(WAKE_DOOR_POS, door);
        }
        /* the inside and outside cells of the door are fixed once */
        BlockPos in = s.place(WAKE_IN), outCell = s.place(WAKE_OUT);
        // The inside and outside cells come from ExteriorDoors; without them, the door cannot be
        // used and nothing is handled.
        if (in == null || outCell == null) {
            BlockPos[] io = sides(c, door);
            if (io == null) return false;
            in = io[0];
            outCell = io[1];
            s.place(WAKE_IN, in);
            s.place(WAKE_OUT, outCell);
        }
        /* unseen: just step outside */
        Vec3 out = outsideOf(level, c, door);
        List<ServerPlayer> ps = level.players();
        if (out != null && Sight.unseen(ps, c.getBoundingBox())
                && Sight.unseen(ps, c.getDimensions(c.getPose()).makeBoundingBox(out))) {
            c.teleportTo(out.x, out.y, out.z);
            c.getNavigation().stop();
            Story.probe("trap_wake_gap", "out of the house at " + BlockPos.containing(out).toShortString());
            return true;
        }
        // The outward direction points from the inside cell to the outside cell.
        Direction outDir = Direction.getApproximateNearest(outCell.getX() - in.getX(), 0,
                outCell.getZ() - in.getZ());
        Vec3 inC = Vec3.atBottomCenterOf(in);
        double toIn = Math.hypot(inC.x - c.getX(), inC.z - c.getZ());
        boolean doorStands = level.getBlockState(door).getBlock() instanceof DoorBlock;
        // The door is already gone: he waits while a solid block two above still blocks the way,
        // walks to the inside cell if farther than 2 blocks, and then starts the scripted exit.
        if (!doorStands) {
            /* the door is gone but the lintel still blocks him */
            if (!level.getBlockState(door.above(2)).getCollisionShape(level, door.above(2)).isEmpty()) {
                c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(door));
                return true;
            }
            if (toIn > 2) {
                walkTo(c, inC);
                return true;
            }
            startExit(s, c, in, door, outDir);
            return true;
        }
        /* the night counts as the day it started on */
        long day = StoryTime.dayIndex(level) + (StoryTime.dayTime(level) < 12000 ? -1 : 0);
        // A smash is allowed only with mob griefing on and when no door was smashed this night.
        if (Hunt.mayGrief(level) && s.timer(DOOR_NIGHT) != day) {
            if (toIn > 2) {
                walkTo(c, inC);
                return true;
            }
            c.getNavigation().stop();
            c.hold("trap", PodkidyshEntity.Mode.STAY);
            c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(door));
            // SAB_GO is pushed past the animation plus 10 ticks so tickSabotage waits, and the
            // break happens halfway through, at least 4 ticks in. With len 40, the break is at
            // now+20 and the sabotage resumes at now+50.
            long len = Care.oneShot(server, c, "smash", null);
            s.setTimer(DOOR_NIGHT, day);
            s.setTimer(SAB_GO, now + len + 10);
            s.setTimer(WAKE_SMASH_AT, now + Math.max(4, len / 2));
            return true;
        }
        /* no smash allowed: stand and look at the door */
        if (c.mode() != PodkidyshEntity.Mode.STAY) c.hold("trap", PodkidyshEntity.Mode.STAY);
        c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(door));
        if (s.once(WAKE_NO_SMASH_NOTED)) {
            Story.probe("trap_wake_no_smash", !Hunt.mayGrief(level) ? "mobGriefing off: waits for the gap"
                    : "one door a night");
        }
        return true;
    }

    static void smashDue(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // Runs on each tickExit call; the timer is cleared first, so the break happens once.
        if (!s.due(WAKE_SMASH_AT, now)) return;
        s.clearTimer(WAKE_SMASH_AT);
        BlockPos door = s.place(WAKE_DOOR_POS), in = s.place(WAKE_IN), outCell = s.place(WAKE_OUT);
        if (c == null || !c.isAlive() || !s.has(WAKE_ALL) || door == null || in == null || outCell == null) return;
        ServerLevel level = (ServerLevel) c.level();
        Hunt.smashDoor(level, door);
        // A door still standing after smashDoor means it held, and no exit starts.
        if (level.getBlockState(door).getBlock() instanceof DoorBlock) {
            Story.probe("trap_wake_door", door.toShortString() + " held");
            return;
        }
        boolean lintel = Hunt.breakLintel(level, door);
        Story.probe("trap_wake_door", door.toShortString() + (lintel ? " with the lintel" : " lintel kept"));
        // Only with the lintel gone does the scripted exit start here; with the lintel kept,
        // outOfTheHouse finds the door gone and waits looking at it.
        if (lintel) {
            Direction outDir = Direction.getApproximateNearest(outCell.getX() - in.getX(), 0,
                    outCell.getZ() - in.getZ());
            startExit(s, c, in, door, outDir);
        }
    }

    /**
     * The lower half of a wooden door with known sides, nearest to the end of the path.
     */
    static BlockPos doorToLeave(ServerLevel level, PodkidyshEntity c, Vec3 pathEnd) {
        // Searches a 25 by 7 by 25 box around him for the lower halves of wooden doors whose sides
        // are known, keeping the one nearest to the end of the path.
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        BlockPos at = c.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-12, -3, -12), at.offset(12, 3, 12))) {
            var st = level.getBlockState(p);
            if (!(st.getBlock() instanceof DoorBlock)
                    || !st.is(BlockTags.WOODEN_DOORS)
                    || st.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            BlockPos door = p.immutable();
            if (sides(c, door) == null) continue;
            double d = Vec3.atBottomCenterOf(door).distanceTo(pathEnd);
            if (d < bd) {
                bd = d;
                best = door;
            }
        }
        return best;
    }

    /** [inside cell, outside cell] of the door */
    static BlockPos[] sides(PodkidyshEntity c, BlockPos door) {
        // Returns null when the door's sides cannot be fixed; doorToLeave and outOfTheHouse treat
        // that as unusable.
        return ExteriorDoors.sides(c, door);
    }

    /**
     * The scripted walk out through the door, advanced by EXIT_SPEED on every tickExit.
     */
    private static List<Vec3> exitPath = List.of();
    /**
     * Blocks walked along exitPath; reset to 0 by startExit.
     */
    private static double exitWalked;
    /**
     * Flag for a wake-up sabotage, set by wakeSabotage; it allows chaining to further campfires
     * and the trip out of the house.
     */
    static final String WAKE_ALL = "trap_wake_all";

    static boolean pastDoor(StorySession s, PodkidyshEntity c) {
        BlockPos door = s.place(WAKE_DOOR_POS), in = s.place(WAKE_IN), out = s.place(WAKE_OUT);
        // Never past the door while the exit is scripted or a smash is pending, so those paths
        // keep control.
        if (door == null || in == null || out == null || s.has(WAKE_EXIT) || s.timer(WAKE_SMASH_AT) >= 0) return false;
        // Half of the step from inside to outside; with cells two apart along x, ax is 1, and he
        // counts as past once more than 0.9 blocks beyond the door center on the outside.
        double ax = (out.getX() - in.getX()) / 2.0, az = (out.getZ() - in.getZ()) / 2.0;
        return (c.getX() - (door.getX() + 0.5)) * ax + (c.getZ() - (door.getZ() + 0.5)) * az > 0.9;
    }

    static void startExit(StorySession s, PodkidyshEntity c, BlockPos in, BlockPos door, Direction outDir) {
        ArrayList<Vec3> pts = new ArrayList<>();
        // The path goes from his route to the inside cell, through the inside cell and the door,
        // then block by block outward.
        pts.addAll(NightTwo.route(c, Vec3.atBottomCenterOf(in)));
        pts.add(Vec3.atBottomCenterOf(in));
        pts.add(Vec3.atBottomCenterOf(door));
        ServerLevel level = (ServerLevel) c.level();
        /* the first fitting cell under open sky two to four blocks out, else two blocks out */
        BlockPos to = door.relative(outDir, 2);
        for (int k = 2; k <= 4; k++) {
            BlockPos q = door.relative(outDir, k);
            if (!fitsAt(level, c, Vec3.atBottomCenterOf(q))) break;
            if (level.canSeeSky(q.above())) {
                to = q;
                break;
            }
        }
        // Adds one point per cell between the door and the chosen cell, whose Manhattan distance
        // is the count of steps along outDir.
        for (int k = 1; k <= (int) door.distManhattan(to); k++) pts.add(Vec3.atBottomCenterOf(door.relative(outDir, k)));
        exitPath = pts;
        exitWalked = 0;
        s.once(WAKE_EXIT);
        // The end cell is kept in the session so tickExit can still place him if the in-memory
        // path is gone.
        s.place(WAKE_EXIT_TO, to);
        c.getNavigation().stop();
        c.hold("trap", PodkidyshEntity.Mode.STAY);
        c.clearAction();
        Story.probe("trap_wake_exit_start", String.format(java.util.Locale.ROOT,
                "%.1f blocks through %s", NightTwo.pathLength(pts), door.toShortString()));
    }

    static void tickExit(MinecraftServer server, StorySession s, long now, PodkidyshEntity c) {
        // A due smash is processed first; it may start the exit that is then advanced below.
        smashDue(server, s, now, c);
        if (!s.has(WAKE_EXIT)) return;
        // Without a live creature or the wake-up flag, the exit is dropped.
        if (c == null || !c.isAlive() || !s.has(WAKE_ALL)) {
            s.flags.remove(WAKE_EXIT);
            exitPath = List.of();
            return;
        }
        /* the flag is set but the path is not in memory: place him at the exit if close and it fits */
        if (exitPath.size() < 2) {
            BlockPos to = s.place(WAKE_EXIT_TO);
            if (to != null && c.position().distanceTo(Vec3.atBottomCenterOf(to)) < 8
                    && fitsAt((ServerLevel) c.level(), c, Vec3.atBottomCenterOf(to))) {
                c.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
            }
            s.flags.remove(WAKE_EXIT);
            Story.probe("trap_wake_exit", "restored outside");
            return;
        }
        exitWalked += EXIT_SPEED;
        double total = NightTwo.pathLength(exitPath);
        Vec3 at = NightTwo.pointAt(exitPath, Math.min(exitWalked, total));
        // A point half a block ahead gives the facing; at the very end, ahead equals at and the
        // yaw is kept.
        Vec3 ahead = NightTwo.pointAt(exitPath, Math.min(exitWalked + 0.5, total));
        // His position is set directly and his motion is zeroed, so physics and navigation cannot
        // pull him off the path.
        c.setPos(at.x, at.y, at.z);
        c.setDeltaMovement(Vec3.ZERO);
        c.getNavigation().stop();
        if (ahead.distanceTo(at) > 0.001) {
            float yaw = (float) Story.yawTo(at.x, at.z, ahead.x, ahead.z);
            c.setYRot(yaw);
            c.setYBodyRot(yaw);
            c.setYHeadRot(yaw);
        }
        if (exitWalked >= total) {
            s.flags.remove(WAKE_EXIT);
            exitPath = List.of();
            Story.probe("trap_wake_exit", "outside at " + BlockPos.containing(at).toShortString());
        }
    }

    /** a fitting cell up to three blocks out on either side of the door, with sky two blocks above it */
    static Vec3 outsideOf(ServerLevel level, PodkidyshEntity c, BlockPos door) {
        var st = level.getBlockState(door);
        // Without a FACING property, there is no door to look out of.
        if (!st.hasProperty(DoorBlock.FACING)) return null;
        Direction f = st.getValue(DoorBlock.FACING);
        // Both sides of the door are tried, one to three blocks out, each needing sky two blocks
        // above and a fitting spot.
        for (Direction d : new Direction[]{f, f.getOpposite()}) {
            for (int k = 1; k <= 3; k++) {
                BlockPos q = door.relative(d, k);
                if (level.canSeeSky(q.above(2))) {
                    Vec3 at = Vec3.atBottomCenterOf(q);
                    if (fitsAt(level, c, at)) return at;
                }
            }
        }
        return null;
    }

    public static void endForTest(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        end(s);
        releaseHold(server, s, Story.creature(server, s));
    }

    static void releaseHold(MinecraftServer server, StorySession s, PodkidyshEntity c) {
        // Only a hold owned by the trap scene is released, so holds from other scenes stay.
        if (c == null || !c.isAlive() || !"trap".equals(c.sceneOwner())) {
            return;
        }
        var mama = Story.mama(server, s, c.position());
        c.releaseOrFollow("trap", mama != null ? mama.getUUID() : s.favorite);
    }

    /**
     * Test hook: starts the wake-up sabotage right away.
     */
    public static boolean wakeAllForTest(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        return wakeSabotage(server, s, Story.creature(server, s), Story.now(server));
    }

    static boolean wakeSabotage(MinecraftServer server, StorySession s, PodkidyshEntity c, long now) {
        // No creature, no trap or a running sabotage refuses to start.
        if (c == null || s.trap == null || s.has(SABOTAGE)) {
            return false;
        }
        ServerLevel level = (ServerLevel) c.level();
        Target t = target(level, s, c, null, 0);
        // Only a campfire target starts a wake-up; molts alone are not enough.
        if (t == null || t.molt() != 0) {
            return false;
        }
        s.once(SABOTAGE);
        s.once(WAKE_ALL);
        s.place(SAB_TARGET, t.pos());
        s.setTimer(SAB_KIND, 0);
        // The strike may start 30 ticks later, with 400 more ticks allowed for walking.
        s.setTimer(SAB_GO, now + 30);
        s.setTimer(SAB_UNTIL, now + 30 + 400);
        c.clearAction();
        c.hold("trap", PodkidyshEntity.Mode.STAY);
        c.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(t.pos()));
        c.playAction("stare", true);
        Story.probe("trap_wake_sabotage", "pit=" + s.trap.toShortString());
        return true;
    }

    /**
     * Clears every sabotage and wake-up key, plus the in-memory exit path. The trap, its molts and
     * DOOR_NIGHT are kept, so the one-door-a-night limit survives.
     */
    static void end(StorySession s) {
        s.flags.remove(SABOTAGE);
        s.flags.remove(WAKE_ALL);
        s.flags.remove(WAKE_DOOR);
        s.flags.remove(WAKE_EXIT);
        s.places.remove(WAKE_EXIT_TO);
        s.places.remove(WAKE_DOOR_POS);
        s.places.remove(WAKE_IN);
        s.places.remove(WAKE_OUT);
        s.flags.remove(WAKE_NO_SMASH_NOTED);
        s.clearTimer(WAKE_SMASH_AT);
        s.clearTimer(WAKE_PROGRESS_AT);
        s.clearTimer(WAKE_BEST);
        exitPath = List.of();
        s.clearTimer(SAB_GO);
        s.clearTimer(SAB_KIND);
        s.clearTimer(SAB_UNTIL);
        s.places.remove(SAB_TARGET);
        s.setDirty();
    }
}
