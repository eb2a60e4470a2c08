package me.c356.weraisedamonster.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A readable item. Its use opens the note screen client-side, via a runnable
 *  the client injects so this class never touches client-only code. */
public class NoteItem extends StoryItem {

    /** Set by the client to show the note UI; invoked on item use. */
    public static Runnable openScreen;

    public NoteItem(Item.Properties properties, String id) {
        super(properties, id);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The screen opens only on the client and only once the client has set openScreen.
        // Otherwise the use is still reported as successful, doing nothing.
        if (level.isClientSide() && openScreen != null) {
            openScreen.run();
        }
        return InteractionResult.SUCCESS;
    }
}
