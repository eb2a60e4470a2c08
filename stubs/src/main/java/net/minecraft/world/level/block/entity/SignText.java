// Stand-in for Minecraft's SignText: four lines of text and a colour on one side of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    private final Component[] messages;
    private final DyeColor color;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK);
    }

    private SignText(Component[] messages, DyeColor color) {
        this.messages = messages;
        this.color = color;
    }

    public Component getMessage(int line, boolean filtered) {
        // Ignores filtered, unlike Minecraft, which returns the filtered lines when it is true.
        return messages[line];
    }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy, color);
    }

    public SignText setColor(DyeColor color) {
        return new SignText(messages, color);
    }
}
