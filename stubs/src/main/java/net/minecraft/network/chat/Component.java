// Stand-in for Minecraft's Component: chat text. getString() renders it, translating keys through Language.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text: own contents, then the siblings'. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();


    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** Arguments fill %s / %1$s: a Component renders by getString(), anything else by String.valueOf. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
