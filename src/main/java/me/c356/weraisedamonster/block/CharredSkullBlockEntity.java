/*
 * Block entity for the charred skull block; it holds no state of its own and gives SkullRenderer a
 * block entity to draw.
 */
package me.c356.weraisedamonster.block;

import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CharredSkullBlockEntity extends BlockEntity {
  public CharredSkullBlockEntity(BlockPos pos, BlockState state) {
    super(ModRegistries.CHARRED_SKULL_ENTITY, pos, state);
  }
}
