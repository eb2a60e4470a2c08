package me.c356.weraisedamonster.item;

import java.util.function.Consumer;

import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Base for all our story items. They can never be put inside container items
     ({@link #canFitInsideContainerItems}), and their tooltip shows a translated
     description ({@link #appendHoverText}) whose key is derived from the item id. */
public class StoryItem extends Item {

    private final String descKey;

    public StoryItem(Item.Properties properties, String id) {
        super(properties);
        // The key is built from the id. For example, id "old_note" gives
        // "item.weraisedamonster.old_note.desc", which the lang file must define.
        this.descKey = "item.weraisedamonster." + id + ".desc";
    }

    /** Called when the entity of a bound story item is destroyed. */
    public static java.util.function.Consumer<ItemEntity> onBoundDestroyed;

    @Override
    public void onDestroyed(ItemEntity entity) {
        // The base behaviour runs first. The hook then fires only when a handler is set and
        // ModRegistries.isBound(this) is true.
        super.onDestroyed(entity);
        if (onBoundDestroyed != null && ModRegistries.isBound(this)) {
            onBoundDestroyed.accept(entity);
        }
    }

    /** Returning false means the item can never be stored inside a container
     *  item such as a bundle or shulker box. */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> builder,
                                TooltipFlag tooltipFlag) {
        // The stack is ignored, so every stack of this item shows the same dark-grey italic line.
        builder.accept(Component.translatable(this.descKey)
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
