// Stand-in for Minecraft's Animal: a farm animal. Farm animals the mod only tells apart by type
// (chicken, pig, rabbit...) are plain Animals; killed, an animal drops its raw meat or hide.
package net.minecraft.world.entity.animal;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Animal extends PathfinderMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        Item drop = Map.of(EntityTypes.COW, Items.BEEF, EntityTypes.SHEEP, Items.MUTTON,
                EntityTypes.CHICKEN, Items.CHICKEN, EntityTypes.PIG, Items.PORKCHOP,
                EntityTypes.RABBIT, Items.RABBIT_HIDE).get(getType());
        if (drop != null) spawnAtLocation(level, new ItemStack(drop));
    }
}
