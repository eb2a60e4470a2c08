// Stand-in for Minecraft's SpawnEggItem: used on a block, it spawns its entity type there.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.BlockPlaceContext;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    /** A new entity of the egg's type stands on the clicked face, facing away from the player; one egg is used up. */
    @Override
    public InteractionResult useOn(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Entity entity = type.create(context.getLevel(), EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return InteractionResult.FAIL;
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, context.getPlayer().getYRot() + 180f, 0f);
        if (!context.getLevel().addFreshEntity(entity)) return InteractionResult.FAIL;
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
