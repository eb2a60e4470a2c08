// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text; here it carries its plain text and style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
            @Override public Style style() { return style; }
        };
    }
}
