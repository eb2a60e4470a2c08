// Stand-in for Minecraft's Item: an item kind with its properties, use and tooltip hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    /** The item form of each block that has one (filled by BlockItem). */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final String descriptionId;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Item.Properties properties) {
        this.descriptionId = properties.descriptionId();
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public Component getName() {
        return Component.translatable(descriptionId);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** How much wear one item takes before it breaks; 0 for items that never wear. */
    public int getMaxDamage() {
        return maxDamage;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Right-click on a block with this item (the game's takes a UseOnContext; a BlockPlaceContext is one). */
    public InteractionResult useOn(BlockPlaceContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    /** Called when an item entity holding this item is destroyed. */
    public void onDestroyed(ItemEntity entity) {
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    /** What a tooltip is built in (the level's registries in the game); nothing is needed here. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        int maxStackSize = 64;
        int maxDamage;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int n) {
            this.maxStackSize = n;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        /** Fire and lava never burn items in this host, so every item already survives them. */
        public Properties fireResistant() {
            return this;
        }

        /** Rarity only colours an item's name in tooltips, which this host does not draw. */
        public Properties rarity(Rarity rarity) {
            return this;
        }

        /** The item takes its block's translation key ("block.ns.path"). */
        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        String descriptionId() {
            if (id == null) throw new IllegalStateException("Item id not set");
            return (blockPrefix ? "block." : "item.") + id.identifier().getNamespace() + "."
                    + id.identifier().getPath().replace('/', '.');
        }
    }
}
