// Stand-in for Minecraft's Style: colour, font and formats of a text; immutable, each with* returns a new one.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(Integer color, FontDescription font, Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(null, null, Set.of());

    public Style withColor(int rgb) {
        return new Style(rgb, font, formats);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, font, formats);
    }

    public Style applyFormat(ChatFormatting format) {
        Set<ChatFormatting> more = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        more.add(format);
        return new Style(color, font, Set.copyOf(more));
    }
}
