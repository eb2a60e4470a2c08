// Stand-in for Minecraft's ServerExplosion: a blast in a server level; explode() breaks the breakable blocks
// within its radius, hurts the entities near it and is heard.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 center() {
        return center;
    }

    /** The living entity behind the blast: the source itself when it is one, else nobody. */
    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity living ? living : null;
    }

    /** Breaks the blocks within the radius that can be broken, hurts entities in reach; returns how many blocks broke. */
    public int explode() {
        List<BlockPos> broken = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = c.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(p);
                    float hardness = s.getDestroySpeed(level, p);
                    if (!s.isAir() && s.getFluidState().isEmpty() && hardness >= 0 && hardness < 50
                            && Vec3.atCenterOf(p).distanceTo(center) <= radius) {
                        broken.add(p);
                    }
                }
            }
        }
        double reach = radius * 2.0;
        for (Entity e : level.getEntities(source, new AABB(center, center).inflate(reach))) {
            double impact = 1.0 - e.position().distanceTo(center) / reach;
            if (impact > 0) {
                e.hurtServer(level, level.damageSources().explosion(source, getIndirectSourceEntity()),
                        (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            }
        }
        for (BlockPos p : broken) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("entity.generic.explode")),
                SoundSource.BLOCKS, 4.0F, 1.0F);
        return broken.size();
    }
}
