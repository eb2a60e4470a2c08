package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;

import me.c356.weraisedamonster.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/** Written lore: the keeper's diary, the note, and the lecterns and signs that carry them. */
public final class Lore {
    private Lore() {}

    /** Number of translated diary pages. */
    public static final int DIARY_PAGES = 6;
    public static final int FORM_PAGES = 1;
    /** Index in the diary where the sketch page is inserted. */
    public static final int SKETCH_AFTER = 5;
    /** Translation key of the sketch page. */
    public static final String SKETCH_KEY = "weraisedamonster.diary.sketch";
    /** Font the sketch page is drawn with. */
    public static final Identifier DIARY_FONT =
            Identifier.fromNamespaceAndPath("weraisedamonster", "diary");

    /** A written book: title from {@code nameKey} in the server's locale (cut to 32 characters),
     *  custom name as a translatable, and one translatable page per key. */
    static ItemStack book(String nameKey, String titleFallback, List<String> pageKeys) {
        // Uses titleFallback when the server's language has no entry for nameKey.
        String name = Language.getInstance().getOrDefault(nameKey, titleFallback);
        // Written book titles are limited to 32 characters, so the title is cut to fit.
        if (name.length() > 32) name = name.substring(0, 32);
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String key : pageKeys) {
            pages.add(Filterable.passThrough(Component.translatable(key)));
        }
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(name), "?", 3, pages, true));
        // The title is fixed text in the server's locale, while the custom name stays translatable
        // and shows in each reader's language.
        book.set(DataComponents.CUSTOM_NAME, Component.translatable(nameKey));
        return book;
    }

    /** The keeper's diary: the translated pages plus the sketch page. */
    public static ItemStack diary() {
        List<String> pages = new ArrayList<>();
        for (int i = 1; i <= DIARY_PAGES; i++) {
            // Page keys run from diary.1 to diary.6.
            pages.add("weraisedamonster.diary." + i);
        }
        ItemStack book = book("weraisedamonster.lore.diary_name", "Keeper's diary", pages);
        // Insert the sketch page, drawn white in the diary font.
        WrittenBookContent content = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content != null) {
            List<Filterable<Component>> all = new ArrayList<>(content.pages());
            // Inserted at index 5, so with 6 pages the sketch becomes page 6 and diary.6 moves to
            // page 7. The index must not exceed the page count or the add throws.
            all.add(SKETCH_AFTER, Filterable.passThrough(Component.translatable(SKETCH_KEY)
                    .withStyle(Style.EMPTY.withFont(new FontDescription.Resource(DIARY_FONT)).withColor(0xFFFFFF))));
            book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                    new WrittenBookContent(content.title(), content.author(), content.generation(), all, true));
        }
        return book;
    }

    /** The keeper's note item. */
    public static ItemStack form() {
        return new ItemStack(ModRegistries.NOTE);
    }

    /** Places a lectern holding the given book. */
    public static void lectern(ServerLevel level, BlockPos pos, Direction facing, ItemStack book) {
        BlockState lectern = Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, facing).setValue(LecternBlock.HAS_BOOK, true);
        // The block is placed first, because the block entity that holds the book exists only
        // afterwards.
        level.setBlock(pos, lectern, Block.UPDATE_ALL);
        // If no lectern block entity appears, the block stays with HAS_BOOK set but no book
        // inside.
        if (level.getBlockEntity(pos) instanceof LecternBlockEntity be) {
            be.setBook(book);
        }
    }

    // ==== signs ====

    /** A spruce wall sign carrying up to 4 translatable lines. */
    public static void wallSign(ServerLevel level, BlockPos pos, Direction facing, String... lineKeys) {
        level.setBlock(pos, Blocks.SPRUCE_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, facing),
                Block.UPDATE_ALL);
        // The result is ignored here; the sign was placed just above.
        signText(level, pos, lineKeys);
    }

    /** Sets front-side text on an existing sign; false if the block entity isn't a sign. */
    public static boolean signText(ServerLevel level, BlockPos pos, String... lineKeys) {
        return signText(level, pos, false, lineKeys);
    }

    /** Writes up to 4 translatable lines on a sign and waxes it (null or empty keys skip a line).
     *  The back gets the same text if {@code bothSides}, otherwise it is cleared. */
    public static boolean signText(ServerLevel level, BlockPos pos, boolean bothSides, String... lineKeys) {
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            // Keys beyond the fourth are ignored.
            for (int i = 0; i < lineKeys.length && i < 4; i++) {
                if (lineKeys[i] != null && !lineKeys[i].isEmpty()) {
                    text = text.setMessage(i, Component.translatable(lineKeys[i]));
                }
            }
            // true selects the front side and false the back.
            sign.setText(text, true);
            sign.setText(bothSides ? text : new SignText(), false);
            // Waxing stops players from editing the text.
            sign.setWaxed(true);
            return true;
        }
        return false;
    }
}
